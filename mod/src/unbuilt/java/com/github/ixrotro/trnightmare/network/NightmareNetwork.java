/*
 * Sets up the mod's client–server messaging under version "1". registerPayloads binds each payload
 * type to its stream codec and a handler, and the static helpers send payloads through
 * PacketDistributor. Inline handlers that change game state wrap their work in ctx.enqueueWork, so
 * it runs on the main thread rather than the network thread; the packet classes bound to
 * handle(ctx) take care of their own scheduling. The Lucifer copy path reads one skill from a
 * target, checks the sender's own Lucifer skill, copies the skill and then syncs the sender's
 * skill storage.
 */
package com.github.ixrotro.trnightmare.network;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.capability.INightmarePlayerCapability;
import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.main.ultimates.LuciferSkill;
import com.github.ixrotro.trnightmare.network.play2client.SyncControlDataPacket;
import com.github.ixrotro.trnightmare.network.play2client.SyncPlayerCapabilityPacket;
import com.github.ixrotro.trnightmare.network.play2server.ElementSkillsRequestPacket;
import com.github.ixrotro.trnightmare.network.play2server.NightmareLuciferAbilityChangePacket;
import com.github.ixrotro.trnightmare.network.play2server.RequestGiftAddDivineProtectionPacket;
import com.github.ixrotro.trnightmare.network.play2server.RequestLagunaGrantPacket;
import com.github.ixrotro.trnightmare.registry.main.UltimateSkills;
import com.github.ixrotro.trnightmare.util.ClientEvents;
import com.github.ixrotro.trnightmare.util.NightmareNetworkUtils;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers common payload types, installs handlers, and exposes thin send helpers.
 */
public final class NightmareNetwork {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private NightmareNetwork() {}

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Every payload registered through this registrar carries version "1", and the other
        // side's registration has to match it.
        final PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(
                TrNightmarePayloads.CreateSkill.TYPE,
                TrNightmarePayloads.CreateSkill.STREAM_CODEC,
                (TrNightmarePayloads.CreateSkill payload, IPayloadContext ctx) -> ctx.enqueueWork(() -> {
                    // The handler is registered as server-bound, so the sender is treated as a
                    // ServerPlayer.
                    ServerPlayer player = (ServerPlayer) ctx.player();
                    // Only senders at permission level 2 or above get past this check; anyone else
                    // is dropped silently, with no reply message.
                    if (!player.hasPermissions(2)) return;
                    // When the compat lookup does not know the id, it returns null, and the packet
                    // then changes nothing and sends no message.
                    ManasSkill skill = ManasSkillRegistryCompat.get(payload.skillId());
                    if (skill != null) {
                        SkillAPI.getSkillsFrom(player).learnSkill(skill);
                        player.sendSystemMessage(Component.literal("Successfully created skill: " + payload.skillId()));
                    }
                })
        );
        // The only effect is to overwrite one static client flag, so whichever SyncNoPhysics
        // packet arrives last decides the no-clip state.
        registrar.playToClient(
                TrNightmarePayloads.SyncNoPhysics.TYPE,
                TrNightmarePayloads.SyncNoPhysics.STREAM_CODEC,
                (TrNightmarePayloads.SyncNoPhysics payload, IPayloadContext ctx) -> ctx.enqueueWork(() ->
                        ClientEvents.shouldBeNoClip = payload.enable())
        );

        registrar.playToClient(
                ClientboundVampirismCompatUiPacket.TYPE,
                ClientboundVampirismCompatUiPacket.STREAM_CODEC,
                (ClientboundVampirismCompatUiPacket p, IPayloadContext ctx) -> ctx.enqueueWork(() -> {
                    try {
                        // The compat class is looked up by name at run time, so this file does not
                        // link against it; if that class is absent, nothing is shown.
                        Class<?> ui = Class.forName("com.github.ixrotro.trnightmare.compat.vampirism.VampirismCompatUiClient");
                        // The static handle(int) method is called with a null receiver and the
                        // screen id. Any failure along this path, whether a missing class, a
                        // missing method or an exception thrown inside handle, is logged at debug
                        // level and then dropped.
                        ui.getMethod("handle", int.class).invoke(null, p.screenId());
                    } catch (Throwable t) {
                        TRNightmare.LOGGER.debug("Vampirism compat UI packet: {}", t.toString());
                    }
                })
        );

        // This handler and the next four pass the context straight to the packet's own handle
        // method; they add no enqueueWork wrapper here.
        registrar.playToClient(
                SyncPlayerCapabilityPacket.TYPE,
                SyncPlayerCapabilityPacket.STREAM_CODEC,
                (SyncPlayerCapabilityPacket p, IPayloadContext ctx) -> p.handle(ctx)
        );

        registrar.playToClient(
                SyncControlDataPacket.TYPE,
                SyncControlDataPacket.STREAM_CODEC,
                (SyncControlDataPacket p, IPayloadContext ctx) -> p.handle(ctx)
        );

        registrar.playToServer(
                ElementSkillsRequestPacket.TYPE,
                ElementSkillsRequestPacket.STREAM_CODEC,
                (ElementSkillsRequestPacket p, IPayloadContext ctx) -> p.handle(ctx)
        );

