/*
 * Reads the SpacetimeDomination config, falling back to a default instance. It also builds pulse
 * boxes, answers freeze checks against one pulse or a list of them, maps a stored dimension id
 * string back to a ServerLevel and scatters snowflake particles. TimestopHandler passes its pulse
 * records and list in here.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.compat.SpacetimeDominationBypass;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;

import java.util.List;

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

/**
 * Shared config, freeze checks, dimension → ServerLevel resolution, and snowflake particle spawn for time stop pulses.
 */
public final class TimestopHelper {

	/**
	 * Default-constructed config used when the registry gives no root or no section, so cfg never
	 * returns null.
	 */
	private static final NightmareExtraSkillConfig.SpacetimeDomination FALLBACK = new NightmareExtraSkillConfig.SpacetimeDomination();

	private TimestopHelper() {
	}

	public static NightmareExtraSkillConfig.SpacetimeDomination cfg() {
		NightmareExtraSkillConfig root = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class);
		if (root != null && root.SpacetimeDomination != null) {
			return root.SpacetimeDomination;
		}
		return FALLBACK;
	}

	public static AABB timeStopAabb(Vec3 center) {
		double r = cfg().timeStopRadiusBlocks;
		return new AABB(center.x - r, center.y - r, center.z - r, center.x + r, center.y + r, center.z + r);
	}

	public static boolean shouldFreezeEntity(Entity entity, List<TimestopHandler.TimeStopPulse> pulses) {
		// Stops at the first pulse that freezes the entity; an empty list freezes nothing.
		for (TimestopHandler.TimeStopPulse pulse : pulses) {
			if (shouldFreezeEntity(entity, pulse)) {
				return true;
			}
		}
		return false;
	}

	public static boolean shouldFreezeEntity(Entity entity, TimestopHandler.TimeStopPulse pulse) {
		// The dimension is compared as its resource location string, the same form stored in a
		// pulse's levelKey.
		String key = entity.level().dimension().location().toString();
		if (!pulse.levelKey.equals(key) || !pulse.box.intersects(entity.getBoundingBox())) {
			return false;
		}
		// Projectiles and non-living entities freeze in any matching pulse; only living entities
		// can be exempt, and their check is made against this pulse's caster.
		if (entity instanceof Projectile) {
			return true;
		}
		if (entity instanceof LivingEntity le) {
			return !SpacetimeDominationBypass.isTimeStopImmune(le, pulse.casterId);
		}
		return true;
	}

	public static ServerLevel serverLevelForKey(MinecraftServer server, String dimensionId) {
		// An unparseable id or a dimension the server does not hold gives null.
		ResourceLocation id = ResourceLocation.tryParse(dimensionId);
		if (id == null) {
			return null;
		}
		ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
		return server.getLevel(key);
	}

	public static void spawnSnowflakesInAabb(ServerLevel level, AABB box, RandomSource rand, int count) {
		// A zero or negative count spawns nothing.
		if (count <= 0) {
			return;
		}
		double sx = box.maxX - box.minX;
		double sy = box.maxY - box.minY;
		double sz = box.maxZ - box.minZ;
		for (int i = 0; i < count; i++) {
			// Each point is uniform inside the box; for box (6, 62, 6) to (14, 67, 14) with
			// nextDouble returning 0.5, x = 10 and y = 64.5.
			double x = box.minX + rand.nextDouble() * sx;
			double y = box.minY + rand.nextDouble() * sy;
			double z = box.minZ + rand.nextDouble() * sz;
			// One particle with no spread and zero speed, sent from the server level to nearby
			// clients.
			level.sendParticles(ParticleTypes.SNOWFLAKE, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
		}
	}
}
