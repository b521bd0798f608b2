/*
 * Two-mode intrinsic skill that hands key input to MaterialCreationHelper and tags each call with
 * the MATERIAL_CREATION source. Holding in mode 0 advances an analysis through tickAnalysis once
 * per held tick, and releasing in that mode ends it through cancelAnalysis, so the helper tracks
 * the analysis on the skill instance between those two calls. Pressing in mode 1 opens the
 * manifestation screen for server players. Settings are fetched from the helper on every call
 * rather than kept in a field.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.feature.materialcreation.MaterialCreationHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Intrinsic skill with two modes: holding in analysis mode runs a target analysis,
 * pressing in manifestation mode opens the manifestation panel.
 *
 * <p>Learning cost comes from the {@code epAcquirement} config value.
 */
public class MaterialCreationSkill extends Skill {

    /**
     * Looked up on each access, so learningCost always reflects whatever settings the helper
     * currently returns.
     */
    private static NightmareIntrinsicSkillConfig.MaterialCreationSettings cfg() {
        return MaterialCreationHelper.settings();
    }

    /** Mode 0 — target analysis. */
    public static final int MODE_ANALYSIS = 0;
    /** Mode 1 — manifestation panel. */
    public static final int MODE_MANIFESTATION = 1;

    public MaterialCreationSkill() {
        super(SkillType.INTRINSIC);
    }

    // ------------------------------------------------------------------
    // Icon + learning cost
    // ------------------------------------------------------------------

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "textures/ability/skill/intrinsic/material_creation.png");
    }

    /** Learning cost taken from the {@code epAcquirement} config. */
    public double learningCost() {
        return cfg().epAcquirement;
    }

    // ------------------------------------------------------------------
    // Modes
    // ------------------------------------------------------------------

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_ANALYSIS -> "material_creation.analysis";
            case MODE_MANIFESTATION -> "material_creation.manifestation";
            // Mode numbers outside 0 and 1 fall back to the parent's id.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Flips between the two modes and ignores reverse, since with only two modes both
        // directions reach the other one; any unknown mode maps to analysis.
        return mode == MODE_ANALYSIS ? MODE_MANIFESTATION : MODE_ANALYSIS;
    }

    // ------------------------------------------------------------------
    // Input dispatch
    // ------------------------------------------------------------------

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Opening the manifestation screen needs a server-side player.
        if (mode == MODE_MANIFESTATION && entity instanceof ServerPlayer player) {
            MaterialCreationHelper.openManifestation(player, MaterialCreationHelper.Source.MATERIAL_CREATION);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Holding in manifestation mode does nothing and reports false.
        if (mode != MODE_ANALYSIS) return false;
        if (!(entity instanceof ServerPlayer player)) {
            // Not a server player: keep the hold going without analysing.
            return true;
        }
        // While mode 0 is on cooldown the hold reports false without advancing the analysis.
        if (instance.onCoolDown(MODE_ANALYSIS)) return false;
        // The held-tick count is passed through to the helper, and its boolean result becomes the
        // hold result.
        return MaterialCreationHelper.tickAnalysis(
                player, instance, MaterialCreationHelper.Source.MATERIAL_CREATION, heldTicks);
    }

    @Override
    public void onRelease(
            ManasSkillInstance instance,
            LivingEntity entity,
            int heldTicks,
            int keyNumber,
            int mode) {
        // Runs for any entity type, unlike the held handler, so the analysis tied to the instance
        // is cancelled whenever the key is released in this mode.
        if (mode == MODE_ANALYSIS) {
            MaterialCreationHelper.cancelAnalysis(instance);
        }
    }
}
