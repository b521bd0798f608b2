// Stand-in for Minecraft's SpawnData: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level;

import java.util.Optional;
import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;

public record SpawnData(CompoundTag entityToSpawn, Optional<Object> customSpawnRules, Optional<Object> equipment) {
    public static final Codec<SpawnData> CODEC = CompoundTag.CODEC.xmap(t -> new SpawnData(t, Optional.empty(), Optional.empty()), SpawnData::entityToSpawn);
    public SpawnData() { this(new CompoundTag(), Optional.empty(), Optional.empty()); }
}
