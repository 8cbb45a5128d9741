/*
 * Runs a full-screen game canvas. loadData reads the asset index from /o.dat, the pack header from
 * /a.dat and the saved record, then calls onLoad. startGame makes the canvas current and starts a
 * frame cycle: run waits out the target frame time, calls update while active and not paused, and
 * repaints so that paint calls render. Key events set the public key flags that subclasses poll,
 * and hideNotify together with the next paint drive the onPause and onResume hooks. Images are
 * built from per-file image data and a shared /p.dat palette table, and a score grid and integer
 * slots persist in one record.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class BaseCanvas extends FullCanvas implements Runnable
{
    /***
     ***  Some public variables:
     ***/
    public int     screenWidth;
    /**
     * Both screen dimensions start at 128 in the constructor and are then replaced by the values
     * in /o.dat; paint clips to them and alignX and alignY reflect coordinates across them.
     */
    public int     screenHeight;

    /**
     * Set only from the size code in /o.dat (0, 1 or 2); any other code leaves both at 0.
     */
    public int     viewWidth;
    public int     viewHeight;

    /**
     * Read from the MIDlet-Version application property in loadData, so it stays null until then.
     */
    public String  version;

    public int     screen;

    /**
     * When false, keyPressed ignores a press that arrives while anyKeyHeld is still set.
     */
    public boolean repeatKeys;

    /***
     ***  Flag for whether mainloop is running:
     ***/
    public boolean active;

    /**
     * A single flag for all keys: the latest press sets it and any release clears it, even if
     * another key is still down.
     */
    public boolean anyKeyHeld;

    public boolean confirmPressed, cancelPressed;
    public boolean keyLeft, keyRight, keyUp, keyDown, firePressed, keyStar;
    public boolean key0, key1, key2, key3, key4, key5, key6, key7, key8, key9;

    /**
     * Entry names and offsets come from /o.dat; after loadData each offset is relative to the
     * first entry's offset.
     */
    public int                    entryCount;
    public int[]                  entryOffsets;
    public String[]               entryNames;
    /**
     * Stays null when /o.dat lists no entries, and createSprite passes it on unchanged.
     */
    public Banner                 dataFile;

    /***
     ***  The current Scene:
     ***/
    public Overlay                overlay;
    /**
     * Both are checked for null before use in stop, hideNotify and paint; the constructor sets
     * them to null.
     */
    public MenuItem               scene;

    /***
     ***  Array of top scores:
     ***/
    private static int[]    cellScores;
    /**
     * Static, so the grid is shared by every instance. Index is row * gridCols + column, and names
     * and scores move together in addHighScore.
     */
    private static String[] cellNames;

    /**
     * These four values come from /o.dat and fix the saved record layout. Each cell takes 4 score
     * bytes plus nameLength name bytes, and each slot takes 4 bytes.
     */
    private int       gridCols;
    private int       nameLength;
    private String    storeName;

    /***
     ***  Array of all saved variables:
     ***/
    private int       gridRows, slotCount;
    /**
     * Integer slots stored after the score grid in the saved record; they are zero when the store
     * is first created.
     */
    private int[]     slotValues;

    /***
     ***  CRC table for calculated PNG checksums:
     ***/
    private int[]     crcTable;

    /***
     ***  Random number generator:
     ***/
    private int       randomSeed;

    /***
     ***  Data file arrays:
     ***/
    private int       imageCount;
    /**
     * Image entries are parallel arrays indexed alike: the name, the 24-bit offset into the image
     * file, and the id that picks /i<id>.dat.
     */
    private int[]     imageOffsets;
    private String[]  imageNames;
    private byte[]    imageFileIds;

    private int       paletteCount;
    /**
     * Offsets into /p.dat are read with readShort, so they are signed 16-bit values.
     */
    private short[]   paletteOffsets;
    private String[]  paletteNames;

    private int       fileCount;
    private int[]     fileOffsets;
    private String[]  fileNames;
    /**
     * The kind byte becomes part of the name passed to Banner in findFile.
     */
    private byte[]    fileKinds;

    /***
     ***  Application stuff:
     ***/
    private boolean   paused = false;
    /**
     * Set by startGame and cleared by stop.
     */
    private Thread    thread;
    private Display   display;
    private start     midlet;

    /***
     ***  Target frame timing:
     ***/
    private long      lastFrameTime;
    /**
     * Milliseconds per frame, computed as 1000 divided by the frame rate byte in /o.dat; for
     * example, 25 gives 40.
     */
    private int       frameDelay;

    /***
     ***  Virtual method, called when the mainloop is about to start:
     ***/
    public abstract void onLoad();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void update();

    public abstract void render( Graphics g );


    /**
     * Reads two bytes, low byte first. The cast to short makes values from 0x8000 upward negative;
     * for example, 0x34 then 0x12 gives 0x1234. At end of stream each read gives -1, which masks
     * to 0xff.
     */
    private short readShort( InputStream in ) throws Exception
    {
        int b1 = in.read() & 0xff;

        int b2 = in.read() & 0xff;

        return ( short )( ( b2 << 8 ) | b1 );
    }


    /**
     * Reads three bytes, low byte first, as an unsigned value; for example, 0x01, 0x02, 0x03 gives
     * 0x030201, which is 197121.
     */
    private int readInt24( InputStream in ) throws Exception
    {
        int b1 = in.read() & 0xff;

        int b2 = in.read() & 0xff;

        int b3 = in.read() & 0xff;

        return ( b3 << 16 ) | ( b2 << 8 ) | b1;
    }


    /**
     * Reads a zero-terminated string where each stored byte b becomes the character 255 - b; for
     * example, 190 becomes 65.
     */
    private String readString( InputStream in ) throws Exception
    {
        String s = "";
        int    n = 0;
        char   ch;

        do
        {
            ch = ( char )in.read();
            if (ch != 0)
            {
                // A raw byte of 255, or end of stream, turns into char 0. That char is appended
                // and then also ends the loop, because the loop tests the converted value.
                n = 255 - (ch & 0xff);
                ch = ( char )n;
                s = s + ch;
            }
        } while( ch != 0 );

        return s;
    }


    /**
     * A linear congruential step on randomSeed. Masking to 28 bits keeps r non-negative, so a
     * positive lim gives a result from 0 to lim - 1.
     */
    public final int random( int lim )
    {
        // A zero limit returns at once and leaves the seed unchanged, which also avoids a division
        // by zero.
        if (lim == 0)
        {
            return 0;
        }
          
        randomSeed *= 12345;
        randomSeed += 1103515245;
        int r = randomSeed & 0x0fffffff;
        return r % lim;
    }


    /***
     ***  Exit the application:
     ***/
    public final void quit()
    {
        midlet.notifyDestroyed();
    }


    /***
     ***  Prepare for main loop:
     ***/
    public final void loadData( start mid )
    {
        int i;

        // The MIDlet reference is kept for quit. Any exception in the block below stops loading at
        // that point, and fields not yet read keep their earlier values; onLoad still runs.
        midlet = mid;
        version = midlet.getAppProperty( "MIDlet-Version" );

        try
        {
            // /o.dat holds four tables in a fixed order (palettes, images, entries, files), each a
            // 16-bit count followed by records, and then the settings bytes. The reads below must
            // keep that order.
            InputStream f = getClass().getResourceAsStream( "/o.dat" );

            // Read palettes:
            paletteCount = readShort( f );

            paletteOffsets = new short[paletteCount];

            paletteNames = new String[paletteCount];

            for (i = 0; i < paletteCount; i++ )
            {
                paletteNames[i] = readString( f );

                paletteOffsets[i] = readShort( f );
            }

            // Read images:
            imageCount = readShort( f );

            // Each image record is a name, a 24-bit offset and a one-byte file id.
            imageOffsets = new int[imageCount];

            imageNames = new String[imageCount];

            imageFileIds = new byte[imageCount];

            for (i = 0; i < imageCount; i++ )
            {
                imageNames[i] = readString( f );

                imageOffsets[i] = readInt24( f );

                imageFileIds[i] = ( byte )( f.read() & 0xff );
            }

            // Read sprites:
            dataFile = null;

            // Entry records have no id byte, unlike image and file records.
            entryCount = readShort( f );

            entryOffsets = new int[entryCount];

            entryNames = new String[entryCount];

            for (i = 0; i < entryCount; i++ )
            {
                entryNames[i] = readString( f );

                entryOffsets[i] = readInt24( f );
            }

            // Read regular files:
            fileCount = readShort( f );

            // File records match image records: a name, a 24-bit offset and a kind byte.
            fileOffsets = new int[fileCount];

            fileNames = new String[fileCount];

            fileKinds = new byte[fileCount];

            for (i = 0; i < fileCount; i++ )
            {
                fileNames[i] = readString( f );

                fileOffsets[i] = readInt24( f );

                fileKinds[i] = ( byte )( f.read() & 0xff );
            }

            // Miscellaneous stuff:

            switch (f.read() & 0xff) {
              // Each size code selects one fixed view size.
              case 0:
                  viewWidth  = 96;
                  viewHeight = 65;
                  break;

              case 1:
                  viewWidth  = 128;
                  viewHeight = 128;
                  break;

              case 2:
                  viewWidth  = 176;
                  viewHeight = 208;
                  break;

            }

            // Settings follow the size code, each one byte unless noted: columns, name length, the
            // store name as a string, rows, a 16-bit slot count, a 16-bit screen width and height,
            // and the frame rate.
            gridCols = ( f.read() & 0xff );
            nameLength = ( f.read() & 0xff );
            storeName = readString( f );
            // The byte cast makes a row count of 128 or more negative.
            gridRows = ( byte )( f.read() & 0xff );
            slotCount = readShort( f );
            slotValues = new int[slotCount];

            screenWidth = readShort( f );
            screenHeight = readShort( f );

            // A frame rate byte of 0 throws here, and the catch below ends loading.
            frameDelay = 1000 / ( f.read() & 0xff );

            f.close();

            // Read pack file headers:
            if (entryCount > 0)
            {
                // Start of pack file:
                int packStart = entryOffsets[0];
                // The entries are read back to back from the first entry's offset in /a.dat. Each
                // one is a 24-bit length followed by that many bytes, so the loop walks them in
                // order without seeking to each stored offset.
                InputStream in = getClass().getResourceAsStream( "/a.dat" );
                in.skip( packStart );

                int packLength = 0;

                // Read pack header:
                for (i = 0; i < entryCount; i++ )
                {
                    // Example: with packStart = 100 and lengths 10 and 20, packLength grows to 13
                    // and then 36, and the offsets become relative to 100.
                    int entryLength = readInt24( in );
                    packLength += entryLength + 3;
                    entryOffsets[i] -= packStart;
                    in.skip( entryLength );
                }

                in.close();

                // packStart + 3 skips the first entry's length field.
                dataFile = new Banner( "a", packStart + 3, packLength );
            }

            // The arrays are sized rows * columns and filled either with defaults or from record
            // 1.
            cellScores = new int[gridRows * gridCols];
            cellNames = new String[gridRows * gridCols];

            RecordStore saveState = RecordStore.openRecordStore( storeName, true );
            // An empty store gets one zero-filled record, which becomes record 1. saveSettings later
            // overwrites that record, so it must exist first.
            if (saveState.getNumRecords() == 0)
            {
                // Set default scores:
                int msize = (gridCols * gridRows * (4 + nameLength)) + (slotCount * 4);
                // Example: 5 columns, 2 rows, names of 3 and 4 slots give 5*2*7 + 16 = 86 bytes.
                byte[] msave = new byte[msize];
                for (i = 0; i < msize; i++ )
                {
                    msave[i] = 0;
                }

                saveState.addRecord( msave, 0, msize );

                for (i = 0; i < (gridCols * gridRows); i++ )
                {
                    cellScores[i] = 0;
                    cellNames[i] = "";
                }

                for (i = 0; i < slotCount; i++ )
                {
                    slotValues[i] = 0;
                }
            }
            else
            {
                // Reads record 1 in the layout saveSettings writes: each cell as a little-endian
                // 32-bit score followed by nameLength name bytes, then each slot as a
                // little-endian 32-bit value.
                int msave_i = 0;
                int b1;
                int b2;
                int b3;
                int b4;
                byte[] msave = saveState.getRecord( 1 );
                ByteArrayInputStream saveData = new ByteArrayInputStream( msave );
                String tname = null;

                // Read score table:
                for (i = 0; i < (gridCols * gridRows); i++ )
                {
                    b1 = msave[msave_i++] & 0xff;
                    b2 = msave[msave_i++] & 0xff;
                    b3 = msave[msave_i++] & 0xff;
                    b4 = msave[msave_i++] & 0xff;
                    cellScores[i] = ( b4 << 24 ) | ( b3 << 16 ) | ( b2 << 8 ) | b1;

                    int j;
                    tname = "";
                    // Zero bytes are skipped rather than ending the name, so a name padded with
                    // zeros reads back without them.
                    for (j = 0; j < nameLength; j++ )
                    {
                        byte b = msave[msave_i++];
                        if (b != 0)
                        {
                            tname = tname + ( char )( b & 0xff );
                        }
                    }

                    cellNames[i] = tname;
                }

                // Read param table:
                for (i = 0; i < slotCount; i++ )
                {
                    b1 = msave[msave_i++] & 0xff;
                    b2 = msave[msave_i++] & 0xff;
                    b3 = msave[msave_i++] & 0xff;
                    b4 = msave[msave_i++] & 0xff;
                    slotValues[i] = ( b4 << 24 ) | ( b3 << 16 ) | ( b2 << 8 ) | b1;
                }
            }

            // Closing here pairs with the open above; saveSettings opens the store again on its own.
            saveState.closeRecordStore();
        }
        catch (Exception e)
        {
        }

        // onLoad runs after all tables are in place, even if loading failed partway.
        onLoad();

        // Frame timing starts after loading, so load time is not counted against the first frame.
        lastFrameTime = System.currentTimeMillis();
    }


    /**
     * Flips x only when the flag bits other than the low two equal exactly 8. The result is
     * screenWidth - x - w; for example, with width 128, x 10 and w 16 it gives 102.
     */
    public final int alignX( int x, int w, int spriteFlags )
    {
        int n = spriteFlags & 0xfc;

        // Reverse x co-ordinate if horiz flip:
        switch (n)
        {
            case 8:
                x = ( screenWidth - x ) - w;
                break;
        }

        return x;
    }


    /**
     * Uses only the low two flag bits and flips when they equal 2. For example, flags 0x0A flip
     * both x and y, since 0x0A & 0xfc is 8 and 0x0A & 3 is 2.
     */
    public final int alignY( int y, int h, int spriteFlags )
    {
        int n = spriteFlags & 3;

        // Reverse y co-ordinate if vert flip:
        switch (n)
        {
            case 2:
                y = ( screenHeight - y ) - h;
                break;
        }

        return y;
    }


    /**
     * Clears every key flag and anyKeyHeld; the constructor calls this for its initial state.
     */
    public final void clearKeys()
    {
        anyKeyHeld = false;

        confirmPressed = false;
        cancelPressed = false;
        keyLeft = false;
        keyRight = false;
        keyUp = false;
        keyDown = false;
        firePressed = false;
        keyStar = false;

        key0 = false;
        key1 = false;
        key2 = false;
        key3 = false;
        key4 = false;
        key5 = false;
        key6 = false;
        key7 = false;
        key8 = false;
        key9 = false;
    }


    /***
     ***  Music clip constructor:
     ***/
    public final MenuItem loadMusic( String name )
    {
        return new MenuItem( this, name );
    }


    /***
     ***  Save state to persistent storage:
     ***/
    public final void saveSettings()
    {
        // Writes the same layout that loadData reads. Any failure, such as a missing record 1, is
        // swallowed and nothing is written.
        try
        {

            // Read scores into buffer:
            int msave_i = 0;
            int msize = (gridCols * gridRows * (4 + nameLength)) + (slotCount * 4);
            byte[] msave = new byte[msize];

            for (int i = 0; i < gridCols * gridRows; i++ )
            {
                // Little-endian: the low byte of the score goes first.
                msave[msave_i++] = ( byte )( cellScores[i] & 0xff );
                msave[msave_i++] = ( byte )( (cellScores[i] >> 8) & 0xff );
                msave[msave_i++] = ( byte )( (cellScores[i] >> 16) & 0xff );
                msave[msave_i++] = ( byte )( (cellScores[i] >> 24) & 0xff );

                for (int j = 0; j < nameLength; j++ )
                {
                    // Each name character is stored as its low byte. Shorter names are padded with
                    // zeros, and characters past nameLength are dropped.
                    if (j < cellNames[i].length())
                    {
                        msave[msave_i++] = ( byte )cellNames[i].charAt( j );
                    }
                    else
                    {
                        msave[msave_i++] = 0;
                    }
                }
            }

            // Read params into buffer:
            for (int i = 0; i < slotCount; i++ )
            {
                msave[msave_i++] = ( byte )( slotValues[i] & 0xff );
                msave[msave_i++] = ( byte )( (slotValues[i] >> 8) & 0xff );
                msave[msave_i++] = ( byte )( (slotValues[i] >> 16) & 0xff );
                msave[msave_i++] = ( byte )( (slotValues[i] >> 24) & 0xff );
            }

            // Set record:
            RecordStore saveState = RecordStore.openRecordStore( storeName, true );

            // Replaces record 1 as a whole; the buffer length always equals the size computed
            // above.
            saveState.setRecord( 1, msave, 0, msize );

            saveState.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Fixed-point sine of an angle in degrees, scaled so that 90 degrees gives about 255 (a scale
     * of 256). Negative angles keep a negative remainder in Java and skip the quadrant folding, so
     * the series runs on the negative value directly.
     */
    public static final int sin( int a )
    {
        int an;
        int na;
        int sn;
        int t;

        boolean positive = true;

        an = a % 360;

        // Folds the angle into 0 to 89 and records the sign. For example, 200 becomes 20 with a
        // negative sign, and 300 becomes 60 with a negative sign.
        if (an >= 90)
        {
            if (an < 180)
            {
                an = 180 - an;
            }
            else
            {
                if (an < 270)
                {
                    an = an - 180;
                    positive = false;
                }
                else
                {
                    an = 360 - an;
                    positive = false;
                }
            }
        }

        // 71 / 4096 is close to pi / 180, so t is the angle in radians scaled by 4096; for
        // example, 90 gives 6390.
        t = (an * 71);

        // sin(x) = x - (x^3/3!) + (x^5/5!) - (x^7/7!) + ...

        // n^3:
        na = ((t * t) >> 12);
        // Each power is shifted right by 12 to stay at the 4096 scale. For 90 degrees, t goes
        // 6390, then 3799 after the cube term, 4114 after the fifth power and 4096 after the
        // seventh.
        sn = (na * t) >> 12;
        t -= (sn / 6);

        // n^5:
        sn = (na * sn) >> 12;
        t += (sn / 120);

        // n^7:
        na = (na * sn) >> 12;
        t -= (na / 5040);

        // Shifting by 4 moves from the 4096 scale to 256. For example, 4096 >> 4 is 256.
        if (positive)
        {
            return (t >> 4);
        }
        else
        {
            return -(t >> 4);
        }
    }


    /**
     * Bit-by-bit integer square root rounded to the nearest whole number; for example, 10 gives 3,
     * 12 gives 3 and 13 gives 4.
     */
    public static final int isqrt( int a )
    {
        int root = 0;
        int remainder = a;
        // Starting at 4^8, the loop can build roots only up to 511, so results hold for inputs
        // below 262144.
        int place = 0x10000;

        do
        {
            // The divisor is compared before root is halved. For 13, the step at place 4 leaves
            // root 4 and remainder 9, and the step at place 1 leaves root 3 and remainder 4.
            int divisor = place + root;
            root >>= 1;
            if (divisor <= remainder)
            {
                remainder -= divisor;
                root += place;
            }
            place >>= 2;
        } while (place != 0);

        // A remainder larger than root means the true root is nearer the next integer, so root + 1
        // is returned.
        if (root < remainder)
        {
            return root + 1;
        }
          
        return root;
    }


    /***
     ***  Find a regular file by name:
     ***/
    public final Banner findFile( String arrayname )
    {
        // Exact, case-sensitive linear search. The first match wins, and reaching the end means no
        // match.
        int i;
        boolean found = false;

        for (i = 0; i < fileCount; i++ )
        {
            if (arrayname.compareTo( fileNames[i] ) == 0)
            {
                found = true;
                break;
            }
        }

        if (i == fileCount)
        {
              return null;
        }
          
        // The kind byte is appended to "f" to form the first Banner argument; for example, kind 2
        // gives "f2". The third argument is 0 here, unlike the pack Banner.
        return new Banner( "f" + fileKinds[i], fileOffsets[i], 0 );
    }


    /***
     ***  AnimatedSprite constructor:
     ***/
    public final AnimatedSprite createSprite( String spriteName, int x, int y, int width, int height, int anchor )
    {
        // Get supplied sprite data:
        return new AnimatedSprite( this, dataFile, spriteName, x, y, width, height, anchor );
    }


    /***
     ***  Create a blank space for image:
     ***/
    public final Cursor createBitmap( int width, int height, boolean transparent, String paletteName )
    {
        return new Cursor( width, height, transparent );
    }


    /***
     ***  Assign palette to blank space:
     ***/
    public final Cursor applyPalette( Cursor bitmap, String paletteName )
    {
        // Gives a pixel set the colours of a named palette. Returns null if the name is absent or
        // reading /p.dat fails.
        int i;
        int blue;
        int green;
        int red;
        boolean found = false;

        for (i = 0; i < paletteCount; i++ )
        {
            if (paletteName.compareTo( paletteNames[i] ) == 0)
            {
                found = true;
                break;
            }
        }

        if (i == paletteCount)
        {
            return null;
        }

        try
        {
            // Find specific palette to load:
            InputStream palfile = getClass().getResourceAsStream( "/p.dat" );
            // Reads bitmap.count colours from the palette's offset, so the palette must hold at
            // least that many entries.
            palfile.skip( paletteOffsets[i] );

            short[] palette = new short[bitmap.count];

            for (i = 0; i < bitmap.count; i++ )
            {
                // Read 16-bit, 5:5:5 BGR colour:
                short rgb = readShort( palfile );

                // Convert to 12-bit, 4:4:4 ARGB:
                blue = ( rgb >> 10 ) & 0x1f;      // Blue
                // Each 5-bit field is halved to 4 bits. Bits 0-4 go to the 0x0f00 nibble, bits 5-9
                // to 0x00f0 and bits 10-14 to 0x000f, with alpha forced to 0xf; for example,
                // 0x7fff becomes 0xffff.
                blue >>= 1;

                green = ( rgb >> 5 ) & 0x1f;       // Green
                green >>= 1;

                red = ( rgb >> 0 ) & 0x1f;       // Red
                red >>= 1;

                rgb = ( short )( 0xf000 | (red << 8) | (green << 4) | blue );

                // Zero alpha for first transparent colour:
                if ((i == 0) && bitmap.transparent)
                {
                    // Palette index 0 loses its alpha only when bitmap.transparent is set.
                    rgb &= 0xfff;
                }

                palette[i] = rgb;
            }

            palfile.close();

            // The result keeps the original pixel array, dimensions and flags, with only the
            // palette new.
            return new Cursor( bitmap.pixels, palette, bitmap.width, bitmap.height, bitmap.transparent, bitmap.count );
        }
        catch (Exception x)
        {
        }
        return null;
    }


    /***
     ***  Get data from image file:
     ***/
    public final Cursor loadAnimation( String arrayname )
    {
        return loadImageWithPalette( arrayname, arrayname );
    }


    /**
     * Returns null if either name is missing or any read fails. The image header is width and
     * height as 16-bit values, an unused byte, a palette count byte and a flag byte, where 1 means
     * index 0 is transparent.
     */
    public final Cursor loadImageWithPalette( String arrayname, String paletteName )
    {
        int i;
        int j;
        int blue;
        int green;
        int red;
        boolean found = false;

        for (i = 0; i < imageCount; i++ )
        {
            if (arrayname.compareTo( imageNames[i] ) == 0)
            {
                found = true;
                break;
            }
        }

        if (i == imageCount)
        {
            return null;
        }

        for (j = 0; j < paletteCount; j++ )
        {
            if (paletteName.compareTo( paletteNames[j] ) == 0)
            {
                found = true;
                break;
            }
        }

        if (j == paletteCount)
        {
            return null;
        }

        try
        {
            // Find specific image file to load:
            InputStream in = getClass().getResourceAsStream( "/i" + imageFileIds[i] + ".dat" );
            // The image data sits at its offset inside /i<id>.dat, where id is the image's file
            // id.
            in.skip( imageOffsets[i] );

            // Get width and height:
            short width = readShort( in );

            short height = readShort( in );

            // Skip unused bits per pixel value in image size block:
            in.read();

            // Get number of palette entries:
            int paletteSize = in.read();

            // Get transparent first colour flag:
            boolean transparent = (in.read() == 1);

            // Add one for transparent value:
            paletteSize++ ;

            // Decode colourmap of palette indices:
            byte[] colourMap = new byte[width * height];

            // Run-length pairs are a count byte and then a palette index byte. A run continues
            // across row ends, and a count of 0 covers one pixel just like 1; for example, pairs
            // (3,5) and (2,1) on a row of width 5 give 5,5,5,1,1.
            int runLength = -1;
            int index = 0;

            for (int y = 0; y < height; y++ )
            {
                int rowOffset = y * width;

                for (int x = 0; x < width; x++ )
                {
                    if (runLength <= 0)
                    {
                        runLength = ( in.read() & 0xff );
                        index = ( in.read() & 0xff );
                    }

                    runLength-- ;

                    colourMap[x + rowOffset] = ( byte )index;
                }
            }

            in.close();

            InputStream palfile = getClass().getResourceAsStream( "/p.dat" );
            palfile.skip( paletteOffsets[j] );

            // The stored count plus one entries are read. The colours are converted as in
            // applyPalette, and index 0 becomes transparent when the flag is set.
            short[] palette = new short[paletteSize];

            for (i = 0; i < paletteSize; i++ )
            {
                // Read 16-bit, 5:5:5 BGR colour:
                short rgb = readShort( palfile );

                // Convert to 12-bit, 4:4:4 ARGB:
                blue = ( rgb >> 10 ) & 0x1f;      // Blue
                blue >>= 1;

                green = ( rgb >> 5 ) & 0x1f;       // Green
                green >>= 1;

                red = ( rgb >> 0 ) & 0x1f;       // Red
                red >>= 1;

                rgb = ( short )( 0xf000 | (red << 8) | (green << 4) | blue );

                // Zero alpha for first transparent colour:
                if ((i == 0) && transparent)
                {
                    rgb &= 0xfff;
                }

                palette[i] = rgb;
            }

            palfile.close();

            return new Cursor( colourMap, palette, width, height, transparent, paletteSize );
        }
        catch (Exception e)
        {
        }

        return null;
    }


    /**
     * Passes the found file's bytes straight to Image.createImage. A missing name or bad data is
     * caught and gives null.
     */
    public final Image loadFileImage( String arrayname )
    {
        Image im = null;

        try
        {
            Banner bmp = findFile( arrayname );
            im = Image.createImage( bmp.data, 0, bmp.length );
        }
        catch (Exception x)
        {
        }
        return im;
    }


    public final Image createEmptyImage( int width, int height, String paletteName )
    {
        return Image.createImage( width, height );
    }


    public final Image loadImage( String arrayname )
    {
        return createPng( arrayname, arrayname, 0, null );
    }


    public final Image loadBitmap( String arrayname, String paletteName )
    {
        return createPng( arrayname, paletteName, 0, null );
    }


    /***
     ***  Build a PNG image, using a named palette or supplied palette data:
     ***/
    private Image createPng( String arrayname, String paletteName, int rawPaletteSize, byte[] rawPalette )
    {
        // Builds a complete indexed-colour PNG in memory from the image record, adding the
        // signature, IHDR, PLTE, optional tRNS and IEND chunks, and copies the stored compressed
        // data as the IDAT chunk. It uses the named palette when rawPaletteSize is 0; both shown
        // callers pass 0 and null.
        Image im = null;
        int i = 0;
        int j = 0;
        boolean found = false;

        for (i = 0; i < imageCount; i++ )
        {
            if (arrayname.compareTo( imageNames[i] ) == 0)
            {
                found = true;
                break;
            }
        }

        if (i == imageCount)
        {
            return null;
        }

        if (rawPaletteSize == 0)
        {
            for (j = 0; j < paletteCount; j++ )
            {
                if (paletteName.compareTo( paletteNames[j] ) == 0)
                {
                    found = true;
                    break;
                }
            }

            if (j == paletteCount)
            {
                return null;
            }
        }

        try
        {
            // Find specific image file to load:
            InputStream in = getClass().getResourceAsStream( "/i" + imageFileIds[i] + ".dat" );
            // The header here is 10 bytes: width (2), height (2), bits per pixel, palette count,
            // transparency flag and a 24-bit data length.
            in.skip( imageOffsets[i] );

            // Get width and height:
            short width = readShort( in );

            short height = readShort( in );

            // Get bits per pixel:
            int bpp = in.read();

            // Get number of palette entries:
            int paletteSize = in.read();

            // Transparency flag:
            int transparent = in.read();

            // Data length:
            int datalength = readInt24( in );

            // Add one for transparent value:
            paletteSize++ ;

            in.close();

            // Three bytes per palette entry, matching the PLTE chunk written below.
            byte[] paletteData = new byte[paletteSize * 3];

            int p = 0;

            if (rawPaletteSize == 0)
            {
                // Load palette into data stream:
                InputStream palfile = getClass().getResourceAsStream( "/p.dat" );
                palfile.skip( paletteOffsets[j] );

                while (p < (paletteSize * 3))
                {
                    // Read 16-bit, 5:5:5 BGR colour:
                    short rgb = readShort( palfile );

                    // Convert to 24-bit, 8:8:8 RGB:
                    byte blue = ( byte )(((rgb >> 10) & 0x1f) << 3);
                    // Each 5-bit field is shifted left by 3, so full intensity 31 gives 248. Bits
                    // 0-4 are written first as red, then bits 5-9, then bits 10-14.
                    byte green = ( byte )(((rgb >> 5) & 0x1f) << 3);
                    byte red = ( byte )(((rgb >> 0) & 0x1f) << 3);

                    paletteData[p++] = red;
                    paletteData[p++] = green;
                    paletteData[p++] = blue;
                }

                palfile.close();
            }
            else
            {
                // Copy supplied palette data:
                while (p < (paletteSize * 3))
                {
                    byte r = 0;
                    byte g = 0;
                    byte b = 0;

                    if (p < rawPaletteSize)
                    {
                        int src = p * 3;
                        b = rawPalette[src];
                        g = rawPalette[src + 1];
                        r = rawPalette[src + 2];
                    }

                    paletteData[p++] = b;
                    paletteData[p++] = g;
                    paletteData[p++] = r;
                }
            }

            // Compile data stream in memory:
            int pngout_i = 0;
            // 65 bytes of fixed overhead: the 8-byte signature, 25 for IHDR, 12 each for PLTE and
            // IEND framing, and 8 for the IDAT length and type. A tRNS chunk adds 13 more (length,
            // type, one data byte and CRC).
            int pngLength = 65 + (paletteSize * 3) + datalength;

            if (transparent != 0)
            {
                pngLength += 13;
            }

            in = getClass().getResourceAsStream( "/i" + imageFileIds[i] + ".dat" );
            // Skipping the 10 header bytes puts the stream at the stored data, which is copied
            // after the IDAT type.
            in.skip( imageOffsets[i] + 10 );

            byte[] pngout = new byte[pngLength];

            // PNG signature:
            pngout[pngout_i++] = ( byte )0x89;
            pngout[pngout_i++] = ( byte )'P';
            pngout[pngout_i++] = ( byte )'N';
            pngout[pngout_i++] = ( byte )'G';
            pngout[pngout_i++] = 13;
            pngout[pngout_i++] = 10;
            pngout[pngout_i++] = 26;
            pngout[pngout_i++] = 10;

            // IHDR header: length 13
            pngout[pngout_i++] = 0;
            pngout[pngout_i++] = 0;
            pngout[pngout_i++] = 0;
            pngout[pngout_i++] = 13;
            // The IHDR CRC below covers bytes 12 to 28, the type plus the 13 data bytes. That is
            // why crc32 is called with start 12 and length 17.
            pngout[pngout_i++] = ( byte )'I';
            pngout[pngout_i++] = ( byte )'H';
            pngout[pngout_i++] = ( byte )'D';
            pngout[pngout_i++] = ( byte )'R';
            // Image width:
            pngout[pngout_i++] = ( byte )((width >> 24) & 0xff);
            pngout[pngout_i++] = ( byte )((width >> 16) & 0xff);
            pngout[pngout_i++] = ( byte )((width >> 8) & 0xff);
            pngout[pngout_i++] = ( byte )((width >> 0) & 0xff);
            // Image height:
            pngout[pngout_i++] = ( byte )((height >> 24) & 0xff);
            pngout[pngout_i++] = ( byte )((height >> 16) & 0xff);
            pngout[pngout_i++] = ( byte )((height >> 8) & 0xff);
            pngout[pngout_i++] = ( byte )((height >> 0) & 0xff);
            // Bits per pixel:
            pngout[pngout_i++] = ( byte )bpp;
            // Colour type:
            pngout[pngout_i++] = 3;
            // Compression type:
            pngout[pngout_i++] = 0;
            // Filter:
            pngout[pngout_i++] = 0;
            // Interlace:
            pngout[pngout_i++] = 0;
            // Checksum:
            i = crc32( pngout, 12, 17 );
            pngout[pngout_i++] = ( byte )((i >> 24) & 0xff);
            pngout[pngout_i++] = ( byte )((i >> 16) & 0xff);
            pngout[pngout_i++] = ( byte )((i >> 8) & 0xff);
            pngout[pngout_i++] = ( byte )((i >> 0) & 0xff);

            // Palette chunk:
            // Chunk size:
            pngout[pngout_i++] = ( byte )(((paletteSize * 3) >> 24) & 0xff);
            pngout[pngout_i++] = ( byte )(((paletteSize * 3) >> 16) & 0xff);
            pngout[pngout_i++] = ( byte )(((paletteSize * 3) >> 8) & 0xff);
            pngout[pngout_i++] = ( byte )(((paletteSize * 3) >> 0) & 0xff);

            pngout[pngout_i++] = ( byte )'P';
            pngout[pngout_i++] = ( byte )'L';
            pngout[pngout_i++] = ( byte )'T';
            pngout[pngout_i++] = ( byte )'E';

            // Palette data:
            for (int k = 0; k < (paletteSize * 3); k++ )
            {
                pngout[pngout_i++] = paletteData[k];
            }

            // Checksum:
            int crcstart = 37;
            // PLTE's type starts at byte 37: the 8-byte signature, the 25-byte IHDR and the 4-byte
            // PLTE length come first. The CRC covers the type plus the palette bytes.
            int palsize = (paletteSize * 3) + 4;
            i = crc32( pngout, crcstart, palsize );
            pngout[pngout_i++] = ( byte )((i >> 24) & 0xff);
            pngout[pngout_i++] = ( byte )((i >> 16) & 0xff);
            pngout[pngout_i++] = ( byte )((i >> 8) & 0xff);
            pngout[pngout_i++] = ( byte )((i >> 0) & 0xff);

            // tRNS chunk:
            if (transparent == 1)
            {
                // Size of tRNS chunk:
                pngout[pngout_i++] = 0;
                pngout[pngout_i++] = 0;
                pngout[pngout_i++] = 0;
                pngout[pngout_i++] = 1;

                pngout[pngout_i++] = ( byte )'t';
                pngout[pngout_i++] = ( byte )'R';
                pngout[pngout_i++] = ( byte )'N';
                pngout[pngout_i++] = ( byte )'S';

                // First transparent colour:
                pngout[pngout_i++] = 0;
                // Chunk checksum:
                pngout[pngout_i++] = ( byte )0x40;
                // The tRNS checksum is a fixed value rather than a call to crc32, so changing the
                // chunk's data byte also means changing these four bytes.
                pngout[pngout_i++] = ( byte )0xE6;
                pngout[pngout_i++] = ( byte )0xD8;
                pngout[pngout_i++] = ( byte )0x66;
            }

            // IDAT chunk header:
            pngout[pngout_i++] = ( byte )(((datalength - 4) >> 24) & 0xff);
            pngout[pngout_i++] = ( byte )(((datalength - 4) >> 16) & 0xff);
            pngout[pngout_i++] = ( byte )(((datalength - 4) >> 8) & 0xff);
            pngout[pngout_i++] = ( byte )(((datalength - 4) >> 0) & 0xff);
            pngout[pngout_i++] = ( byte )'I';
            pngout[pngout_i++] = ( byte )'D';
            pngout[pngout_i++] = ( byte )'A';
            pngout[pngout_i++] = ( byte )'T';

            // Image data:
            for (int k = 0; k < datalength; k++ )
            {
                pngout[pngout_i++] = ( byte )( in.read() & 0xff );
            }

            in.close();

            // IEND chunk:
            pngout[pngout_i++] = 0;
            pngout[pngout_i++] = 0;
            pngout[pngout_i++] = 0;
            pngout[pngout_i++] = 0;

            pngout[pngout_i++] = ( byte )'I';
            pngout[pngout_i++] = ( byte )'E';
            pngout[pngout_i++] = ( byte )'N';
            pngout[pngout_i++] = ( byte )'D';

            // IEND chunk checksum:
            pngout[pngout_i++] = ( byte )0xae;
            // IEND has no data, so its checksum is a fixed value.
            pngout[pngout_i++] = ( byte )0x42;
            pngout[pngout_i++] = ( byte )0x60;
            pngout[pngout_i++] = ( byte )0x82;

            // Only the bytes actually written (pngout_i) are decoded, not the full buffer length.
            im = Image.createImage( pngout, 0, pngout_i );
        }
        catch (Exception e)
        {
        }

        return im;
    }


    /***
     ***  Key pressed:
     ***/
    public final void keyPressed( int k )
    {
        // With repeatKeys on, every press is recorded. With it off, a press is dropped while
        // anyKeyHeld is still set from an earlier press.
        if (!anyKeyHeld || repeatKeys)
        {
            setKeyState( k, true );
        }
    }


    /***
     ***  Key released:
     ***/
    public final void keyReleased( int k )
    {
        setKeyState( k, false );
    }


    /**
     * Sets the flags for a key event. One key can set both a game-action flag and a digit flag if
     * the device maps that digit to a game action.
     */
    private void setKeyState( int k, boolean state )
    {
        int action = 0;
        
        try
        {
            // MIDP getGameAction throws IllegalArgumentException for an invalid key code. Action
            // then stays 0, which matches none of the game actions, so only the raw key-code
            // checks below can fire.
            action = getGameAction( k );
        }
        catch (Exception j)
        {
        }

        anyKeyHeld = state;

        // The direction and fire flags follow the game action, while the soft key, digit and star
        // flags follow the raw key code.
        if (action == Canvas.LEFT) keyLeft = state;
          
        if (action == Canvas.RIGHT) keyRight = state;
          
        if (action == Canvas.UP) keyUp = state;
          
        if (action == Canvas.DOWN) keyDown = state;
          
        if (action == Canvas.FIRE) firePressed = state;
          
        if (k == FullCanvas.KEY_SOFTKEY1) confirmPressed = state;
          
        if (k == FullCanvas.KEY_SOFTKEY2) cancelPressed = state;
          
        if (k == Canvas.KEY_NUM0) key0 = state;
          
        if (k == Canvas.KEY_NUM1) key1 = state;
          
        if (k == Canvas.KEY_NUM2) key2 = state;
          
        if (k == Canvas.KEY_NUM3) key3 = state;
          
        if (k == Canvas.KEY_NUM4) key4 = state;
          
        if (k == Canvas.KEY_NUM5) key5 = state;
          
        if (k == Canvas.KEY_NUM6) key6 = state;
          
        if (k == Canvas.KEY_NUM7) key7 = state;
          
        if (k == Canvas.KEY_NUM8) key8 = state;
          
        if (k == Canvas.KEY_NUM9) key9 = state;
          
        if (k == Canvas.KEY_STAR) keyStar = state;
          
    }


    /***
     ***  Terminate:
     ***/
    public final void stop()
    {
        // Releases the scene and closes the overlay if present, then drops the thread reference.
        if (scene != null)
        {
            scene.release();
        }
          
        if (overlay != null)
        {
            overlay.close();
        }
          

        thread = null;
    }


    /***
     ***  Initialize and run:
     ***/
    public final void startGame( Display dpl )
    {

        display = dpl;

        // The canvas must be current before frames start, or paint has nowhere to draw.
        display.setCurrent( this );

        // The new thread calls run once, and run queues itself again at its end on the event
        // thread, so this starts the one repeating frame cycle.
        thread = new Thread( this );
        thread.start();
    }


    /***
     ***  Interrupted by another application:
     ***/
    public final void hideNotify()
    {
        // The subclass hook runs before the scene is paused and the overlay closed. Setting paused
        // then stops update until paint sees the canvas again.
        onPause();

        if (scene != null)
        {
            scene.pause();
        }
          
        if (overlay != null)
        {
            overlay.close();
        }
          
        paused = true;
    }


    /***
     ***  Round and round:
     ***/
    public final synchronized void run()
    {
        // stop drops the thread, which ends the frame cycle:
        if (thread == null)
        {
            return;
        }

        // Wait out the rest of the frame delay:
        long time = System.currentTimeMillis();

        // Example: with frameDelay 40 and 37 ms elapsed, the wait of 3 is raised to the 5 ms
        // minimum; with 50 ms elapsed there is no wait.
        long elapsed = time - lastFrameTime;

        if (elapsed < frameDelay)
        {
            long delay = frameDelay - elapsed;
            if (delay < 5)
            {
                delay = 5;
            }

            try
            {
                Thread.sleep( delay );
            }
            catch (InterruptedException e)
            {
            }
        }

        // The time is taken after sleeping, so only update and repaint count toward the next
        // frame's elapsed time.
        lastFrameTime = System.currentTimeMillis();

        // Advance game if active and not paused:
        if (active && !paused)
        {
            // Repainting still happens while paused or inactive, so paint can detect the resume.
            update();
        }

        // Repaint:
        repaint();

        // Queue the next frame:
        display.callSerially( this );
    }


    /***
     ***  Paint next frame:
     ***/
    public final void paint( Graphics g )
    {

        // Resetting the clip to the full screen first means render never inherits a clip left over
        // from an earlier paint.
        if (active)
        {
            // Reset clip region:
            g.setClip( 0, 0, screenWidth, screenHeight );

            render( g );
        }

        // The first paint after hideNotify ends the pause. It updates the scene and then calls
        // onResume, so resume depends on a repaint rather than on showNotify.
        if (paused)
        {
            paused = false;

            // Ensure that scene (if there is one) is okay:
            if (scene != null)
            {
                scene.update();
            }

            onResume();
        }
    }


    /***
     ***  Get a high score:
     ***/
    public final int getHighScore( int x, int y )
    {
        // Row-major order: y selects the row and x the column. Indexes outside the grid throw.
        return cellScores[(y * gridCols) + x];
    }


    /***
     ***  Get a high score name:
     ***/
    public final String getHighScoreName( int x, int y )
    {
        return cellNames[(y * gridCols) + x];
    }


    /***
     ***  Try to put a new score in the table:
     ***/
    public final int addHighScore( int value, String name, int row )
    {
        // Each row is kept in descending order. The new value goes before the first score that is
        // not greater, so it ranks above equal scores, and the row's last entry drops off. For
        // example, row [50,40,30] with 40 becomes [50,40,40], and 1 is returned.
        int x = 0;
        int basis = row * gridCols;

        while ((x < gridCols) && (cellScores[basis + x] > value))
        {
            x++ ;
        }

        // A value below every score in the row is not inserted, and -1 is returned.
        if (x == gridCols)
        {
            return -1;
        }

        // Move lower scores down:
        int y = gridCols - 1;
        // Shifting runs from the end backward so that each entry is copied before it is
        // overwritten.
        while (y > x)
        {
            cellScores[basis + y] = cellScores[basis + y - 1];
            cellNames[basis + y] = cellNames[basis + y - 1];
            y-- ;
        }

        // Add new score:
        cellScores[basis + x] = value;
        // Names longer than nameLength are cut here; saveSettings would drop the extra characters
        // anyway. Changes stay in memory until saveSettings is called.
        if (name.length() > nameLength)
        {
            // Truncate key name:
            cellNames[basis + x] = name.substring( 0, nameLength );
        }
        else
        {
            cellNames[basis + x] = name;
        }
        return x;
    }


    /**
     * The index is not checked, so values outside 0 to slotCount - 1 throw. New values persist
     * only through saveSettings.
     */
    public final int readSetting( int slotIndex )
    {
        return slotValues[slotIndex];
    }


    public final void writeSetting( int slotIndex, int value )
    {
        slotValues[slotIndex] = value;
    }


    /**
     * Table-driven CRC-32 over len bytes from start, as PNG chunk checksums need. crcTable must
     * already be built by the constructor.
     */
    private int crc32( byte[] stream, int start, int len )
    {
        int crc = 0xffffffff;

        for (int i = start; i < (start + len); i++ )
        {
            // The & 0xff after the XOR limits the sign-extended byte to a table index from 0 to
            // 255.
            crc = crcTable[(crc ^ stream[i]) & 0xff] ^ (crc >>> 8);
        }

        // The final inversion matches the inverted starting value, as standard CRC-32 requires.
        crc ^= 0xffffffff;
        return crc;
    }


    /***
     ***  Set defaults and build the CRC32 table:
     ***/
    public BaseCanvas()
    {
        int i;
        int c;
        int j;

        // Defaults hold until loadData: a 128 by 128 screen, key repeat on and the loop active.
        screen = 0;
        repeatKeys = true;
        screenWidth = 128;
        screenHeight = 128;
        active = true;

        // The seed comes from the clock, so random sequences differ between runs.
        randomSeed = ( int )System.currentTimeMillis();

        crcTable = new int[256];

        for (i = 0; i < 256; i++ )
        {
            c = i;
            for (j = 0; j < 8; j++ )
            {
                if (( c & 1 ) == 1 )
                {
                    // 0xedb88320 is the reflected form of the standard CRC-32 polynomial used by
                    // PNG, applied one bit at a time for each of the 256 byte values.
                    c = 0xedb88320 ^ (c >>> 1);
                }
                else
                {
                    c = c >>> 1;
                }
            }
            crcTable[i] = c;
        }

        overlay = null;
        scene = null;

        // Starts with every key flag and anyKeyHeld cleared.
        clearKeys();
    }
}
