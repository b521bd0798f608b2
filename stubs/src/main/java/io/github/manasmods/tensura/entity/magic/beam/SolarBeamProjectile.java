// Stand-in for Tensura's SolarBeamProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.beam;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SolarBeamProjectile extends io.github.manasmods.tensura.entity.magic.beam.BeamProjectile {
    public SolarBeamProjectile(EntityType<? extends SolarBeamProjectile> type, Level level) { super(type, level); }

    public SolarBeamProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.SOLAR_BEAM.get(), level);
        setOwner(owner);
    }
}
