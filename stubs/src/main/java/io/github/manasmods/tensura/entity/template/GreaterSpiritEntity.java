// Stand-in for Tensura's GreaterSpiritEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.template;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class GreaterSpiritEntity extends io.github.manasmods.tensura.entity.template.TensuraTamableEntity {
    public GreaterSpiritEntity(EntityType<? extends GreaterSpiritEntity> type, Level level) { super(type, level); }
}
