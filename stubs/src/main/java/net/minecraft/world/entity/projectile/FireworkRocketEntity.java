// Stand-in for Minecraft's FireworkRocketEntity: a firework rocket.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class FireworkRocketEntity extends Projectile {
    private ItemStack item = ItemStack.EMPTY;
    /**
     * Fixed at 20 here; Minecraft sets it from flight power with randomness and explodes the
     * rocket.
     */
    private int life, lifetime = 20;
    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) { super(type, level); }
    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.FIREWORK_ROCKET, level); setPos(x, y, z); item = stack.copy();
        setDeltaMovement(random.triangle(0, 0.002297), 0.05, random.triangle(0, 0.002297));
    }
    public ItemStack getItem() { return item; }
    @Override public void tick() { super.tick(); setDeltaMovement(getDeltaMovement().multiply(1.15, 1, 1.15).add(0, 0.04, 0)); move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement()); if (++life > lifetime && !level().isClientSide) discard(); }
}
