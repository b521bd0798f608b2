// Stand-in for Minecraft's CauldronInteraction: what using an item on a cauldron does, by item.
package net.minecraft.core.cauldron;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import java.util.HashMap;
import java.util.Map;

public interface CauldronInteraction {
    /**
     * Starts empty and gives null for unmapped items, while Minecraft's map is prefilled and
     * defaults to passing.
     */
    InteractionMap WATER = new InteractionMap("water", new HashMap<>());
    ItemInteractionResult interact(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, ItemStack stack);
    record InteractionMap(String name, Map<Item, CauldronInteraction> map) {}
}
