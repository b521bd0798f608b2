/*
 * Runs the server-side work of two skill abilities: a held drain that pulses debuffs and EP loss
 * onto targets, and a pressed "fox" action that either takes a target's main-hand item or rolls to
 * take an organ with a lasting effect. Per-skill state lives in the skill instance's NBT tag: fox
 * kind, burden stacks, overuse, the pending organ target, and several last-tick stamps. Low-health
 * tracking uses the entity's persistent data instead. tickDecay and trackLowHealthSurvival are
 * driven by repeated calls, physicalHeld by each held tick, and foxPressed by a press. For server
 * players, foxPressed only opens a menu, and chooseOrgan completes the steal after checking the
 * target id and tick that openOrganMenu stored. Success chances come from an EP ratio scaled by
 * the HuntProfile passed in.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.snatch;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.SoulAllies;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrebesSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEntityTypeTags;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.SnatchOrganOpenPacket;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.enchantment.TensuraEnchantments;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Shared logic for Snatch's Physical Hunt and Fox Hunt. */
public final class SnatchHunts {

    /**
     * Values stored under TAG_FOX_KIND. foxKind clamps whatever is stored into this 0..1 range, so
     * an odd stored value still reads as one of the two kinds.
     */
    public static final int FOX_ORGAN = 0;
    public static final int FOX_ITEM = 1;

    /**
     * Keys in the skill instance's own tag. The last-tick stamps read as 0 when absent, so the
     * first comparison against game time usually passes at once.
     */
    private static final String TAG_FOX_KIND = "snatch_fox_kind";
    private static final String TAG_BURDEN_STACKS = "snatch_burden_stacks";
    private static final String TAG_LAST_BURDEN_TICK = "snatch_last_burden_tick";
    private static final String TAG_LAST_BURDEN_DECAY_TICK = "snatch_last_burden_decay_tick";
    private static final String TAG_OVERUSE = "snatch_overuse";
    private static final String TAG_LAST_OVERUSE_DECAY_TICK = "snatch_last_overuse_decay_tick";
    private static final String TAG_LAST_MILD_CHECK_TICK = "snatch_last_mild_check_tick";
    private static final String TAG_PENDING_TARGET = "snatch_pending_target";
    private static final String TAG_PENDING_TICK = "snatch_pending_tick";
    private static final String TAG_LAST_SURVIVAL_TICK = "snatch_last_survival_tick";
    /**
     * Unlike the keys above, this one is written to the entity's persistent data rather than to
     * the skill instance tag.
     */
    private static final String KEY_LOW_HEALTH_SINCE = "trnightmare_snatch_low_health_since";

    private SnatchHunts() {}

