/*
 * Demon Logs chants with a 3.5 circle. It replaces the parent's chant sounds entirely: an anvil on
 * the first tick, an impact every 8 ticks that creeps forward, and a beacon sound on the last
 * chant tick. On cast, a DragonSlayerKit.Striker carries the damage type and the mastery
 * multiplier. The logs start from a ground point just ahead of the caster, facing flat forward. An
 * effect packet then carries the cone, length, erupt time and field time. All of these numbers
 * come from the DemonLogs config section.
 */
package com.github.ixrotro.trnightmare.ability.magic.earth.steel;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSteelMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.SteelMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Demon Logs Steel Shards</b> — a volley of iron logs launched forward in a cone, leaving a field
 * of steel shards behind.
 */
public class DemonLogsSteelShardsMagic extends ChantedSteelMagic {
    public DemonLogsSteelShardsMagic() {
        super("demon_logs_steel_shards");
    }

    private static NightmareSteelMagicConfig.DemonLogs cfg() {
        return config().DemonLogs;
    }

    /**
     * The chant length from config. The creeping impacts and the final beacon sound scale with it.
     */
    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 3.5F;
    }

    @Override
    protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int ticksHeld, int chant) {
        // This runs once, because onHeld only reaches here while ticksHeld <= chant.
        if (ticksHeld == 0) {
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 1.2F, 0.5F);
        }
        // A line of impacts creeping outward in front while chanting.
        if (ticksHeld % 8 == 0) {
            Vec3 fwd = SteelMagic.flatForward(caster);
            // The distance grows from 1.2 toward 3.2 blocks over the chant. With chant 40 at tick
            // 16, it is 1.2 + 2.0 * 16 / 40 = 2.0.
            Vec3 ahead = SteelMagic.ground(level, caster.position().add(fwd.scale(1.2 + 2.0 * ticksHeld / Math.max(1, chant))), 1.5, 4.0);
            // The seed mixes the caster id and the tick, so each impact in the line gets a
            // distinct seed.
            SteelMagic.impact(level, ahead.add(0.0, 0.1, 0.0), 0.8F, 0, (long) caster.getId() * 37L + ticksHeld);
            // The pitch rises from 0.5 at the start to 1.0 when ticksHeld equals chant.
            level.playSound(null, ahead.x, ahead.y, ahead.z, SoundEvents.CHAIN_STEP, SoundSource.PLAYERS, 1.0F, 0.5F + (float) ticksHeld / Math.max(1, chant * 2));
        }
        // This is the last tick of the chant window; later held ticks skip onChant.
        if (ticksHeld == chant) {
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.4F, 0.6F);
        }
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        NightmareSteelMagicConfig.DemonLogs c = cfg();
        // The multiplier for the mastery state comes from DragonSlayerKit, and the Striker applies
        // it to all log damage.
        float mult = DragonSlayerKit.mastered(instance, caster, c.masteredDamageMultiplier);
        DragonSlayerKit.Striker striker = new DragonSlayerKit.Striker(this, instance, caster, mode,
                TensuraDamageTypes.EARTH_ELEMENTAL, mult);
        Vec3 dir = SteelMagic.flatForward(caster);
        // Ground point just ahead of the caster.
        Vec3 origin = SteelMagic.ground(level, caster.position().add(dir.scale(0.6)), 1.5, 6.0);

        // The logs use the same origin and flat direction that the packet sends.
        SteelMagic.startLogs(level, striker, origin, dir);

        // The eruption lasts at least one tick, even if the config is 0.
        int eruptTicks = Math.max(1, c.eruptTicks);
        // Negative seconds clamp to 0, then convert at 20 ticks each. For example, 5 seconds gives
        // 100 ticks.
        int fieldTicks = Math.max(0, c.fieldSeconds) * 20;
        // The cone is rounded to whole degrees. The second vector holds the flat direction in x
        // and z, and fieldTicks in its y component.
        SteelMagic.fx(level, origin, new SteelMagicFxPacket(10, caster.getId(), (int) Math.round(c.coneDegrees), origin,
                new Vec3(dir.x, fieldTicks, dir.z), eruptTicks, (float) c.length, caster.getRandom().nextLong()));

        caster.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.ANVIL_DESTROY, SoundSource.PLAYERS, 2.0F, 0.4F);
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.4F, 1.1F);
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.2F, 0.7F);
        // The cooldown comes last, after damage and effects are started.
        instance.setCoolDown(c.cooldown, mode);
    }
}
