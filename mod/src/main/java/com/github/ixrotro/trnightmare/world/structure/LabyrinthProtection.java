package com.github.ixrotro.trnightmare.world.structure;

import com.github.ixrotro.trnightmare.world.dungeon.DungeonManager;

import dev.architectury.event.EventResult;

import io.github.manasmods.tensura.event.TensuraSkillEvents;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Keeps labyrinths intact until they are cleared. Skill grief is interrupted through
 * {@link TensuraSkillEvents#SKILL_GRIEF_PRE}; block breaking and explosions are covered by
 * events. A labyrinth is cleared once the guardians of floors 2, 4, 6, 8 and 10 are down
 * (tracked per structure in {@link Progress}); dungeon labyrinths defer to {@link DungeonManager}.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LabyrinthProtection {

	// Floors whose guardians must all fall before the labyrinth counts as cleared.
	private static final int[] GUARDIAN_FLOORS = {2, 4, 6, 8, 10};
	/**
	 * One bit per guardian floor: 4 + 16 + 64 + 256 + 1024 = 1364.
	 */
	private static final int REQUIRED = requiredMask();

	private LabyrinthProtection() {
	}

	private static int requiredMask() {
		int mask = 0;
		// Bit n stands for floor n, so floors must stay below 32 or the shift wraps onto a lower
		// bit.
		for (int floor : GUARDIAN_FLOORS) mask |= 1 << floor;
		return mask;
	}

	public static void registerArchitecturyHooks() {
		TensuraSkillEvents.SKILL_GRIEF_PRE.register((instance, world, actor, x, y, z) -> {
			// Skill grief is cancelled while the labyrinth is locked.
			if (!(world instanceof ServerLevel level)) return EventResult.pass();
			// The skill position is floored to the containing block, so a fractional coordinate
			// counts for the block it falls in.
			return locked(level, BlockPos.containing(x, y, z)) ? EventResult.interruptFalse() : EventResult.pass();
		});
	}

	private static StructureStart startAt(ServerLevel level, BlockPos pos) {
		return level.structureManager().getStructureWithPieceAt(pos,
				holder -> holder.value() instanceof LabyrinthStructure);
	}

	public static boolean locked(ServerLevel level, BlockPos pos) {
		var start = startAt(level, pos);
		// Sealed until cleared, except the outside of the entrance tower.
		return start.isValid()
				&& !Progress.get(level).cleared(start)
				&& !aroundEntranceTower(start, pos);
	}

	/** The structure's entrance piece, or null if it has none. */
	private static LabyrinthPiece entrance(StructureStart start) {
		for (var piece : start.getPieces())
			if (piece instanceof LabyrinthPiece labyrinth && labyrinth.templateId().endsWith("labyrinth/entrance"))
				return labyrinth;
		return null;
	}

	// Local x/z bounds of the entrance tower's shaft and the height it starts at; blocks of the
	// entrance piece above TOWER_BASE but outside the shaft stay breakable.
	private static final int TOWER_MIN = 2, TOWER_MAX = 8, TOWER_BASE = 7;

	private static boolean aroundEntranceTower(StructureStart start, BlockPos pos) {
		LabyrinthPiece entrance = entrance(start);
		// Only blocks inside the entrance piece's box can be exempt; the rest of the structure
		// stays locked.
		if (entrance == null || !entrance.getBoundingBox().isInside(pos)) return false;
		var at = entrance.templatePos();
		int dx = pos.getX() - at.getX(), dz = pos.getZ() - at.getZ();
		// Example: template at (100, 60, 200) and pos (101, 70, 205) gives dy 10 and dx 1 < 2, so
		// the block is breakable.
		return pos.getY() - at.getY() >= TOWER_BASE
				&& (dx < TOWER_MIN || dx > TOWER_MAX || dz < TOWER_MIN || dz > TOWER_MAX);
	}

	// Local offsets in the entrance template used to cut the openings and dig the tunnel.
	private static final int SURFACE_FLOOR = 18, DOOR_ROW = 2, DOOR_TOP = 22, TUNNEL_MIN_X = 3, TUNNEL_MAX_X = 7, TUNNEL_LENGTH = 24, TUNNEL_TOP = 23;

	/** Opens the entrance tunnel, once per structure. */
	static void openEntrance(ServerLevel level, StructureStart start) {
		Progress progress = Progress.get(level);
		if (progress.entranceOpened(start)) return;
		LabyrinthPiece entrance = entrance(start);
		if (entrance == null) return;
		// This is marked before digging, so a later call never digs again. Ground in chunks
		// unloaded right now is never dug afterwards.
		progress.markEntranceOpened(start);
		var at = entrance.templatePos();
		BlockState air = Blocks.AIR.defaultBlockState();
		// Cut the openings in the entrance template...
		for (int x = TUNNEL_MIN_X; x <= TUNNEL_MAX_X; x++) {
			level.setBlock(at.offset(x, SURFACE_FLOOR, TOWER_BASE), air, Block.UPDATE_ALL);
		}
		for (int x = TUNNEL_MIN_X + 1; x < TUNNEL_MAX_X; x++) {
			level.setBlock(at.offset(x, DOOR_TOP, DOOR_ROW), air, Block.UPDATE_ALL);
		}
		// ...then dig outward through natural ground; stops after two rows with nothing to dig
		// or at the end of the tunnel.
		boolean dug;
		// z runs from 1 down to -21, at most 22 rows. openRows updates before the bound check, so
		// the dig ends after two rows in a row with nothing removed.
		for (int z = DOOR_ROW - 1, openRows = 0; z > DOOR_ROW - TUNNEL_LENGTH && openRows < 2; openRows = dug ? 0 : openRows + 1, z--) {
			dug = false;
			for (int x = TUNNEL_MIN_X; x <= TUNNEL_MAX_X; x++) {
				for (int y = SURFACE_FLOOR + 1; y <= TUNNEL_TOP; y++) {
					BlockPos pos = at.offset(x, y, z);
					// A skipped position does not count as dug, so unloaded rows can end the
					// tunnel early.
					if (!level.isLoaded(pos)) continue; // never force chunk loads
					if (isTerrain(level.getBlockState(pos))) {
						level.setBlock(pos, air, Block.UPDATE_ALL);
						dug = true;
					}
				}
			}
		}
	}

	/** What the dig will eat: natural ground only, never blocks with block entities. */
	private static boolean isTerrain(BlockState state) {
		return !state.isAir() && !state.hasBlockEntity() && (
				state.is(BlockTags.DIRT) || state.is(BlockTags.BASE_STONE_OVERWORLD)
						|| state.is(BlockTags.SAND) || state.is(BlockTags.SNOW)
						|| state.is(BlockTags.ICE) || state.is(BlockTags.LEAVES)
						|| state.is(BlockTags.LOGS) || state.is(BlockTags.TERRACOTTA)
						|| state.is(BlockTags.REPLACEABLE_BY_TREES)
						|| state.is(Tags.Blocks.ORES)
						|| state.is(Tags.Blocks.GRAVELS)
						|| state.is(Tags.Blocks.SANDSTONE_BLOCKS));
	}

	/** The start covering pos if its structure is not yet cleared, otherwise null. */
	public static StructureStart activeStart(ServerLevel level, BlockPos pos) {
		var start = startAt(level, pos);
		// Null both when no labyrinth covers pos and when it is already cleared.
		return start.isValid() && !Progress.get(level).cleared(start) ? start : null;
	}

	/** A guardian fell: persist its floor. Clearing the last required floor unlocks everything. */
	public static void recordGuardian(ServerLevel level, BlockPos at, int floor) {
		// Floors outside 1 to the layout's floor count are ignored. This also keeps the shift in
		// mark within the int.
		if (floor <= 0) return;
		var start = startAt(level, at);
		if (!start.isValid() || floor > LabyrinthLayout.of(start).floors()) return;
		Progress progress = Progress.get(level);
		// Read before marking so the announcement fires only on the change to cleared. A repeat
		// kill of a cleared floor stays silent.
		boolean wasCleared = progress.cleared(start);
		progress.mark(start, floor);
		// Dungeon labyrinths record the bit but get no announcement. Their cleared state comes
		// from DungeonManager.
		if (!wasCleared && progress.cleared(start) && !LabyrinthLayout.of(start).dungeon()) {
			// Players within 16 blocks of the structure's box hear it.
			var announce = start.getBoundingBox().inflatedBy(16);
			Component message = Component.translatable("trnightmare.labyrinth.cleared")
					.withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
			for (ServerPlayer player : level.players()) {
				if (announce.isInside(player.blockPosition())) {
					player.displayClientMessage(message, false);
					level.playSound(null, player.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
							SoundSource.PLAYERS, 1f, 1f);
				}
			}
		}
	}

	/** Undo a recorded guardian floor, unless the structure is already cleared. */
	static void forgetGuardian(ServerLevel level, StructureStart start, int floor) {
		Progress progress = Progress.get(level);
		// Once a labyrinth is cleared its bits are kept, so it never relocks through this path.
		if (!progress.cleared(start)) progress.unmark(start, floor);
	}

	@SubscribeEvent
	public static void onBreak(BlockEvent.BreakEvent event) {
		Player player = event.getPlayer();
		// Creative players and instantly breakable blocks are exempt.
		if (event.getLevel() instanceof ServerLevel level && !player.isCreative() && event.getState().getDestroySpeed(level, event.getPos()) != 0
				&& locked(level, event.getPos())) {
			event.setCanceled(true);
			player.displayClientMessage(Component.translatable("trnightmare.labyrinth.protected")
					.withStyle(ChatFormatting.DARK_PURPLE), true);
		}
	}

	@SubscribeEvent
	public static void onExplode(ExplosionEvent.Detonate event) {
		// Only the block list is filtered; the explosion still runs for everything else.
		if (event.getLevel() instanceof ServerLevel level)
			event.getAffectedBlocks().removeIf(pos -> locked(level, pos));
	}

	public static final class Progress extends SavedData {
		private static final String NAME = "trnightmare_labyrinths";

		// Structure start chunk -> bitmask of cleared floors
		private final Map<Long, Integer> floors = new HashMap<>();
		// Structure start chunks whose entrance has been opened
		private final Set<Long> entrances = new HashSet<>();

		static Progress get(ServerLevel level) {
			// With no saved data this starts an empty Progress, under the level's data storage.
			return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(Progress::new, Progress::load, null), NAME);
		}

		private static Progress load(CompoundTag tag, HolderLookup.Provider registries) {
			Progress progress = new Progress();
			CompoundTag all = tag.getCompound("Labyrinths");
			// Keys are start-chunk longs written as decimal strings. Keys that do not parse are
			// dropped.
			for (String key : all.getAllKeys()) {
				try {
					progress.floors.put(Long.parseLong(key), all.getInt(key));
				} catch (NumberFormatException ignored) {
				}
			}
			for (long entrance : tag.getLongArray("OpenedEntrances")) progress.entrances.add(entrance);
			return progress;
		}

		@Override
		public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
			CompoundTag all = new CompoundTag();
			floors.forEach((chunk, mask) -> all.putInt(Long.toString(chunk), mask));
			tag.put("Labyrinths", all);
			tag.putLongArray("OpenedEntrances", entrances.stream().mapToLong(Long::longValue).toArray());
			return tag;
		}

		boolean entranceOpened(StructureStart start) {
			// A structure is identified by its start chunk. Every map and set here uses that key.
			return entrances.contains(start.getChunkPos().toLong());
		}

		void markEntranceOpened(StructureStart start) {
			entrances.add(start.getChunkPos().toLong());
			setDirty();
		}

		boolean cleared(StructureStart start) {
			if (LabyrinthLayout.of(start).dungeon()) return DungeonManager.cleared(start);
			// Bits of floors outside GUARDIAN_FLOORS are masked off. Example: floors 2, 4, 6, 8
			// give 340, which is not 1364, so the labyrinth is not cleared.
			int mask = floors.getOrDefault(start.getChunkPos().toLong(), 0) & REQUIRED;
			return mask == REQUIRED;
		}

		void mark(StructureStart start, int floor) {
			// Setting a bit that is already set leaves the mask unchanged.
			floors.merge(start.getChunkPos().toLong(), 1 << floor, (a, b) -> a | b);
			setDirty();
		}

		void unmark(StructureStart start, int floor) {
			long key = start.getChunkPos().toLong();
			Integer mask = floors.get(key);
			// Marks dirty only when a set bit was actually cleared.
			if (mask != null && (mask & (1 << floor)) != 0) {
				floors.put(key, mask & ~(1 << floor));
				setDirty();
			}
		}
	}
}
