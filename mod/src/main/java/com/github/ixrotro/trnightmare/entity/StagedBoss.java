package com.github.ixrotro.trnightmare.entity;

import java.util.List;

import net.minecraft.world.entity.Entity;

/**
 * Contract for bosses whose fight advances through a fixed list of named
 * stages.
 */
public interface StagedBoss {
    /** Persistent-data key a queued stage jump stores the stage index under. */
    String PENDING_STAGE = "trnightmare_pending_stage";

    /** Ordered stage names. */
    List<String> bossStages();

    /** Current stage index. */
    int bossStage();

    /** Transition the fight to {@code index}. */
    void enterBossStage(int index);

    /**
     * Stage hook used by statues. Default no-op so only bosses that implement
     * it do anything.
     */
    default void statueStage(int index) {
    }

    /** Queue a jump to {@code index} in the entity's persistent data. */
    static void queueStage(Entity boss, int index) {
        // Overwrites any stage already queued, and the index is not range-checked here.
        boss.getPersistentData().putInt(PENDING_STAGE, index);
    }

    /**
     * Resolve a stage name or 1-based number to an index, or {@code -1}.
     */
    static int stageIndex(List<String> stages, String key) {
        for (int i = 0; i < stages.size(); i++) {
            // Names are checked before numbers, so a stage named "2" wins over the second stage.
            if (stages.get(i).equalsIgnoreCase(key)) return i;
        }
        try {
            // "1" maps to 0; "0", negatives and numbers past the end give -1. A null key also
            // lands on -1.
            int n = Integer.parseInt(key) - 1;   // 1-based -> 0-based
            return n >= 0 && n < stages.size() ? n : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }
}
