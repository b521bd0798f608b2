/*
 * Defines an ultimate skill that evolves from the unique Meltdowner skill and hands nearly all of
 * its behaviour to static methods on Meltdowner. Learning it needs the NIGHTMARE_ULTS gamerule and
 * a config flag. Automatic evolution also needs the AUTOMATIC_EVOLUTION gamerule and leaves the
 * final decision to UltimateEvolutionHelper. Five modes cycle here and take their ids from an
 * upgrade mask in the instance tag. Ticking, key press, hold, release and forgetting each pass
 * this skill and its instance to the matching Meltdowner method.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.meltdowner.Meltdowner;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class MeltdownerLevel5Skill extends UltimateSkill implements EveryTickSkill {
    /**
     * Shared by getModes and the wrap-around in nextMode. getModeId names one mode per Meltdowner
     * mode constant and falls back to super for any other value.
     */
    private static final int MODES = 5;

    public MeltdownerLevel5Skill() {
        super(SkillType.ULTIMATE);
    }

    /**
     * Reads this skill's section from the registered NightmareUltSkillConfig on each call;
     * DefaultConfig returns the same section.
     */
    public static NightmareUltSkillConfig.MeltdownerLevel5 cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).MeltdownerLevel5;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/meltdowner_level_5.png");
    }

    // ── Acquisition ──────────────────────────────────────────────────────

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The skill can be learned only when ultimates are enabled by both the gamerule and the
        // config, and the entity fully has the Meltdowner unique skill.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)
                || !cfg().enableUltimateEvolution) return false;
        return SkillUtils.hasSkillFully(entity, UniqueSkills.MELTDOWNER.get());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        List<ManasSkill> learned = SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList();
        // Any failing check returns false before tryEvolveFromUnique is reached, so an entity that
        // already learned this skill is never evolved again.
        if (learned.contains(this)) return false;
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.MELTDOWNER.get())) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)
                || !cfg().enableUltimateEvolution) return false;
        // A null condition set makes evolution impossible instead of passing null to the helper.
        if (EvolutionConditions.MELTDOWNER_TO_LEVEL_5 == null) return false;
        // The helper gets the target ultimate, its conditions, a message key and Meltdowner as the
        // source skill, and its answer becomes the result.
        return UltimateEvolutionHelper.tryEvolveFromUnique(
                entity, UltimateSkills.MELTDOWNER_LEVEL_5.get(),
                EvolutionConditions.MELTDOWNER_TO_LEVEL_5,
                Component.translatable("trnightmare.evolution.meltdowner_level_5"),
                UniqueSkills.MELTDOWNER.get());
    }

    // ── Modes ────────────────────────────────────────────────────────────

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODES;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean backwards) {
        // floorMod keeps the result in 0..4 in both directions: mode 0 backwards gives
        // floorMod(-1, 5) = 4, and mode 4 forwards gives 5 mod 5 = 0.
        return Math.floorMod(currentMode + (backwards ? -1 : 1), MODES);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int currentMode) {
        // A bitmask with one bit per Meltdowner.Upgrade ordinal. A missing key reads as 0, meaning
        // no upgrades.
        int mask = instance.getOrCreateTag().getInt("MeltdownerUpgrades");
        return switch (currentMode) {
            // With the LANCE bit set, the beam mode reports the lance id instead of the plain beam
            // id; the other modes ignore the mask.
            case Meltdowner.MODE_BEAM -> (mask & (1 << Meltdowner.Upgrade.LANCE.ordinal())) != 0
                    ? "meltdowner_level_5.meltdowner_lance" : "meltdowner_level_5.beam";
            case Meltdowner.MODE_RAPID -> "meltdowner_level_5.volley";
            case Meltdowner.MODE_SHIELD -> "meltdowner_level_5.particle_shield";
            case Meltdowner.MODE_CARD -> "meltdowner_level_5.diffusion";
            case Meltdowner.MODE_GRAND -> "meltdowner_level_5.grand_meltdown";
            default -> super.getModeId(instance, currentMode);
        };
    }

    // ── Cost ─────────────────────────────────────────────────────────────

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Every mode costs zero magicules.
        return 0;
    }

    // ── Lifecycle ────────────────────────────────────────────────────────

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Skip players — handled by tickEveryTick to avoid double-tick
        if (entity instanceof Player) return;
        Meltdowner.tick(this, instance, entity);
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        Meltdowner.tick(this, instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The base cleanup runs first, then Meltdowner.forget receives the instance and entity.
        super.onForgetSkill(instance, entity);
        Meltdowner.forget(instance, entity);
    }

    // ── Input ────────────────────────────────────────────────────────────

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Press and release act only on the server; on the client they return at once.
        if (entity.level().isClientSide()) return;
        Meltdowner.press(this, instance, entity, mode);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Modes that Meltdowner does not treat as holdable end the hold at once by returning
        // false.
        if (!Meltdowner.holdable(instance, mode)) return false;
        // On the client a holdable mode only keeps the hold alive; the server's outcome comes from
        // Meltdowner.held.
        if (entity.level().isClientSide()) return true;
        return Meltdowner.held(this, instance, entity, heldTicks, mode);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        Meltdowner.release(this, instance, entity, mode);
    }
}
