// Stand-in for nightmareutils' MimicryAnalysisService: which entity types may not be copied, and display names.
package dev.shadowako.nightmareutils.mimicry;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public final class MimicryAnalysisService {
    /** Entity type ids that cannot be morphed into; the host or a config may add to it. */
    public static final Set<ResourceLocation> BLOCKED = new HashSet<>();
    /** Entity type ids of clone entities. */
    public static final Set<ResourceLocation> CLONES = new HashSet<>();

    private MimicryAnalysisService() {}

    public static boolean isEntityMorphBlocked(ResourceLocation typeId) { return typeId == null || BLOCKED.contains(typeId) || !BuiltInRegistries.ENTITY_TYPE.containsKey(typeId); }
    public static boolean isCloneEntity(ResourceLocation typeId) { return typeId != null && CLONES.contains(typeId); }
    public static boolean isBlockedEntity(LivingEntity entity) { return isEntityMorphBlocked(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())); }

    public static String entityTypeDisplayName(MimicryEntry entry) {
        if (entry == null || entry.entityTypeId() == null) return "";
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(entry.entityTypeId());
        return type == null ? entry.entityTypeId().toString() : type.getDescription().getString();
    }
}
