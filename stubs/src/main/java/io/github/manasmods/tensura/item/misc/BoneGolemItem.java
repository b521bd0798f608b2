// Stand-in for Tensura's BoneGolemItem: summons a bone golem of one variant.
package io.github.manasmods.tensura.item.misc;

import io.github.manasmods.tensura.entity.variant.BoneGolemVariant;
import net.minecraft.world.item.Item;

public class BoneGolemItem extends Item {
    private final BoneGolemVariant variant;

    public BoneGolemItem(BoneGolemVariant variant, Item.Properties properties) { super(properties); this.variant = variant; }
    public BoneGolemItem(Item.Properties properties) { this(BoneGolemVariant.DEFAULT, properties); }

    public BoneGolemVariant getVariant() { return variant; }
}
