/*
 * Dresses a CloneEntity either as a player, through a resolvable game profile, or as another
 * entity, through a loaded mimic shape. Each path clears the other disguise first, so at most one
 * of the two is set at a time. apply reads an ImitatorRecord, while restoreFromPersistent reads
 * the same data back from the crew's persistent NBT and prefers the entity-type key over the
 * identity compound. Every shape change refreshes the crew's dimensions and sends a
 * StageCrewShapeSyncPayload to the players tracking the crew and to the crew itself.
 */
package com.github.ixrotro.trnightmare.feature.imitator;

import com.github.ixrotro.trnightmare.entity.imitator.StageCrewEntity;
import com.github.ixrotro.trnightmare.network.play2client.StageCrewShapeSyncPayload;
import com.mojang.authlib.GameProfile;

import dev.shadowako.nightmareutils.mimicry.MimicryAnalysisService;
import dev.shadowako.nightmareutils.morph.MimicShapeAccess;
import dev.shadowako.nightmareutils.morph.MimicShapeLoader;
import dev.shadowako.nightmareutils.morph.MimicSkinProfileService;

import io.github.manasmods.tensura.entity.human.CloneEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.ResolvableProfile;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Applies imitator snapshot disguise data to a clone: either a player profile or an
 * entity shape (via MimicShapeAccess).
 */
public final class StageCrewAppearanceHelper {

    private StageCrewAppearanceHelper() {
    }

    /**
     * Crew that are not a CloneEntity are ignored. A record whose kind is "entity" but has no type
     * id falls back to the player-profile path.
     */
    public static void apply(LivingEntity crew, ImitatorRecord record, ServerLevel level) {
        if (crew == null || record == null || !(crew instanceof CloneEntity clone)) {
            return;
        }
        if ("entity".equals(record.kind) && record.entityTypeId != null) {
            clearPlayerProfile(clone);
            applyEntityShape(clone, record.entityTypeId, record.variant, record.entityNbt, level);
        } else {
            clearEntityShape(clone);
            applyPlayerProfile(clone, record, level);
        }
    }

    /** Restore shape/profile from persistent NBT. */
    public static void restoreFromPersistent(LivingEntity crew, ServerLevel level) {
        if (crew == null || !isStageCrew(crew) || !(crew instanceof CloneEntity clone)) {
            return;
        }
        CompoundTag data = crew.getPersistentData();
        // When an entity type is stored, it wins over any stored identity; a type string that does
        // not parse falls through to the identity path.
        if (data.contains("trnightmare_imitator_entity_type")) {
            ResourceLocation typeId = ResourceLocation.tryParse(data.getString("trnightmare_imitator_entity_type"));
            if (typeId != null) {
                int variant = data.getInt("trnightmare_imitator_entity_variant");
                // The stored compound is copied, so the persistent compound itself is not handed
                // to the shape loader.
                CompoundTag nbt = data.contains("trnightmare_imitator_entity_nbt")
                        ? data.getCompound("trnightmare_imitator_entity_nbt").copy()
                        : new CompoundTag();
                clearPlayerProfile(clone);
                applyEntityShape(clone, typeId, variant, nbt, level);
                return;
            }
        }
        if (!data.contains("trnightmare_imitator_identity")) {
            return;
        }
        CompoundTag identity = data.getCompound("trnightmare_imitator_identity");
        // Without an active identity that carries spoofUuid, the method returns before anything is
        // cleared, so the crew keeps its current appearance.
        if (!identity.getBoolean("active") || !identity.contains("spoofUuid")) {
            return;
        }
        UUID targetUuid = identity.getUUID("spoofUuid");
        String playerName = identity.contains("spoofName") ? identity.getString("spoofName") : null;
        // A missing or empty stored skin compound is passed as null, which lets resolveForApply
        // work from the UUID and name alone.
        CompoundTag textures = data.contains("trnightmare_imitator_skin")
                ? data.getCompound("trnightmare_imitator_skin").copy()
                : new CompoundTag();
        clearEntityShape(clone);
        MimicSkinProfileService.ResolvedProfile resolved = MimicSkinProfileService.resolveForApply(
                level.getServer(), targetUuid, playerName, textures.isEmpty() ? null : textures);
        // The profile is set only when textures were resolved or a name is stored; otherwise the
        // entity shape is already cleared but the old profile remains.
        if (resolved.hasTextures() || playerName != null) {
            GameProfile profile = MimicSkinProfileService.withTextures(
                    resolved.uuid(), resolved.name(), resolved.textures());
            clone.setProfile(new ResolvableProfile(profile));
        }
    }

