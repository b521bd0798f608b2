// Stand-in for Tensura's ArchDaemonEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ArchDaemonEntity extends io.github.manasmods.tensura.entity.template.TensuraTamableEntity {
    public ArchDaemonEntity(EntityType<? extends ArchDaemonEntity> type, Level level) { super(type, level); }
}
