// Stand-in for Tensura's ResetScrollItem: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.item.misc;

import net.minecraft.world.item.Item;

public class ResetScrollItem extends net.minecraft.world.item.Item {
    public ResetScrollItem(Item.Properties properties) { super(properties); }
}
