/*
 * Keeps a shared list of travelling wind funnels: launch creates one and the server tick handler
 * moves and applies it each tick until it expires. launch flattens the caster's facing to a
 * horizontal direction, drops the start point onto the ground ahead, records the birth game time
 * and sends an effect packet and sounds. Each tick the funnel advances by speed along its fixed
 * direction, while enemies within a cylinder three radii tall are pulled, swirled and lifted if
 * carriable, and are damaged through the hitter on pulse ticks. The list is cleared when the
 * server stops.
 */
package com.github.ixrotro.trnightmare.ability.magic.slayer;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSlayerArtsMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.ArcaneSlayerFxPacket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Gale towers: small vertical wind funnels that travel the ground in a
 * straight line, pulling, swirling and lifting enemies within a short
 * cylinder and pulsing damage on them. A tornado ends when its duration
 * runs out or its caster dies or leaves the level.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SlayerTornadoes {

    /** The gale hit hook. */
    public interface Hitter {
        /**
         * Called with each enemy inside the funnel and the art's damage, but only on pulse ticks.
         */
        boolean hit(LivingEntity target, float amount);
    }

    /**
     * Holds twisters from every level; the tick handler skips entries whose level belongs to
     * another server instead of removing them.
     */
    private static final List<Twister> TWISTERS = new ArrayList<>();

    private static final class Twister {
        final ServerLevel level;
        final LivingEntity caster;
        final Hitter hitter;
        final NightmareSlayerArtsMagicConfig.TornadoArt art;
        /**
         * Unit-length and horizontal, fixed at launch; pos moves by dir scaled by speed each tick
         * and never changes height.
         */
        final Vec3 dir;
        final long born;
        Vec3 pos;

        Twister(ServerLevel level, LivingEntity caster, Hitter hitter,
                NightmareSlayerArtsMagicConfig.TornadoArt art, Vec3 pos, Vec3 dir, long born) {
            this.level = level;
            this.caster = caster;
            this.hitter = hitter;
            this.art = art;
            this.pos = pos;
            this.dir = dir;
            this.born = born;
        }
    }

    private SlayerTornadoes() {}

    /**
     * Looses one tornado along the caster's facing; {@code school} is the
     * wire school id for the effect packet.
     */
    public static void launch(ServerLevel level, LivingEntity caster, Hitter hitter,
                              NightmareSlayerArtsMagicConfig.TornadoArt art, int school) {
        Vec3 look = caster.getLookAngle();
        Vec3 dir = new Vec3(look.x, 0.0, look.z);
        // Looking straight up or down leaves an almost zero horizontal vector, so a squared length
        // under 1.0E-4 falls back to +Z instead of normalizing it.
        dir = dir.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : dir.normalize();
        // Spawn on the ground just ahead of the caster.
        Vec3 ahead = caster.position().add(dir.scale(2.5));
        // Casts from 2 blocks above to 6 below the point 2.5 blocks ahead; on a miss, such as over
        // a deep drop, the tornado starts at the caster's own height.
        BlockHitResult ground = level.clip(new ClipContext(ahead.add(0, 2.0, 0), ahead.add(0, -6.0, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 start = ground.getType() == HitResult.Type.MISS ? ahead : ground.getLocation();
        TWISTERS.add(new Twister(level, caster, hitter, art, start, dir, level.getGameTime()));
        // The packet carries the same duration, speed and radius the server uses, with duration
        // raised to at least 1 as in the tick check.
        ArcaneSlayerFxPacket.send(level, start,
                new ArcaneSlayerFxPacket(ArcaneSlayerFxPacket.schoolKind(23, school),
                        caster.getId(), -1, start, dir, Math.max(1, art.durationTicks),
                        (float) art.speed, (float) art.radius, caster.getRandom().nextLong()));
        level.playSound(null, start.x, start.y, start.z, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
                SoundSource.PLAYERS, 1.6f, 0.5f);
        level.playSound(null, start.x, start.y, start.z, SoundEvents.ELYTRA_FLYING,
                SoundSource.PLAYERS, 1.2f, 0.6f);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (TWISTERS.isEmpty()) return;
        Iterator<Twister> it = TWISTERS.iterator();
        while (it.hasNext()) {
            Twister twister = it.next();
            if (twister.level.getServer() != event.getServer()) continue;
            // A twister launched earlier in the same tick has age 0, so it moves once and pulses
            // at once, because 0 is a multiple of any interval.
            long age = twister.level.getGameTime() - twister.born;
            NightmareSlayerArtsMagicConfig.TornadoArt art = twister.art;
            // Ends with its duration, or with its caster.
            if (age >= Math.max(1, art.durationTicks) || !twister.caster.isAlive()
                    || twister.caster.level() != twister.level) {
                it.remove();
                continue;
            }
            // The position moves before the entity query, so this tick's pull and damage act at
            // the new spot.
            twister.pos = twister.pos.add(twister.dir.scale(art.speed));
            // Example: radius 2 gives a box 4 wide reaching from 1 below pos to 6 above; the
            // flat-distance check below trims its corners to a circle.
            double r = art.radius, height = r * 3.0;
            // Example: pulseTicks 10 hits at ages 0, 10, 20; zero or negative values clamp to 1,
            // hitting every tick.
            boolean pulse = age % Math.max(1, art.pulseTicks) == 0L;
            AABB box = new AABB(twister.pos.x - r, twister.pos.y - 1, twister.pos.z - r,
                    twister.pos.x + r, twister.pos.y + height, twister.pos.z + r);
            for (LivingEntity target : twister.level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> DragonSlayerKit.enemy(twister.caster, e))) {
                double dx = twister.pos.x - target.getX();
                double dz = twister.pos.z - target.getZ();
                double flat = Math.sqrt(dx * dx + dz * dz);
                if (flat > r) continue;
                if (DragonSlayerKit.carriable(target)) {
                    Vec3 v = target.getDeltaMovement();
                    // Within 0.2 blocks of the axis the direction to the centre is unreliable, so
                    // pull and swirl drop to zero; swirl is the inward vector turned 90 degrees at
                    // 80% strength.
                    Vec3 in = flat < 0.2 ? Vec3.ZERO
                            : new Vec3(dx / flat, 0.0, dz / flat).scale(art.pull);
                    Vec3 swirl = flat < 0.2 ? Vec3.ZERO
                            : new Vec3(-dz / flat, 0.0, dx / flat).scale(art.pull * 0.8);
                    // With height 6, targets below pos.y + 4.5 rise at least at lift; above it
                    // upward speed is capped at 0, so they hover near the top.
                    double up = target.getY() < twister.pos.y + height * 0.75
                            ? Math.max(v.y, art.lift) : Math.min(v.y, 0.0);
                    // Old horizontal speed is damped to 60%, and the funnel's own travel is added
                    // so carried targets keep pace with it.
                    target.setDeltaMovement(v.x * 0.6 + in.x + swirl.x + twister.dir.x * art.speed,
                            up, v.z * 0.6 + in.z + swirl.z + twister.dir.z * art.speed);
                    target.hurtMarked = true;
                    target.fallDistance = 0.0f; // fall protection while carried
                }
                // Damage reaches every enemy inside the circle, carriable or not.
                if (pulse) twister.hitter.hit(target, art.damage);
            }
            // Plays on age 0 and then once every 20 ticks.
            if (age % 20L == 0L) {
                twister.level.playSound(null, twister.pos.x, twister.pos.y, twister.pos.z,
                        SoundEvents.BREEZE_IDLE_AIR, SoundSource.PLAYERS, 1.4f, 0.5f);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        TWISTERS.clear();
    }
}
