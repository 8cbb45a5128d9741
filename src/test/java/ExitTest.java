/*
 * Ends the MIDlet from the last menu item, then starts it again to check that the saved record
 * skips the language screen and keeps the choices, and that run stops updating once destroyApp has
 * been called.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void theLastItemEndsTheMidletAndTheNextStartFindsTheRecord() throws Exception {
        BattleScreen hud = Phone.boot();
        Phone.waitFor(11, 400);
        Phone.action(Canvas.LEFT);
        Phone.fire();
        Phone.waitFor(12, 10);
        // Fire answers the sound question, which leaves currentMusic at 0 by the time the menu
        // shows.
        Phone.fire();
        Phone.waitFor(23, 10);
        Phone.frames(200);
        Phone.fire();
        assertEquals(0, Phone.field("currentMusic"));
        // Up from the first item wraps to the last, index 7.
        Phone.action(Canvas.UP);
        assertEquals(7, Phone.field("menuIndex"));
        Phone.fire();
        assertEquals(-1, Phone.field("currentMusic"));
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());

        hud = Phone.boot();
        Phone.waitFor(29, 10);
        Phone.waitFor(12, 400);
        assertEquals(1, Phone.field("language"));
        assertEquals(Boolean.TRUE, Phone.field("tutorialPending"));
        assertEquals(4, Phone.field("unlockedFighters"));
        // when the phone destroys the MIDlet, its frame cycle stops updating
        Phone.midlet.destroyApp(true);
        Object frames = Phone.field("frameCount");
        hud.run();
        assertEquals(frames, Phone.field("frameCount"));
    }
}
