// Stand-in for Tensura's TensuraRideableEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.template;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TensuraRideableEntity extends io.github.manasmods.tensura.entity.template.TensuraTamableEntity {
    public TensuraRideableEntity(EntityType<? extends TensuraRideableEntity> type, Level level) { super(type, level); }
}
