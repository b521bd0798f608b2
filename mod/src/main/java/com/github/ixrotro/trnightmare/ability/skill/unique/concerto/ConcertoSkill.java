/*
 * Defines Concerto as a toggleable unique skill whose modes, names, ids and costs come from
 * ConcertoModes. Key presses are forwarded to ConcertoModes.press, but only on the server. On the
 * server, a ConcertoSongs heartbeat runs only when mastery is non-negative and ConcertoSongs.leads
 * accepts the entity. The every-tick path passes 2, and the regular tick passes 110 for
 * non-players only. Toggling off and forgetting the skill hand off to ConcertoSongs after the
 * superclass has run.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.concerto;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.ConcertoConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Concerto: a unique, toggleable voice skill with four modes.
 *
 * <p>Mode order is the wheel order: Pinion's Aria, Overtone Hum,
 * Vox Harmonique, Sweet Dream Encore.
 */
public class ConcertoSkill extends Skill implements EveryTickSkill {

    /**
     * These duplicate ConcertoModes' constants, and the values must stay identical.
     */
    public static final int MODE_ARIA = 0;
    public static final int MODE_HUM = 1;
    public static final int MODE_CONCERTO = 2;
    public static final int MODE_SWEET_DREAM = 3;

    public ConcertoSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/unique/concerto.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return ConcertoConfig.get().epAcquirement;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /** Switching the skill off also silences any live resonance. */
    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // The superclass runs first; the silencing runs only on the server side.
        super.onToggleOff(instance, entity);
        if (!entity.level().isClientSide) {
            ConcertoSongs.silenceResonance(entity);
        }
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Fixed at 4, matching ConcertoModes.COUNT and the four ids.
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Going in reverse adds count - 1 instead of subtracting 1, so the result never goes
        // negative: from mode 0 it gives (0 + 3) % 4 = 3, and going forward from 3 gives 0.
        return reverse ? (mode + getModes(instance) - 1) % getModes(instance)
                : (mode + 1) % getModes(instance);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return ConcertoModes.modeId(mode);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return ConcertoModes.modeName(instance, mode);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return ConcertoModes.cost(mode);
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide) return;
        // Negative mastery skips the heartbeat entirely.
        if (instance.getMastery() < 0) return;
        if (!ConcertoSongs.leads(entity, this)) return;
        ConcertoSongs.heartbeat(instance, entity, 2);
    }

    /** Non-player leads also get a slower heartbeat from the regular skill tick. */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Players stop here, leaving them only the every-tick heartbeat.
        if (entity instanceof Player) return;
        if (entity.level().isClientSide) return;
        if (instance.getMastery() < 0) return;
        if (!ConcertoSongs.leads(entity, this)) return;
        ConcertoSongs.heartbeat(instance, entity, 110);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        if (!entity.level().isClientSide) {
            ConcertoSongs.forget(instance, entity);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // On the client nothing happens, and the boolean returned by press is discarded.
        if (entity.level() instanceof ServerLevel level) {
            ConcertoModes.press(instance, entity, level, mode);
        }
    }
}
