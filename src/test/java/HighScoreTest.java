/*
 * Checks the two high score tables on screen 18 and that their contents outlast a restart.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HighScoreTest {
    private static int table() throws Exception {
        return ((Integer) Phone.field("menuIndex")).intValue();
    }

    @Test
    public void tablesSwitchOnKeysAndTimeAndComeBackAfterARestart() throws Exception {
        BattleScreen hud = Phone.boot();
        Phone.toMenu();
        Phone.down(4);
        Phone.fire();
        assertEquals(18, hud.screen);
        assertEquals(0, table());
        // Only a direction changes the table; a digit key is ignored, and after 101 frames the
        // screen switches back on its own.
        Phone.press(Canvas.KEY_NUM1);
        assertEquals(0, table());
        Phone.action(Canvas.LEFT);
        assertEquals(1, table());
        Phone.frames(101);
        assertEquals(0, table());
        hud.addHighScore(99999, "ZED   ", 1);
        String[] names = new String[20];
        // i % 10 is the rank and i / 10 the table, so the 20 strings cover both full tables,
        // including whatever addHighScore changed.
        for (int i = 0; i < 20; i++) {
            names[i] = hud.getHighScoreName(i % 10, i / 10) + hud.getHighScore(i % 10, i / 10);
        }
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(13, hud.screen);
        Phone.press(Phone.SOFT_RIGHT);

        hud = Phone.boot();
        Phone.waitFor(12, 400);
        for (int i = 0; i < 20; i++) {
            assertEquals(names[i], hud.getHighScoreName(i % 10, i / 10) + hud.getHighScore(i % 10, i / 10));
        }
    }
}
