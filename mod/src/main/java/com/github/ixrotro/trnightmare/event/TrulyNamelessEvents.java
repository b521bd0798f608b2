/*
 * Ties player naming into the server. Display names and tab-list names both come from
 * CharacterNameHelper, and chat is re-sent under that name. Self-naming through Tensura's naming
 * event is finalized in a later server task. Preferred self-names and displayed names are
 * reapplied at login and every 100 ticks.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.feature.naming.CharacterNameHelper;
import com.github.ixrotro.trnightmare.feature.naming.SelfNamingHelper;
import com.github.ixrotro.trnightmare.world.FamilyWorldData;

import dev.architectury.event.EventResult;

import io.github.manasmods.tensura.event.TensuraEntityEvents;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Server-side hooks for display names and self-name finalization. */
@EventBusSubscriber(modid = "trnightmare")
public final class TrulyNamelessEvents {

    static {
        // Registered once, when the class is initialized. Finalization runs only when the named
        // entity and the naming entity are the same server player, compared by UUID.
        TensuraEntityEvents.NAMING_EVENT.register((entity, namer, originalCost, actualCost, namingType, name) -> {
            if (entity instanceof ServerPlayer self
                    && namer instanceof ServerPlayer namingPlayer
                    && self.getUUID().equals(namingPlayer.getUUID())) {
                // Deferred with server.execute so finalization runs after the naming event has
                // finished, not inside it.
                self.server.execute(() -> SelfNamingHelper.finalizeSelfNaming(self));
            }
            // Always passes, so naming goes ahead unchanged whether or not it was a self-naming.
            return EventResult.pass();
        });
    }

    private TrulyNamelessEvents() {
    }

    @SubscribeEvent
    public static void onNameFormat(PlayerEvent.NameFormat event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            event.setDisplayname(CharacterNameHelper.displayName(player));
        }
    }

    @SubscribeEvent
    public static void onTabListNameFormat(PlayerEvent.TabListNameFormat event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            event.setDisplayName(CharacterNameHelper.displayName(player));
        }
    }

    /**
     * Lowest priority lets every other handler run first, and a message they cancelled is left
     * alone.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        if (event.isCanceled() || !CharacterNameHelper.shouldOverrideChatName(player)) {
            return;
        }

        // Cancels the original message and broadcasts "<name> message" as a system message with
        // overlay off, so it appears in chat rather than on the action bar.
        event.setCanceled(true);
        player.server.getPlayerList().broadcastSystemMessage(
                Component.literal("<")
                        .append(CharacterNameHelper.displayName(player))
                        .append("> ")
                        .append(event.getMessage()),
                false);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Syncs family data before the preferred self-name is applied and the names are
            // refreshed.
            FamilyWorldData.get(player.serverLevel()).syncPlayer(player);
            SelfNamingHelper.applyPreferredSelfNameIfPossible(player);
            refreshNames(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs every 100 ticks of the player's lifetime (for example at ticks 100, 200 and 300)
        // and reapplies the preferred self-name and the displayed names.
        if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 100 == 0) {
            SelfNamingHelper.applyPreferredSelfNameIfPossible(player);
            refreshNames(player);
        }
    }

    private static void refreshNames(ServerPlayer player) {
        CharacterNameHelper.refreshPlayerName(player);
    }

}
