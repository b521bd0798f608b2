package com.github.ixrotro.trnightmare.gear;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AsrielDreemurrSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel.AsrielArsenal;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Bound-instance plumbing shared by the Saber and the Arsenal: every bound item
 * carries an AsrielOwner tag, and one rule decides when it should vanish.
 */
public final class AsrielBoundItems {

    private static final String TAG_OWNER = "AsrielOwner";

    private AsrielBoundItems() {
    }

    /** Stamp the bound instance's owner on its item-component tag. */
    public static void bind(ItemStack stack, LivingEntity owner) {
        // Overwrites any earlier owner on the stack and keeps other custom-data keys.
        CustomData.update(DataComponents.CUSTOM_DATA, stack,
                tag -> tag.putUUID(TAG_OWNER, owner.getUUID()));
    }

    public static boolean isOwnedBy(ItemStack stack, Entity entity) {
        // A stack without custom data reads as an empty tag, so an unbound stack is owned by
        // nobody.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.hasUUID(TAG_OWNER) && tag.getUUID(TAG_OWNER).equals(entity.getUUID());
    }

    /** Items held by anyone but their owner vanish; a saber holds only while the owner
     *  has the Asriel Dreemurr skill, an arsenal item only while the owner can wield
     *  the arsenal. */
    public static boolean shouldVanish(ItemStack stack, Entity holder) {
        // Non-living holders, unbound stacks and stacks held by anyone but the owner always
        // vanish.
        if (!(holder instanceof LivingEntity living) || !isOwnedBy(stack, living)) {
            return true;
        }
        // Any bound stack that isSaber does not recognise is judged by the arsenal rule.
        return ChaosSaberItem.isSaber(stack)
                ? AsrielDreemurrSkill.instance(living) == null
                : !AsrielArsenal.canWieldArsenal(living);
    }
}
