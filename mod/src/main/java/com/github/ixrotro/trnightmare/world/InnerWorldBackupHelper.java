/*
 * Moves a server player between their current position and a per-player inner world dimension as a
 * two-way skill toggle. Session state lives in the skill instance's tag: an active flag, the
 * backup clone's UUID, and the stored return dimension, position and rotation. On entry the return
 * spot is recorded, a stripped clone is spawned at the player's body with its chunk force-loaded,
 * and the player is teleported to the fixed inner world spawn. A later activation, or the clone's
 * death, sends the player back to the clone, or to the stored spot when the clone cannot be used,
 * then removes the clone, releases forced chunks and clears the session.
 */
package com.github.ixrotro.trnightmare.world;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.race.api.SpawnPointHelper;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Inner World.
 *
 * Activate outside the inner world: leave a skin-identical clone as backup at the body,
 * teleport the player into their inner world dimension at its spawn point.
 *
 * Activate inside the inner world: return to the clone position and despawn the clone.
 */
public final class InnerWorldBackupHelper {
    /**
     * Keys in the skill instance tag; the six return keys are written together by
     * storeReturnPosition and removed together by clearReturnPosition.
     */
    public static final String BACKUP_KEY = "InnerWorldBackup";
    public static final String ACTIVE_KEY = "InnerWorldActive";
    public static final String RETURN_DIM = "InnerWorldReturnDim";
    public static final String RETURN_X = "InnerWorldReturnX";
    public static final String RETURN_Y = "InnerWorldReturnY";
    public static final String RETURN_Z = "InnerWorldReturnZ";
    public static final String RETURN_YROT = "InnerWorldReturnYRot";
    public static final String RETURN_XROT = "InnerWorldReturnXRot";
    /** UUID of the Inner World owner; stored on the clone for death recovery. */
    public static final String OWNER_KEY = "InnerWorldOwner";

    /**
     * Entering needs at least 90% of max health and of max magicule; with 40 max health the player
     * needs 36 or more.
     */
    private static final double HP_MIN_RATIO = 0.90;
    private static final double MP_MIN_RATIO = 0.90;

    private InnerWorldBackupHelper() {
    }

