// Stand-in for Tensura's GreaterDaemonEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class GreaterDaemonEntity extends io.github.manasmods.tensura.entity.template.TensuraTamableEntity {
    public GreaterDaemonEntity(EntityType<? extends GreaterDaemonEntity> type, Level level) { super(type, level); }
}
