/*
 * Spawns dragon clone entities for a player and later finds, discards or recalls them. spawnClone
 * creates the clone from the type's clone entity type and records the summoner UUID and a resolved
 * spawn EP in the clone's persistent data. It then names the clone, finalizes the spawn and adds
 * it to the world. Trial clones target their owner, while other clones are made the owner's
 * Tensura subordinates. findSummonedClone is the shared lookup for discardSummonedClone and
 * recallSummonedClone: it picks the nearest living, non-trial clone of the given type whose
 * summoner matches the player.
 */
package com.github.ixrotro.trnightmare.feature.dragon;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraExistenceCompat;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrDragonCloneEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossDefinition;
import com.github.ixrotro.trnightmare.feature.family.FamilyHelper;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Spawns EP-scaled dragon clones for summons and trial fights.
 */
public final class DragonCloneSpawnHelper {

    private DragonCloneSpawnHelper() {
    }

    /**
     * Returns null instead of a clone when the type has no clone entity type or the created mob is
     * not a dragon clone; in those cases nothing is added to the world.
     */
    public static AbstractTrDragonCloneEntity spawnClone(
            ServerLevel level,
            Player owner,
            DragonType type,
            Vec3 pos,
            float yRot,
            float xRot,
            double spawnEp,
            boolean trialFight,
            boolean allyBodyDouble
    ) {
        // VELGAIA and VELIHILITY have no clone type, so they always end here.
        if (!type.canSummonClone()) {
            return null;
        }
        Mob mob = type.cloneType().create(level);
        // Also catches a null result from create, because instanceof is false for null.
        if (!(mob instanceof AbstractTrDragonCloneEntity clone)) {
            return null;
        }
        clone.moveTo(pos.x, pos.y, pos.z, yRot, xRot);
        // The summoner UUID is stored before spawning so findSummonedClone can match this clone to
        // its owner afterwards.
        clone.getPersistentData().putUUID("trnightmare_dragon_clone_summoner", owner.getUUID());
        if (trialFight) {
            clone.markTrialClone();
        }
        if (allyBodyDouble) {
            clone.markAllyBodyDoubleClone();
        }
        // The EP tag is written before finalizeSpawn, so the value is already present when
        // finalizeSpawn runs.
        double resolvedEp = resolveSpawnEp(level, owner, type, spawnEp);
        clone.getPersistentData().putDouble("trnightmare_dragon_clone_spawn_ep", resolvedEp);
        applyCloneDisplayName(owner, clone, type);
        // Uses the local difficulty at the clone's block position and passes no spawn group data.
        clone.finalizeSpawn(level, level.getCurrentDifficultyAt(clone.blockPosition()), MobSpawnType.MOB_SUMMONED, null);
        if (trialFight) {
            clone.setTarget(owner);
        }
        // Trial clones fight the owner, so only non-trial clones get the owner written into their
        // Tensura existence.
        if (!trialFight) {
            applyTensuraSubordinateOwner(owner, clone);
        }
        // This step replaces the EP tag written above with 10% of the owner's EP, so an explicit
        // spawnEp does not survive for ally body doubles.
        if (allyBodyDouble) {
            applyAllyBodyDoubleStats(owner, clone);
        }
        level.addFreshEntity(clone);
        // Written after addFreshEntity, this records a game tick 400 ticks ahead, which is 20
        // seconds at the standard 20 ticks per second.
        clone.getPersistentData().putLong(
                "nightmareutils_spawn_particle_guard_until",
                level.getGameTime() + 400L);
        return clone;
    }

    public static AbstractTrDragonCloneEntity spawnClone(
            ServerLevel level,
            Player owner,
            DragonType type,
            Vec3 pos,
            double spawnEp,
            boolean trialFight,
            boolean allyBodyDouble
    ) {
        // Overload with a random yaw in [0, 360) and zero pitch.
        return spawnClone(level, owner, type, pos, level.random.nextFloat() * 360f, 0f, spawnEp, trialFight, allyBodyDouble);
    }

    /**
     * Searches a box 512 blocks around the owner on each axis and compares squared distances, so
     * no square root is needed. For example, if matching clones are at squared distances 100 and
     * 25, the one at 25 is returned. Returns null when nothing matches.
     */
    @Nullable
    public static AbstractTrDragonCloneEntity findSummonedClone(ServerPlayer owner, DragonType type) {
        if (!type.canSummonClone()) {
            return null;
        }
        ServerLevel level = owner.serverLevel();
        UUID ownerId = owner.getUUID();
        AABB box = owner.getBoundingBox().inflate(512.0);
        AbstractTrDragonCloneEntity found = null;
        double bestDist = Double.MAX_VALUE;
        for (AbstractTrDragonCloneEntity clone :
                level.getEntitiesOfClass(AbstractTrDragonCloneEntity.class, box)) {
            // Clones of other types, trial clones and dead clones are never returned, so a recall
            // cannot remove a trial opponent.
            if (clone.dragonType() != type || clone.isTrialClone() || !clone.isAlive()) {
                continue;
            }
            UUID summoner = clone.getSummonerId();
            if (summoner == null || !summoner.equals(ownerId)) {
                continue;
            }
            double d = clone.distanceToSqr(owner);
            if (d < bestDist) {
                bestDist = d;
                found = clone;
            }
        }
        return found;
    }

