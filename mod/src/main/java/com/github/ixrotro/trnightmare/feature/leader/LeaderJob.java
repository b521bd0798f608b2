/*
 * Enumerates the ten jobs a leader can give subordinates, each pairing a numeric id used in saved
 * data with a translation key for its display name. byId turns stored ids back into jobs, falling
 * back to ORGANIZE when no id matches.
 */
package com.github.ixrotro.trnightmare.feature.leader;

import net.minecraft.network.chat.Component;

/**
 * Available jobs for subordinates.
 */
public enum LeaderJob {
    /**
     * The ids, not the ordinals, are what job tags and group queues save, so changing one changes
     * what existing saved data loads as.
     */
    ORGANIZE(0, "trnightmare.skill.leader.job.organize"),
    FISH(1, "trnightmare.skill.leader.job.fish"),
    HUNT_FOOD(2, "trnightmare.skill.leader.job.hunt_food"),
    PATROL(3, "trnightmare.skill.leader.job.patrol"),
    MINE(4, "trnightmare.skill.leader.job.mine"),
    FARM(5, "trnightmare.skill.leader.job.farm"),
    LUMBERJACK(6, "trnightmare.skill.leader.job.lumberjack"),
    BUILD(7, "trnightmare.skill.leader.job.build"),
    CRAFT(8, "trnightmare.skill.leader.job.craft"),
    REPAIR(9, "trnightmare.skill.leader.job.repair");
    
    private final int id;
    private final String translationKey;
    
    LeaderJob(int id, String translationKey) {
        this.id = id;
        this.translationKey = translationKey;
    }
    
    public int getId() {
        return id;
    }
    
    public String getTranslationKey() {
        return translationKey;
    }
    
    public Component getDisplayName() {
        return Component.translatable(translationKey);
    }
    
    /**
     * Linear scan over all constants; an unknown id, including one from missing data read as 0,
     * yields ORGANIZE rather than null.
     */
    public static LeaderJob byId(int id) {
        for (LeaderJob job : values()) {
            if (job.id == id) return job;
        }
        return ORGANIZE;
    }
    
    public static LeaderJob[] getAll() {
        return values();
    }
}
