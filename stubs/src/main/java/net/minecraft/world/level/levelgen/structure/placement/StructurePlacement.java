// Stand-in for Minecraft's StructurePlacement: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public abstract class StructurePlacement {
    private final Vec3i locateOffset; private final FrequencyReductionMethod frequencyReductionMethod; private final float frequency; private final int salt; private final Optional<ExclusionZone> exclusionZone;
    protected StructurePlacement(Vec3i locateOffset, FrequencyReductionMethod method, float frequency, int salt, Optional<ExclusionZone> exclusionZone) {
        this.locateOffset = locateOffset; this.frequencyReductionMethod = method; this.frequency = frequency; this.salt = salt; this.exclusionZone = exclusionZone;
    }
    protected Vec3i locateOffset() { return locateOffset; }
    protected static <S extends StructurePlacement> com.mojang.datafixers.Products.P5<com.mojang.serialization.codecs.RecordCodecBuilder.Mu<S>, Vec3i, FrequencyReductionMethod, Float, Integer, Optional<ExclusionZone>> placementCodec(com.mojang.serialization.codecs.RecordCodecBuilder.Instance<S> i) {
        // Unlike Minecraft's codec, this never reads or writes locate_offset or exclusion_zone,
        // parses the reduction method by its upper-case enum name rather than the lower-case
        // serialized one, and sets no range on frequency or salt.
        return i.group(com.mojang.serialization.MapCodec.unit(Vec3i.ZERO).forGetter(StructurePlacement::locateOffset),
            com.mojang.serialization.Codec.STRING.xmap(FrequencyReductionMethod::valueOf, FrequencyReductionMethod::name).optionalFieldOf("frequency_reduction_method", FrequencyReductionMethod.DEFAULT).forGetter(StructurePlacement::frequencyReductionMethod),
            com.mojang.serialization.Codec.FLOAT.optionalFieldOf("frequency", 1f).forGetter(StructurePlacement::frequency),
            com.mojang.serialization.Codec.INT.fieldOf("salt").forGetter(StructurePlacement::salt),
            com.mojang.serialization.MapCodec.unit(Optional.<ExclusionZone>empty()).forGetter(StructurePlacement::exclusionZone));
    }
    protected FrequencyReductionMethod frequencyReductionMethod() { return frequencyReductionMethod; }
    protected float frequency() { return frequency; }
    protected int salt() { return salt; }
    protected Optional<ExclusionZone> exclusionZone() { return exclusionZone; }
    public abstract StructurePlacementType<?> type();
    public enum FrequencyReductionMethod { DEFAULT, LEGACY_TYPE_1, LEGACY_TYPE_2, LEGACY_TYPE_3 }
    public record ExclusionZone(Holder<StructureSet> otherSet, int chunkCount) {}
}
