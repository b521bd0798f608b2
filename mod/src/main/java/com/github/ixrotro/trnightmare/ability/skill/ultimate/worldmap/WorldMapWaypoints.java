/*
 * Keeps each player's map waypoints as an NBT list inside the player's persistent data and applies
 * add, rename, remove and teleport requests from the client. Each request reads the whole list
 * with list, edits it in memory, writes it back with store (which replaces the stored list), and
 * then sync sends the full list to that player. Ids come from a separate counter, so a removed id
 * is not handed out again.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.worldmap;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.WorldMapSkill;
import com.github.ixrotro.trnightmare.network.play2client.WorldMapWaypointsPacket;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side store for the player's personal map waypoints, kept in the player's persisted data. */
public final class WorldMapWaypoints {
	// Waypoint mutation actions (client -> server)
	public static final int ADD_AT = 0, ADD_HERE = 1, RENAME = 2, REMOVE = 3, TELEPORT = 4;

	/**
	 * Checked only when adding, so the cap blocks new waypoints but never trims a stored list.
	 */
	public static final int MAX_WAYPOINTS = 64;
	/** Preset marker colours; newly added waypoints cycle through these by id. */
	public static final int[] COLORS = {0xFF5A3C, 0xFFC23C, 0x6CFF7A, 0x6CD8FF, 0x9F7AFF, 0xFF6CD8, 0xFFFFFF, 0x3CFFC8};

	private static final String KEY = "trnightmare_world_map_waypoints";
	private static final String NEXT_KEY = "trnightmare_world_map_waypoint_next";

	public record Waypoint(int id, String name, String dimension, int x, int y, int z, int color) {
	}

	private WorldMapWaypoints() {
	}

	/**
	 * NBT type 10 is a compound; the PlayerPersisted tag is created when absent, so callers can
	 * always write into the returned tag.
	 */
	private static CompoundTag data(Player player) {
		CompoundTag root = player.getPersistentData();
		if (!root.contains("PlayerPersisted", 10)) root.put("PlayerPersisted", new CompoundTag());
		return root.getCompound("PlayerPersisted");
	}

	public static List<Waypoint> list(Player player) {
		List<Waypoint> out = new ArrayList<>();
		// A missing key yields an empty list, so a player with no waypoints gets an empty result.
		ListTag list = data(player).getList(KEY, 10);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag tag = list.getCompound(i);
			out.add(new Waypoint(tag.getInt("id"), tag.getString("name"), tag.getString("dim"),
					tag.getInt("x"), tag.getInt("y"), tag.getInt("z"), tag.getInt("color")));
		}
		return out;
	}

	private static void store(Player player, List<Waypoint> waypoints) {
		ListTag list = new ListTag();
		for (Waypoint waypoint : waypoints) {
			CompoundTag tag = new CompoundTag();
			tag.putInt("id", waypoint.id());
			tag.putString("name", waypoint.name());
			tag.putString("dim", waypoint.dimension());
			tag.putInt("x", waypoint.x());
			tag.putInt("y", waypoint.y());
			tag.putInt("z", waypoint.z());
			tag.putInt("color", waypoint.color());
			list.add(tag);
		}
		data(player).put(KEY, list);
	}

	public static void sync(ServerPlayer player) {
		PacketDistributor.sendToPlayer(player, new WorldMapWaypointsPacket(list(player)), new CustomPacketPayload[0]);
	}

	/** Applies a waypoint mutation sent from the client map screen, then re-syncs the list. {@link #TELEPORT}
	 *  only teleports the player and sends no re-sync. */
	public static void handle(ServerPlayer player, int action, int id, String name, int x, int z) {
		// Requests from a player without the world map skill are dropped without a message or
		// re-sync.
		if (SkillAPI.getSkillsFrom(player).getSkill((ManasSkill) UltimateSkills.WORLD_MAP.get()).isEmpty()) return;
		String dimension = player.level().dimension().location().toString();
		List<Waypoint> waypoints = list(player);

		switch (action) {
			case ADD_AT, ADD_HERE -> {
				if (waypoints.size() >= MAX_WAYPOINTS) {
					player.displayClientMessage(Component.translatable("trnightmare.skill.world_map.waypoint_limit",
							MAX_WAYPOINTS).withStyle(ChatFormatting.RED), true);
					return;
				}
				int wx = action == ADD_HERE ? player.getBlockX() : x;
				int wz = action == ADD_HERE ? player.getBlockZ() : z;
				// ADD_HERE uses the player's own block; ADD_AT takes the client's x and z and asks
				// footing for a height, where Integer.MIN_VALUE means no place to stand.
				int wy = action == ADD_HERE ? player.getBlockY() : WorldMapService.footing(player.serverLevel(), wx, wz);
				if (wy == Integer.MIN_VALUE) {
					player.displayClientMessage(Component.translatable("trnightmare.skill.world_map.no_footing")
							.withStyle(ChatFormatting.RED), true);
					return;
				}
				// A missing counter reads as 0, so the first id is 1; the counter only advances
				// once the limit and footing checks have passed.
				int next = data(player).getInt(NEXT_KEY) + 1;
				data(player).putInt(NEXT_KEY, next);
				// A blank name becomes "Waypoint " plus the id, and any name is trimmed and cut to
				// 32 characters.
				String label = name == null || name.isBlank() ? "Waypoint " + next : name.trim();
				waypoints.add(new Waypoint(next, label.length() > 32 ? label.substring(0, 32) : label,
						dimension, wx, wy, wz, COLORS[(next - 1) % COLORS.length]));
				store(player, waypoints);
			}
			case RENAME -> {
				String label = name == null ? "" : name.trim();
				// A blank rename returns before storing or syncing; an unknown id still stores and
				// syncs an unchanged list.
				if (label.isEmpty()) return;
				waypoints.replaceAll(w -> w.id() == id ? new Waypoint(w.id(),
						label.length() > 32 ? label.substring(0, 32) : label, w.dimension(), w.x(), w.y(), w.z(), w.color()) : w);
				store(player, waypoints);
			}
			case REMOVE -> {
				waypoints.removeIf(w -> w.id() == id);
				store(player, waypoints);
			}
			case TELEPORT -> {
				Waypoint target = waypoints.stream().filter(w -> w.id() == id).findFirst().orElse(null);
				if (target == null) return;
				// Dimensions are compared as registry id strings, so teleporting works only within
				// the current dimension.
				if (!target.dimension().equals(dimension)) {
					player.displayClientMessage(Component.translatable("trnightmare.skill.world_map.other_dimension")
							.withStyle(ChatFormatting.RED), true);
					return;
				}
				// Adding 0.5 to x and z puts the player at the centre of the block.
				WorldMapSkill.mapTeleport(player, target.x() + 0.5, target.y(), target.z() + 0.5);
				return;
			}
			default -> { return; }
		}
		// Reached only after an add, rename or remove that stored a list.
		sync(player);
	}
}
