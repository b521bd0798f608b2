// Stand-in for Tensura's RangedBarrierEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.barrier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class RangedBarrierEntity extends io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity {
    public RangedBarrierEntity(EntityType<? extends RangedBarrierEntity> type, Level level) { super(type, level); }

    public RangedBarrierEntity(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.RANGED_BARRIER.get(), level);
        setOwner(owner);
    }
}
