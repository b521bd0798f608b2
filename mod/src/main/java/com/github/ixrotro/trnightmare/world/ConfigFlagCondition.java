/*
 * Loot condition that passes or fails by a named config switch, decoded by CODEC from one string
 * field called flag.
 */
package com.github.ixrotro.trnightmare.world;

import com.github.ixrotro.trnightmare.config.world.LabyrinthConfig;
import com.github.ixrotro.trnightmare.registry.NightmareWorldCodecs;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;

public record ConfigFlagCondition(String flag) implements LootItemCondition {
    public static final MapCodec<ConfigFlagCondition> CODEC = RecordCodecBuilder.mapCodec(i ->
            i.group(
                    Codec.STRING.fieldOf("flag").forGetter(ConfigFlagCondition::flag)
            ).apply(i, ConfigFlagCondition::new)
    );

    @Override
    public LootItemConditionType getType() {
        return NightmareWorldCodecs.CONFIG_FLAG.get();
    }

    @Override
    public boolean test(LootContext context) {
        // Only labyrinth_outfits is mapped, to LabyrinthConfig's outfitLoot. Any other or
        // misspelled flag falls through to true and never blocks the loot.
        return switch (this.flag) {
            case "labyrinth_outfits" -> LabyrinthConfig.get().outfitLoot;
            default -> true;
        };
    }
}
