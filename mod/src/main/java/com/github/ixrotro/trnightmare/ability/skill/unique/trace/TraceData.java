package com.github.ixrotro.trnightmare.ability.skill.unique.trace;

import com.github.ixrotro.trnightmare.config.ability.skill.TraceConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * NBT window for Trace. Everything lives under one root compound.
 *
 * <pre>{@code
 * trace: {
 *   weapons: { "<registry id>": { stack: <saved ItemStack>, level: int, times: int, at: long }, ... },
 *   selected: "<registry id>",   // the selected weapon (absent = none)
 *   heroicArm: byte,             // whether the heroic arm has been triggered
 * }
 * }</pre>
 *
 * The stored stack is the cleaned copy (see {@link TraceProjection#clean}).
 */
public final class TraceData {

	public static final String ROOT = "trace";
	private static final String WEAPONS = "weapons";
	private static final String SELECTED = "selected";
	private static final String HEROIC = "heroicArm";

	private final CompoundTag root;

	private TraceData(CompoundTag root) { this.root = root; }

	/** Persistent accessor: creates the root compound on first touch. */
	public static TraceData of(ManasSkillInstance instance) {
		// The returned view writes straight into the instance tag; callers still call markDirty()
		// to have changes saved.
		CompoundTag tag = instance.getOrCreateTag();
		// A missing or non-compound root is replaced with an empty one.
		if (!tag.contains(ROOT, Tag.TAG_COMPOUND)) {
			tag.put(ROOT, new CompoundTag());
		}
		return new TraceData(tag.getCompound(ROOT));
	}

	/** Wrapper over an existing root compound. */
	public static TraceData wrap(CompoundTag root) { return new TraceData(root); }

	public CompoundTag root() { return root; }

	/** One stored weapon: key = the source item's registry id. */
	public record Entry(String key, ItemStack stack, int level, int times, long tracedAt) { }

	/** The storage key of a weapon — its item registry id (what {@link #selected} stores). */
	public static String key(ItemStack weapon) {
		return BuiltInRegistries.ITEM.getKey(weapon.getItem()).toString();
	}

	private CompoundTag weapons() {
		// Even reads create the weapons compound, so a level() call can add an empty entry table.
		if (!root.contains(WEAPONS, Tag.TAG_COMPOUND)) root.put(WEAPONS, new CompoundTag());
		return root.getCompound(WEAPONS);
	}

	public int level(String key) {
		CompoundTag all = weapons();
		// An unknown key reads as level 0.
		return all.contains(key, Tag.TAG_COMPOUND) ? all.getCompound(key).getInt("level") : 0;
	}

	/** The stored weapon, with the stack rehydrated through the supplied registry provider. */
	@Nullable
	public Entry entry(String key, HolderLookup.Provider provider) {
		CompoundTag all = weapons();
		if (!all.contains(key, Tag.TAG_COMPOUND)) return null;
		CompoundTag stored = all.getCompound(key);
		ItemStack stack = ItemStack.parse(provider, stored.getCompound("stack")).orElse(ItemStack.EMPTY);
		if (stack.isEmpty()) return null; // unloadable stack — treated as absent
		return new Entry(key, stack, stored.getInt("level"), stored.getInt("times"), stored.getLong("at"));
	}

	/** Stored weapons, highest level first, then by key. */
	public List<Entry> entries(HolderLookup.Provider provider) {
		List<Entry> out = new ArrayList<>();
		for (String key : weapons().getAllKeys()) {
			Entry e = entry(key, provider);
			if (e != null) out.add(e);
		}
		// Example: levels {a:2, b:5, c:2} sort as b, a, c.
		out.sort(java.util.Comparator.comparingInt(Entry::level).reversed()
				.thenComparing(Entry::key));
		return out;
	}

	/**
	 * Records one traced weapon. A strictly higher level replaces the stored copy; otherwise only
	 * the level/times counters are updated and the original is kept. Returns whether this trace
	 * was a new best for the weapon.
	 */
	public boolean record(ItemStack weapon, int level, long now, HolderLookup.Provider provider) {
		String key = key(weapon);
		CompoundTag all = weapons();
		CompoundTag stored = all.contains(key, Tag.TAG_COMPOUND) ? all.getCompound(key) : new CompoundTag();
		// A new weapon reads level 0, so a level-0 first trace is not a new best, yet still gets
		// its stack stored below.
		int best = stored.getInt("level");
		boolean newBest = level > best;

		if (newBest || !stored.contains("stack")) {
			ItemStack pure = TraceProjection.clean(weapon);
			stored.put("stack", pure.save(provider));
		}
		// The stored level never decreases; {@code times} counts every trace, best or not.
		stored.putInt("level", Math.max(best, level));
		stored.putInt("times", stored.getInt("times") + 1);
		stored.putLong("at", now);
		all.put(key, stored);

		// Trim runs before selection: if the new key was itself evicted, select() fails and the
		// selection is left unchanged.
		trim();
		if (selected().isEmpty() || !all.contains(selected())) select(key);
		return newBest;
	}

	/** Evicts down to the configured cap: lowest level first, oldest trace at ties, never the
	 *  selected entry. */
	private void trim() {
		CompoundTag all = weapons();
		// Cap is clamped to at least 1; a storageSize of 0 behaves as 1.
		int cap = Math.max(1, TraceConfig.get().storageSize);
		while (all.size() > cap) {
			String victim = null;
			int worstLevel = Integer.MAX_VALUE;
			long worstAt = Long.MAX_VALUE;
			for (String key : all.getAllKeys()) {
				CompoundTag stored = all.getCompound(key);
				int level = stored.getInt("level");
				long at = stored.getLong("at");
				// The selected entry is never a victim, so the table can stay above the cap only
				// by that one entry.
				if (key.equals(selected())) continue;
				// Strict comparisons keep the first-seen key when level and time tie exactly.
				if (level < worstLevel || (level == worstLevel && at < worstAt)) {
					victim = key;
					worstLevel = level;
					worstAt = at;
				}
			}
			if (victim == null) return; // only the selected entry remains
			all.remove(victim);
		}
	}

	public void forget(String key) {
		weapons().remove(key);
		// Forgetting the selected weapon clears the selection; the next record() then selects what
		// it stores.
		if (key.equals(selected())) root.remove(SELECTED);
	}

	public String selected() { return root.getString(SELECTED); }

	public boolean select(String key) {
		// Only a stored key can be selected; an unknown key leaves the selection as it was.
		if (!weapons().contains(key, Tag.TAG_COMPOUND)) return false;
		root.putString(SELECTED, key);
		return true;
	}

	public int size() { return weapons().size(); }

	/**
	 * Absent reads as false.
	 */
	public boolean heroicArm() { return root.getBoolean(HEROIC); }

	public void setHeroicArm(boolean armed) { root.putBoolean(HEROIC, armed); }
}
