// Stand-in for Tensura's ObjectSelectionHelper: picks the entity or block an entity looks at.
package io.github.manasmods.tensura.util;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public final class ObjectSelectionHelper {
    private ObjectSelectionHelper() {}

    /** The nearest entity of {@code type} on the looker's line of sight within {@code distance}; {@code throughBlocks} lets the ray pass walls. */
    public static <T extends Entity> @Nullable T getTargetingEntity(Class<T> type, LivingEntity looker, double distance, double inflate,
                                                                   boolean throughBlocks, boolean includeOwnerAllies, boolean includeSpectators) {
        Vec3 eye = looker.getEyePosition();
        Vec3 end = eye.add(looker.getViewVector(1.0F).scale(distance));
        if (!throughBlocks) {
            BlockHitResult block = looker.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, looker));
            if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        }
        Vec3 rayEnd = end;
        T best = null;
        double bestDist = Double.MAX_VALUE;
        for (T e : looker.level().getEntitiesOfClass(type, new AABB(eye, rayEnd).inflate(inflate + 1.0), e -> e != looker && (includeSpectators || !e.isSpectator()))) {
            Optional<Vec3> hit = e.getBoundingBox().inflate(inflate).clip(eye, rayEnd);
            if (hit.isEmpty() && !e.getBoundingBox().inflate(inflate).contains(eye)) continue;
            double d = eye.distanceToSqr(hit.orElse(eye));
            if (d < bestDist) { bestDist = d; best = e; }
        }
        return best;
    }

    public static <T extends Entity> @Nullable T getTargetingEntity(Class<T> type, LivingEntity looker, double distance, double inflate, boolean throughBlocks, boolean includeOwnerAllies) {
        return getTargetingEntity(type, looker, distance, inflate, throughBlocks, includeOwnerAllies, false);
    }

    public static <T extends Entity> @Nullable T getTargetingEntity(Class<T> type, LivingEntity looker, double distance, double inflate, boolean throughBlocks) {
        return getTargetingEntity(type, looker, distance, inflate, throughBlocks, false, false);
    }

    public static @Nullable LivingEntity getTargetingEntity(LivingEntity looker, double distance, double inflate, boolean throughBlocks, boolean includeOwnerAllies) {
        return getTargetingEntity(LivingEntity.class, looker, distance, inflate, throughBlocks, includeOwnerAllies, false);
    }

    public static @Nullable LivingEntity getTargetingEntity(LivingEntity looker, double distance, boolean throughBlocks, boolean includeOwnerAllies) {
        return getTargetingEntity(LivingEntity.class, looker, distance, 0.3, throughBlocks, includeOwnerAllies, false);
    }

    public static @Nullable LivingEntity getTargetingEntity(LivingEntity looker, double distance, boolean throughBlocks) {
        return getTargetingEntity(looker, distance, throughBlocks, false);
    }

    public static BlockHitResult getPlayerPOVHitResult(Level level, Entity entity, ClipContext.Fluid fluid, ClipContext.Block block, double reach) {
        Vec3 eye = entity.getEyePosition();
        return level.clip(new ClipContext(eye, eye.add(entity.getViewVector(1.0F).scale(reach)), block, fluid, entity));
    }

    public static BlockHitResult getPlayerPOVHitResult(Level level, Entity entity, ClipContext.Fluid fluid, double reach) {
        return getPlayerPOVHitResult(level, entity, fluid, ClipContext.Block.OUTLINE, reach);
    }

    public static BlockPos getBlockPos(Vec3 pos) { return BlockPos.containing(pos); }

    /** The top centre of the first solid block at or below {@code pos}. */
    public static Vec3 getFloorPos(BlockPos pos) { return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5); }
    public static Vec3 getFloorPos(Vec3 pos) { return getFloorPos(BlockPos.containing(pos)); }

    /** The ground below {@code pos}, searched down to {@code range} blocks; {@code pos} itself when none is found. */
    public static Vec3 getNearestGround(Vec3 pos, Level level, double range, @Nullable Entity entity) {
        BlockHitResult hit = level.clip(new ClipContext(pos, pos.subtract(0, range, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        return hit.getType() == HitResult.Type.MISS ? pos : hit.getLocation();
    }
}
