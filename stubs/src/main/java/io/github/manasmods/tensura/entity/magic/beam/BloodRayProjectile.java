// Stand-in for Tensura's BloodRayProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.beam;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class BloodRayProjectile extends io.github.manasmods.tensura.entity.magic.beam.BeamProjectile {
    public BloodRayProjectile(EntityType<? extends BloodRayProjectile> type, Level level) { super(type, level); }

    public BloodRayProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.BLOOD_RAY.get(), level);
        setOwner(owner);
    }
}
