package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.gear.LegendWeaponItem;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * When an entity holds a legend gun in both hands, both arms follow the head's
 * yaw, spread slightly apart. Any other loadout leaves the pose untouched.
 */
public final class LegendGunPoses {
    /** Yaw offset of each arm from the head. */
    private static final float SPREAD = 0.14f;

    private LegendGunPoses() {}

    private static boolean gun(ItemStack stack) {
        // Only a legend weapon whose display is GUN counts.
        return stack.getItem() instanceof LegendWeaponItem legend
                && legend.legend().display == LegendWeaponItem.Display.GUN;
    }

    /**
     * Overrides the arm yaw of an already set-up model for dual legend guns.
     */
    public static void pose(HumanoidModel<?> model, LivingEntity entity) {
        // Both hands are required. Example: head yaw 0.5 gives a right arm of 0.64 and a left arm
        // of 0.36.
        if (gun(entity.getMainHandItem()) && gun(entity.getOffhandItem())) {
            model.rightArm.yRot = model.head.yRot + SPREAD;
            model.leftArm.yRot = model.head.yRot - SPREAD;
        }
    }
}
