/*
 * Keeps a hollow cube of Gabriel Snow Crystal blocks around a holding player on the server and
 * discards foreign projectiles near it. Each session records the dimension key, the block the
 * shell was built around and the positions placed. tickHold rebuilds only when the player changes
 * block position, restarts on a dimension change and clears nearby projectiles. The projectile
 * tick listener also checks every active session. endHold removes placed blocks from the session's
 * level.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareBlocks;

import io.github.manasmods.manascore.config.ConfigRegistry;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Server-side backend for Cessation Snow Crystal. While held, the owner is surrounded
 * by a hollow shell of Gabriel Snow Crystal blocks (the interior stays free), and
 * projectiles not owned by the holder that enter the shell are discarded.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class CessationSnowCrystalHandler {
    /**
     * Defaults used when the config is missing or lacks a cessation section.
     */
    private static final NightmareUniqueSkillConfig.Cessation FALLBACK = new NightmareUniqueSkillConfig.Cessation();
    private static final Map<UUID, Session> ACTIVE = new ConcurrentHashMap<>();

    private CessationSnowCrystalHandler() {}

    private static NightmareUniqueSkillConfig.Cessation cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return root != null && root.cessation != null ? root.cessation : FALLBACK;
    }

    /**
     * True from beginHold until endHold for that player's UUID, whatever the dimension.
     */
    public static boolean isHolding(Player player) {
        return ACTIVE.containsKey(player.getUUID());
    }

    public static void beginHold(ServerPlayer player) {
        ACTIVE.put(player.getUUID(), new Session(player.getUUID(), player.level().dimension().location().toString()));
        rebuildShell(player);
    }

    public static void tickHold(ServerPlayer player) {
        Session session = ACTIVE.get(player.getUUID());
        if (session == null) return;
        if (!session.levelKey.equals(player.level().dimension().location().toString())) {
            endHold(player);
            beginHold(player);
            return;
        }
        // Standing still leaves the shell untouched, while a one-block move rebuilds it around the
        // new position.
        if (!player.blockPosition().equals(session.holderPos)) rebuildShell(player);
        deflectProjectiles(player, session);
    }

    public static void endHold(ServerPlayer player) {
        Session session = ACTIVE.remove(player.getUUID());
        // The session's stored level is looked up, so blocks are cleared where they were placed
        // even after a dimension change.
        if (session == null || !(TimestopHelper.serverLevelForKey(player.server, session.levelKey)
                instanceof ServerLevel sl)) return;
        for (BlockPos pos : session.blocks) {
            if (sl.getBlockState(pos).is(NightmareBlocks.GABRIEL_SNOW_CRYSTAL.get())) sl.removeBlock(pos, false);
        }
        session.blocks.clear();
    }

    private static void deflectProjectiles(ServerPlayer player, Session session) {
        if (!(player.level() instanceof ServerLevel sl)) return;
        for (Projectile projectile : sl.getEntitiesOfClass(Projectile.class,
                shellBounds(session.holderPos).inflate(0.25D))) {
            // Projectiles owned by the holder are spared, with ownership compared by identity
            // against this player object.
            if (!projectile.isAlive() || projectile.getOwner() == player) continue;
            projectile.discard();
        }
    }

    private static AABB shellBounds(BlockPos center) {
        // With half 3 and the holder at x 10, the box spans x 7 to 14, seven blocks wide.
        int half = cfg().snowCrystalHalfSize;
        return new AABB(center.getX() - half, center.getY() - half, center.getZ() - half,
                center.getX() + half + 1, center.getY() + half + 1, center.getZ() + half + 1);
    }

    private static void rebuildShell(ServerPlayer player) {
        Session session = ACTIVE.get(player.getUUID());
        if (session == null || !(player.level() instanceof ServerLevel sl)) return;
        BlockPos center = player.blockPosition();
        session.holderPos = center.immutable();
        int half = cfg().snowCrystalHalfSize;
        int interior = cfg().snowCrystalInteriorHalf;

        Set<BlockPos> desired = new HashSet<>();
        // Each axis runs from -half to half-1, so half 3 covers offsets -3 to 2, six blocks per
        // axis.
        for (int dx = -half; dx < half; dx++) {
            for (int dy = -half; dy < half; dy++) {
                for (int dz = -half; dz < half; dz++) {
                    // The interior uses the same half-open rule, so interior 1 keeps offsets -1
                    // and 0 on every axis free: a 2x2x2 hollow holding the centre block.
                    boolean inInterior = dx >= -interior && dx < interior
                            && dy >= -interior && dy < interior
                            && dz >= -interior && dz < interior;
                    if (inInterior) continue;
                    BlockPos target = center.offset(dx, dy, dz);
                    BlockState state = sl.getBlockState(target);
                    // Solid blocks are skipped, so the shell has gaps where terrain stands.
                    if (canOccupy(state)) desired.add(target.immutable());
                }
            }
        }
        for (Iterator<BlockPos> it = session.blocks.iterator(); it.hasNext();) {
            BlockPos old = it.next();
            if (!desired.contains(old)) {
                if (sl.getBlockState(old).is(NightmareBlocks.GABRIEL_SNOW_CRYSTAL.get())) sl.removeBlock(old, false);
                it.remove();
            }
        }
        BlockState crystal = NightmareBlocks.GABRIEL_SNOW_CRYSTAL.get().defaultBlockState();
        for (BlockPos pos : desired) {
            if (session.blocks.contains(pos)) continue;
            // Only placements that setBlock reports as done are tracked, so endHold removes only
            // positions this session placed.
            if (sl.setBlock(pos, crystal, 1 | 2 | 8)) session.blocks.add(pos);
        }
    }

    private static boolean canOccupy(BlockState state) {
        // Existing crystal counts as free, so the shell keeps its own blocks across rebuilds.
        return state.is(NightmareBlocks.GABRIEL_SNOW_CRYSTAL.get()) || state.isAir() || state.canBeReplaced();
    }

    @SubscribeEvent
    public static void onProjectileTick(EntityTickEvent.Post event) {
        // This runs for every ticking entity, so non-projectiles and client-side ticks return at
        // once.
        if (!(event.getEntity() instanceof Projectile projectile)) return;
        if (projectile.level().isClientSide()) return;
        for (Map.Entry<UUID, Session> entry : ACTIVE.entrySet()) {
            Session session = entry.getValue();
            if (!session.levelKey.equals(projectile.level().dimension().location().toString())) continue;
            // Sessions in other dimensions, or whose box misses the projectile, are skipped. The
            // first remaining session the projectile does not belong to discards it and ends the
            // loop.
            if (!shellBounds(session.holderPos).intersects(projectile.getBoundingBox())) continue;
            // An ownerless projectile counts as foreign. Ownership here is checked by UUID against
            // the session's map key.
            if (projectile.getOwner() == null || !projectile.getOwner().getUUID().equals(entry.getKey())) {
                projectile.discard();
                return;
            }
        }
    }

    private static final class Session {
        final UUID ownerId;
        final String levelKey;
        final Set<BlockPos> blocks = new HashSet<>();
        /**
         * Block position the shell was last built around, set by rebuildShell and used for the
         * bounds.
         */
        BlockPos holderPos;

        Session(UUID ownerId, String levelKey) {
            this.ownerId = ownerId;
            this.levelKey = levelKey;
        }
    }
}
