/*
 * Network message carrying one skill ResourceLocation. The buffer constructor reads back what
 * encode writes, and handle grants the skill to the sending player inside a task queued on the
 * context.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class CreateSkillPacket {
    private final ResourceLocation skillLocation;

    public CreateSkillPacket(ResourceLocation skillLocation) {
        this.skillLocation = skillLocation;
    }

    /**
     * Must read in the same order that encode writes.
     */
    public CreateSkillPacket(FriendlyByteBuf buf) {
        this.skillLocation = buf.m_130281_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(this.skillLocation);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            // Does nothing when there is no sender or the sender fails m_20310_(2). An id with no
            // registry entry is likewise ignored and gets no reply.
            if (player != null && player.m_20310_(2)) {
                ManasSkill skill = (ManasSkill)SkillAPI.getSkillRegistry().getValue(this.skillLocation);
                if (skill != null) {
                    SkillStorage skills = SkillAPI.getSkillsFrom(player);
                    skills.learnSkill(skill);
                    player.m_213846_(Component.m_237113_("Successfully created skill: " + this.skillLocation.toString()));
                }
            }

        });
        // Runs before the queued task, so the packet counts as handled even though the grant
        // happens later.
        ctx.setPacketHandled(true);
    }
}
