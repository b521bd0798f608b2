/*
 * On every server-side player tick, looks up the player's Projection Sorcery instance. Only when
 * the player has the skill and it is toggled on does it hand the instance and player to
 * ProjectionSorcerySkill.handleServerPlayerTick.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.unique.ProjectionSorcerySkill;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Server-side tick driver for Projection Sorcery while the skill is toggled on.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ProjectionSorceryTickHandler {

    private ProjectionSorceryTickHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The ServerPlayer pattern also binds sp; the extra client-side check is a second guard.
        if (!(event.getEntity() instanceof ServerPlayer sp) || sp.level().isClientSide()) {
            return;
        }
        // A missing skill becomes null here and is rejected together with an untoggled one below.
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(sp)
                .getSkill(UniqueSkills.PROJECTION_SORCERY.get())
                .orElse(null);
        if (instance == null || !instance.isToggled()) {
            return;
        }
        ProjectionSorcerySkill.handleServerPlayerTick(instance, sp);
    }
}
