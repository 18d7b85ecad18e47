import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game on the seashore (stage "1"): the ice beast (actor 4) marks the hero, then kills him. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest {

    @BeforeClass
    public static void wakeOnTheShore() throws Exception {
        Phone.toShore();
    }

    @Test
    public void a_theIceBeastsSpecialAttackPutsItsEffectOnTheHero() throws Exception {
        Sprite beast = Phone.world().actors[4];
        // Read by reflection; its posX stays 0 until the special attack puts it on the hero.
        Sprite effect = (Sprite) Phone.worldField("effectActor").get(Phone.world());
        // West of the rock line the beast, held back by the rocks, comes within reach of its
        // attacks but not of its blows; its first attack is its special one.
        assertTrue(Phone.walkTo(7, 12));
        // The result is not checked; this walk only brings the hero within reach of the beast's
        // attacks.
        Phone.walkTo(15, 12);
        assertTrue(Phone.waitUntil(() -> effect.posX != 0, 10000));
        assertEquals(Phone.hero().posX, effect.posX);
        // The beast is east of pixel 256, tile column 16, yet within 75 pixels of the hero.
        assertTrue(beast.posX > 256 && beast.posX - Phone.hero().posX < 75);
    }

    @Test
    public void b_dyingOnTheShoreShowsGameOverWhoseLeftSoftKeyGoesToTheTitle() throws Exception {
        assertTrue(Phone.walkTo(15, 8));
        Phone.walkTo(22, 8);
        // 12 is the game-over state, the same state losePrologue stops at.
        assertTrue(Phone.waitFor(12, 30000));
        assertTrue(PlayerStats.hp <= 0);
        // The game-over screen puts the chapter back when it is painted, not when it is switched to.
        assertTrue(Phone.waitUntil(() -> GameData.chapter == 0, 3000));
        // -6 is the left soft key; 6 is the title menu.
        Phone.press(-6);
        assertEquals(6, Phone.state());
    }
}
