/*
 * Follows a first start: tables seeded with names and falling scores, language chosen on screen
 * 11, music on, menu reached, and the frame timing of run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartSeedsTheTablesAndAsksForTheLanguage() throws Exception {
        BattleScreen hud = Phone.boot();
        Phone.waitFor(29, 10);
        Phone.waitFor(11, 400);
        assertEquals("ROBIN", hud.getHighScoreName(7, 0));
        assertTrue(hud.getHighScore(0, 1) > hud.getHighScore(9, 1));
        // A digit does nothing on the language screen; Right then the left soft key selects
        // language 1.
        Phone.press(Canvas.KEY_NUM1);
        assertEquals(11, hud.screen);
        Phone.action(Canvas.RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, Phone.field("language"));
        Phone.waitFor(12, 10);
        Phone.fire();
        Phone.waitFor(23, 10);
        Phone.frames(200);
        assertEquals(0, Phone.field("currentMusic"));
        Phone.fire();
        Phone.waitFor(13, 10);
        Phone.down(1);
        assertEquals(1, Phone.field("menuIndex"));
        // run waits out each frame's time: five frames at 23 a second take four frame delays
        long begin = System.currentTimeMillis();
        for (int i = 0; i < 5; i++) {
            hud.run();
        }
        long took = System.currentTimeMillis() - begin;
        // 1000 / 23 rounds to 43 ms, so four delays are 172 ms; the bound accepts down to 164.
        assertTrue("took " + took, took >= 4 * 43 - 8);
    }
}
