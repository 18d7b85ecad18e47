/*
 * Tests run in name order on one game that wakeOnTheShore sets up once, so each test starts where
 * the last one left the hero. Each bandit is worth 25 experience, and expToNext[1] is 50 × 1 × 1 =
 * 50, so the second kill is the one that reaches level 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game on the seashore (stage "1"): the hero wakes there after losing the first fight, then
 * kills the two bandits (actors 1 and 2) with sword and skills.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {

    @BeforeClass
    public static void wakeOnTheShore() throws Exception {
        Phone.toShore();
        // The beast is pinned only after toShore, because the stage "1" actors it rewrites exist
        // only once that stage has loaded.
        Phone.holdTheIceBeast();
    }

    private static Sprite actor(int i) throws Exception {
        return Phone.world().actors[i];
    }

    @Test
    public void a_losingTheFirstFightTellsChapterOneAndWakesTheHeroOnTheShore() throws Exception {
        assertEquals("1", GameWorld.stageId);
        assertEquals(24, Phone.state());
        assertEquals(112, Phone.hero().posX);
        assertEquals(223, Phone.hero().posY);
        assertEquals(0, Phone.hero().delay);
        // At level 1 the tables give 100 + 30 = 130 HP and 30 + 10 = 40 MP, both full after the
        // lost prologue fight.
        assertEquals(PlayerStats.maxHpTable[1], PlayerStats.hp);
        assertEquals(PlayerStats.maxMpTable[1], PlayerStats.mp);
    }

    @Test
    public void b_theSwordKillsABanditThatChasesAndHitsBackForExperienceAndGold() throws Exception {
        Sprite bandit = actor(1);
        int gold = PlayerStats.gold;
        assertTrue(Phone.walkTo(7, 3));
        Phone.lure(bandit, 240);
        assertTrue(Phone.fight(bandit, 53, () -> bandit.image != null, 10000));
        assertTrue(bandit.health < bandit.maxHealth);
        assertTrue(Phone.waitUntil(() -> PlayerStats.hp < PlayerStats.maxHpTable[1], 5000));
        assertTrue(Phone.fight(bandit, 53, () -> bandit.delay > 1, 20000));
        assertEquals(25, PlayerStats.exp);
        assertEquals(1, PlayerStats.level);
        // The gain is checked as a range, and the message must name the exact amount: a gain of 14
        // must appear as the prefix followed by 14.
        assertTrue(PlayerStats.gold >= gold + 10 && PlayerStats.gold <= gold + 20);
        assertTrue(Phone.world().messageText.contains("获得金钱" + (PlayerStats.gold - gold)));
    }

    @Test
    public void c_skillsCostThreeMpAndTheSecondKillRaisesTheLevel() throws Exception {
        Sprite bandit = actor(2);
        // Healed, so that the first fight's luck cannot leave him too weak for the second.
        PlayerStats.hp = PlayerStats.maxHpTable[PlayerStats.level];
        int mp = PlayerStats.mp;
        assertTrue(Phone.walkTo(14, 3));
        Phone.lure(bandit, 240);
        assertTrue(Phone.fight(bandit, 49, () -> bandit.image != null, 20000));
        // Each skill press costs 3 MP, so 4 strikes lower MP by 12.
        assertEquals(mp - 3 * Phone.strikes, PlayerStats.mp);
        assertTrue(Phone.fight(bandit, 53, () -> bandit.delay > 1, 20000));
        assertEquals(2, PlayerStats.level);
        assertEquals(0, PlayerStats.exp);
        assertEquals(PlayerStats.maxHpTable[2], PlayerStats.hp);
        assertEquals(PlayerStats.maxMpTable[2], PlayerStats.mp);
    }

    @Test
    public void d_aSkillWithTooLittleMpIsRefusedAndCostsNothing() throws Exception {
        // Coming from c with the full 50 MP of level 2, sixteen presses leave 2, and the next
        // press must cost nothing.
        while (PlayerStats.mp >= 3) {
            int mp = PlayerStats.mp;
            Phone.press(51);
            assertEquals(mp - 3, PlayerStats.mp);
        }
        int mp = PlayerStats.mp;
        Phone.press(51);
        assertEquals(mp, PlayerStats.mp);
    }
}
