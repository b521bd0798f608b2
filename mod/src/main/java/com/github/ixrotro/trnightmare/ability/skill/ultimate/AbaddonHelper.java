/*
 * Static helpers for a skill with six modes, indexed 0 to 5, where each mode's effect runs only
 * while that mode is in the entity's slot. The sync and tick methods are meant to be called
 * repeatedly, and every per-second config rate is multiplied by SKILL_TICK_SECONDS, as if each
 * call covers that many seconds. Persistent state lives in two places: two regen attribute
 * modifiers under fixed ids, and two keys in the instance tag that hold the Rapture progress
 * counter and the game time at which the post-Rapture debuff window ends. clear undoes the
 * modifiers, the tag keys and BreakerHelper's state in one call.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.skill.unique.BreakerHelper;
import com.github.ixrotro.trnightmare.compat.SpacetimeManipulationCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.util.NihilityHelper;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

/**
 * Mode helpers for the Abaddon ultimate skill.
 */
public final class AbaddonHelper {

    /**
     * Mode indexes passed to the preset and slot checks; MODE_COUNT is one past the last index.
     */
    public static final int MODE_BULLET_BREAK_STORM = 0;
    public static final int MODE_LIMITLESS_WORLD = 1;
    public static final int MODE_DIMENSIONAL_RUPTURE = 2;
    public static final int MODE_LIMIT_BREAKER = 3;
    public static final int MODE_NIHILITY_SUPPLY = 4;
    public static final int MODE_RAPTURE = 5;
    public static final int MODE_COUNT = 6;

    public static final String TAG_RAPTURE_SECONDS = "abaddon_rapture_seconds";
    /**
     * Holds an absolute game time in ticks, not a duration; a missing key reads as 0, which
     * tickRaptureDebuffWindow treats as no window.
     */
    public static final String TAG_RAPTURE_DEBUFF_UNTIL_GAME_TIME = "abaddon_rapture_debuff_until_tick";

    /**
     * Seconds each tick call stands for; drains, gains and the Rapture counter all advance by this
     * amount per call.
     */
    private static final int SKILL_TICK_SECONDS = 5;

