/*
 * Prism Beam uses the smallest circle and a quick chime as its chant cue. On cast it fires through
 * CrystalMagic.firePrism with an earth-elemental source and two values, direct damage and split
 * damage, each scaled by mastery, then sets the configured cooldown. It overrides no canCast rule,
 * so any completed chant with enough energy fires.
 */
package com.github.ixrotro.trnightmare.ability.magic.crystal;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareCrystalMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Prism Beam - fires a prism beam with separate direct and split damage.
 */
public class PrismBeamMagic extends ChantedCrystalMagic {

    public PrismBeamMagic() {
        super("prism_beam");
    }

    private static NightmareCrystalMagicConfig.PrismBeam cfg() {
        return config().PrismBeam;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 1.2F;
    }

    @Override
    protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity entity,
                           int heldTicks, int castTime) {
        // Chimes every fourth tick, the fastest of the chant cues. The pitch runs from 1.2 up to
        // 1.7 at a full chant, and a zero castTime divides by 1, not 0.
        if (heldTicks % 4 == 0) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8F,
                    1.2F + (float) heldTicks / Math.max(1, castTime * 2));
        }
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmareCrystalMagicConfig.PrismBeam cfg = cfg();
        CrystalMagic.firePrism(level, entity, crystalSource(instance, entity, mode),
                scaled(instance, entity, cfg.damage), scaled(instance, entity, cfg.splitDamage),
                entity.getRandom().nextLong());
        instance.setCoolDown(cfg.cooldown, mode);
    }
}
