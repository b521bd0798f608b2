// Stand-in for Minecraft's LootContextParamSet: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSet {
    public static LootContextParamSet of() { return new LootContextParamSet(); }
}
