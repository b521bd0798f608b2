package com.github.ixrotro.trnightmare.feature.ego.helper;

import io.github.manasmods.tensura.entity.human.CloneEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes the persistent-data flag that marks a {@link CloneEntity} as a special ego-awakening copy,
 * together with its owner and labels. Absent keys read as false or empty.
 */
public final class EgoAwakenCloneHelper {

    public static final String TAG_SPECIAL = "trnightmare_ego_awaken_special";
    public static final String TAG_OWNER = "trnightmare_ego_awaken_owner";
    public static final String TAG_LABEL = "trnightmare_ego_awaken_label";
    public static final String TAG_NAME = "trnightmare_ego_awaken_name";

    private EgoAwakenCloneHelper() {
    }

    /** Stamps the special flag, owner and labels onto a {@link CloneEntity}. */
    public static void markSpecial(CloneEntity clone, UUID ownerUuid, String egoLabel, String displayName) {
        // Everything is kept in the clone's persistent data, so nothing else needs to track which
        // clones are special.
        CompoundTag tag = clone.getPersistentData();
        tag.putBoolean(TAG_SPECIAL, true);
        tag.putUUID(TAG_OWNER, ownerUuid);
        // A null label or name is stored as "", so the readers return "" for both null and empty.
        tag.putString(TAG_LABEL, egoLabel == null ? "" : egoLabel);
        tag.putString(TAG_NAME, displayName == null ? "" : displayName);
    }

    public static boolean isSpecial(CloneEntity clone) {
        return clone.getPersistentData().getBoolean(TAG_SPECIAL);
    }

    public static boolean isSpecial(@Nullable LivingEntity entity) {
        // Null and non-clone entities read as not special.
        return entity instanceof CloneEntity c && isSpecial(c);
    }

    @Nullable
    public static UUID ownerUuid(CloneEntity clone) {
        // Null when the clone was never marked. markSpecial always writes an owner.
        return clone.getPersistentData().hasUUID(TAG_OWNER)
                ? clone.getPersistentData().getUUID(TAG_OWNER) : null;
    }

    public static String egoLabel(CloneEntity clone) {
        return clone.getPersistentData().getString(TAG_LABEL);
    }

    public static String displayName(CloneEntity clone) {
        return clone.getPersistentData().getString(TAG_NAME);
    }
}
