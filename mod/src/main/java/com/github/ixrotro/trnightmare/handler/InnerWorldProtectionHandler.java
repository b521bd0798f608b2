/*
 * Keeps Inner World dimensions intact and moves respawning players out of personal dimensions.
 * Block breaks and placements in an Inner World are cancelled unless InnerWorldAccess lets that
 * server player build there. Explosions in an Inner World lose their block list. A player leaving
 * an Inner World outside a mind projection has their guest or mind session ended. Deaths of clones
 * bound to the Inner World skill are cancelled and passed to InnerWorldBackupHelper.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.feature.mindprojection.MindProjectionSessionHelper;
import com.github.ixrotro.trnightmare.registry.CommonSkills;
import com.github.ixrotro.trnightmare.world.InnerWorldAccess;
import com.github.ixrotro.trnightmare.world.InnerWorldBackupHelper;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.manasmods.manascore.race.api.SpawnPointHelper;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.human.CloneEntity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.portal.DimensionTransition;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Inner World protection: guests and foreign owners cannot build ({@link InnerWorldAccess#mayBuildInInnerWorld}),
 * explosions do not destroy blocks, and players respawning inside a personal dimension are moved to a safe spawn.
 */
public final class InnerWorldProtectionHandler {
    private InnerWorldProtectionHandler() {}

    /**
     * True only for a full Level that NightmareDimensions reports as an Inner World; the handlers
     * below leave every other level alone.
     */
    public static boolean isProtected(LevelAccessor level) {
        return level instanceof Level world && NightmareDimensions.isInnerWorld(world);
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!isProtected(event.getLevel())) {
            return;
        }
        Player player = event.getPlayer();
        // A break with no player, or a player that is not a ServerPlayer, falls through to
        // cancellation.
        if (player instanceof ServerPlayer serverPlayer
                && event.getLevel() instanceof Level level
                && InnerWorldAccess.mayBuildInInnerWorld(serverPlayer, level)) {
            return;
        }
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!isProtected(event.getLevel())) {
            return;
        }
        // Placement by any non-player entity is cancelled the same way.
        if (event.getEntity() instanceof ServerPlayer serverPlayer
                && event.getLevel() instanceof Level level
                && InnerWorldAccess.mayBuildInInnerWorld(serverPlayer, level)) {
            return;
        }
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Close the visitor session when the player left the Inner World outside of a mind projection.
        if (NightmareDimensions.isInnerWorldKey(event.getFrom())
                && (InnerWorldAccess.hasActiveMindSession(player) || InnerWorldAccess.isInnerWorldGuest(player))
                && !NightmareDimensions.isInnerWorld(player.level())
                && !MindProjectionSessionHelper.isProjecting(player)) {
            InnerWorldAccess.exitGuest(player);
        }
    }

    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (!isProtected(event.getLevel())) {
            return;
        }
        // Clear block damage in Inner World to prevent destruction
        event.getAffectedBlocks().clear();
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // The player's level is checked here and again inside the queued task, which reads the
        // player's state when it runs.
        if (!(event.getEntity() instanceof ServerPlayer player) || !NightmareDimensions.isPersonalDimension(player.level())) {
            return;
        }
        player.serverLevel().getServer().execute(() -> {
            if (!NightmareDimensions.isPersonalDimension(player.level())) {
                return;
            }
            // Session tags are cleared whichever of the two destinations is chosen.
            InnerWorldAccess.clearMindSessionTags(player);
            Optional<DimensionTransition> safeTransition = resolveSafeRespawn(player);
            if (safeTransition.isPresent()) {
                DimensionTransition transition = safeTransition.get();
                // Position and rotation come from the vanilla respawn transition, so a bed or
                // anchor keeps its computed spot and facing.
                SpawnPointHelper.teleportToAcrossDimensions(player, transition.newLevel().dimension(), transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
                return;
            }
            // Fallback to the overworld shared spawn, centred by adding 0.5 to x and z (spawn 10,
            // 64, -3 becomes 10.5, 64.0, -2.5), pitch 0.
            ServerLevel overworld = player.serverLevel().getServer().overworld();
            BlockPos worldSpawn = overworld.getSharedSpawnPos();
            SpawnPointHelper.teleportToAcrossDimensions(player, overworld.dimension(), worldSpawn.getX() + 0.5, worldSpawn.getY(), worldSpawn.getZ() + 0.5, overworld.getSharedSpawnAngle(), 0.0F);
        });
    }

    @SubscribeEvent
    public static void onBackupDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof CloneEntity clone)) {
            return;
        }
        ManasSkillInstance instance = clone.getSkill();
        if (instance == null || instance.getSkill() == null || !CommonSkills.INNER_WORLD.getId().equals(instance.getSkill().getRegistryName())) {
            return;
        }
        InnerWorldBackupHelper.onBackupDeath(instance, clone);
        // Cancelling keeps the clone alive; the Inner World skill's backup logic decides what
        // happens instead.
        event.setCanceled(true);
    }

    private static Optional<DimensionTransition> resolveSafeRespawn(ServerPlayer player) {
        // No respawn point, or one set in an Inner World, imaginary space or prison realm, yields
        // empty so the caller uses the overworld spawn.
        if (player.getRespawnPosition() == null || isPersonalDimension(player.getRespawnDimension())) {
            return Optional.empty();
        }
        DimensionTransition transition = player.findRespawnPositionAndUseSpawnBlock(false, DimensionTransition.DO_NOTHING);
        // A missing bed or anchor, or a resolved level that is still personal, also yields empty.
        if (transition.missingRespawnBlock() || NightmareDimensions.isPersonalDimension(transition.newLevel())) {
            return Optional.empty();
        }
        return Optional.of(transition);
    }

    /**
     * Key-based check used before any level is resolved; it covers three kinds of key.
     */
    private static boolean isPersonalDimension(ResourceKey<Level> dimension) {
        return NightmareDimensions.isInnerWorldKey(dimension)
                || NightmareDimensions.isImaginarySpaceKey(dimension)
                || NightmareDimensions.isPrisonRealmKey(dimension);
    }
}
