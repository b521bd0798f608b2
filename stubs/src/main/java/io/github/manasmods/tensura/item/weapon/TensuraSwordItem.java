// Stand-in for Tensura's TensuraSwordItem: a sword with separate one-handed and two-handed stats (damage, speed, reach, sweep...).
package io.github.manasmods.tensura.item.weapon;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tier;

/**
 * Only damage and speed become attributes through the parent; reach, sweep, the extras and every
 * two-handed value are only stored.
 */
public class TensuraSwordItem extends SimpleSwordItem {
    protected final double reach, sweep, extra1, extra2;
    protected final float twoHandedDamage, twoHandedSpeed;
    protected final double twoHandedReach, twoHandedSweep, twoHandedExtra1, twoHandedExtra2;

    public TensuraSwordItem(Tier tier, float damage, float speed, double reach, double sweep, double extra1, double extra2,
                            float twoHandedDamage, float twoHandedSpeed, double twoHandedReach, double twoHandedSweep, double twoHandedExtra1, double twoHandedExtra2,
                            Item.Properties properties) {
        super(tier, damage, speed, properties);
        this.reach = reach; this.sweep = sweep; this.extra1 = extra1; this.extra2 = extra2;
        this.twoHandedDamage = twoHandedDamage; this.twoHandedSpeed = twoHandedSpeed; this.twoHandedReach = twoHandedReach;
        this.twoHandedSweep = twoHandedSweep; this.twoHandedExtra1 = twoHandedExtra1; this.twoHandedExtra2 = twoHandedExtra2;
    }

    /** One set of stats used for both one- and two-handed use. */
    public TensuraSwordItem(Tier tier, float damage, float speed, double reach, double sweep, double extra1, double extra2, Item.Properties properties) {
        this(tier, damage, speed, reach, sweep, extra1, extra2, damage, speed, reach, sweep, extra1, extra2, properties);
    }

}
