// Stand-in for the Smyle store library (not served): only the members package jam calls.
package drjava.smyle.meta;

/**
 * A boolean that filters can compare and order: FALSE sorts before TRUE. There are only the two
 * instances, so equality is identity.
 */
public final class ComparableBoolean implements Comparable<ComparableBoolean>
{
    public static final ComparableBoolean TRUE = new ComparableBoolean( true );
    public static final ComparableBoolean FALSE = new ComparableBoolean( false );
    private final boolean value;

    private ComparableBoolean( boolean value )
    {
        this.value = value;
    }

    public boolean booleanValue()
    {
        return value;
    }

    public int compareTo( ComparableBoolean o )
    {
        return value == o.value ? 0 : ( value ? 1 : -1 );
    }
}
