/*
 * Holds the capability handle and the resource ID under which per-player TRNightmare state is
 * attached. It attaches a NightmarePlayerCapabilityProvider to player entities and offers a sync
 * that passes a server player's capability to NightmareNetwork.syncCapability.
 */
package com.github.ixrotro.trnightmare.capability;

import com.github.ixrotro.trnightmare.network.NightmareNetwork;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "trnightmare", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class NightmareCapabilities {

    public static final Capability<INightmarePlayerCapability> CAPABILITY =
            CapabilityManager.get(new CapabilityToken<>() {});

    public static final ResourceLocation ID =
            new ResourceLocation("trnightmare", "player_element");

    /**
     * NightmarePlayerCapability.attach attaches under this same ID, so the containsKey check makes
     * whichever handler runs second skip, and each player ends up with one provider.
     */
    @SubscribeEvent(priority = EventPriority.NORMAL, receiveCanceled = true)
    public static void attachCapabilities(AttachCapabilitiesEvent<Entity> event) {
        // Skip if the capability was already attached under this ID
        if (event.getObject() instanceof Player player && !event.getCapabilities().containsKey(ID)) {
            event.addCapability(ID, new NightmarePlayerCapabilityProvider());
        }
    }

    public static void sync(ServerPlayer player) {
        // Nothing is sent when the capability is absent; unlike NightmarePlayerCapability.sync,
        // the choice of recipients is left to NightmareNetwork.syncCapability.
        player.getCapability(CAPABILITY)
                .ifPresent(cap -> NightmareNetwork.syncCapability(player, cap));
    }
}
