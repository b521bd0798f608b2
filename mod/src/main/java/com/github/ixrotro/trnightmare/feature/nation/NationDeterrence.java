/*
 * Once per refresh interval, walks every living, non-player entity in all loaded levels and finds
 * the nation that owns each one. From each entity's role, plus any value it adds itself, it builds
 * a per-nation tally of how much raids are reduced. That reduction is then combined with operator,
 * brazier, warden, pylon and defence reductions from other nation modules. The same entity walk
 * hands each nation's creature list to the operator census. Results are cached in a static map
 * until the interval passes, `invalidate` is called, or the server stops.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobAssignmentHelper;
import com.github.ixrotro.trnightmare.feature.leader.SubordinateRoles;
import com.github.ixrotro.trnightmare.feature.leader.WorkingConditions;

import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Tallies how much a nation's owned creatures and defences reduce incoming raids.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class NationDeterrence {
    /**
     * Lower bound for the refresh interval, so a small configured value cannot make the recount
     * run more often than once per this many ticks.
     */
    private static final int MIN_REFRESH_TICKS = 20;

    /**
     * A living entity that implements this adds its own value on top of its role weight; negative
     * values are treated as zero.
     */
    public interface Deterrent {
        double deterrence(Nation nation);
    }

    /**
     * Counts creatures with a positive weight, grouped by category, and stores the nation's
     * combined raid reduction as a fraction from 0 to 1.
     */
    public record Tally(int handled, int beasts, int daemons, int operators, float reduction) {
        public static final Tally EMPTY = new Tally(0, 0, 0, 0, 0f);
    }

    /**
     * Rebuilt wholesale on each refresh and keyed by nation id; a nation with no counted creatures
     * and no reduction has no entry here.
     */
    private static final Map<UUID, Tally> TALLIES = new HashMap<>();
    /**
     * Long.MIN_VALUE means no census has run yet, so the next read always recounts.
     */
    private static long countedAt = Long.MIN_VALUE;

    private NationDeterrence() {}

    /**
     * Only the first matching role counts, checked in the order operator, daemon, beast, handled.
     * Negative configured values become zero, so a role never raises raids.
     */
    public static double weight(SubordinateRoles.Role role) {
        NightmareExtraSkillConfig.Leader c = WorkingConditions.config();
        if (role.operator()) return Math.max(0d, c.raidOperatorReduction);
        if (role.has(SubordinateRoles.Trait.DAEMON)) return Math.max(0d, c.raidDaemonReduction);
        if (role.beast()) return Math.max(0d, c.raidBeastReduction);
        if (role.handled()) return Math.max(0d, c.raidHandledReduction);
        return 0d;
    }

    public static float reduction(MinecraftServer server, Nation nation) {
        return tally(server, nation).reduction();
    }

    /**
     * Recounts first if the cache is stale; a nation missing from the cache gets the all-zero
     * EMPTY tally.
     */
    public static Tally tally(MinecraftServer server, Nation nation) {
        refresh(server);
        return TALLIES.getOrDefault(nation.id(), Tally.EMPTY);
    }

    public static void invalidate() {
        countedAt = Long.MIN_VALUE;
    }

    public static void ensureFresh(MinecraftServer server) {
        refresh(server);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        TALLIES.clear();
        countedAt = Long.MIN_VALUE;
    }

    private static void refresh(MinecraftServer server) {
        NightmareExtraSkillConfig.Leader c = WorkingConditions.config();
        long now = server.overworld().getGameTime();
        // Takes the smaller of the two configured intervals, with neither allowed below 20 ticks;
        // for example, 100 and 40 give 40, and 5 and 5 give 20.
        int interval = Math.max(MIN_REFRESH_TICKS, Math.min(c.raidDeterrenceRefreshTicks,
                Math.max(MIN_REFRESH_TICKS, c.operatorRefreshTicks)));
        // Also recounts if game time is now earlier than the last count, so going back in time
        // cannot freeze the cache.
        if (countedAt != Long.MIN_VALUE && now >= countedAt && now - countedAt < interval) return;
        countedAt = now;
        TALLIES.clear();

        NationWorldData data = NationService.data(server);
        // One entity walk also feeds the operator census.
        Map<UUID, List<LivingEntity>> population = new HashMap<>();
        // With no nations nothing can be owned, but the operator census is still fed an empty
        // population.
        if (data.all().isEmpty()) {
            NationOperators.afterCensus(server, population, now);
            return;
        }
        Map<UUID, int[]> counts = new HashMap<>();
        Map<UUID, Double> weights = new HashMap<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof LivingEntity mob) || entity instanceof Player || !mob.isAlive()) continue;
                Nation nation = ownerNation(data, mob);
                if (nation == null) continue;
                // Every owned mob is listed for the operator census, including mobs whose weight
                // is zero.
                population.computeIfAbsent(nation.id(), k -> new ArrayList<>()).add(mob);

                SubordinateRoles.Role role = SubordinateRoles.of(mob);
                double weight = weight(role);
                if (mob instanceof Deterrent deterrent) weight += Math.max(0d, deterrent.deterrence(nation));
                if (weight <= 0d) continue;

                int[] c2 = counts.computeIfAbsent(nation.id(), k -> new int[4]);
                // The category follows the same priority as `weight`. The last bucket also holds
                // mobs that carry weight only through Deterrent.
                if (role.operator()) c2[3]++;
                else if (role.has(SubordinateRoles.Trait.DAEMON)) c2[2]++;
                else if (role.beast()) c2[1]++;
                else c2[0]++;
                weights.merge(nation.id(), weight, Double::sum);
            }
        }
        NationOperators.afterCensus(server, population, now);
        // The configured cap is clamped into the range 0 to 1.
        double cap = Math.max(0d, Math.min(1d, c.raidMaxReduction));
        for (Nation nation : data.all()) {
            int[] c2 = counts.getOrDefault(nation.id(), new int[4]);
            // Only the summed creature weight is capped; for example, a weight of 0.8 with a cap
            // of 0.5 gives 0.5.
            double host = Math.min(cap, weights.getOrDefault(nation.id(), 0d));
            // Operators, braziers, wardens, pylons and defenses stack multiplicatively; the cap only limits the creature weight.
            double defence = 1d - (1d - NationOperators.raidReduction(nation.id()))
                    * (1d - NationConditionBlocks.brazierReduction(server, nation))
                    * (1d - NationGuilds.wardenRaidReduction(server, nation))
                    * (1d - NationSiege.pylonRaidReduction(server, nation))
                    * (1d - NationDefenses.raidReduction(server, nation));
            // Creature and defence reductions stack multiplicatively; for example, a creature
            // share of 0.3 and a defence of 0.5 give 1 - 0.7 * 0.5 = 0.65.
            float reduction = (float) (1d - (1d - host) * (1d - Math.max(0d, Math.min(1d, defence))));
            if (reduction > 0f || c2[0] + c2[1] + c2[2] + c2[3] > 0)
                TALLIES.put(nation.id(), new Tally(c2[0], c2[1], c2[2], c2[3], reduction));
        }
    }

    @Nullable
    private static Nation ownerNation(NationWorldData data, LivingEntity mob) {
        // Owner sources are tried in a fixed order, and the first UUID that belongs to a nation
        // wins.
        Nation nation = nationOf(data, LeaderJobAssignmentHelper.getOwnerUuid(mob));
        if (nation != null) return nation;
        nation = nationOf(data, SubordinateHelper.getSubordinateOwnerUUID(mob));
        if (nation != null) return nation;
        if (mob instanceof OwnableEntity ownable) {
            nation = nationOf(data, ownable.getOwnerUUID());
            if (nation != null) return nation;
        }
        // A runtime exception from the compatibility lookup is treated as no owner, so it cannot
        // break the whole census.
        try {
            for (UUID owner : OwnershipCompatHelper.permanentOwners(mob)) {
                nation = nationOf(data, owner);
                if (nation != null) return nation;
            }
        } catch (RuntimeException ignored) {
            return null;
        }
        return null;
    }

    @Nullable
    private static Nation nationOf(NationWorldData data, @Nullable UUID owner) {
        return owner == null ? null : data.nationOf(owner);
    }
}
