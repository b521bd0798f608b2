/*
 * Keeps a world-wide map from each dragon seed key to the UUID of the player who claimed it,
 * stored as SavedData in the overworld's data storage so every dimension shares one instance. Each
 * ownership query checks the unique-true-dragons game rule first: with it off, getOwner returns
 * null and canConsume and tryClaim return true without touching the map. Claims and releases mark
 * the data dirty so save writes the seed/owner entries, which load reads back.
 */
package com.github.ixrotro.trnightmare.feature.dragon;

import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * World-scoped ownership of each True Dragon seed when the unique true dragons game rule is on.
 */
public class TrueDragonSeedOwnership extends SavedData {

    public static final String DATA_ID = "trnightmare_true_dragon_seeds";
    /**
     * Builds an empty instance for new worlds and uses load for existing ones; no data fixer type
     * is given.
     */
    public static final Factory<TrueDragonSeedOwnership> FACTORY =
            new Factory<>(TrueDragonSeedOwnership::new, TrueDragonSeedOwnership::load, null);

    /**
     * Keyed by seedKey, so each dragon type has at most one owner.
     */
    private final Map<ResourceLocation, UUID> owners = new HashMap<>();

    public static TrueDragonSeedOwnership get(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        // Always reads from the overworld, so the same data is returned whichever level the caller
        // is in.
        return overworld.getDataStorage().computeIfAbsent(FACTORY, DATA_ID);
    }

    public static ResourceLocation seedKey(DragonType type) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_seed/" + type.id());
    }

    public boolean isUniqueEnabled(ServerLevel level) {
        return level.getGameRules().getBoolean(TRNightmareGamerules.UNIQUE_TRUE_DRAGONS);
    }

    @Nullable
    public UUID getOwner(ServerLevel level, DragonType type) {
        if (!isUniqueEnabled(level)) {
            return null;
        }
        return owners.get(seedKey(type));
    }

    public boolean canConsume(ServerLevel level, DragonType type, UUID playerId) {
        if (!isUniqueEnabled(level)) {
            return true;
        }
        UUID owner = owners.get(seedKey(type));
        // An unowned seed, or one the player already owns, may be consumed; this check never
        // records a claim.
        return owner == null || owner.equals(playerId);
    }

    /** Claims the seed if free, or succeeds if {@code playerId} already owns it. */
    public boolean tryClaim(ServerLevel level, DragonType type, UUID playerId) {
        if (!isUniqueEnabled(level)) {
            return true;
        }
        ResourceLocation key = seedKey(type);
        UUID owner = owners.get(key);
        // The first claimer wins and later claims by anyone else return false; a claim made while
        // the rule is off is not recorded.
        if (owner == null) {
            owners.put(key, playerId);
            setDirty();
            return true;
        }
        return owner.equals(playerId);
    }

    /** Releases every seed owned by {@code playerId}. */
    public void releasePlayer(MinecraftServer server, UUID playerId) {
        // Dirty is set only when removeIf actually removed an entry, so a player owning nothing
        // causes no save.
        boolean changed = owners.entrySet().removeIf(e -> Objects.equals(e.getValue(), playerId));
        if (changed) {
            setDirty();
        }
    }

    public Component ownerName(MinecraftServer server, UUID ownerId) {
        if (server == null) {
            return Component.literal(ownerId.toString());
        }
        // Online owners show their display name; offline owners, or calls with a null server, fall
        // back to the raw UUID string.
        ServerPlayer online = server.getPlayerList().getPlayer(ownerId);
        if (online != null) {
            return online.getDisplayName();
        }
        return Component.literal(ownerId.toString());
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        owners.forEach((key, uuid) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("seed", key.toString());
            entry.putUUID("owner", uuid);
            list.add(entry);
        });
        tag.put("entries", list);
        return tag;
    }

    public static TrueDragonSeedOwnership load(CompoundTag tag, HolderLookup.Provider registries) {
        TrueDragonSeedOwnership data = new TrueDragonSeedOwnership();
        // A missing or wrongly typed "entries" tag loads as an empty map; a repeated seed key
        // keeps the last entry read.
        if (tag.contains("entries", Tag.TAG_LIST)) {
            ListTag list = tag.getList("entries", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                data.owners.put(ResourceLocation.parse(entry.getString("seed")), entry.getUUID("owner"));
            }
        }
        return data;
    }
}
