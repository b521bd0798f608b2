// Stand-in for Tensura's TensuraParticleHelper: sends particles from the server (client drawing does nothing here).
package io.github.manasmods.tensura.particle;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Sends particles through ServerLevel.sendParticles only when the level is a ServerLevel, and does
 * nothing on a client level. The force flag the overloads take is dropped, unlike Minecraft's own
 * force option, which lets players farther away see the particles.
 */
public final class TensuraParticleHelper {
    private TensuraParticleHelper() {}

    public static void spawnServerParticles(Level level, ParticleOptions particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed, boolean force) {
        if (level instanceof ServerLevel server) server.sendParticles(particle, x, y, z, count, dx, dy, dz, speed);
    }
    public static void spawnServerParticles(Level level, ParticleOptions particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        spawnServerParticles(level, particle, x, y, z, count, dx, dy, dz, speed, false);
    }
    public static void spawnServerParticles(Level level, ParticleOptions particle, double x, double y, double z) {
        spawnServerParticles(level, particle, x, y, z, 1, 0, 0, 0, 0, false);
    }

    public static void addServerParticlesAroundSelf(Entity entity, ParticleOptions particle, double radius, int count) {
        spawnServerParticles(entity.level(), particle, entity.getX(), entity.getY() + entity.getBbHeight() / 2, entity.getZ(), count, radius / 2, entity.getBbHeight() / 2, radius / 2, 0.1, false);
    }
    public static void addServerParticlesAroundSelf(Entity entity, ParticleOptions particle, double radius) { addServerParticlesAroundSelf(entity, particle, radius, 10); }
    public static void addServerParticlesAroundSelf(Entity entity, ParticleOptions particle) { addServerParticlesAroundSelf(entity, particle, 1.0, 10); }

    public static void addServerParticlesAroundSelfToOnePlayer(Player viewer, Entity entity, ParticleOptions particle, double radius) {
        if (viewer instanceof ServerPlayer sp)
            sp.serverLevel().sendParticles(sp, particle, false, entity.getX(), entity.getY() + entity.getBbHeight() / 2, entity.getZ(), 10, radius / 2, entity.getBbHeight() / 2, radius / 2, 0.1);
    }

    public static void addServerAuraParticles(LivingEntity entity, ParticleOptions particle, int count, double speed, float radius) {
        spawnServerParticles(entity.level(), particle, entity.getX(), entity.getY() + entity.getBbHeight() / 2, entity.getZ(), count, radius / 2, entity.getBbHeight() / 2, radius / 2, speed, false);
    }
    public static void addServerAuraParticles(LivingEntity entity, ParticleOptions particle, int count, double speed) { addServerAuraParticles(entity, particle, count, speed, entity.getBbWidth()); }

    public static void addServerParticlesAroundPos(RandomSource random, Level level, Vec3 pos, ParticleOptions particle, double radius) {
        spawnServerParticles(level, particle, pos.x, pos.y, pos.z, 10, radius / 2, radius / 2, radius / 2, 0.1, false);
    }

    /** Client-side particles: the stand-in level records nothing to draw. */
    public static void addParticlesAroundPos(RandomSource random, Level level, Vec3 pos, ParticleOptions particle, double radius, int count) {
        for (int i = 0; i < count; i++)
            level.addParticle(particle, pos.x + (random.nextDouble() - 0.5) * radius, pos.y + (random.nextDouble() - 0.5) * radius, pos.z + (random.nextDouble() - 0.5) * radius, 0, 0, 0);
    }
    public static void addParticlesAroundSelf(Entity entity, ParticleOptions particle) {
        addParticlesAroundPos(entity.getRandom(), entity.level(), entity.position().add(0, entity.getBbHeight() / 2, 0), particle, entity.getBbWidth(), 5);
    }

    /**
     * In this stub, radius is unused. The effect is always 16 POOF puffs spaced evenly on a circle
     * of distance ring at the entity's feet height.
     */
    public static void spawnServerGroundSlamParticle(LivingEntity entity, int radius, int ring) {
        for (int i = 0; i < 16; i++) {
            double a = Math.PI * 2 * i / 16;
            spawnServerParticles(entity.level(), net.minecraft.core.particles.ParticleTypes.POOF, entity.getX() + Math.cos(a) * ring, entity.getY(), entity.getZ() + Math.sin(a) * ring, 1, 0, 0, 0, 0, false);
        }
    }
}
