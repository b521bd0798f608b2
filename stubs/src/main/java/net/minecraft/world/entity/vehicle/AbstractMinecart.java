// Stand-in for Minecraft's AbstractMinecart: a minecart.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Has no rail movement, unlike Minecraft's minecart.
 */
public abstract class AbstractMinecart extends VehicleEntity {
    protected AbstractMinecart(EntityType<?> type, Level level) { super(type, level); }
}
