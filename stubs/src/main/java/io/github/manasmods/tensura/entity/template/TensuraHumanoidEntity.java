// Stand-in for Tensura's TensuraHumanoidEntity: a humanoid tamable mob.
package io.github.manasmods.tensura.entity.template;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TensuraHumanoidEntity extends TensuraTamableEntity {
    public TensuraHumanoidEntity(EntityType<? extends TensuraHumanoidEntity> type, Level level) { super(type, level); }
}
