// Stand-in for Tensura's MadOrbsEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.misc;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MadOrbsEntity extends io.github.manasmods.tensura.entity.TensuraProjectile {
    public MadOrbsEntity(EntityType<? extends MadOrbsEntity> type, Level level) { super(type, level); }

    public MadOrbsEntity(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.MAD_ORBS.get(), level);
        setOwner(owner);
    }
}
