/*
 * Implements a two-mode skill that turns a door or trapdoor the player is looking at into a linked
 * domicile door and teleports the player into a per-player pocket dimension: a base in one mode, a
 * store in the other. onPressed is the single entry point: inside a domicile it exits (or removes
 * a targeted shopkeeper), outside it converts the targeted door, then calls enterHomestead or
 * enterShopkeeper. Entering writes return position, owner, mode and an active flag into the skill
 * instance tag. That flag gates onTick, which keeps the player's current domicile chunk
 * force-loaded and awards mastery to another skill for visitors in the store. exitDomicile prefers
 * the door recorded in DomicileDoorSavedData over the stored return position and then clears the
 * tag state.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.block.DomicileDoorBlock;
import com.github.ixrotro.trnightmare.block.DomicileDoorBlockEntity;
import com.github.ixrotro.trnightmare.block.DomicileTrapDoorBlock;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareCommonSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareBlocks;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.github.ixrotro.trnightmare.world.DomicileDimensionService;
import com.github.ixrotro.trnightmare.world.DomicileDimensions;
import com.github.ixrotro.trnightmare.world.DomicileDoorSavedData;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.SpawnPointHelper;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * DOMICILE — Unique skill. Cannot be toggled.
 *
 * Two modes:
 *   Mode 0 (HOMESTEAD): convert the targeted door/trapdoor into a domicile door and
 *     enter the player's domicile base.
 *   Mode 1 (SHOPKEEPER): same, but enter the player's domicile store.
 *
 * If already inside a domicile: exit, returning to the linked exterior door or the
 * stored return position. In shopkeeper mode, Shift while looking at an owned
 * shopkeeper removes it instead.
 *
 * The skill's state (active flag, mode, owner, return position) is stored in the
 * skill instance's own tag.
 */
public class DomicileSkill extends Skill {

    // Used when the common config is not available.
    private static final NightmareCommonSkillConfig.Domicile FALLBACK = new NightmareCommonSkillConfig.Domicile();

    /**
     * Returns the Domicile section of the common skill config, or the shared default instance when
     * either the config object or that section is null, so callers never receive null.
     */
    private static NightmareCommonSkillConfig.Domicile cfg() {
        NightmareCommonSkillConfig root =
                ConfigRegistry.getConfig(NightmareCommonSkillConfig.class);
        return (root != null && root.Domicile != null) ? root.Domicile : FALLBACK;
    }

    /**
     * Default TheWarden settings used when the common config or its TheWarden section is absent;
     * wardenCfg applies the same null checks as cfg.
     */
    private static final NightmareCommonSkillConfig.TheWarden WARDEN_FALLBACK = new NightmareCommonSkillConfig.TheWarden();

    private static NightmareCommonSkillConfig.TheWarden wardenCfg() {
        NightmareCommonSkillConfig root =
                ConfigRegistry.getConfig(NightmareCommonSkillConfig.class);
        return (root != null && root.TheWarden != null) ? root.TheWarden : WARDEN_FALLBACK;
    }

    /**
     * Path of the skill's icon texture, resolved in the trnightmare namespace and returned by
     * getSkillIcon.
     */
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/unique/domicile.png");

    /**
     * Mode numbers used by getModeName, onPressed and the mode counting in getModes and nextMode;
     * modes wrap between these two values.
     */
    public static final int MODE_HOMESTEAD = 0;
    public static final int MODE_SHOPKEEPER = 1;

    /**
     * Structure names that placeStructure resolves first as trnightmare:structures/<name>.nbt
     * resources and then through the structure manager as trnightmare:<name>.
     */
    private static final String STRUCTURE_BASE = "domicile_base";
    private static final String STRUCTURE_STORE = "domicile_trading";

    /**
     * Exit door position inside the base dimension; the spawn point below is at the door's X block
     * centre and two blocks further along +Z, on the side the door faces once placeDomicileDoor
     * sets it to SOUTH.
     */
    public static final BlockPos DOMICILE_DOOR_POS = BlockPos.containing(31, 106, 3);
    public static final double HOMESTEAD_SPAWN_X = 31.5;
    public static final double HOMESTEAD_SPAWN_Y = 106.0;
    public static final double HOMESTEAD_SPAWN_Z = 5.5;

    /**
     * Exit door position inside the store dimension; its spawn point is at the door's X block
     * centre and three blocks further along +Z.
     */
    public static final BlockPos SHOPKEEPER_DOOR_POS = BlockPos.containing(35, 101, 3);
    public static final double SHOPKEEPER_SPAWN_X = 35.5;
    public static final double SHOPKEEPER_SPAWN_Y = 101.0;
    public static final double SHOPKEEPER_SPAWN_Z = 6.5;

    /**
     * Flag value passed to every setBlock that writes door or trapdoor halves in this class; the
     * fallback platform passes 3 instead.
     */
    private static final int BLOCK_UPDATE_FLAG = 2;

    public DomicileSkill() {
        super(SkillType.UNIQUE);
    }

