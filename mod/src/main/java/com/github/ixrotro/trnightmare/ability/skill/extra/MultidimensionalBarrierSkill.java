/*
 * A single-mode extra skill that toggles a "dim_fault_field" flag in the skill instance's tag.
 * Turning it on checks energy, adds a fixed-id additive modifier to the multilayer barrier
 * attribute, sets a cooldown and adds mastery. Turning it off, or forgetting the skill, removes
 * that modifier. While the flag is set, onTakenDamage pays magicules to absorb incoming damage,
 * except damage from attackers with an ultimate skill and damage that bypasses invulnerability or
 * dimension fault, or is spatial or spiritual. grantBarrierSkill lets other skills hand this one
 * out as a new instance tagged NoMagiculeCost.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.util.TRNHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MultidimensionalBarrierSkill extends Skill {
    /**
     * Fetched once when the class initializes and shared by every instance.
     */
    private static final NightmareExtraSkillConfig.MultidimensionalBarrier CONFIG = getConfig();
    private static final ResourceLocation BARRIER_POINTS_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "multidimensional_barrier_points");
    public MultidimensionalBarrierSkill() {
        super(SkillType.EXTRA);
    }

    /**
     * If the whole config is missing, a fresh default section is returned without being stored; a
     * missing section is created and stored back, so later reads share it.
     */
    private static NightmareExtraSkillConfig.MultidimensionalBarrier getConfig() {
        NightmareExtraSkillConfig config = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class);
        if (config == null) {
            return new NightmareExtraSkillConfig.MultidimensionalBarrier();
        }

        if (config.MultidimensionalBarrier == null) {
            config.MultidimensionalBarrier = new NightmareExtraSkillConfig.MultidimensionalBarrier();
        }

        return config.MultidimensionalBarrier;
    }

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return CONFIG.mpAcquirement;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return CONFIG.mpCost;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // On and off state lives in the instance tag instead of the framework's toggle.
        return false;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        CompoundTag tag = instance.getOrCreateTag();
        boolean faultField = tag.getBoolean("dim_fault_field");
        // Turning the field off skips the energy check and sets no cooldown.
        if (faultField) {
            tag.putBoolean("dim_fault_field", false);
            clearBarrier(entity);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.BARRIER_BREAK.get(), SoundSource.PLAYERS, 1F, 1F);
            instance.markDirty();
            return;
        }

        // Only activation costs energy; when the entity is short, nothing changes and the flag
        // stays off.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode))
            return;

        applyBarrier(entity, instance);
        tag.putBoolean("dim_fault_field", true);
        instance.setCoolDown(CONFIG.cooldown, mode);
        instance.markDirty();
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1F, 1F);
        instance.addMasteryPoint(entity);
    }

    /**
     * Returns false only when the whole hit is absorbed and the amount set to zero; every other
     * path returns true with the amount unchanged or reduced.
     */
    public boolean onTakenDamage(ManasSkillInstance inst, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        CompoundTag tag = inst.getOrCreateTag();
        boolean faultField = tag.getBoolean("dim_fault_field");
        if (!faultField)
            return true;

        Entity attacker = source.getEntity();
        // These exemptions let damage through untouched and charge no magicules.
        if (attacker instanceof LivingEntity living && TRNHelper.hasAnyUltimate(living))
            return true;

        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))
            return true;

        if (source.is(TensuraTags.DamageTypes.BYPASS_DIMENSION_FAULT))
            return true;

        if (TensuraDamageHelper.isSpatialDamage(source) || TensuraDamageHelper.isSpiritual(source))
            return true;

        // Each point of absorbed damage costs 50 magicules; only the affordable part is blocked
        float dmg = amount.get();
        double mpCost = dmg * 50.0D;
        double lacking = EnergyHelper.isOutOfMagiculeConsuming(entity, mpCost);
        if (lacking > 0.0D) {
            // Example: 10 damage costs 500; with 200 lacking, blocked = (500 - 200) / 50 = 6, so 4
            // damage gets through.
            float blocked = (float)((mpCost - lacking) / 50.0D);
            amount.set(dmg - blocked);
            return true;
        }

        // Full cost was paid, so the whole hit is cancelled.
        amount.set(0F);
        return false;
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        clearBarrier(entity);
        instance.getOrCreateTag().putBoolean("dim_fault_field", false);
        instance.markDirty();
    }

    private static void applyBarrier(LivingEntity entity, ManasSkillInstance instance) {
        AttributeInstance barrier = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier == null)
            return;

        // Example: 40 max health with a multiplier of 0.5 gives 20 points; a multiplier of zero or
        // less switches to the threshold times the mastered or normal factor.
        double amount = entity.getMaxHealth() * CONFIG.pointMultiplier;
        if (CONFIG.pointMultiplier <= 0.0D) {
            amount = CONFIG.barrierEPThreshold
                    * (instance.isMastered(entity) ? CONFIG.barrierMastered : CONFIG.barrierNormal);
        }
        // Rounds up with a floor of 1, so 12.3 becomes 13 and 0.2 becomes 1.
        amount = Math.max(1.0D, Math.ceil(amount));
        // Removing first keeps exactly one modifier under this id, holding the amount worked out
        // at the latest activation.
        barrier.removeModifier(BARRIER_POINTS_MODIFIER);
        barrier.addOrReplacePermanentModifier(new AttributeModifier(BARRIER_POINTS_MODIFIER,
                amount, AttributeModifier.Operation.ADD_VALUE));
    }

    private static void clearBarrier(LivingEntity entity) {
        AttributeInstance barrier = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier == null)
            return;

        barrier.removeModifier(BARRIER_POINTS_MODIFIER);
    }

    public static void grantBarrierSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Instances with negative mastery or temporary instances never grant the barrier, and an
        // entity that already has it is left alone.
        if (instance.getMastery() < 0.0D || instance.isTemporarySkill())
            return;

        if (SkillAPI.getSkillsFrom(entity).getSkill(ExtraSkills.MULTIDIMENSIONAL_BARRIER.get()).isPresent())
            return;

        TensuraSkillInstance barrier = new TensuraSkillInstance(ExtraSkills.MULTIDIMENSIONAL_BARRIER.get());
        // The NoMagiculeCost tag is set before learning, so the granted instance starts with it.
        barrier.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        SkillHelper.learnSkill(entity, barrier);
    }
}
