// Stand-in for Tensura's OrcLordEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class OrcLordEntity extends io.github.manasmods.tensura.entity.template.TensuraTamableEntity {
    public OrcLordEntity(EntityType<? extends OrcLordEntity> type, Level level) { super(type, level); }
}
