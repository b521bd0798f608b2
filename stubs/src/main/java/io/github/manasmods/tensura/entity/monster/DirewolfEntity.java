// Stand-in for Tensura's DirewolfEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DirewolfEntity extends io.github.manasmods.tensura.entity.template.TensuraMountEntity {
    public DirewolfEntity(EntityType<? extends DirewolfEntity> type, Level level) { super(type, level); }
}