    /**
     * Only the entering direction is gated. Each failing check shows a player the reason as an
     * action-bar message, which is what the true flag on displayClientMessage selects.
     */
    public static boolean canActivate(LivingEntity entity, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // Returning from the inner world should never be blocked by resource checks.
        if (NightmareDimensions.isInnerWorld(entity.level()) || tag.getBoolean(ACTIVE_KEY)) {
            return true;
        }
        float maxHp = entity.getMaxHealth();
        if (entity.getHealth() < maxHp * HP_MIN_RATIO) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.skill.inner_world.require_hp")
                        .withStyle(ChatFormatting.RED), true);
            }
            return false;
        }
        // Magicule is compared against the computed maximum: 95 of 100 passes, 89 of 100 fails.
        double maxMp = EnergyHelper.getMaxMagicule(entity);
        double mp = TensuraStorages.getExistenceFrom(entity).getMagicule();
        if (mp < maxMp * MP_MIN_RATIO) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.skill.inner_world.require_mp")
                        .withStyle(ChatFormatting.RED), true);
            }
            return false;
        }
        return true;
    }

    /**
     * Chooses the direction from both the current dimension and the session flag. A player outside
     * the inner world whose session is still marked active takes the return path instead of
     * entering again.
     */
    public static void handleActivation(ManasSkillInstance instance, LivingEntity entity) {
        // Does nothing on the client or for non-player entities, since spawning and
        // cross-dimension teleport need server objects.
        if (!(entity instanceof ServerPlayer serverPlayer) || !(entity.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        var server = serverLevel.getServer();
        if (server == null) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        boolean sessionActive = tag.getBoolean(ACTIVE_KEY);
        boolean inInnerWorld = NightmareDimensions.isInnerWorld(entity.level());

        if (!inInnerWorld && !sessionActive) {
            enterInnerWorld(instance, serverPlayer, server, tag);
        } else {
            // backup may be null; returnFromInnerWorld then falls back to the stored return
            // position.
            CloneEntity backup = resolveBackup(server, tag);
            returnFromInnerWorld(server, instance, serverPlayer, backup, tag);
        }
    }

    /**
     * Per-tick upkeep while a session is active: the backup is looked up again each tick and its
     * chunk kept forced while the player is away.
     */
    public static void tick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(ACTIVE_KEY)) {
            return;
        }
        if (!(entity.level().getServer() instanceof net.minecraft.server.MinecraftServer server)) {
            return;
        }
        CloneEntity backup = resolveBackup(server, tag);
        if (backup != null) {
            keepBackupLoaded(backup);
        }
    }

    /**
     * Backup died during an Inner World session: return the player to the dead clone's position
     * and despawn the clone.
     */
    public static void onBackupDeath(ManasSkillInstance instance, CloneEntity backup) {
        // Ignores clones not bound to this exact skill instance, since this is an identity
        // comparison.
        if (instance == null || backup.getSkill() != instance) {
            return;
        }
        ServerPlayer player = resolveOwner(backup);
        // With no reachable owner, or an owner already outside the inner world, the clone is just
        // removed and the session closed without any teleport.
        if (player == null) {
            clearBackup(instance, backup);
            return;
        }
        if (!NightmareDimensions.isInnerWorld(player.level())) {
            clearBackup(instance, backup);
            return;
        }

        keepBackupLoaded(backup);
        CompoundTag tag = instance.getOrCreateTag();
        // Position and rotation are read before clearBackup removes the clone.
        ResourceKey<Level> backupDim = backup.level().dimension();
        double bx = backup.getX();
        double by = backup.getY();
        double bz = backup.getZ();
        float yRot = backup.getYRot();
        float xRot = backup.getXRot();

        // The flag is cleared before the teleport, so the player's next activation outside the
        // inner world enters again.
        tag.putBoolean(ACTIVE_KEY, false);
        instance.markDirty();
        teleportToReturn(player, backupDim, bx, by, bz, yRot, xRot);
        clearBackup(instance, backup);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                TensuraSoundEvents.BUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /** Mirrors the owner's rotation onto the backup and keeps its chunk loaded. */
    public static void onCloneTick(CloneEntity clone, LivingEntity owner) {
        // Copies the owner's yaw and pitch each call and sets yRotO to the same yaw, so the clone
        // shows no interpolated turn; body and head follow that yaw. The % 360 keeps angles inside
        // (-360, 360): a yaw of 450 becomes 90.
        clone.setYRot(owner.getYRot());
        clone.yRotO = clone.getYRot();
        clone.setYRot(clone.getYRot() % 360.0F);
        clone.setXRot(owner.getXRot() % 360.0F);
        clone.yBodyRot = clone.getYRot();
        clone.yHeadRot = clone.yBodyRot;
        keepBackupLoaded(clone);
    }

    /**
     * The return position is stored and the clone is spawned before the teleport, because both
     * read the player's current level and position.
     */
    private static void enterInnerWorld(ManasSkillInstance instance, ServerPlayer player,
                                        net.minecraft.server.MinecraftServer server, CompoundTag tag) {
        storeReturnPosition(tag, player);
        CloneEntity backup = spawnSkinBackup(instance, player);
        tag.putUUID(BACKUP_KEY, backup.getUUID());
        tag.putBoolean(ACTIVE_KEY, true);
        instance.markDirty();

        keepBackupLoaded(backup);
        // Creates the owner's inner world level on first use; the player arrives at the fixed
        // spawn keeping their current rotation.
        ServerLevel target = InnerWorldDimensionService.getOrCreate(server, player.getUUID());
        SpawnPointHelper.teleportToAcrossDimensions(player, target.dimension(),
                InnerWorldDimensionService.spawnX(),
                InnerWorldDimensionService.spawnY(),
                InnerWorldDimensionService.spawnZ(),
                player.getYRot(), player.getXRot());

        // A null player argument makes the sound go to every nearby listener, the player included.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                TensuraSoundEvents.GENERIC_SPLIT.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private static void returnFromInnerWorld(net.minecraft.server.MinecraftServer server,
                                             ManasSkillInstance instance, ServerPlayer player,
                                             CloneEntity backup, CompoundTag tag) {
        // A live clone is the preferred destination. A dead or missing one falls back to the
        // stored return position, and teleported stays false only when neither works.
        boolean teleported = false;
        if (backup != null) {
            keepBackupLoaded(backup);
            if (backup.isAlive()) {
                // Moves the player to the clone's level and position, then removes the clone and
                // releases its current chunk.
                LegacySkillHelper.moveAcrossDimensionTo(player, backup);
                teleported = true;
                clearBackup(instance, backup);
            }
        }
        if (!teleported) {
            teleported = teleportFromStoredReturn(server, player, tag);
        }
        tag.remove(BACKUP_KEY);
        // Also un-forces the chunk at the stored return position. resolveBackup forces that chunk
        // while searching, and clearBackup only releases the clone's current chunk.
        if (tag.contains(RETURN_DIM)) {
            ServerLevel returnLevel = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse(tag.getString(RETURN_DIM))));
            if (returnLevel != null) {
                var chunkPos = new net.minecraft.world.level.ChunkPos(net.minecraft.core.BlockPos.containing(
                        tag.getDouble(RETURN_X), tag.getDouble(RETURN_Y), tag.getDouble(RETURN_Z)));
                returnLevel.setChunkForced(chunkPos.x, chunkPos.z, false);
            }
        }
        // Session state is cleared whether or not the teleport worked. A player still in the inner
        // world takes the return branch again next time, because that check uses the dimension.
        clearReturnPosition(tag);
        tag.putBoolean(ACTIVE_KEY, false);
        instance.markDirty();

        if (teleported) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    TensuraSoundEvents.GENERIC_SPLIT.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        } else if (player instanceof ServerPlayer sp) {
            sp.sendSystemMessage(Component.translatable("trnightmare.skill.inner_world.return_failed")
                    .withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Builds a static, chunk-loading clone tamed to the player, placed at the player's position
     * and rotation and copying stats but no skills. The owner UUID is also stored in persistent
     * data so resolveOwner can look the player up directly.
     */
    private static CloneEntity spawnSkinBackup(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.level();
        CloneEntity clone = new CloneEntity(HumanEntityTypes.CLONE.get(), level);
        if (entity instanceof Player player) {
            clone.tame(player);
            clone.getPersistentData().putUUID(OWNER_KEY, player.getUUID());
        }
        clone.setSkill(instance);
        clone.setStatic(true);
        clone.setChunkLoader(true);
        clone.setHealth(entity.getHealth());
        clone.copyStatsAndSkills(entity, CloneEntity.CopySkill.NONE, true);
        // Runs after copyStatsAndSkills, so the equipment clearing and energy floor apply on top
        // of whatever the copy set.
        stripShellClone(clone);
        clone.setPos(entity.getX(), entity.getY(), entity.getZ());
        clone.loadChunkHandler();
        CloneEntity.copyRotation(entity, clone);
        level.addFreshEntity(clone);
        keepBackupLoaded(clone);
        return clone;
    }

    /**
     * Backup is visual + chunk anchor only: equipment is removed and its energy is floored
     * to a minimal value.
     */
    private static void stripShellClone(CloneEntity clone) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            clone.setItemSlot(slot, ItemStack.EMPTY);
        }
        // Max and current magicule and aura, and living EP, all become 1; the capability is synced
        // and the storage marked dirty so the values take effect.
        final double minimalEp = 1.0D;
        EnergyHelper.setMaxMagicule(clone, minimalEp);
        EnergyHelper.setMaxAura(clone, minimalEp);
        IExistence ep = TensuraStorages.getExistenceFrom(clone);
        ep.setMagicule(minimalEp);
        ep.setAura(minimalEp);
        TensuraEPCapability.setLivingEP(clone, minimalEp);
        TensuraEPCapability.sync(clone);
        ep.markDirty();
    }

    /**
     * Dead clones are skipped. Forces the chunk at the clone's current position. Forced chunks are
     * released in clearBackup and when returning from the inner world.
     */
    private static void keepBackupLoaded(CloneEntity backup) {
        if (!backup.isAlive()) {
            return;
        }
        backup.setChunkLoader(true);
        backup.loadChunkHandler();
        if (backup.level() instanceof ServerLevel level) {
            var pos = backup.chunkPosition();
            level.setChunkForced(pos.x, pos.z, true);
        }
    }

    /**
     * Searches in three stages: all levels by UUID; then the stored return dimension, forcing the
     * return chunk and checking by UUID and within a 16-block box around the return point; then
     * all levels again. Any clone found gets its chunk forced. Returns null when no UUID is stored
     * or nothing matches.
     */
    private static CloneEntity resolveBackup(net.minecraft.server.MinecraftServer server, CompoundTag tag) {
        CloneEntity found = findBackupByUuid(server, tag);
        if (found != null) {
            return found;
        }
        if (!tag.hasUUID(BACKUP_KEY)) {
            return null;
        }
        java.util.UUID id = tag.getUUID(BACKUP_KEY);
        if (tag.contains(RETURN_DIM)) {
            ResourceLocation dimId = ResourceLocation.parse(tag.getString(RETURN_DIM));
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, dimId));
            if (level != null) {
                double x = tag.getDouble(RETURN_X);
                double y = tag.getDouble(RETURN_Y);
                double z = tag.getDouble(RETURN_Z);
                var chunkPos = new net.minecraft.world.level.ChunkPos(
                        net.minecraft.core.BlockPos.containing(x, y, z));
                // The clone was spawned at the stored return point, so that chunk is forced before
                // looking there.
                level.setChunkForced(chunkPos.x, chunkPos.z, true);
                Entity direct = level.getEntity(id);
                if (direct instanceof CloneEntity clone) {
                    keepBackupLoaded(clone);
                    return clone;
                }
                AABB box = new AABB(x - 8, y - 8, z - 8, x + 8, y + 8, z + 8);
                for (CloneEntity nearby : level.getEntitiesOfClass(CloneEntity.class, box)) {
                    if (nearby.getUUID().equals(id)) {
                        keepBackupLoaded(nearby);
                        return nearby;
                    }
                }
            }
        }
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof CloneEntity clone) {
                keepBackupLoaded(clone);
                return clone;
            }
        }
        return null;
    }

    /**
     * Returns the first CloneEntity in any level with the stored UUID; entities of other types
     * with that UUID are skipped.
     */
    private static CloneEntity findBackupByUuid(net.minecraft.server.MinecraftServer server, CompoundTag tag) {
        if (server == null || !tag.hasUUID(BACKUP_KEY)) {
            return null;
        }
        java.util.UUID id = tag.getUUID(BACKUP_KEY);
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof CloneEntity clone) {
                keepBackupLoaded(clone);
                return clone;
            }
        }
        return null;
    }

    /**
     * The dimension is stored as its resource location string and parsed back with
     * ResourceLocation.parse when read.
     */
    private static void storeReturnPosition(CompoundTag tag, ServerPlayer player) {
        tag.putString(RETURN_DIM, player.level().dimension().location().toString());
        tag.putDouble(RETURN_X, player.getX());
        tag.putDouble(RETURN_Y, player.getY());
        tag.putDouble(RETURN_Z, player.getZ());
        tag.putFloat(RETURN_YROT, player.getYRot());
        tag.putFloat(RETURN_XROT, player.getXRot());
    }

    private static void clearReturnPosition(CompoundTag tag) {
        tag.remove(RETURN_DIM);
        tag.remove(RETURN_X);
        tag.remove(RETURN_Y);
        tag.remove(RETURN_Z);
        tag.remove(RETURN_YROT);
        tag.remove(RETURN_XROT);
    }

    /**
     * Returns false without teleporting when no return dimension is stored or the server has no
     * level for it.
     */
    private static boolean teleportFromStoredReturn(net.minecraft.server.MinecraftServer server,
            ServerPlayer player, CompoundTag tag) {
        if (!tag.contains(RETURN_DIM)) {
            return false;
        }
        ResourceLocation dimId = ResourceLocation.parse(tag.getString(RETURN_DIM));
        ResourceKey<Level> dimKey = ResourceKey.create(Registries.DIMENSION, dimId);
        ServerLevel level = server.getLevel(dimKey);
        if (level == null) {
            return false;
        }
        teleportToReturn(player, dimKey, tag.getDouble(RETURN_X), tag.getDouble(RETURN_Y), tag.getDouble(RETURN_Z),
                tag.getFloat(RETURN_YROT), tag.getFloat(RETURN_XROT));
        return true;
    }

    private static void teleportToReturn(ServerPlayer player, ResourceKey<Level> dimension,
                                         double x, double y, double z, float yRot, float xRot) {
        SpawnPointHelper.teleportToAcrossDimensions(player, dimension, x, y, z, yRot, xRot);
    }

    /**
     * Tries the persistent owner UUID, then a live ServerPlayer owner, then the owner UUID, but
     * that last one only for the active backup recorded in its skill's tag. Returns null when none
     * of these finds an online player.
     */
    private static ServerPlayer resolveOwner(CloneEntity backup) {
        if (backup.level().getServer() == null) {
            return null;
        }
        if (backup.getPersistentData().hasUUID(OWNER_KEY)) {
            java.util.UUID ownerId = backup.getPersistentData().getUUID(OWNER_KEY);
            ServerPlayer player = backup.level().getServer().getPlayerList().getPlayer(ownerId);
            if (player != null) {
                return player;
            }
        }
        LivingEntity owner = backup.getOwner();
        if (owner instanceof ServerPlayer player && player.isAlive()) {
            return player;
        }
        ManasSkillInstance skill = backup.getSkill();
        if (skill == null) {
            return null;
        }
        // Rejects stale clones: the skill must have an active session whose stored backup UUID is
        // this clone's.
        if (!skill.getOrCreateTag().getBoolean(ACTIVE_KEY)
                || !skill.getOrCreateTag().hasUUID(BACKUP_KEY)
                || !skill.getOrCreateTag().getUUID(BACKUP_KEY).equals(backup.getUUID())) {
            return null;
        }
        return backup.level().getServer().getPlayerList().getPlayer(backup.getOwnerUUID());
    }

    /**
     * Closes the session, releases the chunk at the clone's current position and removes the
     * clone; the return-position keys are left as they are.
     */
    private static void clearBackup(ManasSkillInstance instance, CloneEntity backup) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(BACKUP_KEY);
        tag.putBoolean(ACTIVE_KEY, false);
        instance.markDirty();
        if (backup.level() instanceof ServerLevel level) {
            var pos = backup.chunkPosition();
            level.setChunkForced(pos.x, pos.z, false);
        }
        backup.remove();
    }
}
