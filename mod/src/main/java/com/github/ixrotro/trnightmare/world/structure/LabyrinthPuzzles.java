package com.github.ixrotro.trnightmare.world.structure;

import com.github.ixrotro.trnightmare.block.LabyrinthRuneBlock;
import com.github.ixrotro.trnightmare.registry.NightmareBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Rune puzzles on labyrinth floors: lighting a rune reports progress and the direction of the
 * nearest unlit one; once every rune on the floor is lit, the floor's secret walls open.
 */
public final class LabyrinthPuzzles {
	private LabyrinthPuzzles() {
	}

	/**
	 * plane is the base y of the floor; rise sets how much taller the band is.
	 */
	private record Band(StructureStart start, int floor, int plane, int rise) {
	}

	// The labyrinth floor band containing pos, or null if pos is not in a labyrinth piece.
	private static Band band(ServerLevel level, BlockPos pos) {
		var start = level.structureManager().getStructureWithPieceAt(pos,
				holder -> holder.value() instanceof LabyrinthStructure);
		if (!start.isValid()) return null;
		for (var piece : start.getPieces()) {
			// The first labyrinth piece containing pos decides the floor.
			if (piece instanceof LabyrinthPiece labyrinth && piece.getBoundingBox().isInside(pos)) {
				int floor = labyrinth.floorAt(pos.getY());
				// Floor 1 sits at topPlane, and each deeper floor is one spacing lower. Example:
				// top 100, spacing 8, floor 3 gives 84.
				int plane = labyrinth.topPlane() - (floor - 1) * labyrinth.spacing();
				return new Band(start, floor, plane, labyrinth.rise());
			}
		}
		return null;
	}

