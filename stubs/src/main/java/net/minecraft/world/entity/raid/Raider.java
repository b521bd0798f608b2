// Stand-in for Minecraft's Raider: a raid participant.
package net.minecraft.world.entity.raid;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Has no raid, wave or patrol handling, unlike Minecraft's Raider.
 */
public abstract class Raider extends Monster {
    private boolean canJoinRaid, celebrating;
    protected Raider(EntityType<? extends Raider> type, Level level) { super(type, level); }
}
