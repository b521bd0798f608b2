// Stand-in for Tensura's WebBulletProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Its four-argument constructor sets the shooter as owner, then stores the sticky flag and
 * cartridge stack.
 */
public class WebBulletProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public WebBulletProjectile(EntityType<? extends WebBulletProjectile> type, Level level) { super(type, level); }

    public WebBulletProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.WEB_BULLET.get(), level);
        setOwner(owner);
    }

    private net.minecraft.world.item.ItemStack cartridge = net.minecraft.world.item.ItemStack.EMPTY;
    private boolean sticky;

    public WebBulletProjectile(Level level, net.minecraft.world.entity.LivingEntity shooter, boolean sticky, net.minecraft.world.item.ItemStack cartridge) {
        this(level, shooter);
        this.sticky = sticky;
        this.cartridge = cartridge;
    }

}
