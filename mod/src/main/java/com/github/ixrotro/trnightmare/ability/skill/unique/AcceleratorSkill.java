/*
 * Defines a unique skill with one toggle and four modes, handing the mode work to AcceleratorState
 * (ticking, power-down, announcements, cleanup) and AcceleratorRadial (key actions). Both tick
 * paths end in the same private tick: players through tickEveryTick and other entities through
 * onTick. In Acceleration mode a key press fires a dash at once; in the other modes the hold is
 * kept alive and the release calls AcceleratorRadial.release. The toggle, press and release hooks
 * return early on the client, so their effects run only on the server.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.accelerator.AcceleratorAction;
import com.github.ixrotro.trnightmare.ability.skill.unique.accelerator.AcceleratorRadial;
import com.github.ixrotro.trnightmare.ability.skill.unique.accelerator.AcceleratorState;
import com.github.ixrotro.trnightmare.config.ability.skill.AcceleratorConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Accelerator unique skill: one toggle with four modes that cycle on the mode key
 * (Acceleration, Telekinesis, Earthquake, Touch). The per-tick work lives in
 * {@link AcceleratorState}.
 */
public class AcceleratorSkill extends Skill implements EveryTickSkill {

    public static final ResourceLocation TREE = ResourceLocation.fromNamespaceAndPath("trnightmare", "accelerator");

    /**
     * Mode indices run from 0 to 3, and MODES is their count; nextMode wraps by it and getModeId
     * bounds-checks against it.
     */
    public static final int MODE_ACCELERATION = 0;
    public static final int MODE_TELEKINESIS  = 1;
    public static final int MODE_EARTHQUAKE   = 2;
    public static final int MODE_TOUCH        = 3;
    public static final int MODES = 4;

    /**
     * Entries are indexed by mode number, so their order must match the MODE_ constants above.
     */
    private static final String[] MODE_KEYS = {"acceleration", "telekinesis", "earthquake", "touch"};

    public AcceleratorSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/unique/accelerator.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return AcceleratorConfig.get().magiculeAcquirement;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODES;
    }

    // Cycle on the mode key.
    @Override
    public int nextMode(LivingEntity holder, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // floorMod keeps the result in 0..3 in both directions: reverse from 0 gives -1, which
        // maps to 3, and forward from 3 gives 4, which maps to 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), MODES);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int index) {
        // An out-of-range index is not looked up in MODE_KEYS, which avoids an
        // ArrayIndexOutOfBoundsException, and falls back to the superclass id instead.
        if (index < 0 || index >= MODES) return super.getModeId(instance, index);
        return "accelerator." + MODE_KEYS[index];
    }

    // Using the skill costs no magicules.
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // The toggle is refused when the mastery is negative or when AcceleratorState reports the
        // instance as unarmed.
        return instance.getMastery() >= 0 && !AcceleratorState.unarmed(instance);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    // Players are ticked through EveryTickSkill; other entities are ticked here.
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Players are skipped here because tickEveryTick already ticks them, so each entity runs
        // AcceleratorState.tick only once per tick.
        if (!(entity instanceof Player)) tick(instance, entity);
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        tick(instance, entity);
    }

    private void tick(ManasSkillInstance instance, LivingEntity entity) {
        AcceleratorState.tick(instance, entity);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        AcceleratorState.announce(entity, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // Powering down runs before the off announcement, so the state is cleared before it is
        // reported.
        AcceleratorState.powerDown(entity, instance);
        AcceleratorState.announce(entity, false);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // The superclass handling runs first, then this skill's state and radial data for the
        // entity are cleared.
        AcceleratorState.cleanup(instance, entity);
        AcceleratorRadial.forget(entity);
    }

    // Pressing the key in Acceleration mode fires a dash; other modes act on release.
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        if (mode == MODE_ACCELERATION) {
            AcceleratorRadial.fire(instance, entity, mode, AcceleratorAction.DASH);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticks, int mode) {
        // Keep the hold going outside Acceleration mode so the release is handled.
        return mode != MODE_ACCELERATION;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int keyNumber, int mode) {
        // Acceleration mode already acted on the press, so it is excluded here and the release
        // does not fire a second action.
        if (entity.level().isClientSide() || mode == MODE_ACCELERATION) return;
        AcceleratorRadial.release(instance, entity, mode);
    }
}
