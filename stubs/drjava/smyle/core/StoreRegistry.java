// Stand-in for the Smyle store library (not served): only the members package jam calls.
package drjava.smyle.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Creates and opens stores of a given class, which must have a (Disk, boolean readOnly)
 * constructor.
 */
public class StoreRegistry
{
    /**
     * Makes the folder if needed and leaves an empty store in it, replacing any tables there.
     */
    public static Object createEmptyStore( File location, Class storeClass ) throws Throwable
    {
        Disk disk = new Disk( location );
        disk.save( Collections.<String, List<String>>emptyMap() );
        return newStore( storeClass, disk, false );
    }

    public static Object openStore( File location, Class storeClass, boolean readOnly ) throws Throwable
    {
        Disk disk = new Disk( location );
        if ( ! disk.holdsStore() ) throw new FileNotFoundException( "No store in " + location );
        return newStore( storeClass, disk, readOnly );
    }

    private static Object newStore( Class storeClass, Disk disk, boolean readOnly ) throws Throwable
    {
        try { return storeClass.getConstructor( Disk.class, boolean.class ).newInstance( disk, readOnly ); }
        catch ( InvocationTargetException e ) { throw e.getCause(); }
    }
}
