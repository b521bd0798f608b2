package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.ability.skill.unique.DominatorHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoSkillCostHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Castle Guard logic shared by Dominator and Michael.
 *
 * The active window is stored as an "until" game time in the entity's
 * persistent data under {@link #TAG_UNTIL}.
 */
public final class CastleGuardHelper {

    /**
     * 1200 ticks, which is sixty seconds at 20 ticks per second.
     */
    public static final int DURATION_TICKS = 20 * 60;

    private static final int MICHAEL_MIN_SUBORDINATES = 3;

    /**
     * These default Michael settings are used when the config is not registered or has no Michael
     * section.
     */
    private static final NightmareUltSkillConfig.Michael FALLBACK = new NightmareUltSkillConfig.Michael();

    private static NightmareUltSkillConfig.Michael michaelCfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return root != null && root.Michael != null ? root.Michael : FALLBACK;
    }

    /** Michael uses the configured subordinate minimum; every other
     *  skill requires 3 subordinates. */
    public static int requiredSubordinates(ManasSkillInstance instance) {
        if (instance != null && instance.getSkill() == UltimateSkills.MICHAEL.get())
            return michaelCfg().castleGuardRequiredSubordinates;
        return 3;
    }

    /** Michael uses the configured duration; every other skill uses
     *  {@link #DURATION_TICKS}. */
    private static int durationTicks(LivingEntity entity, ManasSkillInstance instance) {
        int base = instance != null && instance.getSkill() == UltimateSkills.MICHAEL.get()
                ? michaelCfg().castleGuardDurationTicks
                : DURATION_TICKS;
        // The adjustment may change the base, so the final duration can differ from the configured
        // or default value.
        return EgoSkillCostHelper.adjustCastleGuardDuration(entity, instance, base);
    }

    /**
     * The skill must be in the entity's active preset for the given mode
     * and the entity must meet the skill's subordinate requirement. Mobs
     * skip the preset check.
     */
    public static boolean isCastleGuardInSlot(LivingEntity entity, ManasSkillInstance instance, int castleGuardMode) {
        // Players must pass a non-null instance. For other entities only the subordinate check
        // applies.
        boolean inSlot = !(entity instanceof Player) || TensuraStorages.getAbilityFrom(entity)
                .isAbilityInActivePreset(instance.getSkill(), castleGuardMode);
        return inSlot && DominatorHelper.hasMinimumSubordinates(entity, requiredSubordinates(instance));
    }

    private static final String TAG_UNTIL = "trnightmare_castle_guard_until";
    /** Set when the current window was opened through Justice Guard. Only
     *  meaningful while the {@link #TAG_UNTIL} window is still open. */
    private static final String TAG_JUSTICE_GUARD = "trnightmare_castle_guard_justice";

    /** Each value is matched as {@code msgId.contains(pattern)}, not full
     *  string equality — see {@link #cancelGodModeDamage}. */
    private static final java.util.Set<String> BYPASS_PATTERNS = new java.util.HashSet<>();
    static {
        // Any damage whose message id contains this text ignores the guard.
        BYPASS_PATTERNS.add("nova_break");
    }

    /** Lets other content exempt a damage type from the guard. Substring,
     *  not exact match — see {@link #BYPASS_PATTERNS}. */
    public static void addBypassPattern(String msgIdSubstring) {
        BYPASS_PATTERNS.add(msgIdSubstring);
    }

    private CastleGuardHelper() {}

    public static long getActiveUntil(LivingEntity entity) {
        return entity.getPersistentData().getLong(TAG_UNTIL);
    }

    public static boolean isCastleGuardActive(LivingEntity entity) {
        // The comparison is strict, so the window is closed once game time equals until. With no
        // tag, until reads 0 and the window is never active.
        return entity.level().getGameTime() < getActiveUntil(entity);
    }

    public static void activate(LivingEntity entity, ManasSkillInstance instance, int castleGuardMode) {
        if (!isCastleGuardInSlot(entity, instance, castleGuardMode)) return;
        // Clearing the flag keeps a normal activation from inheriting Justice Guard status from an
        // earlier window.
        entity.getPersistentData().remove(TAG_JUSTICE_GUARD);
        // start overwrites the until time, so reactivating restarts the window from now instead of
        // extending it.
        start(entity, instance);
    }

    /**
     * Opens a Justice Guard window for Michael. Only Michael's subordinate
     * requirement is checked here, not its slot; returns false if it is
     * not met.
     */
    public static boolean activateJusticeGuard(LivingEntity entity, ManasSkillInstance michael) {
        if (!DominatorHelper.hasMinimumSubordinates(entity, requiredSubordinates(michael))) return false;
        entity.getPersistentData().putBoolean(TAG_JUSTICE_GUARD, true);
        start(entity, michael);
        return true;
    }

    public static boolean isJusticeGuardActive(LivingEntity entity) {
        return isCastleGuardActive(entity) && entity.getPersistentData().getBoolean(TAG_JUSTICE_GUARD);
    }

    private static void start(LivingEntity entity, ManasSkillInstance instance) {
        int duration = durationTicks(entity, instance);
        // The window ends at now plus duration. At game time 5000 with 1200 ticks, until is 6200
        // and the guard is active through tick 6199.
        entity.getPersistentData().putLong(TAG_UNTIL, entity.level().getGameTime() + duration);
        showEffect(entity, duration);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0F, 0.8F);
        if (entity instanceof Player player)
            player.displayClientMessage(Component.translatable("trnightmare.michaelmem.castleguard.trigger"), true);
    }

    public static void clearActive(LivingEntity entity) {
        entity.getPersistentData().remove(TAG_UNTIL);
        entity.getPersistentData().remove(TAG_JUSTICE_GUARD);
        entity.removeEffect(NightmareMobEffects.CASTLE_GUARD);
    }

    private static void showEffect(LivingEntity entity, int duration) {
        // Remove the old one first so the new duration is applied.
        entity.removeEffect(NightmareMobEffects.CASTLE_GUARD);
        // At least one tick, so a zero or negative adjusted duration still yields a valid effect.
        entity.addEffect(new MobEffectInstance(NightmareMobEffects.CASTLE_GUARD,
                Math.max(1, duration), 0, false, true, true));
    }

    /** Shows the effect icon while god mode is active and removes it
     *  otherwise, so a cleared effect is re-applied for the remaining
     *  window. */
    public static void syncEffect(LivingEntity entity) {
        boolean shown = entity.hasEffect(NightmareMobEffects.CASTLE_GUARD);
        boolean active = isGodModeActive(entity);
        if (active && !shown) {
            // This is the remaining time. With until at 6200 and game time at 6000, the effect is
            // re-applied for 200 ticks.
            showEffect(entity, (int) Math.max(1, getActiveUntil(entity) - entity.level().getGameTime()));
        } else if (!active && shown) {
            entity.removeEffect(NightmareMobEffects.CASTLE_GUARD);
        }
    }

    /** True if the damage source carries an ability instance. */
    public static boolean isSkillDamage(DamageSource source) {
        return source instanceof TensuraDamageSource tds && tds.tensura$getAbilityInstance() != null;
    }

    /**
     * True while any god-mode state is active: Dominator's window,
     * Michael's window, or a Justice Guard window.
     */
    public static boolean isGodModeActive(LivingEntity entity) {
        // Justice Guard counts without any slot check, unlike the two skill windows.
        return isDominatorCastleGuardActive(entity) || isMichaelCastleGuardActive(entity)
                || isJusticeGuardActive(entity);
    }

    /**
     * True while the window is open and Dominator is held and still meets
     * its slot and subordinate requirements.
     */
    public static boolean isDominatorCastleGuardActive(LivingEntity entity) {
        if (!isCastleGuardActive(entity)) return false;
        ManasSkillInstance dominator = findInstance(entity, UniqueSkills.DOMINATOR.get());
        // Mode 0 is always checked here, whichever mode opened the window.
        return dominator != null && isCastleGuardInSlot(entity, dominator, 0);
    }

    /** Same as {@link #isDominatorCastleGuardActive} but for Michael. */
    public static boolean isMichaelCastleGuardActive(LivingEntity entity) {
        if (!isCastleGuardActive(entity)) return false;
        ManasSkillInstance michael = findInstance(entity, UltimateSkills.MICHAEL.get());
        return michael != null && isCastleGuardInSlot(entity, michael, 0);
    }

    /** Looks up the skill's current instance on every call. */
    private static ManasSkillInstance findInstance(LivingEntity entity, ManasSkill skill) {
        return SkillAPI.getSkillsFrom(entity).getSkill(skill).orElse(null);
    }

    /** Michael's drain comes from the config, with a separate value once
     *  mastered; every other skill drains a flat 20000. */
    public static int mpDrainPerSecond(ManasSkillInstance instance, LivingEntity entity) {
        // instance must be non-null.
        if (instance.getSkill() == UltimateSkills.MICHAEL.get())
            return instance.isMastered(entity) ? michaelCfg().castleGuardMpDrainMastered : michaelCfg().castleGuardMpDrain;
        return 20000;
    }

    /**
     * Server-side tick while the skill is in its slot and meets its
     * subordinate requirement.
     */
    public static void tickInSlot(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Client copies never drain or expire the window.
        if (entity.level().isClientSide()) return;
        if (!isCastleGuardInSlot(entity, instance, mode)) return;
        tickActive(instance, entity);
    }

    /**
     * Ticks a Justice Guard window for Michael when Michael is not itself
     * in its slot.
     */
    public static void tickJusticeGuard(ManasSkillInstance michael, LivingEntity entity) {
        // Only the flag gates this call. An expired window is cleared by tickActive.
        if (!entity.getPersistentData().getBoolean(TAG_JUSTICE_GUARD)) return;
        // If Michael is still slotted, tickInSlot already handles this
        // window.
        if (isCastleGuardInSlot(entity, michael, 0)) return;
        tickActive(michael, entity);
    }

    private static void tickActive(ManasSkillInstance instance, LivingEntity entity) {
        long now = entity.level().getGameTime();
        long until = getActiveUntil(entity);
        // A missing tag reads as 0, so an entity that never opened a window is skipped here.
        // clearActive removes the tag, so the expiry message is sent once instead of on every
        // later tick.
        if (until > 0 && now >= until) {
            clearActive(entity);
            if (entity instanceof Player player)
                player.displayClientMessage(Component.translatable("trnightmare.skill.dominator.castle_guard.expired"), true);
            return;
        }
        if (!isCastleGuardActive(entity)) return;

        // The window ends once the magicule cost can no longer be paid.
        double drain = mpDrainPerSecond(instance, entity) * 5D;
        if (LegacySkillHelper.outOfMagiculeStillConsume(entity, drain) > 0) {
            clearActive(entity);
            if (entity instanceof Player player)
                player.displayClientMessage(Component.translatable("trnightmare.skill.dominator.castle_guard.no_mp"), true);
            return;
        }
        // Marks the instance changed after each paid drain.
        instance.markDirty();
    }

    /**
     * Returns true if the damage should be cancelled while god mode is
     * active.
     */
    public static boolean cancelGodModeDamage(LivingEntity entity, DamageSource source) {
        if (!isGodModeActive(entity)) return false;
        if (source instanceof TensuraDamageSource tds && tds.tensura$getBarrierBypassLevel() >= 2) return false;
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        // Registered bypass patterns and natural-effect damage are never
        // cancelled.
        String msgId = source.getMsgId();
        for (String pattern : BYPASS_PATTERNS)
            if (msgId.contains(pattern)) return false;
        if (TensuraDamageHelper.isNaturalEffects(source)) return false;
        // The bypass checks run first. Skill damage that carries a bypass pattern, a barrier
        // bypass of level 2 or more, or the invulnerability bypass tag still lands. Any other
        // skill damage is cancelled under any god-mode state, Dominator's included.
        if (isSkillDamage(source)) return true;
        // Physical attacks are only cancelled by Michael's guard or Justice Guard, not by Dominator's alone.
        if (TensuraDamageHelper.isPhysicalAttack(source) && !isMichaelCastleGuardActive(entity) && !isJusticeGuardActive(entity))
            return false;
        // Damage that is neither physical nor from a skill is cancelled under any god-mode state.
        return true;
    }

    public static boolean isDominatorFamilySkill(ManasSkillInstance instance) {
        return instance != null && (
                instance.getSkill() == UniqueSkills.DOMINATOR.get()
                        || instance.getSkill() == UltimateSkills.MICHAEL.get());
    }
}
