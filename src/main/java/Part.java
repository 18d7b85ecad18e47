/**
 * A monster's special attack. value is the damage dealt to the hero each time the timer passes a
 * step; remaining counts attacks down to the next special, refilled from resetCount.
 */
public final class Part {

    public int value;
    public int period;
    public int resetCount;
    /**
     * A monster's first attack is its special one; the attack after it refills this from
     * resetCount.
     */
    public int remaining;
    public boolean flagged;
    public int flagIndex;
    public boolean triggered;
    public boolean active;
    public int timer;
    public boolean pending;
}
