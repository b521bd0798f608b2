// Stand-in for Tensura's DeathTornadoEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.misc;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DeathTornadoEntity extends io.github.manasmods.tensura.entity.TensuraProjectile {
    public DeathTornadoEntity(EntityType<? extends DeathTornadoEntity> type, Level level) { super(type, level); }

    public DeathTornadoEntity(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.DEATH_TORNADO.get(), level);
        setOwner(owner);
    }
}
