// Stand-in for Tensura's FlareCircleEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.barrier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FlareCircleEntity extends io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity {
    public FlareCircleEntity(EntityType<? extends FlareCircleEntity> type, Level level) { super(type, level); }

    public FlareCircleEntity(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.FLARE_CIRCLE.get(), level);
        setOwner(owner);
    }
}
