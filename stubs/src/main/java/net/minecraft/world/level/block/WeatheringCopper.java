// Stand-in for Minecraft's WeatheringCopper: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Optional;
import net.minecraft.world.level.block.state.BlockState;

public interface WeatheringCopper {
    static Map<Block, Block> previousByBlock() {
        // Only plain and cut copper are mapped, so other copper blocks give empty, unlike
        // Minecraft's full table.
        return Map.of(Blocks.EXPOSED_COPPER, Blocks.COPPER_BLOCK, Blocks.WEATHERED_COPPER, Blocks.EXPOSED_COPPER, Blocks.OXIDIZED_COPPER, Blocks.WEATHERED_COPPER,
            Blocks.EXPOSED_CUT_COPPER, Blocks.CUT_COPPER, Blocks.WEATHERED_CUT_COPPER, Blocks.EXPOSED_CUT_COPPER, Blocks.OXIDIZED_CUT_COPPER, Blocks.WEATHERED_CUT_COPPER);
    }
    static Optional<Block> getPrevious(Block block) { return Optional.ofNullable(previousByBlock().get(block)); }
    static Optional<BlockState> getPrevious(BlockState state) { return getPrevious(state.getBlock()).map(b -> b.withPropertiesOf(state)); }
}
