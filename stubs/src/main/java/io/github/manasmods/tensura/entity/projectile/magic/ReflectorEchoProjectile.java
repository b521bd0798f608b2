// Stand-in for Tensura's ReflectorEchoProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ReflectorEchoProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public ReflectorEchoProjectile(EntityType<? extends ReflectorEchoProjectile> type, Level level) { super(type, level); }

    public ReflectorEchoProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.REFLECTOR_ECHO.get(), level);
        setOwner(owner);
    }
}
