/*
 * Stores a leadership task id and its owner's UUID under two top-level keys in an entity's
 * persistent data. Assigning a task first clears any LeaderJob through LeaderJobAssignmentHelper,
 * and LeaderJobAssignmentHelper.assignJob in turn calls clearTask. Through these methods, an
 * entity therefore keeps at most one of the two kinds of assignment.
 */
package com.github.ixrotro.trnightmare.util;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.VillagerProfession;

import org.jetbrains.annotations.Nullable;

public final class LeadershipTaskHelper {

    /**
     * Top-level persistent-data keys, not nested in a compound, so clearTask removes them one at a
     * time.
     */
    public static final String TASK_KEY = "trnightmare_leadership_task";
    public static final String OWNER_KEY = "trnightmare_leadership_owner";

    private LeadershipTaskHelper() {
    }

    public enum LeadershipTask {
        FARMING("farming"),
        ORGANIZE_ITEMS("organize_items"),
        WOOD_MINING("wood_mining"),
        STONE_ORE_MINING("stone_ore_mining"),
        FISHING("fishing"),
        ANIMAL_CARE("animal_care");

        private final String id;

        LeadershipTask(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        @Nullable
        public static LeadershipTask byId(@Nullable String id) {
            // Null and blank ids (including the empty string read for a missing key) and unknown
            // ids all map to null.
            if (id == null || id.isBlank()) {
                return null;
            }
            for (LeadershipTask task : values()) {
                if (task.id.equals(id)) {
                    return task;
                }
            }
            return null;
        }
    }

    public static void assignTask(LivingEntity subordinate, UUID ownerUuid, LeadershipTask task) {
        // Если на сущность был назначен LeaderJob, снимаем его, чтобы не было двух "контроллеров" поведения.
        if (LeaderJobAssignmentHelper.hasActiveJob(subordinate)) {
            LeaderJobAssignmentHelper.clearJob(subordinate);
        }
        // Overwrites any previous task and owner.
        CompoundTag tag = subordinate.getPersistentData();
        tag.putString(TASK_KEY, task.id());
        tag.putUUID(OWNER_KEY, ownerUuid);
    }

    public static void clearTask(LivingEntity subordinate) {
        CompoundTag tag = subordinate.getPersistentData();
        tag.remove(TASK_KEY);
        tag.remove(OWNER_KEY);
        // Clearing also tries to reset the profession, so it can change more than these two keys.
        clearProfessionHint(subordinate);
    }

    @Nullable
    public static LeadershipTask getTask(LivingEntity subordinate) {
        return LeadershipTask.byId(subordinate.getPersistentData().getString(TASK_KEY));
    }

    @Nullable
    public static UUID getOwnerUuid(LivingEntity subordinate) {
        CompoundTag tag = subordinate.getPersistentData();
        // Null unless the owner was stored as a UUID tag, the way assignTask stores it.
        return tag.hasUUID(OWNER_KEY) ? tag.getUUID(OWNER_KEY) : null;
    }

    /**
     * Пробуем сбросить профессию на NONE через reflection, если у сущности есть метод setProfession.
     */
    private static void clearProfessionHint(LivingEntity subordinate) {
        try {
            // Если метод не существует или вызов не удался — просто игнорируем.
            Method m = subordinate.getClass().getMethod("setProfession", VillagerProfession.class);
            m.invoke(subordinate, VillagerProfession.NONE);
        } catch (Throwable e) {
            // ignore
        }
    }
}
