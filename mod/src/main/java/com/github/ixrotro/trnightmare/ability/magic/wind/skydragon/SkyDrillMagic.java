/*
 * Casts the sky drill: the configured castTicks set the cast time, circleSize and chargeBit are
 * values handed to the parent class for the charge, and cast starts the drill from the striker,
 * plays the rising_dragon clip and a high-pitched dragon growl, then applies the per-mode
 * cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.wind.skydragon;

import com.github.ixrotro.trnightmare.ability.battlewill.ArtSupport;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSkyDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Chanted sky drill: charges behind a magic circle with its own charge bit (0x200000), then
 * launches the drill.
 */
public class SkyDrillMagic extends ChantedSkyDragonMagic {

    public SkyDrillMagic() {
        super("sky_drill");
    }

    private static NightmareSkyDragonMagicConfig.SkyDrill cfg() {
        return config().SkyDrill;
    }

    public int getDefaultCastTime() {
        // The charge duration in ticks comes from config and is read fresh on each call.
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity performer, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        // Circle size used by the parent's charge phase.
        return 3.5F;
    }

    @Override
    protected int chargeBit() {
        return 0x200000;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity performer, int mode) {
        SkyDragonMagic.startDrill(level, striker(instance, performer, mode));
        ArtSupport.playClip(performer, "rising_dragon");
        // Dragon roar on launch.
        level.playSound(null, performer.getX(), performer.getY(), performer.getZ(),
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.4F, 1.7F);
        // The cooldown is set after the drill starts and the effects play, for the mode that was
        // cast.
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
