// Stand-in for Minecraft's BrushableBlockEntity: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

public class BrushableBlockEntity extends BlockEntity {
    private ItemStack item = ItemStack.EMPTY; private ResourceKey<LootTable> lootTable; private long lootTableSeed;
    public BrushableBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }
    public void setLootTable(ResourceKey<LootTable> t, long seed) { lootTable = t; lootTableSeed = seed; }
    public ItemStack getItem() { return item; }
    public void setItem(ItemStack s) { item = s; }
    public void unpackLootTable(net.minecraft.world.entity.player.Player player) {
        if (lootTable == null || !(level instanceof net.minecraft.server.level.ServerLevel sl)) return;
        var table = sl.getServer().reloadableRegistries().getLootTable(lootTable);
        // Uses the chest parameter set and ignores the player, where Minecraft uses the
        // archaeology set with the player as context.
        var items = table.getRandomItems(new net.minecraft.world.level.storage.loot.LootParams.Builder(sl).withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, net.minecraft.world.phys.Vec3.atCenterOf(worldPosition)).create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.CHEST), lootTableSeed);
        item = items.isEmpty() ? ItemStack.EMPTY : items.get(0); lootTable = null; setChanged();
    }
}
