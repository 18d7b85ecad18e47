/*
 * Tests run in name order on one game: a starts it through Continue with no save; b saves, then
 * changes the bag, gold, slots and place, and loads; c quits to the title and loads by Continue; d
 * loses the prologue fight from that load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A save in the game menu, loaded back in the game and by Continue on the title menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    /**
     * These are static because JUnit creates a new instance for each test, and c checks the place
     * that b saved.
     */
    private static int savedX;
    private static int savedY;

    /**
     * clearStats sets the slot indexes to 0, 1 and 2, so a load must put the item with its own id
     * back in each slot, undoing the items[7] that b puts in slot 2.
     */
    private static void assertSavedGameIsBack() throws Exception {
        assertEquals("0", GameWorld.stageId);
        assertEquals(savedX, Phone.hero().posX);
        assertEquals(savedY, Phone.hero().posY);
        assertEquals(77, PlayerStats.gold);
        assertEquals(1, PlayerStats.inventory.size());
        assertEquals(4, ((InventoryItem) PlayerStats.inventory.elementAt(0)).count);
        for (int slot = 0; slot < 3; slot++) {
            assertEquals(slot, PlayerStats.equipped[slot].itemId);
        }
    }

    @Test
    public void a_continueWithNoSaveStartsANewGame() throws Exception {
        Phone.toTitle();
        Phone.choose(1);
        assertTrue(Phone.waitFor(24, 20000));
        assertTrue(GameData.dialogueEnabled);
        assertTrue(Phone.waitUntil(() -> !GameData.dialogueEnabled, 30000));
        assertEquals("0", GameWorld.stageId);
        assertEquals(0, PlayerStats.inventory.size());
    }

    @Test
    public void b_aSaveLoadedInTheGameMenuBringsBackBagGoldSlotsAndPlace() throws Exception {
        Sprite hero = Phone.hero();
        // Moving off the starting column 112 makes the position checks fail for a load that only
        // restarted the stage.
        assertTrue(Phone.hold(-3, () -> hero.posX <= 96, 3000));
        // Gold and a stack in the bag, as a shop would leave them.
        PlayerStats.gold = 77;
        Phone.world().changeItem(2, 3, 4);
        savedX = hero.posX;
        savedY = hero.posY;
        Phone.gameMenu(3);
        assertEquals(24, Phone.state());

        // Each change here (a step east, no gold and a new weapon) has to be undone by the load.
        assertTrue(Phone.hold(-4, () -> Phone.hero().posX >= savedX + 16, 3000));
        PlayerStats.gold = 0;
        // A new weapon in slot 2, as equipping one from the bag would leave it.
        PlayerStats.equipped[2] = Phone.world().items[7];
        Phone.gameMenu(4);
        assertTrue(Phone.waitFor(24, 20000));
        assertSavedGameIsBack();
    }

    @Test
    public void c_continueOnTheTitleMenuBringsBackTheSave() throws Exception {
        Phone.gameMenu(5);
        assertEquals(28, Phone.state());
        Phone.press(-6);
        assertEquals(6, Phone.state());
        Phone.choose(1);
        assertTrue(Phone.waitFor(24, 20000));
        // Unlike a, a loaded game does not play the opening story.
        assertFalse(GameData.dialogueEnabled);
        assertSavedGameIsBack();
    }

    @Test
    public void d_losingThePrologueOfALoadedGameTellsChapterOneAndWakesTheHeroOnTheShore() throws Exception {
        Phone.losePrologue();
        assertTrue(Phone.waitUntil(() -> GameData.chapter == 2 && !GameData.dialogueEnabled, 30000));
        assertEquals("1", GameWorld.stageId);
        assertEquals(112, Phone.hero().posX);
        assertEquals(223, Phone.hero().posY);
    }
}
