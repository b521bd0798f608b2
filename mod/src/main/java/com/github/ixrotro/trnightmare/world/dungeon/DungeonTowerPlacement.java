/*
 * Chooses which chunk in each grid cell may hold a dungeon tower, seeded from the world seed, the
 * cell and the salt, with spacing and separation taken from the variant and clamped. The fixed 2
 * and 1 handed to the superclass are replaced by the overridden spacing() and separation(), which
 * getPotentialStructureChunk reads.
 */
package com.github.ixrotro.trnightmare.world.dungeon;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * Random-spread placement for the dungeon towers, with spacing and separation
 * read from the {@link DungeonVariant} instead of the codec.
 */
public class DungeonTowerPlacement extends RandomSpreadStructurePlacement {

    public static final MapCodec<DungeonTowerPlacement> CODEC = RecordCodecBuilder.mapCodec(instance ->
            placementCodec(instance)
                    .and(DungeonVariant.CODEC.fieldOf("variant").forGetter(p -> p.variant))
                    .apply(instance, DungeonTowerPlacement::new));

    private final DungeonVariant variant;

    public DungeonTowerPlacement(Vec3i locateOffset, StructurePlacement.FrequencyReductionMethod method, float frequency,
                                 int salt, Optional<StructurePlacement.ExclusionZone> exclusion, DungeonVariant variant) {
        super(locateOffset, method, frequency, salt, exclusion, 2, 1, RandomSpreadType.LINEAR);
        this.variant = variant;
    }

    @Override
    public int spacing() {
        // Clamped to 2..4096 so the cell size stays positive; a variant spacing of 1 becomes 2.
        return Math.max(2, Math.min(4096, variant.spacing()));
    }

    @Override
    public int separation() {
        // Kept below spacing so range is at least 1; with spacing 10 and separation 12 this gives
        // 9, range 1.
        return Math.max(0, Math.min(spacing() - 1, variant.separation()));
    }

    /**
     * Picks the candidate chunk of the grid cell holding the given chunk,
     * using the variant's clamped spacing and separation and a linear spread.
     */
    @Override
    public ChunkPos getPotentialStructureChunk(long seed, int regionX, int regionZ) {
        int spacing = spacing();
        int separation = separation();
        // floorDiv rounds down, so chunk -1 with spacing 10 falls in cell -1, not cell 0.
        int spacedX = Math.floorDiv(regionX, spacing);
        int spacedZ = Math.floorDiv(regionZ, spacing);
        WorldgenRandom rng = new WorldgenRandom(new LegacyRandomSource(0L));
        // Seeding by cell and salt gives every chunk of one cell the same candidate.
        rng.setLargeFeatureWithSalt(seed, spacedX, spacedZ, this.salt());
        int range = spacing - separation;
        // LINEAR gives an offset in 0..range-1, keeping the candidate inside its cell; X is drawn
        // before Z, and swapping them would move every tower.
        int offsetX = RandomSpreadType.LINEAR.evaluate(rng, range);
        int offsetZ = RandomSpreadType.LINEAR.evaluate(rng, range);
        return new ChunkPos(spacedX * spacing + offsetX, spacedZ * spacing + offsetZ);
    }

    @Override
    public StructurePlacementType<?> type() {
        return DungeonRegistry.TOWER_PLACEMENT.get();
    }
}
