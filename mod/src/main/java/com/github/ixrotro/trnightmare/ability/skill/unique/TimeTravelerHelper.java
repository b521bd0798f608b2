/*
 * Static helpers that keep all Time Traveler state in the CompoundTag handed to them or in the
 * skill instance's own tag. The save-point group writes position, dimension, current and max MP/AP
 * plus a ready flag. On a rewind, the caller combines ensureResourceSnapshot, healRewindVitality,
 * applyMaxPenalty and restoreSavepoint. The Reverse Fate group works in pairs: captureReverseFate
 * stores a list of per-entity snapshots and sets a pending flag. restoreReverseFate then replays
 * every entry through applyEntitySnapshot and findLivingEntity, and clears both keys. A separate
 * counter records how often any mode has fired.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.registry.NightmareSounds;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.DigitalNatureHelper;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shared helpers for Time Traveler's three modes.
 *
 * <p>Resource storage is split by concern:
 * - Save point: MP/AP + Max MP/AP + XYZ + dimension, used by Time Leap (death rewind).
 * - Reverse Fate snapshot: list of nearby living entities captured on the first
 *   Reverse Fate press, used to teleport-back and restore them on the next press.
 *
 * <p>All state is stored on the skill-instance NBT.
 */
public final class TimeTravelerHelper {

    /**
     * Only static members are used, so the private constructor keeps instances from being created.
     */
    private TimeTravelerHelper() {}

    // ------------------------------------------------------------------
    // Activation count
    // ------------------------------------------------------------------

    public static void incrementActivationCount(ManasSkillInstance instance) {
        // A missing key reads as 0, so the first call stores 1 and each later call adds one.
        // markDirty flags the instance as changed after the tag write.
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(TAG_ACTIVATION_COUNT, tag.getInt(TAG_ACTIVATION_COUNT) + 1);
        instance.markDirty();
    }

    public static int getActivationCount(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(TAG_ACTIVATION_COUNT);
    }

    // ------------------------------------------------------------------
    // Save point (Time Leap)
    // ------------------------------------------------------------------

    public static final String TAG_SAVE_READY = "TimeLeapSaveReady";
    /**
     * Keys shared by writeManualSavepoint and ensureResourceSnapshot (writers) and by
     * applyMaxPenalty and restoreSavepoint (readers). Writer and reader must use the same strings
     * or the reader gets 0.0 or an empty string.
     */
    public static final String TAG_SAVE_MP = "TimeLeapSaveMP";
    public static final String TAG_SAVE_AP = "TimeLeapSaveAP";
    public static final String TAG_SAVE_MAX_MP = "TimeLeapSaveMaxMP";
    public static final String TAG_SAVE_MAX_AP = "TimeLeapSaveMaxAP";
    public static final String TAG_SAVE_X = "TimeLeapSaveX";
    public static final String TAG_SAVE_Y = "TimeLeapSaveY";
    public static final String TAG_SAVE_Z = "TimeLeapSaveZ";
    public static final String TAG_SAVE_DIM = "TimeLeapSaveDim";

    /**
     * Pending is true between a capture press and the following restore press. The snapshot key
     * holds a list of compounds, one per captured entity.
     */
    public static final String TAG_REVERSE_PENDING = "ReverseFatePending";
    public static final String TAG_REVERSE_SNAPSHOT = "ReverseFateSnapshot";
    public static final String TAG_ACTIVATION_COUNT = "TimeTravelerActivationCount";

    /** Writes the full save point from the given player into the skill tag. */
    public static void writeManualSavepoint(ServerPlayer player, CompoundTag tag) {
        // Overwrites every save-point key on each call, so only the latest save survives. The
        // dimension is stored as its resource-location string and parsed back by restoreSavepoint.
        // Max values come from getAttributeValue, which is the total including modifiers.
        Vec3 pos = player.position();
        tag.putBoolean(TAG_SAVE_READY, true);
        tag.putDouble(TAG_SAVE_X, pos.x);
        tag.putDouble(TAG_SAVE_Y, pos.y);
        tag.putDouble(TAG_SAVE_Z, pos.z);
        tag.putString(TAG_SAVE_DIM, player.level().dimension().location().toString());
        tag.putDouble(TAG_SAVE_MP, TensuraPlayerCapability.getMagicule(player));
        tag.putDouble(TAG_SAVE_AP, TensuraPlayerCapability.getAura(player));
        tag.putDouble(TAG_SAVE_MAX_MP, player.getAttributeValue(TensuraAttributes.MAX_MAGICULE));
        tag.putDouble(TAG_SAVE_MAX_AP, player.getAttributeValue(TensuraAttributes.MAX_AURA));
    }

