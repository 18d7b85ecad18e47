/*
 * Boots the game and follows it from state 0 through state 1 to the title menu, state 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void logoSoundPromptLogoAnimationThenTitleMenuCyclesSevenEntries() throws Exception {
        Phone.start();
        assertEquals(0, Phone.state());
        assertTrue(Phone.waitFor(21, 5000));
        Phone.press(-7);
        assertEquals(1, Phone.state());
        assertTrue(Phone.waitFor(6, 10000));
        assertEquals(240, GameData.screenWidth);
        assertEquals(320, GameData.screenHeight);
        // From entry 0 this key wraps to entry 6, and the next key wraps 6 back to 0, so the menu
        // has seven entries.
        Phone.press(-3);
        assertEquals(6, Phone.frameCounter());
        Phone.press(-4);
        assertEquals(0, Phone.frameCounter());
        Phone.press(54);
        assertEquals(1, Phone.frameCounter());
    }
}
