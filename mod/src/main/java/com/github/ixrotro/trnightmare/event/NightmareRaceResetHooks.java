/*
 * When a server player finishes using a Tensura character-reset or race-reset scroll, re-rolls
 * their soul data through SoulCapabilityProvider, with the character-reset path checked first.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.capability.SoulCapabilityProvider;

import io.github.manasmods.tensura.registry.item.TensuraMaterialItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

/**
 * Re-rolls the player's soul data after a race reset scroll or a character reset scroll
 * has finished being used.
 */
public final class NightmareRaceResetHooks {

    private NightmareRaceResetHooks() {}

    /** Intentionally empty. */
    public static void register() {}

    @SubscribeEvent
    public static void onResetScrollConsumed(LivingEntityUseItemEvent.Finish event) {
        // Ignores players that are not server players, empty stacks, and any item other than the
        // two scrolls.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack consumed = event.getItem();
        if (consumed.isEmpty()) return;
        boolean isCharacter = consumed.is(TensuraMaterialItems.CHARACTER_RESET_SCROLL.get());
        boolean isRace = consumed.is(TensuraMaterialItems.RACE_RESET_SCROLL.get());
        if (!isCharacter && !isRace) return;
        // Defer the re-roll to the server executor.
        Runnable reroll = () -> {
            if (consumed.is(TensuraMaterialItems.CHARACTER_RESET_SCROLL.get())) {
                SoulCapabilityProvider.onCharacterReset(player);
            } else {
                SoulCapabilityProvider.onRaceReset(player);
            }
        };
        // Without a server reference, the re-roll runs immediately on this thread.
        if (player.getServer() != null) {
            player.getServer().execute(reroll);
        } else {
            reroll.run();
        }
    }
}
