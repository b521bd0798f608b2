/*
 * Replaces a player's set of divine-protection skills with a list of skill ids chosen on the
 * client. The list is written and read by a matching pair of collection codecs, so the order is
 * kept. On the server, handle requires the Odd Laguna skill, a list of 1 to 3 ids (1 to 5 once
 * Laguna is mastered) and at least one valid protection. Only then does it forget every learned
 * divine protection, learn each valid selected one, report each id it could not use, and sync the
 * skill data back to the client.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.main.ultimates.LagunaChildSkill;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.capability.skill.TensuraSkillCapability;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

public class RequestLagunaGrantPacket {
	
    /**
     * Duplicates are not filtered out, so each repeated id counts toward the size limit.
     */
    private final List<ResourceLocation> selectedProtections;

    public RequestLagunaGrantPacket(FriendlyByteBuf buf) {
        // Has to read in the same order and with the same element codec that toBytes writes.
        this.selectedProtections = buf.m_236845_(FriendlyByteBuf::m_130281_);
    }

    public RequestLagunaGrantPacket(List<ResourceLocation> protections) {
        this.selectedProtections = protections;
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_236828_(selectedProtections, FriendlyByteBuf::m_130085_);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // When no sender is attached, the work does nothing.
            if (player == null) return;
            
            SkillStorage skillStorage = SkillAPI.getSkillsFrom(player);

            ResourceLocation oddLagunaId = new ResourceLocation("trnightmare", "odd_laguna");
            ManasSkill oddLagunaSkill = SkillAPI.getSkillRegistry().getValue(oddLagunaId);
            
            if (oddLagunaSkill == null) {
                player.m_5661_(Component.m_237113_("Missing Odd Laguna skill in registry.").m_130940_(ChatFormatting.RED), true);
                return;
            }

            Optional<ManasSkillInstance> optionalLagunaSkill = skillStorage.getSkill(oddLagunaSkill);

            if (optionalLagunaSkill.isEmpty()) {
                player.m_5661_(Component.m_237115_("trnightmare.skill.laguna.error.no_laguna").m_130940_(ChatFormatting.RED), true);
                return;
            }

            ManasSkillInstance lagunaSkill = optionalLagunaSkill.get();
            boolean isMastered = lagunaSkill.isMastered(player);
            // Mastery raises the number of protections that may be chosen
            int maxAllowed = isMastered ? 5 : 3;
            
            // An empty list and an oversized list get the same message. For example, 4 ids are
            // refused while Laguna is unmastered and accepted once it is mastered.
            if (selectedProtections.isEmpty() || selectedProtections.size() > maxAllowed) {
                player.m_5661_(Component.m_237110_("trnightmare.skill.laguna.error.too_many", maxAllowed).m_130940_(ChatFormatting.RED), true);
                return;
            }

            // This check only needs one valid id; invalid ids later in the list do not block the
            // grant and are reported one at a time below.
            boolean anyValid = false;
            for (ResourceLocation protectionId : selectedProtections) {
                ManasSkill candidate = SkillAPI.getSkillRegistry().getValue(protectionId);
                if (candidate != null && LagunaChildSkill.isDivineProtection(candidate)) {
                    anyValid = true;
                    break;
                }
            }
            if (!anyValid) {
                player.m_5661_(Component.m_237113_("No valid divine protection selected.").m_130940_(ChatFormatting.RED), true);
                return;
            }

            // The loop runs over a copy because forgetSkill changes the storage while it is being
            // iterated. It removes every learned divine protection, not only those granted here,
            // before any new one is learned.
            for (ManasSkillInstance learnedSkill : new ArrayList<>(skillStorage.getLearnedSkills())) {
                if (LagunaChildSkill.isDivineProtection(learnedSkill.getSkill())) {
                    skillStorage.forgetSkill(learnedSkill.getSkill());
                }
            }

            for (ResourceLocation protectionId : selectedProtections) {
                ManasSkill grantedSkill = SkillAPI.getSkillRegistry().getValue(protectionId);
                if (grantedSkill != null && LagunaChildSkill.isDivineProtection(grantedSkill)) {
                    TensuraSkillInstance instance = new TensuraSkillInstance(grantedSkill);
                    instance.setRemoveTime(-2); 
                    // The "LagunaSkill" flag is set on each protection granted through this path.
                    instance.getOrCreateTag().m_128379_("LagunaSkill", true);
                    skillStorage.learnSkill(instance);
                } else {
                    player.m_5661_(Component.m_237113_("Unknown skill: " + protectionId.toString()).m_130940_(ChatFormatting.RED), true);
                }
            }

            // The success message and the sound come even when some ids were reported as unknown.
            player.m_5661_(Component.m_237115_("trnightmare.skill.laguna.granted").m_6270_(Style.f_131099_.m_131140_(ChatFormatting.GOLD)), false);
            player.f_19853_.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
            
            // Both syncs happen only after every forget and learn has finished.
            TensuraSkillCapability.sync(player);
            skillStorage.syncChanges();
        });
        // The packet is marked handled right away, before the queued work runs.
        ctx.get().setPacketHandled(true);
    }
}
