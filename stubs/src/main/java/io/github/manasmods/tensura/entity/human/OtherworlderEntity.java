// Stand-in for Tensura's OtherworlderEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.human;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class OtherworlderEntity extends io.github.manasmods.tensura.entity.template.PlayerLikeEntity {
    public OtherworlderEntity(EntityType<? extends OtherworlderEntity> type, Level level) { super(type, level); }
}
