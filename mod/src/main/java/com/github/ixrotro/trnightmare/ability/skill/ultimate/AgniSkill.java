/*
 * Defines an ultimate skill whose learning is gated by config, game rules and a one-ultimate rule,
 * whose toggle grants or revokes a flame authority, and whose four modes dispatch to AgniHelper.
 * Automatic evolution from Raguel runs through checkAcquiringRequirement, which repeats the
 * learning gates, adds evolution conditions and hands off to UltimateEvolutionHelper. On the
 * server, dealing damage runs Blast Blow hit logic when the skill sits in the active preset, and
 * holding the skill ticks Blazeball, Maximum Blazeball or Blaze Wave according to the active mode.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.UltimateSkillHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Agni, an ultimate skill evolved from Raguel.
 *
 * <ul>
 *   <li>{@link #MODE_BLAST_BLOW} — Blast Blow, applied on hit.</li>
 *   <li>{@link #MODE_BLAZEBALL} — Blazeball, held.</li>
 *   <li>{@link #MODE_MAX_BLAZEBALL} — Maximum Blazeball, held.</li>
 *   <li>{@link #MODE_BLAZE_WAVE} — Blaze Wave, held.</li>
 * </ul>
 *
 * Toggling the skill applies or removes the flame authority.
 */
public class AgniSkill extends UltimateSkill {

