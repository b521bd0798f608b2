/*
 * Keeps an entity's Tensura existence name and owner UUIDs across player death and relogin by
 * mirroring them into the entity's persistent NBT. Other code calls persist to save a snapshot
 * under one fixed key, and restore reads it back, filling only fields that are currently blank or
 * null. On a death respawn the snapshot is copied from the old player to the new one before
 * restore runs, and login runs restore directly.
 */
package com.github.ixrotro.trnightmare.event;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class ExistencePersistenceHandler {
    /**
     * Single namespaced key in the entity's persistent data holding the name, permanent_owner and
     * temporary_owner entries.
     */
    private static final String PERSISTED_STATE_TAG = "trnightmare:existence_state";

    private ExistencePersistenceHandler() {
    }

    /**
     * Server side only. A blank name or null owner is left out, and if all three are absent the
     * key is removed, so an old snapshot cannot later refill cleared fields.
     */
    public static void persist(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) return;
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence == null) return;

        CompoundTag state = new CompoundTag();
        String name = existence.getName();
        if (name != null && !name.isBlank()) {
            state.putString("name", name);
        }

        UUID permanentOwner = existence.getPermanentOwner();
        if (permanentOwner != null) {
            state.putUUID("permanent_owner", permanentOwner);
        }

        UUID temporaryOwner = existence.getTemporaryOwner();
        if (temporaryOwner != null) {
            state.putUUID("temporary_owner", temporaryOwner);
        }

        if (state.isEmpty()) {
            entity.getPersistentData().remove(PERSISTED_STATE_TAG);
        } else {
            entity.getPersistentData().put(PERSISTED_STATE_TAG, state);
        }
    }

    public static void restore(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) return;
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence == null) return;

        // getCompound yields an empty tag when the key is missing, so the early return also covers
        // entities that were never persisted.
        CompoundTag state = entity.getPersistentData().getCompound(PERSISTED_STATE_TAG);
        if (state.isEmpty()) return;

        if (state.contains("name")) {
            String persistedName = state.getString("name");
            String currentName = existence.getName();
            // Persisted values never overwrite live ones; for example, a saved name is applied
            // only when the current name is null or blank.
            if ((currentName == null || currentName.isBlank()) && !persistedName.isBlank()) {
                existence.setName(persistedName);
            }
        }

        if (state.contains("permanent_owner")) {
            UUID persistedOwner = state.getUUID("permanent_owner");
            if (existence.getPermanentOwner() == null) {
                existence.setPermanentOwner(persistedOwner);
            }
        }

        if (state.contains("temporary_owner")) {
            UUID persistedOwner = state.getUUID("temporary_owner");
            if (existence.getTemporaryOwner() == null) {
                existence.setTemporaryOwner(persistedOwner);
            }
        }

        existence.markDirty();
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Dimension-change clones are skipped; only death respawns need the snapshot carried over.
        if (!event.isWasDeath()) return;

        LivingEntity original = event.getOriginal();
        LivingEntity clone = event.getEntity();
        if (original == null || clone == null) return;

        // Copying keeps the clone's tag independent of the discarded original player's data.
        CompoundTag persistedState = original.getPersistentData().getCompound(PERSISTED_STATE_TAG);
        if (!persistedState.isEmpty()) {
            clone.getPersistentData().put(PERSISTED_STATE_TAG, persistedState.copy());
        }

        restore(clone);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        restore(event.getEntity());
    }
}
