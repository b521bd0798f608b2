// Stand-in for Minecraft's FishingHook: a fishing bobber.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Nothing here hooks entities or catches fish.
 */
public class FishingHook extends Projectile {
    private Entity hookedIn;
    public FishingHook(EntityType<? extends FishingHook> type, Level level) { super(type, level); }
}
