import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator without a window, the way Headless sets a device
 * up, on a 240x320 screen with an in-memory record store, and presses the phone's keys.
 */
final class Phone {

    static GameCanvas canvas;

    static void start() throws Exception {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "GameMIDlet"});
        for (int i = 0; i < 200 && canvas == null; i++) {
            Thread.sleep(50);
            if (GameMIDlet.midlet != null && Display.getDisplay(GameMIDlet.midlet).getCurrent() instanceof GameCanvas) {
                canvas = (GameCanvas) Display.getDisplay(GameMIDlet.midlet).getCurrent();
            }
        }
    }

    /** Starts the game, answers the sound prompt with no sound and waits for the title menu. */
    static void toTitle() throws Exception {
        start();
        waitFor(21, 5000);
        press(-7);
        waitFor(6, 10000);
    }

    /** Moves the title menu's highlight right to the entry and chooses it with the left soft key. */
    static void choose(int entry) throws Exception {
        for (int i = 0; i < entry; i++) {
            press(-4);
        }
        press(-6);
    }

    /** Chooses New game on the title menu and waits until the opening story has scrolled by. */
    static void newGame() throws Exception {
        toTitle();
        choose(0);
        waitFor(24, 20000);
        waitUntil(() -> !GameData.dialogueEnabled, 30000);
    }

    static GameWorld world() throws Exception {
        return (GameWorld) field("world").get(canvas);
    }

    static Sprite hero() throws Exception {
        return world().actors[0];
    }

    /** Holds a key down until the check passes or ms have gone by, then lets it go. */
    static boolean hold(int key, Check check, long ms) throws Exception {
        keys().keyPressed(key);
        boolean ok = waitUntil(check, ms);
        keys().keyReleased(key);
        Thread.sleep(2 * GameCanvas.frameRate);
        return ok;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static boolean waitUntil(Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return check.ok();
    }

    static int frameCounter() throws Exception {
        return field("frameCounter").getInt(null);
    }

    /**
     * Presses and releases a key the way the phone's keypad does, through the display's event
     * queue, then lets two frames pass, as a player's thumb would.
     */
    static void press(int key) throws InterruptedException {
        keys().keyPressed(key);
        keys().keyReleased(key);
        Thread.sleep(2 * GameCanvas.frameRate);
    }

    static DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess(GameMIDlet.midlet).getDisplayAccess();
    }

    static int state() throws Exception {
        return field("state").getByte(null);
    }

    static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Waits up to ms for the canvas to reach the state; returns whether it did. */
    static boolean waitFor(int state, long ms) throws Exception {
        return waitUntil(() -> state() == state, ms);
    }
}
