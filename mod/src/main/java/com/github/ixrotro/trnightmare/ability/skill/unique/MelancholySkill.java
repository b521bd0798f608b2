/*
 * Declares a woe skill at the melancholy tier, giving its icon and an acquiring magicule cost from
 * the config. Everything else it does comes from AbstractWoeSkill.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.unique.woe.AbstractWoeSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.woe.WoeTier;
import com.github.ixrotro.trnightmare.config.ability.skill.WoeConfig;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Melancholy — a woe skill of the {@link WoeTier#MELANCHOLY} tier.
 */
public class MelancholySkill extends AbstractWoeSkill {

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/unique/melancholy.png");

    @Override
    public WoeTier woeTier() {
        return WoeTier.MELANCHOLY;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        // The cost is read from the config on every call rather than stored.
        return WoeConfig.get().melancholy.magiculeAcquirement;
    }

    /** The acquiring requirement is never met. */
    @Override
    public boolean checkAcquiringRequirement(Player player, double newMagicule) {
        return false;
    }
}
