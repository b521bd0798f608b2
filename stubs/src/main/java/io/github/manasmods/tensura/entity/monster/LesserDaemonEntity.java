// Stand-in for Tensura's LesserDaemonEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class LesserDaemonEntity extends io.github.manasmods.tensura.entity.template.TensuraTamableEntity {
    public LesserDaemonEntity(EntityType<? extends LesserDaemonEntity> type, Level level) { super(type, level); }
}
