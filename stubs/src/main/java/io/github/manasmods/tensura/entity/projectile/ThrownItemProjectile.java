// Stand-in for Tensura's ThrownItemProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ThrownItemProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public ThrownItemProjectile(EntityType<? extends ThrownItemProjectile> type, Level level) { super(type, level); }

    private net.minecraft.world.item.ItemStack sourceItem = net.minecraft.world.item.ItemStack.EMPTY;
    public net.minecraft.world.item.ItemStack getSourceItem() { return sourceItem; }
}
