/*
 * Plays the arcade ladder: a stage lost without attacking, a stage won, a restart that continues
 * at the saved progress, a new game that starts the ladder over, and a climb to screen 26 that
 * unlocks a fifth fighter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ArcadeTest {
    /**
     * Unboxes an int field of BattleScreen read by reflection.
     */
    private static int get(String field) throws Exception {
        return ((Integer) Phone.field(field)).intValue();
    }

    /** On the ladder: dismisses the stage's message and fights the stage under the cursor. */
    private static void fightStage(boolean attack) throws Exception {
        // Up to four fire presses clear the message; if one of them leaves screen 17, the helper
        // returns without fighting.
        for (int i = 0; get("dialogMode") != 0; i++) {
            assertTrue(i < 4);
            Phone.fire();
            if (Phone.hud.screen != 17) {
                return;
            }
        }
        Phone.fire();
        Phone.waitFor(7, 300);
        if (attack) {
            Phone.fightUntil(17, 26, 20000);
        } else {
            Phone.waitFor(17, 20000);
        }
    }

    @Test
    public void ladderLossRetryContinueNewGameAndTheUnlock() throws Exception {
        BattleScreen hud = Phone.boot();
        Phone.toMenu();
        Phone.down(1);
        Phone.fire();
        Phone.waitFor(14, 20);
        Phone.fire();
        Phone.action(Canvas.RIGHT);
        Phone.fire();
        Phone.skipTutorial();
        Phone.waitFor(17, 10);

        fightStage(false);
        // Standing still ends the stage with dialogMode 2 and ladderProgress 1; the won stage that
        // follows adds a score.
        assertEquals(2, get("dialogMode"));
        assertEquals(1, get("ladderProgress"));
        fightStage(true);
        assertEquals(2, get("ladderProgress"));
        assertTrue(((int[]) Phone.field("stageScores"))[0] > 0);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(13, hud.screen);
        Phone.press(Phone.SOFT_RIGHT);

        hud = Phone.boot();
        Phone.toMenuAgain();
        Phone.down(1);
        Phone.fire();
        Phone.waitFor(19, 20);
        Phone.fire();
        assertEquals(17, hud.screen);
        // The restart read the saved record, so continuing resumes with ladderProgress 2.
        assertEquals(2, get("ladderProgress"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.down(1);
        Phone.fire();
        Phone.waitFor(19, 20);
        Phone.down(1);
        Phone.fire();
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(19, hud.screen);
        Phone.down(1);
        Phone.fire();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(14, 10);
        assertEquals(4, get("unlockedFighters"));
        Phone.fire();
        Phone.fire();
        Phone.waitFor(17, 10);
        // The new game restarts progress at 1 but keeps the 4 unlocked fighters.
        assertEquals(1, get("ladderProgress"));

        // fightStage attacks each stage until a win leaves the ladder for screen 26.
        while (hud.screen == 17) {
            fightStage(true);
        }
        assertEquals(26, hud.screen);
        assertEquals(5, get("unlockedFighters"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(18, hud.screen);
    }
}
