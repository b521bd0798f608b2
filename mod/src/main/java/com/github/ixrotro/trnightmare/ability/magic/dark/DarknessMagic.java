package com.github.ixrotro.trnightmare.ability.magic.dark;

import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.network.play2client.DarknessMagicFxPacket;

import io.github.manasmods.tensura.entity.magic.shield.ShieldEntity;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shared helpers for the darkness magics: ally and enemy checks, projectile ownership, line
 * geometry, FX packets, shield cutting and damage.
 */
public final class DarknessMagic {
    private DarknessMagic() {}

    /** Allied through vanilla teams or through ownership in either direction. */
    public static boolean ally(LivingEntity caster, LivingEntity other) {
        // isAlliedTo is checked both ways, since it need not hold in both directions.
        if (other == caster || other.isAlliedTo(caster) || caster.isAlliedTo(other)) return true;
        // Ownership also counts both ways: the caster's own pets, and the caster's owner.
        if (other instanceof OwnableEntity oa) {
            UUID owner = oa.getOwnerUUID();
            if (owner != null && owner.equals(caster.getUUID())) return true;
        }
        return caster instanceof OwnableEntity oc && other.getUUID().equals(oc.getOwnerUUID());
    }

    /** Alive, non-spectator, non-allied targets other than the caster. */
    public static boolean enemy(LivingEntity caster, LivingEntity other) {
        return other != caster && other.isAlive() && !other.isSpectator() && !ally(caster, other);
    }

    /** Whether a projectile belongs to the caster or one of its allies. */
    public static boolean friendlyOwner(LivingEntity caster, Entity projectile) {
        // Anything that is not a Projectile counts as unowned and so is never friendly.
        Entity owner = projectile instanceof Projectile p ? p.getOwner() : null;
        if (owner == null) return false;
        return owner == caster || (owner instanceof LivingEntity le && ally(caster, le));
    }

    /** Deals damage through SplitMagicDamage; returns whether it landed. */
    public static boolean hurt(LivingEntity target, DamageSource source, float damage) {
        return SplitMagicDamage.hurt(target, source, damage, true);
    }

    /** Whether the segment {@code start-end} comes within {@code radius} of an AABB. */
    public static boolean onLine(AABB box, Vec3 start, Vec3 end, double radius) {
        AABB grown = box.inflate(radius);
        // contains(start) covers segments that begin inside the grown box, which clip can miss.
        return grown.contains(start) || grown.clip(start, end).isPresent();
    }

    /** Distance from {@code point} to the segment {@code a-b}. */
    public static double segmentDistance(Vec3 a, Vec3 b, Vec3 point) {
        Vec3 ab = b.subtract(a);
        double len = ab.lengthSqr();
        // For a zero-length segment this falls back to point distance and avoids dividing by zero.
        if (len < 1.0e-8) return a.distanceTo(point);
        // k is clamped to 0..1 so the nearest point stays on the segment. For a=(0,0,0),
        // b=(10,0,0) and point=(15,3,0), k is 1.5, clamped to 1, and the distance is √34 ≈ 5.83.
        double k = Math.max(0D, Math.min(1D, point.subtract(a).dot(ab) / len));
        return a.add(ab.scale(k)).distanceTo(point);
    }

    /** Sends an FX packet to players near {@code at}. */
    public static void fx(ServerLevel level, Vec3 at, DarknessMagicFxPacket packet) {
        DarknessMagicFxPacket.send(level, at, packet);
    }

    /** Slash burst at a point. */
    public static void cut(ServerLevel level, Vec3 at, float size, long seed) {
        fx(level, at, new DarknessMagicFxPacket(1, -1, -1, at, at, 0, size, seed));
    }

    /** Cuts a magic shield: slash burst, glass-break sound, then discard. */
    public static void cutShield(ServerLevel level, ShieldEntity shield) {
        Vec3 at = shield.getBoundingBox().getCenter();
        // The seed mixes shield id and game time, like the hit-mark seed, with a different
        // multiplier.
        cut(level, at, Math.max(1f, shield.getBbWidth()), shield.getId() * 31L + level.getGameTime());
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1f, 0.6f);
        // The FX and sound use the shield's position, so they go out before the discard.
        shield.discard();
    }

    /** Ticks the server-side state of all darkness magics. */
    public static void tickAll(MinecraftServer server) {
        // Blade bonuses are applied before the other magics tick.
        DarkCloakedBladeMagic.tickAll(server);
        BlackHoleMagic.tickAll(server);
        SlashingRealmMagic.tickAll(server);
    }
}
