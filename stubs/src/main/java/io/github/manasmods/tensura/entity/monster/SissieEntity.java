// Stand-in for Tensura's SissieEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SissieEntity extends io.github.manasmods.tensura.entity.template.TensuraTamableEntity {
    public SissieEntity(EntityType<? extends SissieEntity> type, Level level) { super(type, level); }
}
