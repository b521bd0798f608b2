/*
 * Counts player ticks for skill instances registered with startTimer and removes temporary skills
 * once their count reaches TICKS_TO_EXPIRE. onPlayerTick advances each registered instance in the
 * player's learned skills once per end-phase tick, then forgets expired temporary ones from both
 * the storage and the timer map. An instance never passed to startTimer is not counted and reads
 * as 0, so it never expires.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class SkillTickHandler {

    /**
     * The map is shared by all players and keyed by the skill instance itself, not by its skill.
     */
    private static final Map<ManasSkillInstance, Integer> tickTimers = new ConcurrentHashMap<>();
    /**
     * Counts the owner's ticks, so at 20 ticks per second this is 300 seconds.
     */
    private static final int TICKS_TO_EXPIRE = 6000;

    public static void startTimer(ManasSkillInstance skillInstance) {
        tickTimers.put(skillInstance, 0);
    }

    public static int getTicks(ManasSkillInstance skillInstance) {
        return tickTimers.getOrDefault(skillInstance, 0); // return 0 if not found
    }

    public static void forgetSkill(ManasSkillInstance skillInstance) {
        tickTimers.remove(skillInstance);
    }


    public static boolean hasExpired(ManasSkillInstance skillInstance) {
        return getTicks(skillInstance) >= TICKS_TO_EXPIRE;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return; // Only process at the end of the tick

        Player player = event.player;

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // This is a copy because forgetting an expired skill below changes the storage during the
        // loop.
        List<ManasSkillInstance> skills = new ArrayList<>(storage.getLearnedSkills());

        for (ManasSkillInstance instance : skills) {
            // computeIfPresent leaves unregistered instances out of the map. A registered instance
            // gains one per end-phase tick while it stays learned, so it reaches 6000 after 6000
            // such ticks.
            tickTimers.computeIfPresent(instance, (skill, ticks) -> ticks + 1);
            // Only temporary skills are removed; a non-temporary instance with a timer keeps
            // counting.
            if (instance.isTemporarySkill() && hasExpired(instance)) {
                storage.forgetSkill(instance.getSkill());
                // The timer entry is dropped as well, so the map stops holding the forgotten
                // instance.
                forgetSkill(instance);

                // notify player
                player.m_5661_(Component.m_237110_("tensura.skill.temp_lost", new Object[]{instance.getSkill().getName()}).m_130940_(ChatFormatting.RED),false);
            }
        }
    }
}
