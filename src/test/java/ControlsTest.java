import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ControlsTest {
    /** Presses a key with the fighter standing and returns the state it starts. */
    private static int attack(int keyCode) throws Exception {
        BattleScreen hud = Phone.hud;
        for (int i = 0; hud.playerActor.state != 0 && i < 100; i++) {
            Phone.frame();
        }
        hud.keyPressed(keyCode);
        Phone.frame();
        hud.keyReleased(keyCode);
        return hud.playerActor.state;
    }

    /**
     * Presses a direction with the fighter standing, fire 6 frames later, and returns the state
     * once a take-off is over.
     */
    private static int attackAfter(int gameAction) throws Exception {
        BattleScreen hud = Phone.hud;
        attack(hud.getKeyCode(gameAction));
        Phone.frames(5);
        int fire = hud.getKeyCode(Canvas.FIRE);
        hud.keyPressed(fire);
        Phone.frame();
        hud.keyReleased(fire);
        for (int i = 0; (hud.playerActor.state == 3 || hud.playerActor.state == 7) && i < 30; i++) {
            Phone.frame();
        }
        return hud.playerActor.state;
    }

    /** Holds a direction for 15 frames with the fighter standing and returns how far apart it came. */
    private static int walk(int gameAction) throws Exception {
        BattleScreen hud = Phone.hud;
        for (int i = 0; hud.playerActor.state != 0 && i < 100; i++) {
            Phone.frame();
        }
        int before = Math.abs(hud.playerActor.animator.screenX - hud.opponentActor.animator.screenX);
        int key = hud.getKeyCode(gameAction);
        hud.keyPressed(key);
        Phone.frames(15);
        hud.keyReleased(key);
        return Math.abs(hud.playerActor.animator.screenX - hud.opponentActor.animator.screenX) - before;
    }

    @Test
    public void normalControlsGiveEachDigitItsAttackAndEasyControlsIgnoreThem() throws Exception {
        BattleScreen hud = Phone.boot();
        Phone.toMenu();
        Phone.fire();
        Phone.skipTutorial();
        Phone.waitFor(7, 300);
        assertEquals(0, attack(Canvas.KEY_NUM1));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_LEFT);

        Phone.down(6);
        Phone.fire();
        Phone.down(2);
        Phone.fire();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.fire();
        Phone.waitFor(7, 300);
        // the computer fighter is held where it stands, upright and out of close range
        hud.opponentActor.recovering = true;
        int[] keys = {Canvas.KEY_NUM1, Canvas.KEY_NUM3, hud.getKeyCode(Canvas.FIRE), Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_NUM0};
        int[] states = {37, 36, 35, 33, 32, 31};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(states[i], attack(keys[i]));
        }
        // Right walks toward the computer fighter, Left away from it
        int in = walk(Canvas.RIGHT);
        assertTrue("moved " + in, in <= -10);
        int out = walk(Canvas.LEFT);
        assertTrue("moved " + out, out >= 10);
        // an attack pressed during a crouch or a jump's take-off comes out as a low or an air attack
        int low = attackAfter(Canvas.DOWN);
        assertTrue("state " + low, low >= 39 && low <= 41);
        int air = attackAfter(Canvas.UP);
        assertTrue("state " + air, air == 25 || air == 26 || air == 29 || air == 30);
        // a one-frame sequence played backward holds its frame for the frame's time
        AnimatedSprite sprite = hud.playerActor.animator;
        sprite.changeSequence("HU", false, false, false, false, false);
        assertTrue(sprite.advanceFrame());
    }
}
