package com.github.ixrotro.trnightmare.compat.vampirism;

import de.teamlapen.lib.HelperLib;
import de.teamlapen.vampirism.entity.minion.MinionEntity;
import de.teamlapen.vampirism.entity.minion.management.MinionData;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Links Tensura existence data ({@link IExistence}) with Vampirism minion ownership and the {@link MinionData} name slot.
 */
public final class TensuraVampirismMinionExistence {

    /** Maximum length of the Tensura existence name set on binding. */
    private static final int MAX_EXISTENCE_NAME_LEN = 64;

    private TensuraVampirismMinionExistence() {
    }

    /**
     * A missing permanent owner never matches, even when playerUuid is null.
     */
    public static boolean isPermanentSubordinateOf(LivingEntity sub, UUID playerUuid) {
        UUID perm = TensuraStorages.getExistenceFrom(sub).getPermanentOwner();
        return perm != null && Objects.equals(perm, playerUuid);
    }

    /**
     * Clears the Tensura temporary and permanent owners and sets the lord as summoner.
     *
     * @param forceExistenceName if non-null and non-blank, use this (trimmed) for Tensura storage name
     */
    public static void bindMinionToLord(MinionEntity<?> minion, UUID lordUuid, @Nullable String forceExistenceName) {
        // Both owners are cleared, so the summoner is the only link left between the minion and
        // the lord.
        IExistence ex = TensuraStorages.getExistenceFrom(minion);
        ex.setTemporaryOwner(null);
        ex.setPermanentOwner(null);
        ex.setSummoner(lordUuid);
        ex.setSummonedSecond(0);
        if (forceExistenceName != null && !forceExistenceName.isBlank()) {
            String name = forceExistenceName.trim();
            // Truncation happens after trimming, e.g. a 70-character name keeps its first 64
            // characters.
            if (name.length() > MAX_EXISTENCE_NAME_LEN) {
                name = name.substring(0, MAX_EXISTENCE_NAME_LEN);
            }
            ex.setName(name);
        }
        // Nameable is set even when no name is forced.
        ex.setNameable(true);
        // Marked dirty once, after all setters, so one change flag covers them all.
        ex.markDirty();
    }

    /**
     * If the Tensura identity has a name, copies it (trimmed, at most 15 chars) into the Vampirism slot
     * when the slot differs.
     */
    public static void syncMinionSlotFromExistenceIfNeeded(MinionEntity<?> minion) {
        IExistence ex = TensuraStorages.getExistenceFrom(minion);
        String n = ex.getName();
        if (n == null || n.isBlank()) {
            return;
        }
        String slot = n.trim();
        // The Vampirism slot holds at most 15 characters, e.g. "Alexandra the Great" becomes
        // "Alexandra the G".
        if (slot.length() > 15) {
            slot = slot.substring(0, 15);
        }
        final String toSlot = slot;
        minion.getMinionData().ifPresent(data -> {
            String cur = data.getName();
            // The entity is synced only when the stored value actually changes.
            if (cur == null || cur.isBlank() || !toSlot.equals(cur)) {
                data.setName(toSlot);
                HelperLib.sync(minion);
            }
        });
    }

    /**
     * After Tensura naming: put the chosen name (trimmed, at most 15 chars) into the Vampirism slot only
     * if the namer is the minion's lord.
     */
    public static void syncMinionSlotAfterTensuraName(MinionEntity<?> minion, Player namer, String chosenName) {
        // The lord check comes first, so names from other players are ignored whatever their
        // value.
        if (!VampirismMinionTensuraEvents.minionLordIs(minion, namer)) {
            return;
        }
        if (chosenName == null || chosenName.isBlank()) {
            return;
        }
        String slot = chosenName.trim();
        if (slot.length() > 15) {
            slot = slot.substring(0, 15);
        }
        final String toSlot = slot;
        minion.getMinionData().ifPresent(data -> {
            // Unlike the existence sync, this always writes and syncs, even when the name is
            // unchanged.
            data.setName(toSlot);
            HelperLib.sync(minion);
        });
    }

    /** True when the Tensura existence has a non-blank name. */
    public static boolean hasTensuraName(LivingEntity entity) {
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        String n = ex.getName();
        return n != null && !n.isBlank();
    }

    /**
     * Null data counts as unnamed.
     */
    public static boolean minionDataLooksNamed(MinionData data) {
        if (data == null) {
            return false;
        }
        String n = data.getName();
        return n != null && !n.isBlank();
    }
}
