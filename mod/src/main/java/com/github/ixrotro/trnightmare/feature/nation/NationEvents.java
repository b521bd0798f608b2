/*
 * Guards nation territory against outsiders and announces border crossings, driven entirely by
 * NeoForge server events. The break, place and right-click handlers work out the kind of use,
 * sending embassy blocks to NationEmbassies first, then pass it to denied. denied lets through
 * wilderness, members and creative operators before asking NationSiege and NationLaws, and on
 * refusal messages the player so the caller can cancel the event. The player tick handler
 * refreshes membership at intervals and compares the current chunk's nation with the value kept in
 * LAST_TERRITORY, showing an action-bar message only when it changes. Logout and server stop clear
 * that map and other per-session caches.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.feature.nation.NationLaws.Use;
import com.github.ixrotro.trnightmare.feature.nation.blueprint.BlueprintLibrary;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side game events for nations (NeoForge bus): territory protection against outsiders
 * (per-nation laws, sieges, embassies) and territory entry / exit messages.
 * Holds one piece of runtime state ({@link #LAST_TERRITORY}) for the tick message tracker.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class NationEvents {

    /** Ticks between territory checks. */
    private static final int TERRITORY_CHECK_TICKS = 10;

    /** Ticks between periodic member refreshes. */
    private static final int POPULATION_REFRESH_TICKS = 1200;

    /**
     * Sentinel stored in LAST_TERRITORY for chunks owned by no nation, so that put returns null
     * only when a player has no entry yet.
     */
    private static final UUID WILDERNESS = new UUID(0, 0);

    /** Last detected territory of each player; the entry / exit message only displays on change. */
    private static final Map<UUID, UUID> LAST_TERRITORY = new HashMap<>();

    private NationEvents() {}

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Embassy blocks follow their own break rules.
        if (embassy(event.getState())
                && event.getPlayer() instanceof ServerPlayer player
                && event.getLevel() instanceof Level lv) {
            // Embassy permission skips territory protection entirely; a refusal does not cancel
            // here but falls through to the ordinary BUILD check below.
            if (NationEmbassies.mayBreak(player, lv, event.getPos())) {
                return;
            }
        }
        // Breaking any block counts as a BUILD use.
        if (denied(event.getPlayer(), event.getLevel(), event.getPos(), Use.BUILD, event.getState())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Embassy blocks are governed solely by the embassy placement rules.
        if (embassy(event.getPlacedBlock())
                && event.getEntity() instanceof ServerPlayer player
                && event.getLevel() instanceof Level lv) {
            // Unlike breaking, the embassy verdict is final: a refusal cancels and an approval
            // returns without any territory check.
            if (!NationEmbassies.mayPlace(player, lv, event.getPos())) {
                event.setCanceled(true);
            }
            return;
        }
        // Only players are checked, so non-player entities placing blocks are never blocked here.
        if (event.getEntity() instanceof Player placer
                && denied(placer, event.getLevel(), event.getPos(), Use.BUILD, event.getPlacedBlock())) {
            event.setCanceled(true);
        }
    }

    /** Whether the block is a nation condition block of the embassy kind. */
    private static boolean embassy(BlockState state) {
        return state.getBlock() instanceof NationConditionBlock nb
                && nb.kind() == NationConditionBlock.Kind.EMBASSY;
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        BlockState clicked = event.getLevel().getBlockState(event.getPos());
        // Plain blocks yield null and are left unguarded; only door-like blocks and blocks with a
        // block entity are protected on right-click.
        Use use = protectedUse(event.getLevel(), event.getPos(), clicked);
        if (use == null) {
            return;
        }
        if (denied(event.getEntity(), event.getLevel(), event.getPos(), use, clicked)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            NationService.refreshMember(player);
            NationSkills.sync(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST_TERRITORY.remove(event.getEntity().getUUID());
        BlueprintUploads.forget(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LAST_TERRITORY.clear();
        BlueprintLibrary.clearCache();
        NationBuilds.clearPlans();
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Counted from each player's own tickCount, so refreshes fall every 1200 ticks (one minute
        // at 20 ticks per second) but are staggered between players.
        if (player.tickCount % POPULATION_REFRESH_TICKS == 0) {
            NationService.refreshMember(player);
        }
        if (player.tickCount % TERRITORY_CHECK_TICKS != 0) {
            return;
        }
        Nation here = NationService.nationAt(player.getServer(), player.level().dimension(),
                player.chunkPosition());
        UUID hereId = here == null ? WILDERNESS : here.id();
        // put hands back the previous entry; null means this is the first check since login or
        // server start, because logout and server stop clear the map.
        UUID last = LAST_TERRITORY.put(player.getUUID(), hereId);
        // Example: a player walking from nation A's chunk into wilderness gets last = A and hereId
        // = WILDERNESS, which differ, so the leaving message follows.
        if (last == null || Objects.equals(last, hereId)) {
            return; // first detection or no change → no message
        }
        if (here == null) {
            // Reaching here with here == null means last is a nation id, since
            // wilderness-to-wilderness returned above; byId may find no nation, in which case the
            // wilderness label is shown instead of a name.
            Nation left = NationService.data(player.getServer()).byId(last);
            player.displayClientMessage(Component.translatable("trnightmare.nation.msg.leaving",
                    left == null ? Component.translatable("trnightmare.nation.wilderness")
                            : Component.literal(left.name())).withStyle(ChatFormatting.GRAY), true);
        } else if (here.member(player.getUUID()) != null) {
            player.displayClientMessage(Component.translatable("trnightmare.nation.msg.entering_home",
                    here.name(), here.tier().displayName()).withStyle(ChatFormatting.GREEN), true);
        } else {
            player.displayClientMessage(Component.translatable("trnightmare.nation.msg.entering",
                    here.name(), here.tier().displayName()).withStyle(ChatFormatting.GOLD), true);
        }
    }

    /**
     * Access protection for players outside the owning nation: operators in creative always bypass; everyone
     * else is checked against siege work and the nation's laws. Sends a message and returns {@code true}
     * when the access is denied.
     */
    private static boolean denied(@Nullable Player player, LevelAccessor levelAccess, BlockPos pos,
                                  Use use, @Nullable BlockState changing) {
        if (!(player instanceof ServerPlayer sp) || !(levelAccess instanceof Level level)) {
            return false; // fake player / non-server level
        }
        // Ownership is decided per chunk, so every position in a claimed chunk is protected alike.
        Nation nation = NationService.nationAt(sp.getServer(), level.dimension(), new ChunkPos(pos));
        if (nation == null || nation.member(sp.getUUID()) != null) {
            return false; // wilderness or own nation
        }
        // Permission level 2 is the usual operator level; both conditions are needed, so an
        // operator in survival is still checked.
        if (sp.isCreative() && sp.hasPermissions(2)) {
            return false; // OP + creative: always allowed
        }
        Nation attacker = NationService.nationOf(sp);
        // Siege work can only excuse block changes, not door or container use; the block state
        // being broken or placed is passed so siege rules can judge it.
        if (use == Use.BUILD && NationSiege.siegeWorkAllowed(nation, attacker, level.dimension(), pos, changing)) {
            return false; // siege rules permit this block change
        }
        if (NationLaws.outsiderAllowed(nation, attacker, level.dimension(), pos, use)) {
            return false; // nation law allows this access
        }
        // This only chooses the wording: a denied BUILD in a chunk that borderChunk accepts gets
        // the siege integrity message instead of the plain protection one.
        boolean bypass = use == Use.BUILD
                && NationSiege.borderChunk(nation, attacker, level.dimension(), new ChunkPos(pos));
        sp.displayClientMessage(Component.translatable(bypass
                ? "trnightmare.nation.msg.siege_integrity"
                : "trnightmare.nation.msg.protected", nation.name()).withStyle(ChatFormatting.RED), true);
        // Returning true makes each caller cancel its event.
        return true;
    }

    @Nullable
    private static Use protectedUse(Level level, BlockPos pos, BlockState state) {
        // Door-like blocks and switches are tested first, so they count as DOOR even if they also
        // carry a block entity.
        if (state.is(BlockTags.DOORS) || state.is(BlockTags.TRAPDOORS)
                || state.is(BlockTags.FENCE_GATES) || state.is(BlockTags.BUTTONS)
                || state.is(Blocks.LEVER)) {
            return Use.DOOR;
        }
        // Any other block with a block entity counts as CONTAINER.
        return level.getBlockEntity(pos) != null ? Use.CONTAINER : null; // chest/furnace/hopper...
    }
}
