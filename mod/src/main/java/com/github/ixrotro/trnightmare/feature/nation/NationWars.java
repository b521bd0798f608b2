/*
 * Runs wars between nations on the shared NationWorldData, whose wars and truces lists every
 * method here reads or edits, calling touch() after each change. A declaration goes through
 * prepare(), which picks a target from the chosen objective and can fall back or refuse, and then
 * begin(), which replaces any earlier war between the pair and stakes a banner. onServerTick then
 * polls every live war: it dissolves wars whose nations are gone or no longer at war, hands
 * expired wars to the defender, and otherwise advances the banner or border hold or checks the
 * pylon. finish() is the single place where a war ends with spoils: it moves coffer tribute,
 * forces peace and records a fresh truce.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.registry.NationBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Wars between nations. A declaration arms an objective - capture a war
 * banner, destroy a ward pylon, or hold a claimed chunk on the border. If the
 * attacker satisfies the objective it wins; if the war clock runs out first,
 * the defender wins. The winner takes coffer tribute and both sides get a
 * truce.
 *
 * <p>Wars exist only between nations marked {@code atWar}; every poll checks
 * that and dissolves wars that no longer hold.
 *
 * <p>Polls on the global server tick, throttled to once a second.</p>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class NationWars {

    /**
     * One in-game day in ticks; config values given in days become ticks through this, and days()
     * turns ticks back into days.
     */
    public static final long DAY = 24_000L;

    /**
     * Poll period in ticks. Each uncontested poll adds exactly this much hold progress, and it is
     * also the floor for hold length and alert spacing.
     */
    private static final int TICK_INTERVAL = 20;

    private NationWars() {
    }

    /**
     * Every war setting is read through here, so config changes reach running wars on the next
     * poll.
     */
    static NightmareExtraSkillConfig.Nation config() {
        return NationWards.config();
    }

    /**
     * Overworld game time is the single clock for war starts, truce ends and alert stamps,
     * whatever dimension the target is in.
     */
    public static long now(MinecraftServer server) {
        return server.overworld().getGameTime();
    }

    /**
     * warDurationDays * DAY rounded, with a floor of DAY / 20 = 1200 ticks; for example 0.5 days
     * gives 12000 ticks and 0 days gives 1200. It is recomputed on each call, so running wars
     * follow config edits.
     */
    public static long durationTicks() {
        return Math.max(DAY / 20, Math.round(config().warDurationDays * DAY));
    }

    /**
     * Negative tick counts print as 0.0. Locale.ROOT keeps the decimal point a dot; for example
     * 36000 ticks gives "1.5".
     */
    public static String days(long ticks) {
        return String.format(Locale.ROOT, "%.1f", Math.max(0, ticks) / (double) DAY);
    }

    /** The standing war between two nations, or null. */
    @Nullable
    public static NationWar between(MinecraftServer server, @Nullable Nation a, @Nullable Nation b) {
        // A missing nation or a nation paired with itself never has a war. Otherwise the first
        // matching war in list order is returned.
        if (a == null || b == null || a == b) {
            return null;
        }
        for (NationWar war : NationService.data(server).wars()) {
            if (war.between(a.id(), b.id())) {
                return war;
            }
        }
        return null;
    }

    /**
     * A fresh list of each war whose involves() test matches the nation's id, whichever side it is
     * on.
     */
    public static List<NationWar> warsOf(MinecraftServer server, Nation nation) {
        List<NationWar> out = new ArrayList<>();
        for (NationWar war : NationService.data(server).wars()) {
            if (war.involves(nation.id())) {
                out.add(war);
            }
        }
        return out;
    }

    /**
     * Compared by id, so any Nation instance carrying the same id is treated as the attacker.
     */
    public static boolean isAttacker(NationWar war, Nation nation) {
        return war.attacker.equals(nation.id());
    }

    /** Truce between two nations, ticks remaining (0 = none). */
    public static long truceTicksLeft(MinecraftServer server, Nation a, Nation b) {
        // When several truces match the pair, the longest remaining one wins. An expired truce
        // gives a negative value, so the result stays 0.
        long now = now(server);
        long left = 0;
        for (NationWar.Truce truce : NationService.data(server).truces()) {
            if (truce.between(a.id(), b.id())) {
                left = Math.max(left, truce.until() - now);
            }
        }
        return left;
    }

    /**
     * Goes negative once the clock passes the end; callers format it through days(), which clamps
     * it to 0.0.
     */
    public static long ticksLeft(MinecraftServer server, NationWar war) {
        return war.started + durationTicks() - now(server);
    }

    /** Ticks the attacker must hold the objective to win it. */
    public static int holdTicks(NationWar war) {
        // Border wars use the border setting; banner and pylon wars use the banner setting.
        // Minutes become ticks by * 60 * 20, so 2.5 minutes gives 3000 ticks, with a floor of one
        // poll interval.
        double minutes = war.objective == NationWar.Objective.BORDER
                ? config().warBorderHoldMinutes : config().warBannerHoldMinutes;
        return Math.max(TICK_INTERVAL, (int) Math.round(minutes * 60 * 20));
    }

    /** Hold progress as a whole percent (0 for ward pylons). */
    public static int progressPercent(NationWar war) {
        // Pylon wars have no hold, so they always report 0.
        if (war.objective == NationWar.Objective.PYLON) {
            return 0;
        }
        // Rounded and capped at 100; for example 1500 of 3000 held ticks gives 50.
        return Math.min(100, Math.round(war.progress * 100f / holdTicks(war)));
    }

    /** Builds the war a declaration would start, or null when the defender offers no target. */
    @Nullable
    static NationWar prepare(ServerPlayer player, Nation attacker, Nation defender, NationWar.Objective objective) {
        // Only builds the war object and messages the player; nothing is stored until begin() is
        // called with the result.
        MinecraftServer server = player.getServer();
        long now = now(server);
        // With no pylon, the objective becomes BANNER and control falls past the border branch
        // into the capital-banner path below.
        if (objective == NationWar.Objective.PYLON) {
            GlobalPos best = nearestPylon(server, defender, player);
            if (best != null) {
                return new NationWar(attacker.id(), defender.id(), objective, now, best);
            }
            player.displayClientMessage(Component.translatable(
                    "trnightmare.nation.msg.war_no_pylon", defender.name()).withStyle(ChatFormatting.YELLOW), false);
            objective = NationWar.Objective.BANNER; // no pylon: fall back to the war banner
        }
        if (objective == NationWar.Objective.BORDER) {
            GlobalPos target = borderChunk(player, attacker, defender);
            if (target == null) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.nation.msg.war_no_border", defender.name()).withStyle(ChatFormatting.RED), false);
                return null;
            }
            return new NationWar(attacker.id(), defender.id(), objective, now, target);
        }
        // Banner path: it needs a capital or at least one claimed chunk, and it always yields a
        // BANNER war.
        GlobalPos anchor = anchor(defender);
        if (anchor == null) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.nation.msg.war_no_capital", defender.name()).withStyle(ChatFormatting.RED), false);
            return null;
        }
        // The target starts at the anchor itself; begin() moves it onto the spot where the banner
        // is actually placed.
        return new NationWar(attacker.id(), defender.id(), NationWar.Objective.BANNER, now, anchor);
    }

    /** Register a prepared war, replacing any existing war between the two nations. */
    static void begin(MinecraftServer server, NationWorldData data, NationWar war) {
        // Any earlier war between the pair is removed, with its banner, before the new one is
        // added.
        dropWar(server, data, war.attacker, war.defender);
        Nation defender = data.byId(war.defender);
        // When no standable spot is found, the target stays at the anchor and hold() tries placing
        // the banner again on each poll.
        if (war.objective == NationWar.Objective.BANNER && war.target != null && defender != null) {
            BlockPos placed = placeBanner(server, defender, war.target);
            if (placed != null) {
                war.target = GlobalPos.of(war.target.dimension(), placed);
            }
        }
        data.wars().add(war);
        data.touch();
        Nation attacker = data.byId(war.attacker);
        if (attacker != null && defender != null && war.target != null) {
            // Both sides get the same text in different colours; each broadcast gets its own copy,
            // so neither style affects the other.
            Component where = Component.translatable("trnightmare.nation.msg.war_target", war.objective.displayName(),
                    war.target.pos().getX(), war.target.pos().getZ());
            NationService.broadcast(server, attacker, where.copy().withStyle(ChatFormatting.GOLD));
            NationService.broadcast(server, defender, where.copy().withStyle(ChatFormatting.RED));
        }
    }

    /** Drop any war between two nations without spoils. */
    static void dropWar(MinecraftServer server, NationWorldData data, UUID a, UUID b) {
        // Matches are collected inside removeIf, and their banners are removed only after the list
        // edit has finished.
        List<NationWar> dropped = new ArrayList<>();
        data.wars().removeIf(war -> {
            if (war.between(a, b)) {
                dropped.add(war);
                return true;
            }
            return false;
        });
        for (NationWar war : dropped) {
            removeBanner(server, war);
        }
        // touch() runs only when at least one war was actually removed.
        if (!dropped.isEmpty()) {
            data.touch();
        }
    }

    /** Called when a ward pylon is removed: any war targeting it is won by the attacker. */
    public static void pylonRemoved(ServerLevel level, BlockPos pos) {
        // finish() removes wars from data.wars(), so the loop walks a copy.
        MinecraftServer server = level.getServer();
        NationWorldData data = NationService.data(server);
        for (NationWar war : new ArrayList<>(data.wars())) {
            // Only a PYLON war whose target matches both the dimension and the exact block counts;
            // the attacker wins it at once, without waiting for the next poll.
            if (war.objective == NationWar.Objective.PYLON && war.target != null
                    && war.target.dimension() == level.dimension() && war.target.pos().equals(pos)) {
                finish(server, data, war, true);
            }
        }
    }

    public static boolean isWarBanner(BlockState state) {
        return state.getBlock() instanceof NationConditionBlock block
                && block.kind() == NationConditionBlock.Kind.WAR_BANNER;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Everything below runs once every 20 server ticks.
        if (server.getTickCount() % TICK_INTERVAL != 0) {
            return;
        }
        NationWorldData data = NationService.data(server);
        long now = now(server);
        // Truces ending at or before now are cleared on every poll, even when no war is running.
        if (!data.truces().isEmpty() && data.truces().removeIf(truce -> truce.until() <= now)) {
            data.touch();
        }
        if (data.wars().isEmpty()) {
            return;
        }
        // Walks a copy, because the loop body and finish() remove wars from the live list.
        for (NationWar war : new ArrayList<>(data.wars())) {
            Nation attacker = data.byId(war.attacker);
            Nation defender = data.byId(war.defender);
            // A war dissolved here moves no tribute and starts no truce.
            if (attacker == null || defender == null || !NationDiplomacy.atWar(attacker, defender)) {
                // A war whose nations are no longer at war dissolves silently.
                data.wars().remove(war);
                removeBanner(server, war);
                data.touch();
                continue;
            }
            // Expiry is checked before the objective, so a hold that would finish on the same poll
            // as expiry loses, and the defender wins.
            if (now - war.started >= durationTicks()) {
                finish(server, data, war, false);
                continue;
            }
            switch (war.objective) {
                case BANNER, BORDER -> hold(server, data, war, attacker, defender, now);
                case PYLON -> checkPylon(server, data, war);
            }
        }
    }

    private static void hold(MinecraftServer server, NationWorldData data, NationWar war,
                             Nation attacker, Nation defender, long now) {
        // With no target there is nothing to hold, and progress is left as it is.
        if (war.target == null) {
            return;
        }
        ServerLevel level = server.getLevel(war.target.dimension());
        BlockPos pos = war.target.pos();
        // An unloaded target or a missing dimension wipes progress, so a hold only counts while
        // the target's chunk stays loaded.
        if (level == null || !level.isLoaded(pos)) {
            reset(war, data);
            return;
        }
        boolean banner = war.objective == NationWar.Objective.BANNER;
        // A missing banner is placed again near its old spot. Progress is kept, and the target
        // moves only when the new spot differs from the old one.
        if (banner && !isWarBanner(level.getBlockState(pos))) {
            // Something broke the banner mid-hold: re-stake it nearby.
            BlockPos placed = placeBanner(server, defender, war.target);
            if (placed != null && !placed.equals(pos)) {
                war.target = GlobalPos.of(war.target.dimension(), placed);
                pos = placed;
                data.touch();
            }
        }
        // Hold area: near the banner, or the whole claimed chunk.
        Vec3 stakePoint = null;
        // The hold radius has a floor of one block.
        double radius = Math.max(1.0, config().warBannerRadius);
        AABB area;
        // Banner holds search a box inflated by the radius, then keep only entities within the
        // radius of the banner's bottom centre; radius 5 gives an 11-block box trimmed to a
        // sphere.
        if (banner) {
            stakePoint = Vec3.atBottomCenterOf(pos);
            area = new AABB(pos).inflate(radius);
        } else {
            // Border holds cover the whole chunk column across the build height, and there is no
            // distance filter, because stakePoint stays null.
            ChunkPos chunk = new ChunkPos(pos);
            area = new AABB(chunk.getMinBlockX(), level.getMinBuildHeight(), chunk.getMinBlockZ(),
                    chunk.getMaxBlockX() + 1, level.getMaxBuildHeight(), chunk.getMaxBlockZ() + 1);
        }
        List<ServerPlayer> occupiers = new ArrayList<>();
        int defenders = 0;
        // Any living entity counts, so pets and other owned mobs are sorted to a nation through
        // nationOf().
        for (var entity : level.getEntitiesOfClass(LivingEntity.class, area, e -> e.isAlive() && !e.isSpectator())) {
            if (stakePoint != null && entity.position().distanceToSqr(stakePoint) > radius * radius) {
                continue;
            }
            Nation nation = nationOf(data, entity);
            // Only attacker players occupy the objective. Any entity belonging to the defender,
            // owned mobs included, contests it. Nations are compared by reference with the
            // instances from data.
            if (nation == attacker && entity instanceof ServerPlayer occupier) {
                occupiers.add(occupier);
            } else if (nation == defender) {
                defenders++;
            }
        }
        // With no attacker player present, progress drops back to zero.
        if (occupiers.isEmpty()) {
            reset(war, data);
            return;
        }
        // A contested hold is reset to zero, not paused, so defenders only need to show up once to
        // undo it.
        if (defenders > 0) {
            // Contested: progress resets while a defender is present.
            reset(war, data);
            for (ServerPlayer occupier : occupiers) {
                occupier.displayClientMessage(Component.translatable(
                        "trnightmare.nation.msg.war_contested").withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        // Progress counts held ticks; a 3000-tick hold needs 150 uncontested polls in a row.
        war.progress += TICK_INTERVAL;
        data.touch();
        int percent = progressPercent(war);
        for (ServerPlayer occupier : occupiers) {
            occupier.displayClientMessage(Component.translatable(
                    banner ? "trnightmare.nation.msg.war_capturing" : "trnightmare.nation.msg.war_holding",
                    defender.name(), percent).withStyle(ChatFormatting.GOLD), true);
        }
        // Defender alerts are rate-limited, not per-progress-tick.
        long alertTicks = Math.max(TICK_INTERVAL, config().warAlertSeconds * 20L);
        // Long.MIN_VALUE means no alert has been sent yet, and it is tested first so now -
        // alertedAt is never worked out from it. Alerts repeat every warAlertSeconds * 20 ticks,
        // at least 20; 30 seconds gives one alert per 600 ticks.
        if (war.alertedAt == Long.MIN_VALUE || now - war.alertedAt >= alertTicks) {
            war.alertedAt = now;
            NationService.broadcast(server, defender, Component.translatable(
                    banner ? "trnightmare.nation.msg.war_banner_alert" : "trnightmare.nation.msg.war_border_alert",
                    attacker.name(), pos.getX(), pos.getZ(), percent).withStyle(ChatFormatting.RED));
            // A null player means the horn is sent to every nearby player, centred on the banner
            // or the chunk target.
            level.playSound(null, pos, SoundEvents.RAID_HORN.value(),
                    SoundSource.HOSTILE, 0.6f, 1.0f);
        }
        // Reaching hold length ends the war as an attacker win, after this poll's messages have
        // been sent.
        if (war.progress >= holdTicks(war)) {
            finish(server, data, war, true);
        }
    }

    /**
     * touch() runs only when progress really changes, so idle polls leave the data untouched.
     */
    private static void reset(NationWar war, NationWorldData data) {
        if (war.progress != 0) {
            war.progress = 0;
            data.touch();
        }
    }

    /**
     * An unloaded pylon or a missing dimension just waits, with no loss. Any block other than a
     * ward pylon at the target counts as destroyed.
     */
    private static void checkPylon(MinecraftServer server, NationWorldData data, NationWar war) {
        if (war.target == null) {
            return;
        }
        ServerLevel level = server.getLevel(war.target.dimension());
        if (level == null || !level.isLoaded(war.target.pos())) {
            return;
        }
        BlockState state = level.getBlockState(war.target.pos());
        if (!(state.getBlock() instanceof NationConditionBlock block)
                || block.kind() != NationConditionBlock.Kind.WARD_PYLON) {
            finish(server, data, war, true);
        }
    }

    static void finish(MinecraftServer server, NationWorldData data, NationWar war, boolean attackerWon) {
        // If the war is already gone, for example ended by pylonRemoved earlier, nothing happens a
        // second time.
        if (!data.wars().remove(war)) {
            return;
        }
        removeBanner(server, war);
        Nation attacker = data.byId(war.attacker);
        Nation defender = data.byId(war.defender);
        // If either nation no longer exists, the war ends with no tribute, peace or truce.
        if (attacker == null || defender == null) {
            data.touch();
            return;
        }
        NightmareExtraSkillConfig.Nation cfg = config();
        Nation winner = attackerWon ? attacker : defender;
        Nation loser = attackerWon ? defender : attacker;
        // The share is clamped to 0..1; a coffer of 1000 at 0.25 gives a tribute of 250. Flooring
        // means the tribute never exceeds the loser's coffer while that coffer is non-negative.
        double share = Math.max(0.0, Math.min(1.0,
                attackerWon ? cfg.warTributePercent : cfg.warDefenseTributePercent));
        int tribute = (int) Math.floor(loser.coffer() * share);
        loser.setCoffer(loser.coffer() - tribute);
        winner.setCoffer(winner.coffer() + tribute);
        // Peace comes first, and then any older truce between the pair is replaced by this war's
        // truce.
        NationDiplomacy.forcePeace(server, data, attacker, defender);
        // A zero or negative truce setting rounds to 0 ticks, and then no truce is added.
        long truceTicks = Math.max(0, Math.round(cfg.warTruceDays * DAY));
        data.truces().removeIf(truce -> truce.between(attacker.id(), defender.id()));
        if (truceTicks > 0) {
            data.truces().add(new NationWar.Truce(attacker.id(), defender.id(), now(server) + truceTicks));
        }
        data.touch();
        Component message = attackerWon
                ? Component.translatable("trnightmare.nation.msg.war_won_objective",
                winner.name(), loser.name(), war.objective.displayName(), tribute, days(truceTicks))
                : Component.translatable("trnightmare.nation.msg.war_won_defense",
                winner.name(), loser.name(), tribute, days(truceTicks));
        server.getPlayerList().broadcastSystemMessage(
                message.copy().withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
    }

    /** Nation behind an occupying entity: its player, or an owned entity's owner. */
    @Nullable
    private static Nation nationOf(NationWorldData data, LivingEntity entity) {
        // Players map to their own nation; other entities map to the nation of their owner, when
        // NationOperators.ownerOf reports one.
        if (entity instanceof Player player) {
            return data.nationOf(player.getUUID());
        }
        UUID owner = NationOperators.ownerOf(entity);
        return owner == null ? null : data.nationOf(owner);
    }

    /** The defender's strongpoint: capital, else any claimed chunk. */
    @Nullable
    private static GlobalPos anchor(Nation defender) {
        // If there is no capital, the first claim in map iteration order is used, at y = 64;
        // placeBanner then searches vertically and on the heightmap from there.
        if (defender.capital() != null) {
            return defender.capital();
        }
        for (Map.Entry<ResourceKey<Level>, Set<Long>> entry : defender.claims().entrySet()) {
            for (long packed : entry.getValue()) {
                ChunkPos chunk = new ChunkPos(packed);
                return GlobalPos.of(entry.getKey(), new BlockPos(
                        chunk.getMiddleBlockX(), 64, chunk.getMiddleBlockZ()));
            }
        }
        return null;
    }

    /** Nearest ward pylon, preferring the player's dimension. */
    @Nullable
    private static GlobalPos nearestPylon(MinecraftServer server, Nation defender, ServerPlayer player) {
        GlobalPos best = null;
        double bestDist = Double.MAX_VALUE;
        // Pylons in other dimensions score 1e12, so any pylon in the player's dimension beats
        // them. Among them, the first one found is kept, because the test is a strict less-than.
        for (GlobalPos pos : NationConditionBlocks.positions(server, defender, NationConditionBlock.Kind.WARD_PYLON)) {
            double dist = pos.dimension() == player.level().dimension()
                    ? pos.pos().distSqr(player.blockPosition()) : 1e12;
            if (dist < bestDist) {
                bestDist = dist;
                best = pos;
            }
        }
        return best;
    }

    /**
     * The border chunk the player is standing at, if it belongs to the
     * defender and touches the attacker; otherwise the defender's nearest
     * chunk touching the attacker in the player's dimension.
     */
    @Nullable
    private static GlobalPos borderChunk(ServerPlayer player, Nation attacker, Nation defender) {
        ResourceKey<Level> dimension = player.level().dimension();
        ChunkPos here = player.chunkPosition();
        // The chunk the player stands in wins outright when it is the defender's and borders the
        // attacker.
        if (defender.owns(dimension, here.toLong()) && NationService.touchesTerritory(attacker, dimension, here)) {
            return GlobalPos.of(dimension, new BlockPos(
                    here.getMiddleBlockX(), player.getBlockY(), here.getMiddleBlockZ()));
        }
        // Only the player's current dimension is searched; with no defender claims there, the
        // border objective cannot be declared.
        Set<Long> claims = defender.claims().get(dimension);
        if (claims == null) {
            return null;
        }
        ChunkPos best = null;
        long bestDist = Long.MAX_VALUE;
        for (long packed : claims) {
            ChunkPos chunk = new ChunkPos(packed);
            if (!NationService.touchesTerritory(attacker, dimension, chunk)) {
                continue;
            }
            // Squared chunk distance in longs. Ties keep the first chunk found, and only chunks
            // that touch attacker territory qualify.
            long dx = chunk.x - here.x;
            long dz = chunk.z - here.z;
            long dist = dx * dx + dz * dz;
            if (dist < bestDist) {
                bestDist = dist;
                best = chunk;
            }
        }
        // The target's y is the player's own height, taken at the chosen chunk's centre.
        return best == null ? null : GlobalPos.of(dimension, new BlockPos(
                best.getMiddleBlockX(), player.getBlockY(), best.getMiddleBlockZ()));
    }

    /** Stakes the defender's war banner on solid ground in its land near the anchor. */
    @Nullable
    private static BlockPos placeBanner(MinecraftServer server, Nation defender, GlobalPos anchor) {
        ServerLevel level = server.getLevel(anchor.dimension());
        if (level == null) {
            return null;
        }
        BlockPos base = anchor.pos();
        // Scans square rings of Chebyshev radius 0 to 4 around the anchor, nearest ring first,
        // checking at most 81 columns.
        for (int r = 0; r <= 4; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    int x = base.getX() + dx;
                    int z = base.getZ() + dz;
                    // The banner may only be placed in a column inside a chunk the defender owns;
                    // x >> 4 and z >> 4 give the chunk coordinates.
                    if (!defender.owns(level.dimension(), ChunkPos.asLong(x >> 4, z >> 4))) {
                        continue;
                    }
                    BlockPos spot = null;
                    // Checks from 2 blocks below to 3 above the anchor's height and takes the
                    // lowest standable block.
                    for (int dy = -2; dy <= 3; dy++) {
                        BlockPos candidate = new BlockPos(x, base.getY() + dy, z);
                        if (standable(level, candidate)) {
                            spot = candidate;
                            break;
                        }
                    }
                    // If that fails, the column's heightmap top is tried before moving on to the
                    // next column.
                    if (spot == null) {
                        BlockPos top = new BlockPos(x, level.getHeight(
                                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
                        if (standable(level, top)) {
                            spot = top;
                        }
                    }
                    if (spot == null) {
                        continue;
                    }
                    // Flag 3 updates neighbours and sends the change to clients.
                    level.setBlock(spot, NationBlocks.WAR_BANNER.get().defaultBlockState(), 3);
                    // The banner takes the defender's colour, when a NationBlockEntity is present.
                    if (level.getBlockEntity(spot) instanceof NationBlockEntity be) {
                        be.setColor(NationEmbassies.colorOf(defender.id()));
                    }
                    return spot;
                }
            }
        }
        return null;
    }

    private static boolean standable(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Standable means a replaceable, fluid-free block with a replaceable block above it and a
        // floor below that is sturdy on its top face.
        return state.canBeReplaced() && state.getFluidState().isEmpty()
                && level.getBlockState(pos.above()).canBeReplaced()
                && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    private static void removeBanner(MinecraftServer server, NationWar war) {
        // Only banner wars place a block. The block is removed only while it is still a war
        // banner, so something built in its place is left alone.
        if (war.objective != NationWar.Objective.BANNER || war.target == null) {
            return;
        }
        ServerLevel level = server.getLevel(war.target.dimension());
        if (level != null && isWarBanner(level.getBlockState(war.target.pos()))) {
            level.removeBlock(war.target.pos(), false);
        }
    }

    /** Book data: a standing war with its progress, and any live truce. */
    static void addBookData(MinecraftServer server, Nation nation, Nation other, CompoundTag entry) {
        // Writes the book's War tag only while a war stands between the two nations.
        NationWar war = between(server, nation, other);
        if (war != null) {
            CompoundTag tag = new CompoundTag();
            tag.putString("Objective", war.objective.key());
            tag.putBoolean("Attacking", isAttacker(war, nation));
            tag.putInt("Progress", progressPercent(war));
            // Hold ticks / 1200 gives minutes, for example 3000 ticks gives 2.5.
            tag.putFloat("HoldMinutes", holdTicks(war) / 1200f);
            // Remaining time is clamped to 0.0 by days() once the war clock has run out.
            tag.putString("DaysLeft", days(ticksLeft(server, war)));
            if (war.target != null) {
                tag.putInt("X", war.target.pos().getX());
                tag.putInt("Z", war.target.pos().getZ());
            }
            entry.put("War", tag);
        }
        // The Truce key is written only while some truce between the pair still has time left.
        long truce = truceTicksLeft(server, nation, other);
        if (truce > 0) {
            entry.putString("Truce", days(truce));
        }
    }

    /** Tells the player about their nation's standing wars and truces. */
    public static boolean status(ServerPlayer player) {
        // Players without a nation get an error, and the method returns false.
        Nation nation = NationService.nationOf(player);
        if (nation == null) {
            player.sendSystemMessage(Component.translatable("trnightmare.nation.msg.no_nation")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        MinecraftServer server = player.getServer();
        NationWorldData data = NationService.data(server);
        List<NationWar> wars = warsOf(server, nation);
        player.sendSystemMessage(Component.translatable(
                "trnightmare.nation.info.wars_header", nation.name()).withStyle(ChatFormatting.GOLD));
        if (wars.isEmpty()) {
            player.sendSystemMessage(Component.translatable("trnightmare.nation.info.wars_none")
                    .withStyle(ChatFormatting.GRAY));
        }
        for (NationWar war : wars) {
            boolean attacking = isAttacker(war, nation);
            Nation enemy = data.byId(attacking ? war.defender : war.attacker);
            String enemyName = enemy == null ? "?" : enemy.name();
            // A war with no target is shown at 0, 0.
            int x = war.target == null ? 0 : war.target.pos().getX();
            int z = war.target == null ? 0 : war.target.pos().getZ();
            player.sendSystemMessage(Component.translatable(
                    attacking ? "trnightmare.nation.info.war_attacking" : "trnightmare.nation.info.war_defending",
                    enemyName, war.objective.displayName(), x, z,
                    progressPercent(war), days(ticksLeft(server, war))).withStyle(ChatFormatting.RED));
        }
        // Expired truces are cleared only at polls, so one ending between polls can still be
        // listed, showing 0.0 days.
        for (NationWar.Truce truce : data.truces()) {
            if (!truce.a().equals(nation.id()) && !truce.b().equals(nation.id())) {
                continue;
            }
            Nation other = data.byId(truce.a().equals(nation.id()) ? truce.b() : truce.a());
            if (other != null) {
                player.sendSystemMessage(Component.translatable(
                        "trnightmare.nation.info.war_truce", other.name(),
                        days(truce.until() - now(server))).withStyle(ChatFormatting.AQUA));
            }
        }
        // Returns true even when there are no wars or truces to list.
        return true;
    }
}
