// Stand-in for Minecraft's KillCommand: /kill <targets> kills each target as the game's kill does (a living one dies:
// its death and drops are posted).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import java.util.Collection;

public class KillCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Unlike the game, /kill with no target, which kills the source's own entity, is not
        // registered here.
        dispatcher.register(Commands.literal("kill").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("targets", EntityArgument.entities()).executes(c -> kill(c.getSource(), EntityArgument.getEntities(c, "targets")))));
    }

    private static int kill(CommandSourceStack source, Collection<? extends Entity> targets) {
        for (Entity e : targets) e.kill();
        if (targets.size() == 1) source.sendSuccess(() -> Component.translatable("commands.kill.success.single", targets.iterator().next().getDisplayName()), true);
        else source.sendSuccess(() -> Component.translatable("commands.kill.success.multiple", targets.size()), true);
        return targets.size();
    }
}
