// Stand-in for Tensura's MagicTomeItem: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.item.misc;

import net.minecraft.world.item.Item;

public class MagicTomeItem extends net.minecraft.world.item.Item {
    public MagicTomeItem(Item.Properties properties) { super(properties); }
}
