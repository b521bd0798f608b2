package com.github.ixrotro.trnightmare.compat;

import com.github.ixrotro.trnightmare.ability.skill.unique.WitchsGluttonyHelper;

import dev.shadowako.nightmareutils.service.ownership.OwnershipExtensionService;
import dev.shadowako.nightmareutils.service.ownership.OwnershipTreeService;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Shared ownership helpers combining the permanent/effective ownership services with Tensura's
 * subordinate concept.
 *
 * <p>Reach for these before copy-pasting an "isSubordinate", "findNearbyOwner", or similar
 * ownership helper into a skill class.
 */
public final class OwnershipCompatHelper {

    private OwnershipCompatHelper() {
    }

    /** Every permanent owner of {@code entity}. */
    public static List<UUID> permanentOwners(LivingEntity entity) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // Unlike hasPermanentOwner, this method has no null guard on entity.
        return OwnershipExtensionService.getPermanentOwners(existence, entity.getUUID());
    }

    /**
     * True if {@code ownerUuid} is among the permanent owners of {@code entity}. Returns false for
     * any null input.
     */
    public static boolean hasPermanentOwner(LivingEntity entity, UUID ownerUuid) {
        if (entity == null || ownerUuid == null) {
            return false;
        }
        return permanentOwners(entity).contains(ownerUuid);
    }

    /** True if {@code ownerUuid} qualifies as an effective owner of {@code target}. */
    public static boolean isEffectiveOwner(UUID ownerUuid, LivingEntity target) {
        return OwnershipExtensionService.isEffectiveOwner(ownerUuid, target);
    }

    /**
     * True if {@code owner} is an effective owner of {@code subordinate}, or Tensura considers
     * {@code subordinate} a subordinate of {@code owner}. False for null input or the same entity.
     */
    public static boolean isSubordinate(LivingEntity owner, LivingEntity subordinate) {
        // An entity is never its own subordinate, even if an ownership source would say so.
        if (owner == null || subordinate == null || owner == subordinate) {
            return false;
        }
        // The effective-ownership graph is asked first. Tensura's check only runs when that answer
        // is false.
        return isEffectiveOwner(owner.getUUID(), subordinate)
                || SubordinateHelper.isSubordinate(owner, subordinate); // Tensura's own subordinate check
    }

    /** True if {@code entity} has ANY owner — Tensura's ownable OR the effective ownership graph. */
    public static boolean hasAnyOwner(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        // A tame-style owner UUID settles the question without walking the ownership tree.
        if (entity instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null) {
            return true;
        }
        return !OwnershipTreeService.collectEffectiveOwners(entity).isEmpty();
    }

    /**
     * True if {@code ownerUuid} is among the effective owners of {@code leaf} (and is not
     * {@code leaf} itself).
     */
    public static boolean hasPermanentOwnershipChain(ServerLevel level, UUID ownerUuid, LivingEntity leaf) {
        // The leaf's own UUID is rejected even if the tree lists it among its owners.
        if (leaf == null || ownerUuid == null || leaf.getUUID().equals(ownerUuid)) {
            return false;
        }
        Set<UUID> effective = OwnershipTreeService.collectEffectiveOwners(leaf);
        return effective.contains(ownerUuid);
    }

    @Nullable
    public static LivingEntity resolveLiving(Level level, UUID uuid) {
        // The level lookup comes first, so a loaded entity in this level wins over the player
        // list.
        if (level instanceof ServerLevel serverLevel) {
            Entity direct = serverLevel.getEntity(uuid);
            if (direct instanceof LivingEntity living) {
                return living;
            }
        }
        // A client level has no server, so on the client an entity missing from the level resolves
        // to null.
        if (level.getServer() != null) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(uuid);
            if (player != null) {
                return player;
            }
        }
        return null;
    }

    /**
     * Searches {@code subordinate}'s effective owners for a live, non-forgotten one within
     * {@code range} blocks that passes {@code ownerSkillActive}, falling back to Tensura's subordinate
     * owner. Returns the owner, or {@code null}.
     */
    @Nullable
    public static LivingEntity findNearbyOwnerWithToggle(
            LivingEntity subordinate,
            double range,
            Predicate<LivingEntity> ownerSkillActive) {
        // Owners are resolved only on the server. Client calls always return null.
        if (subordinate == null || subordinate.level().isClientSide()) {
            return null;
        }
        // Squared distances avoid a square root. Example: a range of 16 compares against 256.
        double rangeSq = range * range;
        // The first qualifying owner in collection order is returned, not the nearest one.
        for (UUID ownerId : OwnershipTreeService.collectEffectiveOwners(subordinate)) {
            LivingEntity owner = resolveLiving(subordinate.level(), ownerId);
            // The predicate is tested before distance, so it also runs for owners that turn out to
            // be out of range.
            if (owner == null || owner == subordinate || WitchsGluttonyHelper.isForgotten(owner) || !ownerSkillActive.test(owner)) {
                continue;
            }
            if (owner.distanceToSqr(subordinate) <= rangeSq) {
                return owner;
            }
        }
        // Tensura subordinate-owner fallback.
        LivingEntity legacy = SubordinateHelper.getSubordinateOwner(subordinate);
        // Unlike the loop, this fallback does not check the forgotten state.
        if (legacy != null
                && legacy != subordinate
                && ownerSkillActive.test(legacy)
                && legacy.distanceToSqr(subordinate) <= rangeSq) {
            return legacy;
        }
        return null;
    }

    /** True when {@code attacker} is a living entity other than {@code victim} that owns {@code victim}. */
    public static boolean isEffectiveOwnerAttacker(LivingEntity victim, @Nullable Entity attacker) {
        return attacker instanceof LivingEntity living && living != victim && isSubordinate(living, victim);
    }

    /**
     * Resolves the strongest live, non-forgotten effective owner of {@code subordinate}, ranked by
     * Max EP with earlier collection winning ties. Falls back to Tensura's subordinate owner unless
     * that one is forgotten.
     */
    @Nullable
    public static LivingEntity resolveStrongestEffectiveOwner(LivingEntity subordinate) {
        if (subordinate == null || subordinate.level().isClientSide()) {
            return null;
        }
        LivingEntity strongest = null;
        // Starting below zero lets an owner with 0 Max EP still be chosen. The strict > keeps the
        // earlier owner on ties.
        double bestEp = -1.0;
        for (UUID ownerId : OwnershipTreeService.collectEffectiveOwners(subordinate)) {
            LivingEntity owner = resolveLiving(subordinate.level(), ownerId);
            if (owner == null || owner == subordinate || WitchsGluttonyHelper.isForgotten(owner)) {
                continue;
            }
            double ep = EnergyHelper.getMaxEP(owner);
            if (ep > bestEp) {
                bestEp = ep;
                strongest = owner;
            }
        }
        if (strongest != null) {
            return strongest;
        }
        // Tensura subordinate-owner fallback.
        LivingEntity fallback = SubordinateHelper.getSubordinateOwner(subordinate);
        // The fallback is used only when no effective owner qualified. It skips the self and range
        // checks, but a forgotten fallback still yields null.
        return WitchsGluttonyHelper.isForgotten(fallback) ? null : fallback;
    }

    /**
     * Returns {@code releasingOwnerUuid} if it is still a permanent owner of {@code target}, else the
     * permanent owner recorded in the target's Existence data. Null for a null target.
     */
    @Nullable
    public static java.util.UUID resolveResetOwner(LivingEntity target, @Nullable java.util.UUID releasingOwnerUuid) {
        if (target == null) {
            return null;
        }
        // The releasing owner wins only while it is still a permanent owner. Otherwise the stored
        // owner is returned without comparing it to the releasing one.
        if (releasingOwnerUuid != null && hasPermanentOwner(target, releasingOwnerUuid)) {
            return releasingOwnerUuid;
        }
        io.github.manasmods.tensura.storage.ep.IExistence meta =
                io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(target);
        return meta.getPermanentOwner();
    }
}
