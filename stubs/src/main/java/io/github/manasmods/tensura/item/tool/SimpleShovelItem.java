// Stand-in for Tensura's SimpleShovelItem: a shovel of a tier.
package io.github.manasmods.tensura.item.tool;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TieredItem;

public class SimpleShovelItem extends TieredItem {
    public SimpleShovelItem(Tier tier, Item.Properties properties) { super(tier, properties); }
}
