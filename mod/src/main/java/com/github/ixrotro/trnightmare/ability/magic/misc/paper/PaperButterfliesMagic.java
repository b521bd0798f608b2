package com.github.ixrotro.trnightmare.ability.magic.misc.paper;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmarePaperMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;

/**
 * Paper Butterflies: releases a ring of paper butterflies that seek enemies
 * (aimed foe first, then those nearby) and sting them for damage and
 * blindness. The butterflies are simulated in {@link PaperArt}; one fades
 * when its lifetime runs out or it flies into a solid block.
 */
public class PaperButterfliesMagic extends AbstractPaperMagic {
    public PaperButterfliesMagic() {
        super("paper_butterflies");
    }

    private static NightmarePaperMagicConfig.PaperButterflies cfg() {
        return config().PaperButterflies;
    }

    /**
     * The cast time comes straight from config.
     */
    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity caster, ManasSkillInstance skill, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 1.2f;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance skill, LivingEntity caster, int mode) {
        var c = cfg();
        net.minecraft.world.damagesource.DamageSource source = magicSource(skill, caster, mode);
        // Damage is scaled once, and every butterfly carries the full scaled amount to its own
        // sting.
        PaperArt.launchButterflies(level, caster, source, scaled(skill, caster, c.damage));
        PaperArt.release(level, caster, 0.8f); // the paper pop where the swarm is born
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.BOOK_PAGE_TURN,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.4f, 1.3f);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.ELYTRA_FLYING,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.4f, 2.0f);
        // The cooldown is set for the cast mode only, after the swarm has launched.
        skill.setCoolDown(c.cooldown, mode);
    }
}
