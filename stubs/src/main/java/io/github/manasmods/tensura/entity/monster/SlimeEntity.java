// Stand-in for Tensura's SlimeEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SlimeEntity extends io.github.manasmods.tensura.entity.template.TensuraTamableEntity {
    public SlimeEntity(EntityType<? extends SlimeEntity> type, Level level) { super(type, level); }
}
