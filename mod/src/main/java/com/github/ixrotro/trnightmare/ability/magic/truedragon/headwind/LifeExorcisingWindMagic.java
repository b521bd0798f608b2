package com.github.ixrotro.trnightmare.ability.magic.truedragon.headwind;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonGrief;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTrueDragonMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.WindBladeFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Headwind blessing magic: a fan of wind blades.
 *
 * <p>Hold to gather the wind; release to loose a fan of blades (spread in yaw,
 * alternating pitch). Each blade flies straight, cutting soft blocks in its path.
 * The first living target it meets takes wind damage that bypasses dodge, with
 * multiplied damage against targets whose EP is far below the owner's, and the
 * blade stops there. A blade stopped by a block carves a short gash instead.
 *
 * <p>The blades are simulated server-side over several ticks; clients are told
 * about the launch and each impact.
 */
public class LifeExorcisingWindMagic extends HeadwindMagic {
    /** Range within which players receive the blade effect packets. */
    private static final double FX_RANGE = 128.0;
    /** At most this many blocks a single blade cuts through per tick. */
    private static final int MAX_CUTS_PER_TICK = 6;
    /** Length of the gash carved from a blade's block impact point. */
    private static final double GASH_DEPTH = 2.5;
    /** Hardest block a gash can destroy. */
    private static final float GASH_HARDNESS = 3.0F;

    /** One wind blade in flight — lives only while it is being animated. */
    private static final class Blade {
        /**
         * All fields are fixed at launch; the blade's position each tick is derived from launched
         * and the game time.
         */
        final ServerLevel level;
        final LivingEntity owner;
        final ManasSkillInstance instance;
        final int mode;
        final int volley;
        final int index;
        final Vec3 origin;
        final Vec3 dir;
        final long launched;

        Blade(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, int mode, int volley, int index,
              Vec3 origin, Vec3 dir, long launched) {
            this.level = level;
            this.owner = owner;
            this.instance = instance;
            this.mode = mode;
            this.volley = volley;
            this.index = index;
            this.origin = origin;
            this.dir = dir;
            this.launched = launched;
        }
    }

    /**
     * Shared by every server in the process; tickAll advances only the given server's blades. A
     * blade leaves the list on impact, at the end of its range, when its owner dies, or once its
     * server has stopped.
     */
    private static final List<Blade> BLADES_IN_FLIGHT = new ArrayList<>();
    /**
     * Volley ids start at 1 and rise with each cast; packets carry them so clients can match
     * impacts to their launch.
     */
    private static int nextVolley = 1;

    public static NightmareTrueDragonMagicConfig.LifeExorcisingWind cfg() {
        return NightmareTrueDragonMagicConfig.get().Headwind.LifeExorcisingWind;
    }

    /**
     * At least one blade, even when the config gives zero or less.
     */
    public static int blades() {
        return Math.max(1, cfg().blades);
    }

    public int getDefaultCastTime() {
        // The config gives seconds: a castTime of 2 becomes 40 ticks.
        return cfg().castTime * 20;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int mode) {
        return cfg().magiculeCost;
    }

    /**
     * Direction of blade {@code i} of the fan, for a casting look vector: yaw
     * spreads the fan left-to-right, pitch alternates up/down so the wave is not
     * planar.
     */
    public static Vec3 bladeDir(Vec3 look, int i) {
        Vec3 fwd = look.normalize();
        Vec3 side = fwd.cross(new Vec3(0, 1, 0));
        // When looking straight up or down the cross product is near zero, so the x axis is used
        // to keep side and up defined.
        side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(fwd).normalize();
        double spread = cfg().spreadDegrees;
        int n = blades();
        // Blades are spaced evenly across the spread. With 60 degrees and 5 blades the yaws are
        // -30, -15, 0, 15 and 30. A single blade flies straight, which also avoids dividing by n -
        // 1 = 0.
        double yaw = Math.toRadians(n > 1 ? -spread * 0.5 + spread * i / (n - 1) : 0);
        // Even-indexed blades tilt 4 degrees up and odd-indexed blades 4 degrees down.
        double pitch = Math.toRadians(i % 2 == 0 ? 4.0 : -4.0);
        return fwd.scale(Math.cos(yaw)).add(side.scale(Math.sin(yaw))).add(up.scale(Math.tan(pitch))).normalize();
    }

    /** Per-blade roll around its flight axis, cycling so adjacent blades tilt differently. */
    public static double bladeRoll(int i) {
        // i % 3 - 1 cycles -1, 0, 1, giving rolls of -35, 0 and 35 degrees.
        return Math.toRadians((i % 3 - 1) * 35.0);
    }

