/*
 * Counts ticks per skill instance in a static map and, on each player's post-tick, removes
 * temporary skills whose count reached the expiry limit. A timer only advances after startTimer
 * registers it, and forgetSkill drops it.
 */
package com.github.ixrotro.trnightmare.event;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Ticks timers for temporary skills and removes them once they expire.
 */
@EventBusSubscriber(modid = "trnightmare")
public class SkillTickHandler {

    //Tick count per skill instance
    private static final Map<ManasSkillInstance, Integer> tickTimers = new ConcurrentHashMap<>();

    /**
     * Resets to zero if the instance is already tracked, so calling it again restarts the
     * five-minute window.
     */
    public static void startTimer(ManasSkillInstance skillInstance) {
        tickTimers.put(skillInstance, 0);
    }

    /**
     * Untracked instances read as 0, so a temporary skill that never had startTimer called never
     * expires here.
     */
    public static int getTicks(ManasSkillInstance skillInstance) {
        return tickTimers.getOrDefault(skillInstance, 0);
    }

    public static void forgetSkill(ManasSkillInstance skillInstance) {
        tickTimers.remove(skillInstance);
    }

    public static boolean hasExpired(ManasSkillInstance skillInstance) {
        //6000 ticks = 5 minutes
        return getTicks(skillInstance) >= 6000;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // Iterates over a copy because storage.forgetSkill below changes the learned-skill
        // collection during the loop.
        List<ManasSkillInstance> skills = new ArrayList<>(storage.getLearnedSkills());

        for (ManasSkillInstance instance : skills) {
            // Advances only timers already present, before the temporary check, so non-temporary
            // instances with a timer also count up. Example: started at 0, the count reaches 6000
            // on the 6000th tick of the owning player and is removed then.
            tickTimers.computeIfPresent(instance, (skill, ticks) -> ticks + 1);
            if (!instance.isTemporarySkill()) continue;

            if (hasExpired(instance)) {
                // Both the storage entry and the timer are removed, so the map does not keep stale
                // instances.
                storage.forgetSkill(instance.getSkill());
                SkillTickHandler.forgetSkill(instance);
                player.displayClientMessage(
                    Component.translatable("tensura.skill.temp_lost", instance.getSkill().getName())
                        .withStyle(ChatFormatting.RED), false
                );
            }
        }
    }
}
