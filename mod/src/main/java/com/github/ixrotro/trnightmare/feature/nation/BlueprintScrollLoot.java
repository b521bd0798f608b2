/*
 * Adds blueprint scroll drops to vanilla chest loot tables as they load. The table path is looked
 * up in a fixed map of drops, and each drop becomes its own loot pool. Each pool rolls once,
 * passes only on its random chance, and yields a blueprint scroll whose custom data holds the
 * blueprint key under "trnightmare_blueprint".
 */
package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.registry.TRNightmareItems;

import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetCustomDataFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.LootTableLoadEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class BlueprintScrollLoot {
	private BlueprintScrollLoot() {}

	private record Drop(String key, float chance) {
	}

	/**
	 * Keys are table paths without the namespace. A table with two drops gets two independent
	 * pools, so a taiga house chest can give an igloo scroll at 0.15, a stone_house scroll at
	 * 0.08, or both at about 0.012.
	 */
	private static final Map<String, List<Drop>> TABLES = Map.ofEntries(
		Map.entry("chests/village/village_savanna_house", List.of(new Drop("terracotta_cabin", 0.25F))),
		Map.entry("chests/igloo_chest", List.of(new Drop("igloo", 0.5F))),
		Map.entry("chests/village/village_snowy_house", List.of(new Drop("igloo", 0.25F))),
		Map.entry("chests/village/village_taiga_house", List.of(new Drop("igloo", 0.15F), new Drop("stone_house", 0.08F))),
		Map.entry("chests/village/village_desert_house", List.of(new Drop("sandstone_house", 0.25F))),
		Map.entry("chests/desert_pyramid", List.of(new Drop("sandstone_house", 0.2F))),
		Map.entry("chests/village/village_plains_house", List.of(new Drop("stone_house", 0.12F))),
		Map.entry("chests/village/village_mason", List.of(new Drop("stone_house", 0.3F))),
		Map.entry("chests/simple_dungeon", List.of(new Drop("stone_house", 0.1F), new Drop("small_keep", 0.04F))),
		Map.entry("chests/pillager_outpost", List.of(new Drop("small_keep", 0.15F))),
		Map.entry("chests/stronghold_corridor", List.of(new Drop("small_keep", 0.1F))),
		Map.entry("chests/woodland_mansion", List.of(new Drop("small_keep", 0.25F))));

	@SubscribeEvent
	public static void onLootTableLoad(LootTableLoadEvent event) {
		ResourceLocation name = event.getName();
		// Only the "minecraft" namespace matches, so a table from another namespace with the same
		// path gets nothing added.
		if (!"minecraft".equals(name.getNamespace())) {
			return;
		}
		List<Drop> drops = TABLES.get(name.getPath());
		if (drops == null) {
			return;
		}
		for (Drop drop : drops) {
			// A fresh tag is built for each drop so that each pool's item carries only its own
			// key.
			CompoundTag tag = new CompoundTag();
			tag.putString("trnightmare_blueprint", drop.key());
			// The pool name includes the key, which keeps the names of the two pools in one table
			// distinct.
			event.getTable().addPool(LootPool.lootPool()
				.name("trnightmare_blueprint_" + drop.key())
				.setRolls(ConstantValue.exactly(1.0F))
				.when(LootItemRandomChanceCondition.randomChance(drop.chance()))
				.add(LootItem.lootTableItem(TRNightmareItems.BLUEPRINT_SCROLL.get())
					.apply(SetCustomDataFunction.setCustomData(tag)))
				.build());
		}
	}
}
