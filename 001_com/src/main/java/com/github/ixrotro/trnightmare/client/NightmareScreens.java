package com.github.ixrotro.trnightmare.client;

import com.github.ixrotro.trnightmare.client.screen.GiftCreationScreen;
import com.github.ixrotro.trnightmare.registry.main.NightmareMenuTypes;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Subscribes on the client side only, so this class and the screen it references load only on the
 * client.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class NightmareScreens {
    private NightmareScreens() {}

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Without this binding, opening the gift creation menu has no screen to show on the
        // client.
        event.register(NightmareMenuTypes.GIFT_CREATION.get(), GiftCreationScreen::new);
    }
}
