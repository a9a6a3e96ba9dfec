// Stand-in for the aRts MCOP library (not served): only the members package jam calls.
package org.artsProject.mcop.core;

import org.artsProject.mcop.Buffer;

/**
 * An MCOP struct type description, read from a buffer: the type name, a sequence of components
 * (type name, field name, hints) and the type's hints. Hints are read and dropped.
 */
public class TypeDef
{
    public final String name;
    public final String[] componentTypes;
    public final String[] componentNames;

    public TypeDef( Buffer buf )
    {
        name = buf.readString();
        int n = buf.readLong();
        componentTypes = new String[n];
        componentNames = new String[n];
        for ( int i = 0; i < n; i++ )
        {
            componentTypes[i] = buf.readString();
            componentNames[i] = buf.readString();
            skipHints( buf );
        }
        skipHints( buf );
    }

    private static void skipHints( Buffer buf )
    {
        int n = buf.readLong();
        for ( int i = 0; i < n; i++ )
            buf.readString();
    }
}
