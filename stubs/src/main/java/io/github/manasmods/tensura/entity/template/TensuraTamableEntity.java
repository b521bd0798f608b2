// Stand-in for Tensura's TensuraTamableEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.template;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TensuraTamableEntity extends net.minecraft.world.entity.TamableAnimal {
    public TensuraTamableEntity(EntityType<? extends TensuraTamableEntity> type, Level level) { super(type, level); }
}
