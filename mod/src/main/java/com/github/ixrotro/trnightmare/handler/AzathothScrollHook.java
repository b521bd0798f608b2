/*
 * Pins the mode of the Azathoth skill while a dragon channel mode is stored. Both the client and
 * server scroll events, hooked by register(), overwrite the scrolled-to mode with the integer kept
 * under azathoth_dragon_channel_mode in the instance tag. Without that key, channelMode returns -1
 * and scrolling works as usual. Both handlers return pass, so the event carries on to other
 * listeners.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import net.minecraft.world.entity.LivingEntity;

/** Hooks skill scroll events to keep TR Azathoth on its selected dragon channel mode. */
public final class AzathothScrollHook {

    private AzathothScrollHook() {
    }

    public static void register() {
        SkillEvents.SKILL_SCROLL_CLIENT.register(AzathothScrollHook::onScrollClient);
        SkillEvents.SKILL_SCROLL.register(AzathothScrollHook::onScrollServer);
    }

    private static boolean isAzathoth(ManasSkillInstance instance) {
        return instance.getSkill() == UltimateSkills.AZATHOTH.get();
    }

    private static int channelMode(ManasSkillInstance instance) {
        // The contains check matters because getInt returns 0 for a missing key, which would
        // otherwise pin the mode to 0.
        if (!instance.getOrCreateTag().contains("azathoth_dragon_channel_mode")) {
            return -1;
        }
        return instance.getOrCreateTag().getInt("azathoth_dragon_channel_mode");
    }

    private static EventResult onScrollClient(
            ManasSkillInstance inst, LivingEntity owner, Changeable<Integer> mode, double delta) {
        if (!isAzathoth(inst)) {
            return EventResult.pass();
        }
        int channel = channelMode(inst);
        // A negative stored value is treated the same as no value.
        if (channel >= 0) {
            mode.set(channel);
        }
        return EventResult.pass();
    }

    private static EventResult onScrollServer(
            Changeable<ManasSkillInstance> skillInstance,
            LivingEntity owner,
            Changeable<Integer> mode,
            Changeable<Double> delta) {
        ManasSkillInstance inst = skillInstance.get();
        // The server event wraps the instance in a Changeable that may hold null, so it is checked
        // first.
        if (inst == null || !isAzathoth(inst)) {
            return EventResult.pass();
        }
        int channel = channelMode(inst);
        if (channel >= 0) {
            mode.set(channel);
        }
        return EventResult.pass();
    }
}
