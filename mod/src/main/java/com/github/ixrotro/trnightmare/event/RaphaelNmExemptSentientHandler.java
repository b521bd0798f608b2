/*
 * Once every 20 server ticks, walks every entity in every loaded level and gives the sentient
 * skill to each living non-player entity whose persistent data carries either flag but lacks the
 * skill. The static tick counter is the only state kept between calls, and the skill is looked up
 * again on each sweep.
 */
package com.github.ixrotro.trnightmare.event;

import dev.shadowako.nightmareutils.service.SentientSkillService;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Ensures every living non-player entity tagged with {@code trnightmare_raphael_nm_exempt} or
 * {@code alternative_parallel_clone} possesses the sentient skill, re-learning it when missing.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class RaphaelNmExemptSentientHandler {

    /** One second; full-world scan is rate-limited. */
    private static final int INTERVAL = 20;

    /**
     * Counts post-tick events across all levels and is shared by the whole server.
     */
    private static int serverTickSweep;

    private RaphaelNmExemptSentientHandler() {}

    @SubscribeEvent
    public static void onServerTickPost(final ServerTickEvent.Post event) {
        serverTickSweep++;
        // Only every twentieth tick passes, e.g. ticks 20, 40 and 60, which limits how often the
        // full scan runs.
        if (serverTickSweep % INTERVAL != 0) return;

        MinecraftServer server = event.getServer();
        final ManasSkill sentient = SkillAPI.getSkillRegistry().get(SentientSkillService.SENTIENT_ID);
        // If the sentient skill is not registered, the sweep is skipped.
        if (sentient == null) return;

        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof LivingEntity le) || !le.isAlive()) continue;
                if (le instanceof Player) continue;
                if (!le.getPersistentData().getBoolean("trnightmare_raphael_nm_exempt")
                        && !le.getPersistentData().getBoolean("alternative_parallel_clone")) continue;
                SkillStorage storage = SkillAPI.getSkillsFrom(le);
                // Entities that already hold the skill are left alone, so it is not learned twice.
                if (storage.getSkill(sentient).isPresent()) continue;
                SkillHelper.learnSkill(le, sentient, -1);
                // Marks the storage dirty after learning so the new skill is not left unsaved.
                storage.markDirty();
            }
        }
    }
}
