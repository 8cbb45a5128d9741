import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet start in MicroEmulator without a window, as a phone runs it, and steps its
 * frames from the test: once the canvas is current the emulator's event thread is held, so only
 * the test runs update and paint, one frame at a time. Each test class runs in its own JVM.
 */
public class Phone {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static start midlet;
    public static BattleScreen hud;
    public static Graphics graphics;
    private static final Object hold = new Object();
    private static boolean holding;

    /** Starts the MIDlet, or starts it again after it ended, and waits for its canvas. */
    public static BattleScreen boot() throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (MIDletBridge.getMicroEmulator() == null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--appclassloader", "system", "start", "--propertiesjad", "target/game.jad"});
                }
            });
            t.setDaemon(true);
            t.start();
        } else {
            release();
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        start old = midlet;
        for (int i = 0; i < 400; i++) {
            Object m = MIDletBridge.getCurrentMIDlet();
            if (m instanceof start && m != old && ((start) m).hud != null && ((start) m).hud.isShown()) {
                midlet = (start) m;
                hud = midlet.hud;
                graphics = Image.createImage(hud.screenWidth, hud.screenHeight).getGraphics();
                holdEventThread();
                return hud;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    private static void holdEventThread() throws InterruptedException {
        synchronized (hold) {
            holding = true;
        }
        final boolean[] held = new boolean[1];
        midlet.display.callSerially(new Runnable() {
            public void run() {
                synchronized (hold) {
                    held[0] = true;
                    hold.notifyAll();
                    while (holding) {
                        try {
                            hold.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        });
        synchronized (hold) {
            long end = System.currentTimeMillis() + 20000;
            while (!held[0] && System.currentTimeMillis() < end) {
                hold.wait(1000);
            }
            if (!held[0]) {
                throw new AssertionError("the event thread did not come round");
            }
        }
    }

    public static void release() {
        synchronized (hold) {
            holding = false;
            hold.notifyAll();
        }
    }

    /** One frame as BaseCanvas.run and paint make it. */
    public static void frame() throws Exception {
        Field paused = BaseCanvas.class.getDeclaredField("paused");
        paused.setAccessible(true);
        synchronized (hud) {
            if (hud.active && !paused.getBoolean(hud)) {
                hud.update();
            }
            hud.paint(graphics);
        }
    }

    public static void frames(int n) throws Exception {
        while (n-- > 0) {
            frame();
        }
    }

    /** Presses and releases a key code, as the phone sends it. */
    public static void press(int keyCode) throws Exception {
        hud.keyPressed(keyCode);
        frames(2);
        hud.keyReleased(keyCode);
        frames(2);
    }

    public static void action(int gameAction) throws Exception {
        press(hud.getKeyCode(gameAction));
    }

    public static void fire() throws Exception {
        action(Canvas.FIRE);
    }

    public static void down(int times) throws Exception {
        while (times-- > 0) {
            action(Canvas.DOWN);
        }
    }

    /** Steps frames until the screen id is reached, or fails after max frames. */
    public static void waitFor(int screen, int max) throws Exception {
        while (hud.screen != screen) {
            if (max-- <= 0) {
                throw new AssertionError("screen " + hud.screen + " instead of " + screen);
            }
            frame();
        }
    }

    /** From a fresh start through the splash, the language, the sound question and the title. */
    public static void toMenu() throws Exception {
        waitFor(11, 400);
        fire();
        toMenuAgain();
    }

    /** From a start with a saved record through the splash, the sound question and the title. */
    public static void toMenuAgain() throws Exception {
        waitFor(12, 400);
        press(SOFT_RIGHT);
        waitFor(23, 10);
        frames(200);
        fire();
        waitFor(13, 10);
    }

    /** On the first fight the game offers the tutorial: quit it, on to the fight. */
    public static void skipTutorial() throws Exception {
        waitFor(10, 60);
        press(SOFT_RIGHT);
        press(SOFT_LEFT);
    }

    /** One frame of a fight with fire held on every third frame (tick counts the frames). */
    public static void attack(int tick) throws Exception {
        int fire = hud.getKeyCode(Canvas.FIRE);
        if (tick % 3 == 0) {
            hud.keyPressed(fire);
        } else {
            hud.keyReleased(fire);
        }
        frame();
    }

    /**
     * Attacks until the screen is one of those given; returns the most rounds either fighter held
     * on the way.
     */
    public static int fightUntil(int screenA, int screenB, int max) throws Exception {
        int wins = 0;
        while (hud.screen != screenA && hud.screen != screenB) {
            if (max-- <= 0) {
                throw new AssertionError("still on screen " + hud.screen);
            }
            attack(max);
            if (hud.playerActor != null) {
                wins = Math.max(wins, Math.max(hud.playerActor.wins, hud.opponentActor.wins));
            }
        }
        hud.keyReleased(hud.getKeyCode(Canvas.FIRE));
        return wins;
    }

    public static Object field(String name) throws Exception {
        Field f = BattleScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(hud);
    }
}
