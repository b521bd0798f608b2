// Stand-in for Tensura's FlameBreathProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.breath;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FlameBreathProjectile extends io.github.manasmods.tensura.entity.magic.breath.BreathEntity {
    public FlameBreathProjectile(EntityType<? extends FlameBreathProjectile> type, Level level) { super(type, level); }

    public FlameBreathProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.FLAME_BREATH.get(), level);
        setOwner(owner);
    }
}
