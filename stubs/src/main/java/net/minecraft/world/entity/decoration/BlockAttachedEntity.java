// Stand-in for Minecraft's BlockAttachedEntity: an entity fixed to a block.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class BlockAttachedEntity extends Entity {
    /**
     * Zero by default here, while Minecraft's stays null unless built with a position.
     */
    protected BlockPos pos = BlockPos.ZERO;
    protected BlockAttachedEntity(EntityType<? extends BlockAttachedEntity> type, Level level) { super(type, level); }
    public BlockPos getPos() { return pos; }
}
