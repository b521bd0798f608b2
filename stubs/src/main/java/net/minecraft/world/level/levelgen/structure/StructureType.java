// Stand-in for Minecraft's StructureType: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;

public interface StructureType<S extends Structure> {
    MapCodec<S> codec();
}
