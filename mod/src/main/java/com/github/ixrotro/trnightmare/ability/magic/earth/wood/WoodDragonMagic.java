/*
 * Makes roots erupt beside an aimed target, hit it once, then crush it once per second while
 * draining from it to the caster. cast works out the eruption spot, sends one effect packet
 * covering the whole sequence and queues a Coil in the static COILS list. tickAll advances every
 * coil by one tick, applying the impact at the erupt tick, an optional WoodBinds hold, and the
 * crush pulses. Damage, drain and holdTarget are read from config on each call, while the eruption
 * delay and crush count are fixed when the spell is cast.
 */
package com.github.ixrotro.trnightmare.ability.magic.earth.wood;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWoodMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.WoodMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class WoodDragonMagic extends AbstractWoodMagic {
    /** Ticks between crush/drain pulses (one per second). */
    private static final int CRUSH_INTERVAL = 20;

    /**
     * Active coils for all casters. cast adds to this list and tickAll removes from it.
     */
    private static final List<Coil> COILS = new ArrayList<>();

    public WoodDragonMagic() {
        super("wood_dragon");
    }

    private static NightmareWoodMagicConfig.WoodDragon cfg() {
        return config().WoodDragon;
    }

    private static final class Coil {
        final ServerLevel level;
        final LivingEntity caster;
        final LivingEntity target;
        final DamageSource source;
        /**
         * Age at which the impact lands; crushes is the number of crush pulses that follow it.
         */
        final int erupt;
        final int crushes;
        final long seed;
        /**
         * Ticks since cast. It is incremented before any check, so the first tickAll call sees age
         * 1.
         */
        int age;

        Coil(ServerLevel level, LivingEntity caster, LivingEntity target, DamageSource source,
                int erupt, int crushes, long seed) {
            this.level = level;
            this.caster = caster;
            this.target = target;
            this.source = source;
            this.erupt = erupt;
            this.crushes = crushes;
            this.seed = seed;
        }
    }

    @Override
    protected int castTicks() {
        return cfg().castTicks;
    }

    @Override
    protected double cost() {
        return cfg().magiculeCost;
    }

    @Override
    protected int cooldownSeconds() {
        return cfg().cooldown;
    }

    @Override
    protected float circleSize() {
        return 2.4F;
    }

    @Nullable
    @Override
    protected String precheck(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        return WoodMagic.aimTarget(entity, cfg().aimRange) == null
                ? "trnightmare.magic.wood.no_target" : null;
    }

    @Override
    protected boolean cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmareWoodMagicConfig.WoodDragon cfg = cfg();
        LivingEntity target = WoodMagic.aimTarget(entity, cfg.aimRange);
        if (target == null) {
            return false;
        }
        // The eruption delay is at least 4 ticks and the crush count at least 0, whatever the
        // config holds.
        int erupt = Math.max(4, cfg.eruptTicks);
        int crushes = Math.max(0, cfg.crushSeconds);
        long seed = entity.getRandom().nextLong();
        // Flat vector from the target toward the caster. When the two stand at nearly the same
        // spot it falls back to +x.
        Vec3 away = entity.position().subtract(target.position()).multiply(1.0D, 0.0D, 1.0D);
        away = away.lengthSqr() < 1.0E-4D ? new Vec3(1.0D, 0.0D, 0.0D) : away.normalize();
        Vec3 side = new Vec3(-away.z, 0.0D, away.x); // rises to the caster's side of the target
        // The hole lies 3.2 blocks from the target toward the caster and 1.2 blocks to the side,
        // at a ground height searched from half a block above the target's feet.
        Vec3 hole = target.position().add(away.scale(3.2D)).add(side.scale(1.2D));
        hole = new Vec3(hole.x, WoodMagic.groundY(level, hole.x, target.getY() + 0.5D, hole.z, 8), hole.z);
        COILS.add(new Coil(level, entity, target, woodSource(instance, entity, mode),
                erupt, crushes, seed));
        // The effect lasts through the eruption, every crush interval and 4 extra ticks: an erupt
        // of 10 with 3 crushes gives 10 + 60 + 4 = 74.
        int hold = erupt + crushes * CRUSH_INTERVAL + 4;
        WoodMagic.fx(level, target.position(), new WoodMagicFxPacket(4,
                entity.getId(), target.getId(), hole,
                new Vec3(20.0D, target.getBbHeight(), target.getBbWidth()), hold, erupt, seed));
        level.playSound(null, hole.x, hole.y, hole.z, SoundEvents.ROOTED_DIRT_BREAK,
                SoundSource.PLAYERS, 2.0F, 0.5F);
        level.playSound(null, hole.x, hole.y, hole.z, SoundEvents.RAVAGER_ROAR,
                SoundSource.PLAYERS, 1.2F, 0.6F);
        return true;
    }

    public static void tickAll(MinecraftServer server) {
        if (COILS.isEmpty()) {
            return;
        }
        NightmareWoodMagicConfig.WoodDragon cfg = cfg();
        Iterator<Coil> it = COILS.iterator();
        while (it.hasNext()) {
            Coil coil = it.next();
            // If the caster dies or leaves the level, or the coil belongs to another server, the
            // coil ends at once and WoodMagic.end runs at the target's position.
            if (coil.level.getServer() != server || !coil.caster.isAlive()
                    || coil.caster.level() != coil.level) {
                it.remove();
                WoodMagic.end(coil.level, coil.target.position(), coil.seed);
                continue;
            }
            coil.age++;
            LivingEntity target = coil.target;
            // live turns false once the target dies or changes level, and the impact and pulses
            // are then skipped.
            boolean live = target.isAlive() && target.level() == coil.level;
            // The impact fires once, at age == erupt. A target that is gone on that tick misses
            // it.
            if (coil.age == coil.erupt && live) {
                WoodMagic.hurt(target, coil.source, cfg.impactDamage);
                if (cfg.holdTarget && coil.crushes > 0) {
                    // The bind lasts crushes * 20 + 2 ticks from the impact, which matches the
                    // coil's own end. Fire cannot break it, and no separate bind effect is sent.
                    WoodBinds.bind(coil.caster, target, coil.crushes * CRUSH_INTERVAL + 2, false, false);
                }
                coil.level.playSound(null, target.getX(), target.getY(), target.getZ(),
                        SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, SoundSource.PLAYERS, 1.6F, 0.6F);
            }
            int since = coil.age - coil.erupt;
            // Pulses land when since is 20, 40 and so on, up to crushes * 20. With an erupt of 10
            // and 3 crushes they fall at ages 30, 50 and 70.
            if (since > 0 && since % CRUSH_INTERVAL == 0 && since / CRUSH_INTERVAL <= coil.crushes && live) {
                WoodMagic.hurt(target, coil.source, cfg.crushDamagePerSecond);
                // Each pulse gives the caster whatever drain takes from the target using
                // drainFraction.
                WoodMagic.give(coil.caster, WoodMagic.drain(target, coil.caster, cfg.drainFraction));
                coil.level.playSound(null, target.getX(), target.getY(), target.getZ(),
                        SoundEvents.WOOD_BREAK, SoundSource.PLAYERS, 1.6F, 0.5F);
            }
            // A normal end comes 2 ticks after the last pulse (age 72 in the example above). A
            // target lost after eruption ends the coil on that call, while one lost earlier keeps
            // it until age passes erupt. Only the lost-target case calls WoodMagic.end here.
            if (since >= coil.crushes * CRUSH_INTERVAL + 2 || (!live && coil.age > coil.erupt)) {
                it.remove();
                if (!live) {
                    // Target is gone: end the roots where it was.
                    WoodMagic.end(coil.level, target.position(), coil.seed);
                }
            }
        }
    }
}
