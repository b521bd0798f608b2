package com.github.ixrotro.trnightmare.capability;

import net.minecraft.world.entity.LivingEntity;

/** Soul-tracking capability — stores the number of souls a living entity has. */
public interface ISoulData {
    /**
     * Static helper that ignores the entity and always returns 0.
     */
    static int getSoulCount(LivingEntity entity) {
        return 0; // souls are not tracked yet
    }
    void setSoulCount(int count);
    void addSouls(int n);
    void removeSouls(int n);
}
