// Stand-in for Minecraft's PrimedTnt: lit TNT.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class PrimedTnt extends Entity {
    private int fuse = 80;
    private LivingEntity owner;
    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) { super(type, level); }
    /**
     * Always null in this stub, because nothing sets owner.
     */
    public LivingEntity getOwner() { return owner; }
}
