// Stand-in for Minecraft's RandomSpreadStructurePlacement: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Optional;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing, separation; private final RandomSpreadType spreadType;
    public RandomSpreadStructurePlacement(Vec3i locateOffset, FrequencyReductionMethod method, float frequency, int salt, Optional<ExclusionZone> exclusion, int spacing, int separation, RandomSpreadType spreadType) {
        super(locateOffset, method, frequency, salt, exclusion); this.spacing = spacing; this.separation = separation; this.spreadType = spreadType;
    }
    public RandomSpreadStructurePlacement(int spacing, int separation, RandomSpreadType type, int salt) { this(Vec3i.ZERO, FrequencyReductionMethod.DEFAULT, 1f, salt, Optional.empty(), spacing, separation, type); }
    public int spacing() { return spacing; }
    public int separation() { return separation; }
    public RandomSpreadType spreadType() { return spreadType; }
    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int rx = Math.floorDiv(chunkX, spacing), rz = Math.floorDiv(chunkZ, spacing);
        // Seeds through setLargeFeatureSeed with seed plus salt, unlike Minecraft's
        // setLargeFeatureWithSalt, so the chosen chunks differ from the game's.
        WorldgenRandom r = new WorldgenRandom(new LegacyRandomSource(0L)); r.setLargeFeatureSeed(seed + salt(), rx, rz);
        int lim = spacing - separation;
        return new ChunkPos(rx * spacing + spreadType.evaluate(r, lim), rz * spacing + spreadType.evaluate(r, lim));
    }
    /**
     * Null here; Minecraft returns its random-spread type.
     */
    public StructurePlacementType<?> type() { return null; }
}
