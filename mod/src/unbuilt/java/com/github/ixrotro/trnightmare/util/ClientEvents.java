/*
 * On every client tick end, while the static flag shouldBeNoClip is set, sets f_19794_ and two
 * fields of m_150110_() to true on the local player and then calls m_6885_.
 */
package com.github.ixrotro.trnightmare.util;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class ClientEvents {
    /**
     * Read each tick. Clearing it stops the writes but does not set those fields back to false.
     */
    public static boolean shouldBeNoClip = false;
    public ClientEvents() {
    }
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            LocalPlayer clientPlayer = Minecraft.m_91087_().f_91074_;
            if (clientPlayer != null && ClientEvents.shouldBeNoClip) {
                clientPlayer.f_19794_ = true;
                clientPlayer.m_150110_().f_35936_ = true;
                clientPlayer.m_150110_().f_35935_ = true;
                clientPlayer.m_6885_();
            }
        }
    }
}
