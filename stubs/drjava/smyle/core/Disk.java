// Stand-in for the Smyle store library (not served): only the members package jam calls.
package drjava.smyle.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The folder a store lives in. Its tables are kept in one text file there: a line
 * "table NAME" starts a table and each following line "row HEX" is one marshalled element.
 */
public class Disk
{
    private static final Charset UTF8 = Charset.forName( "UTF-8" );
    private final File folder;
    private final File file;

    public Disk( File folder )
    {
        this.folder = folder;
        this.file = new File( folder, "tables" );
    }

    boolean holdsStore()
    {
        return file.isFile();
    }

    Map<String, List<String>> load() throws IOException
    {
        Map<String, List<String>> tables = new LinkedHashMap<String, List<String>>();
        List<String> rows = null;
        for ( String line : Files.readAllLines( file.toPath(), UTF8 ) )
        {
            if ( line.startsWith( "table " ) )
            {
                rows = new ArrayList<String>();
                tables.put( line.substring( 6 ), rows );
            }
            else if ( line.startsWith( "row " ) )
                rows.add( line.substring( 4 ) );
        }
        return tables;
    }

    void save( Map<String, List<String>> tables ) throws IOException
    {
        List<String> lines = new ArrayList<String>();
        for ( Map.Entry<String, List<String>> table : tables.entrySet() )
        {
            lines.add( "table " + table.getKey() );
            for ( String row : table.getValue() )
                lines.add( "row " + row );
        }
        folder.mkdirs();
        Files.write( file.toPath(), lines, UTF8 );
    }
}
