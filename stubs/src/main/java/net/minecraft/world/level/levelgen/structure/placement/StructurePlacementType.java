// Stand-in for Minecraft's StructurePlacementType: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.MapCodec;

public interface StructurePlacementType<SP extends StructurePlacement> { MapCodec<SP> codec(); }