	// Collects the given block within the structure's loaded chunks, from fromDy to toDy above
	// the band's plane. Unloaded chunks are skipped.
	private static List<BlockPos> find(ServerLevel level, Band band, Block block, int fromDy, int toDy) {
		var box = band.start().getBoundingBox();
		List<BlockPos> out = new ArrayList<>();
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		// An arithmetic shift floors negatives: minX -20 gives chunk -2, which covers x -32 to
		// -17.
		for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++)
			for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
				// getChunkNow never loads a chunk; null means not loaded.
				LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
				if (chunk == null) continue;
				// Clamped to where this chunk and the box overlap.
				for (int x = Math.max(box.minX(), cx << 4); x <= Math.min(box.maxX(), (cx << 4) + 15); x++)
					for (int z = Math.max(box.minZ(), cz << 4); z <= Math.min(box.maxZ(), (cz << 4) + 15); z++)
						for (int y = band.plane() + fromDy; y <= band.plane() + toDy; y++)
							if (chunk.getBlockState(cursor.set(x, y, z)).is(block)) out.add(cursor.immutable());
			}
		return out;
	}

	/** A player lit this rune: report progress, or open the secret walls once all are lit. */
	public static void onRuneLit(ServerLevel level, BlockPos pos, Player player) {
		Band band = band(level, pos);
		if (band == null) return;
		Block runeBlock = NightmareBlocks.LABYRINTH_RUNE.get();
		// Runes sit two blocks above the band's plane.
		List<BlockPos> runes = find(level, band, runeBlock, 2, 2);
		int lit = 0;
		BlockPos nearest = null;
		for (BlockPos rune : runes) {
			if (level.getBlockState(rune).getValue(LabyrinthRuneBlock.LIT)) lit++;
			else if (nearest == null || rune.distSqr(pos) < nearest.distSqr(pos)) nearest = rune;
		}
		LabyrinthTheme theme = LabyrinthEvents.themeOf(band.start(), band.floor());
		// If no runes are found, lit equals size 0 and the else branch runs.
		if (lit < runes.size() && nearest != null) {
			Component direction = Component.translatable("trnightmare.labyrinth.dir."
					+ compass(pos, nearest));
			player.displayClientMessage(Component.translatable("trnightmare.labyrinth.rune_lit",
					lit, runes.size(), direction).withStyle(theme.color()), false);
		} else {
			for (BlockPos rune : runes) {
				BlockState state = level.getBlockState(rune);
				level.setBlock(rune, state.setValue(LabyrinthRuneBlock.LIT, true)
						.setValue(LabyrinthRuneBlock.SOLVED, true), Block.UPDATE_ALL);
			}
			// Secret walls span from just above the plane up through the band's height.
			List<BlockPos> walls = find(level, band, NightmareBlocks.LABYRINTH_SECRET_WALL.get(), 1, 5 + band.rise());
			for (BlockPos wall : walls) {
				// The state id is read before the wall turns to air, so this line must stay first.
				level.levelEvent(2001, wall, Block.getId(level.getBlockState(wall)));
				level.setBlock(wall, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
			}
			// Opening sounds at the rune, plus a grind at every third wall column at eye level.
			level.playSound(null, pos, SoundEvents.VAULT_OPEN_SHUTTER, SoundSource.BLOCKS, 2f, 0.6f);
			level.playSound(null, pos, SoundEvents.END_PORTAL_FRAME_FILL, SoundSource.BLOCKS, 1.5f, 0.6f);
			// Java's % is zero for negative multiples too, e.g. x = -6.
			for (BlockPos wall : walls)
				if (wall.getX() % 3 == 0 && wall.getY() == band.plane() + 2)
					level.playSound(null, wall, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 1.2f, 0.5f);
			Component message = Component.translatable("trnightmare.labyrinth.secret_open")
					.withStyle(theme.color());
			for (ServerPlayer other : level.players())
				if (onFloor(level, band, other)) other.displayClientMessage(message, false);
		}
	}

	/** Unlights and unsolves the floor's runes; returns whether any rune changed. */
	static boolean resetFloor(ServerLevel level, StructureStart start, int floor) {
		int top = Integer.MIN_VALUE, rise = 0;
		for (var piece : start.getPieces())
			if (piece instanceof LabyrinthPiece labyrinth) {
				top = labyrinth.topPlane();
				rise = labyrinth.rise();
				break;
			}
		if (top == Integer.MIN_VALUE) return false;
		// Uses the first labyrinth piece's plane and rise, with spacing from rise alone.
		Band band = new Band(start, floor, top - (floor - 1) * LabyrinthLayout.spacingFor(rise), rise);
		boolean changedAny = false;
		for (BlockPos rune : find(level, band, NightmareBlocks.LABYRINTH_RUNE.get(), 2, 2)) {
			BlockState state = level.getBlockState(rune);
			// Runes that are already unlit and unsolved are skipped, so the result is true only on
			// a real change.
			if (!state.getValue(LabyrinthRuneBlock.LIT) && !state.getValue(LabyrinthRuneBlock.SOLVED)) continue;
			level.setBlock(rune, state.setValue(LabyrinthRuneBlock.LIT, false)
					.setValue(LabyrinthRuneBlock.SOLVED, false), Block.UPDATE_ALL);
			changedAny = true;
		}
		return changedAny;
	}

	/** A rune faded: tell the players on its floor. */
	public static void onRuneFaded(ServerLevel level, BlockPos pos) {
		Band band = band(level, pos);
		if (band == null) return;
		Component message = Component.translatable("trnightmare.labyrinth.rune_faded")
				.withStyle(ChatFormatting.DARK_GRAY);
		for (ServerPlayer player : level.players())
			if (onFloor(level, band, player)) player.displayClientMessage(message, true);
	}

	private static boolean onFloor(ServerLevel level, Band band, Player player) {
		BlockPos at = player.blockPosition();
		// Reaches from bandFor(rise) below the plane up to 6 + rise above it.
		return band.start().getBoundingBox().isInside(at)
				&& at.getY() >= band.plane() - LabyrinthLayout.bandFor(band.rise())
				&& at.getY() <= band.plane() + 6 + band.rise();
	}

	private static final String[] COMPASS = {"n", "ne", "e", "se", "s", "sw", "w", "nw"};

	private static String compass(BlockPos from, BlockPos to) {
		// North is -z, so angle 0 is north and east is +90. Example: a target 10 blocks east gives
		// 90°, index 2, "e".
		double angle = Math.toDegrees(Math.atan2(to.getX() - from.getX(), from.getZ() - to.getZ()));
		// Negative angles wrap around: -45° gives -1 and maps to 7, "nw". Both 180° and -180° map
		// to 4, "s".
		int index = Mth.positiveModulo((int) Math.round(angle / 45), 8);
		return COMPASS[index];
	}
}
