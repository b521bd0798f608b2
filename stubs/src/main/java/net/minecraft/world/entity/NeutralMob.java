// Stand-in for Minecraft's NeutralMob: a mob that becomes angry at attackers.
package net.minecraft.world.entity;

import java.util.UUID;

public interface NeutralMob {
    int getRemainingPersistentAngerTime();
    void setRemainingPersistentAngerTime(int t);
    UUID getPersistentAngerTarget();
    void setPersistentAngerTarget(UUID id);
    void startPersistentAngerTimer();
    default boolean isAngryAt(LivingEntity e) { return e.getUUID().equals(getPersistentAngerTarget()); }
    default void stopBeingAngry() { setPersistentAngerTarget(null); setRemainingPersistentAngerTime(0); }
}
