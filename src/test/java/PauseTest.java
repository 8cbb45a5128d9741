/*
 * Checks that the fight clock in timeLeft stands still while paused by the left soft key or by
 * hideNotify, runs again after the left soft key, and that quitting needs a confirmed prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    private static int clock() throws Exception {
        return ((Integer) Phone.field("timeLeft")).intValue();
    }

    @Test
    public void pauseResumeInterruptionAndQuit() throws Exception {
        BattleScreen hud = Phone.boot();
        Phone.toMenu();
        Phone.fire();
        Phone.skipTutorial();
        Phone.waitFor(6, 100);
        Phone.waitFor(7, 200);
        Phone.frames(50);

        Phone.press(Phone.SOFT_LEFT);
        int paused = clock();
        Phone.frames(100);
        assertEquals(paused, clock());
        Phone.press(Phone.SOFT_LEFT);
        Phone.frames(100);
        assertTrue(clock() < paused);

        // hideNotify pauses the game within two frames, with no key pressed; the left soft key
        // resumes it.
        hud.hideNotify();
        Phone.frames(2);
        assertEquals(Boolean.TRUE, Phone.field("gamePaused"));
        paused = clock();
        Phone.frames(100);
        assertEquals(paused, clock());
        Phone.press(Phone.SOFT_LEFT);
        Phone.frames(100);
        assertTrue(clock() < paused);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.frames(30);
        // Two right soft presses leave the fight running; a third opens the quit prompt and the
        // left soft key confirms it.
        assertEquals(7, hud.screen);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(Boolean.TRUE, Phone.field("quitPrompt"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(13, hud.screen);
    }
}
