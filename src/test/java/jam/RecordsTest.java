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
        return new Record( id, data, "space1", "tool1", "engine1", encrypted );
    }

    private static String ids( List<Record> records )
    {
        String s = "";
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
        assertEquals( "bac", ids( all ) );
        assertEquals( record( "a", "one", true ), all.get( 1 ) );

        List<Record> found = reopened.records( reopened.mutableSnapshot() ).select( new Record_filter().idEquals( "a" ) );
        assertEquals( 1, found.size() );
        assertEquals( "one", found.get( 0 ).data );
    }

    @Test
    public void uncommittedChangesAreNotStored() throws Exception
    {
        File dir = Files.createTempDirectory( "records" ).toFile();
        Records store = Records.create( dir );
        store.records( store.mutableSnapshot() ).add( record( "a", "one", false ) );
        Records reopened = Records.open( dir );
        assertEquals( 0, reopened.records( reopened.mutableSnapshot() ).select( new Record_filter() ).size() );
    }

    @Test
    public void filterOrdersReversesAndIgnoresCase() throws Exception
    {
        Records store = Records.create( Files.createTempDirectory( "records" ).toFile() );
        Snapshot snapshot = store.mutableSnapshot();
        store.records( snapshot ).add( record( "b", "X", false ) );
        store.records( snapshot ).add( record( "a", "x", true ) );
        store.records( snapshot ).add( record( "c", "y", false ) );

        assertEquals( "cba", ids( store.records( snapshot ).select( new Record_filter().orderById().reverse() ) ) );
        assertEquals( "ab", ids( store.records( snapshot ).select( new Record_filter().dataEqualsIgnoreCase( "X" ).orderById() ) ) );
        assertEquals( "bca", ids( store.records( snapshot ).select( new Record_filter().orderByEncrypted().orderById() ) ) );
    }

    @Test
    public void hexFormReadsBackToAnEqualRecord()
    {
        Record r = new Record( "id1", "Grüße", "", "tool", null, true );
        Record back = Record.fromHex( r.toHex() );
        assertEquals( r.id, back.id );
        assertEquals( r.data, back.data );
        assertEquals( r.space, back.space );
        assertEquals( r.tool, back.tool );
        assertEquals( r.engine, back.engine );
        assertEquals( r.encrypted, back.encrypted );
        assertEquals( r, back );
    }

    @Test( expected = java.io.FileNotFoundException.class )
    public void openingAFolderWithoutAStoreFails() throws Exception
    {
        Records.open( Files.createTempDirectory( "records" ).toFile() );
    }
}
