package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobAssignmentHelper;
import com.github.ixrotro.trnightmare.feature.leader.LeaderSafety;
import com.github.ixrotro.trnightmare.feature.leader.WorkingConditions;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Nightly raids on nations.
 *
 * <p>Once per night each eligible nation rolls for a raid. The odds scale with
 * its tier and are reduced by {@link NationDeterrence} (see {@link #raidChance}).
 *
 * <p>When a raid starts, a wave chosen by tier musters at the edge of the
 * nation's land; members are told the direction and coordinates. The raiders
 * steer to the nearest defender or march on the capital. If every raider dies,
 * the raid is repelled and spoils go to the nation's storage; if time runs out,
 * the raiders vanish and the storage is plundered.
 *
 * <p>Leaders with danger sense get the coming nights rolled ahead of time and
 * are warned with a title before a predicted raid.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class NationRaids {

    private NationRaids() {
    }

    /** Tag on every spawned raider — identifies it in death/join events. */
    private static final String TAG_RAIDER = "trnightmare_raider";

    /** Cadence of the raid roll and omen checks (10 seconds). */
    private static final int CHECK_TICKS = 200;
    /** Raid update cadence. */
    private static final int UPDATE_TICKS = 20;
    /** How often raiders are steered toward defenders. */
    private static final int RETARGET_TICKS = 40;
    /** A raid not broken within this long counts as lost. */
    private static final long RAID_TIMEOUT = 6000;
    /** Minimum days between raids. */
    private static final long MIN_DAYS_BETWEEN = 3;
    /** Raids are rolled only at night. */
    private static final int NIGHT_START = 13000;
    private static final int NIGHT_END = 22000;
    /** Radius in which raiders look for defenders. */
    private static final double TARGET_RANGE = 32.0;
    /** Raider spawn jitter around the rally point. */
    private static final int SPAWN_SPREAD = 4;

    /**
     * Held only in memory and keyed by nation id, so at most one raid per nation; nothing here
     * survives a restart.
     */
    private static final Map<UUID, Raid> ACTIVE = new HashMap<>();

    private record Spawn(String id, String fallback, int count) {
    }

    private record Wave(String key, List<Spawn> spawns) {
    }

    private static final class Raid {
        final UUID nationId;
        final ResourceKey<Level> dimension;
        /** The edge of the land the horde musters at. */
        final BlockPos rally;
        final Set<UUID> raiders = new HashSet<>();
        final long started;
        final ServerBossEvent bar;
        /**
         * Set once after spawning. The bar divides by it, and it is zero until then.
         */
        int total;

        Raid(UUID nationId, ResourceKey<Level> dimension, BlockPos rally, long started, Component title) {
            this.nationId = nationId;
            this.dimension = dimension;
            this.rally = rally;
            this.started = started;
            this.bar = new ServerBossEvent(title, BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
        }
    }

    /** Summary of a running raid. */
    public record Status(int remaining, int total) {
    }

    public static boolean enabled(MinecraftServer server) {
        return server.getGameRules().getBoolean(TRNightmareGamerules.NATION_RAIDS);
    }

    /** Whether {@code entity} is part of a nation raid. */
    public static boolean isRaider(Entity entity) {
        // The tag's value is the raided nation's id, which is also the ACTIVE key used by onDeath
        // and onJoin.
        return entity.getPersistentData().hasUUID(TAG_RAIDER);
    }

    @Nullable
    public static Status status(Nation nation) {
        Raid raid = ACTIVE.get(nation.id());
        return raid == null ? null : new Status(raid.raiders.size(), raid.total);
    }

    // ================================================================
    //  Driver
    // ================================================================

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int tick = server.getTickCount();
        if (!ACTIVE.isEmpty() && tick % UPDATE_TICKS == 0) {
            // RETARGET_TICKS is a multiple of UPDATE_TICKS, so steering happens on every second
            // update, once per 40 ticks.
            update(server, tick % RETARGET_TICKS == 0);
        }
        if (tick % CHECK_TICKS == 0 && enabled(server)) {
            // roll runs before foresee so that a roll taken this tick sets raidRollDay, and
            // foresee then starts its horizon at tomorrow.
            roll(server);
            foresee(server);
        }
    }

    /** Drops dead raiders from their raid. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) return;
        if (isRaider(entity)) {
            Raid raid = ACTIVE.get(entity.getPersistentData().getUUID(TAG_RAIDER));
            if (raid != null) raid.raiders.remove(entity.getUUID());
            return;
        }
    }

    /** Only raiders still tracked by a running raid may join the world. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!isRaider(event.getEntity())) return;
        Raid raid = ACTIVE.get(event.getEntity().getPersistentData().getUUID(TAG_RAIDER));
        // Raiders restored from disk after a restart, or after their raid ended while they were
        // unloaded, are refused here because ACTIVE no longer tracks them.
        if (raid == null || !raid.raiders.contains(event.getEntity().getUUID())) {
            event.setCanceled(true);
        }
    }

    /** No orphaned boss bars across a server restart. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        for (Raid raid : ACTIVE.values()) raid.bar.removeAllPlayers();
        // Raiders already saved in chunks will be refused by onJoin when they load again.
        ACTIVE.clear();
    }

    // ================================================================
    //  Raids
    // ================================================================

    /**
     * Launches a raid on {@code nation} with the wave for its tier.
     *
     * @return {@code false} if a raid is already running, the nation is a
     *         settlement, no rally point could be found or no raider spawned.
     */
    public static boolean start(MinecraftServer server, Nation nation) {
        // Settlements never receive raids.
        if (ACTIVE.containsKey(nation.id()) || nation.tier() == NationTier.SETTLEMENT) {
            return false;
        }
        GlobalPos rally = findRally(server, nation);
        if (rally == null) return false;
        ServerLevel level = server.getLevel(rally.dimension());
        if (level == null) return false;

        Wave wave = waveFor(nation.tier());
        Component waveName = Component.translatable("trnightmare.nation.raid.wave." + wave.key());
        Raid raid = new Raid(nation.id(), rally.dimension(), rally.pos(),
                level.getGameTime(),
                Component.translatable("trnightmare.nation.raid.bar", waveName, nation.name()));
        RandomSource random = level.getRandom();

        // The raid must be in ACTIVE before spawning: addFreshEntity fires onJoin, which cancels
        // any raider whose raid is not registered.
        ACTIVE.put(nation.id(), raid);
        for (Spawn spawn : wave.spawns()) {
            EntityType<?> type = resolve(spawn);
            if (type == null) continue;
            for (int i = 0; i < spawn.count(); i++) {
                spawnRaider(level, type, rally.pos(), random, raid);
            }
        }
        // Every type failed to resolve or spawn; the raid is withdrawn without setting
        // lastRaidDay.
        if (raid.raiders.isEmpty()) {
            ACTIVE.remove(nation.id());
            return false;
        }
        // total counts only raiders that actually joined, so the bar starts full.
        raid.total = raid.raiders.size();

        // The day is taken from overworld time, matching the day counter used by roll.
        nation.setLastRaidDay(server.overworld().getDayTime() / 24000L);
        NationService.data(server).touch();

        Component direction = Component.translatable(
                "trnightmare.nation.raid.direction." + direction(nation, rally.pos()));
        for (UUID member : nation.members().keySet()) {
            ServerPlayer online = server.getPlayerList().getPlayer(member);
            if (online == null) continue;
            online.sendSystemMessage(Component.translatable("trnightmare.nation.msg.raid_incoming",
                    waveName, nation.name(), direction, rally.pos().getX(), rally.pos().getZ())
                    .withStyle(ChatFormatting.DARK_RED));
            online.playNotifySound(SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 4.0f, 1.0f);
        }
        LeaderSafety.raiseAlarm(level, rally.pos(), nation);
        NationEmbassies.raidAlert(server, nation, rally.pos());
        return true;
    }

    /** Rolls every eligible nation for a raid once per night. A recorded
     *  danger-sense omen for the day replaces the dice, so a foreseen raid
     *  comes when it was foretold. */
    private static void roll(MinecraftServer server) {
        long dayTime = server.overworld().getDayTime();
        long day = dayTime / 24000L;
        long time = dayTime % 24000L;
        // The window is inclusive, 13000 to 22000. Rolls are checked every 200 ticks, and
        // raidRollDay limits each nation to one roll per day.
        if (time < NIGHT_START || time > NIGHT_END) return;
        RandomSource random = server.overworld().getRandom();
        NationWorldData data = NationService.data(server);
        // Iterates a snapshot of the nation list.
        for (Nation nation : List.copyOf(data.all())) {
            if (ACTIVE.containsKey(nation.id()) || nation.tier() == NationTier.SETTLEMENT) continue;
            if (nation.raidRollDay() == day) continue;
            // One roll per day; the day's omen is consumed either way.
            nation.setRaidRollDay(day);
            Float omen = nation.takeRaidOmen(day);
            data.touch();
            // The cooldown is checked after the day's omen is consumed, so an omen falling inside
            // the cooldown is spent unused. With lastRaidDay 10, days 11 and 12 are skipped and
            // day 13 may raid.
            if (day - nation.lastRaidDay() < MIN_DAYS_BETWEEN) continue;
            // The threshold is recomputed now, so a tier or deterrence change since the omen was
            // rolled can change whether a foretold raid happens.
            float roll = omen != null ? omen : random.nextFloat();
            if (roll < raidChance(server, nation)) start(server, nation);
        }
    }

    /** Nightly raid odds by tier, before deterrence. */
    public static float baseRaidChance(Nation nation) {
        // Each tier ordinal adds 0.05: ordinal 2 gives 0.15 and ordinal 3 gives 0.20.
        return 0.05f + 0.05f * nation.tier().ordinal();
    }

    /** The effective nightly odds: {@link #baseRaidChance} reduced by the
     *  nation's deterrence. */
    public static float raidChance(MinecraftServer server, Nation nation) {
        // Worked example: a base of 0.15 with a reduction of 0.5 gives 0.075.
        return baseRaidChance(nation) * (1.0f - NationDeterrence.reduction(server, nation));
    }

    /** Danger sense: an omen is rolled ahead for each day of the warning
     *  horizon, checked against the same chance and spacing as the nightly
     *  roll, and the first predicted raid is announced to the leaders.
     *  {@code raidWarnedDay} keeps a day from being announced twice. */
    private static void foresee(MinecraftServer server) {
        NightmareExtraSkillConfig.Leader cfg = WorkingConditions.config();
        long dayTime = server.overworld().getDayTime();
        long today = dayTime / 24000L;
        long now = server.overworld().getGameTime();
        RandomSource random = server.overworld().getRandom();
        NationWorldData data = NationService.data(server);
        for (Nation nation : List.copyOf(data.all())) {
            // Stale omens are pruned for every nation, including those that are skipped below.
            if (nation.pruneRaidOmens(today)) data.touch();
            // A raid already running needs no warning.
            if (cfg.dangerSenseWarningDays <= 0
                    || ACTIVE.containsKey(nation.id())
                    || nation.tier() == NationTier.SETTLEMENT) continue;
            // A warning needs either a member recently seen with danger sense or a watchful
            // nation.
            if (!sentinel(nation, now, cfg.dangerSenseMemoryTicks)
                    && !NationConditionBlocks.watchful(server, nation)) continue;
            float chance = raidChance(server, nation);
            long projectedLast = nation.lastRaidDay();
            // The first predicted raid inside the horizon, warned only once.
            long predicted = -1L;
            // Today counts only if its night roll hasn't been taken yet, and
            // only with an omen already recorded.
            long first = nation.raidRollDay() == today ? today + 1 : today;
            for (long day = first; day <= today + cfg.dangerSenseWarningDays; day++) {
                Float omen = nation.raidOmen(day);
                if (omen == null) {
                    if (day == today) continue;
                    // Omens are generated once and stored, so the nightly roll later uses this
                    // same value instead of new dice.
                    omen = random.nextFloat();
                    nation.setRaidOmen(day, omen);
                    data.touch();
                }
                // Same spacing as the real roll, measured from the last
                // projected raid.
                if (day - projectedLast < MIN_DAYS_BETWEEN) continue;
                if (omen < chance) {
                    projectedLast = day;
                    // A hit on the day already warned about is passed over, and a later hit in the
                    // horizon may be chosen.
                    if (predicted < 0 && day != nation.raidWarnedDay()) predicted = day;
                }
            }
            // raidWarnedDay is set only if some leader was online, so the warning is retried on
            // later checks.
            if (predicted >= 0 && warn(server, nation, predicted - today)) {
                nation.setRaidWarnedDay(predicted);
                data.touch();
            }
        }
    }

    /** A nation is "sentinel" against a raid when any member was sighted
     *  recently enough with the danger sense. */
    private static boolean sentinel(Nation nation, long now, long window) {
        for (UUID member : nation.members().keySet()) {
            if (WorkingConditions.sightedRecently(member,
                    WorkingConditions.BuffKind.DANGER_SENSE, now, window)) return true;
        }
        return false;
    }

    /** Warns the members who can manage the nation with a title. @return
     *  whether at least one of them was online to be warned. */
    private static boolean warn(MinecraftServer server, Nation nation, long days) {
        boolean warned = false;
        // Zero days ahead means tonight's roll.
        Component when = days <= 0
                ? Component.translatable("trnightmare.nation.raid.foreseen.tonight")
                : Component.translatable("trnightmare.nation.raid.foreseen.days", days);
        for (Map.Entry<UUID, Nation.Member> entry : nation.members().entrySet()) {
            if (!nation.roleOf(entry.getKey()).canManage()) continue;
            ServerPlayer leader = server.getPlayerList().getPlayer(entry.getKey());
            if (leader == null) continue;
            leader.sendSystemMessage(Component.translatable("trnightmare.nation.msg.raid_foreseen",
                    nation.name(), when).withStyle(ChatFormatting.GOLD));
            // Title timings in ticks: fade in 10, stay 60, fade out 20.
            leader.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
            leader.connection.send(new ClientboundSetTitleTextPacket(
                    Component.translatable("trnightmare.nation.raid.foreseen.title")
                            .withStyle(ChatFormatting.GOLD)));
            leader.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.translatable("trnightmare.nation.raid.foreseen.subtitle",
                            nation.name(), when).withStyle(ChatFormatting.YELLOW)));
            leader.playNotifySound(SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.MASTER, 1.0f, 0.6f);
            warned = true;
        }
        return warned;
    }

    private static void update(MinecraftServer server, boolean retarget) {
        NationWorldData data = NationService.data(server);
        Iterator<Map.Entry<UUID, Raid>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Raid raid = iterator.next().getValue();
            Nation nation = data.byId(raid.nationId);
            ServerLevel level = server.getLevel(raid.dimension);
            // The nation or dimension is gone. The raid ends without finish, so no outcome is
            // recorded, no spoils are given and nothing is plundered.
            if (nation == null || level == null) {
                discardRaiders(server, raid);
                raid.bar.removeAllPlayers();
                iterator.remove();
                continue;
            }

            List<Mob> loaded = new ArrayList<>();
            // Dead loaded raiders are dropped here as well as in onDeath. Only loaded Mobs are
            // collected for glowing and steering.
            raid.raiders.removeIf(id -> {
                Entity entity = level.getEntity(id);
                // Unloaded raiders stay counted.
                if (entity == null) return false;
                if (!entity.isAlive()) return true;
                if (entity instanceof Mob mob) loaded.add(mob);
                return false;
            });

            // Fraction of raiders left, for example 3 of 12 gives 0.25. The zero check guards
            // division.
            raid.bar.setProgress(raid.total == 0 ? 0f : (float) raid.raiders.size() / raid.total);
            // Members and partner nations in the raid's dimension see the bar.
            Set<UUID> partners = NationEmbassies.partners(server, nation);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                Nation own = data.nationOf(player.getUUID());
                // Players outside the raid's dimension are removed from the bar even if they
                // belong to the nation.
                boolean show = player.level() == level
                        && (own == nation
                        || (own != null && partners.contains(own.id())));
                if (show) raid.bar.addPlayer(player);
                else raid.bar.removePlayer(player);
            }

            // Victory is checked before the timeout, so killing the last raider wins even after
            // the time limit has passed.
            if (raid.raiders.isEmpty()) {
                finish(server, nation, raid, true);
                iterator.remove();
            } else if (level.getGameTime() - raid.started > RAID_TIMEOUT) {
                // Time ran out: the raiders leave and the raid counts as lost.
                discardRaiders(server, raid);
                finish(server, nation, raid, false);
                iterator.remove();
            } else {
                // Warden reveal: loaded raiders glow.
                if (NationGuilds.wardenReveal(server, nation)) {
                    for (Mob mob : loaded) {
                        mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40, 0, true, false));
                    }
                }
                if (retarget) {
                    for (Mob mob : loaded) steer(level, nation, raid, mob, partners);
                }
            }
        }
    }

    /** Keeps a raider on a live nearby target, otherwise sends it after the
     *  nearest defender, or marching on the capital when none is in range. */
    private static void steer(ServerLevel level, Nation nation, Raid raid, Mob mob,
                              Set<UUID> partners) {
        LivingEntity current = mob.getTarget();
        // 2048 is a squared distance of about 45 blocks. A live target within it is kept; a target
        // beyond it triggers a new search.
        if (current != null && current.isAlive() && current.distanceToSqr(mob) <= 2048.0) return;

        // Searches 32 blocks in every direction around the raider's box.
        AABB box = mob.getBoundingBox().inflate(TARGET_RANGE);
        LivingEntity target = level.getEntitiesOfClass(LivingEntity.class, box,
                        entity -> isDefender(level.getServer(), nation, entity, partners)).stream()
                .min(Comparator.comparingDouble(entity -> entity.distanceToSqr(mob)))
                .orElse(null);
        if (target != null) {
            mob.setTarget(target);
            return;
        }
        // Nobody of the town in range — press on to the capital.
        GlobalPos capital = nation.capital();
        BlockPos goal = capital != null && capital.dimension().equals(raid.dimension)
                ? capital.pos() : raid.rally;
        // The move order is reissued on every retarget pass while no defender is in range.
        mob.getNavigation().moveTo(goal.getX() + 0.5, goal.getY(), goal.getZ() + 0.5, 1.0);
    }

    /** Valid prey: living players of the nation or its partners (not in
     *  creative or spectator), any iron golem or villager, and entities
     *  owned by a member of the nation. */
    private static boolean isDefender(MinecraftServer server, Nation nation, LivingEntity entity,
                                      Set<UUID> partners) {
        if (!entity.isAlive() || isRaider(entity)) return false;
        if (entity instanceof ServerPlayer player) {
            if (player.isCreative() || player.isSpectator()) return false;
            Nation own = NationService.data(server).nationOf(player.getUUID());
            return own == nation || (own != null && partners.contains(own.id()));
        }
        // Any golem or villager counts, whoever it belongs to.
        if (entity instanceof IronGolem || entity instanceof AbstractVillager) return true;
        UUID owner = LeaderJobAssignmentHelper.getOwnerUuid(entity);
        return owner != null && nation.member(owner) != null;
    }

    /**
     * Ends a raid. Repelled: spoils scaled by tier are deposited into the
     * nation's storage. Lost: the raiders plunder the storage.
     */
    private static void finish(MinecraftServer server, Nation nation, Raid raid, boolean repelled) {
        raid.bar.removeAllPlayers();
        nation.recordRaid(repelled);
        NationService.data(server).touch();
        // Spoils scale with the ordinal. Ordinal 2 gives 8 emeralds, 12 iron and 4 gold.
        int tier = nation.tier().ordinal();
        if (repelled) {
            List<ItemStack> spoils = List.of(
                    new ItemStack(Items.EMERALD, 4 * tier),
                    new ItemStack(Items.IRON_INGOT, 6 * tier),
                    new ItemStack(Items.GOLD_INGOT, 2 * tier));
            int stored = 0;
            for (ItemStack spoil : spoils) {
                // Count only what the storage accepted.
                stored += spoil.getCount() - NationEconomy.deposit(server, nation, spoil.copy()).getCount();
            }
            NationService.broadcast(server, nation, Component.translatable(
                            stored > 0
                                    ? "trnightmare.nation.msg.raid_repelled"
                                    : "trnightmare.nation.msg.raid_repelled_no_store",
                            nation.name(), stored)
                    .withStyle(ChatFormatting.GOLD));
        } else {
            // The number passed to plunder grows with tier: 2 plus the ordinal.
            int lost = NationEconomy.plunder(server, nation, 2 + tier,
                    server.overworld().getRandom());
            NationService.broadcast(server, nation, Component.translatable(
                            "trnightmare.nation.msg.raid_lost", nation.name(), lost)
                    .withStyle(ChatFormatting.RED));
        }
    }

    private static void discardRaiders(MinecraftServer server, Raid raid) {
        ServerLevel level = server.getLevel(raid.dimension);
        if (level == null) return;
        // Only loaded raiders can be discarded. The rest are dropped from the set and are refused
        // by onJoin when they load.
        for (UUID id : raid.raiders) {
            Entity entity = level.getEntity(id);
            if (entity != null) entity.discard();
        }
        raid.raiders.clear();
    }

    private static void spawnRaider(ServerLevel level, EntityType<?> type, BlockPos rally,
                                    RandomSource random, Raid raid) {
        Entity entity = type.create(level);
        // Types that do not create a Mob cannot be targeted or steered, so they are discarded.
        if (!(entity instanceof Mob mob)) {
            if (entity != null) entity.discard();
            return;
        }
        // nextInt(9) minus 4 gives an offset from -4 to 4 blocks on each axis.
        int x = rally.getX() + random.nextInt(SPAWN_SPREAD * 2 + 1) - SPAWN_SPREAD;
        int z = rally.getZ() + random.nextInt(SPAWN_SPREAD * 2 + 1) - SPAWN_SPREAD;
        // Spawns on the topmost motion-blocking block, ignoring leaves.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos pos = new BlockPos(x, y, z);
        mob.moveTo(x + 0.5, y, z + 0.5, random.nextFloat() * 360f, 0f);
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.EVENT, null);
        // Keeps raiders from despawning when no player is near.
        mob.setPersistenceRequired();
        // Tag before joining so the join guard sees a claimed raider.
        mob.getPersistentData().putUUID(TAG_RAIDER, raid.nationId);
        // The UUID is added before addFreshEntity for the same reason; onJoin checks membership in
        // this set.
        raid.raiders.add(mob.getUUID());
        // A refused spawn is untracked again so it does not hold the raid open.
        if (!level.addFreshEntity(mob)) {
            raid.raiders.remove(mob.getUUID());
        }
    }

    @Nullable
    private static EntityType<?> resolve(Spawn spawn) {
        // containsKey is checked because the entity registry's get falls back to a default type
        // for unknown ids.
        ResourceLocation id = ResourceLocation.tryParse(spawn.id());
        if (id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            return BuiltInRegistries.ENTITY_TYPE.get(id);
        }
        ResourceLocation fallback = ResourceLocation.tryParse(spawn.fallback());
        return fallback != null && BuiltInRegistries.ENTITY_TYPE.containsKey(fallback)
                ? BuiltInRegistries.ENTITY_TYPE.get(fallback) : null;
    }

    /** The raid wave for a tier; Tensura mobs fall back to vanilla ones
     *  when they are not registered. */
    private static Wave waveFor(NationTier tier) {
        return switch (tier) {
            case VILLAGE -> new Wave("bandits", List.of(
                    new Spawn("minecraft:pillager", "minecraft:pillager", 3),
                    new Spawn("minecraft:vindicator", "minecraft:vindicator", 1),
                    new Spawn("tensura:direwolf", "minecraft:wolf", 2)));
            case TOWN -> new Wave("monsters", List.of(
                    new Spawn("tensura:zombie", "minecraft:zombie", 3),
                    new Spawn("tensura:skeleton", "minecraft:skeleton", 3),
                    new Spawn("tensura:giant_ant", "minecraft:spider", 2),
                    new Spawn("tensura:black_spider", "minecraft:cave_spider", 1),
                    new Spawn("minecraft:vindicator", "minecraft:vindicator", 2)));
            case CITY -> new Wave("orcs", List.of(
                    new Spawn("tensura:orc", "minecraft:vindicator", 10),
                    new Spawn("tensura:direwolf", "minecraft:wolf", 3)));
            // Covers every tier above CITY.
            default -> new Wave("orc_horde", List.of(
                    new Spawn("tensura:orc", "minecraft:vindicator", 12),
                    new Spawn("tensura:orc_lord", "minecraft:ravager", 1),
                    new Spawn("tensura:direwolf", "minecraft:wolf", 4)));
        };
    }

    /**
     * Finds where the raiders muster: an unclaimed chunk bordering the
     * nation's claims (or the claimed chunk itself if the neighbour isn't
     * entity-ticking) near an online member, preferring spots at least two
     * chunks from the member.
     */
    @Nullable
    private static GlobalPos findRally(MinecraftServer server, Nation nation) {
        GlobalPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (UUID member : nation.members().keySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(member);
            if (player == null) continue;
            ServerLevel level = player.serverLevel();
            Set<Long> claims = nation.claims().get(level.dimension());
            if (claims == null) continue;
            ChunkPos here = player.chunkPosition();
            for (long packed : claims) {
                int cx = ChunkPos.getX(packed);
                int cz = ChunkPos.getZ(packed);
                // Checks the four side neighbours of each claimed chunk.
                for (int[] step : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    int nx = cx + step[0];
                    int nz = cz + step[1];
                    // Only unclaimed neighbours count, so the rally lies on the border.
                    if (nation.owns(level.dimension(), ChunkPos.asLong(nx, nz))) continue;
                    // Block centre of a chunk: chunk 3 gives block 3 * 16 + 8 = 56.
                    BlockPos center = new BlockPos((nx << 4) + 8, 0, (nz << 4) + 8);
                    // If the neighbour is not entity-ticking, the claimed chunk's centre is tried
                    // instead; if neither is, the spot is skipped.
                    if (!level.isPositionEntityTicking(center)) {
                        center = new BlockPos((cx << 4) + 8, 0, (cz << 4) + 8);
                        if (!level.isPositionEntityTicking(center)) continue;
                    }
                    int dx = (center.getX() >> 4) - here.x;
                    int dz = (center.getZ() >> 4) - here.z;
                    double distance = Math.sqrt(dx * dx + dz * dz);
                    // Spots closer than two chunks to the player are penalized.
                    double score = distance < 2.0 ? 100.0 + distance : distance;
                    // Strictly less, so on ties the first spot found across members and claims
                    // wins.
                    if (score < bestScore) {
                        bestScore = score;
                        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                center.getX(), center.getZ());
                        best = GlobalPos.of(level.dimension(),
                                new BlockPos(center.getX(), y, center.getZ()));
                    }
                }
            }
        }
        return best;
    }

    /** Which way the horde is coming from, as seen from the capital. */
    private static String direction(Nation nation, BlockPos rally) {
        GlobalPos capital = nation.capital();
        if (capital == null) return "unknown";
        int dx = rally.getX() - capital.pos().getX();
        int dz = rally.getZ() - capital.pos().getZ();
        // Ties go to north or south. With dx 5 and dz -5 the result is north, since negative Z is
        // north.
        if (Math.abs(dx) > Math.abs(dz)) return dx > 0 ? "east" : "west";
        return dz > 0 ? "south" : "north";
    }
}
