/*
 * On login, grants the grimoire if enough real spells are already mastered, then syncs grimoire
 * data only to holders, including a player the check has just unlocked.
 */
package com.github.ixrotro.trnightmare.feature.spellcraft;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Re-checks the Spellcraft unlock on login and syncs a grimoire holder's data. */
@EventBusSubscriber(modid = "trnightmare")
public final class SpellcraftUnlock {

    private SpellcraftUnlock() {
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // False suppresses the unmet-threshold progress message at login.
            SpellcraftService.checkUnlock(player, false);
            if (SpellcraftService.hasSpellcraft(player)) {
                SpellcraftService.sync(player, false);
            }
        }
    }
}
