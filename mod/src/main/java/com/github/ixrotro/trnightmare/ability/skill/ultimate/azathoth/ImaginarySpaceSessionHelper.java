/*
 * Moves a player, and optionally the living entities within six blocks, into a per-player
 * imaginary-space dimension and back, keeping all session state in the skill instance's tag. On
 * entry, the return dimension, position and rotation are written to that tag and the active flag
 * is set. On exit, the space's non-player living entities are serialized into a list in the same
 * tag and discarded, then respawned into the space on the next entry. ejectTarget sends a single
 * entity to the owner's stored return point and drops its saved entry. The return point must be
 * stored before the return methods can move anyone.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth;

import com.github.ixrotro.trnightmare.world.ImaginarySpaceDimensionService;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.manasmods.manascore.race.api.SpawnPointHelper;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ImaginarySpaceSessionHelper {
    /**
     * Public keys for the session flag and for the return point that storeReturn writes and the
     * return methods read back.
     */
    public static final String ACTIVE = "AzathothImaginaryActive";
    public static final String RETURN_DIM = "AzathothImaginaryReturnDim";
    public static final String RETURN_X = "AzathothImaginaryReturnX";
    public static final String RETURN_Y = "AzathothImaginaryReturnY";
    public static final String RETURN_Z = "AzathothImaginaryReturnZ";
    public static final String RETURN_YROT = "AzathothImaginaryReturnYRot";
    public static final String RETURN_XROT = "AzathothImaginaryReturnXRot";
    /**
     * Key of the list of serialized entities; the keys after it name the fields inside each entry
     * written by StoredEntity.toTag.
     */
    private static final String STORED_ENTITIES = "AzathothImaginaryStoredEntities";
    private static final String ENTITY_UUID = "EntityUUID";
    private static final String ENTITY_TYPE = "EntityType";
    private static final String ENTITY_DATA = "EntityData";
    private static final String ENTITY_X = "EntityX";
    private static final String ENTITY_Y = "EntityY";
    private static final String ENTITY_Z = "EntityZ";
    private static final String ENTITY_YROT = "EntityYRot";
    private static final String ENTITY_XROT = "EntityXRot";

    private ImaginarySpaceSessionHelper() {
    }

    /**
     * Either condition alone counts, so an entity standing in any imaginary-space level is treated
     * as in session even when the flag is false.
     */
    public static boolean isInSession(LivingEntity entity, ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(ACTIVE) || NightmareDimensions.isImaginarySpace(entity.level());
    }

    /**
     * The return point is captured before any teleport so it records where the player stood,
     * nearby entities are pulled while the search box is still around the player, and stored
     * entities are respawned before the player arrives.
     */
    public static void enter(ServerPlayer player, ManasSkillInstance instance, boolean pullNearby) {
        MinecraftServer server = player.getServer();
        // A null server means no server-side context, so nothing is written or moved.
        if (server == null) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        storeReturn(tag, player);
        tag.putBoolean(ACTIVE, true);
        instance.markDirty();
        // The space is looked up or created per player UUID.
        ServerLevel space = ImaginarySpaceDimensionService.getOrCreate(server, player.getUUID());
        if (pullNearby) {
            pullEntities(player, space);
        }
        restoreStoredEntities(player, instance, space);
        // The player always lands at the dimension service's spawn coordinates, not at a copy of
        // their previous position.
        teleport(player, space, ImaginarySpaceDimensionService.spawnX(), ImaginarySpaceDimensionService.spawnY(), ImaginarySpaceDimensionService.spawnZ());
        playEnter(player);
    }

    /**
     * Entities are taken out before persistEntities runs, so its scan of the whole space no longer
     * sees them and they are not stored. The active flag is cleared even when the return teleport
     * fails, so isInSession can still be true while the player remains in the space.
     */
    public static void exit(ServerPlayer player, ManasSkillInstance instance, boolean takeNearby) {
        CompoundTag tag = instance.getOrCreateTag();
        ServerLevel current = player.serverLevel();
        if (takeNearby && NightmareDimensions.isImaginarySpace(current)) {
            // Taken entities keep their own x, y, z, so they appear at those coordinates in the
            // return level rather than beside the player's stored point.
            pullEntities(player, resolveReturnLevel(player, tag));
        }
        if (NightmareDimensions.isImaginarySpace(current)) {
            persistEntities(player, instance, current);
        }
        if (!teleportFromStored(player, tag)) {
            player.sendSystemMessage(Component.translatable("trnightmare.azathoth.imaginary_space.return_failed"));
        }
        tag.putBoolean(ACTIVE, false);
        instance.markDirty();
        playEnter(player);
    }

    /**
     * Acts only when the target is in an imaginary space owned by this owner; a target the blade
     * helper can return is left to it, otherwise the target goes to the owner's stored return
     * point.
     */
    public static void ejectTarget(ServerPlayer owner, LivingEntity target, ManasSkillInstance instance) {
        if (!NightmareDimensions.isImaginarySpace(target.level())) {
            return;
        }
        UUID spaceOwner = NightmareDimensions.ownerFromImaginarySpace(target.level());
        if (spaceOwner != null && spaceOwner.equals(owner.getUUID())) {
            if (ImaginaryBladeHelper.tryReturnFromBanish(target)) {
                return;
            }
            CompoundTag tag = instance.getOrCreateTag();
            if (teleportFromStored(target, tag)) {
                // The entry is dropped only after a successful teleport; otherwise the next enter
                // could respawn a second copy, because the UUID check in restoreStoredEntities
                // looks only inside the space.
                removeStoredEntity(instance, target.getUUID());
            }
            return;
        }
    }

    /**
     * The box is the owner's bounding box grown by 6 blocks on every side; everything alive inside
     * it except the owner moves, other players included, and each keeps its coordinates.
     */
    private static void pullEntities(ServerPlayer owner, ServerLevel destination) {
        AABB box = owner.getBoundingBox().inflate(6.0);
        List<LivingEntity> nearby = owner.level().getEntitiesOfClass(
                LivingEntity.class,
                box,
                e -> e != owner && e.isAlive()
        );
        for (LivingEntity other : nearby) {
            Vec3 pos = other.position();
            teleport(other, destination, pos.x, pos.y, pos.z);
        }
    }

    /**
     * Rotation is taken from the entity itself, so only position and dimension change.
     */
    public static void teleportEntity(LivingEntity entity, ServerLevel level, double x, double y, double z) {
        SpawnPointHelper.teleportToAcrossDimensions(entity, level.dimension(), x, y, z, entity.getYRot(), entity.getXRot());
    }

    private static void teleport(LivingEntity entity, ServerLevel level, double x, double y, double z) {
        teleportEntity(entity, level, x, y, z);
    }

    /**
     * Entries that fail to parse are skipped silently. The stored list is left in the tag here; it
     * is replaced only when persistEntities runs on the next exit.
     */
    private static void restoreStoredEntities(ServerPlayer owner, ManasSkillInstance instance, ServerLevel space) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(STORED_ENTITIES, Tag.TAG_LIST)) {
            return;
        }
        // Asking for compound elements means a list of another element type reads as empty.
        ListTag storedEntities = tag.getList(STORED_ENTITIES, Tag.TAG_COMPOUND);
        if (storedEntities.isEmpty()) {
            return;
        }
        List<StoredEntity> entries = new ArrayList<>();
        for (int i = 0; i < storedEntities.size(); i++) {
            CompoundTag entryTag = storedEntities.getCompound(i);
            StoredEntity entry = StoredEntity.fromTag(entryTag);
            if (entry != null) {
                entries.add(entry);
            }
        }
        for (StoredEntity entry : entries) {
            // An entity with the same UUID already in the space is not spawned again, since a
            // respawned entity reloads its saved UUID.
            if (space.getEntity(entry.entityUuid()) != null) {
                continue;
            }
            Entity entity = entry.spawn(space);
            if (entity != null) {
                space.addFreshEntity(entity);
            }
        }
    }

    /**
     * Scans the entire level, not just around the owner, and replaces the stored list wholesale,
     * so earlier entries not present in the space now are gone.
     */
    private static void persistEntities(ServerPlayer owner, ManasSkillInstance instance, ServerLevel space) {
        CompoundTag tag = instance.getOrCreateTag();
        ListTag storedEntities = new ListTag();
        List<LivingEntity> entities = space.getEntitiesOfClass(
                LivingEntity.class,
                AABB.INFINITE,
                e -> e != null && e.isAlive() && !(e instanceof ServerPlayer)
        );
        for (LivingEntity entity : entities) {
            if (entity.getUUID().equals(owner.getUUID())) {
                continue;
            }
            storedEntities.add(StoredEntity.fromEntity(entity).toTag());
            // Each entity is saved before it is discarded, so it exists only as tag data until the
            // next restore.
            entity.discard();
        }
        tag.put(STORED_ENTITIES, storedEntities);
        instance.markDirty();
    }

    /**
     * Rebuilds the list keeping every entry whose UUID differs; entries with no UUID key are kept
     * unchanged.
     */
    private static void removeStoredEntity(ManasSkillInstance instance, UUID entityUuid) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(STORED_ENTITIES, Tag.TAG_LIST)) {
            return;
        }
        ListTag storedEntities = tag.getList(STORED_ENTITIES, Tag.TAG_COMPOUND);
        ListTag updated = new ListTag();
        for (int i = 0; i < storedEntities.size(); i++) {
            CompoundTag entryTag = storedEntities.getCompound(i);
            if (!entryTag.contains(ENTITY_UUID)) {
                updated.add(entryTag);
                continue;
            }
            UUID storedUuid = UUID.fromString(entryTag.getString(ENTITY_UUID));
            if (storedUuid.equals(entityUuid)) {
                continue;
            }
            updated.add(entryTag);
        }
        tag.put(STORED_ENTITIES, updated);
        instance.markDirty();
    }

    private static void storeReturn(CompoundTag tag, LivingEntity entity) {
        // The dimension is stored as its resource-location string, such as "minecraft:overworld".
        tag.putString(RETURN_DIM, entity.level().dimension().location().toString());
        tag.putDouble(RETURN_X, entity.getX());
        tag.putDouble(RETURN_Y, entity.getY());
        tag.putDouble(RETURN_Z, entity.getZ());
        tag.putFloat(RETURN_YROT, entity.getYRot());
        tag.putFloat(RETURN_XROT, entity.getXRot());
    }

    /**
     * Falls back to the overworld when no dimension is stored or the stored one is not loaded, so
     * taken entities always have a destination.
     */
    private static ServerLevel resolveReturnLevel(ServerPlayer player, CompoundTag tag) {
        if (!tag.contains(RETURN_DIM)) {
            return player.server.overworld();
        }
        ResourceLocation dimId = ResourceLocation.parse(tag.getString(RETURN_DIM));
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, dimId);
        ServerLevel level = player.server.getLevel(key);
        return level != null ? level : player.server.overworld();
    }

    /**
     * Returns false without moving the entity when there is no server, no stored dimension, or the
     * stored level is not loaded; unlike resolveReturnLevel there is no overworld fallback. The
     * coordinates and rotation are read without checks because storeReturn writes them together
     * with the dimension.
     */
    private static boolean teleportFromStored(LivingEntity entity, CompoundTag tag) {
        if (!(entity.level().getServer() instanceof MinecraftServer server) || !tag.contains(RETURN_DIM)) {
            return false;
        }
        ResourceLocation dimId = ResourceLocation.parse(tag.getString(RETURN_DIM));
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, dimId);
        ServerLevel level = server.getLevel(key);
        if (level == null) {
            return false;
        }
        SpawnPointHelper.teleportToAcrossDimensions(
                entity,
                key,
                tag.getDouble(RETURN_X),
                tag.getDouble(RETURN_Y),
                tag.getDouble(RETURN_Z),
                tag.getFloat(RETURN_YROT),
                tag.getFloat(RETURN_XROT)
        );
        return true;
    }

    /**
     * Both enter and exit call this after teleporting, so the sound plays at the player's arrival
     * position.
     */
    private static void playEnter(LivingEntity entity) {
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_SPLIT.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Returns an empty list outside an imaginary space; otherwise every living entity other than
     * the owner inside the bounding box grown by range blocks.
     */
    public static List<LivingEntity> nearbyInSpace(ServerPlayer owner, double range) {
        if (!NightmareDimensions.isImaginarySpace(owner.level())) {
            return List.of();
        }
        return owner.level().getEntitiesOfClass(
                LivingEntity.class,
                owner.getBoundingBox().inflate(range),
                e -> e != owner && e.isAlive()
        );
    }

    /**
     * Delegates to the library's targeting lookup for the living entity the player aims at within
     * range.
     */
    public static LivingEntity rayTarget(ServerPlayer player, double range) {
        return ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, player, range, 0.2, false);
    }

    /**
     * Snapshot of one living entity as type id, full saved data, position and rotation,
     * convertible to and from a list entry.
     */
    private record StoredEntity(UUID entityUuid, String entityType, CompoundTag entityData, double x, double y, double z, float yRot, float xRot) {
        private static StoredEntity fromEntity(LivingEntity entity) {
            ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            CompoundTag data = new CompoundTag();
            // The saved data includes the entity's UUID, which load later restores on the
            // respawned copy.
            entity.saveWithoutId(data);
            return new StoredEntity(
                    entity.getUUID(),
                    typeId != null ? typeId.toString() : "",
                    data,
                    entity.getX(),
                    entity.getY(),
                    entity.getZ(),
                    entity.getYRot(),
                    entity.getXRot()
            );
        }

        private static StoredEntity fromTag(CompoundTag tag) {
            // Returns null when any required key is missing or the stored UUID string is
            // malformed, which makes UUID.fromString throw IllegalArgumentException.
            if (!tag.contains(ENTITY_UUID) || !tag.contains(ENTITY_TYPE) || !tag.contains(ENTITY_DATA)) {
                return null;
            }
            try {
                UUID entityUuid = UUID.fromString(tag.getString(ENTITY_UUID));
                return new StoredEntity(
                        entityUuid,
                        tag.getString(ENTITY_TYPE),
                        tag.getCompound(ENTITY_DATA),
                        tag.getDouble(ENTITY_X),
                        tag.getDouble(ENTITY_Y),
                        tag.getDouble(ENTITY_Z),
                        tag.getFloat(ENTITY_YROT),
                        tag.getFloat(ENTITY_XROT)
                );
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }

        private CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString(ENTITY_UUID, entityUuid.toString());
            tag.putString(ENTITY_TYPE, entityType);
            tag.put(ENTITY_DATA, entityData);
            tag.putDouble(ENTITY_X, x);
            tag.putDouble(ENTITY_Y, y);
            tag.putDouble(ENTITY_Z, z);
            tag.putFloat(ENTITY_YROT, yRot);
            tag.putFloat(ENTITY_XROT, xRot);
            return tag;
        }

        /**
         * Returns null for a blank type id or a failed creation; a non-null result still has to be
         * added to the level by the caller.
         */
        private Entity spawn(ServerLevel level) {
            if (entityType.isBlank()) {
                return null;
            }
            ResourceLocation typeId = ResourceLocation.parse(entityType);
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(typeId);
            if (type == null) {
                return null;
            }
            Entity entity = type.create(level, null, BlockPos.containing(x, y, z), MobSpawnType.COMMAND, true, false);
            if (entity == null) {
                return null;
            }
            // Loading after creation lets the saved data overwrite the defaults, and moveTo then
            // reapplies the stored position and rotation.
            entity.load(entityData);
            entity.moveTo(x, y, z, yRot, xRot);
            if (entity instanceof Mob mob) {
                // Marking mobs persistent keeps restored mobs from despawning in the space.
                mob.setPersistenceRequired();
            }
            return entity;
        }
    }
}
