/*
 * Opens the true-hero banner menu for a server player. Both public entry points feed one private
 * method, which sends an open-menu payload to the client and then installs a matching
 * TrueHeroBannerMenu as the player's container menu. Both use the same container counter value.
 * openBanner closes whatever screen is open, starts at page 0 and plays a sound. openBannerPage
 * leaves the current screen as it is and carries a return page through to the menu.
 */
package com.github.ixrotro.trnightmare.feature.truehero;

import com.github.ixrotro.trnightmare.compat.minecraft.ServerPlayerMenuCompat;
import com.github.ixrotro.trnightmare.menu.TrueHeroBannerMenu;
import com.github.ixrotro.trnightmare.network.play2client.OpenTrueHeroMenuPayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TrueHeroMenus {
    private TrueHeroMenus() {
    }

    public static void openBanner(ServerPlayer player, ManasSkillInstance trueHeroInstance) {
        openBanner(player, trueHeroInstance, 0, true);
    }

    public static void openBannerPage(ServerPlayer player, ManasSkillInstance trueHeroInstance, int returnPage) {
        openBanner(player, trueHeroInstance, returnPage, false);
    }

    /**
     * Order matters here. The counter is advanced first so that the payload and the server menu
     * both read the same new value. The menu is then assigned before initMenu is called on it.
     */
    private static void openBanner(ServerPlayer player, ManasSkillInstance trueHeroInstance, int returnPage, boolean closeCurrent) {
        if (closeCurrent) {
            player.closeContainer();
        }
        // getContainerCounter is read twice after this call, once for the payload and once for the
        // menu, so both carry one id.
        ServerPlayerMenuCompat.nextContainerCounter(player);
        PacketDistributor.sendToPlayer(
                player,
                new OpenTrueHeroMenuPayload(
                        ServerPlayerMenuCompat.getContainerCounter(player),
                        player.getId(),
                        trueHeroInstance.getSkillId(),
                        returnPage,
                        135,
                        1
                )
        );
        player.containerMenu = new TrueHeroBannerMenu(
                ServerPlayerMenuCompat.getContainerCounter(player),
                player.getInventory(),
                player,
                trueHeroInstance,
                returnPage
        );
        ServerPlayerMenuCompat.initMenu(player, player.containerMenu);
        if (closeCurrent) {
            // The sound plays only on the fresh-open path from openBanner, not when the page
            // variant opens the menu.
            player.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75F, 1.0F);
        }
    }
}
