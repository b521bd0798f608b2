/*
 * Removes short vertical stacks of floor blocks near a configured height, remembers each block's
 * state, and puts them back later, with the work spread over server ticks. Callers queue columns
 * with an erase tick, a restore tick (or HOLD) and a group number, and tick performs due erasures
 * first and due restorations second. Both steps draw on one per-tick budget. The erased map is the
 * shared record that groupBusy, release, columnGone and save all read. save stores restore times
 * relative to the current game time, and load converts them back to absolute ticks.
 */
package com.github.ixrotro.trnightmare.entity.endboss;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class ErasedFloor {
	// restoreAt value meaning the block stays erased until released
	public static final long HOLD = -1L;

	/**
	 * Flag 2 sends the change to clients, and flag 16 skips neighbour shape updates, so erasing or
	 * restoring does not make neighbouring blocks react.
	 */
	private static final int FLAGS = 2 | 16;
	/**
	 * Per-tick work cap. Each erased column costs its block count (at least 1) and each restore
	 * costs 1, so a 6-block column leaves 314.
	 */
	private static final int BUDGET = 320;

	private record Column(int x, int z, long at, long restoreAt, int group) {
	}

	/**
	 * One erased block. restoreAt is either HOLD or an absolute game tick.
	 */
	private static final class Entry {
		final BlockPos pos;
		final BlockState state;
		long restoreAt;
		final int group;

		Entry(BlockPos pos, BlockState state, long restoreAt, int group) {
			this.pos = pos;
			this.state = state;
			this.restoreAt = restoreAt;
			this.group = group;
		}
	}

	/**
	 * Keyed by BlockPos.asLong, so a position is recorded at most once.
	 */
	private final Map<Long, Entry> erased = new HashMap<>();
	private final List<Column> pending = new ArrayList<>();
	/**
	 * Refilled only when empty, so a large backlog of due entries drains over several ticks.
	 */
	private final Deque<Entry> restoring = new ArrayDeque<>();
	private int topY;
	private int depth = 6;

	public void configure(int topY, int depth) {
		this.topY = topY;
		this.depth = Math.max(1, depth);
	}

	public boolean isEmpty() {
		return erased.isEmpty() && pending.isEmpty() && restoring.isEmpty();
	}

	public void schedule(int x, int z, long at, long restoreAt, int group) {
		pending.add(new Column(x, z, at, restoreAt, group));
	}

	/**
	 * Checks topY down through depth blocks; with topY 64 and depth 6 that is 64 to 59.
	 */
	public boolean columnGone(int x, int z) {
		for (int y = topY; y > topY - depth; y--)
			if (erased.containsKey(BlockPos.asLong(x, y, z)))
				return true;
		return false;
	}

	public boolean groupBusy(int group) {
		for (Entry e : erased.values())
			if (e.group == group)
				return true;
		for (Column c : pending)
			if (c.group == group)
				return true;
		return false;
	}

	/**
	 * Held entries of the group become due at the given tick, and its not-yet-started columns are
	 * dropped.
	 */
	public void release(int group, long at) {
		for (Entry e : erased.values())
			if (e.group == group)
				e.restoreAt = at;
		pending.removeIf(c -> c.group == group);
	}

	public static boolean erasable(ServerLevel level, BlockPos pos, BlockState state) {
		return !state.isAir()
				&& state.getFluidState().isEmpty()
				&& !state.hasBlockEntity()
				&& state.getDestroySpeed(level, pos) >= 0.0F
				&& !state.is(Blocks.BEDROCK)
				&& !state.is(Blocks.BARRIER)
				&& !state.is(Blocks.END_PORTAL)
				&& !state.is(Blocks.END_GATEWAY);
	}

	public void tick(ServerLevel level) {
		long now = level.getGameTime();
		int budget = BUDGET;

		Iterator<Column> it = pending.iterator();
		while (it.hasNext() && budget > 0) {
			Column c = it.next();
			// Columns not yet due stay queued. A column is never split, so budget can go below
			// zero.
			if (c.at > now)
				continue;
			it.remove();
			budget -= eraseColumn(level, c);
		}

		if (restoring.isEmpty()) {
			for (Entry e : erased.values())
				if (e.restoreAt != HOLD && e.restoreAt <= now)
					restoring.add(e);
		}
		while (!restoring.isEmpty() && budget > 0) {
			Entry e = restoring.poll();
			// Skips entries already restored, or whose time was pushed later or set to HOLD after
			// they were queued.
			if (erased.get(e.pos.asLong()) != e || e.restoreAt == HOLD || e.restoreAt > now)
				continue;
			restore(level, e);
			budget--;
		}
	}

	private int eraseColumn(ServerLevel level, Column c) {
		int done = 0;
		// find the highest solid block near the configured floor level
		int top = Integer.MIN_VALUE;
		// Starts one above topY and goes down to topY-2, taking the first block that has a
		// collision shape.
		for (int y = topY + 1; y >= topY - 2; y--) {
			BlockPos p = new BlockPos(c.x, y, c.z);
			if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) {
				top = y;
				break;
			}
		}
		if (top == Integer.MIN_VALUE)
			return 1;

		for (int y = top; y > top - depth; y--) {
			BlockPos p = new BlockPos(c.x, y, c.z);
			Entry old = erased.get(p.asLong());
			if (old != null) {
				// HOLD wins; otherwise the later time is kept, so old 100 and new 140 gives 140.
				// The original group is kept.
				old.restoreAt = c.restoreAt == HOLD || old.restoreAt == HOLD ? HOLD : Math.max(old.restoreAt, c.restoreAt);
				continue;
			}
			BlockState state = level.getBlockState(p);
			// Stops at the first gap or protected block, so erasing never reaches past it.
			if (state.isAir() || !erasable(level, p, state))
				break;
			erased.put(p.asLong(), new Entry(p, state, c.restoreAt, c.group));
			level.setBlock(p, Blocks.AIR.defaultBlockState(), FLAGS);
			done++;
		}
		return Math.max(1, done);
	}

	private void restore(ServerLevel level, Entry e) {
		erased.remove(e.pos.asLong());
		BlockState now = level.getBlockState(e.pos);
		// If something solid now occupies the spot, the record is dropped without restoring.
		if (!now.canBeReplaced())
			return;
		level.setBlock(e.pos, e.state, FLAGS);

		// lift entities out of the restored block
		AABB box = new AABB(e.pos);
		// Entities inside the restored block are moved onto its top face.
		for (Entity ent : level.getEntities((Entity) null, box,
				x -> !x.isSpectator() && !x.noPhysics))
			ent.setPos(ent.getX(), e.pos.getY() + 1.0, ent.getZ());
	}

	public void restoreAll(ServerLevel level) {
		pending.clear();
		restoring.clear();
		List<Entry> all = new ArrayList<>(erased.values());
		// Restores bottom-up, so a lifted entity is lifted again by each block restored above it.
		all.sort((a, b) -> Integer.compare(a.pos.getY(), b.pos.getY()));
		for (Entry e : all)
			restore(level, e);
		erased.clear();
	}

	public CompoundTag save(long now) {
		CompoundTag tag = new CompoundTag();
		ListTag list = new ListTag();
		for (Entry e : erased.values()) {
			CompoundTag t = new CompoundTag();
			t.putLong("P", e.pos.asLong());
			t.put("S", NbtUtils.writeBlockState(e.state));
			// Stores remaining ticks: restoreAt 1200 at now 1000 saves 200, and loading at tick
			// 5000 gives 5200.
			t.putLong("R", e.restoreAt == HOLD ? HOLD : Math.max(0L, e.restoreAt - now));
			t.putInt("G", e.group);
			list.add(t);
		}
		tag.put("Blocks", list);
		tag.putInt("Top", topY);
		tag.putInt("Depth", depth);
		return tag;
	}

	public void load(CompoundTag tag, ServerLevel level) {
		erased.clear();
		topY = tag.getInt("Top");
		depth = Math.max(1, tag.getInt("Depth"));
		long now = level.getGameTime();
		// Type 10 is the NBT compound tag id.
		ListTag list = tag.getList("Blocks", 10);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag t = list.getCompound(i);
			BlockPos pos = BlockPos.of(t.getLong("P"));
			BlockState state = NbtUtils.readBlockState((HolderGetter) level.holderLookup(Registries.BLOCK), t.getCompound("S"));
			long r = t.getLong("R");
			erased.put(pos.asLong(),
					new Entry(pos, state, r == HOLD ? HOLD : now + r, t.getInt("G")));
		}
	}
}
