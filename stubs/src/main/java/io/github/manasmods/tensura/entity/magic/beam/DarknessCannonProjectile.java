// Stand-in for Tensura's DarknessCannonProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.beam;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DarknessCannonProjectile extends io.github.manasmods.tensura.entity.magic.beam.BeamProjectile {
    public DarknessCannonProjectile(EntityType<? extends DarknessCannonProjectile> type, Level level) { super(type, level); }

    public DarknessCannonProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.DARKNESS_CANNON.get(), level);
        setOwner(owner);
    }
}
