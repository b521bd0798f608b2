// Stand-in for Tensura's SmithingSchematicItem: a schematic unlocking smithing recipes.
package io.github.manasmods.tensura.item.misc;

import net.minecraft.world.item.Item;

public class SmithingSchematicItem extends Item {
    public SmithingSchematicItem(Item.Properties properties) { super(properties); }
    public SmithingSchematicItem() { this(new Item.Properties().stacksTo(1)); }
}
