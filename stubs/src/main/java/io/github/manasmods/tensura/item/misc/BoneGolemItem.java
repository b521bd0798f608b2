// Stand-in for Tensura's BoneGolemItem: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.item.misc;

import net.minecraft.world.item.Item;

public class BoneGolemItem extends net.minecraft.world.item.Item {
    public BoneGolemItem(Item.Properties properties) { super(properties); }
}
