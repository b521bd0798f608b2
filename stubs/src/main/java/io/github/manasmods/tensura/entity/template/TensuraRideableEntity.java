// Stand-in for Tensura's TensuraRideableEntity: a tamable mob a player can ride.
package io.github.manasmods.tensura.entity.template;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TensuraRideableEntity extends TensuraTamableEntity {
    public TensuraRideableEntity(EntityType<? extends TensuraRideableEntity> type, Level level) { super(type, level); }
}
