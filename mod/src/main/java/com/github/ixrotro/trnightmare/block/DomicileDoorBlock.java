/*
 * A door block that moves players between the normal world and a per-owner Domicile dimension.
 * Walking through an open door outside a Domicile (entityInside) takes the walker's own Domicile
 * skill instance, stores a return position, owner and mode in its tag, and teleports into the
 * owner's base or store dimension. Opening a door from inside a Domicile (useWithoutItem) runs
 * handleDomicileExit, which sends the player to the owner's current exterior door from overworld
 * saved data, else to the stored return position, else to world spawn. A wall-clock timestamp in
 * the player's persistent data, written on entry and on door exits, blocks walk-through teleports
 * for two seconds.
 */
package com.github.ixrotro.trnightmare.block;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.skill.unique.DomicileData;
import com.github.ixrotro.trnightmare.ability.skill.unique.DomicileSkill;
import com.github.ixrotro.trnightmare.world.DomicileDimensionService;
import com.github.ixrotro.trnightmare.world.DomicileDimensions;
import com.github.ixrotro.trnightmare.world.DomicileDoorSavedData;

import io.github.manasmods.manascore.race.api.SpawnPointHelper;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Combines vanilla door open and close handling with a block entity that holds the owner UUID and
 * store flag read in entityInside.
 */
public class DomicileDoorBlock extends DoorBlock implements EntityBlock {

    // 2 seconds in ms
    private static final long TELEPORT_COOLDOWN_MS = 2000L;

    public DomicileDoorBlock(BlockBehaviour.Properties properties) {
        // The block set type is always oak, whatever properties are passed in.
        super(BlockSetType.OAK, properties);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each door gets its own block entity; entityInside returns early if the entity at the
        // position is missing or of another type.
        return new DomicileDoorBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only logs server-side player placements; this method does not assign an owner to the
        // block entity.
        if (placer instanceof ServerPlayer serverPlayer) {
            TRNightmare.LOGGER.debug("DomicileDoorBlock placed by {} at {} in {}",
                    serverPlayer.getName().getString(), pos, level.dimension().location());
        }
    }

    // -----------------------------------------------------------------------
    // Right-click use: open/close the door in-world
    // -----------------------------------------------------------------------

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        // The client reports success so the hand swings, but only the server below changes the
        // door state.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;

        // Inside a Domicile dimension, opening the door exits the Domicile
        if (DomicileDimensions.isDomicile(level)) {
            // Flag 10 is 2 plus 8: clients are sent the update and re-render right away, with no
            // neighbour updates.
            state = state.cycle(OPEN);
            level.setBlock(pos, state, 10);
            level.playSound(null, pos,
                    state.getValue(OPEN) ? SoundEvents.WOODEN_DOOR_OPEN : SoundEvents.WOODEN_DOOR_CLOSE,
                    SoundSource.BLOCKS, 1.0F, 1.0F);
            // If opening, leave the Domicile
            if (state.getValue(OPEN)) {
                // Only the opening click leaves the Domicile; closing the door from inside just
                // toggles it.
                handleDomicileExit(serverPlayer);
            }
            return InteractionResult.SUCCESS;
        }

