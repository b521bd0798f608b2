// Stand-in for Minecraft's StructureTemplateManager: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    private final Map<ResourceLocation, StructureTemplate> structureRepository = new HashMap<>();
    public StructureTemplate getOrCreate(ResourceLocation id) { return structureRepository.computeIfAbsent(id, k -> new StructureTemplate()); }
    /**
     * Looks only in this in-memory map, unlike Minecraft, which also loads templates from
     * generated files and resources.
     */
    public Optional<StructureTemplate> get(ResourceLocation id) { return Optional.ofNullable(structureRepository.get(id)); }
    public StructureTemplate readStructure(net.minecraft.nbt.CompoundTag tag) { StructureTemplate t = new StructureTemplate(); t.load(net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup(), tag); return t; }
    public void register(ResourceLocation id, StructureTemplate t) { structureRepository.put(id, t); }
    public void remove(ResourceLocation id) { structureRepository.remove(id); }
}
