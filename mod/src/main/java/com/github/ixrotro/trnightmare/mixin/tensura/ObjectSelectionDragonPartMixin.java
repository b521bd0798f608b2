/*
 * Lets the LivingEntity overload of getTargetingEntity pick dragons through their part hitboxes.
 * After the original search returns, the user's view ray is cast out to the given distance and
 * tested against nearby WildDragonPart and PlayerDragonPart entities. The living parent of the
 * closest hit part replaces the original target only when that part is nearer.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.entity.dragon.WildDragonPart;
import com.github.ixrotro.trnightmare.feature.dragon.form.PlayerDragonPart;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = ObjectSelectionHelper.class, remap = false)
public class ObjectSelectionDragonPartMixin {
    @ModifyReturnValue(
            method = "getTargetingEntity(Lnet/minecraft/world/entity/LivingEntity;DZZ)Lnet/minecraft/world/entity/LivingEntity;",
            at = @At("RETURN"),
            remap = false
    )
    private static LivingEntity trnightmare$dragonParts(LivingEntity original, LivingEntity user, double distance, boolean nonSubordinate, boolean lineOfSight) {
        Vec3 eye = user.getEyePosition();
        Vec3 look = user.getViewVector(1.0F);
        Vec3 end = eye.add(look.scale(distance));
        AABB area = user.getBoundingBox().expandTowards(look.scale(distance)).inflate(1.0D);

        LivingEntity best = null;
        // The original target is measured to its box centre, while parts are measured to the ray's
        // entry point. With the original centre 8 blocks away and a part hit at 6, the part's
        // parent wins; with no original target, any hit part wins.
        double bestDistance = original == null ? Double.MAX_VALUE : eye.distanceTo(original.getBoundingBox().getCenter());

        for (Entity entity : user.level().getEntities(user, area, e -> e instanceof WildDragonPart || e instanceof PlayerDragonPart)) {
            if (!(entity instanceof PartEntity<?> part) || !(part.getParent() instanceof LivingEntity parent)) {
                continue;
            }
            // Rejects parts belonging to the user, to anything sharing the user's root vehicle,
            // and, when nonSubordinate is set, to entities allied with the user.
            if (parent == user || parent.getRootVehicle() == user.getRootVehicle() || (nonSubordinate && parent.isAlliedTo(user))) {
                continue;
            }

            // Each part's box is grown by 0.2 on every side before clipping, so rays grazing the
            // edge still count.
            Optional<Vec3> hit = entity.getBoundingBox().inflate(0.2D).clip(eye, end);
            if (hit.isEmpty()) {
                continue;
            }
            // With lineOfSight set, any block collider between the eye and the part's hit point
            // rejects that part.
            if (lineOfSight && user.level().clip(new ClipContext(eye, hit.get(), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, user)).getType() != HitResult.Type.MISS) {
                continue;
            }

            double d = eye.distanceTo(hit.get());
            if (d < bestDistance) {
                bestDistance = d;
                best = parent;
            }
        }
        return best != null ? best : original;
    }
}
