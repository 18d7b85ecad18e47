/*
 * Visits each title-menu screen in one shared game that startAtTitle brings to the title once. The
 * tests run in name order because each starts where the last one left off. Every test but e_
 * returns to state 6, the menu, and e_ ends the MIDlet, so it must stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The screens reached from the title menu; the last one ends the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleScreensTest {

    @BeforeClass
    public static void startAtTitle() throws Exception {
        Phone.toTitle();
    }

    /**
     * The sound manager is read from a static field, hence get(null); its enabled flag is an int,
     * 1 for on and 0 for off.
     */
    private static int soundEnabled() throws Exception {
        Object player = Phone.field("soundManager").get(null);
        Field enabled = MusicPlayer.class.getField("enabled");
        return enabled.getInt(player);
    }

    @Test
    public void a_soundSettingTurnsMusicOnAndOff() throws Exception {
        Phone.choose(2);
        assertEquals(8, Phone.state());
        // This key turns music on and reaches the menu only after a wait, while -7 below turns it
        // off and returns at once.
        Phone.press(-6);
        assertTrue(Phone.waitFor(6, 5000));
        assertEquals(1, soundEnabled());
        Phone.choose(2);
        assertEquals(8, Phone.state());
        Phone.press(-7);
        assertEquals(6, Phone.state());
        assertEquals(0, soundEnabled());
    }

    @Test
    public void b_helpHasThreePagesAndAnySoftKeyGoesBack() throws Exception {
        Phone.choose(4);
        assertEquals(9, Phone.state());
        // The page count that paging keeps to is worked out when the help is painted.
        assertTrue(Phone.waitUntil(() -> Phone.field("helpPageCount").getInt(Phone.canvas) == 3, 3000));
        // Four steps forward from page 0 stop at page 2, the last of three pages, and one step
        // back then gives 1.
        for (int i = 0; i < 4; i++) {
            Phone.press(-4);
        }
        assertEquals(2, Phone.frameCounter());
        Phone.press(-3);
        assertEquals(1, Phone.frameCounter());
        Phone.press(-7);
        assertEquals(6, Phone.state());
    }

    @Test
    public void c_creditsScrollUpThenTheTitleReturns() throws Exception {
        Phone.choose(5);
        assertEquals(10, Phone.state());
        // The credits return to the title without any key being pressed.
        assertTrue(Phone.waitUntil(() -> Phone.frameCounter() > 0, 3000));
        assertTrue(Phone.waitFor(6, 60000));
    }

    @Test
    public void d_pausedGameResumesOnTheNextKeyOnly() throws Exception {
        Display display = Display.getDisplay(GameMIDlet.midlet);
        // Showing another screen and then the canvas again sets the pause flag; the sleep gives
        // the display switch time to take effect.
        display.setCurrent(new Form("call"));
        display.setCurrent(Phone.canvas);
        Thread.sleep(200);
        assertTrue(Phone.field("paused").getBoolean(Phone.canvas));
        // The first key only clears the pause: the menu entry stays at 0 instead of moving to 1.
        Phone.press(-4);
        assertFalse(Phone.field("paused").getBoolean(Phone.canvas));
        assertEquals(0, Phone.frameCounter());
        assertEquals(6, Phone.state());
    }

    @Test
    public void e_exitPromptLeadsToMoreGamesThenTheGameEnds() throws Exception {
        Phone.choose(6);
        assertEquals(26, Phone.state());
        Phone.press(-7);
        assertEquals(6, Phone.state());
        Phone.choose(6);
        Phone.press(-6);
        assertEquals(27, Phone.state());
        // Confirming the second prompt, state 27, ends the game, so after the wait another MIDlet
        // is current.
        Phone.press(-6);
        Thread.sleep(500);
        assertNotSame(GameMIDlet.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