        registrar.playToServer(
                RequestGiftAddDivineProtectionPacket.TYPE,
                RequestGiftAddDivineProtectionPacket.STREAM_CODEC,
                (RequestGiftAddDivineProtectionPacket p, IPayloadContext ctx) -> p.handle(ctx)
        );

        registrar.playToServer(
                RequestLagunaGrantPacket.TYPE,
                RequestLagunaGrantPacket.STREAM_CODEC,
                (RequestLagunaGrantPacket p, IPayloadContext ctx) -> p.handle(ctx)
        );

        // Registered through NightmareNetworkUtils instead of the registrar.
        NightmareNetworkUtils.registerC2SPayload(
                NightmareLuciferAbilityChangePacket.TYPE,
                NightmareLuciferAbilityChangePacket.STREAM_CODEC,
                (payload, ctx) -> ((NightmareLuciferAbilityChangePacket) payload).handle(ctx)
        );

        // Only the lookup of the sender is scheduled here; the copy logic is done by
        // handleLuciferCopySkill on the main thread.
        registrar.playToServer(
                TrNightmarePayloads.LuciferCopySkill.TYPE,
                TrNightmarePayloads.LuciferCopySkill.STREAM_CODEC,
                (TrNightmarePayloads.LuciferCopySkill payload, IPayloadContext ctx) -> ctx.enqueueWork(() -> {
                    ServerPlayer player = (ServerPlayer) ctx.player();
                    handleLuciferCopySkill(payload, player);
                })
        );
    }

    public static void sendToServer(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    /**
     * When the target is not a ServerPlayer, nothing is sent and no error is raised.
     */
    public static void sendTo(CustomPacketPayload packet, LivingEntity target) {
        if (target instanceof ServerPlayer player) {
            PacketDistributor.sendToPlayer(player, packet);
        }
    }

    /**
     * The payload reaches every player tracking the entity and, when the entity is itself a
     * player, that player too.
     */
    public static void sendToAllTrackingAndSelf(CustomPacketPayload packet, LivingEntity tracked) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(tracked, packet);
    }

    /**
     * The snapshot goes only to the owning player and carries that player's entity id. The
     * registry access is handed to the packet for its encoding.
     */
    public static void syncCapability(ServerPlayer player, INightmarePlayerCapability cap) {
        PacketDistributor.sendToPlayer(
                player,
                new SyncPlayerCapabilityPacket(cap, player.registryAccess(), player.getId())
        );
    }

    /**
     * Each precondition below ends the method quietly when it fails, so an invalid request changes
     * nothing and sends no reply.
     */
    private static void handleLuciferCopySkill(TrNightmarePayloads.LuciferCopySkill msg, ServerPlayer player) {
        // The target id is resolved in the sender's current level, so an entity in another level,
        // or one that does not exist, stops the copy.
        Entity e = player.level().getEntity(msg.targetId());
        if (!(e instanceof LivingEntity target)) return;

        SkillStorage targetSkills = SkillAPI.getSkillsFrom(target);
        Optional<ManasSkillInstance> targetInstOpt = targetSkills.getSkill(msg.skill());
        if (targetInstOpt.isEmpty()) return;

        ManasSkillInstance targetInst = targetInstOpt.get();
        ManasSkill copiedSkill = targetInst.getSkill();

        int copiedMode = SkillInstanceCompat.getActiveMode(target, targetInst);
        // The target's active mode is kept inside [0, maxMode). For example, a skill that reports
        // 0 modes gives maxMode 1, so any mode other than 0 falls back to 0, and mode 3 on a
        // 2-mode skill also becomes 0.
        int maxMode = Math.max(1, targetInst.getModes());
        if (copiedMode < 0 || copiedMode >= maxMode) copiedMode = 0;

        SkillStorage playerSkills = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> luciferOpt = playerSkills.getSkill((ManasSkill) UltimateSkills.LUCIFER.get());
        if (luciferOpt.isEmpty()) return;

        ManasSkillInstance lucifer = luciferOpt.get();
        if (!(lucifer.getSkill() instanceof LuciferSkill luciferSkill)) return;

        // The copy goes ahead only when Lucifer sits in slot 0.
        if (!luciferSkill.isInSlot(player, lucifer, 0)) return;

        // copyOnDamage is called with a generic damage source, and its return value serves as the
        // base chance; a result of 0 or below stops the copy.
        double baseChance = luciferSkill.copyOnDamage(
                player,
                lucifer,
                targetInst,
                player.damageSources().generic());
        if (baseChance <= 0.0) return;

        boolean isSubordinate = SubordinateHelper.isSubordinate(player, target);
        // A subordinate target always gives a chance of 100; for example, a base chance of 15
        // becomes 100.
        double chance = isSubordinate ? 100.0 : baseChance;

        // The copy is made with the target's clamped mode, and afterwards the sender's skill
        // storage is synced so the client sees the result.
        luciferSkill.copySkillIgnoringStandaloneOwnership(
                lucifer,
                player,
                copiedSkill,
                copiedMode,
                chance
        );
        ((StorageHolder) player).manasCore$sync(player);
    }
}
