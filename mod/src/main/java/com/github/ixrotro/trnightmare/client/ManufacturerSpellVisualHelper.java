/*
 * Tints particles and GeckoLib colors with the color that ManufacturerFusionHelper gives a
 * projectile. A caller that works on a TensuraProjectile wraps that work in pushProjectileTint and
 * restoreProjectileTint, which set a per-thread active tint. tintParticle reads that tint. When no
 * tint is active, it falls back to the nearest living, tinted projectile in a cube around the
 * particle. Both paths blend through softenChannel, which lifts every tint channel into 89..255,
 * so a dark tint never fully blacks out the base color.
 */
package com.github.ixrotro.trnightmare.client;

import com.github.ixrotro.trnightmare.ability.skill.unique.ManufacturerFusionHelper;
import com.github.ixrotro.trnightmare.client.access.ParticleColorAccess;

import io.github.manasmods.tensura.entity.TensuraProjectile;

import java.util.OptionalInt;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.util.Color;

public final class ManufacturerSpellVisualHelper {
    /**
     * Kept per thread, so a tint pushed on one thread is never seen on another. An empty value
     * means no tint is pushed, and tintParticle falls back to searching nearby projectiles.
     */
    private static final ThreadLocal<OptionalInt> ACTIVE_TINT = ThreadLocal.withInitial(OptionalInt::empty);
    /**
     * Half the edge of the search cube, in blocks: a particle at x looks from x-3 to x+3 on each
     * axis.
     */
    private static final double PARTICLE_TINT_RADIUS = 3.0D;

    private ManufacturerSpellVisualHelper() {
    }

    /**
     * Returns the tint that was active before, so nested pushes can be unwound. Each call needs a
     * matching restoreProjectileTint with this return value, or the tint stays active for later
     * particles on the same thread.
     */
    public static OptionalInt pushProjectileTint(TensuraProjectile projectile) {
        OptionalInt previous = ACTIVE_TINT.get();
        ACTIVE_TINT.set(ManufacturerFusionHelper.getProjectileTint(projectile));
        return previous;
    }

    public static void restoreProjectileTint(OptionalInt previous) {
        ACTIVE_TINT.set(previous);
    }

    /**
     * Alpha is kept. Each RGB channel is scaled by the softened tint channel, so a tint of 255 on
     * a channel leaves that channel unchanged.
     */
    public static Color tintColor(Color baseColor, int tint) {
        return Color.ofARGB(
                baseColor.getAlpha(),
                tintChannel(baseColor.getRed(), red(tint)),
                tintChannel(baseColor.getGreen(), green(tint)),
                tintChannel(baseColor.getBlue(), blue(tint))
        );
    }

    public static void tintParticle(Particle particle, ParticleOptions options, ClientLevel level, double x, double y, double z) {
        if (level == null) {
            return;
        }

        // A pushed tint takes precedence; the nearby search runs only when none is set.
        OptionalInt tint = ACTIVE_TINT.get();
        if (tint.isEmpty()) {
            tint = findNearbyParticleTint(level, options, x, y, z);
        }
        if (tint.isEmpty()) {
            return;
        }

        int color = tint.getAsInt();
        // When the particle's current color can be read, the tint multiplies it. Otherwise the
        // softened tint color itself replaces it, divided by 255 into the 0..1 range that setColor
        // takes.
        if (particle instanceof ParticleColorAccess access) {
            particle.setColor(
                    tintChannel(access.trnightmare$getRed(), red(color)),
                    tintChannel(access.trnightmare$getGreen(), green(color)),
                    tintChannel(access.trnightmare$getBlue(), blue(color))
            );
        } else {
            particle.setColor(
                    softenChannel(red(color)) / 255.0F,
                    softenChannel(green(color)) / 255.0F,
                    softenChannel(blue(color)) / 255.0F
            );
        }
    }

    /**
     * Maps 0..255 linearly onto 89..255 with integer division. For example, 0 gives 1785/20 = 89,
     * 128 gives 3449/20 = 172, and 255 gives 5100/20 = 255.
     */
    public static int softenChannel(int channel) {
        return (channel * 13 + 1785) / 20;
    }

    /**
     * Integer blend with truncation. For example, base 200 with tint channel 0 gives 200 * 89 /
     * 255 = 69.
     */
    public static int tintChannel(int baseChannel, int tintChannel) {
        return baseChannel * softenChannel(tintChannel) / 255;
    }

    public static float tintChannel(float baseChannel, int tintChannel) {
        return baseChannel * softenChannel(tintChannel) / 255.0F;
    }

    private static OptionalInt findNearbyParticleTint(ClientLevel level, ParticleOptions options, double x, double y, double z) {
        ResourceLocation typeId = BuiltInRegistries.PARTICLE_TYPE.getKey(options.getType());
        // Only particle types registered under the tensura namespace are matched to nearby
        // projectiles. A type with no registry key gives null and is skipped.
        if (typeId == null || !"tensura".equals(typeId.getNamespace())) {
            return OptionalInt.empty();
        }

        AABB box = new AABB(
                x - PARTICLE_TINT_RADIUS,
                y - PARTICLE_TINT_RADIUS,
                z - PARTICLE_TINT_RADIUS,
                x + PARTICLE_TINT_RADIUS,
                y + PARTICLE_TINT_RADIUS,
                z + PARTICLE_TINT_RADIUS
        );
        double bestDistance = Double.MAX_VALUE;
        int bestTint = 0;
        boolean found = false;

        // Among living projectiles in the cube that carry a tint, this keeps the one with the
        // smallest squared distance. On equal distances the first one found wins, because the
        // comparison is strict.
        for (TensuraProjectile projectile : level.getEntitiesOfClass(TensuraProjectile.class, box, candidate -> candidate.isAlive())) {
            OptionalInt tint = ManufacturerFusionHelper.getProjectileTint(projectile);
            if (tint.isEmpty()) {
                continue;
            }

            double distance = projectile.distanceToSqr(x, y, z);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestTint = tint.getAsInt();
                found = true;
            }
        }

        return found ? OptionalInt.of(bestTint) : OptionalInt.empty();
    }

    /**
     * Takes bits 16-23 of a packed color; any alpha byte above them is masked off.
     */
    private static int red(int tint) {
        return (tint >> 16) & 0xFF;
    }

    private static int green(int tint) {
        return (tint >> 8) & 0xFF;
    }

    private static int blue(int tint) {
        return tint & 0xFF;
    }
}
