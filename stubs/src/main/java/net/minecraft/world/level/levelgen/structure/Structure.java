// Stand-in for Minecraft's Structure: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.levelgen.structure;

import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    protected final StructureSettings settings;
    protected Structure(StructureSettings settings) { this.settings = settings; }
    public static <S extends Structure> com.mojang.serialization.codecs.RecordCodecBuilder<S, StructureSettings> settingsCodec(com.mojang.serialization.codecs.RecordCodecBuilder.Instance<S> i) { return StructureSettings.CODEC.forGetter(s -> s.settings); }
    public static <S extends Structure> com.mojang.serialization.MapCodec<S> simpleCodec(java.util.function.Function<StructureSettings, S> factory) {
        return StructureSettings.CODEC.xmap(factory, s -> s.settings);
    }
    public HolderSet<Biome> biomes() { return settings.biomes(); }
    public GenerationStep.Decoration step() { return settings.step(); }
    public TerrainAdjustment terrainAdaptation() { return settings.terrainAdaptation(); }
    public StructureSettings settings() { return settings; }
    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);
    /**
     * Returns the found point without a biome check; Minecraft's Structure drops a point whose
     * biome fails the context's test.
     */
    public Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) { return findGenerationPoint(context); }
    public abstract StructureType<?> type();
    public StructureStart generate(RegistryAccess access, ChunkGenerator gen, net.minecraft.world.level.biome.BiomeSource biomes, RandomState random, StructureTemplateManager templates, long seed,
                                   ChunkPos chunk, int references, LevelHeightAccessor height, java.util.function.Predicate<net.minecraft.core.Holder<Biome>> validBiome) {
        net.minecraft.world.level.levelgen.WorldgenRandom r = new net.minecraft.world.level.levelgen.WorldgenRandom(new net.minecraft.world.level.levelgen.LegacyRandomSource(0L));
        r.setLargeFeatureSeed(seed, chunk.x, chunk.z);
        GenerationContext ctx = new GenerationContext(access, gen, biomes, random, templates, r, seed, chunk, height, validBiome);
        Optional<GenerationStub> stub = findValidGenerationPoint(ctx);
        if (stub.isEmpty()) return StructureStart.INVALID_START;
        StructurePiecesBuilder b = stub.get().getPiecesBuilder();
        StructureStart s = new StructureStart(this, chunk, references, b.build());
        return s.isValid() ? s : StructureStart.INVALID_START;
    }
    public void afterPlace(net.minecraft.world.level.WorldGenLevel level, net.minecraft.world.level.StructureManager sm, ChunkGenerator gen, RandomSource random, BoundingBox box, ChunkPos chunk, net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer pieces) {}
    public record StructureSettings(HolderSet<Biome> biomes, Map<MobCategory, Object> spawnOverrides, GenerationStep.Decoration step, TerrainAdjustment terrainAdaptation) {
        // Biome lists come from data this host does not load: decoding gives settings with no biomes.
        public static final com.mojang.serialization.MapCodec<StructureSettings> CODEC = new com.mojang.serialization.MapCodec<>() {
            public <T> com.mojang.serialization.DataResult<StructureSettings> decode(com.mojang.serialization.DynamicOps<T> ops, Map<String, T> map) { return com.mojang.serialization.DataResult.success(new StructureSettings(HolderSet.direct())); }
            // Writes nothing; Minecraft's codec writes the biomes, spawn overrides, step and
            // terrain adaptation.
            public <T> void encode(StructureSettings v, com.mojang.serialization.DynamicOps<T> ops, Map<String, T> map) {}
        };
        public StructureSettings(HolderSet<Biome> biomes) { this(biomes, Map.of(), GenerationStep.Decoration.SURFACE_STRUCTURES, TerrainAdjustment.NONE); }
    }
    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, net.minecraft.world.level.biome.BiomeSource biomeSource, RandomState randomState, StructureTemplateManager structureTemplateManager,
                                    RandomSource random, long seed, ChunkPos chunkPos, LevelHeightAccessor heightAccessor, java.util.function.Predicate<net.minecraft.core.Holder<Biome>> validBiome) {}
    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
        public StructurePiecesBuilder getPiecesBuilder() { StructurePiecesBuilder b = new StructurePiecesBuilder(); generator.accept(b); return b; }
    }
}
