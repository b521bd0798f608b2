/*
 * Raises an element shield on the caster for the configured Shield duration, plays two sounds
 * centred on the caster and sets this mode's cooldown. Unlike the other forms, it builds no damage
 * source and takes no aim point, so only the duration, cost, cast time and cooldown come from
 * config.
 */
package com.github.ixrotro.trnightmare.ability.magic.maker;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareMakerMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shield form - raises an element shield around the caster for the configured
 * duration (see {@code MakerMagic#startShield}).
 */
public class MakeShield extends MakeMagic {
    public MakeShield(MakeElement element) {
        super(element, "shield");
    }

    private static NightmareMakerMagicConfig.Shield cfg() {
        return config().Shield;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity caster, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 1.8f;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        // A configured duration below one, such as 0, is raised to 1 tick before the shield
        // starts.
        MakerMagic.startShield(level, caster, element(), Math.max(1, cfg().durationTicks));

        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), element().formSound(), SoundSource.PLAYERS, 1.2f, 0.8f);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), element().heavySound(), SoundSource.PLAYERS, 0.6f, 1.4f);
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
