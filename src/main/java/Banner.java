/*
 * A byte reader over one record of a data file. Banner( name, offset, length ) reads length bytes
 * from offset in "/" + name + ".dat"; a length of 0 means the record starts with its own 24-bit
 * length. Numbers are little-endian, and position is the read cursor into data.
 */
import java.io.InputStream;

public final class Banner
{
    public byte[]  data;
    public int     length;
    public int     position;


    public Banner( String name, int offset, int length )
    {
        try
        {
            InputStream in = getClass().getResourceAsStream( "/" + name + ".dat" );
            long skipped = 1;

            while ((offset > 0) && (skipped > 0))
            {
                skipped = in.skip( offset );
                offset -= ( int )skipped;
            }

            if (length == 0)
            {
                length = ( in.read() & 0xff ) | ( (in.read() & 0xff) << 8 ) | ( (in.read() & 0xff) << 16 );
            }

            // The pack range runs past the end of /a.dat, so a short read leaves zeros behind.
            data = new byte[length];
            int n = 0;
            int r = 0;

            while ((n < length) && ((r = in.read( data, n, length - n )) > 0))
            {
                n += r;
            }

            in.close();
            this.length = length;
        }
        catch (Exception x)
        {
            data = new byte[0];
            this.length = 0;
        }
    }


    /**
     * Signed; -1 at the end, without moving.
     */
    public final byte readByte()
    {
        if (position >= length)
        {
            return -1;
        }

        return data[position++];
    }


    public final short readShort()
    {
        int b1 = data[position++] & 0xff;

        int b2 = data[position++] & 0xff;

        return ( short )( ( b2 << 8 ) | b1 );
    }


    /**
     * One unsigned byte.
     */
    public final int readInt()
    {
        return data[position++] & 0xff;
    }


    public final int readInt24()
    {
        int b1 = data[position++] & 0xff;

        int b2 = data[position++] & 0xff;

        int b3 = data[position++] & 0xff;

        return ( b3 << 16 ) | ( b2 << 8 ) | b1;
    }


    /**
     * Each byte b becomes the character 255 - b, up to a 0 byte or the end of the data.
     */
    public final String readString()
    {
        String s = "";

        while ((position < length) && (data[position] != 0))
        {
            s = s + ( char )( 255 - (data[position++] & 0xff) );
        }

        position++;

        return s;
    }


    public final void skip( int n )
    {
        position += n;
    }
}
