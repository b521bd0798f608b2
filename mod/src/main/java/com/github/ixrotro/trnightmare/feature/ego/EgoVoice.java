package com.github.ixrotro.trnightmare.feature.ego;

import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.network.play2client.EgoVoicePacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Sends an EGO's spoken line to a player through {@link EgoVoicePacket}.
 *
 * <p>Server-side. No-op for non-player listeners.
 */
public final class EgoVoice {
    private EgoVoice() {
    }

    /** @param line the line being said */
    public static void say(LivingEntity listener, Component line) {
        // The cast picks the ManasSkill overload, since a bare null would match both the
        // EgoInstance and the ManasSkill overloads and fail to compile.
        say(listener, (ManasSkill) null, line);
    }

    /** @param line the line being said */
    public static void say(LivingEntity listener, @Nullable EgoInstance speaker, Component line) {
        // A null speaker and a speaker without a skill both end up sending no skill id.
        say(listener, speaker == null ? null : speaker.getSkill(), line);
    }

    /**
     * @param speaker the speaking skill, whose registry id is sent along with the line, or
     *                {@code null} when the line has no concrete speaker
     * @param line the line being said
     */
    public static void say(LivingEntity listener, @Nullable ManasSkill speaker, Component line) {
        // Only server players get the packet; any other listener is silently ignored.
        if (listener instanceof ServerPlayer player) {
            Optional<ResourceLocation> id = Optional.empty();
            if (speaker != null) {
                // If the registry has no id for the skill, the line is still sent, just without a
                // speaker id.
                id = Optional.ofNullable(SkillAPI.getSkillRegistry().getId(speaker));
            }
            PacketDistributor.sendToPlayer(player, new EgoVoicePacket(line, id));
        }
    }
}
