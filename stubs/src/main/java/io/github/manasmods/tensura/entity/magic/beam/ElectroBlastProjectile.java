// Stand-in for Tensura's ElectroBlastProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.beam;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ElectroBlastProjectile extends io.github.manasmods.tensura.entity.magic.beam.BeamProjectile {
    public ElectroBlastProjectile(EntityType<? extends ElectroBlastProjectile> type, Level level) { super(type, level); }

    public ElectroBlastProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.ELECTRO_BLAST.get(), level);
        setOwner(owner);
    }
}
