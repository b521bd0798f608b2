// Stand-in for Minecraft's ArmorStand: the armor stand.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker, small, invisible;
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }
    /**
     * Always false in this stub, unlike Minecraft's synced marker flag.
     */
    public boolean isMarker() { return marker; }
    @Override public boolean isAffectedByPotions() { return false; }
    @Override public boolean attackable() { return false; }
}
