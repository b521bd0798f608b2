/*
 * Declares the base vanity skill on AbstractVanitySkill, with vainglory() false to pick the
 * non-vainglory behaviour. Its default acquiring cost is the configured epAcquirement, half of
 * what VainglorySkill charges.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.AbstractVanitySkill;
import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;

import net.minecraft.resources.ResourceLocation;

public class VanitySkill extends AbstractVanitySkill {
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/unique/vanity.png");

    @Override
    public boolean vainglory() {
        return false;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return VanityConfig.get().epAcquirement;
    }
}
