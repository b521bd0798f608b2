/*
 * Connects the Alchemist skill to NeoForge game events: server start, tick and stop, player login,
 * logout and respawn, and protection of transmutation blocks. Claimed construct blocks and circle
 * blocks are shielded from pistons, mobs, breaking and explosions. Blocks that explosions destroy
 * are logged with their time. Per-level state lives in TransmutationData, while the other
 * Alchemist classes keep per-player and task state that these hooks tick, sync or clear. At start
 * the radial-menu handler is registered and the stopping flag is cleared; at stop the flag is set
 * before pending tasks are flushed and terrain is restored.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.alchemist;

import com.github.ixrotro.trnightmare.block.TransmutationCircleBlockEntity;
import com.github.ixrotro.trnightmare.config.ability.skill.AlchemistConfig;
import com.github.ixrotro.trnightmare.feature.radial.RadialSelectHandlers;
import com.github.ixrotro.trnightmare.network.play2client.AlchemistFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareBlocks;

import java.util.Iterator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Event bus hooks for the Alchemist skill.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class AlchemistEvents {

    private AlchemistEvents() {
    }

    // --- Lifecycle ----------------------------------------------------------

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // Runs on every server start, so the radial handler is registered again and a stopping
        // flag left from an earlier stop is reset.
        RadialSelectHandlers.register(AlchemistCasting.MENU, AlchemistCasting::select);
        AlchemistReturns.setStopping(false);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Each server tick runs the scheduled casting tasks first and then advances combos.
        AlchemistCasting.runTasks(event.getServer());
        AlchemistCombos.tick(event.getServer());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Items waiting in AlchemistReturns for this player are handed over at login.
            AlchemistReturns.deliver(player);
        }
    }

    // --- Protected blocks ----------------------------------------------------

    private static boolean guarded(ServerLevel level, BlockPos pos) {
        // A position counts as guarded if TransmutationData has claimed it or it holds a circle
        // block. Only the mob check uses this; pistons test claims alone.
        return TransmutationData.get(level).claimed(pos)
                || level.getBlockState(pos).is(NightmareBlocks.TRANSMUTATION_CIRCLE.get());
    }

    @SubscribeEvent
    public static void onPiston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        PistonStructureResolver resolver = event.getStructureHelper();
        // resolve() fills the push and destroy lists. If there is no resolver or it fails, the
        // move is left alone.
        if (resolver == null || !resolver.resolve()) {
            return;
        }
        TransmutationData data = TransmutationData.get(level);
        // One claimed block in either list cancels the whole piston move.
        for (BlockPos pos : resolver.getToPush()) {
            if (data.claimed(pos)) {
                event.setCanceled(true);
                return;
            }
        }
        for (BlockPos pos : resolver.getToDestroy()) {
            if (data.claimed(pos)) {
                event.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onMobDestroy(LivingDestroyBlockEvent event) {
        // Stops mobs from destroying claimed blocks or circle blocks.
        if (event.getEntity().level() instanceof ServerLevel level
                && guarded(level, event.getPos())) {
            event.setCanceled(true);
        }
    }

    // --- Ticks ---------------------------------------------------------------

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Terrain ticks once per server level per tick, before the log sweep.
        AlchemistTerrain.tick(level);
        // log upkeep — config-scaled window, swept sparsely
        if (level.getGameTime() % 400L == 0L) {
            // Every 400 ticks, log entries older than changeLogSeconds are pruned, with a floor of
            // one second. Example: at game time 12000 with 60 seconds, the cutoff is 12000 − 1200
            // = 10800.
            TransmutationData.get(level).pruneLog(level.getGameTime()
                    - Math.max(1, AlchemistConfig.get().changeLogSeconds) * 20L);
        }
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BlockPos pos = event.getPos();

        // --- the circle itself: only its owner or an admin may break it
        if (event.getState().is(NightmareBlocks.TRANSMUTATION_CIRCLE.get())) {
            // The owner is null when the block entity is missing or of another type, and then
            // anyone may break the circle.
            java.util.UUID owner = level.getBlockEntity(pos)
                    instanceof TransmutationCircleBlockEntity circle ? circle.owner() : null;
            Player breaker = event.getPlayer();
            // Admin here means creative mode plus permission level 2.
            boolean admin = breaker.isCreative() && breaker.hasPermissions(2);
            if (owner != null && !owner.equals(breaker.getUUID()) && !admin) {
                event.setCanceled(true);
                breaker.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                        "trnightmare.alchemist.inscribe.not_yours").withStyle(
                        net.minecraft.ChatFormatting.RED), true);
            }
            return;
        }

        TransmutationData data = TransmutationData.get(level);
        TransmutationData.Construct construct = data.at(pos);
        if (construct == null) {
            return;
        }
        // one swing == one hit, whatever the player is holding
        event.setCanceled(true);
        // This runs after the cancel, so a claimed position that is already air just swallows the
        // swing.
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return;
        }
        // Once the count from data.hit reaches the construct's hit total, the block is recorded as
        // broken and set to air.
        int hits = data.hit(pos);
        if (hits >= construct.hits()) {
            data.markBroken(construct, pos);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.playSound(null, pos, SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 1.0F, 0.8F);
        } else {
            level.playSound(null, pos, SoundEvents.STONE_HIT, SoundSource.BLOCKS, 1.0F, 0.6F);
            // block break particles so the hit shows
            level.levelEvent(2001, pos, Block.getId(state));
        }
    }

    @SubscribeEvent
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        TransmutationData data = TransmutationData.get(level);
        long now = level.getGameTime();
        // Removing through the iterator takes the block out of the explosion's list, so the
        // explosion leaves it alone.
        Iterator<BlockPos> it = event.getAffectedBlocks().iterator();
        while (it.hasNext()) {
            BlockPos pos = it.next();
            TransmutationData.Construct construct = data.at(pos);
            if (construct != null) {
                // Construct blocks are never exploded. Fortified ones stay as they are;
                // unfortified ones are recorded as broken and replaced with air directly.
                it.remove();
                if (!construct.fortified() && !level.getBlockState(pos).isAir()) {
                    // unfortified construct blocks are broken instead of exploded
                    data.markBroken(construct, pos);
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
                continue;
            }
            BlockState state = level.getBlockState(pos);
            // never touch the circle itself
            if (state.is(NightmareBlocks.TRANSMUTATION_CIRCLE.get())) {
                it.remove();
                continue;
            }
            if (state.isAir() || state.hasBlockEntity() || !state.getFluidState().isEmpty()) {
                continue;   // air, block entities and fluids are not logged
            }
            // log the destroyed block with its time
            data.log(pos, state, now);
        }
    }

    // --- Body ----------------------------------------------------------------

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Damage is only adjusted on the server.
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        // Only direct melee counts: the attacker and the direct entity must be the same server
        // player, so projectiles and indirect sources are skipped.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)
                || event.getSource().getDirectEntity() != player) {
            return;
        }
        if (!event.getSource().is(net.minecraft.world.damagesource.DamageTypes.PLAYER_ATTACK)) {
            return;
        }
        float amount = AlchemistBody.punch(player, event.getEntity(), event.getAmount());
        // The amount is written back only when AlchemistBody.punch changed it.
        if (amount != event.getAmount()) {
            event.setAmount(amount);
        }
    }

    // --- Sync body state bits to new viewers ----------------------------------

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer owner) {
            // A player who starts tracking another player receives that player's current body
            // state bits; a value of 0 sends nothing.
            int bits = AlchemistBody.bits(owner);
            if (bits != 0) {
                AlchemistFxPacket.stateTo(viewer, owner, bits);
            }
        }
    }

    // --- Cleanup ---------------------------------------------------------------

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout clears casting, material and forbidden state and forgets the player's body state.
        AlchemistCasting.clear(event.getEntity());
        AlchemistMaterial.stop(event.getEntity());
        AlchemistForbidden.stop(event.getEntity());
        AlchemistBody.forget(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawning also forgets body state, so none carries over from before death.
        AlchemistBody.forget(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The stopping flag is set before pending tasks are flushed, so AlchemistReturns sees the
        // server as stopping while those tasks run.
        AlchemistReturns.setStopping(true);
        AlchemistCasting.flushTasks(event.getServer());
        AlchemistForbidden.clearAll();
        // Changed terrain is restored in every loaded level before shutdown.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            // restore changed terrain in every loaded level
            AlchemistTerrain.restoreLoaded(level);
        }
    }
}