    /**
     * canLearnSkill and checkAcquiringRequirement cast this value to NightmareUltSkillConfig.Agni,
     * so the Agni config field must hold that subtype or those casts throw ClassCastException.
     */
    @Override public NightmareUltSkillConfig.Default DefaultConfig() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Agni;
    }

    // ── Modes ─────────────────────────────────────────────────────────────────

    public static final int MODE_BLAST_BLOW      = 0;
    /**
     * Mode values are positions from 0 to 3, matching getModes returning 4 and the wrap-around in
     * nextMode.
     */
    public static final int MODE_BLAZEBALL       = 1;
    public static final int MODE_MAX_BLAZEBALL = 2;
    public static final int MODE_BLAZE_WAVE    = 3;

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/ultimate/agni.png");

    public AgniSkill() { super(Skill.SkillType.ULTIMATE); }
    @Nullable @Override public ResourceLocation getSkillIcon() { return ICON; }

    // ── Acquisition and mastery ───────────────────────────────────────────────

    @Override public double getDefaultAcquiringMagiculeCost() { return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Agni.mpAcquirement; }
    @Override public int    getMaxMastery()             { return 3_000; }
    /**
     * A newly acquired instance starts at -100 mastery; while mastery stays negative, canBeToggled
     * refuses and canLearnSkill skips the other-ultimate check.
     */
    @Override public int    getAcquirementMastery(LivingEntity e) { return -100; }

    // ── Unique acquisition gate ───────────────────────────────────────────────

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!((NightmareUltSkillConfig.Agni) DefaultConfig()).enableUltimateEvolution) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        // An instance still at negative mastery passes without the other-ultimate check; from
        // mastery 0 upward, holding any other ultimate blocks learning.
        if (instance.getMastery() < 0) return true;
        return !UltimateSkillHelper.hasOtherUltimate(entity, AgniHelper.SKILL_ID);
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // The automatic-evolution game rule is checked first, then whether Agni is already
        // learned, so a player who has the skill never evolves into it again.
        if(!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!((NightmareUltSkillConfig.Agni) DefaultConfig()).enableUltimateEvolution) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (UltimateSkillHelper.hasOtherUltimate(entity, AgniHelper.SKILL_ID)) return false;
        // The null check covers conditions that were never set up; only when every condition
        // passes is evolution attempted, with Raguel as the source skill and a gold message, and
        // its result becomes the return value.
        if (EvolutionConditions.RAGUEL_TO_AGNI != null &&
                EvolutionCondition.EvolutionUtil.checkAll(entity, EvolutionConditions.RAGUEL_TO_AGNI))
            return UltimateEvolutionHelper.tryEvolveFromUnique(entity, (ManasSkill) UltimateSkills.AGNI.get(),
                    EvolutionConditions.RAGUEL_TO_AGNI,
                    Component.translatable("trnightmare.evolution.agni").withStyle(ChatFormatting.GOLD),
                    (ManasSkill) UltimateSkills.RAGUEL.get());
        return false;
    }

    // ── Toggle: flame authority ───────────────────────────────────────────────

    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling is only allowed once mastery has climbed from its starting -100 to at least 0.
        return instance.getMastery() >= 0;
    }

    @Override public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        AgniHelper.applyFlameAuthority(entity, true);
    }

    @Override public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        AgniHelper.applyFlameAuthority(entity, false);
    }

    @Override public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Authority is only removed when the skill was toggled on, since onToggleOn is the only
        // place here that applies it.
        if (instance.isToggled()) AgniHelper.applyFlameAuthority(entity, false);
    }

    // ── Modes ─────────────────────────────────────────────────────────────────

    @Override public int getModes(ManasSkillInstance instance) { return 4; }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int max = getModes(instance) - 1;
        // With max 3, forward steps go 0→1→2→3→0 and reverse steps go 0→3→2; for example, mode 3
        // forward yields 0 and mode 0 reversed yields 3.
        return reverse ? (mode == 0 ? max : mode - 1) : (mode == max ? 0 : mode + 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent component = switch (mode) {
            case MODE_BLAST_BLOW -> Component.translatable("trnightmare.skill.mode.agni.blast_blow");
            case MODE_BLAZEBALL -> Component.translatable("trnightmare.skill.mode.agni.blazeball");
            case MODE_MAX_BLAZEBALL -> Component.translatable("trnightmare.skill.mode.agni.maximum_blazeball");
            case MODE_BLAZE_WAVE -> Component.translatable("trnightmare.skill.mode.agni.blaze_wave");
            // Modes outside 0 to 3 get an empty name rather than an exception.
            default -> Component.empty();
        };
        return component;
    }

    // ── Blast Blow (interaction hook) ─────────────────────────────────────────

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity,
                                  LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Hit logic runs on the server only, and the method returns true on every path whether or
        // not Blast Blow fires.
        if (entity.level().isClientSide()) return true;
        if (isBlastBlowInPreset(entity, instance))
            AgniHelper.handleBlastBlowHit(instance, entity, target, source, instance.isMastered(entity));
        return true;
    }

    /** Only apply Blast Blow hit logic if this skill is in the entity's Tensura active preset at index 0. */
    private boolean isBlastBlowInPreset(LivingEntity entity, ManasSkillInstance instance) {
        IAbility ability = TensuraStorages.getAbilityFrom(entity);
        // Passing MODE_BLAST_BLOW as the mode means only a preset entry for the Blast Blow mode
        // counts, not the skill in any mode.
        return ability.isAbilityInActivePreset(instance.getSkill(), MODE_BLAST_BLOW);
    }

    // ── Held ──────────────────────────────────────────────────────────────────

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int slot) {
        if (entity.level().isClientSide()) return true;
        // The mode is read on each held tick, so switching modes while holding changes which
        // ability ticks from the next call.
        int mode = SkillInstanceCompat.getActiveMode(entity, instance);
        if (mode == MODE_BLAZEBALL) return AgniHelper.tickBlazeball(instance, entity, heldTicks, false);
        if (mode == MODE_MAX_BLAZEBALL) {
            // Maximum Blazeball has an extra usability check on each tick; when it fails, false is
            // returned before anything ticks.
            if (!AgniHelper.canUseMaximumBlazeball(instance, entity)) return false;
            // Blazeball and Maximum Blazeball share one tick routine, told apart by the final
            // boolean.
            return AgniHelper.tickBlazeball(instance, entity, heldTicks, true);
        }
        if (mode == MODE_BLAZE_WAVE) return AgniHelper.tickBlazeWave(instance, entity, heldTicks);
        // Blast Blow acts on hit rather than while held, so it falls through here with any unknown
        // mode and returns false.
        return false;
    }
}
