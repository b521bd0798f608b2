// Stand-in for Minecraft's ReloadCommand: /reload loads the server's data packs again.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public class ReloadCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("reload").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS)).executes(c -> {
            c.getSource().sendSuccess(() -> Component.translatable("commands.reload.success"), true);
            // The game rescans the pack folders before reloading; this stub does not.
            c.getSource().getServer().reloadResources();
            return 0;
        }));
    }
}
