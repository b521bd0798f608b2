package com.github.ixrotro.trnightmare.feature.dragon;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Dragon-ally roster, stored in the player's persisted data.
 */
public final class DragonAllies {
    /**
     * List of UUID strings under the PlayerPersisted compound.
     */
    private static final String KEY = "trnightmare_dragon_allies";

    private DragonAllies() {}

    private static CompoundTag data(Player player) {
        CompoundTag root = player.getPersistentData();
        // The compound is created on first access, so later puts land in the stored tree.
        if (!root.contains("PlayerPersisted")) root.put("PlayerPersisted", new CompoundTag());
        return root.getCompound("PlayerPersisted");
    }

    /** The roster (possibly empty). */
    public static Set<UUID> of(Player player) {
        // Keeps stored order and collapses duplicate entries.
        Set<UUID> out = new LinkedHashSet<>();
        // A missing key or non-string list reads as empty. Entries that are not valid UUIDs are
        // skipped silently.
        for (Tag tag : data(player).getList(KEY, Tag.TAG_STRING)) {
            try { out.add(UUID.fromString(tag.getAsString())); } catch (IllegalArgumentException ignored) {}
        }
        return out;
    }

    private static void save(Player player, Set<UUID> allies) {
        ListTag list = new ListTag();
        for (UUID id : allies) list.add(StringTag.valueOf(id.toString()));
        data(player).put(KEY, list);
    }

    /** Add to the roster. @return whether newly added. */
    public static boolean add(Player owner, UUID ally) {
        Set<UUID> allies = of(owner);
        boolean added = allies.add(ally);
        // The whole list is rewritten, even when nothing changed.
        save(owner, allies);
        return added;
    }

    /** Remove from the roster. @return whether it was there. */
    public static boolean remove(Player owner, UUID ally) {
        Set<UUID> allies = of(owner);
        boolean removed = allies.remove(ally);
        save(owner, allies);
        return removed;
    }

    /** Drop the whole roster. */
    public static void clear(Player owner) {
        // Stores an empty list rather than removing the key.
        save(owner, Set.of());
    }

    /** Whether {@code other} is a player on this owner's roster. */
    public static boolean allied(@Nullable Entity owner, Entity other) {
        // Player-to-player only, and one-way: only the owner's roster is checked. A null owner
        // yields false.
        return owner instanceof Player player && other instanceof Player && of(player).contains(other.getUUID());
    }
}
