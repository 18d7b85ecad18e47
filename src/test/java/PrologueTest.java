import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game on stage "0": the opening story, the first steps, and the fight the hero loses. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PrologueTest {

    @Test
    public void a_newGameLoadsThenTellsTheOpeningStoryThenShowsTheHeroOnStageZero() throws Exception {
        Phone.toTitle();
        Phone.choose(0);
        // 5 is the state the game is in right after New game is chosen, before the field (24).
        assertEquals(5, Phone.state());
        assertTrue(Phone.waitFor(24, 20000));
        assertTrue(GameData.dialogueEnabled);
        assertEquals(0, GameData.chapter);
        assertTrue(Phone.waitUntil(() -> !GameData.dialogueEnabled, 30000));
        // The story's last paint ends the dialogue a moment before it moves the chapter on.
        assertTrue(Phone.waitUntil(() -> GameData.chapter == 1, 3000));
        assertEquals("0", GameWorld.stageId);
        // 112 and 48 are tile 7, 3, where clearStats puts a new hero.
        assertEquals(112, Phone.hero().posX);
        assertEquals(48, Phone.hero().posY);
        assertEquals(1, PlayerStats.level);
        assertEquals(PlayerStats.maxHpTable[1], PlayerStats.hp);
        for (int i = 0; i < 3; i++) {
            assertNotNull(PlayerStats.equipped[i]);
        }
    }

    @Test
    public void b_theHeroWalksAndWallsStopHim() throws Exception {
        Sprite hero = Phone.hero();
        int x = hero.posX;
        assertTrue(Phone.hold(-3, () -> hero.posX < x - 16, 3000));
        // Held for four seconds, yet the wall keeps him from reaching the first column.
        assertFalse(Phone.hold(52, () -> hero.posX < 16, 4000));
        assertTrue(hero.posX >= 16);
    }

    @Test
    public void c_onePotionKeyUsesOneOfEveryHpPotionEvenAfterAStackIsUsedUp() throws Exception {
        PlayerStats.hp = 1;
        Phone.world().changeItem(2, 3, 1);
        Phone.world().changeItem(2, 9, 1);
        Phone.press(42);
        // Both stacks are used in one press, each restoring its own amount, 50 and 30, and the
        // empty stacks leave the bag.
        assertEquals(1 + 50 + 30, PlayerStats.hp);
        assertEquals(0, PlayerStats.inventory.size());
    }

    @Test
    public void d_aSecondNewGameTellsTheOpeningStoryAgain() throws Exception {
        // Entry 5 opens the exit prompt (28); its left soft key goes back to the title (6).
        Phone.gameMenu(5);
        assertEquals(28, Phone.state());
        Phone.press(-6);
        assertEquals(6, Phone.state());
        Phone.choose(0);
        assertTrue(Phone.waitFor(24, 20000));
        assertTrue(GameData.dialogueEnabled);
        // Chapter back at 0 means the opening story is told again and not skipped.
        assertEquals(0, GameData.chapter);
    }

    @Test
    public void e_theDemonKingsSpecialAttackIsFollowedByCountedDownOrdinaryOnes() throws Exception {
        assertTrue(Phone.waitUntil(() -> !GameData.dialogueEnabled, 30000));
        // Walking down onto the dialogue row starts the scene that ends in the fight.
        assertTrue(Phone.hold(-2, () -> Phone.world().inDialog, 5000));
        // Enough HP to live through his blows, so that he strikes again and again.
        PlayerStats.hp = 100000;
        assertTrue(Phone.confirmAll(20000));
        // His first attack is the special one; the attack after it refills the countdown to the next.
        Part special = Phone.world().actors[1].parts[0];
        assertTrue(Phone.waitUntil(() -> special.remaining == special.resetCount, 15000));
    }
}
