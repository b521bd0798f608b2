/*
 * Resets race-linked progress when a server player finishes using a race reset scroll or a
 * character reset scroll. It clears Vampirism progress first and then rolls a new Nightmare
 * element. The EventBusSubscriber annotation handles registration, so register() has no work to
 * do.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.ability.NightmareElemental;
import com.github.ixrotro.trnightmare.compat.vampirism.VampirismProgressReset;

import io.github.manasmods.tensura.registry.item.TensuraMaterialItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class NightmareRaceResetHooks {
      private NightmareRaceResetHooks() {}

      public static void register() {
            // intentionally empty; @EventBusSubscriber does the registration
      }

      @SubscribeEvent
      public static void onResetScrollConsumed(LivingEntityUseItemEvent.Finish event) {
            // Only server players are handled, so the client side of the same item use does
            // nothing here.
            if (!(event.getEntity() instanceof ServerPlayer player)) return;

            ItemStack consumed = event.getItem();
            // An empty stack cannot be a scroll, so handling stops here.
            if (consumed.isEmpty()) return;

            // Race Reset Scroll OR Character Reset Scroll
            if (consumed.is(TensuraMaterialItems.RACE_RESET_SCROLL.get()) || consumed.is(TensuraMaterialItems.CHARACTER_RESET_SCROLL.get())) {
                  // Do it on the server thread
                  if (player.getServer() != null) {
                        // The two steps are queued on the server and run in order, so Vampirism
                        // progress is cleared before the element is rolled.
                        player.getServer().execute(() -> {
                              VampirismProgressReset.apply(player);
                              NightmareElemental.rollAndApplyElement(player);
                        });
                  } else {
                        // Without a server reference, the same two steps run at once, in the same
                        // order.
                        VampirismProgressReset.apply(player);
                        NightmareElemental.rollAndApplyElement(player);
                  }
            }
      }
}
