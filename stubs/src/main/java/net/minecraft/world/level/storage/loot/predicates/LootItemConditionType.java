// Stand-in for Minecraft's LootItemConditionType: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.MapCodec;

public record LootItemConditionType(MapCodec<? extends LootItemCondition> codec) {}
