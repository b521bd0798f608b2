package com.github.ixrotro.trnightmare.world.structure;

import com.github.ixrotro.trnightmare.registry.NightmareBlocks;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Theme guardians on labyrinth floors: spawned behind a seal or in a sanctum, shown with a
 * boss bar to nearby players, and breaking their seal when the last of a room falls.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LabyrinthGuardians {

    /** NBT key on each sealed guardian: int[]{minX, sealY, minZ, maxX, maxZ, floor}. */
    private static final String SEAL_KEY = "trnightmare_labyrinth_seal";

    /** Boss-bar range in blocks. */
    private static final double BAR_RANGE = 40.0;
    /** uuid -> live bar; removed when the guardian dies or leaves the level. */
    private static final Map<UUID, ServerBossEvent> BARS = new HashMap<>();

    private LabyrinthGuardians() {}

    /** Place the seal and summon the guardians for this piece - everything here is clipped
     *  to chunkBox. */
    static void seal(WorldGenLevel level, LabyrinthPiece piece, BoundingBox chunkBox, RandomSource random) {
        // The seal fills only the interior of the box; the outer ring at min and max X/Z is left
        // alone.
        BoundingBox box = piece.getBoundingBox();
        int y = piece.sealPlane();

        BlockState seal = NightmareBlocks.LABYRINTH_SEAL.get().defaultBlockState();
        for (int x = box.minX() + 1; x < box.maxX(); x++) {
            for (int z = box.minZ() + 1; z < box.maxZ(); z++) {
                BlockPos pos = new BlockPos(x, y, z);
                // World generation runs once per chunk, so each pass writes only its own chunk's
                // share of the plane.
                if (!chunkBox.isInside(pos)) continue;
                BlockState state = level.getBlockState(pos);
                // Only open, fluid or replaceable cells become seal.
                if (state.isAir() || !state.getFluidState().isEmpty() || state.canBeReplaced())
                    level.setBlock(pos, seal, 2);
            }
        }

        // Guardians stand just above the seal line.
        BlockPos spawn = new BlockPos(box.getCenter().getX(), y + 1, box.getCenter().getZ());
        // Exactly one chunk holds the spawn point, so a piece's guardians are summoned once across
        // all chunk passes.
        if (!chunkBox.isInside(spawn)) return; // only the chunk holding the spawn point summons
        // Floor is read at the guardians' standing height, one above the seal plane.
        int floor = piece.floorAt(y + 1);
        // reset and onDeath rebuild or compare this exact array with Arrays.equals, so its order
        // and values must stay identical everywhere.
        spawnGuardians(level, piece, spawn, floor, new int[] { box.minX(), y, box.minZ(), box.maxX(), box.maxZ(), floor }, random, false);
    }

    /** Dungeon sanctum: a guardian roster in the boss room, without a seal. */
    static void sanctum(WorldGenLevel level, LabyrinthPiece piece, BoundingBox chunkBox, RandomSource random) {
        BoundingBox box = piece.getBoundingBox();
        // No seal data is passed, so sanctum guardians carry no SEAL_KEY and are told apart by
        // their floor tag.
        BlockPos spawn = new BlockPos(box.getCenter().getX(), piece.templatePos().getY() + 1, box.getCenter().getZ());
        if (chunkBox.isInside(spawn))
            spawnGuardians(level, piece, spawn, piece.floorAt(spawn.getY()), null, random, false);
    }

    /**
     * Re-summons missing guardians of a floor's sealed rooms and sanctum, heals surviving ones
     * to full, and restores the floor's seals. Guardians are found by tag anywhere in the
     * labyrinth's bounds (plus a margin). Returns whether anything was spawned or placed.
     */
    static boolean reset(ServerLevel level, StructureStart start, int floor) {
        boolean changed = false;
        BoundingBox all = start.getBoundingBox();
        // BoundingBox maxima are inclusive, hence the +1. The 16-block margin catches guardians
        // that wandered outside the structure.
        AABB search = new AABB(all.minX(), all.minY(), all.minZ(), all.maxX() + 1, all.maxY() + 1, all.maxZ() + 1).inflate(16);
        for (StructurePiece structurePiece : start.getPieces()) {
            if (!(structurePiece instanceof LabyrinthPiece piece)) continue;
            BoundingBox box = piece.getBoundingBox();
            if (piece.guardianSeal() && piece.floorAt(piece.sealPlane() + 1) == floor) {
                int y = piece.sealPlane();
                // Must match what seal() stored entry for entry; otherwise survivors go unmatched
                // and a second roster spawns.
                int[] sealData = { box.minX(), y, box.minZ(), box.maxX(), box.maxZ(), floor };
                BlockPos spawn = new BlockPos(box.getCenter().getX(), y + 1, box.getCenter().getZ());
                List<Mob> alive = level.getEntitiesOfClass(Mob.class, search, mob ->
                        mob.isAlive() && isGuardian(mob)
                                && Arrays.equals(sealData, mob.getPersistentData().getIntArray(SEAL_KEY)));
                // A whole roster respawns only when none survive. Partial survivors are healed,
                // not topped up.
                if (alive.isEmpty()) {
                    spawnGuardians(level, piece, spawn, floor, sealData, level.random, true);
                    changed = true;
                } else {
                    alive.forEach(mob -> mob.setHealth(mob.getMaxHealth()));
                }
                // Re-seal this room's openings.
                BlockState seal = NightmareBlocks.LABYRINTH_SEAL.get().defaultBlockState();
                for (int x = box.minX() + 1; x < box.maxX(); x++) {
                    for (int z = box.minZ() + 1; z < box.maxZ(); z++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        BlockState state = level.getBlockState(pos);
                        if (state.isAir() || !state.getFluidState().isEmpty() || state.canBeReplaced()) {
                            // Unlike generation, this runs in the live level without chunk
                            // clipping. Flag 3 notifies neighbours and sends the change to
                            // clients.
                            level.setBlock(pos, seal, 3);
                            changed = true;
                        }
                    }
                }
            } else if (piece.templateId().endsWith("labyrinth/sanctum")) {
                BlockPos spawn = new BlockPos(box.getCenter().getX(), piece.templatePos().getY() + 1, box.getCenter().getZ());
                if (piece.floorAt(spawn.getY()) != floor) continue;
                // This floor's unsealed guardians only.
                List<Mob> alive = level.getEntitiesOfClass(Mob.class, search, mob ->
                        mob.isAlive() && isGuardian(mob) && LabyrinthMobBuffs.floorOf(mob) == floor
                                && mob.getPersistentData().getIntArray(SEAL_KEY).length < 6); // sealed-room guardians carry 6 ints
                // Only guardians with this floor's tag and without full seal data count, so
                // sealed-room guardians in the search box are ignored.
                if (alive.isEmpty()) {
                    spawnGuardians(level, piece, spawn, floor, null, level.random, true);
                    changed = true;
                } else {
                    alive.forEach(mob -> mob.setHealth(mob.getMaxHealth()));
                }
            }
        }
        return changed;
    }

    /**
     * Spawns one of each of the theme's guardians around the spawn point, tagged with their
     * floor and theme, and with the seal data if the room has a seal.
     */
    private static void spawnGuardians(WorldGenLevel level, LabyrinthPiece piece, BlockPos spawn, int floor, int[] sealData, RandomSource random, boolean respawn) {
        LabyrinthTheme theme = piece.theme();
        String[] guardians = theme.guardians();
        for (int mobIndex = 0; mobIndex < guardians.length; mobIndex++) {
            var option = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(guardians[mobIndex]));
            EntityType<?> type = option.orElse(null);
            // Unregistered ids and types that do not create a Mob are skipped without a
            // substitute, so a roster can come out short.
            if (type == null || !(type.create(level.getLevel()) instanceof Mob guardian)) continue;
            // Centres the row on the spawn along X, 3 blocks apart. Three guardians get offsets
            // -3, 0 and 3; two get -1.5 and 1.5.
            double offset = guardians.length > 1 ? (mobIndex - (guardians.length - 1) * 0.5) * 3.0 : 0.0; // spread side by side, never stacked
            guardian.moveTo(spawn.getX() + 0.5 + offset, spawn.getY(), spawn.getZ() + 0.5, random.nextFloat() * 360.0f, 0.0f);
            guardian.finalizeSpawn(level, level.getCurrentDifficultyAt(spawn), MobSpawnType.STRUCTURE, null);
            guardian.addTag(LabyrinthMobBuffs.floorTag(floor));
            guardian.addTag("trnightmare_labyrinth_guardian");
            if (respawn) guardian.addTag("trnightmare_labyrinth_respawned");
            // Persistence keeps guardians from despawning while no player is near.
            guardian.setPersistenceRequired();
            if (!isOwn(guardian))
                guardian.setCustomName(Component.translatable("trnightmare.labyrinth.guardian." + theme.id()).withStyle(theme.color()));
            // Only sealed-room guardians get the seal array that reset and onDeath match on.
            if (sealData != null) guardian.getPersistentData().putIntArray(SEAL_KEY, sealData);
            // colorOf reads this name back with valueOf, so it has to be an enum constant name.
            guardian.getPersistentData().putString("trnightmare_labyrinth_theme", theme.name());
            level.addFreshEntityWithPassengers(guardian);
        }
    }

    /** Whether the mob is one of this mod's own entity types. */
    private static boolean isOwn(Mob mob) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getNamespace()
                .equals("trnightmare");
    }

    private static boolean isGuardian(Entity entity) {
        return entity instanceof Mob mob && mob.getTags().contains("trnightmare_labyrinth_guardian");
    }

    /** Boss-bar color from the guardian's stored theme. */
    private static BossEvent.BossBarColor colorOf(Mob mob) {
        try {
            return LabyrinthTheme.valueOf(mob.getPersistentData().getString("trnightmare_labyrinth_theme")).barColor();
        } catch (IllegalArgumentException e) {
            return LabyrinthTheme.CRYSTAL_DEPTHS.barColor(); // missing or unknown theme
        }
    }

    /**
     * Adopts a mob as a labyrinth guardian of the given floor and theme: the guardian tag,
     * the floor tag, persistence, the theme name and the stored theme.
     */
    public static void tagGuardian(Mob mob, LabyrinthTheme theme, int floor) {
        // No seal data is written, so adopted mobs count as unsealed guardians in reset and
        // onDeath.
        mob.addTag(LabyrinthMobBuffs.floorTag(floor));
        mob.addTag("trnightmare_labyrinth_guardian");
        mob.setPersistenceRequired();
        if (!isOwn(mob)) mob.setCustomName(Component.translatable("trnightmare.labyrinth.guardian." + theme.id()).withStyle(theme.color())); // own mob types keep their own names
        mob.getPersistentData().putString("trnightmare_labyrinth_theme", theme.name());
    }

    /** Every ten ticks per guardian: names unnamed foreign guardians after their theme and
     *  updates the guardian's boss bar for nearby players. */
    @SubscribeEvent
    public static void onTick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        // Runs on the server only, for tagged guardians, every 10 ticks.
        if (entity.level().isClientSide() || entity.tickCount % 10 != 0 || !isGuardian(entity) || !(entity.level() instanceof ServerLevel level)) return;
        Mob mob = (Mob) entity;

        // Naming happens once; after that, hasCustomName skips this block.
        if (!mob.hasCustomName() && !isOwn(mob)) {
            // Floorless guardians are named as floor 1.
            int floor = Math.max(1, LabyrinthMobBuffs.floorOf(mob));
            LabyrinthTheme theme = LabyrinthLayout.at(level, mob.blockPosition()).themeOf(floor); // dungeons carry their own theme lists
            mob.setCustomName(Component.translatable("trnightmare.labyrinth.guardian." + theme.id()).withStyle(theme.color()));
            mob.getPersistentData().putString("trnightmare_labyrinth_theme", theme.name());
        }

        // The naming above must come first, so a new bar takes its colour from the theme just
        // stored. The colour is fixed when the bar is created.
        ServerBossEvent bar = BARS.computeIfAbsent(mob.getUUID(), id -> new ServerBossEvent(mob.getDisplayName(), colorOf(mob), BossEvent.BossBarOverlay.NOTCHED_10));
        bar.setName(mob.getDisplayName()); // follow renames
        // Max health is floored at 1 to avoid dividing by zero, and the result is clamped to 0-1.
        // For example, 30 of 40 health gives 0.75.
        bar.setProgress(Math.max(0.0f, Math.min(1.0f, mob.getHealth() / Math.max(1.0f, mob.getMaxHealth()))));
        for (ServerPlayer player : level.players()) {
            // Within bar range and at about the guardian's height.
            boolean near = player.distanceToSqr(mob) <= BAR_RANGE * BAR_RANGE && Math.abs(player.getY() - mob.getY()) < 8.0;
            // Players are dropped from the bar as they leave range. The bar stays in BARS until
            // the guardian dies or leaves the level.
            if (near) bar.addPlayer(player); else bar.removePlayer(player);
        }
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Unloads and despawns also clear the bar, so BARS does not keep dead entries.
        ServerBossEvent bar = BARS.remove(event.getEntity().getUUID());
        if (bar != null) bar.removeAllPlayers();
    }

    /** A guardian died: its bar goes, the kill is recorded, and if it was the last of a
     *  sealed room, the seal comes down with a sound and a message to nearby players. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || !isGuardian(mob) || !(mob.level() instanceof ServerLevel level)) return;
        ServerBossEvent bar = BARS.remove(mob.getUUID());
        if (bar != null) bar.removeAllPlayers();
        int[] seal = mob.getPersistentData().getIntArray(SEAL_KEY);
        // If another living guardian with the same seal is within 48 blocks, the room is not clear
        // and nothing is recorded. Guardians farther away do not hold the seal.
        if (seal.length >= 6 && !level.getEntitiesOfClass(Mob.class, mob.getBoundingBox().inflate(48),
                other -> other != mob && other.isAlive() && isGuardian(other)
                        && Arrays.equals(seal, other.getPersistentData().getIntArray(SEAL_KEY))).isEmpty()) return; // room not clear
        // Sealed guardians are recorded at their room, others where they fell.
        BlockPos home = seal.length >= 6
                ? new BlockPos((seal[0] + seal[3]) / 2, seal[1] + 1, (seal[2] + seal[4]) / 2) : mob.blockPosition();
        int guarded = LabyrinthMobBuffs.floorOf(mob);
        // A guardian killed in a locked area is recorded where it fell; otherwise it is recorded
        // at its home.
        LabyrinthProtection.recordGuardian(level,
                LabyrinthProtection.locked(level, mob.blockPosition()) ? mob.blockPosition() : home, guarded);
        // Unsealed guardians skip the last-of-room test, so every death of one is recorded.
        if (seal.length < 6) return; // no seal to break
        Block block = NightmareBlocks.LABYRINTH_SEAL.get();
        int broken = 0;
        // Inclusive bounds, wider than the interior seal() fills. Only seal blocks are removed.
        for (int x = seal[0]; x <= seal[3]; x++)
            for (int z = seal[2]; z <= seal[4]; z++) {
                BlockPos pos = new BlockPos(x, seal[1], z);
                BlockState state = level.getBlockState(pos);
                if (state.is(block)) {
                    level.levelEvent(2001, pos, Block.getId(state));
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    broken++;
                }
            }
        // Nothing was left to break, for example a seal that is already gone, so no sound or
        // message is sent.
        if (broken == 0) return;
        BlockPos center = new BlockPos((seal[0] + seal[3]) / 2, seal[1], (seal[2] + seal[4]) / 2);
        level.playSound(null, center, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.BLOCKS, 2.0f, 0.6f);
        level.playSound(null, center, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.5f, 0.7f);
        Component message = Component.translatable("trnightmare.labyrinth.seal_broken", seal[5] + 1)
                .withStyle(ChatFormatting.LIGHT_PURPLE);
        // Action-bar message to players within 48 blocks of the seal centre, compared squared.
        level.players().forEach(player -> { if (player.distanceToSqr(center.getX(), center.getY(), center.getZ()) < 48 * 48.0) player.displayClientMessage(message, true); });
    }
}
