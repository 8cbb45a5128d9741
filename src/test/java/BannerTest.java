/*
 * Checks Banner at the end of a record, on an empty string and on a file that cannot be opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class BannerTest {
    @Test
    public void recordsStopAtTheirEndAndEmptyStringsAreTheLiteral() throws Exception {
        BattleScreen hud = Phone.boot();
        Banner colors = hud.findFile("colors");
        assertEquals(66, colors.length);
        colors.skip(63);
        assertEquals(colors.data[63] & 0xff | (colors.data[64] & 0xff) << 8 | (colors.data[65] & 0xff) << 16, colors.readInt24());
        assertEquals(-1, colors.readByte());
        assertEquals(66, colors.position);

        Banner lang = hud.findFile("lang");
        assertEquals("ENGLISH", lang.readString());
        for (int i = 1; i < 8; i++) {
            lang.readString();
        }
        // assertSame holds because readString starts from the literal and appends nothing at a 0
        // byte.
        assertSame("", lang.readString());

        // The offset of 10 makes skip run on the null stream from getResourceAsStream, so the
        // catch leaves an empty record.
        Banner missing = new Banner("nothing", 10, 0);
        assertEquals(0, missing.length);
        assertEquals(-1, missing.readByte());
    }
}
