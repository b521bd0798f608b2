// Stand-in for Tensura's PlayerLikeEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.template;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PlayerLikeEntity extends io.github.manasmods.tensura.entity.template.TensuraHumanoidEntity {
    public PlayerLikeEntity(EntityType<? extends PlayerLikeEntity> type, Level level) { super(type, level); }
}
