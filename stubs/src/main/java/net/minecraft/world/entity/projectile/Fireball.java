// Stand-in for Minecraft's Fireball: a fireball that shows an item.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Fireball extends AbstractHurtingProjectile {
    /**
     * A plain field here, neither synced to clients nor saved as in Minecraft.
     */
    private ItemStack item = ItemStack.EMPTY;
    protected Fireball(EntityType<? extends Fireball> type, Level level) { super(type, level); }
    protected Fireball(EntityType<? extends Fireball> type, double x, double y, double z, Vec3 dir, Level level) { super(type, x, y, z, dir, level); }
    protected Fireball(EntityType<? extends Fireball> type, LivingEntity owner, Vec3 dir, Level level) { super(type, owner, dir, level); }
    public void setItem(ItemStack s) { item = s.copyWithCount(1); }
    public ItemStack getItem() { return item.isEmpty() ? new ItemStack(Items.FIRE_CHARGE) : item; }
}
