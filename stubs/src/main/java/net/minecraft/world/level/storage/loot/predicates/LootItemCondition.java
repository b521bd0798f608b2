// Stand-in for Minecraft's LootItemCondition: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition extends Predicate<LootContext> {
    LootItemConditionType getType();
    // Conditions read from data decode to one that always passes: this host loads no loot data files.
    com.mojang.serialization.Codec<LootItemCondition> DIRECT_CODEC = net.minecraft.nbt.CompoundTag.CODEC.xmap(t -> new Always(), c -> new net.minecraft.nbt.CompoundTag());
    record Always() implements LootItemCondition { public LootItemConditionType getType() { return null; } public boolean test(net.minecraft.world.level.storage.loot.LootContext c) { return true; } }
    interface Builder { LootItemCondition build(); }
}
