/*
 * Protects Inner World dimensions. Block breaking and placing are cancelled unless the acting
 * entity is a server player who passes InnerWorldAccess.mayBuildInInnerWorld, and explosions there
 * destroy no blocks. A player who leaves an Inner World as a guest or in a mind session has that
 * state ended, unless they are projecting. A player who respawns in any personal dimension (Inner
 * World, Imaginary Space or Prison Realm) has their mind-session tags cleared and is teleported
 * out. Deaths of Inner World backup clones are cancelled and handed to InnerWorldBackupHelper.
 */
package com.github.ixrotro.trnightmare.event;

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
 * Inner World protection:
 * block break/place only by players permitted to build, no explosion block damage,
 * guest/mind-session exit when leaving the Inner World, and safe respawn out of personal dimensions.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class InnerWorldProtectionHandler {

    private InnerWorldProtectionHandler() {
    }

    /**
     * This returns true only for a full Level that NightmareDimensions reports as an Inner World.
     * Any other LevelAccessor is treated as unprotected.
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
        // A null or non-server player fails this pattern, so the break is cancelled.
        if (player instanceof ServerPlayer sp
                && event.getLevel() instanceof Level level
                && InnerWorldAccess.mayBuildInInnerWorld(sp, level)) {
            return;
        }
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!isProtected(event.getLevel())) {
            return;
        }
        // Placements by any entity other than a permitted server player, including non-player
        // entities, are cancelled.
        if (event.getEntity() instanceof ServerPlayer sp
                && event.getLevel() instanceof Level level
                && InnerWorldAccess.mayBuildInInnerWorld(sp, level)) {
            return;
        }
        event.setCanceled(true);
    }

    /**
     * Ends the guest/mind session of a player who left an Inner World other than through mind projection.
     */
    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The session ends only if the player came from an Inner World, held a mind session or
        // guest status, is now outside every Inner World, and is not projecting. Moving from one
        // Inner World to another keeps the session.
        if (NightmareDimensions.isInnerWorldKey(event.getFrom())
                && (InnerWorldAccess.hasActiveMindSession(player) || InnerWorldAccess.isInnerWorldGuest(player))
                && !NightmareDimensions.isInnerWorld(player.level())
                && !MindProjectionSessionHelper.isProjecting(player)) {
            InnerWorldAccess.exitGuest(player);
        }
    }

    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (isProtected(event.getLevel())) {
            // Clearing the affected-block list keeps terrain intact. Entity damage from the
            // explosion is not touched.
            event.getAffectedBlocks().clear();
        }
    }

    /**
     * A player respawning inside a personal dimension has the mind session tags cleared and is moved
     * to the safe vanilla respawn point when one exists; otherwise to the overworld spawn.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // The dimension is checked here and again inside the task, because the player may have
        // left the personal dimension by the time the task runs.
        if (!(event.getEntity() instanceof ServerPlayer player) || !NightmareDimensions.isPersonalDimension(player.level())) {
            return;
        }
        player.serverLevel().getServer().execute(() -> {
            if (!NightmareDimensions.isPersonalDimension(player.level())) {
                return;
            }
            // The tags are cleared before teleporting, so the session state is reset whichever
            // destination is chosen.
            InnerWorldAccess.clearMindSessionTags(player);
            Optional<DimensionTransition> safeRespawn = resolveSafeRespawn(player);
            if (safeRespawn.isPresent()) {
                DimensionTransition transition = safeRespawn.get();
                // The transition's exact position and rotation are reused, so the player lands
                // where vanilla respawn would place them.
                SpawnPointHelper.teleportToAcrossDimensions(player, transition.newLevel().dimension(),
                        transition.pos().x, transition.pos().y, transition.pos().z,
                        transition.yRot(), transition.xRot());
                return;
            }
            ServerLevel overworld = player.serverLevel().getServer().overworld();
            BlockPos spawn = overworld.getSharedSpawnPos();
            // Adding 0.5 centres the player on the spawn block. A spawn at (10, 64, -3) gives
            // (10.5, 64, -2.5), with the shared spawn angle as yaw and a pitch of 0.
            SpawnPointHelper.teleportToAcrossDimensions(player, overworld.dimension(),
                    spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5,
                    overworld.getSharedSpawnAngle(), 0.0F);
        });
    }

    /**
     * Death of an Inner World backup clone: hand it to the backup helper and cancel the death.
     */
    @SubscribeEvent
    public static void onBackupDeath(LivingDeathEvent event) {
        // Only Tensura clones whose skill instance is the Inner World skill are handled here.
        // Other clones die normally.
        if (!(event.getEntity() instanceof CloneEntity clone)) {
            return;
        }
        ManasSkillInstance instance = clone.getSkill();
        if (instance == null || instance.getSkill() == null) {
            return;
        }
        if (!CommonSkills.INNER_WORLD.getId().equals(instance.getSkill().getRegistryName())) {
            return;
        }
        InnerWorldBackupHelper.onBackupDeath(instance, clone);
        // Cancelling keeps the clone from dying, and the backup helper decides what happens next.
        event.setCanceled(true);
    }

    /**
     * Safe vanilla respawn point only. Skips respawn points set inside a personal dimension.
     */
    private static Optional<DimensionTransition> resolveSafeRespawn(ServerPlayer player) {
        // There is no usable point when none is set, or when the stored dimension key is personal.
        // The key is checked before any respawn lookup is made.
        if (player.getRespawnPosition() == null || isPersonalDimension(player.getRespawnDimension())) {
            return Optional.empty();
        }
        // DO_NOTHING attaches no post-transition action to the resolved respawn.
        DimensionTransition transition = player.findRespawnPositionAndUseSpawnBlock(false, DimensionTransition.DO_NOTHING);
        // The resolved transition is rejected if the bed or anchor is gone, or if it still lands
        // in a personal dimension.
        if (transition.missingRespawnBlock() || NightmareDimensions.isPersonalDimension(transition.newLevel())) {
            return Optional.empty();
        }
        return Optional.of(transition);
    }

    /**
     * This key-based check is used where only a ResourceKey is available rather than a loaded
     * level.
     */
    private static boolean isPersonalDimension(ResourceKey<Level> dimension) {
        return NightmareDimensions.isInnerWorldKey(dimension)
                || NightmareDimensions.isImaginarySpaceKey(dimension)
                || NightmareDimensions.isPrisonRealmKey(dimension);
    }
}
