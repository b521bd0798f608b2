// Stand-in for Tensura's BasiliskEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class BasiliskEntity extends io.github.manasmods.tensura.entity.template.TensuraTamableEntity {
    public BasiliskEntity(EntityType<? extends BasiliskEntity> type, Level level) { super(type, level); }
}
