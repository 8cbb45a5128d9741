/*
 * Walks the tutorial's first steps and reads the private tutorialStep and gamePaused fields after
 * each input. Each step's message pauses the game until SOFT_LEFT dismisses it, and only the move
 * that step asks for raises the counter. It then quits through the two soft keys. It checks that
 * screen 13 follows, that tutorialPending is cleared and that setting 27 reads 0.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TutorialTest {
    private static int step() throws Exception {
        return ((Byte) Phone.field("tutorialStep")).intValue();
    }

    private static boolean message() throws Exception {
        return ((Boolean) Phone.field("gamePaused")).booleanValue();
    }

    @Test
    public void stepsOpenOneAfterAnotherAndQuittingMarksTheTutorialDone() throws Exception {
        BattleScreen hud = Phone.boot();
        Phone.toMenu();
        Phone.down(3);
        Phone.fire();
        Phone.waitFor(10, 60);
        assertEquals(true, message());
        Phone.fire();
        Phone.frames(20);
        assertEquals(1, step());
        assertEquals(true, message());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(false, message());
        // A jump is not the walk that step 1 asks for, so the counter must stay at 1.
        Phone.action(Canvas.UP);
        Phone.frames(80);
        assertEquals(1, step());
        // Holding RIGHT across 80 frames walks, which completes step 1.
        hud.keyPressed(hud.getKeyCode(Canvas.RIGHT));
        Phone.frames(80);
        hud.keyReleased(hud.getKeyCode(Canvas.RIGHT));
        assertEquals(2, step());
        Phone.press(Phone.SOFT_LEFT);
        Phone.action(Canvas.UP);
        Phone.frames(80);
        assertEquals(3, step());
        // a jump's landing does not pass the duck step; a duck does
        Phone.press(Phone.SOFT_LEFT);
        Phone.action(Canvas.UP);
        Phone.frames(120);
        assertEquals(3, step());
        Phone.action(Canvas.DOWN);
        Phone.frames(80);
        assertEquals(4, step());

        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(13, hud.screen);
        assertEquals(Boolean.FALSE, Phone.field("tutorialPending"));
        assertEquals(0, hud.readSetting(27));
    }
}
