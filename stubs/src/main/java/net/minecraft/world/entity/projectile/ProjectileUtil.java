// Stand-in for Minecraft's ProjectileUtil: ray tests along a projectile's path.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}
    public static HitResult getHitResultOnMoveVector(Entity e, Predicate<Entity> filter) {
        Vec3 from = e.position(), to = from.add(e.getDeltaMovement());
        HitResult hit = e.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        EntityHitResult eh = getEntityHitResult(e.level(), e, from, to, e.getBoundingBox().expandTowards(e.getDeltaMovement()).inflate(1), filter);
        return eh != null ? eh : hit;
    }
    public static EntityHitResult getEntityHitResult(Level level, Entity e, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) { return getEntityHitResult(level, e, from, to, box, filter, 0.3f); }
    public static EntityHitResult getEntityHitResult(Level level, Entity e, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE; Entity found = null; Vec3 at = null;
        for (Entity c : level.getEntities(e, box, filter)) {
            AABB b = c.getBoundingBox().inflate(margin);
            Optional<Vec3> hit = b.contains(from) ? Optional.of(from) : b.clip(from, to);
            if (hit.isPresent()) { double d = from.distanceToSqr(hit.get()); if (d < best) { best = d; found = c; at = hit.get(); } }
        }
        return found == null ? null : new EntityHitResult(found, at);
    }
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistSqr) {
        double best = maxDistSqr; Entity found = null; Vec3 at = null;
        for (Entity c : shooter.level().getEntities(shooter, box, filter)) {
            AABB b = c.getBoundingBox().inflate(c.getPickRadius());
            Optional<Vec3> hit = b.clip(from, to);
            if (b.contains(from)) { if (best >= 0) { found = c; at = hit.orElse(from); best = 0; } }
            else if (hit.isPresent()) { double d = from.distanceToSqr(hit.get()); if (d < best || best == 0 && found == null) { best = d; found = c; at = hit.get(); } }
        }
        return found == null ? null : new EntityHitResult(found, at);
    }
    public static void rotateTowardsMovement(Entity e, float f) {
        Vec3 v = e.getDeltaMovement();
        if (v.lengthSqr() == 0) return;
        float y = (float) (Mth.atan2(v.z, v.x) * 180 / Math.PI) + 90f, x = (float) (Mth.atan2(v.horizontalDistance(), v.y) * 180 / Math.PI) - 90f;
        // This stub lerps straight from xRotO and yRotO, unlike Minecraft, which first shifts them
        // by 360 so that a turn across ±180 degrees takes the short way.
        e.setXRot(Mth.lerp(f, e.xRotO, x)); e.setYRot(Mth.lerp(f, e.yRotO, y));
    }
}
