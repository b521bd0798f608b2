// Stand-in for Tensura's TensuraRideableEntity: a tamable mob a player can ride.
package io.github.manasmods.tensura.entity.template;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TensuraRideableEntity extends TensuraTamableEntity {
    public TensuraRideableEntity(EntityType<? extends TensuraRideableEntity> type, Level level) { super(type, level); }

    public boolean isTamingFood(net.minecraft.world.item.ItemStack stack) { return isFood(stack); }
    public boolean isSaddleRequired() { return true; }
    /** Extra movement while ridden (e.g. flying up and down); none by default. */
    protected void applyExtraRidingMovement(net.minecraft.world.entity.player.Player driver, net.minecraft.world.phys.Vec3 direction) {}
}
