// Stand-in for NeoForge's built-in biome modifiers: the spawn-cost one the mod's data uses.
package net.neoforged.neoforge.common.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;

public final class BiomeModifiers {
    private BiomeModifiers() {}

    public record AddSpawnCostsBiomeModifier(HolderSet<Biome> biomes, HolderSet<EntityType<?>> entityTypes, MobSpawnSettings.MobSpawnCost spawnCost) implements BiomeModifier {
        @Override public void modify(Holder<Biome> biome, Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder) {
            if (phase != Phase.ADD || !biomes.contains(biome)) return;
            for (Holder<EntityType<?>> type : entityTypes) builder.getMobSpawnSettings().addMobCharge(type.value(), spawnCost.charge(), spawnCost.energyBudget());
        }
        /**
         * Here entity_types reads only a list of entity ids; NeoForge reads it with a registry
         * holder-set codec that also accepts a single id or a tag.
         */
        public static final MapCodec<AddSpawnCostsBiomeModifier> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Biome.LIST_CODEC.fieldOf("biomes").forGetter(AddSpawnCostsBiomeModifier::biomes),
                BuiltInRegistries.ENTITY_TYPE.byNameCodec().listOf().<HolderSet<EntityType<?>>>xmap(l -> HolderSet.direct(l.stream().map(BuiltInRegistries.ENTITY_TYPE::wrapAsHolder).toList()),
                        s -> s.stream().<EntityType<?>>map(Holder::value).toList()).fieldOf("entity_types").forGetter(AddSpawnCostsBiomeModifier::entityTypes),
                RecordCodecBuilder.<MobSpawnSettings.MobSpawnCost>create(c -> c.group(Codec.DOUBLE.fieldOf("energy_budget").forGetter(MobSpawnSettings.MobSpawnCost::energyBudget),
                        Codec.DOUBLE.fieldOf("charge").forGetter(MobSpawnSettings.MobSpawnCost::charge)).apply(c, MobSpawnSettings.MobSpawnCost::new)).fieldOf("spawn_cost").forGetter(AddSpawnCostsBiomeModifier::spawnCost)
        ).apply(i, AddSpawnCostsBiomeModifier::new));
        @Override public MapCodec<? extends BiomeModifier> codec() { return net.neoforged.neoforge.common.NeoForgeMod.ADD_SPAWN_COSTS_BIOME_MODIFIER_TYPE.get(); }
    }
}
