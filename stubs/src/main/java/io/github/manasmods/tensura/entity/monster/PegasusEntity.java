// Stand-in for Tensura's PegasusEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PegasusEntity extends io.github.manasmods.tensura.entity.template.TensuraMountEntity {
    public PegasusEntity(EntityType<? extends PegasusEntity> type, Level level) { super(type, level); }
}
