// Stand-in for Minecraft's BlockStateParser: reads a block id (properties and data are not read here).
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateParser {
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_BLOCK = new DynamicCommandExceptionType(id -> Component.translatable("argument.block.id.invalid", id));
    /**
     * allowNbt is never read; the game's parser throws when block data is given but not allowed.
     */
    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String input, boolean allowNbt) throws CommandSyntaxException {
        StringReader r = new StringReader(input);
        int bracket = input.indexOf('[');
        ResourceLocation id = ResourceLocationArgument.read(new StringReader(bracket >= 0 ? input.substring(0, bracket) : input));
        Block block = blocks.get(ResourceKey.create(Registries.BLOCK, id)).orElseThrow(() -> ERROR_UNKNOWN_BLOCK.createWithContext(r, id)).value();
        return new BlockResult(block.defaultBlockState(), java.util.Map.of(), null);
    }
    public record BlockResult(BlockState blockState, java.util.Map<String, String> properties, CompoundTag nbt) {}
}
