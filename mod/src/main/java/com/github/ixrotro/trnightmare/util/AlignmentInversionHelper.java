/*
 * Reads and flips the Tensura alignment stored in an entity's existence data. Inversion writes the
 * new value and then marks the storage dirty so the change is picked up, while isChaos only reads.
 */
package com.github.ixrotro.trnightmare.util;

import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.world.entity.LivingEntity;

/**
 * Holy↔Demonic alignment inversion.
 */
public final class AlignmentInversionHelper {
    private AlignmentInversionHelper() {}

    /**
     * Swap Holy ↔ Demonic (MAJIN) on persistent storage; any other alignment becomes HOLY.
     * Returns false if the entity has no existence storage.
     */
    public static boolean invertHolyDemonic(LivingEntity entity) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence == null) return false;
        Alignment current = existence.getAlignment();
        if (current == Alignment.HOLY) {
            existence.setAlignment(Alignment.MAJIN);
        } else if (current == Alignment.MAJIN) {
            existence.setAlignment(Alignment.HOLY);
        } else {
            // Example: a CHAOS entity becomes HOLY here, and inverting it again gives MAJIN, so
            // two inversions never restore CHAOS.
            existence.setAlignment(Alignment.HOLY);
        }
        existence.markDirty();
        return true;
    }

    public static boolean isChaos(LivingEntity entity) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // An entity without existence storage counts as not chaos.
        return existence != null && existence.getAlignment() == Alignment.CHAOS;
    }
}
