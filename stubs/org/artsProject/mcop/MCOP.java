// Stand-in for the aRts MCOP library (not served): only the members package jam calls.
package org.artsProject.mcop;

/**
 * Null-safe equals and hashCode for struct fields.
 */
public class MCOP
{
    public static boolean equals( Object a, Object b )
    {
        return a == null ? b == null : a.equals( b );
    }

    public static int hashCode( Object o )
    {
        return o == null ? 0 : o.hashCode();
    }
}
