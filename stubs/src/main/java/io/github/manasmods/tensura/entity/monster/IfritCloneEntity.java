// Stand-in for Tensura's IfritCloneEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class IfritCloneEntity extends io.github.manasmods.tensura.entity.monster.IfritEntity {
    public IfritCloneEntity(EntityType<? extends IfritCloneEntity> type, Level level) { super(type, level); }
}
