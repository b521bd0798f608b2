/*
 * Runs the server-side behaviour of a skill whose modes are numbered 5 to 9. Callers pass the
 * skill instance and its owner into the sync, tick and damage hooks, and most hooks first check
 * whether their mode is slotted before acting. Limit Breaker adds two regen-multiplier modifiers
 * and pushes magicules past their maximum. Dimensional Rupture hands spatial effects to
 * BreakerHelper, and Nihility Supply turns spatial damage into nihility and hurts overloaded
 * players. Rapture runs a per-second timer in the instance tag that ends in a cooldown and a
 * debuff window, and clear removes the modifiers, the breaker state and both tag keys together.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.ability.skill.unique.BreakerHelper;
import com.github.ixrotro.trnightmare.compat.SpacetimeManipulationCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.main.ultimates.azathoth.AzathothBarrierHelper;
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

public final class AbaddonHelper {

    /**
     * Mode indices used by the slot, preset and cooldown checks; Rapture's index also keys its own
     * cooldown.
     */
    public static final int MODE_MULTIDIMENSIONAL_BARRIER = 5;
    public static final int MODE_DIMENSIONAL_RUPTURE = 6;
    public static final int MODE_LIMIT_BREAKER = 7;
    public static final int MODE_NIHILITY_SUPPLY = 8;
    public static final int MODE_RAPTURE = 9;

    /**
     * Instance-tag key counting the whole seconds of Rapture paid for so far; absent or 0 means no
     * run is in progress.
     */
    public static final String TAG_RAPTURE_SECONDS = "abaddon_rapture_seconds";
    /**
     * Instance-tag key holding the game time in ticks at which the post-Rapture debuff window
     * ends; 0 or absent means there is no window.
     */
    public static final String TAG_RAPTURE_DEBUFF_UNTIL_GAME_TIME = "abaddon_rapture_debuff_until_tick";

    /**
     * Fixed modifier ids let syncLimitBreaker and clear add and remove exactly these two modifiers
     * without touching others on the same attributes.
     */
    private static final ResourceLocation ABADDON_LIMIT_BREAKER_MP_REGEN = ResourceLocation.fromNamespaceAndPath("trnightmare", "abaddon_limit_breaker_mp_regen");
    private static final ResourceLocation ABADDON_LIMIT_BREAKER_AP_REGEN = ResourceLocation.fromNamespaceAndPath("trnightmare", "abaddon_limit_breaker_ap_regen");

    private AbaddonHelper() {}

    public static NightmareUltSkillConfig.Abaddon cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Abaddon;
    }

    /**
     * Learns the spacetime manipulation skill only when it is registered and the entity lacks it,
     * so repeated calls change nothing.
     */
    public static void grantSpacetimeManipulationOnly(LivingEntity entity) {
        ManasSkill manip = SkillAPI.getSkillRegistry().get(SpacetimeManipulationCompat.SPACETIME_MANIPULATION_ID);
        if (manip == null) {
            return;
        }
        if (SkillAPI.getSkillsFrom(entity).getSkill(manip).isEmpty()) {
            SkillHelper.learnSkill(entity, manip);
        }
    }

    /**
     * Negative mastery makes the mode count as absent from the active preset, whatever the ability
     * storage says.
     */
    public static boolean isModeInActivePreset(LivingEntity entity, ManasSkillInstance instance, int mode) {
        if (instance.getMastery() < 0.0D) {
            return false;
        }
        IAbility ability = TensuraStorages.getAbilityFrom(entity);
        return ability != null && ability.isAbilityInActivePreset(instance.getSkill(), mode);
    }

    public static boolean isDimensionalRuptureInSlot(LivingEntity entity, ManasSkillInstance instance) {
        return isModeInSlot(entity, instance, MODE_DIMENSIONAL_RUPTURE);
    }

    public static boolean isLimitBreakerInSlot(LivingEntity entity, ManasSkillInstance instance) {
        return isModeInSlot(entity, instance, MODE_LIMIT_BREAKER);
    }

    /**
     * Nihility Supply also requires the skill to be mastered, so an unmastered holder gets neither
     * the overload damage nor the nihility gain.
     */
    public static boolean isNihilitySupplyInSlot(LivingEntity entity, ManasSkillInstance instance) {
        return instance != null && instance.isMastered(entity) && isModeInSlot(entity, instance, MODE_NIHILITY_SUPPLY);
    }

    /**
     * Shared slot check. A null instance, skill or entity, or a skill that is not a TensuraSkill,
     * all answer false instead of throwing.
     */
    private static boolean isModeInSlot(LivingEntity entity, ManasSkillInstance instance, int mode) {
        if (instance == null || instance.getSkill() == null || entity == null) {
            return false;
        }
        if (!(instance.getSkill() instanceof TensuraSkill skill)) {
            return false;
        }
        return skill.isInSlot(entity, instance, mode);
    }

    /**
     * Rapture counts as slotted only while its own cooldown is not running, so tickRapture drops
     * its second counter for the whole cooldown.
     */
    public static boolean isRaptureInSlot(LivingEntity entity, ManasSkillInstance instance) {
        return isModeInSlot(entity, instance, MODE_RAPTURE) && !instance.onCoolDown(MODE_RAPTURE);
    }

    /**
     * Brings Limit Breaker state in line with the slot on each call, removing both modifiers when
     * it is unslotted and re-adding them when it is slotted. The combat bypass stays on while
     * Dimensional Rupture is still slotted.
     */
    public static void syncLimitBreaker(ManasSkillInstance instance, LivingEntity entity) {
        boolean limit = isLimitBreakerInSlot(entity, instance);
        if (!limit) {
            AttributeHelper.removeAttribute(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, ABADDON_LIMIT_BREAKER_MP_REGEN);
            AttributeHelper.removeAttribute(entity, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, ABADDON_LIMIT_BREAKER_AP_REGEN);
            if (!isDimensionalRuptureInSlot(entity, instance)) {
                BreakerHelper.syncCombatBypass(entity, false);
            }
            return;
        }
        // The config holds total multipliers, so 1 is subtracted for ADD_MULTIPLIED_TOTAL. For
        // example, a setting of 3.0 adds +2.0 and triples regen, while settings below 1 clamp to 0
        // and never lower regen.
        double mpMult = Math.max(0.0D, cfg().limitBreakerMpRegenMulti - 1.0D);
        double apMult = Math.max(0.0D, cfg().limitBreakerApRegenMulti - 1.0D);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, ABADDON_LIMIT_BREAKER_MP_REGEN, mpMult, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, ABADDON_LIMIT_BREAKER_AP_REGEN, apMult, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        BreakerHelper.syncCombatBypass(entity, true);
        // Overflow growth runs once per syncLimitBreaker call while Limit Breaker is slotted.
        tickMpOverflow(entity);
    }

    // Above the overflow threshold magicules keep growing past the normal maximum, up to the configured cap.
    private static void tickMpOverflow(LivingEntity entity) {
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        double max = EnergyHelper.getMaxMagicule(entity);
        // A non-positive maximum would make both the cap and the threshold zero, so magicules are
        // left untouched.
        if (max <= 0.0D) {
            return;
        }
        double cur = ex.getMagicule();
        double cap = max * cfg().limitBreakerMpCapMultiplier;
        // Example: with max 1000, threshold 0.9, rate 0.05 and cap multiplier 2, a value of 950
        // gains 50 to reach 1000, and 1980 is clamped at 2000. Below 900, only a value already
        // above the cap is trimmed back to it.
        if (cur >= max * cfg().limitBreakerOverflowThreshold) {
            double gain = max * cfg().limitBreakerOverflowRatePerSecond;
            ex.setMagicule(Math.min(cap, cur + gain));
            ex.markDirty();
        } else if (cur > cap) {
            ex.setMagicule(cap);
            ex.markDirty();
        }
    }

    /**
     * Switches BreakerHelper's spatial rupture fault field to match whether Dimensional Rupture is
     * slotted, so it must be called repeatedly to follow slot changes.
     */
    public static void syncDimensionalRupture(ManasSkillInstance instance, LivingEntity entity) {
        BreakerHelper.syncSpatialRuptureFaultField(entity, isDimensionalRuptureInSlot(entity, instance));
    }

    public static void tickNihilitySupply(ManasSkillInstance instance, LivingEntity entity) {
        if (!isNihilitySupplyInSlot(entity, instance)) {
            return;
        }
        double nih = NihilityHelper.get(entity);
        // Only players take the overload damage; other holders can stay above the threshold
        // without harm. Each call applies one flat void hit with no attacker entity.
        if (nih > cfg().nihilityOverloadThreshold && entity instanceof Player) {
            entity.hurt(VoidDamageHelper.voidSource(entity, null), (float) cfg().nihilityVoidPerSecond);
        }
    }

    /**
     * Rapture pays nihility once every 20 ticks of the entity's tickCount and counts paid seconds
     * in the tag. Leaving the slot, or going on cooldown, drops the count. A failed payment skips
     * that second without resetting it.
     */
    public static void tickRapture(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!isRaptureInSlot(entity, instance)) {
            if (tag.getInt(TAG_RAPTURE_SECONDS) != 0) {
                tag.remove(TAG_RAPTURE_SECONDS);
                instance.markDirty();
            }
            return;
        }
        if (entity.tickCount % 20 != 0) {
            return;
        }
        if (!NihilityHelper.tryConsume(entity, cfg().raptureNihilityDrainPerSecond)) {
            return;
        }
        int elapsed = tag.getInt(TAG_RAPTURE_SECONDS) + 1;
        // Example: with a duration of 10, the tenth paid second resets the count to 0, opens the
        // debuff window, starts the cooldown and debuffs the user itself. Nearby foes get no aura
        // on that second.
        if (elapsed >= cfg().raptureDurationSeconds) {
            tag.putInt(TAG_RAPTURE_SECONDS, 0);
            // The 20L factor keeps the seconds-to-ticks conversion in long arithmetic before it is
            // added to the game time.
            tag.putLong(TAG_RAPTURE_DEBUFF_UNTIL_GAME_TIME, entity.level().getGameTime() + cfg().raptureDebuffDurationSeconds * 20L);
            instance.setCoolDown(cfg().raptureSkillCooldownSeconds, MODE_RAPTURE);
            instance.markDirty();
            applyDragonDebuffs(entity);
            return;
        }
        tag.putInt(TAG_RAPTURE_SECONDS, elapsed);
        instance.markDirty();
        // Each paid second that does not end the run debuffs the non-allied living entities in the
        // inflated bounding box; the filter excludes the user.
        if (entity.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.PORTAL, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ(), 8, 0.4D, 0.6D, 0.4D, 0.02D);
            double radius = cfg().raptureAuraRadius;
            for (LivingEntity other : sl.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(radius), e -> e != entity && e.isAlive() && !e.isAlliedTo(entity))) {
                applyDragonDebuffs(other);
            }
        }
    }

    /**
     * Re-applies the debuffs on each call with the ticks left until the stored end time, so
     * removed effects come back until then. Example: an end time of 1200 at game time 1100 gives
     * 100 ticks. Once the end time is reached, the key is removed.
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
        applyDragonDebuffs(entity, (int) (until - entity.level().getGameTime()));
    }

    /**
     * The default duration converts configured seconds to ticks, so 15 seconds gives 300 ticks.
     */
    private static void applyDragonDebuffs(LivingEntity entity) {
        applyDragonDebuffs(entity, cfg().raptureDebuffDurationSeconds * 20);
    }

    /**
     * All three effects use amplifier 1 (level II) and hide particles; the two Tensura effects are
     * also flagged ambient.
     */
    private static void applyDragonDebuffs(LivingEntity entity, int ticks) {
        entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 1, false, false, true));
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), ticks, 1, true, false, true));
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), ticks, 1, true, false, true));
    }

    /**
     * The first matching check decides the result. Magicule poison damage gets false while Limit
     * Breaker is slotted. With Dimensional Rupture slotted, BreakerHelper decides the result and
     * any change to amount. All other damage gets true.
     */
    public static boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (BreakerHelper.isMagiculePoisonDamage(source) && isLimitBreakerInSlot(entity, instance)) {
            return false;
        }
        if (isDimensionalRuptureInSlot(entity, instance)) {
            return BreakerHelper.onTakenSpatialDamage(isDimensionalRuptureInSlot(entity, instance), entity, source, amount);
        }
        return true;
    }

    /**
     * While Dimensional Rupture is slotted, the severance blade effect is stripped on every call.
     */
    public static void tickDimensionalRuptureSeverance(LivingEntity entity, ManasSkillInstance instance) {
        if (!isDimensionalRuptureInSlot(entity, instance)) {
            return;
        }
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SEVERANCE_BLADE));
    }

    /**
     * Converts dealt spatial damage into nihility at one point per nihilityPerSpatialDamage of
     * damage; with a rate of 50, a hit of 200 adds 4. Damage with neither a causing nor a direct
     * entity is ignored. A non-positive rate turns the gain off and also keeps the division from
     * running.
     */
    public static void onSpatialDamageDealt(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float dealt) {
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
        if (per <= 0.0D) {
            return;
        }
        NihilityHelper.add(entity, dealt / per);
    }

    /**
     * The barrier mode reuses the Azathoth barrier toggle for this instance.
     */
    public static void toggleBarrier(ManasSkillInstance instance, LivingEntity entity) {
        AzathothBarrierHelper.toggle(instance, entity);
    }

    /**
     * Answers true only for magicule poison effects, and only while Limit Breaker is slotted.
     */
    public static boolean blocksMagiculePoison(LivingEntity entity, ManasSkillInstance instance, MobEffectInstance effect) {
        if (!isLimitBreakerInSlot(entity, instance)) {
            return false;
        }
        return BreakerHelper.isMagiculePoisonEffect(effect);
    }

    /**
     * Removes BreakerHelper state, both regen modifiers and both Rapture tag keys, whichever modes
     * are slotted.
     */
    public static void clear(ManasSkillInstance instance, LivingEntity entity) {
        BreakerHelper.clearAll(entity);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, ABADDON_LIMIT_BREAKER_MP_REGEN);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, ABADDON_LIMIT_BREAKER_AP_REGEN);
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(TAG_RAPTURE_SECONDS);
        tag.remove(TAG_RAPTURE_DEBUFF_UNTIL_GAME_TIME);
    }
}
