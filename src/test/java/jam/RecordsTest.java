/*
 * Tests the jam Records store and Record's hex form. Records are added through one mutable
 * snapshot and committed. After the directory is reopened, they are read back with Record_filter,
 * both unfiltered and by id. A second test checks that a record turned to hex and back equals the
 * original.
 */
package jam;

import static org.junit.Assert.assertEquals;

import drjava.smyle.Snapshot;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class RecordsTest
{
    private static Record record( String id, String data, boolean encrypted )
    {
        // Space, tool and engine are fixed, so records differ only in id, data and the encrypted
        // flag, and equality checks compare those.
        return new Record( id, data, "space1", "tool1", "engine1", encrypted );
    }

    private static String ids( List<Record> records )
    {
        String s = "";
        // Concatenates ids, so records b, a and c give "bac".
        for ( Record r : records ) s += r.id;
        return s;
    }

    @Test
    public void committedRecordsAreFoundAfterReopen() throws Exception
    {
        File dir = Files.createTempDirectory( "records" ).toFile();
        Records store = Records.create( dir );
        Snapshot snapshot = store.mutableSnapshot();
        store.records( snapshot ).add( record( "b", "two", false ) );
        store.records( snapshot ).add( record( "a", "one", true ) );
        store.records( snapshot ).add( record( "c", "three", false ) );
        snapshot.commit();

        Records reopened = Records.open( dir );
        List<Record> all = reopened.records( reopened.mutableSnapshot() ).select( new Record_filter() );
        // "bac" rather than "abc" shows that an unfiltered select returns records in the order
        // they were added, not sorted by id.
        assertEquals( "bac", ids( all ) );
        assertEquals( record( "a", "one", true ), all.get( 1 ) );

        List<Record> found = reopened.records( reopened.mutableSnapshot() ).select( new Record_filter().idEquals( "a" ) );
        assertEquals( 1, found.size() );
        assertEquals( "one", found.get( 0 ).data );
    }

    @Test
    public void hexFormReadsBackToAnEqualRecord()
    {
        // An empty space, a null engine and non-ASCII data all have to survive the hex round trip.
        Record r = new Record( "id1", "Grüße", "", "tool", null, true );
        assertEquals( r, Record.fromHex( r.toHex() ) );
    }
}
