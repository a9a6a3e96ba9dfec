/*
 * Provides a disk-backed store holding one table, "records", of Record elements. The static
 * factories open, create or open read-only a store at a File or a path through StoreRegistry, and
 * rethrow any failure unchecked. A writable store requests its table inside a mutable snapshot and
 * commits it during construction.
 */
package jam;

import drjava.smyle.Snapshot;
import drjava.smyle.Store;
import drjava.smyle.Table;
import drjava.smyle.core.Disk;
import drjava.smyle.core.DiskStore;
import drjava.smyle.core.StoreRegistry;

import java.io.File;

public class Records extends DiskStore implements Store
{
    public static Records open( File location )
    {
        // The final false asks for a writable store; openReadOnly passes true.
        try { return (Records) StoreRegistry.openStore( location, Class.forName( "jam.Records" ), false ); }
        catch ( Throwable e ) { throw rethrow( e ); }
    }
    public static Records create( File location )
    {
        // Creates a new empty store at the location rather than opening an existing one.
        try { return (Records) StoreRegistry.createEmptyStore( location, Class.forName( "jam.Records" ) ); }
        catch ( Throwable e ) { throw rethrow( e ); }
    }
    public static Records openReadOnly( File location )
    {
        try { return (Records) StoreRegistry.openStore( location, Class.forName( "jam.Records" ), true ); }
        catch ( Throwable e ) { throw rethrow( e ); }
    }
    public static Records open( String path )
    {
        try { return (Records) StoreRegistry.openStore( new File( path ), Class.forName( "jam.Records" ), false ); }
        catch ( Throwable e ) { throw rethrow( e ); }
    }
    public static Records create( String path )
    {
        try { return (Records) StoreRegistry.createEmptyStore( new File( path ), Class.forName( "jam.Records" ) ); }
        catch ( Throwable e ) { throw rethrow( e ); }
    }
    public static Records openReadOnly( String path )
    {
        try { return (Records) StoreRegistry.openStore( new File( path ), Class.forName( "jam.Records" ), true ); }
        catch ( Throwable e ) { throw rethrow( e ); }
    }
    public Records( Disk disk, boolean readOnly )
    {
        super( disk, readOnly );
        // Only writable stores request the table and commit here; read-only stores skip this step.
        if ( ! readOnly )
        {
            Snapshot snapshot = this.mutableSnapshot();
            records( snapshot );
            snapshot.commit();
        }
    }
    /**
     * Looks up the "records" table in the given snapshot with Record's type info; callers pass the
     * snapshot they read or write in.
     */
    public Table<Record> records( Snapshot snapshot ) { return snapshot.getTable( "records", Record.getTypeInfo() ); }

    // Rethrows any throwable unchecked
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
    {
        throw (T) thrown;
    }
}
