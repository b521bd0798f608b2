// Stand-in for Tensura's SevererBladeProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Its shooter-and-weapon constructor sets the shooter as owner, then keeps the weapon stack.
 */
public class SevererBladeProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public SevererBladeProjectile(EntityType<? extends SevererBladeProjectile> type, Level level) { super(type, level); }

    public SevererBladeProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.SEVERER_BLADE.get(), level);
        setOwner(owner);
    }

    private net.minecraft.world.item.ItemStack weapon = net.minecraft.world.item.ItemStack.EMPTY;

    public SevererBladeProjectile(Level level, net.minecraft.world.entity.LivingEntity shooter, net.minecraft.world.item.ItemStack weapon) {
        this(level, shooter);
        this.weapon = weapon;
    }

}
