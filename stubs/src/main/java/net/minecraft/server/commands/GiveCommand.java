// Stand-in for Minecraft's GiveCommand: /give <targets> <item> [count] puts the items into each player's inventory, in
// stacks no bigger than the item's, and drops what does not fit at the player. An unknown item is refused.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import java.util.Collection;

public class GiveCommand {
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_ITEM = new DynamicCommandExceptionType(id -> Component.translatable("argument.item.id.invalid", id));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The item is a bare registry id here, so unlike the game's /give no item components can
        // be given with it.
        dispatcher.register(Commands.literal("give").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("item", ResourceLocationArgument.id())
                                .executes(c -> give(c.getSource(), ResourceLocationArgument.getId(c, "item"), EntityArgument.getPlayers(c, "targets"), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(c -> give(c.getSource(), ResourceLocationArgument.getId(c, "item"), EntityArgument.getPlayers(c, "targets"), IntegerArgumentType.getInteger(c, "count")))))));
    }

    private static int give(CommandSourceStack source, ResourceLocation id, Collection<ServerPlayer> targets, int count) throws CommandSyntaxException {
        if (!BuiltInRegistries.ITEM.containsKey(id)) throw ERROR_UNKNOWN_ITEM.create(id);
        Item item = BuiltInRegistries.ITEM.get(id);
        ItemStack one = new ItemStack(item);
        for (ServerPlayer player : targets) {
            // Unlike the game's /give, which refuses a count above 100 stacks of the item, any
            // count from 1 up is split into stacks here.
            for (int left = count; left > 0; ) {
                ItemStack stack = new ItemStack(item, Math.min(left, one.getMaxStackSize()));
                left -= stack.getCount();
                if (!player.getInventory().add(stack)) player.drop(stack, false);
            }
        }
        if (targets.size() == 1) source.sendSuccess(() -> Component.translatable("commands.give.success.single", count, one.getDisplayName(), targets.iterator().next().getDisplayName()), true);
        else source.sendSuccess(() -> Component.translatable("commands.give.success.multiple", count, one.getDisplayName(), targets.size()), true);
        return targets.size();
    }
}
