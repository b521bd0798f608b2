// Stand-in for Tensura's SalamanderEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SalamanderEntity extends io.github.manasmods.tensura.entity.template.GreaterSpiritEntity {
    public SalamanderEntity(EntityType<? extends SalamanderEntity> type, Level level) { super(type, level); }
}