    /** Spawn origin of the fan at an entity, given where it is looking. */
    public static Vec3 origin(LivingEntity entity) {
        // The fan starts 0.8 blocks ahead of the eye and 0.3 blocks below it.
        return entity.getEyePosition().add(entity.getLookAngle().scale(0.8)).add(0, -0.3, 0);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int castingTick, int mode) {
        if (!entity.level().isClientSide())
            applyCastingVisual(instance, entity, castingTick, mode);
        // Throttled wind-brew loop so the charge is audible, not just seen.
        if (!entity.level().isClientSide() && castingTick % 10 == 0)
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, 0.4F, 1.6F);
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int castingTick, int keyIndex, int mode) {
        // Releasing before the full cast time does nothing; energy is checked only after a
        // complete charge.
        if (!(entity.level() instanceof ServerLevel lvl) || castingTick < getCastingTime(instance, entity))
            return;
        if (isCastingBlocked(instance, entity) || EnergyHelper.isOutOfEnergy(entity, instance, mode))
            return;

        Vec3 origin = origin(entity);
        Vec3 look = entity.getLookAngle();
        int volley = nextVolley++;
        long now = lvl.getGameTime();
        for (int i = 0; i < blades(); i++)
            BLADES_IN_FLIGHT.add(new Blade(lvl, entity, instance, mode, volley, i, origin, bladeDir(look, i), now));

        // Launch cue for nearby clients.
        PacketDistributor.sendToPlayersNear(lvl, null, origin.x, origin.y, origin.z, FX_RANGE,
                new WindBladeFxPacket(0, volley, 0, origin, look, entity.getRandom().nextLong()));
        lvl.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.5F, 0.6F);
        lvl.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 1.2F, 0.7F);

        // Mastery is gained only after a launch actually happens.
        instance.addMasteryPoint(entity);
    }

    /**
     * Animate every blade in flight for {@code server}: one flight segment per
     * call.
     */
    public static void tickAll(MinecraftServer server) {
        if (BLADES_IN_FLIGHT.isEmpty())
            return;
        float speed = cfg().speed;
        float range = cfg().range;
        var it = BLADES_IN_FLIGHT.iterator();
        while (it.hasNext()) {
            Blade blade = it.next();
            // Blades of other running servers are skipped; those of a stopped server are dropped.
            if (blade.level.getServer() != server) {
                if (!blade.level.getServer().isRunning())
                    it.remove();
                continue;
            }
            // This tick's segment runs from (age - 1) * speed to age * speed, clamped to 0 and
            // range. With speed 3 at age 2 that is 3 to 6. On the launch tick both ends are 0, so
            // nothing is hit.
            long age = blade.level.getGameTime() - blade.launched;
            float before = Math.max(0.0F, (age - 1) * speed);
            float after = Math.min(range, age * speed);
            // The blade is dropped when its owner is dead or when it already reached range on an
            // earlier tick.
            if (!blade.owner.isAlive() || before >= range) {
                it.remove(); // owner gone, or the blade burned out its range in flight
                continue;
            }
            Vec3 a = blade.origin.add(blade.dir.scale(before));
            Vec3 b = blade.origin.add(blade.dir.scale(after));

            // Cut soft blocks along the segment up to the per-tick limit —
            // a successful cut frees the path, any other block stops the blade.
            BlockHitResult blockHit = blade.level.clip(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, blade.owner));
            // Each successful cut re-traces the same segment. A block that isn't cut, or the
            // seventh block in one tick, stays as the impact and stops the blade.
            int cuts = 0;
            while (cuts < MAX_CUTS_PER_TICK && blockHit.getType() == HitResult.Type.BLOCK
                    && cut(blade, blockHit.getBlockPos())) {
                cuts++;
                blockHit = blade.level.clip(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, blade.owner));
            }
            // A miss means the blade keeps flying next tick.
            Vec3 impactPoint = blockHit.getType() == HitResult.Type.MISS ? null : blockHit.getLocation();

            // The nearest living target along the (block-clamped) segment strikes and stops the blade.
            Vec3 testEnd = impactPoint != null ? impactPoint : b;
            // The target search ends at the block impact, so nothing behind a wall is struck.
            LivingEntity struck = firstHit(blade, a, testEnd);
            if (struck != null) {
                strike(blade, struck);
                impactPoint = struck.getBoundingBox().getCenter();
            }

            // Only a stop at a block carves a gash; a stop on a target does not.
            if (impactPoint != null && struck == null)
                gash(blade, impactPoint);
            if (impactPoint != null) {
                // Tell nearby clients where the blade stopped.
                PacketDistributor.sendToPlayersNear(blade.level, null, impactPoint.x, impactPoint.y, impactPoint.z, FX_RANGE,
                        new WindBladeFxPacket(1, blade.volley, blade.index, impactPoint, blade.dir, 0));
                it.remove();
            }
        }
    }

    // ==== world grief ========================================

    /** Block kinds a blade cuts through. */
    private static boolean cuttable(BlockState state) {
        // Fragile blocks plus the soft wood, wool and crop blocks listed here.
        return TrueDragonGrief.isFragile(state)
                || state.is(BlockTags.LOGS) || state.is(BlockTags.WOOL)
                || state.is(Blocks.BAMBOO_BLOCK) || state.is(Blocks.MELON)
                || state.is(Blocks.PUMPKIN) || state.is(Blocks.HAY_BLOCK);
    }

    private static boolean cut(Blade blade, BlockPos pos) {
        // Where grief is not allowed, every block stops the blade.
        if (!TrueDragonGrief.allowed(blade.level) || !cuttable(blade.level.getBlockState(pos)))
            return false;
        // The blade only passes if the block was actually destroyed.
        boolean[] cut = {false};
        // An array holds the result because the lambda can only capture effectively final
        // variables.
        TrueDragonGrief.now(blade.level, blade.owner, blade.instance, pos, 1.0F,
                (ctx, p, state, power) -> cut[0] = ctx.destroy(p));
        return cut[0];
    }

    /** The blade was stopped by a block: carve a short gash onward from the impact point. */
    private static void gash(Blade blade, Vec3 impactPoint) {
        if (!TrueDragonGrief.allowed(blade.level))
            return;
        // The gash starts 0.2 blocks back from the impact, so the struck block falls inside the
        // capsule.
        Vec3 start = impactPoint.subtract(blade.dir.scale(0.2));
        TrueDragonGrief.job(blade.level, blade.owner, blade.instance, (ctx, pos, state, power) -> {
            // Air, blocks holding fluid, and blocks with a destroy speed above GASH_HARDNESS are
            // left standing.
            if (state.isAir() || !state.getFluidState().isEmpty() || state.getDestroySpeed(ctx.level, pos) > GASH_HARDNESS)
                return;
            ctx.destroy(pos);
        }).capsule(start, start.add(blade.dir.scale(GASH_DEPTH)), 0.45).submit();
    }

    // ==== entity strike ======================================

    /** The living entity within {@code hitRadius} of segment a→b that lies closest to {@code a}. */
    private static LivingEntity firstHit(Blade blade, Vec3 a, Vec3 b) {
        LivingEntity best = null;
        double bestAlong = Double.MAX_VALUE;
        Vec3 seg = b.subtract(a);
        double len = seg.length();
        // A segment of zero length, as on the launch tick, hits nothing.
        if (len < 1.0e-4)
            return null;
        Vec3 dir = seg.scale(1.0 / len);
        double hitRadius = cfg().hitRadius;
        // The box is padded by one block past hitRadius so wide targets whose centres lie off the
        // segment are still fetched.
        AABB box = new AABB(a, b).inflate(hitRadius + 1.0);
        // The owner, dead entities, spectators and the owner's allies are never struck.
        for (LivingEntity entity : blade.level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != blade.owner && e.isAlive() && !e.isSpectator() && !e.isAlliedTo(blade.owner))) {
            Vec3 center = entity.getBoundingBox().getCenter();
            // The projection is clamped to the segment, so the distance below is to the nearest
            // point on it.
            double along = Mth.clamp(center.subtract(a).dot(dir), 0.0, len);
            // A target counts when its centre lies within hitRadius plus half its width; the one
            // nearest to a wins.
            if (a.add(dir.scale(along)).distanceTo(center) <= hitRadius + entity.getBbWidth() * 0.5
                    && along < bestAlong) {
                best = entity;
                bestAlong = along;
            }
        }
        return best;
    }

    private static void strike(Blade blade, LivingEntity target) {
        // Wind damage tied to this ability instance and mode, bypassing dodge.
        DamageSource src = TensuraDamageTypes.getEntityDamageSource(
                blade.level, TensuraDamageTypes.WIND_ELEMENTAL, blade.owner);
        // Any other source type deals plain wind damage without the ability link or the dodge
        // bypass.
        if (src instanceof TensuraDamageSource den) {
            den.tensura$setAbilityInstance(blade.instance);
            den.tensura$setAbilityMode(blade.mode);
            den.tensura$setDodgeBypass();
        }
        // Targets whose EP is below weakRatio of the owner's take multiplied damage.
        double ownerEP = TensuraStorages.getExistenceFrom(blade.owner).getEP();
        double targetEP = TensuraStorages.getExistenceFrom(target).getEP();
        NightmareTrueDragonMagicConfig.LifeExorcisingWind c = cfg();
        // The ownerEP > 0 check keeps an owner with no EP from boosting anything. With a weakRatio
        // of 0.5 and an owner at 10000 EP, targets under 5000 EP take damage times
        // weakDamageMultiplier.
        float damage = ownerEP > 0 && targetEP < ownerEP * c.weakRatio
                ? c.damage * c.weakDamageMultiplier
                : c.damage;
        // Clearing the invulnerability window lets several blades of one volley each land on the
        // same target.
        target.invulnerableTime = 0;
        target.hurt(src, damage);
        blade.level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.0F, 0.8F);
    }
}