    /**
     * Fixed ids let removeAttribute and clear find the exact modifiers that syncLimitBreaker
     * added.
     */
    private static final ResourceLocation ABADDON_LIMIT_BREAKER_MP_REGEN =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "abaddon_limit_breaker_mp_regen");
    private static final ResourceLocation ABADDON_LIMIT_BREAKER_AP_REGEN =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "abaddon_limit_breaker_ap_regen");

    private AbaddonHelper() {
    }

    /**
     * Looks the config up on every call instead of keeping a copy here.
     */
    public static NightmareUltSkillConfig.Abaddon cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Abaddon;
    }

    /**
     * Does nothing if the skill is not registered or the entity already has it, so repeated calls
     * learn it at most once.
     */
    public static void grantSpacetimeManipulationOnly(LivingEntity entity) {
        ManasSkill manip = SkillAPI.getSkillRegistry().get(SpacetimeManipulationCompat.SPACETIME_MANIPULATION_ID);
        if (manip == null || SkillAPI.getSkillsFrom(entity).getSkill(manip).isPresent()) {
            return;
        }
        SkillHelper.learnSkill(entity, manip);
    }

    /**
     * A negative mastery value, or an entity with no ability storage, counts as not in the preset.
     */
    public static boolean isModeInActivePreset(LivingEntity entity, ManasSkillInstance instance, int mode) {
        if (instance.getMastery() < 0) {
            return false;
        }
        IAbility ability = TensuraStorages.getAbilityFrom(entity);
        return ability != null
                && ability.isAbilityInActivePreset(instance.getSkill(), mode);
    }

    public static boolean isDimensionalRuptureInSlot(LivingEntity entity, ManasSkillInstance instance) {
        return isModeInSlot(entity, instance, MODE_DIMENSIONAL_RUPTURE);
    }

    public static boolean isLimitBreakerInSlot(LivingEntity entity, ManasSkillInstance instance) {
        return isModeInSlot(entity, instance, MODE_LIMIT_BREAKER);
    }

    /**
     * Unlike the other slot checks, this mode also requires the instance to be mastered.
     */
    public static boolean isNihilitySupplyInSlot(LivingEntity entity, ManasSkillInstance instance) {
        return instance != null && instance.isMastered(entity)
                && isModeInSlot(entity, instance, MODE_NIHILITY_SUPPLY);
    }

    /**
     * Null arguments and skills that are not TensuraSkill give false instead of throwing.
     */
    private static boolean isModeInSlot(LivingEntity entity, ManasSkillInstance instance, int mode) {
        if (instance == null || instance.getSkill() == null || entity == null) {
            return false;
        }
        if (instance.getSkill() instanceof TensuraSkill skill) {
            return skill.isInSlot(entity, instance, mode);
        }
        return false;
    }

    /**
     * Also false while the instance reports a cooldown, and tickRapture sets that cooldown with
     * the same second argument, so Rapture switches off after each full run.
     */
    public static boolean isRaptureInSlot(LivingEntity entity, ManasSkillInstance instance) {
        return isModeInSlot(entity, instance, MODE_RAPTURE)
                && !instance.onCoolDown(SKILL_TICK_SECONDS);
    }

    /**
     * Out of slot, the modifiers are removed and the combat bypass follows the Rapture slot alone.
     * In slot, the bypass is forced on and magicule overflow runs.
     */
    public static void syncLimitBreaker(ManasSkillInstance instance, LivingEntity entity) {
        boolean limit = isLimitBreakerInSlot(entity, instance);
        if (!limit) {
            AttributeHelper.removeAttribute(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                    ABADDON_LIMIT_BREAKER_MP_REGEN);
            AttributeHelper.removeAttribute(entity, TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                    ABADDON_LIMIT_BREAKER_AP_REGEN);
            BreakerHelper.syncCombatBypass(entity, isRaptureInSlot(entity, instance));
            return;
        }
        // ADD_MULTIPLIED_TOTAL scales the value by (1 + amount), so 1 is subtracted: a config of
        // 3.0 gives 2.0, or triple regen. The clamp at 0 keeps configs below 1 from lowering
        // regen.
        double mpMult = Math.max(0.0D, cfg().limitBreakerMpRegenMulti - 1.0D);
        double apMult = Math.max(0.0D, cfg().limitBreakerApRegenMulti - 1.0D);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                ABADDON_LIMIT_BREAKER_MP_REGEN, mpMult, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                ABADDON_LIMIT_BREAKER_AP_REGEN, apMult, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        BreakerHelper.syncCombatBypass(entity, true);
        tickMpOverflow(entity);
    }

    /**
     * Above the threshold, magicule grows past max toward cap. With max 1000, threshold 0.9, rate
     * 0.02 and cap multiplier 2, a current value of 950 gains 1000*0.02*5 = 100, reaching 1050.
     * Both branches pull a value above cap down to cap.
     */
    private static void tickMpOverflow(LivingEntity entity) {
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        double max = EnergyHelper.getMaxMagicule(entity);
        // A zero or negative max would make the threshold and cap meaningless, so the method stops
        // here.
        if (max <= 0.0D) {
            return;
        }
        double cur = ex.getMagicule();
        double cap = max * cfg().limitBreakerMpCapMultiplier;
        if (cur >= max * cfg().limitBreakerOverflowThreshold) {
            double gain = max * cfg().limitBreakerOverflowRatePerSecond * SKILL_TICK_SECONDS;
            ex.setMagicule(Math.min(cap, cur + gain));
            ex.markDirty();
        } else if (cur > cap) {
            ex.setMagicule(cap);
            ex.markDirty();
        }
    }

    /**
     * Called on every sync, so the fault field is switched off as soon as the mode leaves the
     * slot.
     */
    public static void syncDimensionalRupture(ManasSkillInstance instance, LivingEntity entity) {
        BreakerHelper.syncSpatialRuptureFaultField(entity, isDimensionalRuptureInSlot(entity, instance));
    }

    public static void tickNihilitySupply(ManasSkillInstance instance, LivingEntity entity) {
        if (!isNihilitySupplyInSlot(entity, instance)) {
            return;
        }
        double nih = NihilityHelper.get(entity);
        // Only players take the overload damage; other entities keep any amount of nihility
        // without harm.
        if (nih > cfg().nihilityOverloadThreshold && entity instanceof Player) {
            entity.hurt(VoidDamageHelper.voidSource(entity, null),
                    (float) (cfg().nihilityVoidPerSecond * SKILL_TICK_SECONDS));
        }
    }

    /**
     * Advances a counter stored in the tag by SKILL_TICK_SECONDS on each paid call. If nihility
     * cannot be paid, the counter stays where it is. With a duration of 30, calls store 5 through
     * 25, and the sixth call reaches 30. That call still pays, then ends the run: it resets the
     * counter, opens the debuff window, starts the cooldown and debuffs the user.
     */
    public static void tickRapture(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!isRaptureInSlot(entity, instance)) {
            // Writes and marks dirty only when there is progress to clear, so idle calls leave the
            // instance untouched.
            if (tag.getInt(TAG_RAPTURE_SECONDS) != 0) {
                tag.remove(TAG_RAPTURE_SECONDS);
                instance.markDirty();
            }
            return;
        }
        if (!NihilityHelper.tryConsume(entity, cfg().raptureNihilityDrainPerSecond * SKILL_TICK_SECONDS)) {
            return;
        }
        int elapsed = tag.getInt(TAG_RAPTURE_SECONDS) + SKILL_TICK_SECONDS;
        if (elapsed >= cfg().raptureDurationSeconds) {
            tag.putInt(TAG_RAPTURE_SECONDS, 0);
            tag.putLong(TAG_RAPTURE_DEBUFF_UNTIL_GAME_TIME,
                    entity.level().getGameTime() + cfg().raptureDebuffDurationSeconds * 20L);
            instance.setCoolDown(cfg().raptureSkillCooldownSeconds, SKILL_TICK_SECONDS);
            instance.markDirty();
            applyDragonDebuffs(entity);
            return;
        }
        tag.putInt(TAG_RAPTURE_SECONDS, elapsed);
        instance.markDirty();

        // Particles and the aura debuff run only on a server level. They hit living entities
        // within the radius that are not the user and not allied to it.
        if (entity.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.PORTAL,
                    entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ(),
                    8, 0.4D, 0.6D, 0.4D, 0.02D);
            double radius = cfg().raptureAuraRadius;
            List<LivingEntity> victims = sl.getEntitiesOfClass(
                    LivingEntity.class,
                    entity.getBoundingBox().inflate(radius),
                    e -> e != entity && e.isAlive() && !e.isAlliedTo(entity)
            );
            for (LivingEntity other : victims) {
                applyDragonDebuffs(other);
            }
        }
    }

    /**
     * Keeps the user debuffed until the stored game time, then removes the key so later calls
     * return early.
     */
    public static void tickRaptureDebuffWindow(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        long until = tag.getLong(TAG_RAPTURE_DEBUFF_UNTIL_GAME_TIME);
        if (until <= 0L) {
            return;
        }
        if (entity.level().getGameTime() >= until) {
            tag.remove(TAG_RAPTURE_DEBUFF_UNTIL_GAME_TIME);
            instance.markDirty();
            return;
        }
        // Each call inside the window renews the effects for what is left of the window only.
        applyDragonDebuffs(entity, (int) (until - entity.level().getGameTime()));
    }

    /**
     * Default length is the full debuff duration converted from seconds to ticks.
     */
    private static void applyDragonDebuffs(LivingEntity entity) {
        applyDragonDebuffs(entity, cfg().raptureDebuffDurationSeconds * 20);
    }

    /**
     * Every effect gets amplifier 1, which is level II, with particles hidden and icon shown.
     * Weakness is not flagged ambient, but fragility and paralysis are.
     */
    private static void applyDragonDebuffs(LivingEntity entity, int ticks) {
        entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 1, false, false, true));
        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), ticks, 1, true, false, true));
        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), ticks, 1, true, false, true));
    }

    /**
     * Returns false for magicule-poison damage while Limit Breaker is in slot. Otherwise, while
     * Dimensional Rupture is in slot, the result comes from BreakerHelper. All other damage
     * returns true.
     */
    public static boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity,
                                        DamageSource source, Changeable<Float> amount) {
        if (BreakerHelper.isMagiculePoisonDamage(source) && isLimitBreakerInSlot(entity, instance)) {
            return false;
        }
        if (isDimensionalRuptureInSlot(entity, instance)) {
            return BreakerHelper.onTakenSpatialDamage(
                    isDimensionalRuptureInSlot(entity, instance),
                    entity,
                    source,
                    amount);
        }
        return true;
    }

    /**
     * Strips the severance blade effect on each call while Dimensional Rupture is in slot.
     */
    public static void tickDimensionalRuptureSeverance(LivingEntity entity, ManasSkillInstance instance) {
        if (!isDimensionalRuptureInSlot(entity, instance)) {
            return;
        }
        entity.removeEffect(
                TensuraMobEffects.getReference(TensuraMobEffects.SEVERANCE_BLADE));
    }

    /**
     * Nihility gained is dealt / per; for example, 50 spatial damage with per = 10 adds 5. Damage
     * with neither a causing nor a direct entity gives nothing.
     */
    public static void onSpatialDamageDealt(ManasSkillInstance instance, LivingEntity entity,
                                          DamageSource source, float dealt) {
        if (!isNihilitySupplyInSlot(entity, instance) || dealt <= 0.0F) {
            return;
        }
        if (source.getEntity() == null && source.getDirectEntity() == null) {
            return;
        }
        if (!BreakerHelper.isSpatialDamage(source)) {
            return;
        }
        double per = cfg().nihilityPerSpatialDamage;
        // A zero or negative rate would make the division meaningless, so no nihility is added.
        if (per <= 0.0D) {
            return;
        }
        NihilityHelper.add(entity, dealt / per);
    }

    /**
     * True only when Limit Breaker is in slot and the effect is a magicule-poison effect.
     */
    public static boolean blocksMagiculePoison(LivingEntity entity, ManasSkillInstance instance,
                                              MobEffectInstance effect) {
        if (!isLimitBreakerInSlot(entity, instance)) {
            return false;
        }
        return BreakerHelper.isMagiculePoisonEffect(effect);
    }

    /**
     * Tears down all mode state no matter which modes are in slot, including an active Rapture
     * counter and debuff window.
     */
    public static void clear(ManasSkillInstance instance, LivingEntity entity) {
        BreakerHelper.clearAll(entity);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                ABADDON_LIMIT_BREAKER_MP_REGEN);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                ABADDON_LIMIT_BREAKER_AP_REGEN);
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(TAG_RAPTURE_SECONDS);
        tag.remove(TAG_RAPTURE_DEBUFF_UNTIL_GAME_TIME);
    }
}
