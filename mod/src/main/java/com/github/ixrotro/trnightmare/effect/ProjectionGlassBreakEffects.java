/*
 * Turns a big hit into a one-time glass-shatter push and plays the glass-break burst on the
 * server. markShatterKnockback stores a push direction and the hit's damage in the entity's
 * persistent data tag, and playGlassEnd later reads and removes those keys. Because of that, a
 * stored push is applied once and only if the mark came first. A game-tick stamp in the same tag
 * stops repeated calls in one tick from stacking bursts or pushes.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.registry.NightmareAttachments;
import com.github.ixrotro.trnightmare.registry.NightmareSounds;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Glass-break burst (sound, particles and optional shatter knockback) played when the projection glass ends.
 */
public final class ProjectionGlassBreakEffects {

    /**
     * Keys written by markShatterKnockback and read and cleared by playGlassEnd: KB flags a
     * pending push, DMG holds the hit amount, and KX/KY/KZ hold the push direction.
     */
    public static final String TAG_SHATTER_KB = "trnightmare_proj_glass_shatter_kb";
    public static final String TAG_SHATTER_DMG = "trnightmare_proj_glass_shatter_dmg";
    public static final String TAG_SHATTER_KX = "trnightmare_proj_glass_kx";
    public static final String TAG_SHATTER_KY = "trnightmare_proj_glass_ky";
    public static final String TAG_SHATTER_KZ = "trnightmare_proj_glass_kz";

    /**
     * Game time of the last burst for this entity, compared in playGlassEnd to drop a second call
     * in the same tick.
     */
    private static final String TAG_FX_GAME_TICK = "trnightmare_proj_glass_fx_game_tick";

    private ProjectionGlassBreakEffects() {
    }

    /**
     * Stores event.getAmount() as it stands when called, so a caller that changes the amount
     * afterwards leaves the stored value unscaled.
     */
    public static void markShatterKnockback(LivingEntity target, LivingIncomingDamageEvent event) {
        Vec3 dir = knockDirection(event, target);
        CompoundTag data = target.getData(NightmareAttachments.PERSISTENT_DATA);
        data.putBoolean(TAG_SHATTER_KB, true);
        data.putFloat(TAG_SHATTER_DMG, event.getAmount());
        data.putDouble(TAG_SHATTER_KX, dir.x);
        data.putDouble(TAG_SHATTER_KY, dir.y);
        data.putDouble(TAG_SHATTER_KZ, dir.z);
    }

    /**
     * Returns a horizontal unit vector from the source to the target with a fixed 0.12 lift; a
     * source at x=0,z=0 and a target at x=3,z=4 give len 5 and (0.6, 0.12, 0.8).
     */
    private static Vec3 knockDirection(LivingIncomingDamageEvent event, LivingEntity target) {
        Entity srcEnt = event.getSource().getDirectEntity();
        if (srcEnt == null) {
            // With no direct entity (the thing that struck), the causing entity is used instead.
            srcEnt = event.getSource().getEntity();
        }
        if (srcEnt != null) {
            Vec3 v = target.position().subtract(srcEnt.position());
            double len = Math.sqrt(v.x * v.x + v.z * v.z);
            // A source directly above or below has no usable horizontal offset, so it falls
            // through to the look-based fallback.
            if (len > 1.0e-4) {
                return new Vec3(v.x / len, 0.12, v.z / len);
            }
        }
        Vec3 look = target.getLookAngle();
        // The fallback pushes backwards from where the target faces, at 0.4 strength instead of a
        // unit length.
        return new Vec3(-look.x * 0.4, 0.12, -look.z * 0.4);
    }

    /**
     * Plays at most one burst per game tick and consumes any stored shatter knockback.
     */
    public static void playGlassEnd(LivingEntity entity) {
        Level level = entity.level();
        if (level.isClientSide() || !(level instanceof ServerLevel sl)) {
            return;
        }
        CompoundTag data = entity.getData(NightmareAttachments.PERSISTENT_DATA);
        long tick = level.getGameTime();
        // Same-tick repeat: nothing plays and stored knockback stays in place for a later tick.
        if (data.getLong(TAG_FX_GAME_TICK) == tick) {
            return;
        }
        data.putLong(TAG_FX_GAME_TICK, tick);

        // Absent keys read as false or zero, so an entity never marked gets the burst with no
        // push.
        boolean shatterKb = data.getBoolean(TAG_SHATTER_KB);
        float dmg = data.getFloat(TAG_SHATTER_DMG);
        double kx = data.getDouble(TAG_SHATTER_KX);
        double ky = data.getDouble(TAG_SHATTER_KY);
        double kz = data.getDouble(TAG_SHATTER_KZ);

        // Cleared before use so a stored shatter is consumed by this one burst.
        data.remove(TAG_SHATTER_KB);
        data.remove(TAG_SHATTER_DMG);
        data.remove(TAG_SHATTER_KX);
        data.remove(TAG_SHATTER_KY);
        data.remove(TAG_SHATTER_KZ);

        double x = entity.getX();
        // Burst centre is mid-height of the bounding box.
        double y = entity.getY() + entity.getBbHeight() * 0.5;
        double z = entity.getZ();

        // Null player sends the sound to every nearby listener; pitch varies between 0.85 and
        // 1.05.
        sl.playSound(null, x, y, z, NightmareSounds.PROJECTION_GLASS_BREAK.get(), SoundSource.NEUTRAL, 1.2F,
                0.85F + sl.random.nextFloat() * 0.2F);

        RandomSource rand = sl.random;
        BlockState glassState = Blocks.CYAN_STAINED_GLASS.defaultBlockState();
        final int count = 64;
        for (int i = 0; i < count; i++) {
            double ox = (rand.nextDouble() - 0.5) * 0.8;
            double oy = (rand.nextDouble() - 0.5) * entity.getBbHeight();
            double oz = (rand.nextDouble() - 0.5) * 0.8;
            double vx = (rand.nextDouble() - 0.5) * 1.6;
            double vy = rand.nextDouble() * 0.9 + 0.15;
            double vz = (rand.nextDouble() - 0.5) * 1.6;
            // With count 0, sendParticles treats vx, vy, vz as one particle's velocity scaled by
            // 0.35, so each shard flies upward by 0.05 to 0.37 and outward by up to 0.28 per axis.
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, glassState), x + ox, y + oy, z + oz, 0,
                    vx, vy, vz, 0.35);
        }

        if (shatterKb) {
            applyShatterKnockback(entity, kx, ky, kz, dmg);
        }
    }

    private static void applyShatterKnockback(LivingEntity entity, double nx, double ny, double nz, float rawDamage) {
        // Example: 30 damage gives base 2.1 and triple 6.3, and direction (0.6, 0.12, 0.8) adds
        // (3.78, 1.26, 5.04). Small hits floor at 0.18, and anything from about 34.3 upward caps
        // at 2.4.
        float base = Mth.clamp(rawDamage * 0.07F, 0.18F, 2.4F);
        // Shatter knockback is three times the clamped base push.
        float triple = base * 3F;
        Vec3 add = new Vec3(
                nx * triple,
                ny * triple + 0.08 * triple,
                nz * triple
        );
        Vec3 cur = entity.getDeltaMovement();
        entity.setDeltaMovement(cur.add(add));
        // hasImpulse flags the motion change for syncing, and a player also gets an explicit
        // motion packet because the client drives its own movement.
        entity.hasImpulse = true;
        if (entity instanceof ServerPlayer sp) {
            sp.connection.send(new ClientboundSetEntityMotionPacket(entity));
        }
    }
}
