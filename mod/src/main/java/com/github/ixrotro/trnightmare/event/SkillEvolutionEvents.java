package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.data.SkillEvolutionRecipeManager;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.RaceCosmeticRegistry;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.RaceCosmetics;
import com.github.ixrotro.trnightmare.network.play2client.CosmeticDefsPayload;
import com.github.ixrotro.trnightmare.network.play2client.SyncSkillEvolutionRecipesPacket;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionManager;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Wires {@link SkillEvolutionRecipeManager} into the datapack lifecycle:
 * registers it as a reload listener and pushes the loaded recipes to clients
 * on datapack sync. The racial progression trees and race cosmetics load the
 * same way, and the cosmetic definitions go out with the recipes.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SkillEvolutionEvents {
    private SkillEvolutionEvents() { }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        // Added on every reload, so the managers re-read their data whenever datapacks load or
        // reload.
        event.addListener(SkillEvolutionRecipeManager.INSTANCE);
        event.addListener(RacialProgressionManager.INSTANCE);
        event.addListener(RaceCosmeticRegistry.INSTANCE);
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // One packet is built from an unmodifiable snapshot and shared by all recipients, so a
        // later reload cannot change what this sync sends.
        SyncSkillEvolutionRecipesPacket packet = new SyncSkillEvolutionRecipesPacket(
                List.copyOf(SkillEvolutionRecipeManager.INSTANCE.loaded()));
        CosmeticDefsPayload defs = new CosmeticDefsPayload(RaceCosmeticRegistry.INSTANCE.sources());
        // No player → sync to every connected client; otherwise only to that player.
        List<ServerPlayer> players = event.getPlayer() == null
                ? event.getPlayerList().getPlayers()
                : List.of(event.getPlayer());
        // The race cosmetic definitions go with them, then each player's active cosmetics resolved
        // against them.
        for (ServerPlayer player : players) {
            PacketDistributor.sendToPlayer(player, packet, defs);
            RaceCosmetics.sync(player);
        }
    }
}
