package io.github.ixrotro.legacytensura.capability.ep;

import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.world.entity.LivingEntity;

/**
 * The EP/existence surface needed on top of the core {@link IExistence} store.
 * <p>
 * Extends the core interface so every {@code IExistence} method is available directly; the extra members are the Majin flag and a few defaulted helpers. Callers obtain it through {@link TensuraEPCapability#getFrom(net.minecraft.world.entity.LivingEntity)} (returns an {@code Optional}).
 */
public interface ITensuraEPCapability extends IExistence {

    boolean isMajin();

    void setMajin(boolean value);

    /**
     * Compares only the current alignment; the original alignment is not consulted.
     */
    default boolean isChaos() {
        return this.getAlignment() == Alignment.CHAOS;
    }

    /**
     * The "current" EP, which here is the same store as {@link #getGainedEP()}.
     */
    default double getCurrentEP() {
        // This reads the gained store, not getEP, so the static TensuraEPCapability.getEP can
        // return a different value.
        return this.getGainedEP();
    }

    /**
     * Directly sets the EP store: plain {@code setGainedEP} + {@code markDirty}, without a client sync.
     * {@link #getCurrentEP()} reads the gained store, so the value is observable immediately.
     */
    default void setCurrentEP(LivingEntity entity, double value) {
        // The entity argument is unused. Callers must sync themselves for clients to see the
        // change.
        this.setGainedEP(value);
        this.markDirty();
    }
}
