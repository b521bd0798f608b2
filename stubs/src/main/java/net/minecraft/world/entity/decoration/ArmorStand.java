// Stand-in for Minecraft's ArmorStand: the armor stand.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker, small, invisible;
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }
    public boolean isMarker() { return marker; }
    public void setMarker(boolean b) { marker = b; }
    public boolean isSmall() { return small; }
    public void setSmall(boolean b) { small = b; }
    @Override public boolean isAffectedByPotions() { return false; }
    @Override public boolean attackable() { return false; }
}
