/*
 * Implements a six-mode ultimate skill that can be learned only when a gamerule and a config flag
 * allow it and the holder fully owns two specific unique skills, and which can evolve from them
 * automatically. Most hooks do nothing on the client or when mastery is negative; otherwise they
 * hand the work to VidarCombat, VidarBattle, VidarAnalyze, VidarRivals and VidarData. Finale and
 * grab act through hold and release, and the other modes act on a single press. Settings are read
 * through cfg() on every call, so config changes apply without caching.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.vidar;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.UltimateSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class VidarSkill extends UltimateSkill implements EveryTickSkill {
    /**
     * Mode numbers double as indexes into MODE_KEYS, so their order must match that array, and
     * MODES must equal its length.
     */
    public static final int MODE_ODDS = 0;
    public static final int MODE_ANALYZE = 1;
    public static final int MODE_BATTLE = 2;
    public static final int MODE_FINALE = 3;
    public static final int MODE_GRAB = 4;
    public static final int MODE_VIEW = 5;
    public static final int MODES = 6;

    /**
     * Mode number maps to key suffix, so mode 2 gives the id "vidar.precognitive_battle" and the
     * translation key "trnightmare.skill.mode.vidar.precognitive_battle".
     */
    private static final String[] MODE_KEYS = {
            "overcome_odds", "analyze_rival", "precognitive_battle",
            "grand_finale", "sword_grab", "view_rival"
    };

    public VidarSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * When the registry has no config or no Vidar section, a new default Vidar object is built on
     * each call, so any change made to that fallback is not kept.
     */
    public static NightmareUltSkillConfig.Vidar cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return root != null && root.Vidar != null ? root.Vidar : new NightmareUltSkillConfig.Vidar();
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/vidar.png");
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Both switches must be on before the two-skill requirement is checked; REPRISAL comes
        // from this mod's registry and SEER from the Tensura registry.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS) || !cfg().enableUltimateEvolution) return false;
        return SkillUtils.hasSkillFully(entity, UniqueSkills.REPRISAL.get())
                && SkillUtils.hasSkillFully(entity, io.github.manasmods.tensura.registry.skill.UniqueSkills.SEER.get());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Cheap checks come first: the gamerule, then whether the skill is already owned, then the
        // learn rules. Passing null as the instance is fine because canLearnSkill never reads it.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        if (SkillAPI.getSkillsFrom(entity).getSkill(this).isPresent()) return false;
        if (!canLearnSkill(null, entity)) return false;
        if (EvolutionConditions.REPRISAL_SEER_TO_VIDAR == null) return false;
        // REPRISAL and SEER are passed as the unique skills this evolution draws on.
        return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.VIDAR.get(),
                EvolutionConditions.REPRISAL_SEER_TO_VIDAR,
                Component.translatable("trnightmare.evolution.vidar"),
                List.of((ManasSkill) UniqueSkills.REPRISAL.get(),
                        (ManasSkill) io.github.manasmods.tensura.registry.skill.UniqueSkills.SEER.get()));
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODES;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // floorMod wraps in both directions: from mode 0 in reverse, -1 becomes 5 (view); from
        // mode 5 going forward, 6 becomes 0 (odds).
        return Math.floorMod(mode + (reverse ? -1 : 1), MODES);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Numbers outside 0..5 fall back to the parent id instead of indexing past MODE_KEYS.
        return mode >= 0 && mode < MODES ? "vidar." + MODE_KEYS[mode] : super.getModeId(instance, mode);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return mode >= 0 && mode < MODES ? Component.translatable("trnightmare.skill.mode.vidar." + MODE_KEYS[mode])
                : super.getModeName(instance, mode);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // No mode costs magicules.
        return 0.0D;
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Only finale and grab are bound by the cooldown.
        return mode == MODE_ODDS || mode == MODE_ANALYZE || mode == MODE_BATTLE || mode == MODE_VIEW;
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        // One hold limit has to serve both held modes, so the longer window is used, with at least
        // one tick. For example, windows of 40 and 20 give 40, and two zero windows give 1.
        return Math.max(1, Math.max(cfg().finaleWindowTicks, cfg().grabWindowTicks));
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // A non-negative mastery is the same test that the other hooks use to decide whether the
        // skill is usable.
        return instance.getMastery() >= 0.0F;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Server only: if the holder still has REPRISAL, VidarData.inherit copies its data into
        // this new instance.
        if (entity.level().isClientSide()) return;
        SkillAPI.getSkillsFrom(entity).getSkill(UniqueSkills.REPRISAL.get())
                .ifPresent(reprisal -> VidarData.inherit(reprisal, instance));
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide()) VidarCombat.footwork(instance, entity, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide()) VidarCombat.footwork(instance, entity, false);
    }

    // Non-player entities run the per-tick logic from here.
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player)) tickEveryTick(instance, entity);
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        // Players reach this method directly, and other entities reach it through onTick; both
        // paths are cut off on the client and at negative mastery.
        if (entity.level().isClientSide() || instance.getMastery() < 0.0F) return;
        VidarCombat.tick(this, instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        if (entity.level().isClientSide()) return;
        // Clean-up on forgetting: footwork is turned off, odds state is cleared, and any battle
        // keyed by this entity's UUID is ended with the false flag.
        VidarCombat.footwork(instance, entity, false);
        VidarCombat.clearOdds(instance, entity);
        VidarBattle.end(entity.getUUID(), entity.getServer(), false);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // Sneaking picks the other action: in odds mode it lists rivals instead of overcoming
        // odds, and analyze and battle get the flag passed through.
        boolean sneak = entity.isShiftKeyDown();
        switch (mode) {
            case MODE_ODDS -> {
                if (sneak) VidarRivals.list(instance, entity);
                else VidarCombat.overcomeOdds(this, instance, entity);
            }
            case MODE_ANALYZE -> VidarAnalyze.press(instance, entity, sneak);
            case MODE_BATTLE -> VidarBattle.press(instance, entity, sneak);
            case MODE_VIEW -> VidarRivals.open(instance, entity);
            // Finale and grab do nothing on press; they run through onHeld and onRelease.
            default -> {
            }
        }
    }

    // Only the finale and grab modes are held; the server decides whether the hold continues.
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode != MODE_FINALE && mode != MODE_GRAB) return false;
        // The client keeps the hold going, and the server's helper returns whether the hold
        // continues.
        if (entity.level().isClientSide()) return true;
        return mode == MODE_FINALE
                ? VidarCombat.holdFinale(instance, entity, heldTicks)
                : VidarCombat.holdGrab(instance, entity, heldTicks);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // Release ends the matching held mode with the true flag. Other modes ignore release.
        if (mode == MODE_FINALE) VidarCombat.endFinale(instance, entity, true);
        else if (mode == MODE_GRAB) VidarCombat.endGrab(instance, entity, true);
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // On the client or at negative mastery the hook returns true without looking at the hit;
        // otherwise VidarCombat.beingDamaged decides the result.
        if (entity.level().isClientSide() || instance.getMastery() < 0.0F) return true;
        return VidarCombat.beingDamaged(this, instance, entity, source, amount);
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide() || instance.getMastery() < 0.0F) return true;
        // The amount is passed as a Changeable, so VidarCombat.takenDamage can change the damage,
        // but this hook still always returns true.
        VidarCombat.takenDamage(this, instance, entity, source, amount);
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide() || instance.getMastery() < 0.0F) return true;
        // Outgoing hits only update battle state through VidarBattle.onAttack; the Changeable
        // amount is not read here, and the hook returns true.
        VidarBattle.onAttack(this, instance, entity, target, source);
        return true;
    }

    // Blocks the Fear effect while the skill is usable.
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source,
                                 Changeable<MobEffectInstance> effect) {
        MobEffectInstance added = effect.get();
        // Returns false only when there is an effect, mastery is non-negative and the effect is
        // Fear. Unlike the other hooks, this check also runs on the client.
        return added == null || instance.getMastery() < 0.0F
                || added.getEffect().value() != TensuraMobEffects.FEAR.get();
    }

    // Records the defeat; the death is cancelled when a refusal applies.
    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        if (entity.level().isClientSide() || instance.getMastery() < 0.0F) return true;
        // The defeat is recorded before the refusal check, so it is logged even when the death is
        // then cancelled by returning false.
        VidarCombat.defeat(this, instance, entity, source);
        return !VidarCombat.refusal(instance, entity, source);
    }

    // Action-bar feedback to the acting player; mobs get nothing.
    public static void message(LivingEntity entity, Component text) {
        if (entity instanceof Player player) player.displayClientMessage(text, true);
    }
}
