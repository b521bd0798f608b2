// Stand-in for Minecraft's GameRuleCommand: /gamerule <rule> shows a rule, /gamerule <rule> <value> sets it,
// over every registered game rule (the game's and the mods').
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

public class GameRuleCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("gamerule").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS));
        GameRules.visitGameRuleTypes(new GameRules.GameRuleTypeVisitor() {
            @Override public <T extends GameRules.Value<T>> void visit(GameRules.Key<T> key, GameRules.Type<T> type) {
                root.then(Commands.literal(key.getId())
                        .executes(c -> queryRule(c.getSource(), key))
                        .then(type.createArgument("value").executes(c -> setRule(c, key))));
            }
        });
        dispatcher.register(root);
    }

    static <T extends GameRules.Value<T>> int setRule(CommandContext<CommandSourceStack> ctx, GameRules.Key<T> key) {
        CommandSourceStack source = ctx.getSource();
        T rule = source.getServer().getGameRules().getRule(key);
        rule.setFromArgument(ctx, "value");
        source.sendSuccess(() -> Component.translatable("commands.gamerule.set", key.getId(), rule.toString()), true);
        return rule.getCommandResult();
    }

    static <T extends GameRules.Value<T>> int queryRule(CommandSourceStack source, GameRules.Key<T> key) {
        T rule = source.getServer().getGameRules().getRule(key);
        source.sendSuccess(() -> Component.translatable("commands.gamerule.query", key.getId(), rule.toString()), false);
        return rule.getCommandResult();
    }
}
