// Stand-in for the Smyle store library (not served): only the members package jam calls.
package drjava.smyle.core;

import drjava.smyle.Snapshot;
import drjava.smyle.Store;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A store whose committed tables are read from its Disk when it opens and written back on each
 * commit. A read-only store refuses to commit.
 */
public class DiskStore implements Store
{
    private final Disk disk;
    private final boolean readOnly;
    private Map<String, List<String>> committed;

    public DiskStore( Disk disk, boolean readOnly )
    {
        this.disk = disk;
        this.readOnly = readOnly;
        try { committed = disk.load(); }
        catch ( IOException e ) { throw new UncheckedIOException( e ); }
    }

    public Snapshot mutableSnapshot()
    {
        return new Snapshot( copy( committed ) )
        {
            public void commit()
            {
                if ( readOnly ) throw new IllegalStateException( "The store is read-only" );
                try { disk.save( tables ); }
                catch ( IOException e ) { throw new UncheckedIOException( e ); }
                committed = copy( tables );
            }
        };
    }

    private static Map<String, List<String>> copy( Map<String, List<String>> tables )
    {
        Map<String, List<String>> copy = new LinkedHashMap<String, List<String>>();
        for ( Map.Entry<String, List<String>> table : tables.entrySet() )
            copy.put( table.getKey(), new ArrayList<String>( table.getValue() ) );
        return copy;
    }
}
