import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartReachesTheMainMenu() throws Exception {
        BattleScreen hud = Phone.boot();
        Phone.toMenu();
        assertEquals(13, hud.screen);
    }
}
