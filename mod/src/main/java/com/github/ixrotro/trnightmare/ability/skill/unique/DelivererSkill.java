/*
 * Declares the first tier of the Deliverer line as a unique skill that holds no state and logic of
 * its own, passing each hook to shared helpers along with this skill object and its instance. Mode
 * count, order, ids, magicule cost and key presses all go to DelivererModes. Combat runs through
 * DelivererCombat on each server tick and its state is cleared when the skill is forgotten.
 * Non-players reach the same combat tick through onTick.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.deliverer.DelivererCombat;
import com.github.ixrotro.trnightmare.ability.skill.unique.deliverer.DelivererLine;
import com.github.ixrotro.trnightmare.ability.skill.unique.deliverer.DelivererModes;
import com.github.ixrotro.trnightmare.config.ability.skill.DelivererConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Unique skill Deliverer (trnightmare:deliverer), tier 1 of the Deliverer line. Like Phaethon and
 * Prometheus, modes, costs and presses go to DelivererModes, and combat ticking to DelivererCombat.
 */
public class DelivererSkill extends Skill implements EveryTickSkill, DelivererLine {

    public DelivererSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    /**
     * DELIVERER is a constant from DelivererLine, and this tier value sets this skill's place in
     * the line.
     */
    @Override public int tier() { return DELIVERER; }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/deliverer.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return DelivererConfig.get().magiculeAcquirement;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return DelivererModes.count(instance);
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return DelivererModes.next(instance, mode, reverse);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return DelivererModes.id(instance, mode);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return DelivererModes.cost(entity, instance, mode);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        DelivererModes.press(this, instance, entity, mode);
    }

    /**
     * Always true so onTick runs for every entity; the player and side checks happen in onTick and
     * tickEveryTick instead.
     */
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Players tick through EveryTickSkill; other entities tick here.
        if (!(entity instanceof Player)) tickEveryTick(instance, entity);
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        // Combat only runs on the server. A negative mastery skips it, while a mastery of 0 still
        // ticks.
        if (entity.level().isClientSide() || instance.getMastery() < 0) return;
        DelivererCombat.tick(this, instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The superclass handling runs first. The combat state is then cleared only on the server,
        // the same side where the tick runs combat.
        super.onForgetSkill(instance, entity);
        if (!entity.level().isClientSide()) DelivererCombat.clear(instance, entity);
    }
}
