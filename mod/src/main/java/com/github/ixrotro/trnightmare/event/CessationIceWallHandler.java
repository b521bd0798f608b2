/*
 * Keeps a wall of Gabriel Snow Crystal blocks and a Stasis air-wall entity in front of a holding
 * player on the server. beginHold opens a per-player session and builds the wall. tickHold
 * rebuilds the wall on each call, and restarts the session after a dimension change. endHold
 * clears the placed blocks from the session's own level and discards the air wall. The air wall's
 * UUID lives in the caller's skill tag, so the same tag must be passed to every call of one hold.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.entity.barrier.StasisAirWallEntity;
import com.github.ixrotro.trnightmare.registry.NightmareBlocks;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.manascore.config.ConfigRegistry;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side driver for Cessation's ice wall. While held, a wall of Gabriel Snow
 * Crystal blocks is kept in front of the player, together with a Stasis air-wall
 * entity owned by the player.
 */
public final class CessationIceWallHandler {
    /**
     * Defaults used when the config is not registered or has no cessation section.
     */
    private static final NightmareUniqueSkillConfig.Cessation FALLBACK = new NightmareUniqueSkillConfig.Cessation();
    /**
     * beginHold replaces any earlier session here, so endHold must run first to clear the old
     * blocks, as tickHold does on a dimension change.
     */
    private static final Map<UUID, Session> ACTIVE = new ConcurrentHashMap<>();
    private static final String TAG_AIR_WALL = "trn_cessation_air_wall";

    private CessationIceWallHandler() {}

