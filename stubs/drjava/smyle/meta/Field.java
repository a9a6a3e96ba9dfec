// Stand-in for the Smyle store library (not served): only the members package jam calls.
package drjava.smyle.meta;

/**
 * The function that reads field number id of a struct.
 */
public class Field<S extends Struct<S>, V> implements Function<S, V>
{
    final int id;

    public Field( int id )
    {
        this.id = id;
    }

    public V of( S s )
    {
        return (V) s.getField( id );
    }
}
