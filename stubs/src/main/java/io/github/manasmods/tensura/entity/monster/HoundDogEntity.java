// Stand-in for Tensura's HoundDogEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HoundDogEntity extends io.github.manasmods.tensura.entity.template.TensuraTamableEntity {
    public HoundDogEntity(EntityType<? extends HoundDogEntity> type, Level level) { super(type, level); }
}
