/*
 * Pins the Azathoth skill's mode while a dragon channel mode is stored in its tag. The client and
 * server skill-scroll events both have their mode overwritten with the stored value. Every event
 * is passed on. Neither hook runs until register has been called.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import net.minecraft.world.entity.LivingEntity;

public final class AzathothScrollHook {

    private AzathothScrollHook() {}

    public static void register() {
        SkillEvents.SKILL_SCROLL_CLIENT.register(AzathothScrollHook::onScrollClient);
        SkillEvents.SKILL_SCROLL.register(AzathothScrollHook::onScrollServer);
    }

    private static boolean isAzathoth(ManasSkillInstance instance) {
        // Compares by identity against the registered Azathoth skill object.
        return instance.getSkill() == UltimateSkills.AZATHOTH.get();
    }

    /** The mode locked by the dragon channel, or -1 when none is stored. */
    private static int channelMode(ManasSkillInstance instance) {
        // Checking contains first separates a stored 0 from an absent key, because getInt returns
        // 0 when the key is missing.
        if (!instance.getOrCreateTag().contains("azathoth_dragon_channel_mode")) return -1;
        return instance.getOrCreateTag().getInt("azathoth_dragon_channel_mode");
    }

    private static EventResult onScrollClient(ManasSkillInstance inst, LivingEntity owner,
                                              Changeable<Integer> mode, double delta) {
        if (!isAzathoth(inst)) return EventResult.pass();
        int channel = channelMode(inst);
        // A negative result means no lock, so the scroll's own mode change stands.
        if (channel >= 0) mode.set(channel);
        return EventResult.pass();
    }

    private static EventResult onScrollServer(Changeable<ManasSkillInstance> skillInstance, LivingEntity owner,
                                              Changeable<Integer> mode, Changeable<Double> delta) {
        ManasSkillInstance inst = skillInstance.get();
        // The instance inside the server event's Changeable may be null, and then nothing is
        // pinned.
        if (inst == null || !isAzathoth(inst)) return EventResult.pass();
        int channel = channelMode(inst);
        if (channel >= 0) mode.set(channel);
        // Passing lets other listeners and the normal scroll handling continue; only the mode
        // value has been altered.
        return EventResult.pass();
    }
}
