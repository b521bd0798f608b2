// Stand-in for Minecraft's EnderDragon: the ender dragon.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/**
 * Has no body parts or phase manager, unlike Minecraft's dragon.
 */
public class EnderDragon extends Mob implements Enemy {
    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) { super(type, level); setNoGravity(true); }
}
