package com.github.ixrotro.trnightmare.capability;

import com.github.ixrotro.trnightmare.ability.NightmareElemental;

import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.util.INBTSerializable;

/**
 * Extends INBTSerializable so the state can be copied across player clones through serializeNBT
 * and deserializeNBT.
 */
public interface INightmarePlayerCapability extends INBTSerializable<CompoundTag> {

    void setElement(NightmareElemental e);

    NightmareElemental getElement();

    void setEvilGod(boolean value);

    boolean isEvilGod();

    void setHolyGod(boolean value);

    boolean isHolyGod();

    void setTimeGod(boolean value);

    boolean isTimeGod();

    /**
     * Current count of ultimates; the implementation persists every change.
     */
    int getCurrentUltimates();

    void setCurrentUltimates(int ultimates);

    /**
     * Current spiritrons; the implementation persists every change.
     */
    int getCurrentSpiritrons();

    void setCurrentSpiritrons(int value);

    /**
     * Bitmask of the True Dragon blessings held, mirrored for the client.
     */
    int getTrueDragonBlessings();

    void setTrueDragonBlessings(int value);

    /**
     * Current nihility.
     */
    int getCurrentNihility();

    void setCurrentNihility(int value);

    /**
     * Current stardust.
     */
    int getCurrentStardust();

    void setCurrentStardust(int value);
}
