// Stand-in for Tensura's ISpatialMovement: a skill that moves its user through space.
package io.github.manasmods.tensura.ability.subclass;

import net.minecraft.world.entity.LivingEntity;

public interface ISpatialMovement {
    /** Moves the entity to the position, dropping it from any vehicle first. */
    static void warp(LivingEntity entity, double x, double y, double z) {
        if (entity.isPassenger()) entity.stopRiding();
        entity.teleportTo(x, y, z);
        entity.resetFallDistance();
    }

    /** Choosing a destination needs a client screen; the stand-in opens nothing. */
    default void openSpatialMovementMenu(net.minecraft.server.level.ServerPlayer player, io.github.manasmods.manascore.skill.api.ManasSkill skill) {}
}
