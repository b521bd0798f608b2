/*
 * Registers skill-event listeners that refuse activation and toggling for a living owner in Castle
 * Guard god mode, unless the skill counts as Haki. Any other owner, or any Haki skill, passes
 * through. register() must be called for any of this to take effect.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.util.CastleGuardHelper;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * While Castle Guard god mode is active, the owner cannot activate or toggle skills other than Haki.
 */
public final class CastleGuardSkillHook {

    private CastleGuardSkillHook() {
    }

    public static void register() {
        // Non-living owners always pass. The key number and mode do not matter.
        SkillEvents.ACTIVATE_SKILL.register((instance, owner, keyNumber, mode) -> {
            if (owner instanceof LivingEntity living && !isHaki(instance.get())
                    && CastleGuardHelper.isGodModeActive(living)) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
        // Uses the same rule as activation.
        SkillEvents.TOGGLE_SKILL.register((instance, owner) -> {
            if (owner instanceof LivingEntity living && !isHaki(instance.get())
                    && CastleGuardHelper.isGodModeActive(living)) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
    }

    private static boolean isHaki(ManasSkillInstance instance) {
        ResourceLocation id = SkillAPI.getSkillRegistry().getId(instance.getSkill());
        // A skill counts as Haki when the path of its registry id contains "haki". A skill with no
        // registered id is not Haki and is therefore blocked.
        return id != null && id.getPath().contains("haki");
    }
}
