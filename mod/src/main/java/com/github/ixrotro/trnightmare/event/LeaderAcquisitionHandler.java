package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.extra.LeaderSkill;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Server-side grant driver for the Leader skill. Periodically checks every
 * living player that lacks the skill and grants it once
 * {@link LeaderSkill#canLearnSkill} allows it.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LeaderAcquisitionHandler {

    /** Check cadence: run the eligibility test every 100 server ticks per player. */
    private static final int CHECK_INTERVAL_TICKS = 100;

    private LeaderAcquisitionHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // 100 ticks is 5 seconds. The count is per player, so players are checked on different
        // ticks.
        if (player.tickCount % CHECK_INTERVAL_TICKS != 0) return;
        if (!player.isAlive()) return;

        LeaderSkill leader = ExtraSkills.LEADER.get();
        // Once the skill is held, no learning instance is built again.
        if (SkillAPI.getSkillsFrom(player).getSkill(leader).isPresent()) return;

        // A fresh instance is built on every check just for the test. It is learned only if the
        // test passes.
        ManasSkillInstance instance = leader.createLearningInstance(player);
        if (leader.canLearnSkill(instance, player)) {
            SkillHelper.learnSkill(player, instance);
        }
    }
}
