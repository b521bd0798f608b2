/*
 * Registers, under the "trnightmare" namespace, a biome modifier serializer that reuses
 * ConfiguredSpawnsModifier.CODEC and a loot condition type wrapping ConfigFlagCondition.CODEC;
 * both deferred registers hold their entries until register attaches them to the mod event bus.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.world.ConfigFlagCondition;
import com.github.ixrotro.trnightmare.world.ConfiguredSpawnsModifier;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * World codecs: the configured-spawns biome modifier serializer and the config-flag loot
 * condition type.
 */
public final class NightmareWorldCodecs {

    private static final DeferredRegister<MapCodec<? extends BiomeModifier>> BIOME_MODIFIERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.BIOME_MODIFIER_SERIALIZERS, "trnightmare");

    private static final DeferredRegister<LootItemConditionType> LOOT_CONDITIONS =
            DeferredRegister.create(Registries.LOOT_CONDITION_TYPE, "trnightmare");

    /**
     * The supplier runs only when the registry event fires, so the holder cannot be resolved
     * before then; data files name this serializer as trnightmare:configured_spawns.
     */
    public static final DeferredHolder<MapCodec<? extends BiomeModifier>, MapCodec<ConfiguredSpawnsModifier>> CONFIGURED_SPAWNS =
            BIOME_MODIFIERS.register("configured_spawns", () -> ConfiguredSpawnsModifier.CODEC);

    /**
     * Loot tables refer to this condition as trnightmare:config_flag.
     */
    public static final DeferredHolder<LootItemConditionType, LootItemConditionType> CONFIG_FLAG =
            LOOT_CONDITIONS.register("config_flag", () -> new LootItemConditionType(ConfigFlagCondition.CODEC));

    private NightmareWorldCodecs() {}

    /**
     * Must run during mod construction, before registry events fire, or both holders stay unbound.
     */
    public static void register(IEventBus modEventBus) {
        BIOME_MODIFIERS.register(modEventBus);
        LOOT_CONDITIONS.register(modEventBus);
    }
}
