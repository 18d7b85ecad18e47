/**
 * One item: a row of the item table read from item.bin, or a stack of it in the bag. type 1, 5
 * and 6 are equipment for slots 0, 1 and 2, 7 restores HP or MP, 8 is a quest item.
 */
public final class InventoryItem {

    public int itemId;
    public String name;
    public String description;
    /**
     * How many of the item a bag stack holds; a stack that is used up leaves the bag.
     */
    public int count;
    public int type;
    public int price;
    public int attack;
    public int defense;
    public int hpRestore;
    public int mpRestore;
    public int target;
    public int speed;
    public int luck;
}
