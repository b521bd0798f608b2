// Stand-in for Tensura's AreaField: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.field;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AreaField extends io.github.manasmods.tensura.entity.TensuraProjectile {
    public AreaField(EntityType<? extends net.minecraft.world.entity.projectile.Projectile> type, Level level) { super(type, level); }
}
