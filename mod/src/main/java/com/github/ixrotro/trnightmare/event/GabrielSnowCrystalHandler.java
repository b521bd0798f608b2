/*
 * Tracks snow crystal holds per player in a concurrent map keyed by UUID. Each session records its
 * dimension, the crystal positions it placed, and the block position it was last built around.
 * beginHold opens a session and builds the shell. tickHold rebuilds it only when the holder
 * changes block, or restarts it after a dimension change, and endHold removes the session together
 * with its remaining crystals. While a session exists and the player has the Gabriel skill,
 * incoming damage is cancelled.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareBlocks;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.SkillAPI;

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
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Keeps a hollow shell of snow crystal blocks around a holding player; the holder takes no damage while it lasts.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class GabrielSnowCrystalHandler {

    private static final NightmareUltSkillConfig.Gabriel FALLBACK = new NightmareUltSkillConfig.Gabriel();

    /**
     * One session per holder UUID; isHoldingSnowCrystal reports whether an entry is present.
     */
    private static final Map<UUID, Session> ACTIVE = new ConcurrentHashMap<>();

    private static final class Session {
        /**
         * Dimension id captured when the hold begins, later used to find the level for cleanup.
         */
        final String levelKey;
        /**
         * Holds only the positions this session placed, so rebuilds and endHold remove nothing
         * else.
         */
        final Set<BlockPos> blocks = new HashSet<>();
        /**
         * The center at the last rebuild; it stays null until the first rebuildShell.
         */
        BlockPos holderPos;

        Session(String levelKey) {
            this.levelKey = levelKey;
        }
    }

    private GabrielSnowCrystalHandler() {}

    private static NightmareUltSkillConfig.Gabriel cfg() {
        NightmareUltSkillConfig c = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return c != null && c.Gabriel != null ? c.Gabriel : FALLBACK;
    }

    public static boolean isHoldingSnowCrystal(Player player) {
        return ACTIVE.containsKey(player.getUUID());
    }

    public static void beginHold(ServerPlayer player) {
        // Replaces any existing session for the player with an empty one before building.
        ACTIVE.put(player.getUUID(), new Session(player.level().dimension().location().toString()));
        rebuildShell(player);
    }

    public static void tickHold(ServerPlayer player) {
        Session session = ACTIVE.get(player.getUUID());
        if (session == null) return;
        // On a dimension change, the old shell is torn down in its own level before a fresh
        // session starts in the new one.
        if (!session.levelKey.equals(player.level().dimension().location().toString())) {
            endHold(player);
            beginHold(player);
            return;
        }
        BlockPos center = player.blockPosition();
        // An unchanged block position means the shell already fits, so movement within one block
        // triggers no rebuild.
        if (center.equals(session.holderPos)) return;
        rebuildShell(player);
    }

    public static void endHold(ServerPlayer player) {
        Session session = ACTIVE.remove(player.getUUID());
        // If the stored key no longer resolves to a server level, the session is still dropped but
        // no blocks are removed.
        if (session == null || !(TimestopHelper.serverLevelForKey(player.server, session.levelKey)
                instanceof ServerLevel sl)) return;
        for (BlockPos pos : session.blocks) {
            // Clears only cells that still hold the crystal, so a block placed over a crystal
            // since then is kept.
            if (sl.getBlockState(pos).is(NightmareBlocks.GABRIEL_SNOW_CRYSTAL.get())) {
                sl.removeBlock(pos, false);
            }
        }
        session.blocks.clear();
    }

    /**
     * Rebuilds the hollow shell around the player's block position, placing crystals only in free cells.
     */
    private static void rebuildShell(ServerPlayer player) {
        Session session = ACTIVE.get(player.getUUID());
        if (session == null || !(player.level() instanceof ServerLevel sl)) return;

        BlockPos center = player.blockPosition();
        session.holderPos = center.immutable();
        NightmareUltSkillConfig.Gabriel cfg = cfg();
        int half = cfg.snowCrystalHalfSize;
        int interior = cfg.snowCrystalInteriorHalf;

        Set<BlockPos> desired = new HashSet<>();
        // The loops run from -half to half-1, giving a cube 2*half cells wide. Example: with half
        // 3 and interior 2 there are 216 cells, the inner 4x4x4 = 64 stay empty, and 152 are shell
        // cells.
        for (int dx = -half; dx < half; dx++) {
            for (int dy = -half; dy < half; dy++) {
                for (int dz = -half; dz < half; dz++) {
                    boolean shell = dx < -interior || dx >= interior
                            || dy < -interior || dy >= interior
                            || dz < -interior || dz >= interior;
                    if (!shell) continue;

                    BlockPos target = center.offset(dx, dy, dz);
                    BlockState occupying = sl.getBlockState(target);
                    // Cells holding other non-replaceable blocks are left out, so the shell has
                    // gaps there.
                    if (canOccupyShellCell(occupying)) {
                        desired.add(target.immutable());
                    }
                }
            }
        }

        // Drops tracked positions that are no longer wanted, removing the block only if it is
        // still a crystal.
        for (Iterator<BlockPos> it = session.blocks.iterator(); it.hasNext(); ) {
            BlockPos old = it.next();
            if (!desired.contains(old)) {
                if (sl.getBlockState(old).is(NightmareBlocks.GABRIEL_SNOW_CRYSTAL.get())) {
                    sl.removeBlock(old, false);
                }
                it.remove();
            }
        }
        BlockState crystal = NightmareBlocks.GABRIEL_SNOW_CRYSTAL.get().defaultBlockState();
        for (BlockPos pos : desired) {
            if (session.blocks.contains(pos)) continue;
            // Flags 1|2|8 notify neighbours, send the change to clients and force a re-render on
            // the main thread; a position is tracked only when setBlock reports success.
            if (sl.setBlock(pos, crystal, 1 | 2 | 8)) {
                session.blocks.add(pos);
            }
        }
    }

    /**
     * Accepts air, any replaceable state, or a crystal that is already there.
     */
    private static boolean canOccupyShellCell(BlockState state) {
        return state.is(NightmareBlocks.GABRIEL_SNOW_CRYSTAL.get())
                || state.isAir()
                || state.canBeReplaced();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Needs both an active hold and the Gabriel skill at any mastery; HIGHEST priority cancels
        // the hit before other listeners adjust it.
        if (!(event.getEntity() instanceof Player player)) return;
        if (!isHoldingSnowCrystal(player)) return;
        if (SkillAPI.getSkillsFrom(player)
                .getSkill(UltimateSkills.GABRIEL.get()).isEmpty()) return;
        event.setCanceled(true);
    }
}
