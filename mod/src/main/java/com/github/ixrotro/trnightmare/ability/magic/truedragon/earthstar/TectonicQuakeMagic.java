package com.github.ixrotro.trnightmare.ability.magic.truedragon.earthstar;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonGrief;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTrueDragonMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.EarthstarFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Tectonic Quake - hold to chant, then release to send an expanding quake out from the
 * caster's position. The terrain is fractured in rings, and grounded entities reached by
 * the front are damaged, burdened and knocked upward.
 */
public class TectonicQuakeMagic extends EarthstarMagic {

    /**
     * One active quake. The config is captured at release, so later config changes don't alter a
     * quake already running. The hit set makes sure each entity is struck at most once per quake.
     */
    private record Quake(ServerLevel level, LivingEntity owner, Vec3 center, DamageSource source, long start, Set<UUID> hit, NightmareTrueDragonMagicConfig.TectonicQuake cfg) {}
    /**
     * Shared by every server and level. Entries are added on release and removed only by tickAll
     * once their life has run out or their server has stopped.
     */
    private static final List<Quake> QUAKES = new ArrayList<>();

    public static final float SPEED = 0.9F;
    public static final int WAVES = 3;

    private static NightmareTrueDragonMagicConfig.TectonicQuake cfg() { return NightmareTrueDragonMagicConfig.get().Earthstar.TectonicQuake; }
    /**
     * Ticks for the front to reach the radius, plus 31 more. Example: radius 18 gives 18 / 0.9 =
     * 20, plus 31, for 51 ticks.
     */
    private static int life(float radius) { return (int)(radius / SPEED) + 21 + 10; }

