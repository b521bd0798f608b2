// Stand-in for Tensura's SmithingSchematicItem: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.item.misc;

import net.minecraft.world.item.Item;

public class SmithingSchematicItem extends net.minecraft.world.item.Item {
    public SmithingSchematicItem(Item.Properties properties) { super(properties); }
}
