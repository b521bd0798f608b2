// Stand-in for Tensura's SniperGrenadeProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SniperGrenadeProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public SniperGrenadeProjectile(EntityType<? extends SniperGrenadeProjectile> type, Level level) { super(type, level); }

    public SniperGrenadeProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.SNIPER_GRENADE.get(), level);
        setOwner(owner);
    }
}
