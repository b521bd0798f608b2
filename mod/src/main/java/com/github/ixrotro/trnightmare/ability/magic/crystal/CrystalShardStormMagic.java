/*
 * Shard Storm swaps the chant cue for a deeper, louder hum. On cast it takes an aimed point up to
 * aimRange away and starts a storm there through CrystalMagic.startStorm. The regular damage and
 * the burst damage are each scaled by mastery before the storm starts, and the cooldown is set
 * afterwards.
 */
package com.github.ixrotro.trnightmare.ability.magic.crystal;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareCrystalMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Shard Storm - a crystal barrage centred on the aimed point.
 */
public class CrystalShardStormMagic extends ChantedCrystalMagic {

    public CrystalShardStormMagic() {
        super("crystal_shard_storm");
    }

    private static NightmareCrystalMagicConfig.CrystalShardStorm cfg() {
        return config().CrystalShardStorm;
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
        // Wider than the 2.0 default.
        return 2.6F;
    }

    @Override
    protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity entity,
                           int heldTicks, int castTime) {
        // Plays every eighth tick at full volume. The pitch climbs from 0.5 to 1.0 at a full
        // chant; for example, castTime 40 and heldTicks 40 give 0.5 + 40/80 = 1.0.
        if (heldTicks % 8 == 0) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0F,
                    0.5F + (float) heldTicks / Math.max(1, castTime * 2));
        }
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmareCrystalMagicConfig.CrystalShardStorm cfg = cfg();
        Vec3 center = CrystalMagic.aimPoint(level, entity, cfg.aimRange);
        CrystalMagic.startStorm(level, entity, crystalSource(instance, entity, mode), center,
                scaled(instance, entity, cfg.damage), scaled(instance, entity, cfg.burstDamage),
                entity.getRandom().nextLong());
        instance.setCoolDown(cfg.cooldown, mode);
    }
}
