// Stand-in for Tensura's TensuraMountEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.template;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TensuraMountEntity extends io.github.manasmods.tensura.entity.template.TensuraRideableEntity {
    public TensuraMountEntity(EntityType<? extends TensuraMountEntity> type, Level level) { super(type, level); }
}
