/*
 * Walks help screen 22, with the page kept in menuIndex: a section opens at page 0, pages move and
 * come back, and the page reached from the last entry, 7, stays put.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HelpTest {
    private static int page() throws Exception {
        return ((Integer) Phone.field("menuIndex")).intValue();
    }

    @Test
    public void sectionsPageAndLoopAndTheAboutPageStands() throws Exception {
        BattleScreen hud = Phone.boot();
        Phone.toMenu();
        Phone.down(5);
        Phone.fire();
        assertEquals(22, hud.screen);
        Phone.action(Canvas.LEFT);
        Phone.fire();
        assertEquals(0, page());
        Phone.down(1);
        Phone.fire();
        assertEquals(2, page());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, page());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.action(Canvas.UP);
        Phone.fire();
        Phone.frames(5);
        assertEquals(7, page());
        // Two down presses leave page 7 unchanged; the version field is checked on this page.
        Phone.down(2);
        assertEquals(7, page());
        assertEquals("1.0.0", hud.version);
        // Each right soft key backs out one level: first to the list, then to menu screen 13.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(22, hud.screen);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(13, hud.screen);
    }
}
