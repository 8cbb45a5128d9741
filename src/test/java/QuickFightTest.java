/*
 * Starts the first quick fight, refuses the tutorial, checks that the computer fighter acts, and
 * plays on to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickFightTest {
    @Test
    public void firstQuickFightOffersTheTutorialThenPlaysABestOfThree() throws Exception {
        BattleScreen hud = Phone.boot();
        Phone.toMenu();
        Phone.fire();
        Phone.skipTutorial();
        Phone.waitFor(15, 10);
        Phone.waitFor(6, 100);
        Phone.frames(20);
        Phone.fire();
        Phone.waitFor(7, 40);
        // the computer fighter moves or attacks by itself
        CpuFighter opponent = hud.opponentActor;
        int x = opponent.animator.x;
        for (int i = 0; opponent.animator.x == x && opponent.state < 31; i++) {
            assertTrue(i < 300);
            Phone.frame();
        }
        // A best of three ends when one fighter holds 2 rounds, the most fightUntil saw before the
        // menu came back.
        assertEquals(2, Phone.fightUntil(13, 13, 20000));
    }
}
