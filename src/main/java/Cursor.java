/*
 * An 8-bit indexed pixel buffer with an ARGB 4444 palette. When transparent is set, index 0
 * is clear, and count is the number of palette entries. Fighters are composed into one with
 * drawRegion and drawn with render.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Cursor
{
    public byte[]   pixels;
    public short[]  palette;
    public int      width;
    public int      height;
    public boolean  transparent;
    public int      count;


    public Cursor( int width, int height, boolean transparent )
    {
        pixels = new byte[width * height];
        this.width = width;
        this.height = height;
        this.transparent = transparent;
    }


    public Cursor( byte[] pixels, short[] palette, int width, int height, boolean transparent, int count )
    {
        this.pixels = pixels;
        this.palette = palette;
        this.width = width;
        this.height = height;
        this.transparent = transparent;
        this.count = count;
    }


    public final void setSize( int width, int height )
    {
        this.width = width;
        this.height = height;

        if (pixels.length < width * height)
        {
            pixels = new byte[width * height];
        }
    }


    public final void flush()
    {
        for (int i = 0; i < width * height; i++ )
        {
            pixels[i] = 0;
        }
    }


    /**
     * Copies the w x h region at ( sourceX, sourceY ) of source to ( x, y ), clipped to both
     * buffers. Index 0 of a transparent source is not copied, so parts lie over each other. The
     * buffer takes the source's palette.
     */
    public final void drawRegion( Cursor source, int x, int y, int w, int h, int sourceX, int sourceY )
    {
        palette = source.palette;
        count = source.count;
        transparent = source.transparent;

        for (int j = 0; j < h; j++ )
        {
            int sy = sourceY + j;
            int dy = y + j;

            if ((sy < 0) || (sy >= source.height) || (dy < 0) || (dy >= height))
            {
                continue;
            }

            for (int i = 0; i < w; i++ )
            {
                int sx = sourceX + i;
                int dx = x + i;

                if ((sx < 0) || (sx >= source.width) || (dx < 0) || (dx >= width))
                {
                    continue;
                }

                byte p = source.pixels[sy * source.width + sx];

                if ((p != 0) || !source.transparent)
                {
                    pixels[dy * width + dx] = p;
                }
            }
        }
    }


    /**
     * Draws the buffer with its top left at ( x, y ). transform FLIP_HORIZONTAL mirrors it,
     * FLIP_VERTICAL turns it upside down and the two together do both.
     */
    public final void render( Graphics g, int x, int y, int transform )
    {
        if ((palette == null) || (width <= 0) || (height <= 0))
        {
            return;
        }

        int[] rgb = new int[width * height];

        for (int j = 0; j < height; j++ )
        {
            int ty = ((transform & DirectGraphics.FLIP_VERTICAL) != 0) ? height - 1 - j : j;

            for (int i = 0; i < width; i++ )
            {
                int tx = ((transform & DirectGraphics.FLIP_HORIZONTAL) != 0) ? width - 1 - i : i;
                int p = pixels[j * width + i] & 0xff;

                // Each 4-bit channel is spread to 8 bits; an index past the palette stays clear.
                if (p < palette.length)
                {
                    int c = palette[p] & 0xffff;
                    rgb[ty * width + tx] = ( ((c >> 12) & 15) * 0x11000000 ) | ( ((c >> 8) & 15) * 0x110000 )
                                         | ( ((c >> 4) & 15) * 0x1100 ) | ( (c & 15) * 0x11 );
                }
            }
        }

        g.drawImage( Image.createRGBImage( rgb, width, height, true ), x, y, Graphics.TOP | Graphics.LEFT );
    }
}
