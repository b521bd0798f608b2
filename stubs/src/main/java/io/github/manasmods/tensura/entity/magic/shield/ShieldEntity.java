// Stand-in for Tensura's ShieldEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.shield;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ShieldEntity extends io.github.manasmods.tensura.entity.TensuraProjectile {
    public ShieldEntity(EntityType<? extends ShieldEntity> type, Level level) { super(type, level); }
}
