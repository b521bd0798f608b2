/*
 * Runs daemon raids at structures in a structure tag. A per-player tick check starts a raid when a
 * player with the omen effect stands in a tagged structure piece that holds a living dwarf and
 * whose raid box overlaps no active raid in the same dimension. A server tick check then advances
 * each active raid: while tagged mobs of the raid remain in its search box they are steered back,
 * and once none remain the next wave spawns. After the last wave, nearby players get stats,
 * rewards and a title, and the raid is removed. State lives only in two static maps, raids by raid
 * id and cooldowns by player id, and spawned mobs are tied to their raid only by a UUID stored in
 * their persistent data.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.feature.title.TitleAPI;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.tensura.entity.monster.ArchDaemonEntity;
import io.github.manasmods.tensura.entity.variant.DaemonVariant;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class DaemonRaidHandler {

	/**
	 * Persistent-data keys written on every spawned raid mob; the id key is what getRaidMobs
	 * matches against a raid's UUID.
	 */
	private static final String RAID_ID_TAG = "TrNightmareDaemonRaidId";
	private static final String RAID_WAVE_TAG = "TrNightmareDaemonRaidWave";
	/**
	 * Shared poll interval for the player trigger check and for raid re-checks: 20 ticks, once per
	 * second.
	 */
	private static final int CHECK_INTERVAL_TICKS = 20;
	/**
	 * Wait after a wave is spawned before the raid is checked again: 60 ticks, three seconds.
	 */
	private static final int BETWEEN_WAVES_TICKS = 60;
	/**
	 * Per-player cooldown after starting a raid: 600 ticks, thirty seconds of game time.
	 */
	private static final int TRIGGER_COOLDOWN_TICKS = 20 * 30;
	private static final double RAID_APPROACH_SPEED = 1.0;
	/**
	 * Extra blocks added on every axis of the full-height raid box when collecting players for
	 * messages and rewards.
	 */
	private static final double PLAYER_REWARD_PADDING = 16.0;
	/**
	 * Extra blocks added when searching for raid mobs; a mob that strays beyond this margin no
	 * longer counts as alive for its wave.
	 */
	private static final double RAID_MOB_SEARCH_PADDING = 48.0;

	private static final ResourceLocation LESSER_DAEMON_ID = ResourceLocation.fromNamespaceAndPath("tensura", "lesser_daemon");
	private static final ResourceLocation GREATER_DAEMON_ID = ResourceLocation.fromNamespaceAndPath("tensura", "greater_daemon");
	private static final ResourceLocation ARCH_DAEMON_ID = ResourceLocation.fromNamespaceAndPath("tensura", "arch_daemon");
	private static final ResourceLocation DWARF_ENTITY_ID = ResourceLocation.fromNamespaceAndPath("tensura", "dwarf");
	private static final ResourceLocation AGERA_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "sentient_boss_agera");
	private static final ResourceLocation GII_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "sentient_boss_gii_crimson");

	/**
	 * A player must stand inside a piece of a structure in this tag to trigger a raid.
	 */
	private static final TagKey<Structure> DAEMON_RAID_TRIGGER_STRUCTURES = TagKey.create(
			Registries.STRUCTURE,
			ResourceLocation.fromNamespaceAndPath("trnightmare", "daemon_raid_triggers")
	);

	/**
	 * Keyed by each raid's random UUID, the same value stored in its mobs' persistent data.
	 */
	private static final Map<UUID, ActiveRaid> ACTIVE_RAIDS = new HashMap<>();
	/**
	 * Holds the game tick before which a player cannot trigger again; entries are only cleared on
	 * server stop.
	 */
	private static final Map<UUID, Long> PLAYER_TRIGGER_COOLDOWN = new HashMap<>();

	private DaemonRaidHandler() {
	}

	/**
	 * Clears both static maps so raids and cooldowns from one server run do not carry into the
	 * next in the same process.
	 */
	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		ACTIVE_RAIDS.clear();
		PLAYER_TRIGGER_COOLDOWN.clear();
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		if (player.level().isClientSide) return;
		// Spreads the checks out per player: each player is tested only on ticks where its own
		// tick count is a multiple of 20.
		if (player.tickCount % CHECK_INTERVAL_TICKS != 0) return;
		if (!player.hasEffect(NightmareMobEffects.DAEMON_OMEN)) return;
		if (!(player.level() instanceof ServerLevel level)) return;

		long now = level.getGameTime();
		// A player with no entry defaults to tick 0, so the first trigger is never blocked.
		if (now < PLAYER_TRIGGER_COOLDOWN.getOrDefault(player.getUUID(), 0L)) return;

		StructureStart structureStart = getTriggerStructureStart(level, player.blockPosition());
		// An invalid start means the position lies in no piece of a tagged structure.
		if (!structureStart.isValid()) return;
		// The dwarf must be alive somewhere in the structure's horizontal footprint, at any
		// height.
		if (!hasVillageResident(level, structureStart.getBoundingBox(), DWARF_ENTITY_ID)) return;

		BoundingBox raidBounds = createRaidBounds(structureStart.getBoundingBox());
		// The candidate box is compared with existing raid boxes in the same dimension, so two
		// overlapping raids never run at once.
		if (hasNearbyActiveRaid(level, raidBounds)) return;

		// The trigger is consumed and the cooldown set only after the raid is registered; any
		// failed check above leaves the omen untouched.
		startRaid(level, player, structureStart);
		RaidTriggerUtil.consumeTrigger(player);
		PLAYER_TRIGGER_COOLDOWN.put(player.getUUID(), now + TRIGGER_COOLDOWN_TICKS);
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (ACTIVE_RAIDS.isEmpty()) return;

		Iterator<Map.Entry<UUID, ActiveRaid>> iterator = ACTIVE_RAIDS.entrySet().iterator();
		while (iterator.hasNext()) {
			ActiveRaid raid = iterator.next().getValue();
			// A raid whose dimension the server no longer returns is dropped without rewards.
			ServerLevel level = event.getServer().getLevel(raid.dimension);
			if (level == null) {
				iterator.remove();
				continue;
			}

			long now = level.getGameTime();
			// Each raid is handled at most once per scheduled action tick; all other server ticks
			// skip it.
			if (now < raid.nextActionTick) continue;

			// While the raid area's entities are not ticking, its mobs cannot be found, so the
			// raid waits instead of treating the wave as cleared.
			if (!isRaidAreaEntityTicking(level, raid)) {
				raid.nextActionTick = now + CHECK_INTERVAL_TICKS;
				continue;
			}

			// A wave counts as cleared only when no tagged mob is alive inside the padded search
			// box, whether the others died, despawned or wandered off.
			if (hasWaveMobsAlive(level, raid)) {
				steerRaidMobs(level, raid);
				raid.nextActionTick = now + CHECK_INTERVAL_TICKS;
				continue;
			}

			// spawnedWaves counts waves already spawned, so completion comes only after the last
			// wave is cleared. On EASY, waves 1 to 5 spawn, and the next clear check sees 5 >= 5
			// and finishes.
			if (raid.spawnedWaves >= raid.maxWaves) {
				grantRaidWinStat(level, raid);
				grantRaidRewards(level, raid);
				RaidTauntHandler.clearRaidTaunts(level, raid.raidBounds);
				grantCompletionTitle(level, raid, TitleAPI.SAVIOR_OF_DWARGON);
				broadcast(level, raid, Component.translatable("trnightmare.daemon_raid.complete").withStyle(ChatFormatting.GOLD));
				// Removal goes through the iterator because the map is being iterated.
				iterator.remove();
				continue;
			}

			// Incremented before spawning so spawnWave and the mob tags see a 1-based wave number.
			raid.spawnedWaves++;
			spawnWave(level, raid);
			raid.nextActionTick = now + BETWEEN_WAVES_TICKS;
			broadcast(
					level,
					raid,
					Component.translatable("trnightmare.daemon_raid.wave", raid.spawnedWaves, raid.maxWaves).withStyle(ChatFormatting.RED)
			);
		}
	}

	/**
	 * Builds the raid with its anchor at surface height over the structure centre and its first
	 * action tick set to now. The next server tick then finds no raid mobs and spawns wave 1.
	 */
	private static void startRaid(ServerLevel level, ServerPlayer triggerPlayer, StructureStart structureStart) {
		BoundingBox structureBounds = structureStart.getBoundingBox();
		BoundingBox raidBounds = createRaidBounds(structureBounds);
		BlockPos center = surfaceAnchor(level, structureBounds.getCenter());
		ActiveRaid raid = new ActiveRaid(
				UUID.randomUUID(),
				level.dimension(),
				center.immutable(),
				structureBounds,
				raidBounds,
				maxWaves(level.getDifficulty()),
				level.getGameTime()
		);
		ACTIVE_RAIDS.put(raid.id, raid);
		triggerPlayer.awardStat(Stats.CUSTOM.get(Stats.RAID_TRIGGER));
		RaidTauntHandler.applyRaidTaunt(triggerPlayer);
		Component startMessage = Component.translatable("trnightmare.daemon_raid.start").withStyle(ChatFormatting.DARK_RED);
		broadcast(level, raid, startMessage);
	}

	private static boolean hasNearbyActiveRaid(ServerLevel level, BoundingBox candidateBounds) {
		for (ActiveRaid raid : ACTIVE_RAIDS.values()) {
			if (!raid.dimension.equals(level.dimension())) continue;
			if (raid.raidBounds.intersects(candidateBounds)) return true;
		}
		return false;
	}

	private static StructureStart getTriggerStructureStart(ServerLevel level, BlockPos pos) {
		return level.structureManager().getStructureWithPieceAt(pos, DAEMON_RAID_TRIGGER_STRUCTURES);
	}

	/**
	 * Returns false when the entity id is not registered, so an absent dwarf type blocks every
	 * raid.
	 */
	private static boolean hasVillageResident(ServerLevel level, BoundingBox villageBounds, ResourceLocation entityId) {
		Optional<EntityType<?>> typeOpt = BuiltInRegistries.ENTITY_TYPE.getOptional(entityId);
		if (typeOpt.isEmpty()) return false;
		return !level.getEntities(typeOpt.get(), toHorizontalSearchBox(level, villageBounds), Entity::isAlive).isEmpty();
	}

	private static boolean hasWaveMobsAlive(ServerLevel level, ActiveRaid raid) {
		return !getRaidMobs(level, raid).isEmpty();
	}

	/**
	 * Tests the anchor and the four corners of the raid box at the anchor's height; if any one is
	 * not entity-ticking the whole raid is treated as unloaded.
	 */
	private static boolean isRaidAreaEntityTicking(ServerLevel level, ActiveRaid raid) {
		BoundingBox b = raid.raidBounds;
		int y = raid.center.getY();
		return level.isPositionEntityTicking(raid.center)
				&& level.isPositionEntityTicking(new BlockPos(b.minX(), y, b.minZ()))
				&& level.isPositionEntityTicking(new BlockPos(b.minX(), y, b.maxZ()))
				&& level.isPositionEntityTicking(new BlockPos(b.maxX(), y, b.minZ()))
				&& level.isPositionEntityTicking(new BlockPos(b.maxX(), y, b.maxZ()));
	}

	/**
	 * A mob belongs only if the stored UUID equals this raid's id; untagged mobs and mobs from
	 * other raids are excluded.
	 */
	private static boolean belongsToRaid(Mob mob, UUID raidId) {
		var tag = mob.getPersistentData();
		return tag.hasUUID(RAID_ID_TAG) && raidId.equals(tag.getUUID(RAID_ID_TAG));
	}

	/**
	 * Wave counts match the lengths of the wave tables: 5 easy, 7 normal, 10 hard. Peaceful also
	 * gets 7, and forDifficulty gives it the normal table.
	 */
	private static int maxWaves(Difficulty difficulty) {
		return switch (difficulty) {
			case EASY -> 5;
			case NORMAL -> 7;
			case HARD -> 10;
			case PEACEFUL -> 7;
		};
	}

	/**
	 * Each count is sampled independently from the row for the current wave. A boss roll consumes
	 * a random float only when that row's chance is above zero; on hard wave 9, for example, Agera
	 * spawns when the roll is below 0.10.
	 */
	private static void spawnWave(ServerLevel level, ActiveRaid raid) {
		WaveDefinition wave = WaveDefinition.forDifficulty(level.getDifficulty(), raid.spawnedWaves);
		RandomSource random = level.getRandom();

		spawnCount(level, raid, LESSER_DAEMON_ID, wave.lesser.sample(random));
		spawnCount(level, raid, GREATER_DAEMON_ID, wave.greater.sample(random));
		spawnCount(level, raid, ARCH_DAEMON_ID, wave.arch.sample(random));

		if (wave.ageraChance > 0f && random.nextFloat() < wave.ageraChance) {
			spawnCount(level, raid, AGERA_ID, 1);
		}
		if (wave.giiChance > 0f && random.nextFloat() < wave.giiChance) {
			spawnCount(level, raid, GII_ID, 1);
		}
	}

	private static void spawnCount(ServerLevel level, ActiveRaid raid, ResourceLocation entityId, int count) {
		for (int i = 0; i < count; i++) {
			spawnSingle(level, raid, entityId);
		}
	}

	/**
	 * Up to 10 tries, each with a fresh entity placed at a new random position and discarded if it
	 * collides. If all ten collide nothing spawns, so a wave can be smaller than its sampled
	 * count. A type that does not create a Mob ends the attempt at once.
	 */
	private static void spawnSingle(ServerLevel level, ActiveRaid raid, ResourceLocation entityId) {
		Optional<EntityType<?>> typeOpt = BuiltInRegistries.ENTITY_TYPE.getOptional(entityId);
		if (typeOpt.isEmpty()) return;

		for (int attempt = 0; attempt < 10; attempt++) {
			Entity candidate = typeOpt.get().create(level);
			if (!(candidate instanceof Mob mob)) return;

			BlockPos spawnPos = pickSpawnPos(level, raid, level.getRandom());
			mob.moveTo(
					spawnPos.getX() + 0.5D,
					spawnPos.getY(),
					spawnPos.getZ() + 0.5D,
					level.getRandom().nextFloat() * 360.0F,
					0.0F
			);

			if (!level.noCollision(mob, mob.getBoundingBox())) {
				mob.discard();
				continue;
			}

			// Tags and the persistence flag are set before the entity is added, so it counts as a
			// raid member from its first tick and is not despawned as an ordinary mob.
			mob.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), MobSpawnType.EVENT, null);
			applyDaemonRaidVariant(mob);
			var tag = mob.getPersistentData();
			tag.putUUID(RAID_ID_TAG, raid.id);
			tag.putInt(RAID_WAVE_TAG, raid.spawnedWaves);
			mob.setPersistenceRequired();
			level.addFreshEntity(mob);
			moveMobTowardRaid(mob, raid);
			return;
		}
	}

	/**
	 * Picks a random column in the raid box at its heightmap surface and accepts it if its squared
	 * distance to the anchor, including height, is at least 36 (6 blocks). After 16 rejected tries
	 * it falls back to the anchor itself.
	 */
	private static BlockPos pickSpawnPos(ServerLevel level, ActiveRaid raid, RandomSource random) {
		int minDistanceSqr = 6 * 6;
		for (int attempt = 0; attempt < 16; attempt++) {
			int x = randomBetween(random, raid.raidBounds.minX(), raid.raidBounds.maxX());
			int z = randomBetween(random, raid.raidBounds.minZ(), raid.raidBounds.maxZ());
			int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			BlockPos spawnPos = new BlockPos(x, y, z);
			if (spawnPos.distSqr(raid.center) >= minDistanceSqr) return spawnPos;
		}
		return raid.center;
	}

	/**
	 * Only arch daemons receive a random lineage variant; other types keep whatever finalizeSpawn
	 * gave them.
	 */
	private static void applyDaemonRaidVariant(Mob mob) {
		if (mob instanceof ArchDaemonEntity arch) {
			arch.setVariant(DaemonVariant.Linage.getRandom(arch));
		}
	}

	private static void broadcast(ServerLevel level, ActiveRaid raid, Component message) {
		for (ServerPlayer player : getNearbyPlayers(level, raid)) {
			player.displayClientMessage(message, false);
		}
	}

	private static void grantCompletionTitle(ServerLevel level, ActiveRaid raid, ResourceLocation titleId) {
		for (ServerPlayer player : getNearbyPlayers(level, raid)) {
			TitleAPI.grant(player, titleId);
		}
	}

	private static void grantRaidWinStat(ServerLevel level, ActiveRaid raid) {
		for (ServerPlayer player : getNearbyPlayers(level, raid)) {
			player.awardStat(Stats.CUSTOM.get(Stats.RAID_WIN));
		}
	}

	private static void grantRaidRewards(ServerLevel level, ActiveRaid raid) {
		for (ServerPlayer player : getNearbyPlayers(level, raid)) {
			RaidRewardTables.grant(player, RaidRewardTables.DAEMON_RAID, level.getRandom());
		}
	}

	/**
	 * Uses the raid box over the full build height, widened by 16 on every axis; every message,
	 * stat, reward and title goes to this set.
	 */
	private static List<ServerPlayer> getNearbyPlayers(ServerLevel level, ActiveRaid raid) {
		return level.getEntitiesOfClass(
				ServerPlayer.class,
				toHorizontalSearchBox(level, raid.raidBounds).inflate(PLAYER_REWARD_PADDING)
		);
	}

	private static List<Mob> getRaidMobs(ServerLevel level, ActiveRaid raid) {
		return level.getEntitiesOfClass(
				Mob.class,
				toHorizontalSearchBox(level, raid.raidBounds).inflate(RAID_MOB_SEARCH_PADDING),
				mob -> belongsToRaid(mob, raid.id)
		);
	}

	/**
	 * A mob whose column lies outside the raid box is teleported to the surface above the anchor
	 * with its path cleared. Every mob, moved or not, is then sent toward the anchor again.
	 */
	private static void steerRaidMobs(ServerLevel level, ActiveRaid raid) {
		for (Mob mob : getRaidMobs(level, raid)) {
			if (!isWithinRaidBounds(raid.raidBounds, mob.blockPosition())) {
				teleportRaidMob(level, mob, raid);
			}
			moveMobTowardRaid(mob, raid);
		}
	}

	private static void teleportRaidMob(ServerLevel level, Mob mob, ActiveRaid raid) {
		BlockPos returnPos = surfaceAnchor(level, raid.center);
		mob.teleportTo(returnPos.getX() + 0.5D, returnPos.getY(), returnPos.getZ() + 0.5D);
		mob.getNavigation().stop();
	}

	private static void moveMobTowardRaid(Mob mob, ActiveRaid raid) {
		mob.getNavigation().moveTo(
				raid.center.getX() + 0.5D,
				raid.center.getY(),
				raid.center.getZ() + 0.5D,
				RAID_APPROACH_SPEED
		);
	}

	/**
	 * Keeps only the x and z of the anchor and takes y from the heightmap, so the result sits on
	 * the top motion-blocking block, ignoring leaves.
	 */
	private static BlockPos surfaceAnchor(ServerLevel level, BlockPos anchor) {
		int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, anchor.getX(), anchor.getZ());
		return new BlockPos(anchor.getX(), y, anchor.getZ());
	}

	// Pads the structure bounds by 10% per axis (at least 2 blocks horizontally, 1 vertically).
	private static BoundingBox createRaidBounds(BoundingBox structureBounds) {
		// Example: a structure 40 blocks wide gives ceil(4.0) = 4 blocks of padding, while one 10
		// wide gives ceil(1.0) = 1, raised to the minimum of 2.
		int xPadding = Math.max(2, (int) Math.ceil((structureBounds.maxX() - structureBounds.minX() + 1) * 0.10D));
		int yPadding = Math.max(1, (int) Math.ceil((structureBounds.maxY() - structureBounds.minY() + 1) * 0.10D));
		int zPadding = Math.max(2, (int) Math.ceil((structureBounds.maxZ() - structureBounds.minZ() + 1) * 0.10D));
		return new BoundingBox(
				structureBounds.minX() - xPadding,
				structureBounds.minY() - yPadding,
				structureBounds.minZ() - zPadding,
				structureBounds.maxX() + xPadding,
				structureBounds.maxY() + yPadding,
				structureBounds.maxZ() + zPadding
		);
	}

	/**
	 * Height is ignored; only the x and z columns are tested, both ends inclusive.
	 */
	private static boolean isWithinRaidBounds(BoundingBox bounds, BlockPos pos) {
		return pos.getX() >= bounds.minX()
				&& pos.getX() <= bounds.maxX()
				&& pos.getZ() >= bounds.minZ()
				&& pos.getZ() <= bounds.maxZ();
	}

	/**
	 * BoundingBox maxima are inclusive block coordinates, so 1 is added to cover the last block in
	 * the continuous AABB. The y range spans the whole build height.
	 */
	private static AABB toHorizontalSearchBox(ServerLevel level, BoundingBox bounds) {
		return new AABB(
				bounds.minX(),
				level.getMinBuildHeight(),
				bounds.minZ(),
				bounds.maxX() + 1.0D,
				level.getMaxBuildHeight(),
				bounds.maxZ() + 1.0D
		);
	}

	/**
	 * Inclusive on both ends: for min 3 and max 5, nextInt(3) gives 0 to 2, so the result is 3 to
	 * 5. A reversed or equal range returns min.
	 */
	private static int randomBetween(RandomSource random, int min, int max) {
		if (max <= min) return min;
		return min + random.nextInt(max - min + 1);
	}

	/**
	 * Mutable per-raid state: only spawnedWaves and nextActionTick change after construction, both
	 * written by onServerTick.
	 */
	private static final class ActiveRaid {
		private final UUID id;
		private final ResourceKey<Level> dimension;
		private final BlockPos center;
		private final BoundingBox structureBounds;
		private final BoundingBox raidBounds;
		private final int maxWaves;
		private int spawnedWaves;
		private long nextActionTick;

		private ActiveRaid(UUID id, ResourceKey<Level> dimension, BlockPos center, BoundingBox structureBounds,
						   BoundingBox raidBounds, int maxWaves, long startTick) {
			this.id = id;
			this.dimension = dimension;
			this.center = center;
			this.structureBounds = structureBounds;
			this.raidBounds = raidBounds;
			this.maxWaves = maxWaves;
			this.spawnedWaves = 0;
			this.nextActionTick = startTick;
		}
	}

	private record WaveDefinition(CountRange lesser, CountRange greater, CountRange arch,
								  float ageraChance, float giiChance) {

		/**
		 * Clamps the 1-based wave to the table. Wave 1 reads index 0, wave 0 also reads index 0,
		 * and any wave past the end reuses the last row.
		 */
		private static WaveDefinition forDifficulty(Difficulty difficulty, int wave) {
			WaveDefinition[] table = switch (difficulty) {
				case EASY -> EASY_WAVES;
				case HARD -> HARD_WAVES;
				case NORMAL, PEACEFUL -> NORMAL_WAVES;
			};
			int index = Math.max(0, Math.min(table.length - 1, wave - 1));
			return table[index];
		}
	}

	private record CountRange(int min, int max) {
		private static CountRange of(int min, int max) {
			return new CountRange(min, max);
		}

		/**
		 * Inclusive sample like randomBetween; a range with max not above min always yields min.
		 */
		private int sample(RandomSource random) {
			if (max <= min) return min;
			return min + random.nextInt(max - min + 1);
		}
	}

	/**
	 * Shared empty range that always samples 0 spawns.
	 */
	private static final CountRange NONE = CountRange.of(0, 0);

	/**
	 * Row i defines wave i + 1, and the table length equals the easy wave count from maxWaves.
	 */
	private static final WaveDefinition[] EASY_WAVES = new WaveDefinition[]{
			new WaveDefinition(CountRange.of(4, 8), NONE, NONE, 0f, 0f),
			new WaveDefinition(CountRange.of(4, 8), CountRange.of(1, 3), NONE, 0f, 0f),
			new WaveDefinition(CountRange.of(5, 10), CountRange.of(2, 4), NONE, 0f, 0f),
			new WaveDefinition(CountRange.of(5, 12), CountRange.of(2, 6), NONE, 0f, 0f),
			new WaveDefinition(CountRange.of(5, 12), CountRange.of(2, 8), CountRange.of(1, 2), 0f, 0f),
	};

	/**
	 * The first five rows repeat the easy table; rows 6 and 7 add larger arch daemon counts.
	 */
	private static final WaveDefinition[] NORMAL_WAVES = new WaveDefinition[]{
			new WaveDefinition(CountRange.of(4, 8), NONE, NONE, 0f, 0f),
			new WaveDefinition(CountRange.of(4, 8), CountRange.of(1, 3), NONE, 0f, 0f),
			new WaveDefinition(CountRange.of(5, 10), CountRange.of(2, 4), NONE, 0f, 0f),
			new WaveDefinition(CountRange.of(5, 12), CountRange.of(2, 6), NONE, 0f, 0f),
			new WaveDefinition(CountRange.of(5, 12), CountRange.of(2, 8), CountRange.of(1, 2), 0f, 0f),
			new WaveDefinition(CountRange.of(6, 14), CountRange.of(3, 10), CountRange.of(2, 4), 0f, 0f),
			new WaveDefinition(CountRange.of(8, 18), CountRange.of(4, 12), CountRange.of(3, 7), 0f, 0f),
	};

	/**
	 * Waves 7 to 10 share the same counts. Wave 9 adds a 10% Agera chance and wave 10 a 5% chance
	 * for the crimson boss.
	 */
	private static final WaveDefinition[] HARD_WAVES = new WaveDefinition[]{
			new WaveDefinition(CountRange.of(4, 8), NONE, NONE, 0f, 0f),
			new WaveDefinition(CountRange.of(4, 8), CountRange.of(1, 3), NONE, 0f, 0f),
			new WaveDefinition(CountRange.of(5, 10), CountRange.of(2, 4), NONE, 0f, 0f),
			new WaveDefinition(CountRange.of(5, 12), CountRange.of(2, 6), NONE, 0f, 0f),
			new WaveDefinition(CountRange.of(5, 12), CountRange.of(2, 8), CountRange.of(1, 2), 0f, 0f),
			new WaveDefinition(CountRange.of(6, 14), CountRange.of(3, 10), CountRange.of(2, 4), 0f, 0f),
			new WaveDefinition(CountRange.of(8, 18), CountRange.of(4, 12), CountRange.of(3, 7), 0f, 0f),
			new WaveDefinition(CountRange.of(8, 18), CountRange.of(4, 12), CountRange.of(3, 7), 0f, 0f),
			new WaveDefinition(CountRange.of(8, 18), CountRange.of(4, 12), CountRange.of(3, 7), 0.10f, 0f),
			new WaveDefinition(CountRange.of(8, 18), CountRange.of(4, 12), CountRange.of(3, 7), 0f, 0.05f),
	};
}
