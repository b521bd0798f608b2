package com.github.ixrotro.trnightmare.ability.battlewill.killingarts;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

/**
 * A Battlewill killing art that can be performed through a style instance.
 */
public interface KillingArt {

    /** Performs one application of this art through the given style instance. */
    void perform(ManasSkillInstance art, LivingEntity user, int artMode, ManasSkillInstance style, int styleMode);

    /**
     * Called while the key is held, with the number of ticks held. Returns {@code true} if the art
     * handles the hold; the default returns {@code false}.
     */
    default boolean performHeld(ManasSkillInstance art, LivingEntity user, int heldTicks, int artMode,
            ManasSkillInstance style, int styleMode) {
        // Returning false tells the caller this art does not handle holds.
        return false;
    }

    /**
     * Called when a held art is released, with the number of ticks held. Does nothing by default.
     */
    default void performRelease(ManasSkillInstance art, LivingEntity user, int heldTicks, int artMode,
            ManasSkillInstance style, int styleMode) {}
}
