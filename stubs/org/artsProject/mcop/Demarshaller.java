// Stand-in for the aRts MCOP library (not served): only the members package jam calls.
package org.artsProject.mcop;

/**
 * Reads one value of type T from a buffer.
 */
public interface Demarshaller<T>
{
    T read( Buffer buf );
}
