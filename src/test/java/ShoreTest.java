/*
 * Tests run in name order on a single game that wakeOnTheShore starts once, so each test begins
 * where the previous one left the hero, his gold and the story. The fisherman's quest opens the
 * road north, and the chief's reward plus the stranger's gold make the 250 that the shop test
 * starts with. count and restores read the bag directly, while openShop, buy and leaveShop drive
 * the merchant's screens with key presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game on the seashore (stage "1"): the story gate, talking, the village and back, the shop,
 * the hero's screens, potions and the game menu. Actors on stage "1": 1 and 2 bandits, 3 the
 * merchant, 4 the ice beast, 5 the fisherman, 6 the stranger; on stage "2": 1 the village chief.
 * The stranger's camera pan wakes the monsters of the meadow, so he is met after the fisherman,
 * and the boat ride after him reloads the stage with every monster back in its place.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShoreTest {

    @BeforeClass
    public static void wakeOnTheShore() throws Exception {
        Phone.toShore();
    }

    private static GameWorld w() throws Exception {
        return Phone.world();
    }

    /**
     * Returns the count of the first stack with that name, or 0 when the bag holds none.
     */
    private static int count(String name) {
        for (Object o : PlayerStats.inventory) {
            if (((InventoryItem) o).name.equals(name)) {
                return ((InventoryItem) o).count;
            }
        }
        return 0;
    }

    /** What the potions in the bag restore, one of each: HP (type 0) or MP (type 1). */
    private static int restores(int type) {
        // Sums one item from every type 7 stack, which is how a single potion key press spends
        // them; stacks restoring 50 and 30 HP give 80.
        int sum = 0;
        for (Object o : PlayerStats.inventory) {
            InventoryItem item = (InventoryItem) o;
            if (item.type == 7) {
                sum += type == 0 ? item.hpRestore : item.mpRestore;
            }
        }
        return sum;
    }

    @Test
    public void a_theRoadNorthIsRefusedUntilTheFishermanSendsTheHero() throws Exception {
        assertEquals("1", GameWorld.stageId);
        assertTrue(Phone.hold(-1, () -> w().inDialog, 8000));
        assertTrue(Phone.says("你不认识路，先找海边的渔夫打听一下吧。"));
        // The pixel row just above him still lies on row 2 or below, so the gate stopped him
        // there.
        assertTrue((Phone.hero().posY - 1) / 16 >= 2);
        assertTrue(Phone.confirmAll(5000));
        // After the line he is still on stage "1" and the canvas is back in state 24.
        assertEquals("1", GameWorld.stageId);
        assertEquals(24, Phone.state());
    }

    @Test
    public void b_theFishermanAsksRefusalKeepsTheStoryAcceptingGivesTheLetterAndTheQuest() throws Exception {
        assertTrue(Phone.walkTo(7, 14));
        assertTrue(Phone.walkTo(5, 16));
        // A dialogue-line cell of the shore: its line ends with m(), stepping the hero back off it.
        assertTrue(Phone.hold(-3, () -> w().inDialog, 3000));
        assertTrue(Phone.says("这是一艘破船的残骸……难道我就是从这里被冲上岸的？"));
        assertTrue(Phone.confirmAll(5000));
        assertEquals(3, Phone.hero().posX / 16);
        assertTrue(Phone.talk(5, -1));
        // The fisherman turns toward him: -2 is the down key's code, as in walkTo.
        assertTrue(Phone.waitUntil(() -> w().actors[5].lastDirection == -2, 2000));
        // Enter while the first page is still being typed does not turn it.
        assertTrue(Phone.waitUntil(() -> Phone.worldField("charIndex").getInt(w()) > 0, 3000));
        Phone.press(-5);
        assertTrue(Phone.says("年轻人，你终于醒了。你倒在海滩上，昏迷了好几天。"));
        // Three more pages lead to the choice, whose second label sits at commandArgs[4]; down
        // then Enter takes it.
        for (int i = 0; i < 3; i++) {
            assertTrue(Phone.waitUntil(Phone::dialogueTyped, 5000));
            Phone.press(-5);
        }
        assertEquals("拒绝", ((String[]) Phone.worldField("commandArgs").get(w()))[4]);
        Phone.press(-2);
        Phone.press(-5);
        assertTrue(Phone.says("那你再考虑考虑吧。"));
        assertTrue(Phone.confirmAll(5000));
        // Refusing leaves the story index at 0 and gives no letter, so the offer can be made
        // again.
        assertEquals(0, w().storyIndex);
        assertEquals(0, count("渔夫的信"));

        assertTrue(Phone.talk(5, -1));
        // Pressing Enter through every page keeps the first option, 0, which accepts: story index
        // 2, the letter in the bag, and the hero placed at (112, 64).
        assertTrue(Phone.confirmAll(20000));
        assertEquals(2, w().storyIndex);
        assertEquals(1, count("渔夫的信"));
        assertEquals(0, GameData.selectedOption);
        assertEquals(112, Phone.hero().posX);
        assertEquals(64, Phone.hero().posY);
    }

    @Test
    public void c_theRoadNorthLeadsToTheVillageWhereTheChiefTakesTheLetterAndBack() throws Exception {
        // With the quest taken, holding up now reaches state 15 and then stage "2", entered at
        // (112, 288).
        assertTrue(Phone.hold(-1, () -> Phone.state() == 15, 5000));
        assertTrue(Phone.waitFor(24, 10000));
        assertEquals("2", GameWorld.stageId);
        assertEquals(112, Phone.hero().posX);
        assertEquals(288, Phone.hero().posY);
        int gold = PlayerStats.gold;
        assertTrue(Phone.talk(1, -1));
        assertTrue(Phone.confirmAll(10000));
        assertEquals(0, count("渔夫的信"));
        // Handing over the letter pays 200 and sets selectedOption to -1.
        assertEquals(gold + 200, PlayerStats.gold);
        assertEquals(-1, GameData.selectedOption);
        assertTrue(Phone.talk(1, -1));
        assertTrue(Phone.confirmAll(10000));
        // A second talk leaves selectedOption at 2 and the story index at 4.
        assertEquals(2, GameData.selectedOption);
        assertEquals(4, w().storyIndex);
        // With his ungated text first, that text is the one he says.
        String[] texts = w().actors[1].texts;
        w().actors[1].texts = new String[] {texts[2], texts[0], texts[1]};
        assertTrue(Phone.talk(1, -1));
        assertTrue(Phone.says("流寇的据点就在村子北面，一切小心。"));
        assertTrue(Phone.confirmAll(10000));
        // The original order is put back so that later talks see his gated texts again.
        w().actors[1].texts = texts;
        // Down in a dialogue long after the fisherman's choice chooses nothing.
        assertTrue(Phone.talk(1, -1));
        Phone.press(-2);
        assertTrue(Phone.confirmAll(10000));
        assertEquals(4, w().storyIndex);
        // Holding down reaches state 15 again and lands him on stage "1" at (112, 48).
        assertTrue(Phone.hold(-2, () -> Phone.state() == 15, 8000));
        assertTrue(Phone.waitFor(24, 10000));
        assertEquals("1", GameWorld.stageId);
        assertEquals(112, Phone.hero().posX);
        assertEquals(48, Phone.hero().posY);
    }

    @Test
    public void d_theStrangerPansTheCameraWaitsShinesASpotlightGivesGoldAndVanishes() throws Exception {
        assertTrue(Phone.walkTo(7, 14));
        int gold = PlayerStats.gold;
        assertTrue(Phone.talk(6, -4));
        assertTrue(Phone.says("你想知道自己是谁吗？先去东边看看吧。"));
        assertTrue(Phone.waitUntil(Phone::dialogueTyped, 5000));
        Phone.press(-5);
        // The camera pans to x 240, one width of the 240-pixel screen that Phone sets up.
        assertTrue(Phone.waitUntil(() -> w().cameraX == 240, 5000));
        long panned = System.currentTimeMillis();
        assertTrue(Phone.waitUntil(() -> Phone.worldField("overlayShown").getBoolean(w()), 8000));
        // At least 1.5 s passes between the end of the pan and the spotlight.
        assertTrue(System.currentTimeMillis() - panned >= 1500);
        assertTrue(Phone.says("黑暗之中，一切自有分晓……"));
        assertTrue(Phone.confirmAll(5000));
        assertFalse(Phone.worldField("overlayShown").getBoolean(w()));
        // The stranger pays 50 and has no texts left, and nothing now stops the hero walking east
        // past column 14.
        assertEquals(gold + 50, PlayerStats.gold);
        assertEquals(0, w().actors[6].getTextCount());
        assertTrue(Phone.hold(-4, () -> Phone.hero().posX / 16 > 14, 3000));
    }

    @Test
    public void e_theFishermanRowsTheHeroToTheVillageOnceTheStoryHasMovedOn() throws Exception {
        assertTrue(Phone.walkTo(5, 14));
        assertTrue(Phone.talk(5, -3));
        assertTrue(Phone.says("要去王家村吗？我划船送你过去。"));
        assertTrue(Phone.confirmAll(5000));
        assertTrue(Phone.waitFor(24, 10000));
        assertEquals("2", GameWorld.stageId);
        assertEquals(112, Phone.hero().posX);
        // The boat lands him at y 256, not at the 288 of the road north.
        assertEquals(256, Phone.hero().posY);
        int facing = Phone.hero().lastDirection; // asserted once back, so a fault stays in this test
        assertTrue(Phone.hold(-2, () -> Phone.state() == 15, 8000));
        assertTrue(Phone.waitFor(24, 10000));
        assertEquals("1", GameWorld.stageId);
        assertEquals("the script's i(2,7,16,-1) lands the hero facing up", -1, facing);
    }

    /**
     * Talks to the merchant from above and presses Enter on each typed page until state 22 opens.
     */
    private static void openShop() throws Exception {
        assertTrue(Phone.talk(3, -2));
        assertTrue(Phone.waitUntil(() -> {
            if (Phone.dialogueTyped()) {
                Phone.press(-5);
            }
            return Phone.state() == 22;
        }, 8000));
    }

    /**
     * Moves down to a row, chooses it, raises the quantity from its start of 1 with right, and
     * confirms; buy(0, 1) buys 2 of the first row.
     */
    private static void buy(int down, int more) throws Exception {
        for (int i = 0; i < down; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        for (int i = 0; i < more; i++) {
            Phone.press(-4);
        }
        Phone.press(-5);
    }

    /**
     * Leaving with the given key goes straight back to state 24, where the merchant's farewell
     * line must be confirmed.
     */
    private static void leaveShop(int key) throws Exception {
        Phone.press(key);
        assertEquals(24, Phone.state());
        assertTrue(Phone.says("欢迎再来。"));
        assertTrue(Phone.confirmAll(5000));
    }

    @Test
    public void f_theMerchantSellsForGoldRefusesShortGoldAndBuysBackAtHalfPrice() throws Exception {
        assertTrue(Phone.walkTo(12, 10));
        // 250 is the chief's 200 plus the stranger's 50.
        assertEquals(250, PlayerStats.gold);
        openShop();
        Phone.press(-5);
        assertEquals(23, Phone.state());
        buy(0, 1);
        assertEquals(2, count("金创药"));
        buy(1, 0);
        assertEquals(1, count("回气散"));
        // Two of the first row and one of the second cost 60 together.
        assertEquals(190, PlayerStats.gold);
        buy(3, 0);
        assertEquals(0, count("玉佩"));
        assertEquals(190, PlayerStats.gold);
        // A purchase he cannot afford leaves gold and bag unchanged but sets the canvas's
        // messageTime within the last second.
        assertTrue(System.currentTimeMillis() - Phone.field("messageTime").getLong(Phone.canvas) < 1000);
        leaveShop(-7);

        openShop();
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(23, Phone.state());
        Phone.press(-5);
        // In the sell list the quantity starts at 2, as many as the stack holds; left lowers it to
        // 1, and selling one brings gold from 190 to 200.
        assertEquals(2, w().shopQuantity);
        Phone.press(-3);
        Phone.press(-5);
        assertEquals(1, count("金创药"));
        assertEquals(200, PlayerStats.gold);
        leaveShop(-7);

        openShop();
        Phone.press(-5);
        buy(4, 0);
        assertEquals(1, count("玉佩"));
        // The fifth row costs the whole 200.
        assertEquals(0, PlayerStats.gold);
        leaveShop(-7);

        // A shop whose list is empty opens no quantity prompt, which would have nothing to show.
        openShop();
        Phone.press(-5);
        // The list is emptied after the shop opens and before the item is chosen, so Enter finds
        // nothing.
        w().currentItemGroup = new int[0];
        Phone.press(-5);
        assertEquals(0, w().shopStep);
        leaveShop(-7);

        openShop();
        // Up then Enter on the shop's first screen also leaves it.
        Phone.press(-1);
        leaveShop(-5);
    }

    @Test
    public void g_statusShowsEquipmentBonusesInventoryEquipsQuestAndSkillsShow() throws Exception {
        Phone.press(-6);
        assertEquals(17, Phone.state());
        // The starting equipment gives bonuses of attack 8, defense 3 and MP 0.
        assertEquals(8, Phone.field("bonusAttack").getInt(null));
        assertEquals(3, Phone.field("bonusDefense").getInt(null));
        assertEquals(0, Phone.field("bonusMp").getInt(null));
        Phone.press(-4);
        assertEquals(18, Phone.state());
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        // The first Enter leaves slot 1 holding the 平安符; the second puts the 玉佩 in and moves the
        // 平安符 into the bag.
        assertEquals("平安符", PlayerStats.equipped[1].name);
        Phone.press(-5);
        assertEquals("玉佩", PlayerStats.equipped[1].name);
        assertEquals(0, count("玉佩"));
        assertEquals(1, count("平安符"));
        Phone.press(-3);
        assertEquals(17, Phone.state());
        // The swap takes the defense bonus from 3 to 2 and the MP bonus from 0 to 20.
        assertEquals(2, Phone.field("bonusDefense").getInt(null));
        assertEquals(20, Phone.field("bonusMp").getInt(null));
        Phone.press(-4);
        Phone.press(-4);
        assertEquals(20, Phone.state());
        // Two rights reach state 20 with one skill; one more reaches state 19, which shows the
        // third text of quest 2.
        assertTrue(Phone.waitUntil(() -> Phone.field("skillCount").getInt(Phone.canvas) == 1, 2000));
        Phone.press(-4);
        assertEquals(19, Phone.state());
        assertTrue(Phone.waitUntil(() -> GameData.questTexts[2][2].equals(Phone.field("text").get(Phone.canvas)), 2000));
        Phone.press(-7);
        assertEquals(24, Phone.state());
    }

    @Test
    public void h_potionKeysRestoreHpAndMpUpToTheMaximumAndUseTheStacksUp() throws Exception {
        Sprite bandit = w().actors[1];
        int max = PlayerStats.maxHpTable[PlayerStats.level];
        // Pinned again so that it cannot come between the hero and bandit 1 during the fight.
        Phone.holdTheIceBeast();
        assertTrue(Phone.walkTo(12, 3));
        Phone.lure(bandit, 240);
        assertTrue(Phone.fight(bandit, 53, () -> bandit.image != null, 10000));
        assertTrue(Phone.waitUntil(() -> PlayerStats.hp < max, 5000));
        assertTrue(Phone.fight(bandit, 53, () -> bandit.delay > 1, 20000));
        // The bandit may have dropped potions too: one of every stack is used per key press.
        int hp = Math.min(max, PlayerStats.hp + restores(0));
        Phone.press(42);
        assertEquals(hp, PlayerStats.hp);
        assertEquals(0, count("金创药"));
        assertFalse(GameCanvas.hasRestorable(0));
        Phone.press(42);
        // With no HP potion left, a second press changes nothing.
        assertEquals(hp, PlayerStats.hp);
        // From a full 40 MP at level 1, eleven presses at 3 each leave 7, making room for the MP
        // potions.
        for (int i = 0; i < 11; i++) {
            Phone.press(49);
        }
        assertEquals(7, PlayerStats.mp);
        int mp = Math.min(PlayerStats.maxMpTable[PlayerStats.level], 7 + restores(1));
        Phone.press(35);
        assertEquals(mp, PlayerStats.mp);
        assertFalse(GameCanvas.hasRestorable(1));
    }

    @Test
    public void i_theGameMenuContinuesSetsSoundHelpsSavesLoadsAndReturnsToTheTitle() throws Exception {
        Phone.press(-7);
        // Enter on the menu's first entry goes straight back to state 24.
        assertEquals(7, Phone.state());
        Phone.press(-5);
        assertEquals(24, Phone.state());
        Phone.press(-7);
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(8, Phone.state());
        Phone.press(-6);
        // The left soft key on the sound screen turns sound on and returns to the game menu, state
        // 7.
        assertTrue(Phone.waitFor(7, 5000));
        assertEquals(1, MusicPlayer.class.getField("enabled").getInt(Phone.field("soundManager").get(null)));
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        // Entry 2 opens state 9, and the right soft key returns to the menu.
        assertEquals(9, Phone.state());
        Phone.press(-7);
        assertEquals(7, Phone.state());
        for (int i = 0; i < 3; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        assertEquals(24, Phone.state());
        // Entry 3 saves and reports it in messageText.
        assertEquals("系统:保存成功", w().messageText);
        int x = Phone.hero().posX, y = Phone.hero().posY;
        assertTrue(Phone.hold(-3, () -> Phone.hero().posX < x - 16, 3000));
        Phone.press(-7);
        for (int i = 0; i < 4; i++) {
            Phone.press(-2);
        }
        // Entry 4 loads that save, putting the hero back where he stood before walking west.
        Phone.press(-5);
        assertTrue(Phone.waitFor(24, 10000));
        assertEquals(x, Phone.hero().posX);
        assertEquals(y, Phone.hero().posY);
        Phone.press(-7);
        // Up from the first entry wraps to the last, entry 5, which is state 28; its right soft
        // key returns to the field and its left one to the title.
        Phone.press(-1);
        Phone.press(-5);
        assertEquals(28, Phone.state());
        Phone.press(-7);
        assertEquals(24, Phone.state());
        Phone.press(-7);
        Phone.press(-1);
        Phone.press(-5);
        Phone.press(-6);
        assertEquals(6, Phone.state());
    }
}
