// Stand-in for Tensura's TensuraHumanoidEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.template;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TensuraHumanoidEntity extends io.github.manasmods.tensura.entity.template.TensuraTamableEntity {
    public TensuraHumanoidEntity(EntityType<? extends TensuraHumanoidEntity> type, Level level) { super(type, level); }
}
