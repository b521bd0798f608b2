// Stand-in for Tensura's CloneEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.human;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class CloneEntity extends io.github.manasmods.tensura.entity.template.PlayerLikeEntity {
    public CloneEntity(EntityType<? extends CloneEntity> type, Level level) { super(type, level); }
}
