package com.github.ixrotro.trnightmare.feature.worldraid;

import io.github.manasmods.tensura.entity.ai.behaviour.movement.OrbitMovement;
import io.github.manasmods.tensura.entity.template.TensuraTamableEntity;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.tslat.smartbrainlib.api.SmartBrainOwner;
import net.tslat.smartbrainlib.util.BrainUtils;

import org.jetbrains.annotations.Nullable;

/**
 * Targeting and movement helpers for world-raid mobs.
 */
final class WorldRaidAi {
    /**
     * Maximum horizontal distance of a single movement step; farther goals get an intermediate
     * waypoint this far along the line toward them.
     */
    private static final double WAYPOINT = 20.0;

    private WorldRaidAi() {}

    /**
     * Wakes a sleeping Tensura mob and clears its home memory.
     */
    static void ready(Mob mob) {
        if (mob instanceof TensuraTamableEntity tamable) {
            if (tamable.isSleeping()) {
                tamable.setSleeping(false);
            }
        }
        // Runs for every mob, not only Tensura ones.
        BrainUtils.clearMemory(mob, MemoryModuleType.HOME);
    }

    /**
     * Sets the mob's target: through the brain for SmartBrainOwner mobs, directly otherwise, and
     * starts a persistent anger timer for neutral mobs.
     */
    static void aggro(Mob mob, LivingEntity target) {
        // Sleepers are woken here as well, so callers need not call ready first.
        if (mob instanceof TensuraTamableEntity tamable && tamable.isSleeping()) {
            tamable.setSleeping(false);
        }
        if (mob instanceof SmartBrainOwner<?>) {
            BrainUtils.setTargetOfEntity(mob, target);
        } else {
            mob.setTarget(target);
        }
        if (mob instanceof NeutralMob neutral) {
            // The anger target is stored by UUID, not by entity reference.
            neutral.setPersistentAngerTarget(target.getUUID());
            neutral.startPersistentAngerTimer();
        }
    }

    /**
     * Cache of player-id lookups; cleared after 600 ticks or once it holds more than 4096 entries.
     */
    private static final Map<UUID, Boolean> PLAYER_IDS = new HashMap<>();
    private static int playerIdsAt;

    static boolean isPlayerId(MinecraftServer server, @Nullable UUID id) {
        if (id == null) return false;
        int tick = server.getTickCount();
        // Clears when the tick count is below the recorded start, more than 600 ticks past it, or
        // the map holds over 4096 entries. Starting at tick 1000, entries survive through tick
        // 1600 and are dropped at 1601.
        if (tick < playerIdsAt || tick - playerIdsAt > 600 || PLAYER_IDS.size() > 4096) {
            PLAYER_IDS.clear();
            playerIdsAt = tick;
        }
        Boolean known = PLAYER_IDS.get(id);
        if (known != null) return known;
        // An online player answers at once, otherwise a profile-cache hit counts, and a null cache
        // gives false. False answers are cached too, so an id stays false until the next reset.
        boolean player = server.getPlayerList().getPlayer(id) != null
                || server.getProfileCache() != null && server.getProfileCache().get(id).isPresent();
        PLAYER_IDS.put(id, player);
        return player;
    }

    /**
     * The owner of an entity: the Tensura subordinate owner, falling back to vanilla's {@link OwnableEntity}.
     */
    @Nullable
    static UUID ownerOf(LivingEntity entity) {
        UUID owner = SubordinateHelper.getSubordinateOwnerUUID(entity);
        if (owner == null && entity instanceof OwnableEntity ownable) {
            owner = ownable.getOwnerUUID();
        }
        return owner;
    }

    /**
     * Whether {@code entity} is a foe for raiders: a living, non-spectator, non-raider that is either a
     * non-creative player or owned by a player.
     */
    static boolean isFoe(ServerLevel level, LivingEntity entity) {
        if (!entity.isAlive() || entity.isSpectator() || WorldRaids.isRaider(entity)) return false;
        if (entity instanceof Player player) return !player.isCreative();
        // Non-players are foes only through an owner id that resolves to a player; ownerless
        // entities give null and so false.
        return isPlayerId(level.getServer(), ownerOf(entity));
    }

