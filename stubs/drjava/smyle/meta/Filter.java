// Stand-in for the Smyle store library (not served): only the members package jam calls.
package drjava.smyle.meta;

import org.artsProject.mcop.MCOP;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A query on a table of T: equality clauses that must all hold, sort keys applied in the order
 * they were added, and a reverse flag that turns the result round after sorting.
 * T is not bounded by Struct: matches(T) would then erase to matches(Struct) and clash with the
 * matches(Struct) that generated filters declare.
 */
public abstract class Filter<T>
{
    protected List<FunctionEquals<?>> clauses = new ArrayList<FunctionEquals<?>>();
    protected List<Function<T, ?>> order = new ArrayList<Function<T, ?>>();
    protected boolean reverse;

    /**
     * Holds when the function gives value (equal, or both null) for an element.
     */
    public static class FunctionEquals<V>
    {
        final Function function;
        final V value;

        /**
         * The generated code passes the filter the clause is for; the clause needs nothing from it.
         */
        public FunctionEquals( Filter filter, Function<?, V> function, V value )
        {
            this.function = function;
            this.value = value;
        }

        boolean holds( Object element )
        {
            return MCOP.equals( function.of( element ), value );
        }
    }

    protected abstract T createElement();

    /**
     * A new element with every clause on a plain Field filled in with the clause's value. Clauses
     * through other functions (such as the IgnoreCase ones) are left as createElement made them.
     */
    public Struct _createMatchingElement()
    {
        Struct element = (Struct) createElement();
        for ( FunctionEquals<?> clause : clauses )
            if ( clause.function instanceof Field )
                element.setField( ( (Field) clause.function ).id, clause.value );
        return element;
    }

    public boolean matches( T element )
    {
        for ( FunctionEquals<?> clause : clauses )
            if ( ! clause.holds( element ) ) return false;
        return true;
    }

    /**
     * Sorts by the order keys (a null value sorts first), then reverses the list if reverse is set.
     */
    public void sort( List<T> elements )
    {
        if ( ! order.isEmpty() )
            Collections.sort( elements, new Comparator<T>()
            {
                public int compare( T a, T b )
                {
                    for ( Function<T, ?> key : order )
                    {
                        int c = compareValues( key.of( a ), key.of( b ) );
                        if ( c != 0 ) return c;
                    }
                    return 0;
                }
            } );
        if ( reverse ) Collections.reverse( elements );
    }

    private static int compareValues( Object a, Object b )
    {
        if ( a == null ) return b == null ? 0 : -1;
        if ( b == null ) return 1;
        return ( (Comparable) a ).compareTo( b );
    }
}