        // Outside a Domicile a click only toggles the door; entering happens when the player walks
        // into the open door through entityInside.
        state = state.cycle(OPEN);
        level.setBlock(pos, state, 10);
        level.playSound(null, pos,
                state.getValue(OPEN) ? SoundEvents.WOODEN_DOOR_OPEN : SoundEvents.WOODEN_DOOR_CLOSE,
                SoundSource.BLOCKS, 1.0F, 1.0F);
        return InteractionResult.SUCCESS;
    }

    // -----------------------------------------------------------------------
    // Walk-through teleport: player walks through an open door
    // -----------------------------------------------------------------------

    @Override
    public void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // entityInside runs every tick the player overlaps the block, so every early return below
        // is checked again on the next tick.
        if (level.isClientSide()) return;
        if (!(entity instanceof ServerPlayer serverPlayer)) return;

        // Only teleport when the door is open
        if (!state.getValue(OPEN)) return;

        // Check if player is currently in a Domicile dimension
        if (DomicileDimensions.isDomicile(level)) return;

        // Check cooldown
        if (!canTeleport(serverPlayer)) return;

        // The owner UUID and store flag come from the block entity at this position.
        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof DomicileDoorBlockEntity doorBe)) return;

        UUID ownerId = doorBe.getOwnerUuid();
        // A door with no recorded owner never teleports anyone.
        if (ownerId == null) return;

        boolean isStore = doorBe.isStore();

        // Every walker, the owner too, uses their own Domicile instance, which is the one read on
        // exit. A walker with no Domicile of their own cannot enter.
        ManasSkillInstance instance = findDomicileInstance(serverPlayer);
        // The lookup uses the walker's instance, not the owner's, so a player who has not learned
        // the skill is ignored; no cooldown is set on this path.
        if (instance == null) return;
        CompoundTag tag = instance.getOrCreateTag();
        // A walker other than the owner records the door's owner in their instance if none is set
        if (!ownerId.equals(serverPlayer.getUUID()) && DomicileData.getOwner(tag) == null) {
            // This fills in the owner only when the tag has none, and teleportToDomicile then sets
            // it to the door's owner in every case.
            DomicileData.setOwner(tag, ownerId);
        }

        // Set cooldown and teleport
        setLastTeleportTime(serverPlayer);
        // The cooldown is written before the teleport, so even if the server is null the player
        // waits two seconds before the next try.
        teleportToDomicile(serverPlayer, instance, tag, ownerId, isStore);
    }

    /**
     * Check if player can teleport (not on cooldown).
     * Uses persistent NBT data on the player entity to track last teleport time.
     */
    private static boolean canTeleport(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.contains("DomicileLastTeleport")) return true;
        long lastTeleport = persistent.getLong("DomicileLastTeleport");
        // Example: a last teleport at 1000 ms checked at 2500 ms gives 1500, under 2000, so false;
        // at 3000 ms it gives exactly 2000 and returns true.
        return System.currentTimeMillis() - lastTeleport >= TELEPORT_COOLDOWN_MS;
    }

    /**
     * Set the last teleport time in player's persistent data.
     */
    private static void setLastTeleportTime(ServerPlayer player) {
        // The same key is read by canTeleport and also written on exit to a current door.
        player.getPersistentData().putLong("DomicileLastTeleport", System.currentTimeMillis());
    }

    // -----------------------------------------------------------------------
    // Static helpers
    // -----------------------------------------------------------------------

    /**
     * Handle player exiting a Domicile dimension through a door.
     * Teleports them to the owner's current exterior door, or else to the stored return position.
     */
    private static void handleDomicileExit(ServerPlayer player) {
        // Repeats the caller's check so the helper does nothing if called outside a Domicile.
        if (!DomicileDimensions.isDomicile(player.level())) return;

        MinecraftServer server = player.getServer();
        if (server == null) return;

        ManasSkillInstance instance = findDomicileInstance(player);
        if (instance == null) return;

        CompoundTag tag = instance.getOrCreateTag();
        // A tag that is not active, such as one already reset by an earlier exit, leaves the
        // player where they are with no sound.
        if (!DomicileData.isActive(tag)) return;

        UUID ownerId = DomicileData.getOwner(tag);
        if (ownerId == null) return;

        // Store or base is chosen by the dimension the player is standing in, not by the mode
        // saved in the tag.
        boolean isStore = DomicileDimensions.isDomicileStore(player.level());

        ServerLevel overworld = server.overworld();
        DomicileDoorSavedData savedData = DomicileDoorSavedData.get(overworld);
        // The per-owner current exterior door lives in saved data held on the overworld, looked up
        // by owner and store flag.
        DomicileDoorSavedData.DoorEntry currentDoor = savedData.getCurrentDoor(ownerId, isStore);

        if (currentDoor != null) {
            ServerLevel dest = server.getLevel(currentDoor.dimension());
            if (dest == null) dest = overworld;

            // Arrival is inside the exterior door block, so the cooldown stops an open door there
            // from sending the player straight back in.
            setLastTeleportTime(player);
            // The door position is centred: a door at (10, 64, -3) gives (10.5, 64.5, -2.5),
            // keeping the player's current facing.
            SpawnPointHelper.teleportToAcrossDimensions(player, currentDoor.dimension(),
                    currentDoor.pos().getX() + 0.5, currentDoor.pos().getY() + 0.5, currentDoor.pos().getZ() + 0.5,
                    player.getYRot(), player.getXRot());

            TRNightmare.LOGGER.info("Teleported {} to exterior door at {} in {}",
                    player.getName().getString(), currentDoor.pos(), currentDoor.dimension().location());
        } else {
            // Fallback to stored return position
            ResourceKey<Level> returnDim = DomicileData.getReturnDimension(tag);
            if (returnDim != null) {
                ServerLevel dest = server.getLevel(returnDim);
                if (dest == null) dest = overworld;

                // This fallback restores both the stored position and the stored facing, and does
                // not set the cooldown.
                SpawnPointHelper.teleportToAcrossDimensions(player, returnDim,
                        DomicileData.getReturnX(tag), DomicileData.getReturnY(tag), DomicileData.getReturnZ(tag),
                        DomicileData.getReturnYRot(tag), DomicileData.getReturnXRot(tag));
            } else {
                // Last resort: overworld spawn
                SpawnPointHelper.teleportToAcrossDimensions(player, overworld.dimension(),
                        overworld.getSharedSpawnPos().getX() + 0.5,
                        overworld.getSharedSpawnPos().getY() + 1.0,
                        overworld.getSharedSpawnPos().getZ() + 0.5,
                        player.getYRot(), player.getXRot());
            }
        }

        // After any of the three exits the tag is reset, so the next entry stores a fresh return
        // position and re-marks the instance active.
        DomicileData.clearReturnPosition(tag);
        DomicileData.setActive(tag, false);
        DomicileData.setMode(tag, "");
        instance.markDirty();

        // Called after the teleport, so player.level() and the coordinates give the arrival point
        // and the sound plays there.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Teleport player into the Domicile dimension.
     */
    private static void teleportToDomicile(ServerPlayer player, ManasSkillInstance instance,
                                             CompoundTag tag, UUID ownerId, boolean isStore) {
        MinecraftServer server = player.getServer();
        if (server == null) return;

        // Save return position
        DomicileData.storeReturnPosition(tag, player.level().dimension(),
                player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot());
        DomicileData.setOwner(tag, ownerId);
        // The active flag and mode set here are what handleDomicileExit checks and later clears.
        DomicileData.setMode(tag, isStore ? "shopkeeper" : "homestead");
        DomicileData.setActive(tag, true);
        instance.markDirty();

        // Get or create the Domicile dimension for this owner
        ServerLevel domicileLevel = isStore
                ? DomicileDimensionService.getOrCreateStore(server, ownerId)
                : DomicileDimensionService.getOrCreateBase(server, ownerId);

        // Fixed arrival point inside the Domicile
        double spawnX, spawnY, spawnZ;
        // The arrival points are fixed coordinates per dimension kind; only yaw and pitch come
        // from the player.
        if (isStore) {
            spawnX = 35.5;
            spawnY = 101.0;
            spawnZ = 6.5;
        } else {
            spawnX = 31.5;
            spawnY = 106.0;
            spawnZ = 5.5;
        }

        SpawnPointHelper.teleportToAcrossDimensions(player, domicileLevel.dimension(),
                spawnX, spawnY, spawnZ,
                player.getYRot(), player.getXRot());

        // Play Enderman teleport sound
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Find the player's Domicile skill instance.
     */
    @Nullable
    private static ManasSkillInstance findDomicileInstance(ServerPlayer player) {
        // Returns the first learned skill whose type is DomicileSkill, or null when none is
        // learned; getLearnedSkills' order decides which if there are several.
        return SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .filter(inst -> inst.getSkill() instanceof DomicileSkill)
                .findFirst()
                .orElse(null);
    }
}