    @Override public @Nullable ResourceLocation getSkillIcon() { return ICON; }
    /**
     * Always returns false, so the skill is never acquired through the normal requirement check.
     */
    @Override public boolean checkAcquiringRequirement(Player e, double ep) { return false; }
    @Override public double getDefaultAcquiringMagiculeCost() { return cfg().mpAcquirement; }
    @Override public double getMagiculeCost(LivingEntity e, ManasSkillInstance i, int m) { return cfg().magiculeCost; }
    @Override public boolean canBeToggled(ManasSkillInstance i, LivingEntity e) { return false; }
    @Override public int getModes(ManasSkillInstance i) { return 2; }

    /**
     * Cycles modes with wraparound; with count 2, stepping forward from mode 1 gives (1 + 1) % 2 =
     * 0, and stepping back from mode 0 gives (0 + 2 - 1) % 2 = 1.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int count = this.getModes(instance);
        if (count <= 1) return 0;
        return reverse ? (mode + count - 1) % count : (mode + 1) % count;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) { return true; }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Any mode number outside the two known ones gets an empty name rather than an exception.
        return switch (mode) {
            case MODE_HOMESTEAD -> Component.translatable("trnightmare.skill.mode.domicile.homestead");
            case MODE_SHOPKEEPER -> Component.translatable("trnightmare.skill.mode.domicile.shopkeeper");
            default -> Component.empty();
        };
    }

    /**
     * Ticking runs only while the active flag set on entry is still in the tag; exitDomicile
     * clears it, so onTick stops once the player leaves through the skill.
     */
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return DomicileData.isActive(instance.getOrCreateTag());
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Chunk forcing and mastery rewards only happen on the server, and only for server
        // players.
        if (entity.level().isClientSide()) return;

        if (!(entity instanceof ServerPlayer player)) return;

        ServerLevel level = (ServerLevel) entity.level();
        // Reaching this branch means the active flag is still set while the player is outside a
        // domicile, for example after leaving without exitDomicile.
        if (!DomicileDimensions.isDomicile(level)) {
            // Outside a domicile, any chunk still forced by this instance is released.
            releaseForcedChunk(player.getServer(), instance.getOrCreateTag());
            return;
        }

        BlockPos pos     = player.blockPosition();
        ChunkPos chunkPos = new ChunkPos(pos);
        CompoundTag forceTag = instance.getOrCreateTag();
        String dimKey = level.dimension().location().toString();

        // The forced chunk is tracked as a dimension id string plus a packed chunk long; a change
        // in either triggers a release-then-force swap, so at most one chunk per instance stays
        // forced while the player moves around.
        if (!dimKey.equals(forceTag.getString(TAG_FORCED_DIM))
                || forceTag.getLong(TAG_FORCED_CHUNK) != chunkPos.toLong()) {
            // Player is in a different chunk or dimension — release the old one first.
            releaseForcedChunk(player.getServer(), forceTag);
            // Force-load the current chunk
            level.setChunkForced(chunkPos.x, chunkPos.z, true);
            forceTag.putString(TAG_FORCED_DIM, dimKey);
            forceTag.putLong(TAG_FORCED_CHUNK, chunkPos.toLong());
        }

        // The visitor mastery logic below only runs in the store dimension, not in the base.
        if (!DomicileDimensions.isDomicileStore(level)) return;