    /**
     * Whether {@code mob} should keep fighting {@code target}: it must be alive in the same level, not a
     * spectator or creative player, not part of the same event, within 1.5 times {@code range}, and
     * either a foe or the mob's last attacker.
     */
    static boolean keeps(ServerLevel level, Mob mob, @Nullable LivingEntity target, double range) {
        if (target == null || !target.isAlive() || target.level() != level || target.isSpectator()) return false;
        if (target instanceof Player player && player.isCreative()) return false;
        // Members of the same event never fight each other.
        if (WorldRaids.sameEvent(mob, target)) return false;
        // 1.5 times range, squared, is 2.25 times range squared. With range 32, targets up to 48
        // blocks away are kept.
        if (target.distanceToSqr(mob) > range * range * 2.25) return false;
        // The last attacker is kept even when not a foe, but only after passing every check above.
        return isFoe(level, target) || mob.getLastHurtByMob() == target;
    }

    /**
     * Horizontal squared distance from an entity to the centre of a block position, ignoring height.
     */
    static double horizontalSqr(Entity entity, BlockPos pos) {
        double dx = pos.getX() + 0.5 - entity.getX();
        double dz = pos.getZ() + 0.5 - entity.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Sends a mob toward a point. Goals farther than {@link #WAYPOINT} are replaced by a waypoint that
     * distance along the line, placed on the surface height where it can be read.
     */
    static void moveToward(ServerLevel level, Mob mob, BlockPos goal, boolean flyer) {
        Vec3 from = mob.position();
        double dx = goal.getX() + 0.5 - from.x;
        double dz = goal.getZ() + 0.5 - from.z;
        // Horizontal distance only; height plays no part in the 20-block limit.
        double h = Math.sqrt(dx * dx + dz * dz);
        BlockPos waypoint = goal;
        // Within 20 blocks the goal is used unchanged, including its Y. A goal 50 blocks east
        // gives a waypoint 20 blocks east.
        if (h > WAYPOINT) {
            BlockPos column = BlockPos.containing(
                    from.x + dx / h * WAYPOINT,
                    from.y,
                    from.z + dz / h * WAYPOINT);
            // In a dimension with a ceiling the heightmap reports the roof, and an unloaded column
            // is not read; both cases keep the mob's own block Y.
            int floorY = level.dimensionType().hasCeiling() || !level.isLoaded(column)
                    ? mob.getBlockY()
                    : level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
            waypoint = new BlockPos(column.getX(), floorY, column.getZ());
        }
        if (mob instanceof SmartBrainOwner<?>) {
            BrainUtils.setMemory(mob, MemoryModuleType.WALK_TARGET, new WalkTarget(waypoint, 1.0F, 1));
            // Flyers also get the waypoint as their orbit meeting point.
            if (flyer) OrbitMovement.setDefaultMeetingPoint(mob, waypoint);
        } else {
            // Aims at the block centre horizontally and the block's base vertically.
            mob.getNavigation().moveTo(waypoint.getX() + 0.5, waypoint.getY(), waypoint.getZ() + 0.5, 1.0);
        }
    }

    /**
     * The nearest living, non-spectator, non-creative player within {@code range} of {@code from}
     * in this level.
     */
    @Nullable
    static ServerPlayer nearestFighter(ServerLevel level, Vec3 from, double range) {
        ServerPlayer best = null;
        // Starting at range squared admits only players strictly closer than range. On a tie the
        // player listed earlier wins.
        double bestDistance = range * range;
        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isSpectator() || player.isCreative()) continue;
            double distance = player.position().distanceToSqr(from);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = player;
            }
        }
        return best;
    }
}
