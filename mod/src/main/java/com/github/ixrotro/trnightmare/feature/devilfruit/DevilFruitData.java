/*
 * Keeps, for the whole server, which player holds each devil fruit, any open issue token for it,
 * and whether its awakening is unlocked. It is stored in the overworld's data storage, with one
 * compound per fruit saved under the fruit's id. Issuing a token makes a fruit no longer free.
 * Eating it records the holder and clears both the token and any awakening. Losing it clears only
 * a matching token. Releasing it clears all three. Each method that changes state marks the data
 * dirty so it is saved again.
 */
package com.github.ixrotro.trnightmare.feature.devilfruit;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Server-wide devil-fruit ownership, one exclusive holder per fruit.
 */
public final class DevilFruitData extends SavedData {
	private static final String FILE_ID = "trnightmare_devil_fruits";

	private final Map<DevilFruit, UUID> holders = new EnumMap<>(DevilFruit.class);
	/**
	 * A token of 0 means none is issued, which is why 0 is never stored here.
	 */
	private final Map<DevilFruit, Long> tokens = new EnumMap<>(DevilFruit.class);
	private final Set<DevilFruit> awakened = EnumSet.noneOf(DevilFruit.class);

	/**
	 * Loads the saved data the first time it is asked for, or creates an empty instance when no
	 * save exists, and returns that same instance after that.
	 */
	public static DevilFruitData get(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(
				new Factory<>(DevilFruitData::new, DevilFruitData::load), FILE_ID);
	}

	private static DevilFruitData load(CompoundTag tag, HolderLookup.Provider provider) {
		DevilFruitData data = new DevilFruitData();
		for (DevilFruit fruit : DevilFruit.values()) {
			CompoundTag entry = tag.getCompound(fruit.id());
			if (entry.hasUUID("Holder")) data.holders.put(fruit, entry.getUUID("Holder"));
			if (entry.getBoolean("Awakened")) data.awakened.add(fruit);
			// A missing fruit compound reads back as empty, with token 0, so fruits that were
			// never saved load as free.
			if (entry.getLong("Token") != 0L) data.tokens.put(fruit, entry.getLong("Token"));
		}
		return data;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
		for (DevilFruit fruit : DevilFruit.values()) {
			CompoundTag entry = new CompoundTag();
			UUID holder = this.holders.get(fruit);
			if (holder != null) entry.putUUID("Holder", holder);
			// The token is always written, even when it is 0, and load treats 0 as no token.
			entry.putLong("Token", this.tokens.getOrDefault(fruit, 0L));
			if (this.awakened.contains(fruit)) entry.putBoolean("Awakened", true);
			tag.put(fruit.id(), entry);
		}
		return tag;
	}

	public @Nullable UUID holder(DevilFruit fruit) {
		return this.holders.get(fruit);
	}

	/** 0 when none is issued. */
	public long token(DevilFruit fruit) {
		return this.tokens.getOrDefault(fruit, 0L);
	}

	public boolean free(DevilFruit fruit) {
		return holder(fruit) == null && token(fruit) == 0L;
	}

	/**
	 * Scans holders in the fruits' declaration order and returns the first fruit this player
	 * holds.
	 */
	public @Nullable DevilFruit fruitOf(UUID player) {
		for (Map.Entry<DevilFruit, UUID> entry : this.holders.entrySet()) {
			if (entry.getValue().equals(player)) return entry.getKey();
		}
		return null;
	}

	/**
	 * Replaces any token already issued, so only the newest token can later be cleared through
	 * lose.
	 */
	void issue(DevilFruit fruit, long token) {
		this.tokens.put(fruit, token);
		setDirty();
	}

	/** Whether the fruit's awakening is unlocked. */
	public boolean awakened(DevilFruit fruit) {
		return this.awakened.contains(fruit);
	}

	void awaken(DevilFruit fruit) {
		if (this.awakened.add(fruit)) setDirty();
	}

	/** Commit a holder and wipe the issue token and any awakening. */
	void eaten(DevilFruit fruit, UUID player) {
		this.awakened.remove(fruit);
		this.tokens.remove(fruit);
		this.holders.put(fruit, player);
		setDirty();
	}

	/** Free the fruit, wiping the awakening with it. */
	void release(DevilFruit fruit) {
		this.awakened.remove(fruit);
		this.tokens.remove(fruit);
		this.holders.remove(fruit);
		setDirty();
	}

	/** Clear an outstanding issue token if it still matches. */
	void lose(DevilFruit fruit, long token) {
		// A token of 0 never clears anything, and an old token stops working once a newer one has
		// been issued or the fruit has been eaten.
		if (token != 0L && token(fruit) == token) {
			this.tokens.remove(fruit);
			setDirty();
		}
	}
}
