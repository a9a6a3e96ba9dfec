/*
 * Builds a Record from an element of any struct type by applying six functions to it, one for each
 * Record field. The functions are fixed at construction, and each call to of uses them to produce
 * a new Record.
 */
package jam;

import drjava.smyle.meta.ComparableBoolean;
import drjava.smyle.meta.Function;
import drjava.smyle.meta.Struct;

public class Record_constructor<T extends Struct<T>> implements Function<T, Record>
{
    private final Function<T, String> id;
    private final Function<T, String> data;
    private final Function<T, String> space;
    private final Function<T, String> tool;
    private final Function<T, String> engine;
    private final Function<T, ComparableBoolean> encrypted;
    public Record_constructor
        ( Function<T, String> id
        , Function<T, String> data
        , Function<T, String> space
        , Function<T, String> tool
        , Function<T, String> engine
        , Function<T, ComparableBoolean> encrypted
        )
    {
        this.id = id;
        this.data = data;
        this.space = space;
        this.tool = tool;
        this.engine = engine;
        this.encrypted = encrypted;
    }
    /**
     * Each function is applied once, in field order; the encrypted result is unboxed with
     * booleanValue, so a function that returns null there throws NullPointerException.
     */
    public Record of( T element )
    {
        return new Record
            ( id.of( element )
            , data.of( element )
            , space.of( element )
            , tool.of( element )
            , engine.of( element )
            , encrypted.of( element ).booleanValue()
            );
    }
}
