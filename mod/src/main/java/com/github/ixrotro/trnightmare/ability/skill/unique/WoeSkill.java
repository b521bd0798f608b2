/*
 * Provides the Woe-tier skill by filling three hooks of AbstractWoeSkill: the tier it reports, a
 * fixed icon texture, and an acquiring magicule cost read from WoeConfig on every call.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.unique.woe.AbstractWoeSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.woe.WoeTier;
import com.github.ixrotro.trnightmare.config.ability.skill.WoeConfig;

import net.minecraft.resources.ResourceLocation;

public class WoeSkill extends AbstractWoeSkill {

    /**
     * Built once and returned by every getSkillIcon call.
     */
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/unique/woe.png");

    @Override
    public WoeTier woeTier() {
        return WoeTier.WOE;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return WoeConfig.get().magiculeAcquirement;
    }
}
