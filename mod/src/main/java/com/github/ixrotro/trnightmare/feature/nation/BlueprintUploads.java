/*
 * Rebuilds a player's blueprint file from numbered chunks, keeping one in-progress upload per
 * player UUID in a static map. Index 0 checks the player's permission, the chunk count and the
 * library size, then opens a fresh upload. Later chunks must arrive in order, with the same total
 * and file name, within the timeout of the previous chunk. Once all chunks are in, finish checks
 * permission again, parses the bytes and stores the blueprint in the library. Every rejection
 * removes the player's entry and sends a red chat message.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.feature.nation.blueprint.Blueprint;
import com.github.ixrotro.trnightmare.feature.nation.blueprint.BlueprintLibrary;
import com.github.ixrotro.trnightmare.feature.nation.blueprint.BlueprintReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Reassembles chunked blueprint uploads and files finished schematics into the
 *  nation's library. Bounded three ways: a file size cap, a chunk-count cap, and a
 *  library slot cap. */
public final class BlueprintUploads {
	public static final int CHUNK_SIZE = 24_576;
	public static final int MAX_FILE_BYTES = 4_194_304;
	/**
	 * 4,194,304 / 24,576 is about 170.7, so 171 full chunks are needed to carry 4 MiB. Their
	 * 4,202,496 bytes exceed the byte cap, so the size check in receive is the tighter limit.
	 */
	public static final int MAX_CHUNKS = 171;

	/**
	 * Measured from the last accepted chunk, because lastSeen is reset on every write.
	 */
	private static final long UPLOAD_TIMEOUT_MILLIS = 60_000L;

	private static final Map<UUID, Upload> UPLOADS = new HashMap<>();

	private BlueprintUploads() {}

	private static final class Upload {
		final String fileName;
		final int total;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		/**
		 * Index of the chunk expected next, which also equals the number of chunks accepted so
		 * far.
		 */
		int next;
		long lastSeen = System.currentTimeMillis();

		Upload(String fileName, int total) {
			this.fileName = fileName;
			this.total = total;
		}
	}

	/** Handles one chunk of a player's blueprint upload. */
	public static void receive(ServerPlayer player, String fileName, int index, int total, byte[] data) {
		UUID id = player.getUUID();
		Upload upload = UPLOADS.get(id);

		// A chunk with index 0 always starts over and replaces any unfinished upload from the same
		// player.
		if (index == 0) {
			Nation nation = NationService.nationOf(player);
			if (nation == null || !nation.roleOf(player.getUUID()).canManage()) {
				fail(player, "no_permission_msg");
				return;
			}
			if (total <= 0 || total > MAX_CHUNKS) {
				// Integer division reports the cap as 4 (MiB).
				fail(player, "file_too_big", MAX_FILE_BYTES / (1024 * 1024));
				return;
			}
			// The limit of 24 entries is checked only when an upload starts.
			if (BlueprintLibrary.list(player.getServer(), nation.id()).size() >= 24) {
				fail(player, "library_full", 24);
				return;
			}
			upload = new Upload(fileName, total);
			UPLOADS.put(id, upload);
		}

		// Out-of-sequence or mismatched chunks abandon the upload.
		if (upload == null || index != upload.next || total != upload.total
				|| !fileName.equals(upload.fileName)
				|| System.currentTimeMillis() - upload.lastSeen > UPLOAD_TIMEOUT_MILLIS) {
			UPLOADS.remove(id);
			if (index != 0) {
				fail(player, "upload_interrupted");
			}
			return;
		}

		// Checked before writing, so the buffer never exceeds the cap. With 4,190,000 bytes
		// already held, a 24,576-byte chunk is rejected.
		if (upload.bytes.size() + data.length > MAX_FILE_BYTES) {
			UPLOADS.remove(id);
			fail(player, "file_too_big", MAX_FILE_BYTES / (1024 * 1024));
			return;
		}

		upload.bytes.write(data, 0, data.length);
		upload.next++;
		upload.lastSeen = System.currentTimeMillis();

		// The entry is removed before finish, so a parse or storage failure leaves no state
		// behind.
		if (upload.next >= upload.total) {
			UPLOADS.remove(id);
			finish(player, upload);
		}
	}

	/**
	 * Drops any partial upload for this UUID without messaging anyone.
	 */
	public static void forget(UUID player) {
		UPLOADS.remove(player);
	}

	private static void finish(ServerPlayer player, Upload upload) {
		// The role is checked again because it may change between the first chunk and the last.
		Nation nation = NationService.nationOf(player);
		if (nation == null || !nation.roleOf(player.getUUID()).canManage()) {
			fail(player, "no_permission_msg");
			return;
		}
		try {
			Blueprint blueprint = BlueprintReader.read(upload.fileName, upload.bytes.toByteArray());
			BlueprintLibrary.Info info = BlueprintLibrary.add(player.getServer(), nation.id(), blueprint);
			NationService.broadcast(player.getServer(), nation,
				Component.translatable("trnightmare.nation.build.uploaded",
					player.getDisplayName(), info.name(), info.sizeX(), info.sizeY(), info.sizeZ())
					.withStyle(ChatFormatting.GREEN));
		} catch (BlueprintReader.BlueprintException e) {
			// The reader's error key becomes a message suffix, for example read_<key>.
			fail(player, "read_" + e.key());
		} catch (IOException e) {
			// Storage failures are logged with the stack trace, but the player only sees the
			// unreadable message.
			TRNightmare.LOGGER.warn("Failed to store blueprint {}", upload.fileName, e);
			fail(player, "read_unreadable");
		}
	}

	/**
	 * Keys are prefixed with trnightmare.nation.build., and passing false shows the message in
	 * chat rather than the action bar.
	 */
	private static void fail(ServerPlayer player, String key, Object... args) {
		player.displayClientMessage(
			Component.translatable("trnightmare.nation.build." + key, args).withStyle(ChatFormatting.RED),
			false);
	}
}
