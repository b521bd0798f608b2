// Stand-in for Tensura's SupermassiveSlimeEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SupermassiveSlimeEntity extends io.github.manasmods.tensura.entity.template.TensuraTamableEntity {
    public SupermassiveSlimeEntity(EntityType<? extends SupermassiveSlimeEntity> type, Level level) { super(type, level); }
}
