// Stand-in for Minecraft's ConstantValue: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.world.level.storage.loot.LootContext;

public record ConstantValue(float value) implements NumberProvider {
    public float getFloat(LootContext ctx) { return value; }
    public static ConstantValue exactly(float v) { return new ConstantValue(v); }
}
