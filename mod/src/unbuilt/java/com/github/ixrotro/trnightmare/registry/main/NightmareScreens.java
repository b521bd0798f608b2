/*
 * On the client, links the two Lucifer menu types to the screens that draw them, once client setup
 * runs.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.client.screen.LuciferScreen1;
import com.github.ixrotro.trnightmare.client.screen.LuciferScreen2;
import com.github.ixrotro.trnightmare.menu.LuciferMenu1;
import com.github.ixrotro.trnightmare.menu.LuciferMenu2;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class NightmareScreens {
            /**
             * The class-level subscriber annotation registers this handler on the mod bus for the
             * client only, so the screen classes are never loaded on a server.
             */
            @SubscribeEvent
            public static void init(FMLClientSetupEvent event) {
                // enqueueWork defers the registration to the main thread, because setup events may
                // run in parallel. The cast matches the screen to its menu class.
                event.enqueueWork(() -> MenuScreens.m_96206_(NightmareMenuTypes.LUCIFER1.get(), (menu, inventory, title) -> new LuciferScreen1((LuciferMenu1) menu, inventory, title)));
                // The second menu type needs its own registration, or opening that menu finds no
                // screen.
                event.enqueueWork(() -> MenuScreens.m_96206_(NightmareMenuTypes.LUCIFER2.get(), (menu, inventory, title) -> new LuciferScreen2((LuciferMenu2) menu, inventory, title)));
            }
        }