    public static boolean hasSavepoint(CompoundTag tag) {
        // An absent flag reads as false, so a fresh tag has no save point until the first write.
        return tag.getBoolean(TAG_SAVE_READY);
    }

    /**
     * Returns true when the holder has Yog-Sothoth fully learned, its instance has a
     * save point and its mode-5 cooldown has expired; the death is then left to
     * Yog-Sothoth instead of Time Leap.
     */
    public static boolean yogSothothClaimsTimeLeapDeath(LivingEntity entity) {
        // Non-players and holders without the ultimate fully learned fall through to Time Leap. A
        // missing instance also yields false through orElse.
        if (!(entity instanceof Player player)) return false;
        if (!SkillUtils.hasSkillFully(player, UltimateSkills.YOG_SOTHOTH.get())) return false;

        return SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.YOG_SOTHOTH.get())
                .map(inst -> hasSavepoint(inst.getOrCreateTag())
                        && !inst.onCoolDown(MAGICULE_CREDIT_MODE))
                .orElse(false);
    }

    public static void clearDeathPoint(CompoundTag tag) {
        // Only the ready flag is reset; coordinates and resource values stay in the tag, so
        // ensureResourceSnapshot still sees the MP key afterwards.
        tag.putBoolean(TAG_SAVE_READY, false);
    }

    /**
     * Cooldown mode index checked on the ultimate's instance in yogSothothClaimsTimeLeapDeath, not
     * on Time Traveler's own modes.
     */
    private static final int MAGICULE_CREDIT_MODE = 5;

    public static void ensureResourceSnapshot(ServerPlayer player, CompoundTag tag) {
        // Leaves an existing snapshot untouched. When no MP key exists yet, it records the present
        // values, because applyMaxPenalty reads missing keys as 0.0 and would otherwise cap MP, AP
        // and their maxima down to zero.
        if (tag.contains(TAG_SAVE_MP)) return;
        tag.putDouble(TAG_SAVE_MP, TensuraPlayerCapability.getMagicule(player));
        tag.putDouble(TAG_SAVE_AP, TensuraPlayerCapability.getAura(player));
        tag.putDouble(TAG_SAVE_MAX_MP, player.getAttributeValue(TensuraAttributes.MAX_MAGICULE));
        tag.putDouble(TAG_SAVE_MAX_AP, player.getAttributeValue(TensuraAttributes.MAX_AURA));
    }

    /** Caps Max MP/AP and current MP/AP at the values stored in the save point. */
    public static void applyMaxPenalty(ServerPlayer player, CompoundTag tag) {
        AttributeInstance maxMp = player.getAttribute(TensuraAttributes.MAX_MAGICULE);
        AttributeInstance maxAp = player.getAttribute(TensuraAttributes.MAX_AURA);
        if (maxMp != null) {
            // Only lowers, never raises: a base of 1200 with a saved max of 1000 becomes 1000,
            // while a base of 800 stays 800. A null attribute instance skips that cap.
            maxMp.setBaseValue(Math.min(maxMp.getBaseValue(), tag.getDouble(TAG_SAVE_MAX_MP)));
        }
        if (maxAp != null) {
            maxAp.setBaseValue(Math.min(maxAp.getBaseValue(), tag.getDouble(TAG_SAVE_MAX_AP)));
        }
        // Current MP/AP get the same min rule, so resources gained after the save are dropped and
        // lower current values are kept.
        TensuraPlayerCapability.setMagicule(player,
                Math.min(TensuraPlayerCapability.getMagicule(player), tag.getDouble(TAG_SAVE_MP)));
        TensuraPlayerCapability.setAura(player,
                Math.min(TensuraPlayerCapability.getAura(player), tag.getDouble(TAG_SAVE_AP)));
    }

    /** Resets the player to the saved location and dimension. */
    public static void restoreSavepoint(ServerPlayer player, CompoundTag tag) {
        // BlockPos.containing floors each coordinate, and the +0.5 then centres X and Z on the
        // block. A saved point of (10.7, 64.3, -3.2) lands at (10.5, 64, -2.5).
        BlockPos pos = BlockPos.containing(
                tag.getDouble(TAG_SAVE_X),
                tag.getDouble(TAG_SAVE_Y),
                tag.getDouble(TAG_SAVE_Z));
        ResourceKey<Level> dim = ResourceKey.create(
                Registries.DIMENSION, ResourceLocation.parse(tag.getString(TAG_SAVE_DIM)));
        // getLevel returns null for a dimension the server does not have. In that case the player
        // is not moved at all, while the caller's heal and caps still apply.
        if (!player.level().dimension().equals(dim)) {
            ServerLevel target = player.getServer().getLevel(dim);
            if (target != null) {
                // Cross-dimension rewind goes through LegacySkillHelper.
                LegacySkillHelper.moveAcrossDimensionTo(player,
                        pos.getX() + 0.5, (double) pos.getY(), pos.getZ() + 0.5,
                        player.getYRot(), player.getXRot(), target);
            }
        } else {
            // Same-dimension rewinds use a plain teleport with the block-centred coordinates.
            player.teleportTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        }
    }

    public static void healRewindVitality(Player player, double hpFraction, double shpFraction) {
        if (player instanceof ServerPlayer sp) {
            // Health becomes a fraction of max health with a floor of 1: a max of 20 and a
            // fraction of 0.5 give 10, and a fraction of 0 gives 1. Health is only set when the
            // player is a ServerPlayer.
            sp.setHealth(Math.max(1.0f, sp.getMaxHealth() * (float) hpFraction));
        }
        // Spiritual health is raised by maxShp times shpFraction and clamped to the maximum. With
        // a max of 100, a current value of 95 and a fraction of 0.1, the sum is 105, so the result
        // is 100.
        double maxShp = player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        TensuraEPCapability.setSpiritualHealth(player,
                Math.min(maxShp, TensuraEPCapability.getSpiritualHealth(player) + maxShp * shpFraction));
    }

    public static void playReturnSound(ServerPlayer player) {
        player.playNotifySound(NightmareSounds.RETURN_BY_DEATH.get(),
                SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    // ------------------------------------------------------------------
    // Reverse Fate snapshot (whole-pool, indiscriminate)
    // ------------------------------------------------------------------

    /**
     * Captures every alive, non-digital living entity within {@code radius} of {@code user}
     * into the skill tag. The user itself is not included.
     */
    public static void captureReverseFate(ServerPlayer user, CompoundTag tag, double radius) {
        // inflate grows the bounding box by radius on every side, so the capture area is a box,
        // and its corners reach farther than radius from the user.
        AABB box = user.getBoundingBox().inflate(radius);
        ListTag snapshots = new ListTag();
        for (LivingEntity target : user.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && e != user)) {
            // Digitally natured entities are left out of the list entirely, so a later restore
            // never touches them.
            if (DigitalNatureHelper.isDigitallyNatured(target)) continue;
            snapshots.add(writeEntitySnapshot(target));
        }
        // Replaces any earlier list under the same key and marks the capture as pending. The chat
        // message carries the number of entities captured.
        tag.put(TAG_REVERSE_SNAPSHOT, snapshots);
        tag.putBoolean(TAG_REVERSE_PENDING, true);
        user.sendSystemMessage(
                Component.translatable("trnightmare.skill.time_traveler.reverse_fate.saved",
                        snapshots.size())
                        .withStyle(ChatFormatting.AQUA));
    }

    /** Restores the captured snapshot list, moving entities back and resetting their saved health and resources. */
    public static int restoreReverseFate(ServerPlayer user, CompoundTag tag) {
        // A missing key yields an empty list, so a restore with no capture moves nobody and
        // returns 0.
        ListTag snapshots = tag.getList(TAG_REVERSE_SNAPSHOT, Tag.TAG_COMPOUND);
        int restored = 0;
        for (int i = 0; i < snapshots.size(); i++) {
            CompoundTag snap = snapshots.getCompound(i);
            // Entries whose entity cannot be found, or whose saved dimension does not exist,
            // return false and are not counted.
            if (applyEntitySnapshot(user.serverLevel(), snap)) restored++;
        }
        // The list is removed and the flag cleared even when nothing was restored, so the next
        // press starts a fresh capture.
        tag.remove(TAG_REVERSE_SNAPSHOT);
        tag.putBoolean(TAG_REVERSE_PENDING, false);
        user.sendSystemMessage(
                Component.translatable("trnightmare.skill.time_traveler.reverse_fate.restored",
                        restored).withStyle(ChatFormatting.AQUA));
        return restored;
    }

    public static boolean isReverseFatePending(CompoundTag tag) {
        return tag.getBoolean(TAG_REVERSE_PENDING);
    }

    private static CompoundTag writeEntitySnapshot(LivingEntity entity) {
        CompoundTag snap = new CompoundTag();
        // These key names must match those read back in applyEntitySnapshot.
        snap.putUUID("Id", entity.getUUID());
        snap.putFloat("Health", entity.getHealth());
        snap.putDouble("SHP", TensuraEPCapability.getSpiritualHealth(entity));
        Vec3 pos = entity.position();
        snap.putDouble("X", pos.x);
        snap.putDouble("Y", pos.y);
        snap.putDouble("Z", pos.z);
        snap.putString("Dim", entity.level().dimension().location().toString());
        // MP and AP are read from the entity's existence storage, which covers non-player entities
        // as well as players.
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        snap.putDouble("MP", existence.getMagicule());
        snap.putDouble("AP", existence.getAura());
        return snap;
    }

    private static boolean applyEntitySnapshot(ServerLevel level, CompoundTag snap) {
        // Dead or unfound entities are skipped and count as not restored.
        Optional<LivingEntity> found = findLivingEntity(level, snap.getUUID("Id"));
        if (found.isEmpty()) return false;
        LivingEntity entity = found.get();

        ResourceKey<Level> dim = ResourceKey.create(
                Registries.DIMENSION, ResourceLocation.parse(snap.getString("Dim")));
        // When the entity has changed dimension since capture, players go through
        // LegacySkillHelper and other entities through changeDimension. A missing target dimension
        // aborts this entry before anything is changed.
        if (!entity.level().dimension().equals(dim)) {
            ServerLevel target = level.getServer().getLevel(dim);
            if (target == null) return false;
            if (entity instanceof ServerPlayer sp) {
                LegacySkillHelper.moveAcrossDimensionTo(sp,
                        snap.getDouble("X"), snap.getDouble("Y"), snap.getDouble("Z"),
                        sp.getYRot(), sp.getXRot(), target);
            } else {
                // changeDimension hands back the entity in the new level. The reference is swapped
                // so that health and resources are written to that entity. When the result is null
                // or not living, the old reference is kept.
                Entity moved = entity.changeDimension(new DimensionTransition(target,
                        new Vec3(snap.getDouble("X"), snap.getDouble("Y"), snap.getDouble("Z")),
                        entity.getDeltaMovement(), entity.getYRot(), entity.getXRot(),
                        DimensionTransition.DO_NOTHING));
                if (moved instanceof LivingEntity living) entity = living;
            }
        } else {
            // Unlike restoreSavepoint, the saved coordinates are used exactly, with no block
            // centring.
            entity.teleportTo(snap.getDouble("X"), snap.getDouble("Y"), snap.getDouble("Z"));
        }
        // The saved health is set as it was, so it can lower health as well as raise it.
        entity.setHealth(snap.getFloat("Health"));
        TensuraEPCapability.setSpiritualHealth(entity, snap.getDouble("SHP"));
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMagicule(snap.getDouble("MP"));
        existence.setAura(snap.getDouble("AP"));
        // The existence storage is marked dirty after MP and AP are both written.
        existence.markDirty();
        return true;
    }

    private static Optional<LivingEntity> findLivingEntity(ServerLevel level, UUID id) {
        // Tries the given level first, then every server level, which lets an entity that has
        // changed dimension still be found by its UUID.
        Entity entity = level.getEntity(id);
        if (entity instanceof LivingEntity living && living.isAlive()) {
            return Optional.of(living);
        }
        // The loop also revisits the first level, which can only repeat the earlier miss.
        for (ServerLevel world : level.getServer().getAllLevels()) {
            entity = world.getEntity(id);
            if (entity instanceof LivingEntity candidate && candidate.isAlive()) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }
}
