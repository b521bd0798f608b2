/*
 * Adds a mob spawn to a set of biomes during biome modification, taking the spawn's on/off switch,
 * weight and group size from SpawnConfig rather than from the modifier's data. The codec reads the
 * target biomes, the entity type and a spawn key. When NeoForge runs modify for a biome in the ADD
 * phase, the spawn key picks which config fields apply. The result is added as spawner data under
 * the entity's own mob category.
 */
package com.github.ixrotro.trnightmare.world;

import com.github.ixrotro.trnightmare.config.world.SpawnConfig;
import com.github.ixrotro.trnightmare.registry.NightmareWorldCodecs;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;

public record ConfiguredSpawnsModifier(
        HolderSet<Biome> biomes,
        EntityType<?> entity,
        String spawn
) implements BiomeModifier {

    /**
     * Per-entry spawn values taken from the config; min and max are raw here and get clamped in
     * modify.
     */
    private record Settings(boolean enabled, int weight, int min, int max) {}

    /**
     * Reads the JSON fields biomes (a biome list or tag), entity (a registry id) and spawn (the
     * key matched in settings).
     */
    public static final MapCodec<ConfiguredSpawnsModifier> CODEC = RecordCodecBuilder.mapCodec(i ->
            i.group(
                    Biome.LIST_CODEC.fieldOf("biomes").forGetter(ConfiguredSpawnsModifier::biomes),
                    BuiltInRegistries.ENTITY_TYPE.byNameCodec().fieldOf("entity").forGetter(ConfiguredSpawnsModifier::entity),
                    Codec.STRING.fieldOf("spawn").forGetter(ConfiguredSpawnsModifier::spawn)
            ).apply(i, ConfiguredSpawnsModifier::new)
    );

    @Override
    public void modify(Holder<Biome> biome, Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder) {

        if (phase != Phase.ADD) return;
        // modify is also called for biomes outside the list, so those are left untouched.
        if (!this.biomes.contains(biome)) return;

        // The config is read each time modify runs, so its values at the moment biome modifiers
        // are applied decide the spawn.
        SpawnConfig cfg = SpawnConfig.get();
        Settings s = settings(cfg);

        // An unknown spawn key, a disabled switch, or a zero or negative weight adds nothing.
        if (s == null || !s.enabled() || s.weight() <= 0) return;

        // Group size is clamped so min is at least 1 and max at least min. For example, config min
        // 0 and max -2 become 1 and 1, while min 3 and max 2 become 3 and 3.
        int min = Math.max(1, s.min());
        int max = Math.max(min, s.max());

        // Uses the entity type's own category, so the spawn lands in the spawn list that matches
        // that type.
        builder.getMobSpawnSettings().addSpawn(
                this.entity.getCategory(),
                new MobSpawnSettings.SpawnerData(this.entity, s.weight(), min, max)
        );
    }

    /**
     * Maps the spawn key to its config values. Harpy, giant, mystic fox and every angel, fallen
     * and phantom entry use fixed group sizes. Those last three kinds each have their own switch
     * but share the lesser, greater and arch weights. Any other key returns null.
     */
    private Settings settings(SpawnConfig cfg) {
        return switch (this.spawn) {
            case "ogre" -> new Settings(cfg.ogreSpawns, cfg.ogreWeight, cfg.ogreMinGroup, cfg.ogreMaxGroup);
            case "harpy" -> new Settings(cfg.harpySpawns, cfg.harpyWeight, 1, 3);
            case "giant" -> new Settings(cfg.giantSpawns, cfg.giantWeight, 1, 1);
            case "mystic_fox" -> new Settings(cfg.mysticFoxSpawns, cfg.mysticFoxWeight, 1, 2);
            case "wild_dragon" -> new Settings(cfg.wildDragonSpawns, cfg.wildDragonWeight, cfg.wildDragonMinGroup, cfg.wildDragonMaxGroup);

            case "lesser_angel" -> new Settings(cfg.angelSpawns, cfg.angelLesserWeight, 1, 1);
            case "greater_angel" -> new Settings(cfg.angelSpawns, cfg.angelGreaterWeight, 1, 1);
            case "arch_angel" -> new Settings(cfg.angelSpawns, cfg.angelArchWeight, 1, 1);
            case "lesser_fallen" -> new Settings(cfg.fallenSpawns, cfg.angelLesserWeight, 1, 1);
            case "greater_fallen" -> new Settings(cfg.fallenSpawns, cfg.angelGreaterWeight, 1, 1);
            case "arch_fallen" -> new Settings(cfg.fallenSpawns, cfg.angelArchWeight, 1, 1);
            case "lesser_phantom" -> new Settings(cfg.phantomSpawns, cfg.angelLesserWeight, 1, 1);
            case "greater_phantom" -> new Settings(cfg.phantomSpawns, cfg.angelGreaterWeight, 1, 1);
            case "arch_phantom" -> new Settings(cfg.phantomSpawns, cfg.angelArchWeight, 1, 1);

            default -> null;
        };
    }

    @Override
    public MapCodec<? extends BiomeModifier> codec() {
        // Points serialization at the codec registered under
        // NightmareWorldCodecs.CONFIGURED_SPAWNS.
        return NightmareWorldCodecs.CONFIGURED_SPAWNS.get();
    }
}
