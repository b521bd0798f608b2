/*
 * Ultimate Laguna skill whose learning cost and EP acquirement are read from the Laguna section of
 * NightmareUniqueSkillConfig. It never ticks; its tick and key-press hooks do nothing, and its
 * damage hook returns true without changing the damage. The two private helpers build a
 * dodge-bypassing corrosion damage source and test whether a target is hostile and alive.
 */
package com.github.ixrotro.trnightmare.ability.skill.laguna;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class DeathGodSkill extends LagunaSkill {
    private static final boolean TEMP_DISABLED = true;
    private static final String ROTTING_LEVEL_TAG = "death_god_rotting_level";

    public DeathGodSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * The config is looked up on every call, so a changed value applies from the next call onward.
     */
    public double learningCost() { return ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).Laguna.deathGodLearningCost; }

    public double getObtainingEpCost() { return ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).Laguna.deathGodEpAcquirement; }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/death_god.png");
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Returning false here keeps the skill from being ticked.
        return false;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> baseDamage) {
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
    }

    /**
     * The dodge bypass is set only when createSource returns a TensuraDamageSource. Any other
     * source is returned without the bypass.
     */
    private DamageSource source(ManasSkillInstance instance, LivingEntity owner) {
        // Corrosion damage that bypasses dodging.
        DamageSource src = this.createSource(instance, owner, TensuraDamageTypes.CORROSION, 0);
        if (src instanceof TensuraDamageSource tds) {
            tds.tensura$setDodgeBypass();
        }
        return src;
    }

    /**
     * Excludes the owner, dead targets, and any target that isAlliedTo reports as allied with the
     * owner.
     */
    private static boolean isValidTarget(LivingEntity owner, LivingEntity target) {
        return target != owner && target.isAlive() && !target.isAlliedTo(owner);
    }
}
