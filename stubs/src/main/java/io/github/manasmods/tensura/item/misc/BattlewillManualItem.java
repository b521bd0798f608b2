// Stand-in for Tensura's BattlewillManualItem: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.item.misc;

import net.minecraft.world.item.Item;

public class BattlewillManualItem extends net.minecraft.world.item.Item {
    public BattlewillManualItem(Item.Properties properties) { super(properties); }
}
