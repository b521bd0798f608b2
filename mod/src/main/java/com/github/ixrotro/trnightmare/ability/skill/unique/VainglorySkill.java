/*
 * Declares the vainglory variant of the vanity skill; shared behaviour lives in
 * AbstractVanitySkill and is switched by vainglory() returning true. This override makes
 * checkAcquiringRequirement return false for any player and EP.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.AbstractVanitySkill;
import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * @see VanitySkill
 */
public class VainglorySkill extends AbstractVanitySkill {
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/unique/vainglory.png");

    @Override
    public boolean vainglory() {
        return true;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        // Twice the configured value, for example 2000 when epAcquirement is 1000.
        return VanityConfig.get().epAcquirement * 2;
    }

    @Override
    public boolean checkAcquiringRequirement(Player player, double newEP) {
        return false;
    }
}
