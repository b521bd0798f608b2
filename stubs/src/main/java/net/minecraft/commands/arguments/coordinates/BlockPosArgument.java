// Stand-in for Minecraft's BlockPosArgument: a block position argument (x y z, ~ for relative).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }
    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> ctx, String name) { return BlockPos.containing(ctx.getArgument(name, Coordinates.class).getPosition(ctx.getSource())); }
    /**
     * Decimals are accepted and floored; the game's block position argument requires whole
     * absolute numbers unless ~ is used.
     */
    @Override public Coordinates parse(StringReader r) throws CommandSyntaxException { return Coordinates.parse(r); }
}