    /** Discards the owner's nearest summoned clone of this type, if any. */
    public static void discardSummonedClone(ServerPlayer owner, DragonType type) {
        AbstractTrDragonCloneEntity existing = findSummonedClone(owner, type);
        if (existing != null) {
            existing.discard();
        }
    }

    /**
     * Recalls the owner's summoned clone of this type.
     * @return true if a clone was discarded
     */
    public static boolean recallSummonedClone(ServerPlayer owner, DragonType type) {
        AbstractTrDragonCloneEntity existing = findSummonedClone(owner, type);
        if (existing == null) {
            return false;
        }
        existing.discard();
        return true;
    }

    /** Random EP within the dragon definition's range. */
    public static double rollDefinitionEp(ServerLevel level, DragonType type) {
        SentientBossDefinition def = type.definition();
        if (def != null) {
            // Uniform over [minEp, maxEp). For example, min 1000 and max 5000 gives 1000 plus up
            // to 4000. When max is not above min, the spread becomes 1, giving [minEp, minEp + 1).
            return def.minEp()
                    + level.random.nextDouble() * Math.max(1.0, def.maxEp() - def.minEp());
        }
        return 1.0;
    }

    private static double resolveSpawnEp(ServerLevel level, Player owner, DragonType type, double explicitEp) {
        // Any positive explicit EP wins. Zero or a negative value falls through to the dimension
        // check and then to 10% of the owner's EP, clamped to at least 1. For example, owner EP
        // 50,000 gives 5,000, and owner EP 5 gives 0.5, which is raised to 1.
        if (explicitEp > 0.0) {
            return explicitEp;
        }
        if (NightmareDimensions.isInnerWorld(level)) {
            return rollDefinitionEp(level, type);
        }
        return Math.max(1.0, TensuraExistenceCompat.getEP(owner) * 0.1);
    }

    private static void applyCloneDisplayName(Player owner, AbstractTrDragonCloneEntity clone, DragonType type) {
        // Only server players with an Inner World instance get a name. It is formed from the
        // title-case id plus the resolved surname, and a blank surname keeps the default name.
        if (!(owner instanceof ServerPlayer player)) {
            return;
        }
        InnerWorldDragonData.innerWorld(owner).ifPresent(instance -> {
            String surname = FamilyHelper.resolveDragonSurname(player, type, instance);
            if (!surname.isBlank()) {
                clone.setCustomName(Component.literal(type.chatName() + " " + surname));
                clone.setCustomNameVisible(true);
            }
        });
    }

    /** Makes the owner the clone's Tensura owner and summoner. */
    public static void applyTensuraSubordinateOwner(Player owner, LivingEntity clone) {
        UUID ownerId = owner.getUUID();
        IExistence existence = TensuraStorages.getExistenceFrom(clone);
        existence.setPermanentOwner(ownerId);
        existence.setTemporaryOwner(ownerId);
        existence.setSummoner(ownerId);
        // All three owner fields are set to the same UUID before the existence storage is flagged
        // as changed.
        existence.markDirty();
    }

    /** Ally Body Double: dragon clones are subordinate allies at 10% player EP. */
    public static void applyAllyBodyDoubleStats(Player owner, LivingEntity clone) {
        // Uses the same 10% rule with a floor of 1 as resolveSpawnEp. The tag is re-applied at
        // once because spawning has already read it.
        double ep = Math.max(1.0, TensuraExistenceCompat.getEP(owner) * 0.1);
        if (clone instanceof AbstractTrDragonCloneEntity dragon) {
            dragon.getPersistentData().putDouble("trnightmare_dragon_clone_spawn_ep", ep);
            dragon.applySpawnEpFromTag();
        }
        applyTensuraSubordinateOwner(owner, clone);
    }

    /**
     * True only for a Tensura CloneEntity owned by the player; any other entity gives false.
     */
    public static boolean isOwnedBodyDouble(Player owner, LivingEntity target) {
        if (target instanceof CloneEntity clone) {
            return clone.isOwnedBy(owner);
        }
        return false;
    }
}
