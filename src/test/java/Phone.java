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
        // The system class loader runs the MIDlet, so GameMIDlet.midlet and the other statics read
        // here are the running game's own.
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "GameMIDlet"});
        // Polls up to 200 times at 50 ms, ten seconds in all; canvas stays null if the game canvas
        // never shows.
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
        // 21 is the sound prompt; -7 answers it with no sound.
        waitFor(21, 5000);
        press(-7);
        waitFor(6, 10000);
    }

    /** Moves the title menu's highlight right to the entry and chooses it with the left soft key. */
    static void choose(int entry) throws Exception {
        for (int i = 0; i < entry; i++) {
            // -4 is the same code walkTo uses to walk east.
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

    /** Opens the game menu from the field and chooses an entry. */
    static void gameMenu(int entry) throws Exception {
        press(-7);
        // 7 is the game menu; without this check the presses below would move the hero instead.
        if (state() != 7) {
            throw new AssertionError("the game menu did not open");
        }
        for (int i = 0; i < entry; i++) {
            press(-2);
        }
        press(-6);
    }

    static GameWorld world() throws Exception {
        return (GameWorld) field("world").get(canvas);
    }

    static Sprite hero() throws Exception {
        return world().actors[0];
    }

    /** Holds a key down until the check passes or ms have gone by, then lets it go. */
    static boolean hold(int key, Check check, long ms) throws Exception {
        // The release comes only after the wait, so the game sees the key held down the whole
        // time.
        keys().keyPressed(key);
        boolean ok = waitUntil(check, ms);
        keys().keyReleased(key);
        // Two frames after the release pass before returning, so the game has handled it before
        // the caller checks.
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
        // Checked once more after the deadline, so a check that comes true on the last poll still
        // counts.
        return check.ok();
    }

    static int frameCounter() throws Exception {
        // frameCounter is static, so no object is passed.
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
        // state is a static byte; getByte would throw for a field of another type.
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

    /**
     * Plays the prologue from a new game: walks down onto the dialogue row of stage "0", confirms
     * through its script, loses the fight to the demon king, and waits until the chapter-1 story
     * has scrolled by and the hero stands on stage "1".
     */
    static void toShore() throws Exception {
        newGame();
        losePrologue();
        // Chapter 2 with the dialogue over means the chapter-1 story has scrolled by.
        if (!waitUntil(() -> GameData.chapter == 2 && !GameData.dialogueEnabled, 30000)) {
            throw new AssertionError("the hero did not wake on stage \"1\"");
        }
    }

    /**
     * Walks down onto the dialogue row of stage "0", confirms through its script and loses the
     * fight to the demon king; returns once the hero has left stage "0" or the game is over.
     */
    static void losePrologue() throws Exception {
        hold(-2, () -> world().inDialog, 5000);
        // The stage is checked first: while stage "1" loads, its actors are not there yet.
        waitUntil(() -> {
            if (!"0".equals(GameWorld.stageId) || state() == 12) {
                return true;
            }
            if (hero().delay == 0) {
                press(-5);
            }
            return false;
        }, 60000);
    }

    /**
     * Puts the ice beast (actor 4 of stage "1") back in its den and holds it there as kind 3, as
     * the script command u would, so that its wandering cannot bring it round the north end of the
     * rock line between the hero and a bandit.
     */
    static void holdTheIceBeast() throws Exception {
        // 22 * 16 and 12 * 16 are the pixel position of tile column 22, row 12.
        world().actors[4].kind = 3;
        world().setActorPosition(4, 22 * 16, 12 * 16);
    }

    /**
     * Walks to the middle of the cell, first along the row, then along the column; returns whether
     * he got into the cell.
     */
    static boolean walkTo(int col, int row) throws Exception {
        // The middle of the cell: column 7 gives x 120.
        int x = col * 16 + 8, y = row * 16 + 8;
        if (Math.abs(hero().posX - x) > 4) {
            // -4 walks east, -3 west, -2 south and -1 north.
            hold(hero().posX < x ? -4 : -3, () -> Math.abs(hero().posX - x) <= 4, 8000);
        }
        if (Math.abs(hero().posY - y) > 4) {
            hold(hero().posY < y ? -2 : -1, () -> Math.abs(hero().posY - y) <= 4, 8000);
        }
        // Integer division turns pixels into cells; a walk that is blocked on the way returns
        // false.
        return hero().posX / 16 == col && hero().posY / 16 == row;
    }

    /** Walks against the actor with the arrow key until he stands beside it, then presses Enter. */
    static boolean talk(int actor, int key) throws Exception {
        boolean ok = hold(key, () -> world().interactTargetIndex == actor, 8000);
        press(-5);
        return ok && world().inDialog;
    }

    /** Presses Enter whenever the dialogue's page is typed out, until the dialogue ends. */
    static boolean confirmAll(long ms) throws Exception {
        return waitUntil(() -> {
            // An Enter pressed while the page is still being typed does not turn it, so the press
            // waits for the page to finish.
            if (world().inDialog && dialogueTyped()) {
                press(-5);
            }
            return !world().inDialog;
        }, ms);
    }

    static boolean dialogueTyped() throws Exception {
        return worldField("lineComplete").getBoolean(world());
    }

    static Field worldField(String name) throws Exception {
        Field f = GameWorld.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Waits until the dialogue line on screen is the text; returns whether it came. */
    static boolean says(String text) throws Exception {
        return waitUntil(() -> text.equals(say()), 3000);
    }

    /** The text of the dialogue line on screen (the third argument of the script's "a" command). */
    static String say() throws Exception {
        // Index 4 holds the label of a choice's second answer.
        return ((String[]) worldField("commandArgs").get(world()))[3];
    }

    /** Holds the arrow key for about one step; returns whether the hero moved (else he only turned). */
    static boolean step(int key) throws Exception {
        int x = hero().posX, y = hero().posY;
        return hold(key, () -> hero().posX != x || hero().posY != y, 150);
    }

    /** Holds the arrow key until the hero has gone a tile, or for a second. */
    static void tile(int key) throws Exception {
        int x = hero().posX, y = hero().posY;
        // 16 pixels in x and y together is one tile in any direction.
        hold(key, () -> Math.abs(hero().posX - x) + Math.abs(hero().posY - y) >= 16, 1000);
    }

    /**
     * Walks east until the monster is near enough to chase him, then leads it west to pixel column
     * x and waits there until it comes up or gets stuck.
     */
    static void lure(Sprite foe, int x) throws Exception {
        // Walks east until the foe is within 110 pixels, close enough to chase him.
        hold(-4, () -> foe.posX - hero().posX < 110, 8000);
        int[] last = {foe.posX, foe.posY};
        long[] moved = {System.currentTimeMillis()};
        waitUntil(() -> {
            // Records when the foe last moved, so a foe stuck behind rocks ends the wait after 2
            // seconds.
            if (foe.posX != last[0] || foe.posY != last[1]) {
                last[0] = foe.posX;
                last[1] = foe.posY;
                moved[0] = System.currentTimeMillis();
            }
            // Steps west while the foe is within 70 pixels and the hero is still east of x, so he
            // stays ahead of it.
            if (foe.posX - hero().posX < 70 && hero().posX > x) {
                step(-3);
            }
            return Math.abs(foe.posX - hero().posX) + Math.abs(foe.posY - hero().posY) < 40
                    || System.currentTimeMillis() - moved[0] > 2000;
        }, 20000);
    }

    /** Counts the attack or skill key presses of the last fight. */
    static int strikes;

    /**
     * Faces the foe and strikes it with the key (53 the sword, 49 or 51 a skill), stepping up to it
     * in line or beside it when needed, until the check passes; returns whether it did.
     */
    static boolean fight(Sprite foe, int key, Check until, long ms) throws Exception {
        strikes = 0;
        return waitUntil(() -> {
            if (until.ok()) {
                return true;
            }
            Sprite h = hero();
            int dx = foe.posX - h.posX, dy = foe.posY - h.posY;
            // Where the blow of the sword or a skill lands: beside him, or above or below him.
            boolean beside = Math.abs(dy) <= 10 && Math.abs(dx) <= 24, inLine = Math.abs(dx) <= 8 && dy >= -26 && dy <= 22;
            int side = dx > 0 ? -4 : -3, upDown = dy > 0 ? -2 : -1;
            // Out of reach, he moves sideways when already within 10 pixels of the foe's row, else
            // up or down.
            int dir = beside ? side : inLine ? upDown : Math.abs(dy) <= 10 ? side : upDown;
            // A press only counts when he faces the foe; otherwise step turns him first.
            if ((beside || inLine) && h.lastDirection == dir) {
                press(key);
                strikes++;
            } else if (!step(dir) && !beside && !inLine && !step(dir == side ? upDown : side)) {
                // Both ways toward the foe are blocked, as by a tree beside the wall: a tile round
                // the other way, then a tile on.
                tile(dir == side ? -3 - upDown : -7 - side);
                tile(dir);
            }
            return until.ok();
        }, ms);
    }
}
