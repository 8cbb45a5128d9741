/*
 * Plays a survival run through the Phone harness: it starts a run from the menu, skips the
 * tutorial and attacks until the round counter reaches 2. If the first round is lost, it starts
 * the run again. It then lets the next opponent win and checks that the final score beats the
 * table's entry at index 9. Last, it enters a name and checks that the name and score stored at
 * the reached rank match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SurvivalTest {
    private static int round() throws Exception {
        return ((Integer) Phone.field("roundNumber")).intValue();
    }

    @Test
    public void roundsFollowUntilALossThenTheScoreGoesIntoTheTable() throws Exception {
        BattleScreen hud = Phone.boot();
        Phone.toMenu();
        Phone.down(2);
        Phone.fire();
        Phone.waitFor(14, 10);
        Phone.fire();
        Phone.fire();
        Phone.fire();
        Phone.skipTutorial();
        Phone.waitFor(15, 10);
        Phone.waitFor(27, 100);
        CpuFighter first = hud.opponentActor;
        for (int i = 0; round() < 2; i++) {
            // Caps the loop, so a fight that never advances fails the test instead of hanging.
            assertTrue(i < 6000);
            if (hud.screen == 13) {
                // the first round was lost, which ends the run: start another
                Phone.down(2);
                Phone.fire();
                while (hud.screen == 14) {
                    Phone.fire();
                }
                Phone.waitFor(27, 200);
                // Takes the new run's opponent, so the check after the loop compares against this
                // run and not the lost one.
                first = hud.opponentActor;
            }
            Phone.attack(i);
        }
        // Lets go of FIRE, so the player stops attacking and the next opponent can win.
        hud.keyReleased(hud.getKeyCode(Canvas.FIRE));
        // the next opponent comes in; the player now only waits to be beaten
        assertTrue(hud.opponentActor != first);
        Phone.waitFor(28, 4000);
        int score = ((Integer) Phone.field("totalScore")).intValue();
        assertTrue(score > hud.getHighScore(9, 1));
        Phone.fire();
        Phone.waitFor(26, 10);
        Phone.fire();
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(18, hud.screen);
        int rank = ((Integer) Phone.field("highScoreRank")).intValue();
        assertEquals("BZ", hud.getHighScoreName(rank, 1).trim());
        assertEquals(score, hud.getHighScore(rank, 1));
    }
}
