// Stand-in for Tensura's IfritEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class IfritEntity extends io.github.manasmods.tensura.entity.template.GreaterSpiritEntity {
    public IfritEntity(EntityType<? extends IfritEntity> type, Level level) { super(type, level); }
}