    /**
     * Never returns null: if the registry has no config, or its Snatch section is null, a freshly
     * built default section is returned instead.
     */
    public static NightmareUniqueSkillConfig.Snatch cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return root != null && root.Snatch != null ? root.Snatch : new NightmareUniqueSkillConfig.Snatch();
    }

    // Fox Hunt mode

    public static int foxKind(ManasSkillInstance instance) {
        // A missing key reads as 0, which is FOX_ORGAN. A stored 5 would clamp to 1 (FOX_ITEM),
        // and a stored -2 would clamp to 0.
        return Mth.clamp(instance.getOrCreateTag().getInt(TAG_FOX_KIND), FOX_ORGAN, FOX_ITEM);
    }

    public static Component foxKindName(int kind) {
        return Component.translatable(kind == FOX_ITEM
                ? "trnightmare.skill.mode.snatch.fox_hunt_item"
                : "trnightmare.skill.mode.snatch.fox_hunt_organ");
    }

    /** Toggles the Fox Hunt kind on scroll. */
    public static void scrollFoxKind(ManasSkillInstance instance, LivingEntity entity, double delta) {
        // Only the delta's zero-ness matters. Any scroll in either direction flips between the two
        // kinds, so there is no ordering to step through.
        if (delta == 0D) {
            return;
        }
        int next = foxKind(instance) == FOX_ORGAN ? FOX_ITEM : FOX_ORGAN;
        instance.getOrCreateTag().putInt(TAG_FOX_KIND, next);
        // The tag was edited in place, so the instance is flagged as changed before the player
        // gets the action-bar notice.
        instance.markDirty();

        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.snatch.fox_hunt_switched", foxKindName(next)
            ).withStyle(net.minecraft.ChatFormatting.GOLD), true);
        }
    }

    // Decay of burden stacks and overuse over time.

    public static void tickDecay(ManasSkillInstance instance, LivingEntity entity, NightmareUniqueSkillConfig.Snatch c) {
        // Decay runs only on the logical server, matching where stacks and overuse are written.
        if (entity.level().isClientSide()) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        long gameTime = entity.level().getGameTime();

        // Burden stacks decay in whole steps, one per interval. Overuse further down decays
        // continuously per second instead.
        int stacks = tag.getInt(TAG_BURDEN_STACKS);
        if (stacks > 0) {
            // The interval is floored at 1 so a zero or negative config cannot cause a division by
            // zero in the step count.
            int interval = Math.max(1, c.burdenDecayIntervalTicks);
            long last = tag.getLong(TAG_LAST_BURDEN_DECAY_TICK);
            if (gameTime - last >= interval) {
                // This catches up on missed intervals in one call. With an interval of 40 and 130
                // ticks since the last stamp, 3 stacks are removed, and 2 stacks would clamp to 0.
                // The stamp is reset to now, so the 10-tick remainder is not carried over.
                long steps = Math.max(1L, (gameTime - last) / interval);
                tag.putInt(TAG_BURDEN_STACKS, (int) Math.max(0L, stacks - steps));
                tag.putLong(TAG_LAST_BURDEN_DECAY_TICK, gameTime);
                instance.markDirty();
            }
        }

        // Overuse falls linearly with elapsed time. At 1.5 per second, 50 elapsed ticks remove 1.5
        // × 2.5 = 3.75, and the result is clamped at 0.
        double overuse = tag.getDouble(TAG_OVERUSE);
        if (overuse > 0D) {
            long elapsed = gameTime - tag.getLong(TAG_LAST_OVERUSE_DECAY_TICK);
            // Nothing is subtracted until at least one second (20 ticks) has passed since the
            // stamp, which addOveruse sets when overuse starts from zero.
            if (elapsed >= 20L) {
                double decayed = Math.max(0D, c.burdenOveruseDecayPerSecond) * (elapsed / 20D);
                tag.putDouble(TAG_OVERUSE, Math.max(0D, overuse - decayed));
                tag.putLong(TAG_LAST_OVERUSE_DECAY_TICK, gameTime);
            }
        }
    }

    /** Counts each sustained low-health stretch once, gated by a cooldown. */
    public static void trackLowHealthSurvival(ManasSkillInstance instance, LivingEntity entity) {
        // Only living players on the server are tracked.
        if (!(entity instanceof Player) || entity.level().isClientSide() || !entity.isAlive()) {
            return;
        }
        NightmareUltSkillConfig.Trebes t = TrebesSkill.cfg();
        CompoundTag data = entity.getPersistentData();
        long gameTime = entity.level().getGameTime();

        // Tracking has two phases. A call with health below the threshold stamps the start tick.
        // While the stamp exists, each call only checks elapsed time, and health is not re-read.
        // So a stretch counts once the duration passes, even if health has recovered in between.
        if (data.contains(KEY_LOW_HEALTH_SINCE)) {
            long since = data.getLong(KEY_LOW_HEALTH_SINCE);
            // Seconds are converted to ticks with a minimum of one second. A setting of 10 means
            // 200 ticks after the stamp.
            if (gameTime - since >= Math.max(1, t.lowHealthSurviveSeconds) * 20L) {
                // The stamp is cleared whether or not the cooldown lets this stretch count. The
                // next low-health call then starts a fresh stretch.
                data.remove(KEY_LOW_HEALTH_SINCE);
                CompoundTag tag = instance.getOrCreateTag();
                // The first survival always counts. Later ones count only when the cooldown,
                // converted to ticks and floored at 0, has passed since the last counted one.
                if (!tag.contains(TAG_LAST_SURVIVAL_TICK)
                        || gameTime - tag.getLong(TAG_LAST_SURVIVAL_TICK)
                        >= Math.max(0, t.lowHealthCountCooldownSeconds) * 20L) {
                    tag.putLong(TAG_LAST_SURVIVAL_TICK, gameTime);
                    LevelFiveProgress.add(entity, "trnightmare_snatch_low_health_survived", 1);
                }
            }
            return;
        }

        // Example: with 20 max health and a fraction of 0.3, health below 6 starts a stretch.
        if (entity.getHealth() < entity.getMaxHealth() * t.lowHealthFraction) {
            data.putLong(KEY_LOW_HEALTH_SINCE, gameTime);
        }
    }

    // Physical Hunt

    public static boolean physicalHeld(ManasSkillInstance instance, LivingEntity entity, int useTicks, HuntProfile p) {
        // Every path returns true. On the client nothing else happens; pulses, buffs and burden
        // are all handled server-side.
        if (entity.level().isClientSide()) {
            return true;
        }
        NightmareUniqueSkillConfig.Snatch c = p.cfg();
        // The mild aftereffect is checked on every held tick, before the pulse gate, and has its
        // own throttle in applyMildAftereffect.
        if (p.burden() == HuntProfile.Burden.MILD) {
            applyMildAftereffect(instance, entity, c);
        }

        // Pulses fire whenever useTicks is a multiple of the interval (floored at 1). An interval
        // of 10 pulses at ticks 0, 10, 20 and so on.
        int interval = Math.max(1, c.physicalPulseTicks);
        if (useTicks % interval != 0) {
            return true;
        }
        // Sneaking hits every valid enemy in range with line of sight. Otherwise only the single
        // entity being looked at is hit, or no entity.
        List<LivingEntity> targets = entity.isShiftKeyDown()
                ? enemiesAround(entity, p.physicalRange())
                : lookedAtEnemy(entity, p.physicalRange());
        if (targets.isEmpty()) {
            return true;
        }

        // Self EP is floored at 1 so the comparison still scales when the user has no EP.
        double selfEp = Math.max(1D, TensuraEPCapability.getEP(entity));
        boolean overMultiplier = false;
        for (LivingEntity target : targets) {
            // The flag becomes true if any target reaches the threshold. With 1000 self EP and a
            // multiplier of 2, a single target at 2000 EP or more sets it.
            overMultiplier |= TensuraEPCapability.getEP(target)
                    >= selfEp * c.burdenTargetEpMultiplier;
            physicalPulse(instance, entity, target, useTicks, p);
        }

        // Mastery is granted on every third pulse, and never at useTicks 0. With an interval of 10
        // it is granted at 30, 60, 90 and so on.
        if (useTicks > 0 && useTicks % (interval * 3) == 0) {
            addMastery(instance, entity);
        }
        // NONE accrues nothing. MILD accrues overuse, which feeds the mild aftereffect check, but
        // never adds burden stacks. FULL accrues overuse and may also apply burden.
        if (p.burden() != HuntProfile.Burden.NONE) {
            double overuse = addOveruse(instance, entity, interval);
            if (p.burden() == HuntProfile.Burden.FULL) {
                // Each pulse adds its interval in ticks to overuse, so the threshold is in ticks
                // of held use. A threshold of 200 with 10-tick pulses is reached on the 20th
                // pulse, assuming none has decayed in between.
                applyPhysicalBurden(instance, entity,
                        overuse >= c.burdenOveruseThresholdTicks,
                        overMultiplier, c);
            }
        }
        return true;
    }

    /**
     * Adds one pulse's length to overuse and returns the new total. When overuse was zero, the
     * decay stamp is first moved to now. Without this, tickDecay would measure from an old stamp
     * and wipe the fresh overuse at once.
     */
    private static double addOveruse(
            ManasSkillInstance instance,
            LivingEntity entity,
            double pulseTicks
    ) {
        CompoundTag tag = instance.getOrCreateTag();
        double before = tag.getDouble(TAG_OVERUSE);
        if (before <= 0D) {
            tag.putLong(TAG_LAST_OVERUSE_DECAY_TICK, entity.level().getGameTime());
        }
        double overuse = before + pulseTicks;
        tag.putDouble(TAG_OVERUSE, overuse);
        return overuse;
    }

    private static void physicalPulse(
            ManasSkillInstance instance,
            LivingEntity entity,
            LivingEntity target,
            int useTicks,
            HuntProfile p
    ) {
        NightmareUniqueSkillConfig.Snatch c = p.cfg();
        // Slowness ramps with hold time up to a cap. With base 0, ramp 40 and useTicks 100, the
        // amplifier is 0 + 100/40 = 2, and with a max of 3 it stays 2.
        int slowMax = Math.max(0, c.physicalSlownessMaxAmplifier);
        int slow = Math.min(
                slowMax,
                Math.max(0, c.physicalSlownessAmplifier)
                        + Math.max(0, useTicks) / Math.max(1, c.physicalSlownessRampTicks)
        );
        // The debuffs are credited to the user as their source entity.
        target.addEffect(new MobEffectInstance(
                MobEffects.MOVEMENT_SLOWDOWN,
                c.physicalDebuffDurationTicks,
                slow,
                false,
                true,
                true
        ), entity);
        target.addEffect(new MobEffectInstance(
                MobEffects.WEAKNESS,
                c.physicalDebuffDurationTicks,
                Math.max(0, c.physicalWeaknessAmplifier),
                false,
                true,
                true
        ), entity);
        target.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY),
                c.physicalDebuffDurationTicks,
                Math.max(0, c.physicalFragilityAmplifier),
                false,
                true,
                true
        ), entity);

        // Health and EP are read before the drain and the damage roll, so the progress amount
        // counts only what this pulse actually removed.
        float healthBefore = target.getHealth();
        double epBefore = TensuraEPCapability.getEP(target);
        // The drain is a percentage of the target's current EP, with a floor of 1. A target with
        // 5000 EP at 2% loses 100.
        double drain = Math.max(1D, epBefore * (c.physicalDrainPercent / 100D));
        LegacySkillHelper.reduceEP(target, entity, drain, false);
        // The damage roll is independent of the drain. physicalDamageChance is compared against a
        // 0..1 random value, so 0.25 means 25%.
        if (entity.getRandom().nextDouble() < c.physicalDamageChance) {
            target.hurt(damageSource(entity, instance), c.physicalDamageAmount);
        }
        // EP lost and health lost are summed, each clamped at 0. Losing 100 EP and 4 health gives
        // 104. The sum is rounded and capped at one million before being added.
        double drained = Math.max(0D, epBefore - TensuraEPCapability.getEP(target))
                + Math.max(0F, healthBefore - target.getHealth());
        if (drained >= 1D) {
            LevelFiveProgress.add(entity, "trnightmare_snatch_physical_drained", (int) Math.min(1_000_000L, Math.round(drained)));
        }
        // The profile is told of one drain gain per target hit, so a sneaking pulse on three
        // enemies reports three.
        p.gain(HuntProfile.Gain.DRAIN);

        // The self buffs are reapplied inside the per-target loop, so they are refreshed once for
        // each target in a pulse.
        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN),
                c.physicalBuffDurationTicks,
                Math.max(0, c.physicalStrengthenAmplifier),
                false,
                true,
                true
        ));
        entity.addEffect(new MobEffectInstance(
                MobEffects.DAMAGE_RESISTANCE,
                c.physicalBuffDurationTicks,
                Math.max(0, c.physicalResistanceAmplifier),
                false,
                true,
                true
        ));
        // A negative haste amplifier turns the haste buff off, unlike the other amplifiers, which
        // are floored at 0.
        if (c.physicalHasteAmplifier >= 0) {
            entity.addEffect(new MobEffectInstance(
                    MobEffects.DIG_SPEED,
                    c.physicalBuffDurationTicks,
                    c.physicalHasteAmplifier,
                    false,
                    true,
                    true
            ));
        }
        // The heal is applied once per target, so hitting several enemies heals several times.
        if (c.physicalSelfHeal > 0F) {
            entity.heal(c.physicalSelfHeal);
        }
    }

    /**
     * Adds one burden stack and its self-debuffs, but only when overuse passed its threshold or a
     * target was over the EP multiplier. It is also throttled by burdenTriggerIntervalTicks,
     * measured from the last trigger.
     */
    private static void applyPhysicalBurden(
            ManasSkillInstance instance,
            LivingEntity entity,
            boolean overuse,
            boolean overMultiplier,
            NightmareUniqueSkillConfig.Snatch c
    ) {
        if (!overuse && !overMultiplier) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        long gameTime = entity.level().getGameTime();
        if (gameTime - tag.getLong(TAG_LAST_BURDEN_TICK) < c.burdenTriggerIntervalTicks) {
            return;
        }
        // The trigger stamp is written before the stacks, so the interval gate holds even when
        // stacks are already at the cap.
        tag.putLong(TAG_LAST_BURDEN_TICK, gameTime);

        int beforeStacks = tag.getInt(TAG_BURDEN_STACKS);
        // Stacks rise by one and are capped at burdenMaxStacks, which is floored at 1. With a cap
        // of 5, a sixth trigger keeps the count at 5.
        int stacks = Math.min(Math.max(1, c.burdenMaxStacks), beforeStacks + 1);
        // When going from no stacks to one, the decay stamp is set to now. tickDecay then counts
        // the first interval from this trigger rather than from an old stamp.
        if (beforeStacks <= 0) {
            tag.putLong(TAG_LAST_BURDEN_DECAY_TICK, gameTime);
        }
        tag.putInt(TAG_BURDEN_STACKS, stacks);
        instance.markDirty();

        // Only stacks beyond the first scale the effects. With 3 stacks, 100 base ticks and 40 per
        // stack, there are 2 extra stacks and the duration is 180. Slowness gets +2, weakness and
        // mining fatigue +1 each, and the burden effect has amplifier min(4, 2) = 2.
        int extraStacks = Math.max(0, stacks - 1);
        int duration = c.burdenDurationTicks + extraStacks * c.burdenDurationPerStackTicks;
        entity.addEffect(new MobEffectInstance(
                MobEffects.MOVEMENT_SLOWDOWN,
                duration,
                c.burdenSlownessAmplifier + extraStacks,
                false,
                true,
                true
        ));
        entity.addEffect(new MobEffectInstance(
                MobEffects.WEAKNESS,
                duration,
                c.burdenWeaknessAmplifier + extraStacks / 2,
                false,
                true,
                true
        ));
        entity.addEffect(new MobEffectInstance(
                MobEffects.DIG_SLOWDOWN,
                duration,
                c.burdenMiningFatigueAmplifier + extraStacks / 2,
                false,
                true,
                true
        ));
        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.BURDEN),
                duration,
                Math.min(4, extraStacks),
                false,
                true,
                true
        ));

        // The severe branch runs when a target was over the EP multiplier or stacks reached the
        // severe threshold. It deals magic self-damage of the base amount plus extra stacks, then
        // makes a separate incapacitate roll.
        if (overMultiplier || stacks >= c.burdenSevereStackThreshold) {
            entity.hurt(entity.damageSources().magic(), c.burdenSelfDamage + extraStacks);
            if (entity.getRandom().nextDouble() < c.burdenIncapacitateChance) {
                incapacitate(entity, c, extraStacks);
            }
        }
    }

    /**
     * Paralysis amplifier is 1 plus half the extra stacks, rounded down, so 4 extra stacks give 3.
     * The magicule call is then made with the largest double as its amount.
     */
    private static void incapacitate(LivingEntity entity, NightmareUniqueSkillConfig.Snatch c, int extraStacks) {
        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                c.burdenIncapacitateDurationTicks,
                1 + extraStacks / 2,
                false,
                true,
                true
        ));
        LegacySkillHelper.outOfMagiculeStillConsume(entity, Double.MAX_VALUE);
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.snatch.burden_collapse")
                    .withStyle(net.minecraft.ChatFormatting.DARK_RED), true);
        }
    }

    /**
     * The mild aftereffect is gated three ways: by its interval, by overuse reaching its
     * threshold, and by a chance roll.
     */
    private static void applyMildAftereffect(ManasSkillInstance instance, LivingEntity entity, NightmareUniqueSkillConfig.Snatch c) {
        CompoundTag tag = instance.getOrCreateTag();
        long gameTime = entity.level().getGameTime();
        if (gameTime - tag.getLong(TAG_LAST_MILD_CHECK_TICK)
                < Math.max(1, c.masteredAftereffectIntervalTicks)) {
            return;
        }
        // The throttle stamp is written only after this threshold check. Checks made while overuse
        // is below the threshold therefore do not use up the interval.
        if (tag.getDouble(TAG_OVERUSE) < c.masteredAftereffectThresholdTicks) {
            return;
        }
        // The stamp is set before the roll, so a failed roll still waits a full interval before
        // the next try.
        tag.putLong(TAG_LAST_MILD_CHECK_TICK, gameTime);
        if (entity.getRandom().nextDouble() >= c.masteredAftereffectChance) {
            return;
        }
        entity.addEffect(new MobEffectInstance(
                MobEffects.MOVEMENT_SLOWDOWN,
                c.masteredAftereffectDurationTicks,
                0,
                false,
                true,
                true
        ));
        entity.addEffect(new MobEffectInstance(
                MobEffects.WEAKNESS,
                c.masteredAftereffectDurationTicks,
                0,
                false,
                true,
                true
        ));
    }

    // Fox Hunt

    public static void foxPressed(ManasSkillInstance instance, LivingEntity entity, HuntProfile p) {
        // Fox actions resolve only on the server.
        if (entity.level().isClientSide()) {
            return;
        }
        NightmareUniqueSkillConfig.Snatch c = p.cfg();
        // In item mode, NONE means no attempt was made (the user's hand is full, there is no
        // target, or the target's hand is empty) and gets foxFailCooldown. FAILED and SUCCEEDED
        // both get the profile's full fox cooldown.
        if (foxKind(instance) == FOX_ITEM) {
            Roll roll = stealItem(instance, entity, p);
            instance.setCoolDown(
                    roll == Roll.NONE ? c.foxFailCooldown : p.foxCooldown(),
                    p.foxMode()
            );
            return;
        }

        // In organ mode, sneaking switches to the area version, which rolls a random organ against
        // every enemy in range.
        if (entity.isShiftKeyDown()) {
            crazyHunt(instance, entity, p);
            return;
        }

        LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, p.foxRange(), false);
        if (!isValidEnemy(entity, target)) {
            notifyNoTarget(entity);
            instance.setCoolDown(c.foxFailCooldown, p.foxMode());
            return;
        }

        // Server players pick the organ from a menu, so no cooldown is set here; chooseOrgan sets
        // it once the choice arrives. Other entities fall through to a random organ.
        if (entity instanceof ServerPlayer player) {
            openOrganMenu(instance, player, target, p);
            return;
        }

        // The index is drawn uniformly from 0 to Organ.count() - 1.
        Organ organ = Organ.byIndex(entity.getRandom().nextInt(Organ.count()));
        stealOrgan(instance, entity, target, organ, p);
        instance.setCoolDown(p.foxCooldown(), p.foxMode());
    }

    /**
     * One cooldown is applied to the whole sweep, whatever the number of successes. Finding no
     * targets applies the fail cooldown instead.
     */
    private static void crazyHunt(ManasSkillInstance instance, LivingEntity entity, HuntProfile p) {
        List<LivingEntity> targets = enemiesAround(entity, p.foxRange());
        if (targets.isEmpty()) {
            instance.setCoolDown(p.cfg().foxFailCooldown, p.foxMode());
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.skill.snatch.crazy_hunt_failed")
                        .withStyle(net.minecraft.ChatFormatting.RED), true);
            }
            return;
        }

        // Each target gets its own random organ and its own roll. The result message reports
        // successes out of targets tried.
        int successes = 0;
        for (LivingEntity target : targets) {
            Organ organ = Organ.byIndex(entity.getRandom().nextInt(Organ.count()));
            if (stealOrgan(instance, entity, target, organ, p)) {
                successes++;
            }
        }
        instance.setCoolDown(p.foxCooldown(), p.foxMode());
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.snatch.crazy_hunt_result", successes, targets.size()
            ).withStyle(successes > 0
                    ? net.minecraft.ChatFormatting.GOLD
                    : net.minecraft.ChatFormatting.RED), true);
        }
    }

    /**
     * Sends the per-organ chances for display and records which target the menu was opened on, and
     * when. chooseOrgan later checks both. If the skill has no id, nothing is stored or sent.
     */
    private static void openOrganMenu(
            ManasSkillInstance instance,
            ServerPlayer player,
            LivingEntity target,
            HuntProfile p
    ) {
        net.minecraft.resources.ResourceLocation skillId = LegacySkillHelper.getSkillId(instance);
        if (skillId == null) {
            return;
        }
        // Chances are computed now for display. chooseOrgan rolls again with fresh values, so they
        // can differ if EP changes in between.
        float[] chances = new float[Organ.count()];
        for (int i = 0; i < chances.length; i++) {
            chances[i] = (float) organChance(player, target, Organ.byIndex(i), p);
        }
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(TAG_PENDING_TARGET, target.getId());
        tag.putLong(TAG_PENDING_TICK, player.level().getGameTime());
        NightmareNetwork.sendTo(new SnatchOrganOpenPacket(
                skillId,
                target.getId(),
                target.getDisplayName().getString(),
                chances
        ), player);
    }

    /**
     * Completes a menu choice sent back from the client. The skill must be present and be a
     * HuntSkill, with a pending target matching targetId, before anything else is read.
     */
    public static void chooseOrgan(ServerPlayer player, net.minecraft.resources.ResourceLocation skillId, int targetId, int organIndex) {
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(skillId).orElse(null);
        if (instance == null || !(instance.getSkill() instanceof HuntSkill hunt)) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // A reply whose target id differs from the pending one is ignored, and the pending entry
        // is left in place for the right reply.
        if (!tag.contains(TAG_PENDING_TARGET) || tag.getInt(TAG_PENDING_TARGET) != targetId) {
            return;
        }
        long openedTick = tag.getLong(TAG_PENDING_TICK);
        // The pending entry is removed before any later check. Every rejection after this point
        // still uses up the choice, and a duplicate reply finds nothing pending.
        tag.remove(TAG_PENDING_TARGET);
        tag.remove(TAG_PENDING_TICK);

        // Organ.byIndex can yield null here, so an index outside the organ set is dropped without
        // a message.
        Organ organ = Organ.byIndex(organIndex);
        if (organ == null || !player.isAlive() || !instance.canInteractSkill(player)) {
            return;
        }
        HuntProfile p = hunt.huntProfile(instance, player);
        // The timeout is floored at 20 ticks. With a config of 10, a menu opened at tick 1000 and
        // answered at 1025 is 25 > 20 ticks old, so it is expired.
        if (player.level().getGameTime() - openedTick
                > Math.max(20, p.cfg().organChoiceTimeoutTicks)) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.snatch.organ_expired")
                    .withStyle(net.minecraft.ChatFormatting.RED), true);
            return;
        }
        // A choice arriving while the fox mode is on cooldown is dropped silently.
        if (instance.onCoolDown(p.foxMode())) {
            return;
        }
        Entity entity = player.level().getEntity(targetId);
        if (!(entity instanceof LivingEntity target) || !isValidEnemy(player, target)) {
            notifyNoTarget(player);
            return;
        }
        // Reach is checked again because the target can move while the menu is open. The target's
        // width is added to the range.
        if (!inReach(player, target, p.foxRange())) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.snatch.organ_out_of_range")
                    .withStyle(net.minecraft.ChatFormatting.RED), true);
            return;
        }

        boolean success = stealOrgan(instance, player, target, organ, p);
        // The cooldown applies whether the roll succeeds or fails; a failure only adds the red
        // message.
        instance.setCoolDown(p.foxCooldown(), p.foxMode());
        if (!success) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.snatch.organ_failed", Component.translatable(organ.langKey())
            ).withStyle(net.minecraft.ChatFormatting.RED), true);
        }
        instance.markDirty();
        // Both the instance and the player's whole skill storage are flagged, since the tag and
        // cooldown changed outside a normal skill callback.
        SkillAPI.getSkillsFrom(player).markDirty();
    }

    /**
     * Returns false without effects for a null organ or an invalid target. Otherwise it rolls
     * against organChance as a percentage: a chance of 35 succeeds when the random value times 100
     * is below 35.
     */
    private static boolean stealOrgan(
            ManasSkillInstance instance,
            LivingEntity entity,
            LivingEntity target,
            @Nullable Organ organ,
            HuntProfile p
    ) {
        if (organ == null || !isValidEnemy(entity, target)) {
            return false;
        }
        double chance = organChance(entity, target, organ, p);
        if (entity.getRandom().nextDouble() * 100D >= chance) {
            return false;
        }

        // The name is read before the effect runs, because the HEART effect can kill the target.
        Component targetName = target.getDisplayName();
        applyOrganEffect(instance, entity, target, organ, p.cfg());
        addMastery(instance, entity);
        entity.swing(InteractionHand.MAIN_HAND, true);
        entity.level().playSound(
                null,
                target.getX(),
                target.getY(),
                target.getZ(),
                SoundEvents.FOX_BITE,
                SoundSource.PLAYERS,
                1F,
                1F
        );
        LevelFiveProgress.add(entity, "trnightmare_snatch_organs_robbed", 1);
        p.gain(HuntProfile.Gain.ORGAN);
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.snatch.organ_success",
                    Component.translatable(organ.langKey()),
                    targetName
            ).withStyle(net.minecraft.ChatFormatting.GOLD), true);
        }
        return true;
    }

    /**
     * All five organs deal damage through the same skill damage source. Only HEART scales with
     * something other than config values.
     */
    private static void applyOrganEffect(
            ManasSkillInstance instance,
            LivingEntity entity,
            LivingEntity target,
            Organ organ,
            NightmareUniqueSkillConfig.Snatch c
    ) {
        DamageSource source = damageSource(entity, instance);
        switch (organ) {
            case HEART -> {
                // Targets with Infinite Regeneration, or of a spiritual race, take only
                // heartFallbackDamage. Any other target takes a huge hit, and kill() follows if it
                // somehow survives.
                boolean guardedLife = SkillUtils.hasSkill(target, ExtraSkills.INFINITE_REGENERATION.get())
                        || RaceUtils.isSpiritual(target);
                if (guardedLife) {
                    target.hurt(source, c.heartFallbackDamage);
                } else {
                    target.hurt(source, 1E12F);
                    if (target.isAlive()) {
                        target.kill();
                    }
                }
            }
            case STOMACH -> {
                // Hunger is applied only to players; every target still gets weakness, slowness
                // and chip damage.
                if (target instanceof Player) {
                    target.addEffect(new MobEffectInstance(
                            MobEffects.HUNGER,
                            c.stomachlessDurationTicks,
                            1,
                            false,
                            true,
                            true
                    ), entity);
                }
                target.addEffect(new MobEffectInstance(
                        MobEffects.WEAKNESS,
                        c.stomachlessDurationTicks,
                        Math.max(0, c.stomachWeaknessAmplifier),
                        false,
                        true,
                        true
                ), entity);
                target.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN,
                        c.stomachlessDurationTicks,
                        1,
                        false,
                        true,
                        true
                ), entity);
                target.hurt(source, c.organChipDamage);
            }
            case LUNGS -> {
                // The lung effect is handed to SnatchEvents with its duration, damage and damage
                // interval. The lines below only add potion effects and chip damage on top.
                SnatchEvents.stealLungs(
                        target,
                        c.suffocationDurationTicks,
                        c.suffocationDamage,
                        c.suffocationDamageIntervalTicks
                );
                // A negative wither amplifier turns the wither effect off.
                if (c.suffocationWitherAmplifier >= 0) {
                    target.addEffect(new MobEffectInstance(
                            MobEffects.WITHER,
                            c.suffocationDurationTicks,
                            c.suffocationWitherAmplifier,
                            false,
                            true,
                            true
                    ), entity);
                }
                target.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN,
                        c.suffocationDurationTicks,
                        0,
                        false,
                        true,
                        true
                ), entity);
                target.hurt(source, c.organChipDamage);
            }
            case LIVER -> {
                target.addEffect(new MobEffectInstance(
                        MobEffects.POISON,
                        c.liverDurationTicks,
                        Math.max(0, c.liverPoisonAmplifier),
                        false,
                        true,
                        true
                ), entity);
                target.addEffect(new MobEffectInstance(
                        MobEffects.CONFUSION,
                        c.liverDurationTicks,
                        0,
                        false,
                        true,
                        true
                ), entity);
                target.hurt(source, c.organChipDamage);
            }
            case EYES -> {
                target.addEffect(new MobEffectInstance(
                        MobEffects.BLINDNESS,
                        c.eyesDurationTicks,
                        0,
                        false,
                        true,
                        true
                ), entity);
                target.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS),
                        c.eyesDurationTicks,
                        0,
                        false,
                        true,
                        true
                ), entity);
                target.hurt(source, c.organChipDamage);
            }
        }
    }

    /**
     * Returns NONE when no attempt could be made, FAILED when the item is protected or the roll
     * loses, and SUCCEEDED when the item moves. foxPressed picks the cooldown from this.
     */
    private static Roll stealItem(ManasSkillInstance instance, LivingEntity entity, HuntProfile p) {
        if (!entity.getMainHandItem().isEmpty()) {
            message(entity, "trnightmare.skill.snatch.item_requires_empty_hand",
                    net.minecraft.ChatFormatting.RED);
            return Roll.NONE;
        }
        LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, p.foxRange(), false);
        if (!isValidEnemy(entity, target)) {
            notifyNoTarget(entity);
            return Roll.NONE;
        }
        ItemStack targetStack = target.getMainHandItem();
        if (targetStack.isEmpty()) {
            message(entity, "trnightmare.skill.snatch.item_target_empty",
                    net.minecraft.ChatFormatting.RED);
            return Roll.NONE;
        }
        // An item with the Tsukumogami enchantment cannot be taken. This counts as FAILED, so it
        // costs the full cooldown rather than the fail one.
        if (hasTsukumogami(entity.level(), targetStack)) {
            message(entity, "trnightmare.skill.snatch.item_tsukumogami",
                    net.minecraft.ChatFormatting.RED);
            return Roll.FAILED;
        }

        double chance = itemChance(entity, target, p);
        if (entity.getRandom().nextDouble() * 100D >= chance) {
            message(entity, "trnightmare.skill.snatch.item_failed",
                    net.minecraft.ChatFormatting.RED);
            return Roll.FAILED;
        }

        // The stack is copied before the target's hand is cleared. A second copy is what the user
        // receives, and the first is kept for the success message.
        ItemStack stolen = targetStack.copy();
        target.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        giveStolenItem(entity, stolen.copy());
        entity.swing(InteractionHand.MAIN_HAND, true);
        entity.level().playSound(
                null,
                entity.getX(),
                entity.getY(),
                entity.getZ(),
                SoundEvents.ITEM_PICKUP,
                SoundSource.PLAYERS,
                1F,
                1F
        );
        addMastery(instance, entity);
        LevelFiveProgress.add(entity, "trnightmare_snatch_items_stolen", 1);
        p.gain(HuntProfile.Gain.ITEM);
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.snatch.item_success", stolen.getHoverName()
            ).withStyle(net.minecraft.ChatFormatting.GOLD), true);
        }
        return Roll.SUCCEEDED;
    }

    public static boolean hasTsukumogami(Level level, ItemStack stack) {
        // Looks the enchantment up in the level's registry. If the registry or the entry is
        // absent, the result is false and the item can be taken.
        return level.registryAccess().lookup(Registries.ENCHANTMENT)
                .flatMap(lookup -> lookup.get(TensuraEnchantments.TSUKUMOGAMI))
                .map(enchantment -> EnchantmentHelper.getItemEnchantmentLevel(enchantment, stack) > 0)
                .orElse(false);
    }

    public static double organChance(LivingEntity entity, LivingEntity target, @Nullable Organ organ, HuntProfile p) {
        if (organ == null) {
            return 0D;
        }
        NightmareUniqueSkillConfig.Snatch c = p.cfg();
        // Base chances are percentages. The product below is clamped to 0..100, so a base over 100
        // can still cap out.
        double base = switch (organ) {
            case HEART -> c.heartBaseChance;
            case STOMACH -> c.stomachBaseChance;
            case LUNGS -> c.lungsBaseChance;
            case LIVER -> c.liverBaseChance;
            case EYES -> c.eyesBaseChance;
        };
        // The EP ratio is clamped to the configured range. A ratio of 3 with min 0.5 and max 2
        // becomes 2, so a base of 30 with a profile multiplier of 1 gives 60.
        double multiplier = Mth.clamp(
                epRatio(entity, target, p),
                c.organEpScaleMin,
                c.organEpScaleMax
        );
        return Mth.clamp(base * multiplier * p.organChanceMultiplier(), 0D, 100D);
    }

    public static double itemChance(LivingEntity entity, LivingEntity target, HuntProfile p) {
        NightmareUniqueSkillConfig.Snatch c = p.cfg();
        // Chance grows with the cube of the EP ratio over 1.5. A ratio of 1.5 gives 100, and 0.75
        // gives 0.5³ × 100 = 12.5. A bonus of 5 per luck level at level 2 adds 10, giving 22.5
        // before the config clamp.
        double cube = Math.pow(epRatio(entity, target, p) / 1.5D, 3D) * 100D;
        double luckBonus = c.itemLuckBonusPercentPerLevel * luckLevel(entity);
        return Mth.clamp(cube + luckBonus, c.itemChanceClampMin, c.itemChanceClampMax);
    }

    /**
     * Self EP is floored at 1 and scaled by the profile's advantage (floored at 0.01); target EP
     * is floored at 1. With 2000 self EP, a 1.5 advantage and a 1000 EP target, the ratio is 3.
     */
    public static double epRatio(LivingEntity entity, LivingEntity target, HuntProfile p) {
        double self = Math.max(1D, TensuraEPCapability.getEP(entity))
                * Math.max(0.01D, p.epAdvantage());
        double targetEp = Math.max(1D, TensuraEPCapability.getEP(target));
        return self / targetEp;
    }

    /**
     * The luck level is the higher of the Luck effect level (amplifier + 1) and the floored Luck
     * attribute. Effect amplifier 1 and attribute 1.7 give max(2, 1) = 2.
     */
    private static int luckLevel(LivingEntity entity) {
        MobEffectInstance effect = entity.getEffect(MobEffects.LUCK);
        int effectLevel = effect == null ? 0 : effect.getAmplifier() + 1;
        AttributeInstance attribute = entity.getAttribute(Attributes.LUCK);
        int attributeLevel = attribute == null ? 0 : (int) Math.floor(Math.max(0D, attribute.getValue()));
        return Math.max(effectLevel, attributeLevel);
    }

    /**
     * Players receive the item in their inventory, or drop it if the inventory is full. Other
     * entities hold it if their hand is empty, otherwise it spawns at their location. An empty
     * stack does nothing.
     */
    private static void giveStolenItem(LivingEntity entity, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        if (entity instanceof Player player) {
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
            return;
        }
        if (entity.getMainHandItem().isEmpty()) {
            entity.setItemInHand(InteractionHand.MAIN_HAND, stack);
        } else {
            entity.spawnAtLocation(stack);
        }
    }

    // Shared target and message helpers

    public static boolean isValidEnemy(LivingEntity entity, @Nullable LivingEntity target) {
        // A valid enemy must be a living, present Mob or Player other than the user. It cannot be
        // a creative or spectator player, carry the no-plunder type tag, or be an ally of the
        // user.
        if (target == null || target == entity || !target.isAlive() || target.isRemoved()) {
            return false;
        }
        if (!(target instanceof Mob || target instanceof Player)) {
            return false;
        }
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        return !target.getType().is(TensuraEntityTypeTags.NO_EP_PLUNDER)
                && !SoulAllies.isAlly(entity, target);
    }

    public static List<LivingEntity> enemiesAround(LivingEntity entity, double range) {
        // The inflated box is a cube, so the squared-distance test trims it to a sphere of the
        // given radius. Line of sight is required for each target.
        double rangeSq = range * range;
        return entity.level().getEntitiesOfClass(
                LivingEntity.class,
                entity.getBoundingBox().inflate(range),
                target -> isValidEnemy(entity, target)
                        && entity.distanceToSqr(target) <= rangeSq
                        && entity.hasLineOfSight(target)
        );
    }

    public static List<LivingEntity> lookedAtEnemy(LivingEntity entity, double range) {
        LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, range, false);
        // Returns a list of zero or one element, so callers can loop over it the same way as the
        // area list.
        return isValidEnemy(entity, target) ? List.of(target) : List.of();
    }

    public static boolean inReach(LivingEntity entity, LivingEntity target, double range) {
        // The target's width is added to the range. With range 5 and width 0.6, reach is 5.6,
        // compared as a squared distance of 31.36, and line of sight is still required.
        double reach = range + target.getBbWidth();
        return entity.distanceToSqr(target) <= reach * reach && entity.hasLineOfSight(target);
    }

    /**
     * Every hit from this class, drain pulses and organ effects alike, goes through this one
     * skill-linked damage source.
     */
    public static DamageSource damageSource(LivingEntity entity, ManasSkillInstance instance) {
        return LegacySkillHelper.sourceWithMP(
                LegacyTensuraDamageSources.infiniteEater(entity),
                entity,
                instance
        );
    }

    /**
     * Tensura skills take their own mastery path. Any other skill falls back to the instance's
     * generic mastery method.
     */
    public static void addMastery(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.getSkill() instanceof TensuraSkill skill) {
            skill.addMasteryPoint(instance, entity);
        } else {
            instance.addMasteryPoint(entity);
        }
    }

    public static void notifyNoTarget(LivingEntity entity) {
        message(entity, "tensura.targeting.not_targeted", net.minecraft.ChatFormatting.RED);
    }

    /**
     * Shown on the action bar (the true flag); entities that are not players get nothing.
     */
    public static void message(LivingEntity entity, String key, net.minecraft.ChatFormatting colour) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(key).withStyle(colour), true);
        }
    }

    /**
     * Outcome of an item steal. NONE means nothing was tried, which foxPressed treats differently
     * from a lost roll.
     */
    private enum Roll {
        NONE,
        FAILED,
        SUCCEEDED
    }
}
