// Stand-in for Minecraft's LootContextParamSets: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSets {
    public static final LootContextParamSet EMPTY = new LootContextParamSet(), CHEST = new LootContextParamSet(), FISHING = new LootContextParamSet(), ENTITY = new LootContextParamSet(),
        BLOCK = new LootContextParamSet(), GIFT = new LootContextParamSet(), ALL_PARAMS = new LootContextParamSet();
}
