/*
 * Holds one stored record of five strings and a boolean, and supplies what the struct framework
 * needs to persist, compare and query it. Field order 0 to 5 (id, data, space, tool, engine,
 * encrypted) is shared by the buffer constructor, writeType, getField, setField and the f_
 * descriptors, so any change to one of them has to be made in all of them. TYPE is built once in
 * the static block from a serialized type definition, the DEMARSHALLER and this class, and
 * getTypeInfo hands it to tables.
 */
package jam;

import drjava.smyle.meta.ComparableBoolean;
import drjava.smyle.meta.Field;
import drjava.smyle.meta.Struct;
import drjava.smyle.meta.StructInfo;

import org.artsProject.mcop.Buffer;
import org.artsProject.mcop.Demarshaller;
import org.artsProject.mcop.MCOP;
import org.artsProject.mcop.core.TypeDef;

public final class Record extends Struct<Record>
{
    public String id;
    public String data;
    public String space;
    public String tool;
    public String engine;
    public boolean encrypted;
    /**
     * Rebuilds a Record from a buffer through the buffer constructor, and is registered with TYPE
     * as the way to read stored records.
     */
    public static final Demarshaller<Record> DEMARSHALLER = new Demarshaller<Record>()
        { public Record read(Buffer buf) { return new Record(buf); } };
    private static final StructInfo<Record> TYPE;
    static
    {
        try
        {
            // The type info is assembled from a type definition parsed from a fixed hex buffer,
            // the demarshaller and the class object; if any step throws, rethrow passes it on
            // unchecked, so class initialization fails rather than leaving TYPE unset.
            TYPE = new StructInfo
                ( new TypeDef( new Buffer( "000000075265636F7264000000000600000007737472696E6700000000036964000000000000000007737472696E67000000000564617461000000000000000007737472696E6700000000067370616365000000000000000007737472696E670000000005746F6F6C000000000000000007737472696E670000000007656E67696E65000000000000000008626F6F6C65616E000000000A656E63727970746564000000000000000000" ) )
                , DEMARSHALLER
                , Class.forName( "jam.Record" )
                , null
                );
        }
        catch ( Throwable e ) { throw rethrow( e ); }
        // One entry per field, six in all, matching field ids 0 to 5.
        TYPE.fieldTypes = new StructInfo[] { null, null, null, null, null, null };
    }
    public static StructInfo<Record> getTypeInfo() { return TYPE; }
    public Record() { }
    public Record( String id, String data, String space, String tool, String engine, boolean encrypted )
    {
        this.id = id;
        this.data = data;
        this.space = space;
        this.tool = tool;
        this.engine = engine;
        this.encrypted = encrypted;
    }
    /**
     * Reads the fields in exactly the order writeType writes them, so a Record survives a round
     * trip such as fromHex(r.toHex()).
     */
    public Record( Buffer buf )
    {
        id = buf.readString();
        data = buf.readString();
        space = buf.readString();
        tool = buf.readString();
        engine = buf.readString();
        encrypted = buf.readBoolean();
    }
    /**
     * Copies all six fields; because the five fields are immutable Strings, the copy shares no
     * mutable state with the source.
     */
    public Record( Record t )
    {
        id = t.id;
        data = t.data;
        space = t.space;
        tool = t.tool;
        engine = t.engine;
        encrypted = t.encrypted;
    }
    public void writeType( Buffer buf )
    {
        buf.writeString( id );
        buf.writeString( data );
        buf.writeString( space );
        buf.writeString( tool );
        buf.writeString( engine );
        buf.writeBoolean( encrypted );
    }
    public boolean equals( Object o ) 
    {
          // Only another Record can be equal; all six fields are compared, with the strings
          // compared through MCOP.equals.
          if ( ! ( o instanceof Record ) ) return false;
          Record t = (Record) o;
          return MCOP.equals( id, t.id )
              && MCOP.equals( data, t.data )
              && MCOP.equals( space, t.space )
              && MCOP.equals( tool, t.tool )
              && MCOP.equals( engine, t.engine )
              && encrypted == t.encrypted;
    }
    public int hashCode() 
    {
          // Adds the five string hashes and 1 when encrypted, using the same fields as equals.
          // Since addition ignores order, records that differ only by swapped string values (id
          // "a", data "b" versus id "b", data "a") get the same hash.
          return MCOP.hashCode( id )
              + MCOP.hashCode( data )
              + MCOP.hashCode( space )
              + MCOP.hashCode( tool )
              + MCOP.hashCode( engine )
              + (encrypted ? 1 : 0);
    }
    public String toString() 
    {
          return   "Record["
              +  id
              + "," +  data
              + "," +  space
              + "," +  tool
              + "," +  engine
              + "," +  encrypted
              + "]";
    }
    /**
     * Each fluent setter changes this record in place and returns it, so calls can be chained.
     */
    public Record id( String id ) { this.id = id; return this; }
    public Record data( String data ) { this.data = data; return this; }
    public Record space( String space ) { this.space = space; return this; }
    public Record tool( String tool ) { this.tool = tool; return this; }
    public Record engine( String engine ) { this.engine = engine; return this; }
    public Record encrypted( boolean encrypted ) { this.encrypted = encrypted; return this; }
    /**
     * Serializes into a fresh buffer and returns the buffer's string form; fromHex below reads
     * that form back.
     */
    public String toHex() { Buffer buf = new Buffer(); writeType( buf ); return buf.toString(); }
    public static Record fromHex( String s ) { return new Record( new Buffer( s ) ); }
    /**
     * Ids match the f_ descriptors below; the boolean is returned as ComparableBoolean so every
     * field value can be compared, and an unknown id throws IllegalArgumentException.
     */
    public Object getField( int fieldId )
    {
        if ( fieldId == 0 ) return id;
        if ( fieldId == 1 ) return data;
        if ( fieldId == 2 ) return space;
        if ( fieldId == 3 ) return tool;
        if ( fieldId == 4 ) return engine;
        if ( fieldId == 5 ) return encrypted ? ComparableBoolean.TRUE :  ComparableBoolean.FALSE;
        throw new IllegalArgumentException( "Bad field id: " + fieldId );
    }
    /**
     * The value is cast to the field's type, so a wrong type raises ClassCastException; field 5
     * expects a ComparableBoolean, not a Boolean.
     */
    public void setField( int fieldId, Object value )
    {
        if ( fieldId == 0 ) { id = (String) value; return; }
        if ( fieldId == 1 ) { data = (String) value; return; }
        if ( fieldId == 2 ) { space = (String) value; return; }
        if ( fieldId == 3 ) { tool = (String) value; return; }
        if ( fieldId == 4 ) { engine = (String) value; return; }
        if ( fieldId == 5 ) { encrypted = ((ComparableBoolean) value).booleanValue(); return; }
        throw new IllegalArgumentException( "Bad field id: " + fieldId );
    }
    /**
     * Typed descriptors that filters and orderings use to reach a field by its id through
     * getField.
     */
    public static final Field<Record, String> f_id = new Field<Record, String>( 0 );
    public static final Field<Record, String> f_data = new Field<Record, String>( 1 );
    public static final Field<Record, String> f_space = new Field<Record, String>( 2 );
    public static final Field<Record, String> f_tool = new Field<Record, String>( 3 );
    public static final Field<Record, String> f_engine = new Field<Record, String>( 4 );
    public static final Field<Record, ComparableBoolean> f_encrypted = new Field<Record, ComparableBoolean>( 5 );

    // Rethrows any throwable unchecked
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
    {
        throw (T) thrown;
    }
}
