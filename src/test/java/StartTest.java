import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void firstStartSeedsTheTablesAndLaterStartsSkipTheLanguage() throws Exception {
        BattleScreen hud = Phone.boot();
        Phone.waitFor(29, 10);
        Phone.waitFor(11, 400);
        assertEquals("ROBIN", hud.getHighScoreName(7, 0));
        assertTrue(hud.getHighScore(0, 1) > hud.getHighScore(9, 1));
        Phone.action(javax.microedition.lcdui.Canvas.RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(12, 10);
        Phone.fire();
        Phone.waitFor(23, 10);
        Phone.frames(200);
        Phone.fire();
        Phone.waitFor(13, 10);

        Phone.press(Phone.SOFT_RIGHT);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
        hud = Phone.boot();
        Phone.waitFor(29, 10);
        Phone.waitFor(12, 400);
        assertEquals(1, ((Integer) Phone.field("language")).intValue());
    }
}
