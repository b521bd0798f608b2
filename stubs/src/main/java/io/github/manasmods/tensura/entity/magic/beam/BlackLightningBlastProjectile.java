// Stand-in for Tensura's BlackLightningBlastProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.beam;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class BlackLightningBlastProjectile extends io.github.manasmods.tensura.entity.magic.beam.BeamProjectile {
    public BlackLightningBlastProjectile(EntityType<? extends BlackLightningBlastProjectile> type, Level level) { super(type, level); }

    public BlackLightningBlastProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.BLACK_LIGHTNING_BLAST.get(), level);
        setOwner(owner);
    }
}
