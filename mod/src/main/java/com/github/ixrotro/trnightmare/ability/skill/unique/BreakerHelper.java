/*
 * Ties a two-mode unique skill to the entity's attributes and damage handling. Mode 0 (boundary
 * breaker) boosts magicule and aura regeneration, forces dodge negation and resist degradation,
 * blocks magicule poison and lets unarmed hits strip barriers. Mode 1 (spatial rupture) adds a
 * movement-speed fault field, raises barrier bypass on the holder's own hits, and halves spatial
 * damage taken, spending magicules to cancel the rest. Each sync method checks the active preset,
 * then adds or removes modifiers under fixed resource ids, so a later call undoes what an earlier
 * one added. clearAll removes every modifier this helper owns at once.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.NeoNightmareAttributes;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.extra.SpatialDominationSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public final class BreakerHelper {

    /**
     * One id serves both regeneration modifiers; that works because they sit on different
     * attributes.
     */
    public static final ResourceLocation BREAKER_ATTR =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "breaker");
    private static final ResourceLocation BREAKER_DODGE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "breaker_dodge_negate");
    private static final ResourceLocation FAULT_FIELD =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "breaker_fault_field");
    /**
     * Only read by hasFaultField, so a fault field already present under this id stops this helper
     * from adding its own; it is never added or removed here.
     */
    private static final ResourceLocation TENSURA_FAULT =
            ResourceLocation.fromNamespaceAndPath("tensura", "fault_field");

    /**
     * Mode indexes passed to isAbilityInActivePreset to ask which mode slot holds the skill.
     */
    public static final int MODE_BOUNDARY_BREAKER = 0;
    public static final int MODE_SPATIAL_RUPTURE = 1;

    private BreakerHelper() {
    }

    /**
     * Looks the config up on every call rather than caching it.
     */
    public static NightmareUniqueSkillConfig.Breaker cfg() {
        return ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).Breaker;
    }

    public static boolean isBoundaryBreakerInSlot(LivingEntity entity, ManasSkillInstance skill) {
        return isModeInActivePreset(entity, skill, MODE_BOUNDARY_BREAKER);
    }

    public static boolean isSpatialRuptureInSlot(LivingEntity entity, ManasSkillInstance skill) {
        return isModeInActivePreset(entity, skill, MODE_SPATIAL_RUPTURE);
    }

    /**
     * A negative mastery or a missing ability storage both count as not slotted.
     */
    private static boolean isModeInActivePreset(LivingEntity entity, ManasSkillInstance skill, int mode) {
        if (skill.getMastery() < 0.0D) {
            return false;
        }
        IAbility ability = TensuraStorages.getAbilityFrom(entity);
        if (ability == null) {
            return false;
        }
        return ability.isAbilityInActivePreset(skill.getSkill(), mode);
    }

    public static void syncBoundaryBreakerAttributes(LivingEntity entity, ManasSkillInstance skill) {
        // The config holds a total factor, while ADD_MULTIPLIED_TOTAL scales by one plus the
        // value, so one is subtracted; 2.0 gives 1.0, doubling regen. Factors below 1 clamp to 0
        // and leave regen unchanged.
        double mpMult = Math.max(0.0D, cfg().BreakerMPRegenMulti - 1.0D);
        double apMult = Math.max(0.0D, cfg().BreakerAPRegenMulti - 1.0D);

        // The else branch removes the modifiers once the skill leaves the mode 0 slot.
        if (isBoundaryBreakerInSlot(entity, skill)) {
            AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                    BREAKER_ATTR, mpMult, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                    BREAKER_ATTR, apMult, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        } else {
            AttributeHelper.removeAttribute(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, BREAKER_ATTR);
            AttributeHelper.removeAttribute(entity, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, BREAKER_ATTR);
        }
    }

    public static void syncBoundaryBreakerCombatBypass(LivingEntity entity, ManasSkillInstance skill) {
        syncCombatBypass(entity, isBoundaryBreakerInSlot(entity, skill));
    }

    /**
     * Active sets dodge negation to +1 and domination degradation of 1 on physical and spiritual
     * resist; inactive removes all three.
     */
    public static void syncCombatBypass(LivingEntity entity, boolean active) {
        if (active) {
            AttributeInstance dodgeNegate = entity.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
            if (dodgeNegate != null) {
                // Replacing by id keeps repeated calls from stacking the bonus.
                dodgeNegate.addOrReplacePermanentModifier(
                        new AttributeModifier(BREAKER_DODGE, 1.0D, AttributeModifier.Operation.ADD_VALUE));
            }
            AttributeHelper.applyDominationDegradation(entity, TensuraAttributes.PHYSICAL_RESIST_DEGRADATION, 1.0D);
            AttributeHelper.applyDominationDegradation(entity, NeoNightmareAttributes.SPIRITUAL_RESIST_DEGRADATION, 1.0D);
        } else {
            AttributeInstance dodgeNegate = entity.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
            if (dodgeNegate != null) {
                dodgeNegate.removeModifier(BREAKER_DODGE);
            }
            AttributeHelper.removeDominationDegradation(entity, TensuraAttributes.PHYSICAL_RESIST_DEGRADATION);
            AttributeHelper.removeDominationDegradation(entity, NeoNightmareAttributes.SPIRITUAL_RESIST_DEGRADATION);
        }
    }

    public static void syncSpatialRuptureFaultField(LivingEntity entity, boolean active) {
        // Deactivation removes only this helper's FAULT_FIELD modifier, never the one under
        // TENSURA_FAULT.
        if (!active) {
            removeFaultField(entity);
            return;
        }
        // Skips when either fault-field id is already on movement speed, so this field does not
        // stack with one from Spatial Domination.
        if (hasFaultField(entity)) {
            return;
        }
        // Uses Spatial Domination's configured speed factor minus one, as for the regen factors;
        // when the registered skill is not a TensuraSkill it falls back to 0.5, i.e. 1.5 times
        // speed.
        double speed = ExtraSkills.SPATIAL_DOMINATION.get() instanceof TensuraSkill
                ? SpatialDominationSkill.CONFIG.faultFieldSpeed - 1.0D
                : 0.5D;
        AttributeHelper.addPermanentAttribute(entity, Attributes.MOVEMENT_SPEED, FAULT_FIELD, speed,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    public static void syncSpatialRuptureFaultField(LivingEntity entity, ManasSkillInstance skill) {
        syncSpatialRuptureFaultField(entity, isSpatialRuptureInSlot(entity, skill));
    }

    private static boolean hasFaultField(LivingEntity entity) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) {
            return false;
        }
        return speed.getModifier(FAULT_FIELD) != null || speed.getModifier(TENSURA_FAULT) != null;
    }

    private static void removeFaultField(LivingEntity entity) {
        AttributeHelper.removeAttribute(entity, Attributes.MOVEMENT_SPEED, FAULT_FIELD);
    }

    public static boolean isMagiculePoisonEffect(MobEffectInstance effect) {
        return effect != null
                && effect.getEffect().equals(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
    }

    /**
     * True only in mode 0 and for the magicule poison effect; a null effect gives false.
     */
    public static boolean blocksMagiculePoison(ManasSkillInstance skill, LivingEntity entity, MobEffectInstance effect) {
        if (!isBoundaryBreakerInSlot(entity, skill)) {
            return false;
        }
        return isMagiculePoisonEffect(effect);
    }

    public static boolean isMagiculePoisonDamage(DamageSource source) {
        return source.is(TensuraDamageTypes.MAGICULE_POISON);
    }

    public static void applySpatialRuptureOffenseBypass(ManasSkillInstance skill, LivingEntity attacker, DamageSource source) {
        applySpatialRuptureOffenseBypass(attacker, isSpatialRuptureInSlot(attacker, skill), source);
    }

    public static void applySpatialRuptureOffenseBypass(LivingEntity attacker, boolean active, DamageSource source) {
        // Acts only on Tensura damage sources whose causing entity is the slotted attacker itself.
        if (!active || !(source instanceof TensuraDamageSource tensura)) {
            return;
        }
        if (source.getEntity() != attacker) {
            return;
        }
        // Raises the bypass level to at least 2 and never lowers it: 0 becomes 2, 3 stays 3.
        float bypass = Math.max(tensura.tensura$getBarrierBypassLevel(), 2.0F);
        tensura.tensura$setBarrierBypassLevel(bypass);
    }

    public static boolean onTakenSpatialDamage(ManasSkillInstance skill, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        return onTakenSpatialDamage(isSpatialRuptureInSlot(target, skill), target, source, amount);
    }

    /**
     * Inactive or non-spatial damage returns true untouched; severance damage returns false
     * without changing the amount; every other path returns true.
     */
    public static boolean onTakenSpatialDamage(boolean active, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (!active) {
            return true;
        }
        if (!isSpatialDamage(source)) {
            return true;
        }
        if (TensuraDamageHelper.isSeveranceDamage(source, target, true)) {
            return false;
        }
        float before = amount.get();
        // Halving happens before any bypass check, so every spatial hit past the severance test is
        // at least halved.
        amount.set(before * 0.5F);
        // Sources bypassing invulnerability or dimension faults keep the halved amount and skip
        // the fault-field cancellation.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return true;
        }
        if (source.is(TensuraTags.DamageTypes.BYPASS_DIMENSION_FAULT)) {
            return true;
        }
        // Without a fault field of either id the target takes the halved damage.
        if (!hasFaultField(target)) {
            return true;
        }
        // The fault field cancels the remaining damage by spending magicules; any shortfall lets damage through
        float damageCanceled = amount.get();
        double costPer = SpatialDominationSkill.CONFIG.magiculeCostFieldDamage;
        // The cast truncates only the damage to whole points before multiplying by the per-point
        // cost; the call returns how many magicules were missing.
        double lacked = EnergyHelper.isOutOfMagiculeConsuming(target, (int) damageCanceled * costPer);
        if (lacked > 0.0D) {
            // The shortfall converts back to uncancelled damage: 10 damage at cost 2 needs 20, and
            // lacking 6 lets 10 - (10 - 3) = 3 through.
            amount.set(amount.get() - (float) (damageCanceled - lacked / costPer));
        } else {
            // Fully paid cost cancels all remaining damage.
            amount.set(0.0F);
        }
        return true;
    }

    public static boolean isSpatialDamage(DamageSource source) {
        // Tensura's spatial check comes first; otherwise severance is tested against the causing
        // entity, and only when that is not living against the direct entity.
        if (TensuraDamageHelper.isSpatialDamage(source)) {
            return true;
        }
        if (source.getEntity() instanceof LivingEntity attacker) {
            return TensuraDamageHelper.isSeveranceDamage(source, attacker, false);
        }
        if (source.getDirectEntity() instanceof LivingEntity direct) {
            return TensuraDamageHelper.isSeveranceDamage(source, direct, false);
        }
        return false;
    }

    /**
     * Requires the attacker to strike directly rather than through a projectile, with a physical
     * attack and both hands empty.
     */
    public static boolean shouldStripBarrierOnHit(ManasSkillInstance skill, LivingEntity attacker, DamageSource source) {
        return isBoundaryBreakerInSlot(attacker, skill)
                && source.getDirectEntity() == attacker
                && TensuraDamageHelper.isPhysicalAttack(source)
                && attacker.getMainHandItem().isEmpty()
                && attacker.getOffhandItem().isEmpty();
    }

    public static void stripMultilayerBarrier(LivingEntity target, LivingEntity attacker) {
        AttributeInstance barrier = target.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        // A missing barrier attribute or a value of zero or less does nothing, not even the sound.
        if (barrier == null || !(barrier.getValue() > 0.0D)) {
            return;
        }
        // With a null player the break sound is sent to every nearby listener, the attacker
        // included.
        attacker.level().playSound((Player) null, attacker.getX(), attacker.getY(), attacker.getZ(),
                TensuraSoundEvents.BARRIER_BREAK.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        // Removes every modifier on the barrier attribute, whatever added it.
        barrier.removeModifiers();
    }

    /**
     * Unconditional teardown of both modes' modifiers, regardless of slot; a fault field under
     * TENSURA_FAULT is left in place.
     */
    public static void clearAll(LivingEntity entity) {
        AttributeHelper.removeAttribute(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, BREAKER_ATTR);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, BREAKER_ATTR);
        AttributeInstance dodgeNegate = entity.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
        if (dodgeNegate != null) {
            dodgeNegate.removeModifier(BREAKER_DODGE);
        }
        AttributeHelper.removeDominationDegradation(entity, TensuraAttributes.PHYSICAL_RESIST_DEGRADATION);
        AttributeHelper.removeDominationDegradation(entity, NeoNightmareAttributes.SPIRITUAL_RESIST_DEGRADATION);
        removeFaultField(entity);
    }
}