    private static NightmareUniqueSkillConfig.Cessation cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return root != null && root.cessation != null ? root.cessation : FALLBACK;
    }

    public static void beginHold(ServerPlayer player, CompoundTag skillTag) {
        ACTIVE.put(player.getUUID(), new Session(player.level().dimension().location().toString()));
        ensureAirWall(player, skillTag);
        rebuildWall(player);
    }

    public static void tickHold(ServerPlayer player, CompoundTag skillTag) {
        Session session = ACTIVE.get(player.getUUID());
        if (session == null) return;
        ensureAirWall(player, skillTag);
        // Dimensions are compared by key string. On a change, the old wall is cleared from the old
        // level, and a new wall and air wall are built in the current one.
        if (!session.levelKey.equals(player.level().dimension().location().toString())) {
            endHold(player, skillTag);
            beginHold(player, skillTag);
            return;
        }
        rebuildWall(player);
    }

    public static void endHold(ServerPlayer player, CompoundTag skillTag) {
        Session session = ACTIVE.remove(player.getUUID());
        // The session's own level is used, since the player may have changed dimension since.
        ServerLevel sl = session == null ? null
                : TimestopHelper.serverLevelForKey(player.getServer(), session.levelKey);
        // The air wall is discarded even when no session existed, since its record is the skill
        // tag, not ACTIVE.
        discardAirWall(player, skillTag);
        if (sl == null) return;
        for (BlockPos pos : session.blocks) {
            if (sl.getBlockState(pos).is(NightmareBlocks.GABRIEL_SNOW_CRYSTAL.get())) {
                sl.removeBlock(pos, false);
            }
        }
        session.blocks.clear();
    }

    private static void ensureAirWall(ServerPlayer player, CompoundTag skillTag) {
        // A UUID already in the tag means a wall was spawned, so calling this every tick adds no
        // further entities.
        if (skillTag.hasUUID(TAG_AIR_WALL)) return;
        var wall = new StasisAirWallEntity(NightmareEntityTypes.STASIS_AIR_WALL.get(), player.level());
        wall.setWallOwner(player);
        player.level().addFreshEntity(wall);
        skillTag.putUUID(TAG_AIR_WALL, wall.getUUID());
    }

    public static void discardAirWall(Player player, CompoundTag skillTag) {
        if (!skillTag.hasUUID(TAG_AIR_WALL)) return;
        UUID id = skillTag.getUUID(TAG_AIR_WALL);
        // The tag entry is removed before the lookup, so it is cleared even when the entity is not
        // found in the player's current level.
        skillTag.remove(TAG_AIR_WALL);
        if (player.level() instanceof ServerLevel sl) {
            var entity = sl.getEntity(id);
            if (entity != null) entity.discard();
        }
    }

    private static void rebuildWall(ServerPlayer player) {
        Session session = ACTIVE.get(player.getUUID());
        if (session == null || !(player.level() instanceof ServerLevel sl)) return;

        Vec3 look = snapCardinalHorizontal(player.getLookAngle().normalize());
        Vec3 right = new Vec3(-look.z, 0.0D, look.x);
        // Snapping gives a zero vector only for a look with no horizontal part, such as straight
        // up, and right then falls back to +X.
        if (right.lengthSqr() < 1.0e-6D) right = new Vec3(1.0D, 0.0D, 0.0D);
        else right = right.normalize();
        int height = cfg().iceWallHeight;
        int thickness = cfg().iceWallThickness;
        BlockPos feet = player.blockPosition();
        int ground = feet.getY();

        Set<BlockPos> desired = new HashSet<>();
        BlockState crystal = NightmareBlocks.GABRIEL_SNOW_CRYSTAL.get().defaultBlockState();
        // With thickness 2, the wall fills the planes 2 and 3 blocks ahead of the feet centre,
        // each five blocks wide (w from -2 to 2).
        for (int forward = 2; forward < 2 + thickness; forward++) {
            Vec3 plane = Vec3.atCenterOf(feet).add(look.scale(forward));
            for (int w = -2; w <= 2; w++) {
                for (int y = 0; y < height; y++) {
                    // Rows are centred on the feet. With height 5, the offsets run from -2.5 to
                    // 1.5 from the feet block's centre, covering two blocks below to two above the
                    // feet.
                    Vec3 cell = plane.add(right.scale(w)).add(0.0D, (y - height / 2.0D), 0.0D);
                    BlockPos pos = BlockPos.containing(cell);
                    BlockState state = sl.getBlockState(pos);
                    // Only air, replaceable blocks or existing crystal are claimed, so solid
                    // terrain is not overwritten.
                    if (state.isAir() || state.canBeReplaced() || state.is(NightmareBlocks.GABRIEL_SNOW_CRYSTAL.get())) {
                        desired.add(pos.immutable());
                    }
                }
            }
        }

        for (Iterator<BlockPos> it = session.blocks.iterator(); it.hasNext();) {
            BlockPos old = it.next();
            // Positions that left the shape are removed only if they still hold crystal, and are
            // dropped from tracking either way.
            if (!desired.contains(old)) {
                if (sl.getBlockState(old).is(NightmareBlocks.GABRIEL_SNOW_CRYSTAL.get())) sl.removeBlock(old, false);
                it.remove();
            }
        }
        for (BlockPos pos : desired) {
            if (session.blocks.contains(pos)) continue;
            // Flags 1, 2 and 8 update neighbours, send the change to clients and force a
            // re-render. Only placements that setBlock reports as done are tracked, so endHold
            // removes only those.
            if (sl.setBlock(pos, crystal, 1 | 2 | 8)) session.blocks.add(pos);
        }
    }

    /** Snaps the look direction to the nearest horizontal axis. */
    private static Vec3 snapCardinalHorizontal(Vec3 look) {
        double ax = Math.abs(look.x);
        double az = Math.abs(look.z);
        // Ties go to the X axis. A look of (0.6, -0.2, -0.6) snaps to (1, 0, 0).
        if (ax >= az) return new Vec3(Math.signum(look.x), 0.0D, 0.0D);
        return new Vec3(0.0D, 0.0D, Math.signum(look.z));
    }

    /**
     * One hold: the dimension key it began in and the crystal positions it placed.
     */
    private static final class Session {
        final String levelKey;
        final Set<BlockPos> blocks = new HashSet<>();

        Session(String levelKey) {
            this.levelKey = levelKey;
        }
    }
}
