// Stand-in for the Smyle store library (not served): only the members package jam calls.
package drjava.smyle;

import drjava.smyle.meta.Struct;
import drjava.smyle.meta.StructInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A private copy of a store's tables (each a list of marshalled rows in hex). Changes stay in the
 * snapshot until commit makes them the store's state.
 */
public abstract class Snapshot
{
    protected final Map<String, List<String>> tables;

    protected Snapshot( Map<String, List<String>> tables )
    {
        this.tables = tables;
    }

    /**
     * A table that does not exist yet is created empty in this snapshot.
     */
    public <T extends Struct<T>> Table<T> getTable( String name, StructInfo<T> info )
    {
        List<String> rows = tables.get( name );
        if ( rows == null )
        {
            rows = new ArrayList<String>();
            tables.put( name, rows );
        }
        return new Table<T>( rows, info );
    }

    public abstract void commit();
}
