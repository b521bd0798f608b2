// Stand-in for Minecraft's LootItemRandomChanceCondition: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.world.level.storage.loot.LootContext;

public record LootItemRandomChanceCondition(float probability) implements LootItemCondition {
    public LootItemConditionType getType() { return null; }
    public boolean test(LootContext ctx) { return ctx.getRandom().nextFloat() < probability; }
    public static LootItemCondition.Builder randomChance(float p) { return () -> new LootItemRandomChanceCondition(p); }
}
