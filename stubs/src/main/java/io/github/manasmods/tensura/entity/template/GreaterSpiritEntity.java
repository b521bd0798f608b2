// Stand-in for Tensura's GreaterSpiritEntity: a greater elemental spirit.
package io.github.manasmods.tensura.entity.template;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class GreaterSpiritEntity extends TensuraTamableEntity {
    public GreaterSpiritEntity(EntityType<? extends GreaterSpiritEntity> type, Level level) { super(type, level); }
}
