package com.github.ixrotro.trnightmare.capability;

import com.github.ixrotro.trnightmare.ability.NightmareElemental;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.util.INBTSerializable;

/**
 * Implemented in NightmarePlayerCapability. Holds per-player TRNightmare state.
 */
public interface INightmarePlayerCapability extends INBTSerializable<CompoundTag> {
    /**
     * Null is allowed; serializing then leaves out the element entry entirely.
     */
    void setElement(NightmareElemental element);

    NightmareElemental getElement(); // null if none set
}
