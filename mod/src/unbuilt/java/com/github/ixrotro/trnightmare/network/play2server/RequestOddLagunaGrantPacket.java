/*
 * Carries the sender's own choice of divine protections and applies it to the sender on the
 * server. toBytes and the buffer constructor encode only the id list. handle queues the work,
 * checks that the sender holds trnightmare:odd_laguna, and limits the list size by mastery. It
 * then clears the sender's current protections and learns the chosen ones.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.main.ultimates.LagunaChildSkill;
import com.github.ixrotro.trnightmare.main.ultimates.OddLagunaSkill;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.capability.skill.TensuraSkillCapability;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

public class RequestOddLagunaGrantPacket {
	
    private final List<ResourceLocation> selectedProtections;

    public RequestOddLagunaGrantPacket(FriendlyByteBuf buf) {
        // Must mirror toBytes, which writes just this list.
        this.selectedProtections = buf.m_236845_(FriendlyByteBuf::m_130281_);
    }

    public RequestOddLagunaGrantPacket(List<ResourceLocation> protections) {
        this.selectedProtections = protections;
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_236828_(selectedProtections, FriendlyByteBuf::m_130085_);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The work is queued while the packet is marked handled right away below.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            SkillStorage skillStorage = SkillAPI.getSkillsFrom(player);
            Optional<ManasSkillInstance> optionalOddLaguna = skillStorage.getSkill(SkillAPI.getSkillRegistry().getValue(new ResourceLocation("trnightmare", "odd_laguna")));
            
            if (optionalOddLaguna.isEmpty()) return;

            ManasSkillInstance oddLaguna = optionalOddLaguna.get();
            boolean isMastered = oddLaguna.isMastered(player);
            // Mastery raises the number of protections that may be chosen
            int maxAllowed = isMastered ? 5 : 3;
            
            // Only an upper bound is checked. For example, 4 ids pass when mastered (limit 5) but
            // are refused when unmastered (limit 3). An empty list passes and so just clears the
            // current protections.
            if (selectedProtections.size() > maxAllowed) {
                player.m_5661_(Component.m_237110_("trnightmare.skill.odd_laguna.error.too_many", maxAllowed).m_130940_(ChatFormatting.RED), true);
                return;
            }

            // Runs only after the size check, so a refused request keeps the old protections.
            OddLagunaSkill.clearDivineProtections(skillStorage, OddLagunaSkill::isDivineProtection);

            for (ResourceLocation protectionId : selectedProtections) {
                ManasSkill grantedSkill = SkillAPI.getSkillRegistry().getValue(protectionId);
                // Unknown or non-protection ids are skipped silently, and the gold granted message
                // is sent even when none were learned.
                if (grantedSkill != null && LagunaChildSkill.isDivineProtection(grantedSkill)) {
                    TensuraSkillInstance instance = new TensuraSkillInstance(grantedSkill);
                    // Self-grants use remove time -2, unlike the 9999 set by the give packet;
                    // every learned instance carries the OddLagunaSkill tag flag.
                    instance.setRemoveTime(-2); 
                    instance.getOrCreateTag().m_128379_("OddLagunaSkill", true);
                    skillStorage.learnSkill(instance);
                }
            }

            player.m_5661_(Component.m_237115_("trnightmare.skill.odd_laguna.granted").m_130940_(ChatFormatting.GOLD), false);
            player.f_19853_.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
            
            // Both syncs run after the loop, so they cover every skill learned in it.
            TensuraSkillCapability.sync(player);
            skillStorage.syncChanges();
        });
        ctx.get().setPacketHandled(true);
    }
}
