/*
 * Tracks per-skill-instance tick counters in a shared concurrent map and removes temporary skills
 * once their counter reaches the limit. startTimer must be called before a counter advances,
 * because each player tick only increments entries already present. Expiry forgets the skill,
 * drops its counter, and shows a red message to the player.
 */
package com.github.ixrotro.trnightmare.util;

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

public class SkillTickHandler {

    /**
     * Keyed by skill instance and shared across all players; entries leave only through
     * forgetSkill.
     */
    private static final Map<ManasSkillInstance, Integer> tickTimers = new ConcurrentHashMap<>();

    public static void startTimer(ManasSkillInstance skillInstance) {
        tickTimers.put(skillInstance, 0);
    }

    public static int getTicks(ManasSkillInstance skillInstance) {
        return tickTimers.getOrDefault(skillInstance, 0);
    }

    public static void forgetSkill(ManasSkillInstance skillInstance) {
        tickTimers.remove(skillInstance);
    }

    public static boolean hasExpired(ManasSkillInstance skillInstance) {
        // 6000 ticks is five minutes at the standard 20 ticks per second; an instance with no
        // timer reads as 0 and never expires here.
        return getTicks(skillInstance) >= 6000;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();

        SkillStorage skillStorage =  SkillAPI.getSkillsFrom(player);
        // Iterates over a copy because forgetting a skill inside the loop changes the storage's
        // own collection.
        List<ManasSkillInstance> learnedSkills = new ArrayList<>(skillStorage.getLearnedSkills());

        for (ManasSkillInstance skillInstance : learnedSkills) {
            // Only instances passed to startTimer advance; untracked instances are left out of the
            // map.
            tickTimers.computeIfPresent(skillInstance, (skill, ticks) -> ticks + 1);
            if (skillInstance.isTemporarySkill() && hasExpired(skillInstance)) {
                skillStorage.forgetSkill(skillInstance.getSkill());
                forgetSkill(skillInstance);

                player.displayClientMessage(
                        Component.translatable("tensura.skill.temp_lost", skillInstance.getSkill().getName())
                                .withStyle(ChatFormatting.RED),
                        false
                );
            }
        }
    }
}
