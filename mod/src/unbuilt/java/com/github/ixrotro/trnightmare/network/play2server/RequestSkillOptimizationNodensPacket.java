/*
 * Handles a client's request to turn a skill into its optimized form using the NODENS ultimate
 * skill. One skill id travels through toBytes and the buffer constructor, and handle queues
 * optimizeSkill on the server thread for the sender. optimizeSkill charges NODENS a cooldown and
 * grants it mastery. It then forgets the original SATANAEL or ANTI_SKILL if held, learns the
 * chosen optimized form and puts it in the first free one of three slots.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.main.ultimates.NodensSkill;
import com.github.ixrotro.trnightmare.registry.main.UltimateSkills;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.capability.skill.ITensuraSkillCapability;
import com.github.manasmods.tensura.capability.skill.TensuraSkillCapability;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;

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

public class RequestSkillOptimizationNodensPacket {
    /**
     * Requested skill id; it is resolved through the skill registry only inside optimizeSkill.
     */
    private final ResourceLocation skill;

    public RequestSkillOptimizationNodensPacket(FriendlyByteBuf buf) {
        // Must read exactly what toBytes writes, a single id.
        this.skill = buf.m_130281_();
    }

    public RequestSkillOptimizationNodensPacket(ResourceLocation skill) {
        this.skill = skill;
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130085_(this.skill);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                optimizeSkill(player);
            }
        });
        // Marked handled immediately, before the queued optimizeSkill runs.
        ctx.get().setPacketHandled(true);
    }

    /**
     * Stops without any change when the sender lacks NODENS or when it is on cooldown.
     */
    private void optimizeSkill(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);

        Optional<ManasSkillInstance> optionalInstance = storage.getSkill(UltimateSkills.NODENS.get());
        if (optionalInstance.isEmpty()) {
            return;
        }
        ManasSkillInstance nodens = optionalInstance.get();
        if (nodens.onCoolDown()) {
            return;
        }

        NodensSkill nodensSkill = (NodensSkill) UltimateSkills.NODENS.get();
        // Mastery (5 plus the getBonusMasteryPoint result) and a cooldown of 10 are applied before
        // the id is checked, so a request for an unsupported id still costs them.
        nodensSkill.addMasteryPoint(nodens, player, 5 + SkillUtils.getBonusMasteryPoint(nodens, player, 5));
        nodens.setCoolDown(10);

        ManasSkill manasSkill = SkillAPI.getSkillRegistry().getValue(skill);
        // The optimized form replaces the original skill
        if (manasSkill == UltimateSkills.OPTIMIZIED_SATANAEL.get()) {
            // The original SATANAEL comes from the trmysticism registry and is forgotten only if
            // held; learning the optimized form does not depend on it.
            if (SkillUtils.hasSkill(player, io.github.Memoires.trmysticism.registry.skill.UltimateSkills.SATANAEL.get())) {
                storage.forgetSkill(io.github.Memoires.trmysticism.registry.skill.UltimateSkills.SATANAEL.get());
            }
        } else if (manasSkill == UltimateSkills.OPTIMIZIED_ANTI_SKILL.get()) {
            if (SkillUtils.hasSkill(player, UniqueSkills.ANTI_SKILL.get())) {
                storage.forgetSkill(UniqueSkills.ANTI_SKILL.get());
            }
        } else {
            // Any other id, including unregistered ones, leaves here after mastery and cooldown
            // were applied, with no markDirty or sync.
            return;
        }
        if (manasSkill != null) {
            TensuraSkillInstance skillInstance = new TensuraSkillInstance(manasSkill);
            // Message, sound and slotting need learnSkill to return true; markDirty and the
            // storage sync below run either way.
            if (storage.learnSkill(skillInstance)) {
                player.m_5661_(
                    Component.m_237110_("tensura.skill.acquire", manasSkill.getName())
                        .m_6270_(Style.f_131099_.m_131140_(ChatFormatting.GREEN)),
                    false
                );
                player.m_9236_().m_6263_(
                    null,
                    player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11887_,
                    SoundSource.PLAYERS,
                    1.0F, 1.0F
                );
                // Put the new skill into the first empty of the first three slots
                TensuraSkillCapability.getFrom(player).ifPresent(capability -> {
                    ITensuraSkillCapability cap = (ITensuraSkillCapability)capability;
                    // If slots 0 to 2 are all filled, the skill is learned but unslotted, and the
                    // capability sync still runs.
                    if (cap.getSkillInSlot(0) == null) {
                        cap.setInstanceInSlot(skillInstance, 0);
                    } else if (cap.getSkillInSlot(1) == null) {
                        cap.setInstanceInSlot(skillInstance, 1);
                    } else if (cap.getSkillInSlot(2) == null) {
                        cap.setInstanceInSlot(skillInstance, 2);
                    }
                    TensuraSkillCapability.sync(player);
                });
            }

            // NODENS is marked after its mastery and cooldown changed, before the storage sync
            // sends the changes.
            nodens.markDirty();
            storage.syncChanges();
            player.m_6915_();
        }
    }
}
