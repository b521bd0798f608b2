// Stand-in for Tensura's TensuraMountEntity: a rideable mob that may carry a chest.
package io.github.manasmods.tensura.entity.template;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TensuraMountEntity extends TensuraRideableEntity {
    private boolean chested;

    public TensuraMountEntity(EntityType<? extends TensuraMountEntity> type, Level level) { super(type, level); }

    public boolean isChested() { return chested; }
}
