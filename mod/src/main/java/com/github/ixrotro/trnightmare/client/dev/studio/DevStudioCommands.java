/*
 * Registers the client-side /trnightmare dev command, which asks UiStudio to open the studio. It
 * is registered only on the client distribution.
 */
package com.github.ixrotro.trnightmare.client.dev.studio;

import net.minecraft.commands.Commands;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/** Client commands for the studio: {@code /trnightmare dev} opens the Nightmare Dev Studio. */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class DevStudioCommands {
    private DevStudioCommands() {}

    @SubscribeEvent
    public static void register(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("trnightmare")
                .then(Commands.literal("dev")
                        .executes(ctx -> {
                            // The command only calls UiStudio.requestStudio and leaves the opening
                            // to it.
                            UiStudio.requestStudio();
                            // Returns 1 to Brigadier to report one successful execution.
                            return 1;
                        })));
    }
}
