/*
 * Keeps a Snow Crystal hold per player on the server. While a session exists for a player's UUID,
 * a hollow cube of crystal blocks surrounds them and is rebuilt whenever their block position
 * changes. Once per second, other living entities within the configured half-size lose a share of
 * their current magicule. beginHold opens a session and builds the shell, tickHold does nothing
 * without a session, and endHold clears the blocks the session placed. A holding player who has
 * the Cthulhu skill has every incoming hit cancelled.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareBlocks;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class CthulhuSnowCrystalHandler {
    private static final NightmareUltSkillConfig.Cthulhu FALLBACK = new NightmareUltSkillConfig.Cthulhu();

    private static NightmareUltSkillConfig.Cthulhu cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return root != null && root.Cthulhu != null ? root.Cthulhu : FALLBACK;
    }

    /**
     * One session per player UUID; isHoldingSnowCrystal is just a key lookup here.
     */
    private static final Map<UUID, Session> ACTIVE = new ConcurrentHashMap<>();

    private CthulhuSnowCrystalHandler() {}

    public static boolean isHoldingSnowCrystal(Player player) {
        return ACTIVE.containsKey(player.getUUID());
    }

    public static void beginHold(ServerPlayer player) {
        ACTIVE.put(player.getUUID(), new Session(player.level().dimension().location().toString()));
        rebuildShell(player);
    }

    public static void tickHold(ServerPlayer player) {
        Session session = ACTIVE.get(player.getUUID());
        if (session == null) {
            return;
        }
        // On a dimension change, the shell is cleared from the old level and a new session is
        // begun in the current one.
        if (!session.levelKey.equals(player.level().dimension().location().toString())) {
            endHold(player);
            beginHold(player);
            return;
        }
        BlockPos center = player.blockPosition();
        // Rebuilds only when the block position changes, not on movement within one block.
        if (!center.equals(session.holderPos)) {
            rebuildShell(player);
        }
        // Uses the player's own tickCount, so each holder drains on their own second, not a global
        // one.
        if (player.tickCount % 20 == 0) {
            drainMagiculeInField(player, session);
        }
    }

    public static void endHold(ServerPlayer player) {
        Session session = ACTIVE.remove(player.getUUID());
        if (session == null) {
            return;
        }
        // The shell lives in the level it was built in, which may differ from the player's current one
        ServerLevel sl = null;
        for (ServerLevel candidate : player.server.getAllLevels()) {
            if (candidate.dimension().location().toString().equals(session.levelKey)) {
                sl = candidate;
                break;
            }
        }
        if (sl == null) {
            return;
        }
        for (BlockPos pos : session.blocks) {
            // Only cells still holding crystal are removed, so blocks changed since placement are
            // left as they are.
            if (sl.getBlockState(pos).is(NightmareBlocks.GABRIEL_SNOW_CRYSTAL.get())) {
                sl.removeBlock(pos, false);
            }
        }
        session.blocks.clear();
    }

    private static void drainMagiculeInField(ServerPlayer holder, Session session) {
        if (!(holder.level() instanceof ServerLevel sl)) {
            return;
        }
        int half = cfg().snowCrystalHalfSize;
        // Centred on the exact position, not the block position; a half of 3 gives a 6-block cube.
        AABB box = new AABB(
                holder.getX() - half, holder.getY() - half, holder.getZ() - half,
                holder.getX() + half, holder.getY() + half, holder.getZ() + half
        );
        double pct = cfg().snowCrystalMpDrainPerSecond;
        for (LivingEntity target : sl.getEntitiesOfClass(LivingEntity.class, box)) {
            if (target == holder || !target.isAlive()) {
                continue;
            }
            IExistence ex = TensuraStorages.getExistenceFrom(target);
            // A share of current magicule, so it shrinks as the target empties: a pct of 0.1 takes
            // 100 from 1000, then 90 from the remaining 900. Zero yields are skipped.
            double amount = ex.getMagicule() * pct;
            if (amount <= 0) {
                continue;
            }
            EnergyHelper.drainEnergy(target, holder, amount, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL);
        }
    }

    private static void rebuildShell(ServerPlayer player) {
        Session session = ACTIVE.get(player.getUUID());
        if (session == null || !(player.level() instanceof ServerLevel sl)) {
            return;
        }
        BlockPos center = player.blockPosition();
        session.holderPos = center.immutable();
        int half = cfg().snowCrystalHalfSize;
        int interior = cfg().snowCrystalInteriorHalf;
        Set<BlockPos> desired = new HashSet<>();
        // Offsets run from -half to half-1. With half 3 and interior 2, offsets -3..2 are visited
        // and -2..1 skipped on all axes, leaving a wall one block thick of 152 cells.
        for (int dx = -half; dx < half; dx++) {
            for (int dy = -half; dy < half; dy++) {
                for (int dz = -half; dz < half; dz++) {
                    // Leave the hollow interior free
                    if (dx >= -interior && dx < interior && dy >= -interior && dy < interior && dz >= -interior && dz < interior) {
                        continue;
                    }
                    BlockPos target = center.offset(dx, dy, dz);
                    BlockState state = sl.getBlockState(target);
                    // Solid blocks are left out, so the shell takes only air, replaceable blocks
                    // or existing crystal.
                    if (canOccupyShellCell(state)) {
                        desired.add(target.immutable());
                    }
                }
            }
        }
        // Tracked cells that are no longer wanted are removed first, then only new cells are
        // placed, so unchanged cells are not reset on each rebuild.
        Iterator<BlockPos> it = session.blocks.iterator();
        while (it.hasNext()) {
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
            if (session.blocks.contains(pos)) {
                continue;
            }
            // A cell is tracked only when setBlock returns true, so only cells this session
            // changed are cleared later.
            if (sl.setBlock(pos, crystal, Block.UPDATE_ALL_IMMEDIATE)) {
                session.blocks.add(pos);
            }
        }
    }

    private static boolean canOccupyShellCell(BlockState state) {
        return state.is(NightmareBlocks.GABRIEL_SNOW_CRYSTAL.get())
                || state.isAir()
                || state.canBeReplaced();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (!isHoldingSnowCrystal(player)) {
            return;
        }
        if (!SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.CTHULHU.get()).isPresent()) {
            return;
        }
        event.setCanceled(true);
    }

    /**
     * blocks holds the cells this session placed; holderPos is the block position of the last
     * rebuild, null before the first one.
     */
    private static final class Session {
        final String levelKey;
        final Set<BlockPos> blocks = new HashSet<>();
        BlockPos holderPos;

        Session(String levelKey) {
            this.levelKey = levelKey;
        }
    }
}
