/*
 * Implements a five-mode unique skill whose key input is routed, on the server only, to static
 * handlers in ZinthosCombat. Raven and sink run a one-shot handler on press. Grasp, wall and
 * meditate return their handler's boolean each held tick to keep or end the hold, and call a
 * matching handler on release. A negative mastery blocks ticking, presses and holds but not
 * releases. Forgetting the skill calls ZinthosCombat.clear for the entity on the server.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.zinthos.ZinthosCombat;
import com.github.ixrotro.trnightmare.config.ability.skill.ZinthosConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Zinthos unique skill.
 *
 * <p>Modes:
 * <ul>
 *   <li>{@link #MODE_GRASP} hold — black grasp.</li>
 *   <li>{@link #MODE_WALL} hold — dark wall.</li>
 *   <li>{@link #MODE_RAVEN} press — raven bolt.</li>
 *   <li>{@link #MODE_SINK} press — shadow sink.</li>
 *   <li>{@link #MODE_MEDITATE} hold — meditate.</li>
 * </ul>
 * The per-tick behaviour lives in {@link ZinthosCombat}.
 */
public class ZinthosSkill extends Skill implements EveryTickSkill {

    /**
     * These numbers are the values nextMode cycles through. getModeId, getMagiculeCost, onHeld and
     * onRelease all switch on them, so a new mode needs MODES raised and each switch extended.
     */
    public static final int MODE_GRASP = 0;
    public static final int MODE_WALL = 1;
    public static final int MODE_RAVEN = 2;
    public static final int MODE_SINK = 3;
    public static final int MODE_MEDITATE = 4;
    /**
     * Must be one more than the highest MODE_ constant, or nextMode's wrap-around would skip or
     * invent modes.
     */
    private static final int MODES = 5;

    public ZinthosSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/zinthos.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return ZinthosConfig.get().magiculeAcquirement;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODES;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // floorMod keeps stepping backwards in range. From MODE_GRASP (0) in reverse, 0 - 1 = -1
        // wraps to 4 (MODE_MEDITATE), where the % operator would give -1.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), MODES);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int modeNumber) {
        return switch (modeNumber) {
            case MODE_GRASP -> "zinthos.black_grasp";
            case MODE_WALL -> "zinthos.dark_wall";
            case MODE_RAVEN -> "zinthos.raven_bolt";
            case MODE_SINK -> "zinthos.shadow_sink";
            case MODE_MEDITATE -> "zinthos.meditate";
            // Numbers outside 0..4 fall back to the parent's id.
            default -> super.getModeId(instance, modeNumber);
        };
    }

    /** Per-mode cost, read from the config. */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int modeNumber) {
        // Fetched on each call rather than cached in a field.
        ZinthosConfig cfg = ZinthosConfig.get();
        return switch (modeNumber) {
            case MODE_GRASP -> cfg.graspCost;
            case MODE_WALL -> cfg.wallCost;
            case MODE_RAVEN -> cfg.ravenCost;
            case MODE_SINK -> cfg.sinkCost;
            default -> 0.0; // MODE_MEDITATE and unknown modes are free.
        };
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        // 20 * 60 = 1200 ticks, which is one minute at Minecraft's 20 ticks per second.
        return 20 * 60;
    }

    /** Non-player entities only; players are ticked through {@link #tickEveryTick}. */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player)) tickEveryTick(instance, entity);
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        // Combat state is only driven on the server; the client returns before any mastery check.
        if (entity.level().isClientSide()) return;
        // Same gate as spendable: zero mastery still ticks, and only negative values stop it.
        if (instance.getMastery() < 0) return;
        ZinthosCombat.tick(this, instance, entity);
    }

    /** Mastery below zero means the skill cannot act yet. */
    private static boolean spendable(ManasSkillInstance instance) {
        // Equivalent to mastery >= 0, so a fresh skill at zero mastery can already act.
        return !(instance.getMastery() < 0);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // The parent's forget logic runs first. The clear call is skipped on the client, matching
        // the server-only ticking.
        if (!entity.level().isClientSide()) ZinthosCombat.clear(entity);
    }

    /** Raven and sink fire on key press. */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int modeNumber) {
        // Grasp, wall and meditate fall through both branches and do nothing on press, since they
        // act in onHeld.
        if (entity.level().isClientSide() || !spendable(instance)) return;
        if (modeNumber == MODE_RAVEN) {
            ZinthosCombat.raven(this, instance, entity);
        } else if (modeNumber == MODE_SINK) {
            ZinthosCombat.sink(this, instance, entity);
        }
    }

    /**
     * Grasp, wall and meditate are held actions; other modes are not held. The client
     * always keeps holding, the server defers to {@link ZinthosCombat}.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int modeNumber) {
        // Raven and sink return false here on both sides, so they never enter a hold.
        if (modeNumber != MODE_GRASP && modeNumber != MODE_WALL && modeNumber != MODE_MEDITATE) return false;
        if (entity.level().isClientSide()) return true;
        boolean active = spendable(instance);
        if (!active) return false;
        // The default branch is reached only by MODE_GRASP, because the check above lets just
        // three modes through.
        return switch (modeNumber) {
            case MODE_MEDITATE -> ZinthosCombat.meditateHeld(instance, entity, ticksHeld);
            case MODE_WALL -> ZinthosCombat.wallHeld(this, instance, entity, ticksHeld);
            default -> ZinthosCombat.graspHeld(this, instance, entity, ticksHeld);
        };
    }

    /** Server-side key-up for the held actions. */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int keyNumber, int modeNumber) {
        // Unlike press and hold, there is no mastery check here, so held actions still get their
        // release call at any mastery. Raven and sink hit the empty default.
        if (entity.level().isClientSide()) return;
        switch (modeNumber) {
            case MODE_GRASP -> ZinthosCombat.graspRelease(this, instance, entity);
            case MODE_WALL -> ZinthosCombat.wallRelease(entity);
            case MODE_MEDITATE -> ZinthosCombat.meditateRelease(instance, entity);
            default -> {}
        }
    }
}
