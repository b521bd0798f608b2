/*
 * Static helpers read and write an entity's energy, race and status data held in Manas Core
 * existence storage. Lookups go through resolveExistence, which finds that storage only on
 * entities that are StorageHolder instances; for other entities the getters return zero, false,
 * null or an empty list. getFrom wraps the found existence in a PlayerCapView to expose the wider
 * legacy interface. The setters mark the existence dirty and then call sync.
 */
package io.github.ixrotro.legacytensura.capability.race;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.storage.ep.ExistenceStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Legacy capability-style static accessors backed by Manas Core existence storage.
 */
public final class TensuraPlayerCapability {
    private TensuraPlayerCapability() {}

    /**
     * Returns empty for any entity that is not a StorageHolder, and also when the holder has
     * nothing stored under ExistenceStorage's key.
     */
    public static Optional<IExistence> resolveExistence(LivingEntity entity) {
        if (entity instanceof StorageHolder holder) {
            return holder.manasCore$getStorageOptional(ExistenceStorage.getKey()).map(e -> (IExistence) e);
        }
        return Optional.empty();
    }

    /**
     * A null player gives empty; otherwise a new PlayerCapView is built on every call around the
     * player and its existence.
     */
    public static Optional<ITensuraPlayerCapability> getFrom(Player player) {
        if (player == null) {
            return Optional.empty();
        }
        return resolveExistence(player).map(ex -> new PlayerCapView(player, ex));
    }

    public static void sync(Player player) {
        // The cast selects the LivingEntity overload; without it this call would resolve to this
        // same method and recurse without end.
        sync((LivingEntity) player);
    }

    public static void sync(LivingEntity entity) {
        if (entity instanceof StorageHolder holder) {
            holder.manasCore$sync();
        }
    }

    public static ManasRace getRace(LivingEntity entity) {
        // Returns null, not an empty Optional, when the entity has no race set.
        return RaceAPI.getRaceFrom(entity).getRace().map(ManasRaceInstance::getRace).orElse(null);
    }

    public static double getBaseAura(Player player) {
        return EnergyHelper.getBaseMaxAura(player);
    }

    public static double getBaseEP(LivingEntity entity) {
        return resolveExistence(entity).map(IExistence::getEP).orElse(0.0D);
    }

    public static double getCurrentEP(Player player) {
        // Gives the same value as getBaseEP: the stored EP, or 0 when no existence is found.
        return getBaseEP(player);
    }

    public static boolean isTrueDemonLord(LivingEntity entity) {
        return resolveExistence(entity).map(IExistence::isTrueDemonLord).orElse(false);
    }

    public static boolean isTrueHero(LivingEntity entity) {
        return resolveExistence(entity).map(IExistence::isTrueHero).orElse(false);
    }

    public static boolean isDemonLordSeed(Player player) {
        return resolveExistence(player).map(IExistence::isDemonLordSeed).orElse(false);
    }

    public static int getSoulPoints(Player player) {
        return getFrom(player).map(IExistence::getSoulPoints).orElse(0);
    }

    public static boolean isHeroEgg(Player player) {
        return getFrom(player).map(IExistence::isHeroEgg).orElse(false);
    }

    public static double getMagicule(Player player) {
        return resolveExistence(player).map(IExistence::getMagicule).orElse(0.0D);
    }

    public static void setMagicule(Player player, double value) {
        resolveExistence(player).ifPresent(ex -> {
            ex.setMagicule(value);
            ex.markDirty();
        });
        // Runs after the value is set and marked dirty; for a player without storage both steps do
        // nothing.
        sync(player);
    }

    public static void decreaseMagicule(Player player, double amount) {
        resolveExistence(player).ifPresent(ex -> {
            // Clamped at zero, so 30 magicules minus 50 leaves 0 rather than -20.
            ex.setMagicule(Math.max(0.0D, ex.getMagicule() - amount));
            ex.markDirty();
        });
        sync(player);
    }

    public static double getBaseMagicule(Player player) {
        return getFrom(player).map(ITensuraPlayerCapability::getBaseMagicule).orElse(0.0D);
    }

    public static double getAura(Player player) {
        return resolveExistence(player).map(IExistence::getAura).orElse(0.0D);
    }

    public static void setAura(Player player, double value) {
        resolveExistence(player).ifPresent(ex -> {
            ex.setAura(value);
            ex.markDirty();
        });
        sync(player);
    }

    public static boolean isSpiritualForm(Player player) {
        return getFrom(player).map(ITensuraPlayerCapability::isSpiritualForm).orElse(false);
    }

    public static List<ResourceLocation> getIntrinsicList(Player player) {
        // A player with no race gets an immutable empty list from the orElse branch.
        return RaceAPI.getRaceFrom(player).getRace().map(instance -> {
            var race = instance.getRace();
            var list = new ArrayList<ResourceLocation>();
            for (var skill : race.getIntrinsicSkills(instance, player)) {
                var sid = SkillAPI.getSkillRegistry().getId(skill);
                // Skills that have no id in the skill registry are left out instead of being added
                // as null.
                if (sid != null) {
                    list.add(sid);
                }
            }
            // Wrapped so callers cannot change the returned list.
            return Collections.unmodifiableList(list);
        }).orElse(List.of());
    }
}
