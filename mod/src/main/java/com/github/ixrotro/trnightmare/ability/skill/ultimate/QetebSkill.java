/*
 * Defines the ultimate-type Woe skill at the QETEB tier; AbstractWoeSkill reads that tier through
 * woeTier. It supplies its own icon and reads its acquisition magicule cost from the qeteb section
 * of WoeConfig on each call. Its automatic requirement check always returns false, so the skill
 * has to be granted by some other route.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.skill.unique.woe.AbstractWoeSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.woe.WoeTier;
import com.github.ixrotro.trnightmare.config.ability.skill.WoeConfig;

import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class QetebSkill extends AbstractWoeSkill {

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/ultimate/qeteb.png");

    public QetebSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public WoeTier woeTier() {
        return WoeTier.QETEB;
    }

    @Override
    public net.minecraft.resources.ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return WoeConfig.get().qeteb.magiculeAcquirement;
    }

    /** Never acquired through the automatic requirement check. */
    @Override
    public boolean checkAcquiringRequirement(Player player, double ep) {
        return false;
    }
}