        // TheWarden mastery: visitor presence in shopkeeper domicile
        SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.THE_WARDEN.getId()).ifPresent(wardenInst -> {
            // The last reward time is kept in TheWarden's own tag; when the key is absent it reads
            // as 0, so the first reward is possible once game time reaches the interval.
            CompoundTag wardenTag = wardenInst.getOrCreateTag();
            long lastTick = wardenTag.getLong("wardenMasteryTick");
            long currentTime = level.getGameTime();
            NightmareCommonSkillConfig.TheWarden wCfg = wardenCfg();
            int interval = wCfg.visitorMasteryInterval;

            // Example: interval 100, last reward at tick 400, current tick 520 gives 120 >= 100,
            // so visitors are counted; with 3 other players present the gain is
            // masteryPerVisitorTick times 3.
            if (currentTime - lastTick >= interval) {
                // Counts every player in this store level except the owner, so each visitor adds
                // one share of the per-visitor gain.
                long visitorCount = level.players().stream()
                        .filter(p -> !p.getUUID().equals(player.getUUID()))
                        .count();

                // The timestamp is only advanced when a reward is actually given, so with no
                // visitors the interval check keeps passing every tick until someone arrives.
                if (visitorCount > 0) {
                    double gain = wCfg.masteryPerVisitorTick * visitorCount;
                    wardenInst.addMasteryPoint(player, gain);
                    wardenTag.putLong("wardenMasteryTick", currentTime);
                    wardenInst.markDirty();
                }
            }
        });
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Presses are handled only server-side and only for server players; other entities holding
        // the skill do nothing.
        if (entity.level().isClientSide()) return;
        if (!(entity instanceof ServerPlayer player)) return;

        // The same tag object is passed to every helper below, so all state changes land in this
        // instance's tag.
        CompoundTag tag = instance.getOrCreateTag();

        // Already in domicile: exit
        if (DomicileDimensions.isDomicile(entity.level())) {
            // Check for Shift+click to remove shopkeeper
            if (player.isShiftKeyDown() && mode == MODE_SHOPKEEPER) {
                // Shift plus shopkeeper mode inside a domicile removes a targeted shopkeeper
                // instead of exiting; if the ray does not hit a shopkeeper, execution falls
                // through to a normal exit.
                HitResult entityHit = pickEntityOrBlock(player, 5.0);
                if (entityHit.getType() == HitResult.Type.ENTITY
                        && ((EntityHitResult) entityHit).getEntity() instanceof DomicileShopkeeperEntity shopkeeper) {
                    // Only owner can remove
                    if (shopkeeper.getOwnerUUID() != null &&
                            shopkeeper.getOwnerUUID().equals(player.getUUID())) {
                        shopkeeper.discard();
                        player.sendSystemMessage(Component.translatable(
                                "trnightmare.skill.domicile.shopkeeper_removed")
                                .withStyle(ChatFormatting.GREEN));
                    } else {
                        player.sendSystemMessage(Component.translatable(
                                "trnightmare.skill.domicile.not_owner")
                                .withStyle(ChatFormatting.RED));
                    }
                    return;
                }
            }

            // Regular exit: return to exterior door
            exitDomicile(instance, player, tag);
            return;
        }

        // Shopkeeper mode: remove a targeted shopkeeper entity
        if (mode == MODE_SHOPKEEPER) {
            // Outside a domicile, shopkeeper mode aimed at a shopkeeper removes it and never
            // converts a door or enters the store on that press.
            HitResult entityHit = pickEntityOrBlock(player, 5.0);
            if (entityHit.getType() == HitResult.Type.ENTITY
                    && ((EntityHitResult) entityHit).getEntity() instanceof DomicileShopkeeperEntity) {
                removeShopkeeper(instance, player, tag);
                return;
            }
        }

        // Check what's being looked at — must be a door or trapdoor
        HitResult hit = player.pick(5.0, 1.0F, false);
        if (hit.getType() != HitResult.Type.BLOCK) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.domicile.need_door").withStyle(ChatFormatting.RED));
            return;
        }

        BlockHitResult blockHit = (BlockHitResult) hit;
        BlockPos targetPos = blockHit.getBlockPos();
        BlockState targetState = player.level().getBlockState(targetPos);
        Block targetBlock = targetState.getBlock();
        // Both flags come from the originally hit block, which works for the upper-half redirect
        // because both halves of a door share one block type.
        boolean isDoor = targetBlock instanceof DoorBlock;
        boolean isTrapdoor = targetBlock instanceof TrapDoorBlock;

        // If hit an upper door half, redirect to lower half
        if (isDoor && targetState.hasProperty(DoorBlock.HALF)) {
            if (targetState.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
                targetPos = targetPos.below();
                targetState = player.level().getBlockState(targetPos);
            }
        }

        if (!isDoor && !isTrapdoor) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.domicile.need_door").withStyle(ChatFormatting.RED));
            return;
        }

        // Conversion runs before entry in both branches; the stored return position is the
        // converted door's position, not the player's.
        if (mode == MODE_HOMESTEAD) {
            convertDoor(player, tag, targetPos, targetState, isDoor, false);
            enterHomestead(instance, player, tag, targetPos);
        } else if (mode == MODE_SHOPKEEPER) {
            convertDoor(player, tag, targetPos, targetState, isDoor, true);
            enterShopkeeper(instance, player, tag, targetPos);
        }
    }

    /**
     * Resolves the owner from the tag and, if none is stored yet, records the calling player as
     * owner before spawning, so later shopkeepers share one owner id.
     */
    private void summonShopkeeper(ServerPlayer player, CompoundTag tag) {
        UUID ownerId = DomicileData.getOwner(tag);
        if (ownerId == null) {
            ownerId = player.getUUID();
            DomicileData.setOwner(tag, ownerId);
        }

        DomicileShopkeeperEntity shopkeeper = new DomicileShopkeeperEntity(
                NightmareEntityTypes.DOMICILE_SHOPKEEPER.get(), player.level());

        // Spawn at the player's position
        shopkeeper.setPos(player.getX(), player.getY(), player.getZ());
        shopkeeper.setOwnerUUID(ownerId);
        shopkeeper.setCustomName(Component.translatable("entity.trnightmare.domicile_shopkeeper"));
        // Invulnerability and required persistence keep the shopkeeper from being killed or
        // despawned while the owner is away.
        shopkeeper.setInvulnerable(true);
        shopkeeper.setPersistenceRequired();

        player.level().addFreshEntity(shopkeeper);

        player.sendSystemMessage(Component.translatable(
                "trnightmare.skill.domicile.shopkeeper_summoned").withStyle(ChatFormatting.GREEN));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.VILLAGER_CELEBRATE, SoundSource.NEUTRAL, 1.0F, 1.0F);

        TRNightmare.LOGGER.info("Summoned shopkeeper for {} at {} in {}",
                player.getName().getString(), player.blockPosition(), player.level().dimension().location());
    }

    /**
     * Converts the existing overworld door/trapdoor into a domicile door/trapdoor.
     * First replaces any previous converted door with an oak door (one door per mode per player).
     */
    private void convertDoor(ServerPlayer player, CompoundTag tag, BlockPos pos,
                             BlockState oldState, boolean isDoor, boolean isStore) {
        // The saved door data is fetched from the level the door is in, so registrations here are
        // per dimension's saved data.
        ServerLevel level = (ServerLevel) player.level();
        UUID ownerId = player.getUUID();

        DomicileDoorSavedData savedData = DomicileDoorSavedData.get(level);

        // First, check for and replace any outdated doors/trapdoors with oak
        removeOutdatedDoors(level, savedData, ownerId, isStore);

        // Register new door and get version
        DomicileDoorSavedData.DoorEntry entry = savedData.registerDoor(ownerId, isStore, pos, level.dimension(), isDoor);
        // The version returned by registerDoor is copied into the block entity so the door block
        // can be matched against the latest saved registration.
        long version = entry.version();

        if (isDoor) {
            // Facing, hinge, open and powered are copied from the original door so the conversion
            // keeps the door's placement and current open state.
            Direction facing = oldState.getValue(DoorBlock.FACING);
            DoorHingeSide hinge = oldState.getValue(DoorBlock.HINGE);
            boolean open = oldState.getValue(DoorBlock.OPEN);
            boolean powered = oldState.getValue(DoorBlock.POWERED);

            BlockState newLowerState = NightmareBlocks.DOMICILE_DOOR.get().defaultBlockState()
                    .setValue(DoorBlock.FACING, facing)
                    .setValue(DoorBlock.HINGE, hinge)
                    .setValue(DoorBlock.OPEN, open)
                    .setValue(DoorBlock.POWERED, powered)
                    .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER);

            // Both halves are written explicitly, lower first, because the new block replaces a
            // two-block door and each half needs its own state.
            level.setBlock(pos, newLowerState, BLOCK_UPDATE_FLAG);

            // Also set the upper half
            BlockState newUpperState = newLowerState.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER);
            level.setBlock(pos.above(), newUpperState, BLOCK_UPDATE_FLAG);

            // Set block entity ownership data with version
            setDoorBlockEntity(level, pos, ownerId, isStore, level.dimension(), true, version);

            TRNightmare.LOGGER.info("Converted overworld door at {} to domicile door for owner {} (version {})",
                    pos, ownerId, version);
        } else {
            // Trapdoors are a single block, so only one setBlock and one block entity update are
            // needed, with their top or bottom half preserved.
            Direction facing = oldState.getValue(TrapDoorBlock.FACING);
            boolean open = oldState.getValue(TrapDoorBlock.OPEN);
            boolean powered = oldState.getValue(TrapDoorBlock.POWERED);
            Half half = oldState.getValue(TrapDoorBlock.HALF);

            BlockState newState = NightmareBlocks.DOMICILE_TRAPDOOR.get().defaultBlockState()
                    .setValue(TrapDoorBlock.FACING, facing)
                    .setValue(TrapDoorBlock.OPEN, open)
                    .setValue(TrapDoorBlock.POWERED, powered)
                    .setValue(TrapDoorBlock.HALF, half);

            level.setBlock(pos, newState, BLOCK_UPDATE_FLAG);

            // Set block entity ownership data with version
            setDoorBlockEntity(level, pos, ownerId, isStore, level.dimension(), false, version);

            TRNightmare.LOGGER.info("Converted overworld trapdoor at {} to domicile trapdoor for owner {} (version {})",
                    pos, ownerId, version);
        }

        player.sendSystemMessage(Component.translatable(
                "trnightmare.skill.domicile.door_linked").withStyle(ChatFormatting.GREEN));

        // TheWarden mastery: door conversion
        SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.THE_WARDEN.getId()).ifPresent(wardenInst -> {
            double gain = wardenCfg().masteryPerDoorConversion;
            wardenInst.addMasteryPoint(player, gain);
            wardenInst.markDirty();
        });
    }

    /**
     * Sets the block entity data for a domicile door/trapdoor with version.
     */
    private void setDoorBlockEntity(ServerLevel level, BlockPos pos, UUID ownerId,
                                    boolean isStore, ResourceKey<Level> exteriorDimension,
                                    boolean isDoor, long version) {
        // If the block at pos has no DomicileDoorBlockEntity, nothing is written and no error is
        // raised.
        if (level.getBlockEntity(pos) instanceof DomicileDoorBlockEntity be) {
            be.setOwnerUuid(ownerId);
            be.setStore(isStore);
            be.setExteriorDimension(exteriorDimension);
            be.setDoor(isDoor);
            be.setVersion(version);
            TRNightmare.LOGGER.debug("Set block entity data for domicile block at {}: owner={}, isStore={}, version={}",
                    pos, ownerId, isStore, version);
        }
    }

    /**
     * Removes any previously converted doors/trapdoors for this player/mode
     * by replacing them with plain oak doors/trapdoors (ensures only one door per mode).
     */
    private void removeOutdatedDoors(ServerLevel level, DomicileDoorSavedData savedData,
                                     UUID ownerId, boolean isStore) {
        // Get all doors for this owner/mode
        Map<BlockPos, DomicileDoorSavedData.DoorEntry> existingDoors =
            savedData.getAllDoors(ownerId, isStore);

        // Each stored door for this owner and mode is checked against the block now at its
        // position; if the block was already broken or changed, no oak replacement is placed but
        // the saved entry is still removed.
        for (Map.Entry<BlockPos, DomicileDoorSavedData.DoorEntry> entry : existingDoors.entrySet()) {
            BlockPos oldPos = entry.getKey();
            DomicileDoorSavedData.DoorEntry oldEntry = entry.getValue();

            // Only remove if in the same dimension
            if (!oldEntry.dimension().equals(level.dimension())) {
                continue;
            }

            BlockState currentState = level.getBlockState(oldPos);
            if (currentState.is(NightmareBlocks.DOMICILE_DOOR.get())) {
                // Replace with oak door
                BlockState oakDoor = Blocks.OAK_DOOR.defaultBlockState();

                // Try to preserve facing and other properties
                oakDoor = copyDoorState(currentState, oakDoor);

                level.setBlock(oldPos, oakDoor, BLOCK_UPDATE_FLAG);

                // Also replace upper half if exists
                BlockPos upperPos = oldPos.above();
                BlockState upperState = level.getBlockState(upperPos);
                // The upper half is replaced only if it is still a domicile door, and its
                // properties are taken from the new oak lower half with HALF forced to UPPER so
                // both halves agree.
                if (upperState.is(NightmareBlocks.DOMICILE_DOOR.get())) {
                    BlockState oakUpper = Blocks.OAK_DOOR.defaultBlockState()
                            .setValue(DoorBlock.FACING, oakDoor.getValue(DoorBlock.FACING))
                            .setValue(DoorBlock.HINGE, oakDoor.getValue(DoorBlock.HINGE))
                            .setValue(DoorBlock.OPEN, oakDoor.getValue(DoorBlock.OPEN))
                            .setValue(DoorBlock.POWERED, oakDoor.getValue(DoorBlock.POWERED))
                            .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER);
                    level.setBlock(upperPos, oakUpper, BLOCK_UPDATE_FLAG);
                }

                TRNightmare.LOGGER.info("Replaced outdated domicile door at {} with oak door", oldPos);
            } else if (currentState.is(NightmareBlocks.DOMICILE_TRAPDOOR.get())) {
                // Replace with oak trapdoor
                BlockState oakTrapdoor = Blocks.OAK_TRAPDOOR.defaultBlockState();
                oakTrapdoor = copyTrapdoorState(currentState, oakTrapdoor);
                level.setBlock(oldPos, oakTrapdoor, BLOCK_UPDATE_FLAG);
                TRNightmare.LOGGER.info("Replaced outdated domicile trapdoor at {} with oak trapdoor", oldPos);
            }

            // Remove from saved data (the new door will be added by registerDoor)
            savedData.removeDoor(ownerId, isStore, oldPos);
        }
    }

    /**
     * Copies relevant state properties from source door to target door.
     */
    private BlockState copyDoorState(BlockState source, BlockState target) {
        // Each property is copied only if the source has it, so a source block lacking a property
        // leaves the target's default value in place.
        if (source.hasProperty(DoorBlock.FACING)) {
            target = target.setValue(DoorBlock.FACING, source.getValue(DoorBlock.FACING));
        }
        if (source.hasProperty(DoorBlock.HINGE)) {
            target = target.setValue(DoorBlock.HINGE, source.getValue(DoorBlock.HINGE));
        }
        if (source.hasProperty(DoorBlock.OPEN)) {
            target = target.setValue(DoorBlock.OPEN, source.getValue(DoorBlock.OPEN));
        }
        if (source.hasProperty(DoorBlock.POWERED)) {
            target = target.setValue(DoorBlock.POWERED, source.getValue(DoorBlock.POWERED));
        }
        if (source.hasProperty(DoorBlock.HALF)) {
            target = target.setValue(DoorBlock.HALF, source.getValue(DoorBlock.HALF));
        }
        return target;
    }

    /**
     * Copies relevant state properties from source trapdoor to target trapdoor.
     */
    private BlockState copyTrapdoorState(BlockState source, BlockState target) {
        // Trapdoors have no hinge, so only facing, open, powered and half are carried over.
        if (source.hasProperty(TrapDoorBlock.FACING)) {
            target = target.setValue(TrapDoorBlock.FACING, source.getValue(TrapDoorBlock.FACING));
        }
        if (source.hasProperty(TrapDoorBlock.OPEN)) {
            target = target.setValue(TrapDoorBlock.OPEN, source.getValue(TrapDoorBlock.OPEN));
        }
        if (source.hasProperty(TrapDoorBlock.POWERED)) {
            target = target.setValue(TrapDoorBlock.POWERED, source.getValue(TrapDoorBlock.POWERED));
        }
        if (source.hasProperty(TrapDoorBlock.HALF)) {
            target = target.setValue(TrapDoorBlock.HALF, source.getValue(TrapDoorBlock.HALF));
        }
        return target;
    }

    /**
     * Sets up and enters the owner's base: the tag is updated first, then the dimension is fetched
     * or created, the structure placed if needed, the exit door placed, and only then is the
     * player teleported.
     */
    private void enterHomestead(ManasSkillInstance instance, ServerPlayer player,
                                CompoundTag tag, BlockPos exteriorPos) {
        MinecraftServer server = player.getServer();
        if (server == null) return;

        UUID ownerId = player.getUUID();

        // Store return position
        DomicileData.storeReturnPosition(tag, player.level().dimension(),
                exteriorPos.getX() + 0.5, exteriorPos.getY() + 0.5, exteriorPos.getZ() + 0.5,
                player.getYRot(), player.getXRot());
        DomicileData.setOwner(tag, ownerId);
        DomicileData.setMode(tag, "homestead");
        DomicileData.setActive(tag, true);
        instance.markDirty();

        // Get or create domicile level
        ServerLevel domicileLevel = DomicileDimensionService.getOrCreateBase(server, ownerId);

        // Place structure if first time or if base has been reset
        boolean needsGeneration = !DomicileData.isBaseGenerated(tag) || DomicileData.isBaseReset(tag);
        if (needsGeneration) {
            // The structure is placed with its origin at (0, 100, 0), which the fixed door and
            // spawn coordinates above are laid out around.
            placeStructure(domicileLevel, STRUCTURE_BASE, BlockPos.ZERO.above(100));
            DomicileData.setBaseGenerated(tag, true);
            DomicileData.setBaseReset(tag, false);
            instance.markDirty();
        }

        // Place the domicile door
        placeDomicileDoor(domicileLevel, DOMICILE_DOOR_POS);

        // Teleport player to domicile spawn
        SpawnPointHelper.teleportToAcrossDimensions(player, domicileLevel.dimension(),
                HOMESTEAD_SPAWN_X, HOMESTEAD_SPAWN_Y, HOMESTEAD_SPAWN_Z,
                player.getYRot(), player.getXRot());

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Mirrors enterHomestead for the store: mode string "shopkeeper", the store dimension, the
     * store's generated and reset flags and the store door and spawn coordinates.
     */
    private void enterShopkeeper(ManasSkillInstance instance, ServerPlayer player,
                                 CompoundTag tag, BlockPos exteriorPos) {
        MinecraftServer server = player.getServer();
        if (server == null) return;

        UUID ownerId = player.getUUID();

        // Store return position
        DomicileData.storeReturnPosition(tag, player.level().dimension(),
                exteriorPos.getX() + 0.5, exteriorPos.getY() + 0.5, exteriorPos.getZ() + 0.5,
                player.getYRot(), player.getXRot());
        DomicileData.setOwner(tag, ownerId);
        DomicileData.setMode(tag, "shopkeeper");
        DomicileData.setActive(tag, true);
        instance.markDirty();

        // Get or create store level
        ServerLevel storeLevel = DomicileDimensionService.getOrCreateStore(server, ownerId);

        // Place store structure if first time or if store has been reset
        boolean needsGeneration = !DomicileData.isStoreGenerated(tag) || DomicileData.isStoreReset(tag);
        if (needsGeneration) {
            placeStructure(storeLevel, STRUCTURE_STORE, BlockPos.ZERO.above(100));
            DomicileData.setStoreGenerated(tag, true);
            DomicileData.setStoreReset(tag, false);
            instance.markDirty();
        }

        // Place the domicile door
        placeDomicileDoor(storeLevel, SHOPKEEPER_DOOR_POS);

        // Teleport player to store door
        SpawnPointHelper.teleportToAcrossDimensions(player, storeLevel.dimension(),
                SHOPKEEPER_SPAWN_X, SHOPKEEPER_SPAWN_Y, SHOPKEEPER_SPAWN_Z,
                player.getYRot(), player.getXRot());

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private void exitDomicile(ManasSkillInstance instance, ServerPlayer player, CompoundTag tag) {
        MinecraftServer server = player.getServer();
        if (server == null) return;

        // The forced chunk is released before teleporting, while the tag still holds its dimension
        // and chunk.
        releaseForcedChunk(server, tag);

        UUID ownerId = DomicileData.getOwner(tag);
        // Base or store is decided by the dimension the player is currently in, not by the mode
        // stored in the tag.
        boolean isStore = DomicileDimensions.isDomicileStore(player.level());

        // Try to get the current exterior door from per-player-per-mode storage
        ServerLevel overworld = server.overworld();
        // Door registrations are read from the overworld's saved data here.
        DomicileDoorSavedData savedData = DomicileDoorSavedData.get(overworld);
        DomicileDoorSavedData.DoorEntry currentDoor =
            savedData.getCurrentDoor(ownerId, isStore);

        // Exit priority is the currently registered exterior door, then the stored return
        // position, and finally the overworld shared spawn raised by one block.
        if (currentDoor != null) {
            // Teleport to the current exterior door
            ServerLevel dest = server.getLevel(currentDoor.dimension());
            if (dest == null) {
                dest = overworld;  // Fallback to overworld
            }
            // Teleport goes to the dimension key stored with the door, placing the player at the
            // centre of the door's lower block.
            SpawnPointHelper.teleportToAcrossDimensions(player, currentDoor.dimension(),
                    currentDoor.pos().getX() + 0.5, currentDoor.pos().getY() + 0.5,
                    currentDoor.pos().getZ() + 0.5, player.getYRot(), player.getXRot());
            TRNightmare.LOGGER.info("Exited domicile to exterior door at {} in {}",
                    currentDoor.pos(), currentDoor.dimension().location());
        } else {
            // No converted door found - try to use stored return position
            ResourceKey<Level> returnDim = DomicileData.getReturnDimension(tag);
            if (returnDim == null) {
                // No return position - teleport to overworld spawn
                SpawnPointHelper.teleportToAcrossDimensions(player, overworld.dimension(),
                        overworld.getSharedSpawnPos().getX() + 0.5,
                        overworld.getSharedSpawnPos().getY() + 1.0,
                        overworld.getSharedSpawnPos().getZ() + 0.5,
                        player.getYRot(), player.getXRot());
            } else {
                ServerLevel dest = server.getLevel(returnDim);
                if (dest == null) {
                    dest = overworld;
                }
                SpawnPointHelper.teleportToAcrossDimensions(player, returnDim,
                        DomicileData.getReturnX(tag), DomicileData.getReturnY(tag),
                        DomicileData.getReturnZ(tag),
                        DomicileData.getReturnYRot(tag), DomicileData.getReturnXRot(tag));
            }
        }

        // Clear return position
        DomicileData.clearReturnPosition(tag);
        // After exit the active flag is cleared, which stops onTick, and the mode string is
        // emptied.
        DomicileData.setActive(tag, false);
        DomicileData.setMode(tag, "");

        instance.markDirty();

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Repeats the pick rather than reusing the caller's result; if it no longer hits a shopkeeper
     * nothing happens and no message is sent.
     */
    private void removeShopkeeper(ManasSkillInstance instance, ServerPlayer player, CompoundTag tag) {
        HitResult hit = pickEntityOrBlock(player, 5.0);
        if (hit.getType() == HitResult.Type.ENTITY
                && ((EntityHitResult) hit).getEntity() instanceof DomicileShopkeeperEntity shopkeeper) {
            // Only the recorded owner may discard the shopkeeper; everyone else, and any
            // shopkeeper with no owner, gets the not_owner message.
            if (shopkeeper.getOwnerUUID() != null &&
                    shopkeeper.getOwnerUUID().equals(player.getUUID())) {
                shopkeeper.discard();
                player.sendSystemMessage(Component.translatable(
                        "trnightmare.skill.domicile.shopkeeper_removed")
                        .withStyle(ChatFormatting.GREEN));
            } else {
                player.sendSystemMessage(Component.translatable(
                        "trnightmare.skill.domicile.not_owner").withStyle(ChatFormatting.RED));
            }
        }
    }

    /**
     * Places a structure at the given position.
     * Tries to load from the .nbt resource, then the structure manager, then a fallback platform.
     */
    private void placeStructure(ServerLevel level, String structureName, BlockPos pos) {
        // First try to load as a direct .nbt file resource (structures/<name>.nbt)
        try {
            // First tier reads the compressed NBT directly from server resources; any exception is
            // logged and falls through to the next tier instead of aborting entry.
            ResourceLocation assetPath = ResourceLocation.fromNamespaceAndPath(
                    "trnightmare", "structures/" + structureName + ".nbt");
            Optional<Resource> resource = level.getServer().getResourceManager()
                    .getResource(assetPath);

            if (resource.isPresent()) {
                // Load structure from .nbt file
                CompoundTag nbt = NbtIo.readCompressed(
                        resource.get().open(), NbtAccounter.unlimitedHeap());
                StructureTemplate template = level.getStructureManager()
                        .readStructure(nbt);
                StructurePlaceSettings settings = new StructurePlaceSettings();
                // The same position is passed as placement origin and pivot, so with default
                // settings the template is laid out from pos without rotation.
                template.placeInWorld(level, pos, pos, settings, level.getRandom(), 4);
                TRNightmare.LOGGER.info("Placed domicile structure {} from assets at {} in {}",
                        structureName, pos, level.dimension().location());
                return;
            }
        } catch (Exception e) {
            TRNightmare.LOGGER.warn("Could not load structure {} from assets: {}", structureName, e.getMessage());
        }

        // Try loading as a regular structure by location through StructureManager
        Optional<StructureTemplate> template = level.getStructureManager()
                .get(ResourceLocation.fromNamespaceAndPath("trnightmare", structureName));
        if (template.isPresent()) {
            StructurePlaceSettings settings = new StructurePlaceSettings();
            template.get().placeInWorld(level, pos, pos, settings, level.getRandom(), 4);
            TRNightmare.LOGGER.info("Placed domicile structure {} from data at {} in {}",
                    structureName, pos, level.dimension().location());
            return;
        }

        // Fallback: generate a flat platform if structure doesn't exist
        TRNightmare.LOGGER.warn("Domicile structure {} not found! Generating flat platform instead.", structureName);
        generateFallbackPlatform(level, pos);
    }

    /**
     * Builds an 11 by 11 stone brick floor one block below center and clears the three layers from
     * center upward; with center at y 100 the floor is at y 99 and y 100 to 102 become air.
     */
    private void generateFallbackPlatform(ServerLevel level, BlockPos center) {
        int radius = 5;
        // Floor
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                BlockPos floorPos = center.offset(x, -1, z);
                level.setBlock(floorPos, Blocks.STONE_BRICKS.defaultBlockState(), 3);
            }
        }
        // Clear area above
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                for (int y = 0; y < 3; y++) {
                    BlockPos clearPos = center.offset(x, y, z);
                    // Only non-air blocks are replaced, which avoids 363 redundant writes when the
                    // area is already empty.
                    if (!level.getBlockState(clearPos).isAir()) {
                        level.setBlock(clearPos, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }
    }

    /**
     * Places the domicile door at the given position.
     * This is the door that leads back out of the domicile.
     */
    private void placeDomicileDoor(ServerLevel level, BlockPos pos) {
        // The exit door always uses fixed properties (south facing, closed, left hinge,
        // unpowered), overwriting whatever the structure placed at these two positions.
        BlockState doorState = NightmareBlocks.DOMICILE_DOOR.get().defaultBlockState();
        // Set door facing
        doorState = doorState.setValue(DoorBlock.FACING, Direction.SOUTH);
        doorState = doorState.setValue(DoorBlock.OPEN, false);
        doorState = doorState.setValue(DoorBlock.HINGE, DoorHingeSide.LEFT);
        doorState = doorState.setValue(DoorBlock.POWERED, false);
        doorState = doorState.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER);

        level.setBlock(pos, doorState, BLOCK_UPDATE_FLAG);

        // Place upper half
        BlockState upperState = doorState.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER);
        level.setBlock(pos.above(), upperState, BLOCK_UPDATE_FLAG);

        TRNightmare.LOGGER.info("Placed domicile door at {} in {}", pos, level.dimension().location());
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Forgetting the skill releases any chunk it still forces, since onTick will not run again
        // to clean it up.
        releaseForcedChunk(entity.getServer(), instance.getOrCreateTag());
    }

    /**
     * Tag keys holding the dimension id and packed chunk position of the chunk this instance has
     * forced; they are written in onTick and removed in releaseForcedChunk.
     */
    private static final String TAG_FORCED_DIM   = "domicileForcedDim";
    private static final String TAG_FORCED_CHUNK = "domicileForcedChunk";

    private static void releaseForcedChunk(@Nullable MinecraftServer server, CompoundTag tag) {
        // No stored dimension means nothing is forced, so the call returns without touching the
        // tag.
        if (server == null || !tag.contains(TAG_FORCED_DIM)) return;
        ResourceLocation dimId = ResourceLocation.tryParse(tag.getString(TAG_FORCED_DIM));
        if (dimId != null) {
            ServerLevel forced = server.getLevel(ResourceKey.create(Registries.DIMENSION, dimId));
            if (forced != null) {
                ChunkPos old = new ChunkPos(tag.getLong(TAG_FORCED_CHUNK));
                forced.setChunkForced(old.x, old.z, false);
            }
        }
        // The keys are removed even when the id cannot be parsed or the level is not loaded, so a
        // stale entry does not persist indefinitely.
        tag.remove(TAG_FORCED_DIM);
        tag.remove(TAG_FORCED_CHUNK);
    }

    // Helpers

    /**
     * Performs a combined raycast that can find both blocks and entities.
     * Returns the entity hit if one lies before the block hit, otherwise the block hit.
     */
    protected static HitResult pickEntityOrBlock(ServerPlayer player, double range) {
        // First get block hit
        HitResult blockHit = player.pick(range, 1.0F, false);

        // Then get entity hit
        Vec3 eye = player.getEyePosition();
        // The entity search range is capped at the block hit's distance, so an entity behind the
        // targeted block is never returned; on a miss the full range is used.
        double reach = blockHit.getType() == HitResult.Type.MISS ? range
                : blockHit.getLocation().distanceTo(eye);
        Vec3 end = eye.add(player.getLookAngle().scale(reach));

        // The search box is the player's box stretched along the look vector by reach and grown by
        // 1 block on every side, wide enough to catch entities the ray passes near.
        AABB box = player.getBoundingBox()
                .expandTowards(player.getLookAngle().scale(reach))
                .inflate(1.0D);

        // The last argument is a squared distance; with a block hit 3.2 blocks away the limit is
        // 3.2 * 3.2 = 10.24.
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(
                player, eye, end, box,
                e -> !e.isSpectator() && e.isPickable() && e != player,
                reach * reach);

        if (entityHit != null) {
            return entityHit;
        }
        return blockHit;
    }

    @Nullable
    public static ManasSkillInstance findDomicileInstance(LivingEntity entity) {
        // Returns the first learned skill whose skill object is a DomicileSkill, or null when the
        // entity has not learned it.
        return SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .filter(inst -> inst.getSkill() instanceof DomicileSkill)
                .findFirst().orElse(null);
    }
}
