// Stand-in for Tensura's SimpleLongSwordItem: a long sword of a tier.
package io.github.manasmods.tensura.item.weapon;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

public class SimpleLongSwordItem extends SwordItem {
    public SimpleLongSwordItem(Tier tier, Item.Properties properties) { super(tier, properties); }
}
