// Stand-in for Tensura's SubordinateFollowOwner: a brain task that walks a subordinate to its owner (teleporting when allowed).
package io.github.manasmods.tensura.entity.ai.behaviour.path;

import io.github.manasmods.tensura.util.SubordinateHelper;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour;

public class SubordinateFollowOwner<E extends PathfinderMob> extends ExtendedBehaviour<E> {
    private float speedMod = 1.0F;
    private Predicate<E> canTeleportOffGround = e -> false;

    public SubordinateFollowOwner<E> speedMod(float speedMod) { this.speedMod = speedMod; return this; }
    public SubordinateFollowOwner<E> canTeleportOffGroundWhen(Predicate<E> predicate) { this.canTeleportOffGround = predicate; return this; }

    @Override protected boolean checkExtraStartConditions(E entity) {
        LivingEntity owner = SubordinateHelper.getSubordinateOwner(entity);
        return owner != null && entity.distanceToSqr(owner) > 16;
    }

    @Override protected void tick(E entity) {
        LivingEntity owner = SubordinateHelper.getSubordinateOwner(entity);
        if (owner == null) return;
        if (entity.distanceToSqr(owner) > 144 && (entity.onGround() || canTeleportOffGround.test(entity))) entity.teleportTo(owner.getX(), owner.getY(), owner.getZ());
        else entity.getNavigation().moveTo(owner, speedMod);
    }
}
