/*
 * Opens the Hero Banner Blessing menu for a server player. The container counter is advanced, then
 * an OpenHeroBannerMenuPayload carrying that counter, the player id, the skill id and the page
 * goes to the client. A server-side HeroBannerBlessingMenu with the same counter is then built and
 * initialised. openBanner is the first open at page 0: it closes any current container and plays
 * the storage sound. openBannerPage switches pages without doing either.
 */
package com.github.ixrotro.trnightmare.feature.herobanner;

import com.github.ixrotro.trnightmare.compat.minecraft.ServerPlayerMenuCompat;
import com.github.ixrotro.trnightmare.menu.HeroBannerBlessingMenu;
import com.github.ixrotro.trnightmare.network.play2client.OpenHeroBannerMenuPayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.PacketDistributor;

public final class HeroBannerMenus {

    private HeroBannerMenus() {
    }

    public static void openBanner(ServerPlayer player, ManasSkillInstance instance) {
        openBanner(player, instance, 0, true);
    }

    public static void openBannerPage(ServerPlayer player, ManasSkillInstance instance, int page) {
        openBanner(player, instance, page, false);
    }

    /**
     * The counter is advanced once and read twice, so the packet and the server menu get the same
     * container id.
     */
    private static void openBanner(ServerPlayer player, ManasSkillInstance instance, int page, boolean initialOpen) {
        if (initialOpen) {
            player.closeContainer();
        }
        ServerPlayerMenuCompat.nextContainerCounter(player);

        PacketDistributor.sendToPlayer(player, new OpenHeroBannerMenuPayload(
                ServerPlayerMenuCompat.getContainerCounter(player),
                player.getId(),
                instance.getSkillId(),
                page,
                135,
                1
        ), new CustomPacketPayload[0]);

        // The server menu takes the same page as the packet so both sides show the same page.
        player.containerMenu = new HeroBannerBlessingMenu(
                ServerPlayerMenuCompat.getContainerCounter(player), player.getInventory(), player, instance, page
        );
        ServerPlayerMenuCompat.initMenu(player, player.containerMenu);
        if (initialOpen) {
            player.playNotifySound(
                    TensuraSoundEvents.SPATIAL_STORAGE.get(),
                    SoundSource.PLAYERS,
                    0.75F,
                    1.0F
            );
        }
    }
}
