// Stand-in for Tensura's SimpleSpellCastItem: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.item.weapon.spell;

import net.minecraft.world.item.Item;

public class SimpleSpellCastItem extends net.minecraft.world.item.Item {
    public SimpleSpellCastItem(Item.Properties properties) { super(properties); }
}
