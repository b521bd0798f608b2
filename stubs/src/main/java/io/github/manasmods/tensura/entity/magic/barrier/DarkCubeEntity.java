// Stand-in for Tensura's DarkCubeEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.barrier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DarkCubeEntity extends io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity {
    public DarkCubeEntity(EntityType<? extends DarkCubeEntity> type, Level level) { super(type, level); }

    public DarkCubeEntity(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.DARK_CUBE.get(), level);
        setOwner(owner);
    }
}
