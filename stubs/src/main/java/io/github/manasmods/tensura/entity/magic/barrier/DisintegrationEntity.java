// Stand-in for Tensura's DisintegrationEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.barrier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DisintegrationEntity extends io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity {
    public DisintegrationEntity(EntityType<? extends DisintegrationEntity> type, Level level) { super(type, level); }

    public DisintegrationEntity(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.DISINTEGRATION.get(), level);
        setOwner(owner);
    }
}
