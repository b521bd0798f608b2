/*
 * Adds a client-side command, /trnightmare debuglog on or off, when the client registers its
 * commands. Each branch sets the renderer debug flag in NightmareDebugLog and replies with a green
 * or yellow confirmation.
 */
package com.github.ixrotro.trnightmare.client.debug;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

@SuppressWarnings("null")
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class ClientDebugCommands {
    private ClientDebugCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterClientCommandsEvent event) {
        var debuglog = Commands.literal("debuglog")
                .then(Commands.literal("on").executes(ctx -> {
                    NightmareDebugLog.setBlackHoleRenderer(true);
                    // The false argument keeps this feedback from being broadcast to other
                    // operators.
                    ctx.getSource().sendSuccess(
                            () -> Component.literal("Darkest Void renderer debug: ON").withStyle(ChatFormatting.GREEN),
                            false);
                    // Returning 1 reports one successful execution to the dispatcher.
                    return 1;
                }))
                .then(Commands.literal("off").executes(ctx -> {
                    NightmareDebugLog.setBlackHoleRenderer(false);
                    ctx.getSource().sendSuccess(
                            () -> Component.literal("Darkest Void renderer debug: OFF").withStyle(ChatFormatting.YELLOW),
                            false);
                    return 1;
                }));

        // The debuglog branch is attached under the trnightmare root here, so it only runs as a
        // subcommand of it.
        event.getDispatcher().register(Commands.literal("trnightmare").then(debuglog));
    }
}
