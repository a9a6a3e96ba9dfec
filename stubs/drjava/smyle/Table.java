// Stand-in for the Smyle store library (not served): only the members package jam calls.
package drjava.smyle;

import drjava.smyle.meta.Filter;
import drjava.smyle.meta.Struct;
import drjava.smyle.meta.StructInfo;

import org.artsProject.mcop.Buffer;

import java.util.ArrayList;
import java.util.List;

/**
 * A table in a snapshot. Rows are kept marshalled, so changing an element after add does not
 * change the table.
 */
public class Table<T extends Struct<T>>
{
    private final List<String> rows;
    private final StructInfo<T> info;

    Table( List<String> rows, StructInfo<T> info )
    {
        this.rows = rows;
        this.info = info;
    }

    public void add( T element )
    {
        Buffer buf = new Buffer();
        element.writeType( buf );
        rows.add( buf.toString() );
    }

    /**
     * The elements the filter matches, in the filter's order.
     */
    public List<T> select( Filter<T> filter )
    {
        List<T> result = new ArrayList<T>();
        for ( String row : rows )
        {
            T element = info.demarshaller.read( new Buffer( row ) );
            if ( filter.matches( element ) ) result.add( element );
        }
        filter.sort( result );
        return result;
    }
}
