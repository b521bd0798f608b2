// Stand-in for Tensura's LightArrowProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Nothing here assigns the weapon item, so getWeaponItem always returns ItemStack.EMPTY.
 */
public class LightArrowProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public LightArrowProjectile(EntityType<? extends LightArrowProjectile> type, Level level) { super(type, level); }

    public LightArrowProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.LIGHT_ARROW.get(), level);
        setOwner(owner);
    }

    private net.minecraft.world.item.ItemStack weaponItem = net.minecraft.world.item.ItemStack.EMPTY;
    public net.minecraft.world.item.ItemStack getWeaponItem() { return weaponItem; }
}
