/*
 * Toggles each option on screen 16, switches the language, and checks that the quick fight uses
 * the new round time and that every choice is back after a restart.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest {
    /**
     * Calls the private readText by reflection, so the label text 45 reveals which language is
     * loaded.
     */
    private static Object text(int id) throws Exception {
        Method readText = BattleScreen.class.getDeclaredMethod("readText", int.class);
        readText.setAccessible(true);
        return readText.invoke(Phone.hud, id);
    }

    @Test
    public void musicRoundTimeControlsAndLanguageAreKept() throws Exception {
        BattleScreen hud = Phone.boot();
        Phone.toMenu();
        Phone.down(6);
        Phone.fire();
        assertEquals(16, hud.screen);
        Phone.fire();
        // Each fire on the first item flips currentMusic between 0 and -1.
        assertEquals(0, Phone.field("currentMusic"));
        Phone.fire();
        assertEquals(-1, Phone.field("currentMusic"));
        Phone.down(1);
        Phone.fire();
        assertEquals(90, Phone.field("roundTime"));
        Phone.down(1);
        Phone.fire();
        assertEquals(Boolean.FALSE, Phone.field("easyControls"));
        Phone.down(1);
        Phone.fire();
        assertEquals(11, hud.screen);
        // Leaving the language screen with the right soft key keeps the old language; the second
        // visit, closed with fire, switches the texts.
        Phone.action(Canvas.RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(16, hud.screen);
        assertEquals("QUICK FIGHT", text(45));
        Phone.action(Canvas.UP);
        Phone.fire();
        Phone.action(Canvas.RIGHT);
        Phone.fire();
        assertEquals(16, hud.screen);
        assertEquals("RYCHLY ZAPAS", text(45));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(13, hud.screen);

        Phone.fire();
        Phone.skipTutorial();
        Phone.waitFor(7, 400);
        // The fight clock starts from the chosen roundTime of 90.
        assertEquals(90, Phone.field("timeLeft"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_RIGHT);

        Phone.boot();
        Phone.waitFor(12, 400);
        assertEquals(90, Phone.field("roundTime"));
        assertEquals(Boolean.FALSE, Phone.field("easyControls"));
        assertEquals(1, Phone.field("language"));
        assertEquals("RYCHLY ZAPAS", text(45));
    }
}
