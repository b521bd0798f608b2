/*
 * A unique skill whose toggle state drives a domain kept by PacifismHelper: toggling on and every
 * tick while toggled call openDomain, while toggling off or forgetting the skill calls
 * closeDomain. Learning it is refused if the player already has it, or if the config restricts it
 * and the race check fails; only then does the inherited requirement decide.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.PacifismConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Unique skill Pacifism (trnightmare:pacifism). The toggle opens the Domain of Pacifism, which
 * PacifismHelper enforces; PacifismHelper applies its pursuit effect when it is in slot 0.
 */
public class PacifismSkill extends Skill {

    public PacifismSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/pacifism.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return PacifismConfig.get().epAcquirement;
    }

    /** When the config restricts it, only Ten Commandment bearers may learn it. */
    @Override
    public boolean checkAcquiringRequirement(Player player, double newEP) {
        if (SkillAPI.getSkillsFrom(player).getSkill(this).isPresent()) return false;
        // A player with no active race maps to false, so the player is rejected whenever
        // tenCommandmentOnly is set.
        if (PacifismConfig.get().tenCommandmentOnly && !RaceAPI.getRaceFrom(player).getRace()
                .map(r -> r.getRace() == NeoNightmareRaces.TEN_COMMANDMENT.get()).orElse(false)) return false;
        // Reached only after both local rejections pass.
        return super.checkAcquiringRequirement(player, newEP);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Any mastery of zero or above allows the toggle, and negative mastery blocks it.
        return instance.getMastery() >= 0.0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking is limited to toggled instances, so onTick runs only while the domain should be
        // open.
        return instance.isToggled();
    }

    /** While the domain is open, keep it open. */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Repeats the toggle-on call on every toggled tick, not just once.
        if (instance.isToggled()) PacifismHelper.openDomain(entity);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        PacifismHelper.openDomain(entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        PacifismHelper.closeDomain(entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Closing here ends the domain even if the skill was still toggled when forgotten.
        PacifismHelper.closeDomain(entity);
    }
}
