// Stand-in for Tensura's SpaceCutProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpaceCutProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public SpaceCutProjectile(EntityType<? extends SpaceCutProjectile> type, Level level) { super(type, level); }

    public SpaceCutProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.SPACE_CUT.get(), level);
        setOwner(owner);
    }
}
