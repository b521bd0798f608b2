// Stand-in for Tensura's GearExistenceData: the EP range of one gear item (by id), what it evolves into, and its evolutions (data-driven).
package io.github.manasmods.tensura.data.existence.gear;

import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public record GearExistenceData(ResourceLocation gear, double minEP, double maxEP, Optional<ResourceLocation> evolution, List<UniqueGearEvolutionData> evolutions) {}
