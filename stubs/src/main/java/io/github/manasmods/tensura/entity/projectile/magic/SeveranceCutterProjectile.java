// Stand-in for Tensura's SeveranceCutterProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SeveranceCutterProjectile extends io.github.manasmods.tensura.entity.TensuraProjectile {
    public SeveranceCutterProjectile(EntityType<? extends SeveranceCutterProjectile> type, Level level) { super(type, level); }

    public SeveranceCutterProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.SEVERANCE_CUTTER.get(), level);
        setOwner(owner);
    }
}
