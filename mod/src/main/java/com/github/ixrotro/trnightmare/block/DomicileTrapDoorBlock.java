/*
 * Makes a trapdoor that moves players into and out of an owner's domicile dimensions. Outside a
 * domicile, entityInside sends a player standing in the open trapdoor to the owner's home or
 * store. It does so only if this block's position equals that owner's current door entry in
 * DomicileDoorSavedData and a per-player cooldown of 2 seconds has passed. Inside a domicile,
 * opening the trapdoor calls handleDomicileExit. That method takes the player to the owner's
 * current exterior door, or else to the recorded return position, or else to the overworld spawn,
 * and then clears the skill state. Entry records the return position, mode and active flag in the
 * Domicile skill instance's tag. Exit reads these values back from the same tag.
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class DomicileTrapDoorBlock extends TrapDoorBlock implements EntityBlock {

    /**
     * Compared against wall-clock milliseconds. A player stamped at 10000 can teleport again from
     * 12000 onward.
     */
    private static final long TELEPORT_COOLDOWN_MS = 2000;

    public DomicileTrapDoorBlock(BlockBehaviour.Properties properties) {
        super(BlockSetType.OAK, properties);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Gives each placed trapdoor a DomicileDoorBlockEntity to hold its door data.
        return new DomicileDoorBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        // The client reports success right away; all state changes and teleports happen on the
        // server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;

        // Inside a domicile, a click that opens the trapdoor also starts the exit; a click that
        // closes it only toggles it.
        if (DomicileDimensions.isDomicile(level)) {
            state = state.cycle(OPEN);
            // Flag 10 is UPDATE_CLIENTS (2) plus UPDATE_IMMEDIATE (8), so clients are told but
            // neighbours are not updated.
            level.setBlock(pos, state, 10);
            // The sound follows the new state, after the cycle, so opening plays the open sound.
            level.playSound(null, pos,
                    state.getValue(OPEN) ? SoundEvents.WOODEN_TRAPDOOR_OPEN : SoundEvents.WOODEN_TRAPDOOR_CLOSE,
                    SoundSource.BLOCKS, 1.0F, 1.0F);
            if (state.getValue(OPEN)) {
                handleDomicileExit(serverPlayer);
            }
            return InteractionResult.SUCCESS;
        }

        // Outside a domicile a click only toggles the trapdoor; entry happens later in
        // entityInside, once the player stands in the open trapdoor.
        state = state.cycle(OPEN);
        level.setBlock(pos, state, 10);
        level.playSound(null, pos,
                state.getValue(OPEN) ? SoundEvents.WOODEN_TRAPDOOR_OPEN : SoundEvents.WOODEN_TRAPDOOR_CLOSE,
                SoundSource.BLOCKS, 1.0F, 1.0F);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Each guard returns early. Entry needs a server player, an open trapdoor and a level that
        // is not itself a domicile.
        if (level.isClientSide()) return;
        if (!(entity instanceof ServerPlayer player)) return;
        if (!state.getValue(OPEN)) return;
        if (DomicileDimensions.isDomicile(level)) return;

        if (!canTeleport(player)) return;

        ManasSkillInstance instance = findDomicileInstance(player);
        // A player without a learned Domicile skill is never moved.
        if (instance == null) return;

        CompoundTag tag = instance.getOrCreateTag();
        UUID ownerId = DomicileData.getOwner(tag);
        if (ownerId == null) return;

        ServerLevel serverLevel = (ServerLevel) level;
        DomicileDoorSavedData savedData = DomicileDoorSavedData.get(serverLevel);

        // The home door is tried first, then the store door. If neither entry's position equals
        // this block, the method returns without stamping the cooldown. Example: with the home
        // door at (10,64,5) and this block at (10,64,5), the result is home; if only the store
        // entry matches, isStore becomes true.
        boolean isStore = false;
        DomicileDoorSavedData.DoorEntry entry = savedData.getCurrentDoor(ownerId, false);
        if (entry == null || !entry.pos().equals(pos)) {
            entry = savedData.getCurrentDoor(ownerId, true);
            if (entry == null || !entry.pos().equals(pos)) {
                return;
            }
            isStore = true;
        }
        // The cooldown is stamped before the teleport, so the arrival point cannot send the player
        // straight back.
        setLastTeleportTime(player);
        teleportToDomicile(player, instance, tag, ownerId, isStore);
    }

    /**
     * A missing key means the player has never teleported, so teleporting is allowed. Example:
     * last=5000 and now=6500 gives 1500, which is under 2000, so the result is false.
     */
    private static boolean canTeleport(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.contains("DomicileLastTeleport")) return true;
        long lastTeleport = persistent.getLong("DomicileLastTeleport");
        return System.currentTimeMillis() - lastTeleport >= TELEPORT_COOLDOWN_MS;
    }

    private static void setLastTeleportTime(ServerPlayer player) {
        player.getPersistentData().putLong("DomicileLastTeleport", System.currentTimeMillis());
    }

    private static void handleDomicileExit(ServerPlayer player) {
        // The level is checked again here, because exit makes sense only from within a domicile.
        if (!DomicileDimensions.isDomicile(player.level())) return;

        var server = player.getServer();
        if (server == null) return;

        ManasSkillInstance instance = findDomicileInstance(player);
        if (instance == null) return;

        CompoundTag tag = instance.getOrCreateTag();
        // If the skill is not marked active, nothing happens and the trapdoor just stays open.
        if (!DomicileData.isActive(tag)) return;

        UUID ownerId = DomicileData.getOwner(tag);
        if (ownerId == null) return;

        // Whether the current level is a store decides which of the owner's door entries to look
        // up.
        boolean isStore = DomicileDimensions.isDomicileStore(player.level());

        ServerLevel overworld = server.overworld();
        // Door entries are read from the overworld's saved data here.
        DomicileDoorSavedData savedData = DomicileDoorSavedData.get(overworld);
        DomicileDoorSavedData.DoorEntry currentDoor = savedData.getCurrentDoor(ownerId, isStore);
        if (currentDoor != null) {
            // Arriving inside the open exterior trapdoor must not re-trigger entry straight away.
            setLastTeleportTime(player);
            ServerLevel dest = server.getLevel(currentDoor.dimension());
            if (dest == null) dest = overworld;
            // Adding 0.5 on each axis centres the player in the door's block. For example, a door
            // at (10,64,-3) gives (10.5,64.5,-2.5). The player keeps their current facing.
            SpawnPointHelper.teleportToAcrossDimensions(player, currentDoor.dimension(),
                    currentDoor.pos().getX() + 0.5, currentDoor.pos().getY() + 0.5, currentDoor.pos().getZ() + 0.5,
                    player.getYRot(), player.getXRot());
            TRNightmare.LOGGER.info("Teleported {} to exterior trapdoor at {} in {}",
                    player.getName().getString(), currentDoor.pos(), currentDoor.dimension().location());
        } else {
            // This is the fallback when no exterior door is recorded: the position saved by
            // teleportToDomicile on entry.
            ResourceKey<Level> returnDim = DomicileData.getReturnDimension(tag);
            if (returnDim != null) {
                ServerLevel dest = server.getLevel(returnDim);
                if (dest == null) dest = overworld;
                SpawnPointHelper.teleportToAcrossDimensions(player, returnDim,
                        DomicileData.getReturnX(tag), DomicileData.getReturnY(tag), DomicileData.getReturnZ(tag),
                        DomicileData.getReturnYRot(tag), DomicileData.getReturnXRot(tag));
            } else {
                // The last resort is the overworld's shared spawn, with 1.0 added to Y so the
                // player lands above the spawn block.
                SpawnPointHelper.teleportToAcrossDimensions(player, overworld.dimension(),
                        overworld.getSharedSpawnPos().getX() + 0.5, overworld.getSharedSpawnPos().getY() + 1.0,
                        overworld.getSharedSpawnPos().getZ() + 0.5, player.getYRot(), player.getXRot());
            }
        }

        // The return data, active flag and mode are cleared on every exit path. markDirty flags
        // the instance as changed so that the tag edits are kept.
        DomicileData.clearReturnPosition(tag);
        DomicileData.setActive(tag, false);
        DomicileData.setMode(tag, "");
        instance.markDirty();

        // The sound plays at the player's position after the teleport call.
        player.level().playSound(null,
                player.getX(), player.getY(), player.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private static void teleportToDomicile(ServerPlayer player, ManasSkillInstance instance,
                                           CompoundTag tag, UUID ownerId, boolean isStore) {
        MinecraftServer server = player.getServer();
        if (server == null) return;

        // The return position must be stored before the player moves, because exit later reads it
        // as a fallback.
        DomicileData.storeReturnPosition(tag,
                player.level().dimension(), player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot());

        DomicileData.setOwner(tag, ownerId);
        // The mode is a string: "shopkeeper" for the store and "homestead" for the home.
        DomicileData.setMode(tag, isStore ? "shopkeeper" : "homestead");
        DomicileData.setActive(tag, true);

        instance.markDirty();

        ServerLevel domicileLevel;
        if (isStore) {
            // The store or base dimension is fetched, or created, for this owner at the moment of
            // entry.
            domicileLevel = DomicileDimensionService.getOrCreateStore(server, ownerId);
        } else {
            domicileLevel = DomicileDimensionService.getOrCreateBase(server, ownerId);
        }

        // Arrival points are fixed per dimension kind: the store at (35.5,101,6.5) and the home at
        // (31.5,106,5.5). The .5 values centre the player on a block.
        double spawnX = isStore ? 35.5 : 31.5;
        double spawnY = isStore ? 101 : 106;
        double spawnZ = isStore ? 6.5 : 5.5;

        SpawnPointHelper.teleportToAcrossDimensions(player, domicileLevel.dimension(),
                spawnX, spawnY, spawnZ, player.getYRot(), player.getXRot());

        player.level().playSound(null,
                player.getX(), player.getY(), player.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    @Nullable
    private static ManasSkillInstance findDomicileInstance(ServerPlayer player) {
        // Returns the first learned skill whose skill is a DomicileSkill, or null if the player
        // has none.
        return SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .filter(inst -> inst.getSkill() instanceof DomicileSkill)
                .findFirst()
                .orElse(null);
    }
}
