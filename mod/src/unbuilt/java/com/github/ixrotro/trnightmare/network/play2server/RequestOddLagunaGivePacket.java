/*
 * Carries a client's request to give a chosen living entity one or two divine protection skills,
 * and applies it on the server. The client builds the packet with the UUID-and-list constructor
 * and writes it with toBytes. The server rebuilds it with the buffer constructor and calls handle,
 * which queues the work on the server thread. The sender must hold the trnightmare:odd_laguna
 * skill, and the target's existing divine protections are cleared before the chosen ones are
 * learned.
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
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;

public class RequestOddLagunaGivePacket {
	
    /**
     * The target is searched for only in the level returned for the sender, by this UUID.
     */
    private final UUID targetUUID;
    private final List<ResourceLocation> selectedProtections;

    /**
     * Reads the UUID and then the id list, the same order toBytes writes them; changing one side
     * without the other breaks decoding.
     */
    public RequestOddLagunaGivePacket(FriendlyByteBuf buf) {
        this.targetUUID = buf.m_130259_();
        this.selectedProtections = buf.m_236845_(FriendlyByteBuf::m_130281_);
    }

    public RequestOddLagunaGivePacket(UUID targetUUID, List<ResourceLocation> protections) {
        this.targetUUID = targetUUID;
        this.selectedProtections = protections;
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(this.targetUUID);
        buf.m_236828_(selectedProtections, FriendlyByteBuf::m_130085_);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The work is queued rather than run inline, while the packet is marked handled at once
        // below, before the queued work has run.
        ctx.get().enqueueWork(() -> {
            ServerPlayer sourcePlayer = ctx.get().getSender();
            if (sourcePlayer == null) return;

            // A sender without the skill gets no reply at all; the skill is resolved by its
            // registry id on each request.
            Optional<ManasSkillInstance> optionalOddLaguna = SkillAPI.getSkillsFrom(sourcePlayer).getSkill(SkillAPI.getSkillRegistry().getValue(new ResourceLocation("trnightmare", "odd_laguna")));
            if (optionalOddLaguna.isEmpty()) return;
            
            ServerLevel level = sourcePlayer.m_9236_();
            Entity targetEntity = level.m_8791_(this.targetUUID);
            
            // An unknown UUID, a non-living entity, or a living one failing m_6084_ all fall to
            // the invalid-target message.
            if (targetEntity instanceof LivingEntity livingTarget && livingTarget.m_6084_()) {
                
                // The count is checked only after the target is valid: for example, three ids are
                // refused with a message, and the target's current protections stay untouched
                // because clearing comes later.
                if (selectedProtections.isEmpty() || selectedProtections.size() > 2) {
                    sourcePlayer.m_240418_(Component.m_237113_("You must choose 1 or 2 Divine Protections.").m_130940_(ChatFormatting.RED), true);
                    return;
                }

                SkillStorage targetStorage = SkillAPI.getSkillsFrom(livingTarget);

                // Clearing first makes the selection replace, not add to, whatever protections the
                // target held.
                OddLagunaSkill.clearDivineProtections(targetStorage, OddLagunaSkill::isDivineProtection);

                for (ResourceLocation protectionId : selectedProtections) {
                    ManasSkill grantedSkill = SkillAPI.getSkillRegistry().getValue(protectionId);
                    // Ids that are unregistered or are not divine protections are reported one by
                    // one but do not stop the loop, so the remaining ones are still granted and
                    // the success message still follows.
                    if (grantedSkill != null && LagunaChildSkill.isDivineProtection(grantedSkill)) {
                        TensuraSkillInstance instance = new TensuraSkillInstance(grantedSkill);
                        // Protections given to a target get remove time 9999, while the self-grant
                        // packet uses -2; every granted instance also gets the OddLagunaSkill flag
                        // in its tag.
                        instance.setRemoveTime(9999); 
                        instance.getOrCreateTag().m_128379_("OddLagunaSkill", true);
                        targetStorage.learnSkill(instance);
                    } else {
                        sourcePlayer.m_240418_(Component.m_237113_("Unknown skill: " + protectionId.toString()).m_130940_(ChatFormatting.RED), true);
                    }
                }

                sourcePlayer.m_5661_(Component.m_237115_("trnightmare.skill.odd_laguna.granted_target").m_6270_(Style.f_131099_.m_131140_(ChatFormatting.GOLD)), false);
                
                // Only player targets get a message and a capability sync; every target's storage
                // still gets syncChanges, and the sound plays at its position.
                if (livingTarget instanceof Player targetPlayer) {
                    targetPlayer.m_5661_(Component.m_237115_("trnightmare.skill.odd_laguna.received").m_6270_(Style.f_131099_.m_131140_(ChatFormatting.AQUA)), false);
                    TensuraSkillCapability.sync(targetPlayer);
                }
                
                targetStorage.syncChanges();
                livingTarget.f_19853_.m_6263_(null, livingTarget.m_20185_(), livingTarget.m_20186_(), livingTarget.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
                
            } else {
                sourcePlayer.m_213846_(Component.m_237115_("trnightmare.skill.odd_laguna.error.invalid_target").m_130940_(ChatFormatting.RED));
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
