// Stand-in for Minecraft's Commands: the server's command dispatcher and the node builders.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;

public class Commands {
    public static final int LEVEL_ALL = 0, LEVEL_MODERATORS = 1, LEVEL_GAMEMASTERS = 2, LEVEL_ADMINS = 3, LEVEL_OWNERS = 4;
    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /** The game's own commands are registered when the server makes its command set. */
    public Commands() {
        // Only eight commands are registered here, and no selection or build context is taken; the
        // game's Commands registers its whole built-in command set.
        net.minecraft.server.commands.GameRuleCommand.register(dispatcher);
        net.minecraft.server.commands.ReloadCommand.register(dispatcher);
        net.minecraft.server.commands.SummonCommand.register(dispatcher);
        net.minecraft.server.commands.GiveCommand.register(dispatcher);
        net.minecraft.server.commands.EffectCommands.register(dispatcher);
        net.minecraft.server.commands.KillCommand.register(dispatcher);
        net.minecraft.server.commands.EnchantCommand.register(dispatcher);
        net.minecraft.server.commands.SetBlockCommand.register(dispatcher);
    }
    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }
    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }
    /** Runs one command line (a leading slash is dropped); errors go to the source's failure feedback. */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try { return dispatcher.execute(line, source); }
        catch (CommandSyntaxException e) { source.sendFailure(Component.literal(e.getMessage())); return 0; }
        catch (RuntimeException e) { source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e)); e.printStackTrace(System.out); return 0; }
    }
}
