/*
 * Picks points and targets on the server for spells. Raycasts find where the caster looks and snap
 * points down to the ground, and entity queries find enemies filtered by ExplosionBlasts.enemy.
 * target prefers the crosshair enemy and falls back to the nearest visible enemy. aimPoint prefers
 * that enemy's position and falls back to the look point.
 */
package com.github.ixrotro.trnightmare.ability.magic.misc;

import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;

import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Shared targeting and geometry helpers for the misc spells.
 */
public final class MiscSpellTargets {
	private MiscSpellTargets() {}

	public static Vec3 ground(ServerLevel level, Vec3 p, double up, double down) {
		Vec3 top = p.add(0D, up, 0D);
		// Casts straight down from up blocks above p to down blocks below it, ignoring fluids; if
		// nothing solid is hit, p comes back unchanged.
		BlockHitResult hit = level.clip(new ClipContext(top, p.add(0D, -down, 0D),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
		return hit.getType() == HitResult.Type.MISS ? p : hit.getLocation();
	}

	/** 视线终点：准星方向最远 {@code range} 内的方块命中点（未命中则为距离 range 处）。 */
	public static Vec3 lookPoint(ServerLevel level, LivingEntity caster, double range) {
		Vec3 eye = caster.getEyePosition();
		Vec3 end = eye.add(caster.getLookAngle().scale(range));
		BlockHitResult hit = level.clip(new ClipContext(eye, end,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
		return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
	}

	/** 瞄准点：锁定敌人时（最远 {@code range}）为其位置，否则为视线终点；再向下贴到地面。 */
	public static Vec3 aimPoint(ServerLevel level, LivingEntity caster, double range) {
		LivingEntity aimed = aimedEnemy(caster, range);
		Vec3 point = aimed != null ? aimed.position() : lookPoint(level, caster, range);
		// Snaps to the first surface from 1 block above to 32 below; a point with nothing solid in
		// that span keeps its own height.
		return ground(level, point, 1D, 32D);
	}

	/** 准星锁定的敌对目标（最远 {@code range}）。 */
	public static @Nullable LivingEntity aimedEnemy(LivingEntity caster, double range) {
		LivingEntity t = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, caster,
				range, 1D, true, true, true);
		// 生物 AI 已锁定的攻击目标（在范围内）也算
		if (t == null && caster instanceof Mob m && m.getTarget() != null
				&& m.distanceTo(m.getTarget()) <= range) {
			t = m.getTarget();
		}
		// The enemy check applies to both the crosshair hit and the mob's AI target.
		return t != null && ExplosionBlasts.enemy(caster, t) ? t : null;
	}

	/** {@code center} 一定范围内的敌对目标（按距离近→远）。 */
	public static List<LivingEntity> enemiesNear(ServerLevel level, LivingEntity caster, Vec3 center,
	                                             double range, boolean needLos) {
		// The inflated box is a cube. The predicate trims it to a sphere measured from each
		// entity's box centre, and line of sight is tested from the caster, not from center.
		List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class,
				new AABB(center, center).inflate(range),
				e -> ExplosionBlasts.enemy(caster, e)
						&& e.getBoundingBox().getCenter().distanceTo(center) <= range
						&& (!needLos || caster.hasLineOfSight(e)));
		// Squared distance gives the same near-to-far order without taking square roots.
		list.sort(Comparator.comparingDouble(e -> e.getBoundingBox().getCenter().distanceToSqr(center)));
		return list;
	}

	/** 选一个敌对目标：准星锁定最优先，否则离自己最近。 */
	public static @Nullable LivingEntity target(ServerLevel level, LivingEntity caster, double range) {
		LivingEntity aimed = aimedEnemy(caster, range);
		if (aimed != null) {
			return aimed;
		}
		// The fallback searches around the caster's eyes and requires line of sight; the first
		// entry is the nearest.
		List<LivingEntity> list = enemiesNear(level, caster, caster.getEyePosition(), range, true);
		return list.isEmpty() ? null : list.get(0);
	}
}
