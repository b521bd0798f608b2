package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Shared Spacetime Domination / time-stop config and AABB helpers. */
public final class TimestopHelper {

    /**
     * Defaults used when the config is not registered or its SpacetimeDomination section is null.
     */
    private static final NightmareExtraSkillConfig.SpacetimeDomination FALLBACK = new NightmareExtraSkillConfig.SpacetimeDomination();

    private TimestopHelper() {}

    public static NightmareExtraSkillConfig.SpacetimeDomination cfg() {
        NightmareExtraSkillConfig root = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class);
        return root != null && root.SpacetimeDomination != null ? root.SpacetimeDomination : FALLBACK;
    }

    public static AABB timeStopAabb(Vec3 center) {
        double r = cfg().timeStopRadiusBlocks;
        // A cube of side 2r around the center; for example, r = 8 gives a 16-block-wide box.
        return new AABB(center.x - r, center.y - r, center.z - r, center.x + r, center.y + r, center.z + r);
    }

    /** True if any active pulse in the collection freezes this entity. */
    public static boolean shouldFreezeEntity(Entity entity, List<TimestopHandler.TimeStopPulse> pulses) {
        for (TimestopHandler.TimeStopPulse pulse : pulses) {
            if (shouldFreezeEntity(entity, pulse)) return true;
        }
        return false;
    }

    /**
     * True if this active pulse covers the entity in its dimension and the entity is not released
     * or immune. Projectiles and non-living entities are always frozen.
     */
    public static boolean shouldFreezeEntity(Entity entity, TimestopHandler.TimeStopPulse pulse) {
        // Expired pulses freeze nothing, even if they are still in the list.
        if (pulse.remaining <= 0) return false;
        if (!pulse.box.intersects(entity.getBoundingBox())) return false;
        // Compares against the dimension's location string, so an entity in another dimension is
        // skipped even if its box overlaps.
        if (!pulse.levelKey.equals(entity.level().dimension().location().toString())) return false;
        // Projectiles are frozen before any release or immunity check, so a caster's own
        // projectiles stop too.
        if (entity instanceof Projectile) return true;
        if (entity instanceof LivingEntity le) {
            // The pulse's release test lets this entity move even though the rest is frozen.
            if (pulse.release != null && pulse.release.test(le)) return false;
            return !TimestopImmunity.isImmune(le, pulse.casterId, pulse.caster, pulse.alliesExempt);
        }
        // Any other non-living entity inside the box is frozen unconditionally.
        return true;
    }

    /** Freeze box around a block anchor: halfWidth sideways, 2 below and 3 above. */
    public static AABB freezeBox(BlockPos anchor, int halfWidth) {
        // Uses the block's corner coordinates. With halfWidth 2 and anchor y 64, the box is 4
        // blocks wide on x and z and spans y 62 to 67.
        return new AABB(
                anchor.getX() - halfWidth, anchor.getY() - 2, anchor.getZ() - halfWidth,
                anchor.getX() + halfWidth, anchor.getY() + 3, anchor.getZ() + halfWidth);
    }

    public static ServerLevel serverLevelForKey(MinecraftServer server, String dimensionId) {
        // A malformed id yields null. An unknown or unloaded dimension also yields null from
        // getLevel.
        ResourceLocation id = ResourceLocation.tryParse(dimensionId);
        if (id == null) return null;
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
        return server.getLevel(key);
    }

    /** Snowflake particles scattered uniformly inside the AABB. */
    public static void spawnSnowflakesInAabb(ServerLevel level, AABB box, RandomSource rand, int count) {
        if (count <= 0) return;
        double sx = box.maxX - box.minX;
        double sy = box.maxY - box.minY;
        double sz = box.maxZ - box.minZ;
        for (int i = 0; i < count; i++) {
            double x = box.minX + rand.nextDouble() * sx;
            double y = box.minY + rand.nextDouble() * sy;
            double z = box.minZ + rand.nextDouble() * sz;
            // One particle each with zero spread and speed, so it appears exactly at the chosen
            // point.
            level.sendParticles(ParticleTypes.SNOWFLAKE, x, y, z, 1, 0, 0, 0, 0);
        }
    }
}
