// Stand-in for the aRts MCOP library (not served): only the members package jam calls.
package org.artsProject.mcop;

import java.nio.charset.Charset;

/**
 * MCOP marshalling buffer. A long is 4 bytes, big-endian; a string is its length (counting the
 * closing NUL), its UTF-8 bytes and a NUL; a boolean is one byte. toString gives the content as
 * upper-case hex, and the String constructor reads such hex back.
 * A null string is written as length 0, which no real string has, so it reads back as null.
 */
public class Buffer
{
    private static final Charset UTF8 = Charset.forName( "UTF-8" );
    private byte[] data;
    private int length;
    private int readPos;

    public Buffer()
    {
        data = new byte[64];
    }

    public Buffer( String hex )
    {
        length = hex.length() / 2;
        data = new byte[length];
        for ( int i = 0; i < length; i++ )
            data[i] = (byte) Integer.parseInt( hex.substring( 2 * i, 2 * i + 2 ), 16 );
    }

    private void writeByte( int b )
    {
        if ( length == data.length )
        {
            byte[] bigger = new byte[data.length * 2];
            System.arraycopy( data, 0, bigger, 0, length );
            data = bigger;
        }
        data[length++] = (byte) b;
    }

    public void writeLong( int value )
    {
        writeByte( value >>> 24 );
        writeByte( value >>> 16 );
        writeByte( value >>> 8 );
        writeByte( value );
    }

    public int readLong()
    {
        int value = 0;
        for ( int i = 0; i < 4; i++ )
            value = ( value << 8 ) | ( data[readPos++] & 0xFF );
        return value;
    }

    public void writeString( String s )
    {
        if ( s == null ) { writeLong( 0 ); return; }
        byte[] bytes = s.getBytes( UTF8 );
        writeLong( bytes.length + 1 );
        for ( int i = 0; i < bytes.length; i++ )
            writeByte( bytes[i] );
        writeByte( 0 );
    }

    public String readString()
    {
        int n = readLong();
        if ( n == 0 ) return null;
        String s = new String( data, readPos, n - 1, UTF8 );
        readPos += n;
        return s;
    }

    public void writeBoolean( boolean b )
    {
        writeByte( b ? 1 : 0 );
    }

    public boolean readBoolean()
    {
        return data[readPos++] != 0;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer( length * 2 );
        for ( int i = 0; i < length; i++ )
        {
            sb.append( Character.toUpperCase( Character.forDigit( ( data[i] >> 4 ) & 0xF, 16 ) ) );
            sb.append( Character.toUpperCase( Character.forDigit( data[i] & 0xF, 16 ) ) );
        }
        return sb.toString();
    }
}
