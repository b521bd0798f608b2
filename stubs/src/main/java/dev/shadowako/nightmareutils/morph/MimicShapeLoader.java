// Stand-in for nightmareutils' MimicShapeLoader: builds a shape entity from a type id, variant and saved data.
package dev.shadowako.nightmareutils.morph;

import dev.shadowako.nightmareutils.morph.variant.MimicVariantRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class MimicShapeLoader {
    public record LoadResult(boolean success, LivingEntity entity, String error) {
        static LoadResult fail(String error) { return new LoadResult(false, null, error); }
    }

    private MimicShapeLoader() {}

    public static LoadResult loadShape(Level level, ResourceLocation typeId, int variant, CompoundTag nbt) {
        if (typeId == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(typeId)) return LoadResult.fail("unknown entity type " + typeId);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(typeId);
        Entity entity = type.create(level);
        if (!(entity instanceof LivingEntity living)) return LoadResult.fail("not a living entity: " + typeId);
        if (nbt != null && !nbt.isEmpty()) {
            CompoundTag data = nbt.copy();
            sanitizeForMorph(data);
            living.load(data);
        }
        if (variant >= 0) MimicVariantRegistry.apply(living, variant);
        living.setInvulnerable(true);
        return new LoadResult(true, living, null);
    }

    /** Removes what must not be copied into a shape: identity, position, motion, passengers. */
    public static void sanitizeForMorph(CompoundTag tag) {
        for (String key : new String[]{"id", "UUID", "Pos", "Motion", "Rotation", "Passengers", "Leash", "Dimension"}) tag.remove(key);
    }
}
