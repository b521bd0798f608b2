// Stand-in for Minecraft's SetBlockCommand: /setblock <x y z> <block> puts a registered block's default state there.
// An unknown block is refused; setting the block already there fails.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public class SetBlockCommand {
    private static final SimpleCommandExceptionType ERROR_FAILED = new SimpleCommandExceptionType(Component.translatable("commands.setblock.failed"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("setblock").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("pos", BlockPosArgument.blockPos()).then(Commands.argument("block", ResourceLocationArgument.id()).executes(c -> {
                    CommandSourceStack source = c.getSource();
                    BlockPos pos = BlockPosArgument.getBlockPos(c, "pos");
                    // Only a bare block id is read, so no block states or block-entity data can be
                    // given, and the game's replace, destroy and keep modes are absent.
                    BlockState state = BlockStateParser.parseForBlock(source.getLevel().holderLookup(Registries.BLOCK), ResourceLocationArgument.getId(c, "block").toString(), false).blockState();
                    if (!source.getLevel().setBlock(pos, state, 2)) throw ERROR_FAILED.create();
                    source.sendSuccess(() -> Component.translatable("commands.setblock.success", pos.getX(), pos.getY(), pos.getZ()), true);
                    return 1;
                }))));
    }
}