    private static void applyPlayerProfile(CloneEntity crew, ImitatorRecord record, ServerLevel level) {
        if (record.targetUuid == null) {
            return;
        }
        MimicSkinProfileService.ResolvedProfile resolved = MimicSkinProfileService.resolveForApply(
                level.getServer(),
                record.targetUuid,
                record.playerName,
                record.playerSkinTextures.isEmpty() ? null : record.playerSkinTextures);
        // With no resolved textures and no player name there is nothing to show, so the existing
        // profile is left unchanged.
        if (!resolved.hasTextures() && record.playerName == null) {
            return;
        }
        GameProfile profile = MimicSkinProfileService.withTextures(
                resolved.uuid(), resolved.name(), resolved.textures());
        crew.setProfile(new ResolvableProfile(profile));
    }

    private static void clearPlayerProfile(CloneEntity crew) {
        crew.setProfile(null);
    }

    private static void applyEntityShape(
            CloneEntity crew,
            ResourceLocation entityTypeId,
            int variant,
            CompoundTag entityNbt,
            ServerLevel level) {
        // Only crews that implement MimicShapeAccess can carry a shape. A blocked type or a failed
        // load clears any existing shape instead of keeping a stale one.
        if (!(crew instanceof MimicShapeAccess access) || entityTypeId == null) {
            return;
        }
        if (MimicryAnalysisService.isEntityMorphBlocked(entityTypeId)) {
            clearEntityShape(crew);
            return;
        }
        MimicShapeLoader.LoadResult loaded = MimicShapeLoader.loadShape(
                level, entityTypeId, variant, entityNbt == null || entityNbt.isEmpty() ? null : entityNbt);
        if (!loaded.success() || loaded.entity() == null) {
            clearEntityShape(crew);
            return;
        }
        LivingEntity shape = loaded.entity();
        // The loaded shape takes the crew's position and rotation before it is attached, so it
        // starts aligned with the crew.
        shape.setPos(crew.getX(), crew.getY(), crew.getZ());
        shape.setYRot(crew.getYRot());
        shape.setXRot(crew.getXRot());
        access.nightmareutils$applyMimicShape(shape, variant);
        // Dimensions are refreshed after the shape changes, and the new shape is then sent to the
        // clients viewing the crew.
        crew.refreshDimensions();
        syncShapeToTracking(crew);
    }

    public static void clearEntityShape(CloneEntity crew) {
        if (!(crew instanceof MimicShapeAccess access)) {
            return;
        }
        // Returns early when no shape is set, so no dimension refresh or sync packet is sent.
        if (access.nightmareutils$getMimicShape() == null) {
            return;
        }
        access.nightmareutils$applyMimicShape(null, -1);
        crew.refreshDimensions();
        syncShapeToTracking(crew);
    }

    public static void syncShapeToTracking(LivingEntity crew) {
        if (!(crew instanceof MimicShapeAccess access)) {
            return;
        }
        StageCrewShapeSyncPayload payload = buildShapePayload(crew.getId(), access);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(crew, payload);
    }

    public static StageCrewShapeSyncPayload buildShapePayload(int entityId, MimicShapeAccess access) {
        LivingEntity shape = access.nightmareutils$getMimicShape();
        if (shape == null) {
            // With no shape, the payload carries "minecraft:empty", variant -1 and an empty tag,
            // which clients receive as "no shape".
            return new StageCrewShapeSyncPayload(entityId, "minecraft:empty", -1, new CompoundTag());
        }
        CompoundTag tag = new CompoundTag();
        // The shape's current state is saved into the payload so clients can rebuild the same
        // entity with its variant.
        shape.saveWithoutId(tag);
        return new StageCrewShapeSyncPayload(
                entityId,
                EntityType.getKey(shape.getType()).toString(),
                access.nightmareutils$getMimicShapeVariant(),
                tag);
    }

    public static boolean isStageCrew(LivingEntity entity) {
        // Either the StageCrewEntity class or the persistent stage-crew flag marks an entity as
        // stage crew.
        return entity instanceof StageCrewEntity
                || entity.getPersistentData().getBoolean("trnightmare_stage_crew");
    }
}
