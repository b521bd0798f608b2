// Stand-in for nightmareutils' MimicryEntityMappings: the races an entity type maps to (from the entity's own race).
package dev.shadowako.nightmareutils.mimicry;

import io.github.manasmods.manascore.race.api.RaceAPI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class MimicryEntityMappings {
    public record MappedRace(ResourceLocation raceId) {}

    /** Entity type id to race id; filled by the host or a data file. */
    public static final Map<ResourceLocation, ResourceLocation> MAPPINGS = new HashMap<>();

    private MimicryEntityMappings() {}

    public static List<MappedRace> resolve(LivingEntity entity) {
        ResourceLocation mapped = MAPPINGS.get(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
        if (mapped != null) return List.of(new MappedRace(mapped));
        return RaceAPI.getRaceFrom(entity).getRace().map(r -> List.of(new MappedRace(r.getRaceId()))).orElse(List.of());
    }
}
