// Stand-in for Tensura's ISpatialMovement: a skill that moves its user through space.
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public interface ISpatialMovement {
    /** Moves the entity (its own instant transmission) to the position INSTANT_TRANSMISSION_EVENT leaves, dropping it from any vehicle
     *  first; a listener answering false keeps it in place. */
    static void warp(LivingEntity entity, double x, double y, double z) {
        Changeable<Vec3> position = Changeable.of(new Vec3(x, y, z));
        if (TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.invoker().transmit(entity, entity, position, 0).isFalse() || position.isEmpty()) return;
        if (entity.isPassenger()) entity.stopRiding();
        entity.teleportTo(position.get().x, position.get().y, position.get().z);
        entity.resetFallDistance();
    }

    /** Choosing a destination needs a client screen; the stand-in opens nothing. */
    default void openSpatialMovementMenu(net.minecraft.server.level.ServerPlayer player, io.github.manasmods.manascore.skill.api.ManasSkill skill) {}
}
