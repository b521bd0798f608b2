// Stand-in for NeoForge's built-in biome modifiers: the spawn-cost one the mod's data uses.
package net.neoforged.neoforge.common.world;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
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
        @Override public MapCodec<? extends BiomeModifier> codec() { throw new UnsupportedOperationException("no codec in the stand-in"); }
    }
}
