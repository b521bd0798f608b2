/*
 * Hides a named manas ego by replacing its stored name with a placeholder, saving the original
 * name and the eraser's UUID in the ego's tag, and removing the skill tied to that name from the
 * target. eraseName starts an erasure. maintainNameErasure can be called repeatedly: it keeps the
 * skill forgotten until the eraser can no longer be found or is dead, then calls restoreName.
 * restoreName relearns the saved skill snapshot and reapplies the original name. restoreAllBy
 * undoes every erasure made by one eraser on entities found in the server's levels.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.ManasUtils;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public final class SecretiveManasHelper {
    public static final String TAG_NAME_ERASED = "trnightmareSecretiveNameErased";
    public static final String TAG_ORIGINAL_NAME = "trnightmareSecretiveOriginalName";
    public static final String TAG_ERASED_BY = "trnightmareSecretiveErasedBy";
    public static final String TAG_SKILL_SNAPSHOT = "trnightmareSecretiveSkillSnapshot";
    public static final String TAG_TEMPORARY_FORGET = "trnightmareSecretiveTemporaryForget";
    public static final String ERASED_NAME = "???";
    /**
     * Box spanning ±30,000,000 on X and Z and -2048 to 4096 on Y, so a single getEntitiesOfClass
     * query covers the whole usable area of a level.
     */
    private static final AABB LOADED_ENTITY_SEARCH = new AABB(-30_000_000D, -2048D, -30_000_000D, 30_000_000D, 4096D, 30_000_000D);

    private SecretiveManasHelper() {
    }

    /**
     * Picks the first ego that has a non-blank name, is not erased, and whose name resolves to a
     * manas skill for this target. A null target gives empty.
     */
    public static Optional<EgoInstance> findNamedManas(LivingEntity target) {
        if (target == null) {
            return Optional.empty();
        }
        return EgoAPI.getFrom(target).getEgos().stream()
                .filter(ego -> ego.hasName() && ego.getName() != null && !ego.getName().isBlank())
                .filter(ego -> !isNameErased(ego))
                .filter(ego -> ManasUtils.resolveNamedManasSkill(ego, target) != null)
                .findFirst();
    }

    /**
     * A null erasedBy matches any erased ego. Otherwise only an ego whose stored eraser UUID
     * equals it matches, so a missing or unreadable eraser UUID never matches a non-null id.
     */
    public static Optional<EgoInstance> findErasedManas(LivingEntity target, @Nullable UUID erasedBy) {
        if (target == null) {
            return Optional.empty();
        }
        return EgoAPI.getFrom(target).getEgos().stream()
                .filter(SecretiveManasHelper::isNameErased)
                .filter(ego -> erasedBy == null || erasedBy.equals(getErasedBy(ego)))
                .findFirst();
    }

    public static boolean eraseName(EgoInstance ego, LivingEntity target, LivingEntity eraser) {
        // An ego that is already erased is refused, so a second erase cannot overwrite the saved
        // original name with the placeholder.
        if (ego == null || target == null || eraser == null || isNameErased(ego) || !ego.hasName()) {
            return false;
        }
        String originalName = ego.getName();
        if (originalName == null || originalName.isBlank()) {
            return false;
        }

        // The original name is written before "name" is overwritten, because restoreName reads it
        // back from TAG_ORIGINAL_NAME.
        ego.getOrCreateTag().putBoolean(TAG_NAME_ERASED, true);
        ego.getOrCreateTag().putString(TAG_ORIGINAL_NAME, originalName);
        ego.getOrCreateTag().putString("name", ERASED_NAME);
        ego.getOrCreateTag().putUUID(TAG_ERASED_BY, eraser.getUUID());
        ego.markDirty();

        // This stores a snapshot of the learned skill in the ego tag before forgetting it, so
        // restoreName can relearn the same instance data.
        forgetNamedManasSkill(ego, target);
        TensuraSkillCompat.sync(target);
        return true;
    }

    /**
     * Returns true while the erasure stays in force. Returns false when the ego is not erased, or
     * when the eraser is gone and the name has just been restored.
     */
    public static boolean maintainNameErasure(EgoInstance ego, LivingEntity target) {
        if (!isNameErased(ego)) {
            return false;
        }
        if (shouldRestore(ego, target)) {
            restoreName(ego, target);
            return false;
        }
        forgetNamedManasSkill(ego, target);
        return true;
    }

    public static boolean restoreName(EgoInstance ego, LivingEntity target) {
        if (ego == null || target == null || !isNameErased(ego)) {
            return false;
        }

        // getString yields an empty string when the key is absent. The snapshot is copied here
        // because clearErasureTags removes it next.
        String originalName = ego.getOrCreateTag().getString(TAG_ORIGINAL_NAME);
        CompoundTag snapshot = ego.getOrCreateTag().contains(TAG_SKILL_SNAPSHOT)
                ? ego.getOrCreateTag().getCompound(TAG_SKILL_SNAPSHOT).copy()
                : null;

        // The tags are cleared even when the saved name is blank. In that case the ego is no
        // longer erased, no name or skill is reapplied, and the method returns false.
        clearErasureTags(ego);

        if (!originalName.isBlank()) {
            if (snapshot != null && !snapshot.isEmpty()) {
                ManasSkillInstance restored = ManasSkillInstance.fromNBT(snapshot);
                if (restored != null) {
                    // Drops the marker that forgetNamedManasSkill may have set, so the relearned
                    // instance does not carry it.
                    restored.getOrCreateTag().remove(TAG_TEMPORARY_FORGET);
                    SkillAPI.getSkillsFrom(target).learnSkill(restored);
                }
            }
            ego.getOrCreateTag().putString("name", originalName);
            ManasUtils.applyNamedManasSkill(ego, target, originalName);
        }

        ego.markDirty();
        TensuraSkillCompat.sync(target);
        return !originalName.isBlank();
    }

    /**
     * For each entity the query returns, only the first ego erased by this eraser is restored.
     */
    public static void restoreAllBy(LivingEntity eraser) {
        if (eraser == null || eraser.level().getServer() == null) {
            return;
        }

        UUID eraserId = eraser.getUUID();
        MinecraftServer server = eraser.level().getServer();
        for (ServerLevel level : server.getAllLevels()) {
            List<LivingEntity> candidates = level.getEntitiesOfClass(
                    LivingEntity.class,
                    LOADED_ENTITY_SEARCH
            );
            for (LivingEntity candidate : candidates) {
                findErasedManas(candidate, eraserId)
                        .ifPresent(ego -> restoreName(ego, candidate));
            }
        }
    }

    public static boolean isNameErased(EgoInstance ego) {
        // getBoolean returns false when the key is missing, so only an explicitly set flag counts
        // as erased.
        return ego != null && ego.getTag() != null && ego.getTag().getBoolean(TAG_NAME_ERASED);
    }

    @Nullable
    public static String getStoredOriginalName(EgoInstance ego) {
        if (ego == null || ego.getTag() == null || !ego.getTag().contains(TAG_ORIGINAL_NAME)) {
            return null;
        }
        String originalName = ego.getTag().getString(TAG_ORIGINAL_NAME);
        return originalName.isBlank() ? null : originalName;
    }

    /**
     * Called on every maintain tick. If the skill is not learned, it returns before the snapshot,
     * so an earlier snapshot stays intact.
     */
    private static void forgetNamedManasSkill(EgoInstance ego, LivingEntity target) {
        ManasSkill namedSkill = ManasUtils.resolveNamedManasSkill(ego, target);
        if (namedSkill == null) {
            return;
        }

        Optional<ManasSkillInstance> learned = SkillAPI.getSkillsFrom(target).getSkill(namedSkill);
        if (learned.isEmpty()) {
            return;
        }

        ManasSkillInstance existing = learned.get();
        ego.getOrCreateTag().put(TAG_SKILL_SNAPSHOT, existing.toNBT().copy());
        // The snapshot above is taken before this marker is set. Only SecretiveManasSkill
        // instances receive the marker.
        if (existing.getSkill() instanceof SecretiveManasSkill) {
            existing.getOrCreateTag().putBoolean(TAG_TEMPORARY_FORGET, true);
        }
        SkillAPI.getSkillsFrom(target).forgetSkill(namedSkill);
    }

    /**
     * Never restores when there is no server. An erasure with no readable eraser UUID is restored
     * at once.
     */
    private static boolean shouldRestore(EgoInstance ego, LivingEntity target) {
        if (target == null || target.level().getServer() == null) {
            return false;
        }
        UUID eraserId = getErasedBy(ego);
        if (eraserId == null) {
            return true;
        }
        LivingEntity eraser = findLivingEntity(target.level().getServer(), eraserId);
        return eraser == null || !eraser.isAlive();
    }

    private static void clearErasureTags(EgoInstance ego) {
        ego.getOrCreateTag().remove(TAG_NAME_ERASED);
        ego.getOrCreateTag().remove(TAG_ORIGINAL_NAME);
        ego.getOrCreateTag().remove(TAG_ERASED_BY);
        ego.getOrCreateTag().remove(TAG_SKILL_SNAPSHOT);
    }

    @Nullable
    private static UUID getErasedBy(EgoInstance ego) {
        if (ego == null || ego.getTag() == null || !ego.getTag().contains(TAG_ERASED_BY)) {
            return null;
        }
        // Any failure while reading the UUID becomes null, which makes shouldRestore treat the
        // erasure as having no eraser.
        try {
            return ego.getTag().getUUID(TAG_ERASED_BY);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Nullable
    private static LivingEntity findLivingEntity(MinecraftServer server, UUID targetId) {
        // Online players are found through the player list first. Other entities are found by
        // scanning each level in turn and taking the first match.
        ServerPlayer player = server.getPlayerList().getPlayer(targetId);
        if (player != null) {
            return player;
        }

        for (ServerLevel level : server.getAllLevels()) {
            List<LivingEntity> matches = level.getEntitiesOfClass(
                    LivingEntity.class,
                    LOADED_ENTITY_SEARCH,
                    living -> targetId.equals(living.getUUID())
            );
            if (!matches.isEmpty()) {
                return matches.get(0);
            }
        }
        return null;
    }
}
