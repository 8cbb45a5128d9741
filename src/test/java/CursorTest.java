/*
 * Composes a 3 by 1 buffer from a 2 by 2 transparent part and renders it mirrored into an image.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CursorTest {
    @Test
    public void partsKeepWhatIsUnderTheirClearPixelsAndFlipsMirror() throws Exception {
        Phone.boot();
        short[] palette = {0x0000, (short) 0xff00, (short) 0xf00f};
        Cursor part = new Cursor(new byte[] {1, 0, 2, 0}, palette, 2, 2, true, 3);
        Cursor frame = new Cursor(3, 1, true);
        frame.drawRegion(part, 1, 0, 1, 1, 0, 1);
        // Part row 0 is 1, 0: index 0 is clear, so the 2 laid at x 1 before stays.
        frame.drawRegion(part, 0, 0, 2, 1, 0, 0);
        assertEquals(1, frame.pixels[0]);
        assertEquals(2, frame.pixels[1]);
        frame.drawRegion(part, 2, 0, 2, 2, 0, 1);
        assertEquals(2, frame.pixels[2]);

        Image image = Image.createImage(3, 1);
        int[] rgb = new int[3];
        // 8192 is FLIP_HORIZONTAL, so buffer 1, 2, 2 comes out reversed: 0xf00f spreads to opaque
        // blue at x 0, 0xff00 to opaque red at x 2.
        frame.render(image.getGraphics(), 0, 0, 8192);
        image.getRGB(rgb, 0, 3, 0, 0, 3, 1);
        assertEquals(0xff0000ff, rgb[0]);
        assertEquals(0xffff0000, rgb[2]);
    }
}
