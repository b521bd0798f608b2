package com.github.ixrotro.trnightmare.feature.dungeon;

import com.github.ixrotro.trnightmare.world.dungeon.DungeonVariant;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Where a boss stands in the dungeon gauntlet, derived straight from the
 * boss lists of the dungeon variants.
 */
public final class DungeonBossSlots {

    /**
     * FINAL sits above the guardian floors 0–2. DungeonEpRewards switches on these exact values.
     */
    public static final int NONE = -1;
    public static final int FINAL = 3;

    private DungeonBossSlots() {
    }

    /** 0-2 for the floor guardians, {@link #FINAL} for the dungeon boss, {@link #NONE} otherwise. */
    public static int slotOf(Entity entity) {
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
        // Variants are checked in declaration order and the first match wins. Within one variant,
        // the final-boss list is checked before the guardian lists.
        for (DungeonVariant variant : DungeonVariant.values()) {
            if (matches(variant.finalBosses(), id)) {
                return FINAL;
            }
            for (int floor = 0; floor < 3; floor++) {
                if (matches(DungeonVariant.guardians(variant.theme(floor)), id)) {
                    return floor;
                }
            }
        }
        return NONE;
    }

    private static boolean matches(@Nullable String[] bossIds, String entityId) {
        // A variant or theme without a boss list matches nothing.
        if (bossIds == null) {
            return false;
        }
        for (String bare : bossIds) {
            // ids without a namespace belong to this mod
            String full = bare.contains(":") ? bare : "trnightmare:" + bare;
            if (full.equals(entityId)) {
                return true;
            }
        }
        return false;
    }
}
