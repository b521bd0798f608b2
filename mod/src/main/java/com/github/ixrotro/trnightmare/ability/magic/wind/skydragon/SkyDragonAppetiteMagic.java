package com.github.ixrotro.trnightmare.ability.magic.wind.skydragon;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSkyDragonMagicConfig;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerProgression;
import com.github.ixrotro.trnightmare.network.play2client.DragonSlayerFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * SKY DRAGON APPETITE — the wind-element passive: while feeding, the caster's magicule reserve
 * is refilled over time, with a bonus while airborne. Every gain routes through
 * {@link DragonSlayerKit#restoreMagicule}. All magnitudes are read from
 * {@code NightmareSkyDragonMagicConfig.Appetite}.
 *
 * <p>Players are fed every 20 ticks through {@link #tickEveryTick}; other entities through
 * {@link #onTick}. The skill has no active cast or hold.
 */
public class SkyDragonAppetiteMagic extends AbstractSkyDragonMagic implements EveryTickSkill
{
    public SkyDragonAppetiteMagic()
    {
        super("sky_dragon_appetite");
    }

    // ── Active lifecycle: a passive-only skill never casts or holds ──
    public int getDefaultCastTime() { return 0; }
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0.0; }
    /**
     * Returning false ends any hold at once.
     */
    @Override public boolean onHeld(ManasSkillInstance instance, LivingEntity caster, int heldTicks, int mode) { return false; }

    /** Feeds the appetite for {@code seconds} of passive exposure; {@code visual} fires the sip
     *  FX + sound when magicule was restored. */
    private static void feed(ServerLevel level, LivingEntity caster, double seconds, boolean visual)
    {
        NightmareSkyDragonMagicConfig.Appetite c = config().Appetite;
        // Example: magiculePerSecond 2, seconds 1 and airborneBonus 0.5 while airborne give 3. A
        // negative bonus is clamped to 0.
        double rate = c.magiculePerSecond * seconds * (SkyDragonMagic.airborne(caster) ? 1.0 + Math.max(0.0, c.airborneBonus) : 1.0);
        // Scaled by the caster's dragon slayer progression for the sky element.
        rate = DragonSlayerProgression.appetite(caster, DragonElement.SKY, rate);
        // Effects fire only when restoreMagicule reports a gain and visual is requested.
        if (DragonSlayerKit.restoreMagicule(caster, rate) && visual)
        {
            Vec3 look = caster.getLookAngle();
            // The mouth point sits 0.35 ahead along the look vector and 0.15 below the eyes.
            Vec3 mouth = caster.getEyePosition().add(look.scale(0.35)).add(0, -0.15, 0);
            DragonSlayerKit.fx(level, mouth, new DragonSlayerFxPacket(
                88, caster.getId(),
                -1, mouth, look, 0, 1.0F, 0.0F, level.getGameTime() * 19L + caster.getId()));
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.BREEZE_INHALE, SoundSource.PLAYERS, 0.4F, 1.5F);
        }
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity caster)
    {
        if (!(caster.level() instanceof ServerLevel level)) return;
        // Runs once per 20 ticks and credits 1 second each time, so feeding matches real time.
        if ((caster.tickCount % 20) != 0) return;
        // The tickCount % 60 check shows effects on every third feed; a multiple of 60 is always a
        // multiple of 20.
        if (config().Appetite.enabled && SkyDragonMagic.feeding(caster)) feed(level, caster, 1.0, caster.tickCount % 60 == 0);
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity)
    {
        // Players are fed by tickEveryTick; skipping them here keeps them from being fed twice.
        if (entity instanceof ServerPlayer) return;
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Each call credits 5 seconds of feeding and always shows effects.
        if (config().Appetite.enabled && SkyDragonMagic.feeding(entity)) feed(level, entity, 5.0, true);
    }
}
