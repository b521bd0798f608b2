package com.github.ixrotro.trnightmare.client.imitator;

import com.github.ixrotro.trnightmare.entity.imitator.StageCrewEntity;
import com.github.ixrotro.trnightmare.feature.imitator.StageCrewAppearanceHelper;

import dev.shadowako.nightmareutils.morph.MimicShapeAccess;
import dev.shadowako.nightmareutils.morph.MimicShapeLoader;
import dev.shadowako.nightmareutils.morph.variant.MimicVariantRegistry;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side handling of stage crew morph shapes: the host entity keeps its own type, and the entity it is
 * displayed as ("shape") is held through {@code MimicShapeAccess}.
 */
public final class StageCrewMorphClient {
    private StageCrewMorphClient() {
    }

    /**
     * Applies a morph shape onto the stage-crew host with the given {@code entityId}. The {@code variant} is
     * applied as given. The {@code "minecraft:empty"} type clears the shape.
     */
    public static void applyShape(int entityId, String typeId, int variant, @Nullable CompoundTag entityTag) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity entity = mc.level.getEntity(entityId);
        // Ignores ids that are not a loaded stage-crew host, or whose entity does not carry the
        // shape accessor.
        if (!(entity instanceof LivingEntity host) || !StageCrewAppearanceHelper.isStageCrew(host)) return;
        if (!(host instanceof MimicShapeAccess access)) return;
        if ("minecraft:empty".equals(typeId)) {
            // Clearing stores no shape together with variant -1.
            access.nightmareutils$setMimicShape(null, -1);
            host.refreshDimensions();
            return;
        }
        ResourceLocation resolvedId = ResourceLocation.tryParse(typeId);
        if (resolvedId == null) return;
        // Load from the supplied entity data (sanitized for morphing) rather than a bare default instance.
        CompoundTag loadTag = entityTag == null ? new CompoundTag() : entityTag.copy();
        // Sanitizing works on a copy, so the caller's tag is left unchanged.
        MimicShapeLoader.sanitizeForMorph(loadTag);
        // Set after sanitizing, so the type is always looked up from typeId.
        loadTag.putString("id", typeId);
        Optional<EntityType<?>> type = EntityType.by(loadTag);
        // An unknown type leaves the current shape in place.
        if (type.isEmpty()) return;

        LivingEntity shape = access.nightmareutils$getMimicShape();
        // For the same type, the existing instance is kept and only the variant is reapplied. The
        // supplied entity data is not loaded in that case, and the dimensions are not refreshed.
        boolean typeChanged = shape == null || !type.get().equals(shape.getType());
        if (typeChanged) {
            MimicShapeLoader.LoadResult loaded = MimicShapeLoader.loadShape(host.level(), resolvedId, variant, loadTag);
            if (loaded.success()) {
                shape = loaded.entity();
            } else {
                // Fallback: create the entity directly, load its tag, apply the variant and make it inert.
                EntityType<? extends LivingEntity> livingType = (EntityType<? extends LivingEntity>) type.get();
                shape = livingType.create(host.level());
                if (shape != null) {
                    CompoundTag nbt = loadTag.copy();
                    // With the id removed, an empty tag means no entity data was given, and load
                    // is skipped.
                    nbt.remove("id");
                    if (!nbt.isEmpty()) shape.load(nbt);
                    MimicVariantRegistry.apply(shape, variant);
                    shape.setInvulnerable(true);
                    shape.setNoGravity(true);
                    if (shape instanceof Mob mob) mob.setNoAi(true);
                }
            }
            // If creation failed, shape is null here and the host is left without a shape.
            access.nightmareutils$setMimicShape(shape, variant);
            // Shape changed — recompute the host's dimensions.
            host.refreshDimensions();
        } else {
            access.nightmareutils$setMimicShape(shape, variant);
            MimicVariantRegistry.apply(shape, variant);
        }

        if (shape != null) {
            syncShapePose(host, shape);
        }
    }

    @Nullable
    public static LivingEntity shapeFor(LivingEntity host) {
        if (host instanceof MimicShapeAccess access) return access.nightmareutils$getMimicShape();
        return null;
    }

    /**
     * Copies the host's position, rotation and pose onto the shape so it renders where and how the host is.
     */
    public static void syncShapePose(LivingEntity host, LivingEntity shape) {
        Minecraft mc = Minecraft.getInstance();
        // The position is lerped between the host's previous and current position for this frame.
        // The shape's old position is set to the host's, so its own interpolation starts from the
        // same point.
        float partialTick = mc.getTimer().getGameTimeDeltaPartialTick(false);
        shape.setPos(
                Mth.lerp(partialTick, host.xOld, host.getX()),
                Mth.lerp(partialTick, host.yOld, host.getY()),
                Mth.lerp(partialTick, host.zOld, host.getZ())
        );
        shape.xo = host.xOld;
        shape.yo = host.yOld;
        shape.zo = host.zOld;
        shape.setYRot(host.getYRot());
        shape.setXRot(host.getXRot());
        shape.setYHeadRot(host.getYHeadRot());
        shape.yHeadRotO = host.yHeadRotO;
        shape.yBodyRot = host.yBodyRot;
        shape.yBodyRotO = host.yBodyRotO;
        shape.setPose(host.getPose());
        // Keep the display shape inert on every sync.
        shape.setInvulnerable(true);
        shape.setNoGravity(true);
        if (shape instanceof Mob mob) {
            mob.setNoAi(true);
            // Item use or arm swinging is mirrored as the aggressive flag.
            mob.setAggressive(host.isUsingItem() || host.swinging);
        }
        // A name is only copied when the host has one. A name already on the shape is not cleared.
        if (host instanceof StageCrewEntity crew && crew.getCustomName() != null) {
            shape.setCustomName(crew.getCustomName());
        }
    }
}
