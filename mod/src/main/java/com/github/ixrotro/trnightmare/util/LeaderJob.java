package com.github.ixrotro.trnightmare.util;

import net.minecraft.network.chat.Component;

/**
 * Типы задач, которые может выполнять Миньон под управлением Лидера.
 * Каждый тип имеет свой ключ перевода для отображения в GUI.
 */
public enum LeaderJob {

    /**
     * These numeric ids are what gets stored in NBT and packets, so existing values must not be
     * renumbered or reused.
     */
    ORGANIZE(0, "trnightmare.skill.leader.job.organize"),
    FISH(1, "trnightmare.skill.leader.job.fish"),
    HUNT_FOOD(2, "trnightmare.skill.leader.job.hunt_food"),
    PATROL(3, "trnightmare.skill.leader.job.patrol"),
    MINE(4, "trnightmare.skill.leader.job.mine"),
    FARM(5, "trnightmare.skill.leader.job.farm"),
    LUMBERJACK(6, "trnightmare.skill.leader.job.lumberjack");

    private final int id;
    private final String translationKey;

    LeaderJob(int id, String translationKey) {
        this.id = id;
        this.translationKey = translationKey;
    }

    /** Идентификатор задачи (сохраняется в NBT / пакетах) */
    public int getId() { return id; }

    /** Ключ перевода для отображения в GUI */
    public String getTranslationKey() { return translationKey; }

    /** Получить локализованное имя */
    public Component getDisplayName() {
        return Component.translatable(translationKey);
    }

    /** Найти задачу по ID (для десериализации NBT) */
    public static LeaderJob byId(int id) {
        for (LeaderJob job : values()) {
            if (job.id == id) return job;
        }
        // Unknown ids resolve to ORGANIZE, so this never returns null.
        return ORGANIZE; // fallback
    }

    /** Все доступные задачи (для GUI) */
    public static LeaderJob[] getAll() {
        // values() returns a fresh array on each call, so callers may modify it.
        return values();
    }
}
