// Stand-in for Tensura's SimpleScytheItem: a scythe, built like a TensuraSwordItem.
package io.github.manasmods.tensura.item.weapon;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tier;

/**
 * Passes every argument unchanged to TwoHandedSwordItem and adds nothing.
 */
public class SimpleScytheItem extends TwoHandedSwordItem {
    public SimpleScytheItem(Tier tier, float damage, float speed, double reach, double sweep, double extra1, double extra2,
              float twoHandedDamage, float twoHandedSpeed, double twoHandedReach, double twoHandedSweep, double twoHandedExtra1, double twoHandedExtra2,
              Item.Properties properties) {
        super(tier, damage, speed, reach, sweep, extra1, extra2, twoHandedDamage, twoHandedSpeed, twoHandedReach, twoHandedSweep, twoHandedExtra1, twoHandedExtra2, properties);
    }
}
