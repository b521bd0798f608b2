// Stand-in for Tensura's ThrownItemProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ThrownItemProjectile extends io.github.manasmods.tensura.entity.TensuraProjectile {
    public ThrownItemProjectile(EntityType<? extends ThrownItemProjectile> type, Level level) { super(type, level); }
}
