/*
 * Shows pending skill messages on the client, once per tick. For the local player it walks every
 * registered manas skill the player holds and reads a ready flag and a serialized text component
 * from that skill instance's tag. When the flag is true it shows the text with m_5661_(message,
 * true), then sets the flag back to false. The tag is the only state shared with whatever writes
 * manasMessageReady and manasMessage.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.handler.ManasSkillHandler;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.tensura.ability.skill.Skill;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "trnightmare",
        bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = {Dist.CLIENT}
)
public class ManasMessageEvent {

    @SubscribeEvent
    public static void onClientTick(TickEvent.PlayerTickEvent event) {
        // PlayerTickEvent fires for each player, each phase and each side. This keeps one pass per
        // tick on the client.
        if (event.phase != TickEvent.Phase.END || event.side != LogicalSide.CLIENT) return;

        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Tick events for other players on the client are skipped, so only the local player's
        // skills are read.
        if (player == null || event.player != player) {
            return;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom((Entity)player);

        for (Skill manas : ManasSkillHandler.getRegisteredManas()) {
            Optional<ManasSkillInstance> optionalInstance = storage.getSkill(manas);
            if (optionalInstance.isEmpty()) continue;

            ManasSkillInstance instance = optionalInstance.get();
            // getOrCreateTag gives an empty tag when none exists, and an empty tag has the ready
            // flag false.
            CompoundTag tag = instance.getOrCreateTag();

            if (tag.m_128471_("manasMessageReady")) {
                Component message = Component.Serializer.m_130701_(tag.m_128461_("manasMessage"));
                player.m_5661_(message, true);

                // Clear after showing
                tag.m_128379_("manasMessageReady", false);
            }
        }

    }
}
