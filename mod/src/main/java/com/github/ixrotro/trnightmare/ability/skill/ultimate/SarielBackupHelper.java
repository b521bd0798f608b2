/*
 * Keeps a single backup clone per skill instance, tracked by UUID in the instance's NBT tag, and
 * lets its owner create it, swap into it, return from it, or delete it with one key press.
 * handleBackupPress picks the action from the tag state and the sneak key. While the user occupies
 * the backup, a clone left behind serves as the return body, and the original position is stored
 * in the tag. onDeath revives a dying owner at the backup, or at the return body while inside the
 * backup, and copies health, inventory and effects across. The private helpers read and write the
 * same tag keys, so every change ends with markDirty.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.race.api.SpawnPointHelper;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public final class SarielBackupHelper {
    /**
     * Tag keys in the skill instance's NBT; BACKUP_KEY holds the backup clone's UUID and
     * BACKUP_ACTIVE_KEY marks that the owner currently occupies the backup.
     */
    private static final String BACKUP_KEY = "SarielBackup";
    private static final String BACKUP_ACTIVE_KEY = "SarielBackupActive";
    private static final String RETURN_DIM_KEY = "SarielBackupReturnDim";
    private static final String RETURN_X_KEY = "SarielBackupReturnX";
    private static final String RETURN_Y_KEY = "SarielBackupReturnY";
    private static final String RETURN_Z_KEY = "SarielBackupReturnZ";
    private static final String RETURN_YROT_KEY = "SarielBackupReturnYRot";
    private static final String RETURN_XROT_KEY = "SarielBackupReturnXRot";
    /**
     * UUID of the clone left at the return position while the owner occupies the backup.
     */
    private static final String RETURN_BODY_KEY = "TK_SarielReturnBody";
    /**
     * Copy of the backup UUID set by onDeath while inside the backup, written back to BACKUP_KEY
     * after the death is handled.
     */
    private static final String STORED_BACKUP_KEY = "TK_SarielStoredBackup";

    private SarielBackupHelper() {
    }

    /**
     * Returns true when a backup was created, entered or left, and false when nothing changed or
     * the state was only cleared; server side only.
     */
    public static boolean handleBackupPress(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return false;
        }

        CompoundTag tag = instance.getOrCreateTag();
        double maxMp = EnergyHelper.getMaxMagicule(entity);
        // Read once up front, so the later branches see the state from before this press even
        // after the tag changes.
        boolean currentlyInBackup = tag.getBoolean(BACKUP_ACTIVE_KEY);
        if (currentlyInBackup) {
            CloneEntity body = findBackup(level.getServer(), tag, RETURN_BODY_KEY);
            if (body == null) {
                entity.sendSystemMessage(Component.literal("Sariel: return body unavailable. Backup state preserved."));
                return false;
            }
            // Sneaking inside the backup first goes back to the stored position and restores the
            // return body's inventory; if that trip fails, the press stops and the whole backup
            // state is kept.
            if (entity.isShiftKeyDown() && !teleportToStoredReturnPosition(entity, tag)) {
                return false;
            }
        } else if (!entity.isShiftKeyDown() && tag.hasUUID(BACKUP_KEY)
                && findBackup(level.getServer(), tag, BACKUP_KEY) == null) {
            // Outside the backup, a recorded but unloaded backup blocks the press, so the code
            // below can't treat it as missing and overwrite it with a new one.
            entity.sendSystemMessage(Component.literal(
                    "Sariel: backup is not loaded. Return to its location before using it."));
            return false;
        }
        // Sneaking removes the backup and any stored return body.
        if (entity.isShiftKeyDown() && (tag.hasUUID(BACKUP_KEY) || hasStoredReturnPosition(tag))) {
            CloneEntity backup = findBackup(level.getServer(), tag);
            if (backup != null) {
                backup.remove();
            }
            CloneEntity body = findBackup(level.getServer(), tag, RETURN_BODY_KEY);
            if (body != null) {
                body.remove();
            }
            clearBackupState(tag);
            instance.markDirty();
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.mode.unyielding.backup_remove").withStyle(ChatFormatting.RED), true);
            }
            return false;
        }
        if (!tag.hasUUID(BACKUP_KEY)) {
            // Creation needs a quarter of maximum magicule; with 1000 max the check is against
            // 250.
            if (EnergyHelper.isOutOfEnergy(entity, 0.0D, maxMp * 0.25D)) {
                return false;
            }
            // The position is stored before spawning so the tag always pairs the backup with the
            // spot where it was made.
            storeReturnPosition(tag, entity);
            // Spawned without copying equipment, and the active flag is forced false so that no
            // return body is recorded for it.
            spawnStoredBackup(instance, entity, false);
            tag.putBoolean(BACKUP_ACTIVE_KEY, false);
            instance.setCoolDown(10, 0);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_SPLIT.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            instance.markDirty();
            return true;
        }

        // This overload also calls loadChunkHandler on the clone it finds, keeping the backup's
        // chunk handled.
        CloneEntity backup = findBackup(level.getServer(), tag);
        if (backup == null) {
            // The backup is gone while the owner occupies it: go back to the stored position and
            // drop all state.
            if (currentlyInBackup && teleportToStoredReturnPosition(entity, tag)) {
                clearBackupState(tag);
                instance.markDirty();
                return true;
            }
            // Otherwise the stale UUID and return data are wiped and a fresh backup is made here,
            // with the same quarter-magicule check as a first creation.
            tag.remove(BACKUP_KEY);
            tag.putBoolean(BACKUP_ACTIVE_KEY, false);
            clearReturnPosition(tag);
            instance.markDirty();
            if (EnergyHelper.isOutOfEnergy(entity, 0.0D, maxMp * 0.25D)) {
                return false;
            }
            storeReturnPosition(tag, entity);
            spawnStoredBackup(instance, entity, false);
            instance.setCoolDown(10, 0);
            return true;
        }
        if (!backup.isAlive()) {
            tag.remove(BACKUP_KEY);
            tag.putBoolean(BACKUP_ACTIVE_KEY, false);
            clearReturnPosition(tag);
            instance.markDirty();
            return false;
        }

        instance.setCoolDown(10, 0);
        // A second press while inside the backup returns the owner; the return data is cleared
        // whether or not the teleport succeeded.
        if (currentlyInBackup) {
            if (teleportToStoredReturnPosition(entity, tag)) {
                tag.putBoolean(BACKUP_ACTIVE_KEY, false);
                clearReturnPosition(tag);
                instance.markDirty();
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.BUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
                return true;
            }
            tag.putBoolean(BACKUP_ACTIVE_KEY, false);
            clearReturnPosition(tag);
            instance.markDirty();
            return false;
        }

        // Leave a decoy body at the current position and move into the backup.
        storeReturnPosition(tag, entity);
        // The flag must be set before createDecoyClone, which records an equipped clone as the
        // return body only while this flag is true.
        tag.putBoolean(BACKUP_ACTIVE_KEY, true);

        // The decoy takes the owner's inventory, effects and burn time, so the body left behind
        // matches the owner as it was.
        CloneEntity decoy = createDecoyClone(instance, entity, true);
        CloneEntity.copyStatusEffect(entity, decoy, CloneEntity.CopySkill.INTRINSIC, true);
        decoy.setRemainingFireTicks(entity.getRemainingFireTicks());
        // Only after the decoy exists does the owner move to the backup and take on its inventory
        // or equipment, effects, rotation and health.
        SpawnPointHelper.teleportToAcrossDimensions(entity, backup.level().dimension(), backup.getX(), backup.getY(), backup.getZ(), backup.getYRot(), backup.getXRot());
        if (entity instanceof Player player) {
            backup.copyInventoryOntoOwner(player, true);
        } else {
            backup.copyEquipmentsOntoOwner(entity, true);
        }
        // Effects are cleared first so that afterwards the owner carries only the backup's
        // effects.
        entity.removeAllEffects();
        CloneEntity.copyStatusEffect(backup, entity, CloneEntity.CopySkill.INTRINSIC, false);
        CloneEntity.copyRotation(backup, entity);
        CloneEntity.copyEffects(backup, entity);
        entity.setHealth(backup.getHealth());
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_SPLIT.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        instance.markDirty();
        return true;
    }

    /**
     * Returns true to let the death go ahead: when the entity is alive, is a clone, is on the
     * client, or has no backup. Returns false after a revival.
     */
    public static boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        if (entity.isAlive() || entity instanceof CloneEntity) {
            return true;
        }
        if (!(entity.level() instanceof ServerLevel level)) {
            return true;
        }

        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.hasUUID(BACKUP_KEY)) {
            return true;
        }

        // While inside the backup, the return body serves as the revive target.
        boolean currentlyInBackup = tag.getBoolean(BACKUP_ACTIVE_KEY);
        CloneEntity backup;
        // Inside the backup the return body is the revive target, and the backup UUID is saved
        // under STORED_BACKUP_KEY so it survives the cleanup below.
        if (currentlyInBackup) {
            backup = findBackup(level.getServer(), tag, RETURN_BODY_KEY);
            if (backup != null && tag.hasUUID(BACKUP_KEY)) {
                tag.putUUID(STORED_BACKUP_KEY, tag.getUUID(BACKUP_KEY));
            }
        } else {
            backup = findBackup(level.getServer(), tag);
        }
        // No living target: the death goes ahead. The backup UUID is restored from the stored
        // copy, and it is removed only when the owner was not inside the backup.
        if (backup == null || !backup.isAlive()) {
            tag.remove(RETURN_BODY_KEY);
            tag.remove(BACKUP_ACTIVE_KEY);
            if (tag.hasUUID(STORED_BACKUP_KEY)) {
                tag.putUUID(BACKUP_KEY, tag.getUUID(STORED_BACKUP_KEY));
                tag.remove(STORED_BACKUP_KEY);
            } else if (!currentlyInBackup) {
                tag.remove(BACKUP_KEY);
            }
            instance.markDirty();
            return true;
        }

        // 60 ticks of damage immunity, three seconds at 20 ticks per second, after the revival.
        entity.invulnerableTime = 60;
        entity.setHealth(backup.getHealth());
        entity.setRemainingFireTicks(backup.getRemainingFireTicks());
        TensuraStorages.resetEffect(entity);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double shpMax = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        // Spiritual health is raised to at least half its maximum; with max 200 and current 40 it
        // becomes 100.
        if (existence.getSpiritualHealth() < shpMax * 0.5D) {
            existence.setSpiritualHealth(shpMax * 0.5D);
        }
        existence.markDirty();
        boolean keepInv = level.getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY);

        // Without keepInventory, a throwaway clone holding the owner's items or equipment dies
        // with the same damage source and is removed before the owner moves.
        if (!keepInv) {
            CloneEntity dropBody = createDecoyClone(instance, entity, false);
            if (entity instanceof Player player) {
                dropBody.copyInventory(player);
            } else {
                dropBody.copyEquipments(entity);
            }
            dropBody.die(source);
            dropBody.remove();
        }

        SpawnPointHelper.teleportToAcrossDimensions(entity, backup.level().dimension(),
                backup.getX(), backup.getY(), backup.getZ(), backup.getYRot(), backup.getXRot());

        if (entity instanceof Player player) {
            // With keepInventory, the owner's items are snapshotted, the target's inventory is
            // loaded, and the kept items are added back, with any that don't fit dropped at the
            // player.
            if (keepInv) {
                ArrayList<ItemStack> kept = new ArrayList<>();
                for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                    kept.add(player.getInventory().getItem(i).copy());
                }
                player.getInventory().clearContent();
                backup.copyInventoryOntoOwner(player, true);
                for (ItemStack item : kept) {
                    if (!item.isEmpty() && !player.getInventory().add(item)) {
                        player.drop(item, false);
                    }
                }
                player.inventoryMenu.broadcastChanges();
            } else {
                backup.copyInventoryOntoOwner(player, true);
            }
        } else {
            backup.copyEquipmentsOntoOwner(entity, true);
        }
        CloneEntity.copyStatusEffect(backup, entity, CloneEntity.CopySkill.INTRINSIC, true);
        CloneEntity.copyEffects(backup, entity);
        // The revive target is used up; its UUID is removed from the tag just below.
        backup.discard();

        tag.remove(RETURN_BODY_KEY);
        tag.remove(BACKUP_ACTIVE_KEY);
        // Inside the backup the saved UUID goes back to BACKUP_KEY, so the backup outlives a death
        // in the occupied body; outside it, the used-up backup is forgotten.
        if (tag.hasUUID(STORED_BACKUP_KEY)) {
            tag.putUUID(BACKUP_KEY, tag.getUUID(STORED_BACKUP_KEY));
            tag.remove(STORED_BACKUP_KEY);
        } else if (!currentlyInBackup) {
            tag.remove(BACKUP_KEY);
        }
        instance.markDirty();
        return false;
    }

    /**
     * Dimension is stored as its resource-location string and parsed back by
     * teleportToStoredReturnPosition.
     */
    private static void storeReturnPosition(CompoundTag tag, LivingEntity entity) {
        tag.putString(RETURN_DIM_KEY, entity.level().dimension().location().toString());
        tag.putDouble(RETURN_X_KEY, entity.getX());
        tag.putDouble(RETURN_Y_KEY, entity.getY());
        tag.putDouble(RETURN_Z_KEY, entity.getZ());
        tag.putFloat(RETURN_YROT_KEY, entity.getYRot());
        tag.putFloat(RETURN_XROT_KEY, entity.getXRot());
    }

    private static void clearReturnPosition(CompoundTag tag) {
        tag.remove(RETURN_DIM_KEY);
        tag.remove(RETURN_X_KEY);
        tag.remove(RETURN_Y_KEY);
        tag.remove(RETURN_Z_KEY);
        tag.remove(RETURN_YROT_KEY);
        tag.remove(RETURN_XROT_KEY);
    }

    /**
     * True only when all six return-position keys exist; a partial set counts as no position.
     */
    private static boolean hasStoredReturnPosition(CompoundTag tag) {
        return tag.contains(RETURN_DIM_KEY)
                && tag.contains(RETURN_X_KEY)
                && tag.contains(RETURN_Y_KEY)
                && tag.contains(RETURN_Z_KEY)
                && tag.contains(RETURN_YROT_KEY)
                && tag.contains(RETURN_XROT_KEY);
    }

    /**
     * Returns false without moving when the position is incomplete or the dimension string does
     * not parse. Once the teleport runs it returns true, even when no return body is found.
     */
    private static boolean teleportToStoredReturnPosition(LivingEntity entity, CompoundTag tag) {
        if (!hasStoredReturnPosition(tag)) {
            return false;
        }
        ResourceLocation dimensionId = ResourceLocation.tryParse(tag.getString(RETURN_DIM_KEY));
        if (dimensionId == null) {
            return false;
        }
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, dimensionId);
        SpawnPointHelper.teleportToAcrossDimensions(entity, dimension,
                tag.getDouble(RETURN_X_KEY), tag.getDouble(RETURN_Y_KEY), tag.getDouble(RETURN_Z_KEY),
                tag.getFloat(RETURN_YROT_KEY), tag.getFloat(RETURN_XROT_KEY));
        // With a return body present, its inventory or equipment replaces the owner's and the body
        // is discarded.
        CloneEntity body = findBackup(entity.getServer(), tag, RETURN_BODY_KEY);
        if (body == null) {
            return true;
        }
        if (entity instanceof Player player) {
            ArrayList<ItemStack> current = new ArrayList<>();
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                current.add(player.getInventory().getItem(i).copy());
            }
            // Without sneaking, the carried inventory is stashed on the backup instead of merged back.
            CloneEntity backup = findBackup(entity.getServer(), tag, BACKUP_KEY);
            // Without sneaking, the carried items are stashed on the backup instead of merged
            // back.
            boolean stash = backup != null && !entity.isShiftKeyDown();
            if (stash) {
                backup.copyInventory(player);
                // Each backup slot is replaced with a copy so that it holds its own stack.
                for (int i = 0; i < backup.inventory.getContainerSize(); i++) {
                    backup.inventory.setItem(i, backup.inventory.getItem(i).copy());
                }
            }
            // The snapshot in current was taken before clearing, so the merge below can still add
            // the carried items.
            player.getInventory().clearContent();
            body.copyInventoryOntoOwner(player, true);
            // When merging, the carried items are added on top of the return body's inventory, and
            // any that don't fit are dropped.
            if (!stash) {
                for (ItemStack item : current) {
                    if (!item.isEmpty() && !player.getInventory().add(item)) {
                        player.drop(item, false);
                    }
                }
            }
            player.inventoryMenu.broadcastChanges();
        } else {
            body.copyEquipmentsOntoOwner(entity, true);
        }
        body.discard();
        tag.remove(RETURN_BODY_KEY);
        return true;
    }

    /**
     * Removes every key this class writes, including the stored backup copy.
     */
    private static void clearBackupState(CompoundTag tag) {
        tag.remove(BACKUP_KEY);
        tag.remove(BACKUP_ACTIVE_KEY);
        tag.remove(RETURN_BODY_KEY);
        tag.remove(STORED_BACKUP_KEY);
        clearReturnPosition(tag);
    }

    /**
     * Looks up the backup by BACKUP_KEY and, when found, calls loadChunkHandler on it.
     */
    private static CloneEntity findBackup(MinecraftServer server, CompoundTag tag) {
        CloneEntity clone = findBackup(server, tag, BACKUP_KEY);
        if (clone != null) {
            clone.loadChunkHandler();
        }
        return clone;
    }

    /**
     * Searches every loaded level for the UUID under key; returns null for a null server, a
     * missing key, or an entity that is not a living CloneEntity.
     */
    private static CloneEntity findBackup(MinecraftServer server, CompoundTag tag, String key) {
        if (server == null || !tag.hasUUID(key)) {
            return null;
        }
        UUID id = tag.getUUID(key);
        for (ServerLevel world : server.getAllLevels()) {
            Entity entity = world.getEntity(id);
            if (entity instanceof CloneEntity clone && clone.isAlive()) {
                return clone;
            }
        }
        return null;
    }

    /**
     * Creates the clone, then records its UUID as the backup, replacing any earlier value.
     */
    private static CloneEntity spawnStoredBackup(ManasSkillInstance instance, LivingEntity entity, boolean copyEquipment) {
        CloneEntity clone = createDecoyClone(instance, entity, copyEquipment);
        instance.getOrCreateTag().putUUID(BACKUP_KEY, clone.getUUID());
        instance.markDirty();
        return clone;
    }

    /**
     * Builds a static, chunk-loading clone at the owner's position with the owner's health, stats,
     * effects and energy, and adds it to the level.
     */
    private static CloneEntity createDecoyClone(ManasSkillInstance instance, LivingEntity entity, boolean copyEquipment) {
        Level level = entity.level();
        CloneEntity clone = new CloneEntity(HumanEntityTypes.CLONE.get(), level);
        if (entity instanceof Player player) {
            clone.tame(player);
        }
        clone.setSkill(instance);
        clone.setStatic(true);
        clone.setChunkLoader(true);
        clone.setHealth(entity.getHealth());
        if (copyEquipment) {
            if (entity instanceof Player player) {
                clone.copyInventory(player);
            } else {
                clone.copyEquipments(entity);
            }
            // Each slot is replaced with a copy so that the clone holds its own stacks.
            for (int i = 0; i < clone.inventory.getContainerSize(); i++) {
                clone.inventory.setItem(i, clone.inventory.getItem(i).copy());
            }
            // An equipped clone made while inside the backup becomes the new return body.
            CompoundTag tag = instance.getOrCreateTag();
            // While the backup is occupied, an equipped clone becomes the new return body and any
            // earlier return body is discarded.
            if (tag.getBoolean(BACKUP_ACTIVE_KEY)) {
                if (entity.getServer() != null) {
                    CloneEntity previousBody = findBackup(entity.getServer(), tag, RETURN_BODY_KEY);
                    if (previousBody != null && previousBody != clone) {
                        previousBody.discard();
                        previousBody.remove();
                    }
                }
                tag.putUUID(RETURN_BODY_KEY, clone.getUUID());
                instance.markDirty();
            }
        }
        CloneEntity.copyStatusEffect(entity, clone, CloneEntity.CopySkill.INTRINSIC, false);
        clone.copyStatsAndSkills(entity, CloneEntity.CopySkill.NONE, true);
        CloneEntity.copyEffects(entity, clone);
        double ownerEp = TensuraEPCapability.getEP(entity);
        // Maximum magicule is set to the smaller of current EP and maximum EP; with EP 5000 and
        // max EP 4000 the clone gets 4000.
        double capEp = Math.min(ownerEp, EnergyHelper.getMaxEP(entity));
        IExistence ownerExistence = TensuraStorages.getExistenceFrom(entity);
        IExistence cloneExistence = TensuraStorages.getExistenceFrom(clone);
        cloneExistence.setSpiritualHealth(ownerExistence.getSpiritualHealth());
        cloneExistence.setEP(ownerExistence.getEP());
        cloneExistence.setAura(ownerExistence.getAura());
        cloneExistence.setMagicule(ownerExistence.getMagicule());
        EnergyHelper.setMaxMagicule(clone, capEp);
        EnergyHelper.setMaxAura(clone, EnergyHelper.getMaxAura(entity));
        TensuraEPCapability.sync(clone);
        cloneExistence.markDirty();

        clone.setPos(entity.position());
        clone.loadChunkHandler();
        CloneEntity.copyRotation(entity, clone);
        // Position, chunk handler and rotation are set before the entity joins the level.
        level.addFreshEntity(clone);
        return clone;
    }
}
