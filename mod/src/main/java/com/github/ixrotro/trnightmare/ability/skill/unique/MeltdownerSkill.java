/*
 * Declares a unique skill with four modes that hands its ticking, key actions and forget clean-up
 * to Meltdowner, passing itself, the instance, the entity and the mode. onTick skips players,
 * leaving them to tickEveryTick, while other entities tick through onTick. Press, hold and release
 * act only on the server; on the client, a holdable mode just reports the hold as kept. The skill
 * charges no magicule per mode, and its acquiring cost comes from the config.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.meltdowner.Meltdowner;
import com.github.ixrotro.trnightmare.config.ability.skill.MeltdownerConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Meltdowner — a {@code SkillType.UNIQUE} skill. Ticking goes through {@link Meltdowner},
 * also via {@link EveryTickSkill#tickEveryTick}; pressed and released key actions are
 * server-only and dispatched from {@link #onPressed} and {@link #onRelease} via {@link Meltdowner}.
 */
public class MeltdownerSkill extends Skill implements EveryTickSkill {

    public static final ResourceLocation TREE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "meltdowner");

    /** Modes 0=beam, 1=volley, 2=particle_shield, 3=diffusion. */
    private static final int MODES = 4;

    public MeltdownerSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/unique/meltdowner.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return MeltdownerConfig.get().magiculeAcquirement;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODES;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Wraps over the four modes. For example, mode 3 forward gives 0, and mode 0 in reverse
        // gives 3.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), MODES);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Any mode outside the four Meltdowner constants falls back to the parent's id.
        return switch (mode) {
            case Meltdowner.MODE_BEAM -> "meltdowner.beam";
            case Meltdowner.MODE_RAPID -> "meltdowner.volley";
            case Meltdowner.MODE_SHIELD -> "meltdowner.particle_shield";
            case Meltdowner.MODE_CARD -> "meltdowner.diffusion";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Returns zero in every mode.
        return 0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking is allowed whether or not the skill is toggled, so Meltdowner.tick runs every
        // time a tick path calls it.
        return true;
    }

    /** Players are skipped here so they are not ticked twice alongside {@link #tickEveryTick}. */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player)) Meltdowner.tick(this, instance, entity);
    }

    /** See {@link EveryTickSkill}. */
    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        Meltdowner.tick(this, instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The parent's forget handling runs before Meltdowner's own clean-up.
        super.onForgetSkill(instance, entity);
        Meltdowner.forget(instance, entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        Meltdowner.press(this, instance, entity, mode);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // A non-holdable mode ends the hold on both sides. For a holdable mode the client just
        // returns true, so the hold continues there while the server decides through
        // Meltdowner.held.
        if (!Meltdowner.holdable(instance, mode)) return false;
        if (entity.level().isClientSide()) return true;
        return Meltdowner.held(this, instance, entity, heldTicks, mode);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        Meltdowner.release(this, instance, entity, mode);
    }

}