    /**
     * castTime is configured in seconds and converted to ticks here.
     */
    public int getDefaultCastTime() { return cfg().castTime * 20; }
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int mode) { return cfg().magiculeCost; }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int castingTick, int mode) {
        if (!entity.level().isClientSide()) applyCastingVisual(instance, entity, castingTick, mode);
        if (entity.level().isClientSide()) return true;
        // Blocking is checked only on the first held tick, not on every tick of the chant.
        if (castingTick == 0 && isCastingBlocked(instance, entity)) return false;
        this.chant(entity, false, this.getCastingTime(instance, entity));
        if (castingTick % 15 == 0)
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.STONE_BREAK, SoundSource.PLAYERS, 1.0F, 0.5F);
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int castingTick, int keyNumber, int mode) {
        // The chant effect is removed before the time and energy checks, so an early or failed
        // release still clears it.
        if (!(entity.level() instanceof ServerLevel level)) return;
        entity.removeEffect(NightmareMobEffects.EARTHSTAR_CHANT);
        if (castingTick < this.getCastingTime(instance, entity)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        NightmareTrueDragonMagicConfig.TectonicQuake c = cfg();
        Vec3 center = ground(level, entity.position());
        QUAKES.add(new Quake(level, entity, center, earthSource(entity, TensuraDamageTypes.EARTH_ELEMENTAL, instance, mode), level.getGameTime(), new HashSet<>(), c));
        send(level, new EarthstarFxPacket(1, center, center, life(c.radius), c.radius, entity.getRandom().nextLong()));
        fracture(level, entity, instance, center, c.radius);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_EMERGE, SoundSource.PLAYERS, 3.0F, 0.6F);
        instance.addMasteryPoint(entity);
    }

    // Shatters the surface in 2-block rings, each delayed to match the quake front.
    private static void fracture(ServerLevel level, LivingEntity entity, ManasSkillInstance instance, Vec3 center, float radius) {
        if (!TrueDragonGrief.allowed(level)) return;
        RandomSource r = level.random;

        // The terrain is split into 2-block rings. Example: radius 9 gives ceil(4.5) = 5 rings.
        // There is always at least one ring.
        int bands = Math.max(1, net.minecraft.util.Mth.ceil(radius / 2.0F));
        TrueDragonGrief.Job[] fissures = new TrueDragonGrief.Job[bands];
        for (int b = 0; b < bands; b++) {
            // Each ring waits until the front reaches its inner edge. Example: ring 3 starts at 6
            // blocks, and 6 / 0.9 = 6.67, which truncates to a 6-tick delay.
            int delay = (int)((b * 2.0F) / SPEED);
            TrueDragonGrief.job(level, entity, instance, EarthstarMagic::shatter)
                    .surfaceRing(center, b * 2.0, b * 2.0 + 2.0, 4, 6).delay(delay).submit();
            // Fissure blocks of this ring, filled in below and submitted with the same delay
            fissures[b] = TrueDragonGrief.job(level, entity, instance, TectonicQuakeMagic::split).delay(delay);
        }

        // Fissure lines: wandering outward, deepest halfway to the rim
        int lines = 5 + r.nextInt(3);
        for (int l = 0; l < lines; l++) {
            // Lines are spaced evenly around the circle, each jittered by up to 0.6 radians.
            double angle = Math.PI * 2 * l / lines + r.nextDouble() * 0.6;
            for (double d = 2.5; d <= radius; d += 0.7) {
                // Each 0.7-block step drifts by up to 0.06 radians either way, so the line
                // wanders.
                angle += (r.nextDouble() - 0.5) * 0.12;
                BlockPos g = TrueDragonGrief.surface(level, net.minecraft.util.Mth.floor(center.x + Math.cos(angle) * d),
                        net.minecraft.util.Mth.floor(center.z + Math.sin(angle) * d), net.minecraft.util.Mth.floor(center.y), 4, 6);
                if (g == null) continue;
                // The depth peaks halfway to the rim. Example: radius 10 at d = 5 gives 1 + 3 = 4
                // blocks, while d near 0 or near the radius gives 1.
                int depth = 1 + (int)Math.round(3.0 * Math.sin(Math.PI * d / radius));
                // Fissure blocks join the ring their distance falls in. Clamping keeps d = radius
                // inside the array. Example: radius 10 gives 5 rings, and d = 10 maps to index 5,
                // clamped to 4.
                TrueDragonGrief.Job band = fissures[Math.min(bands - 1, (int)(d / 2.0))];
                for (int i = 0; i < depth; i++) band.add(g.below(i), 1.0F);
            }
        }
        // Fissure jobs are submitted only after every line has filled them in.
        for (TrueDragonGrief.Job band : fissures) band.submit();
    }

    // Opens the fissure: clears plants on top, then breaks earth or fragile blocks
    private static void split(TrueDragonGrief.Ctx ctx, BlockPos pos, BlockState state, float v) {
        // A plant on top is cleared even when the block below is neither earth nor fragile.
        if (TrueDragonGrief.isPlant(ctx.level.getBlockState(pos.above()))) ctx.destroy(pos.above());
        if (TrueDragonGrief.isEarth(state) || TrueDragonGrief.isFragile(state)) ctx.destroy(pos);
    }

    public static void tickAll(MinecraftServer server) {
        if (QUAKES.isEmpty()) return;
        Iterator<Quake> it = QUAKES.iterator();
        while (it.hasNext()) {
            Quake q = it.next();
            // The shared list can hold quakes of other servers; those are left for their own
            // server's tick, unless that server is no longer running.
            if (q.level.getServer() != server) {
                if (!q.level.getServer().isRunning()) it.remove();
                continue;
            }

            float R = q.cfg.radius; // fixed by config, independent of the hold time
            long age = q.level.getGameTime() - q.start;
            if (age > life(R)) { it.remove(); continue; }

            float front = age * SPEED;
            // Once the front is more than 2 blocks past the radius, nothing more happens. The
            // entry only waits out its life, with no damage and no sound.
            if (front > R + 2.0F) continue;
            Vec3 c = q.center;
            // Search up to 4 blocks above and below the epicenter
            AABB box = new AABB(c, c).inflate(front + 1.0, 4.0, front + 1.0);
            for (LivingEntity e : q.level.getEntitiesOfClass(LivingEntity.class, box, le -> valid(q.owner, le))) {
                // Each entity is struck once per quake, even if it stays inside the front.
                if (q.hit.contains(e.getUUID())) continue;
                double dx = e.getX() - c.x, dz = e.getZ() - c.z;
                double d = Math.sqrt(dx * dx + dz * dz);
                // Only grounded targets the front has already reached are struck
                boolean grounded = e.onGround() || (e.getY() - c.y) < 1.5;
                if (d > front || d > R || !grounded) continue;
                q.hit.add(e.getUUID());
                // Resetting the hurt cooldown keeps a recent hit from absorbing the quake damage.
                e.invulnerableTime = 0;
                e.hurt(q.source, q.cfg.damage);
                e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), q.cfg.burdenTicks, q.cfg.burdenAmplifier), q.owner);
                e.setDeltaMovement(e.getDeltaMovement().add(0, 0.5, 0));
                // Marks the velocity change so the upward knock is sent to the client.
                e.hurtMarked = true;
            }
            if (age % 6L == 0L)
                q.level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.5F, 0.4F);
        }
    }
}
