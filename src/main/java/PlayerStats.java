import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The hero's state, shared by the field, the menus and the save. The per-level tables cover
 * levels 0 to 50 and are indexed by level.
 */
public final class PlayerStats {

    public static String heroName = "浪宇";
    public static int level;
    public static int hp;
    public static int mp;
    public static int exp;
    public static int gold;

    public static int[] maxHpTable = new int[51];
    public static int[] maxMpTable = new int[51];
    public static int[] expToNext = new int[51];
    public static int[] attackByLevel = new int[51];
    public static int[] defenseByLevel = new int[51];
    public static int[] magicByLevel = new int[51];

    /** The bag: a Vector of InventoryItem. */
    public static Vector inventory = new Vector();
    /** Slots 0, 1 and 2; slot 2 holds the weapon. */
    public static InventoryItem[] equipped = new InventoryItem[3];
    /** Item-table indexes of the equipment that onStateChange(21) puts into the slots. */
    public static int equipIndex0;
    public static int equipIndex1;
    public static int equipIndex2;

    /** Pixel position and pose (animation, mirror, play state) that onStateChange(21) restores. */
    public static int heroMapX;
    public static int heroMapY;
    public static int heroAnimation;
    public static int heroMirror;
    public static int heroAnimState;

    /** The level digits drawn on the HUD. */
    public static Image levelImage;

    static {
        resetStats();
    }

    /**
     * Puts the tables back to their own values and empties the bag, before a game is started or
     * loaded.
     */
    public static void resetStats() {
        for (int i = 0; i < maxHpTable.length; i++) {
            // Level 1 gives 130 HP, 40 MP, attack 15 and defense 4; level 2 gives 160 HP and 50
            // MP.
            maxHpTable[i] = 100 + 30 * i;
            maxMpTable[i] = 30 + 10 * i;
            // Grows with the square: 50 at level 1 and 200 at level 2. Two kills worth 25 each
            // reach 50 and raise a new hero to level 2.
            expToNext[i] = 50 * i * i;
            attackByLevel[i] = 10 + 5 * i;
            defenseByLevel[i] = 2 + 2 * i;
            magicByLevel[i] = 150 + 10 * i;
        }
        // Only the bag is emptied; the equipped slots and the counters are left as they are.
        inventory.removeAllElements();
    }

    /**
     * Sets up a new hero at level 1 with full HP and MP, the starting equipment and the place where
     * stage "0" starts him.
     */
    public static void clearStats() {
        level = 1;
        // Read after level is set, so HP and MP start full at level 1's 130 and 40.
        hp = maxHpTable[level];
        mp = maxMpTable[level];
        exp = 0;
        gold = 0;
        // Item-table rows 0, 1 and 2 go to slots 0, 1 and 2, so each slot's itemId equals its
        // slot.
        equipIndex0 = 0;
        equipIndex1 = 1;
        equipIndex2 = 2;
        heroAnimation = 5;
        heroMirror = 0;
        heroAnimState = 0;
        // Tile column 7, row 3 at 16 pixels a tile: x 112, y 48.
        heroMapX = 7 << 4;
        heroMapY = 3 << 4;
    }
}
