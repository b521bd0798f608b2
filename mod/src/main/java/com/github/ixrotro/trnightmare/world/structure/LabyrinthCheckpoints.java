/*
 * Tracks labyrinth waypoints in two layers: a saved per-level record of each labyrinth, keyed by
 * its start chunk packed into a long, and an in-memory map of pending casts. arrive builds a
 * labyrinth's Entry the first time any player steps onto one of its floors, then sets that floor's
 * bit in the player's reached mask. use picks the nearest known labyrinth and sends the client a
 * packet listing the floors it may pick. The client's choice comes back through select, which
 * checks it again and queues a Channel. The tick handler then calls finish once the channel time
 * has passed; damage, death, a dimension change or logout drop the pending cast instead.
 */
package com.github.ixrotro.trnightmare.world.structure;

import com.github.ixrotro.trnightmare.config.world.LabyrinthConfig;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidFxEntity;
import com.github.ixrotro.trnightmare.item.LabyrinthSigilItem;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.LabyrinthSigilOpenPacket;
import com.github.ixrotro.trnightmare.registry.TRNightmareItems;
import com.github.ixrotro.trnightmare.util.PatchouliBooks;
import com.github.ixrotro.trnightmare.world.dungeon.DungeonEntrancePiece;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Labyrinth waypoints for the Labyrinth Sigil.
 *
 * <p>Each floor's arrival spot is recorded per labyrinth in a world {@link SavedData}, together with
 * the floors each player has reached. The sigil lets a player channel a teleport to any reached floor
 * that has a recorded arrival spot; taking damage, dying or changing dimension cancels the channel.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LabyrinthCheckpoints {

    /** Persistent-data key holding the game time the sigil is ready again. */
    private static final String READY_TAG = "trnightmare_labyrinth_sigil_ready";
    /**
     * Marker key handed to PatchouliBooks.giveOnce on each offerJournal call.
     */
    private static final String JOURNAL_TAG = "trnightmare_labyrinth_journal_given";

    /** In-flight casts, by player. */
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();

    /**
     * Only static members; never instantiated.
     */
    private LabyrinthCheckpoints() {}

    // ------------------------------------------------------------------
    //  Recording
    // ------------------------------------------------------------------

    /** Called whenever a player steps onto a floor. Marks the floor reached for them once. [server] */
    static void arrive(ServerPlayer player, StructureStart start, int floor) {
        // Bit 0 is never used, so floor n owns bit 1 << n (floor 3 is 0b1000); floors outside
        // 1..floors() are ignored.
        if (floor <= 0 || floor > LabyrinthLayout.of(start).floors()) return;
        // Data is per ServerLevel, so each dimension keeps its own labyrinth records.
        Data data = Data.get(player.serverLevel());
        // The start's chunk position packed as a long is the labyrinth id used by nearest, the
        // packet and select.
        long key = start.getChunkPos().toLong();
        Entry entry = data.entries.get(key);
        if (entry == null) {
            // Built lazily from the structure pieces on the first arrival by anyone; later
            // arrivals reuse the stored arrival spots.
            entry = Entry.of(start);
            data.entries.put(key, entry);
            data.setDirty();
        }

        // A player with no entry yet counts as having reached nothing (mask 0).
        int reached = entry.reached.getOrDefault(player.getUUID(), 0);
        int bit = 1 << floor;
        // Returning here skips both the save and the message, so each floor is announced at most
        // once per player.
        if ((reached & bit) != 0) return;
        entry.reached.put(player.getUUID(), reached | bit);
        data.setDirty();

        // Announce floors past the first that have a recorded arrival spot.
        if (floor > 1 && entry.has(floor)) {
            // The false flag sends this to chat rather than the action bar.
            player.displayClientMessage(Component.translatable(
                    "trnightmare.labyrinth.sigil.attuned", floor).withStyle(ChatFormatting.LIGHT_PURPLE), false);
        }
    }

    /** Gives a Labyrinth Sigil to a player who has none in their inventory, if enabled. [server] */
    static void offerSigil(ServerPlayer player) {
        // Needs the sigilAutoGive config switch; spectators never receive one.
        if (!LabyrinthConfig.get().sigilAutoGive || player.isSpectator()) return;
        // Any stack of a LabyrinthSigilItem counts, so a player holding one is not given a second.
        if (player.getInventory().hasAnyMatching(st -> st.getItem() instanceof LabyrinthSigilItem)) return;

        ItemStack sigil = new ItemStack(TRNightmareItems.LABYRINTH_SIGIL.get());
        // If the inventory will not take the stack it is dropped into the world, so the message
        // below is sent either way.
        if (!player.getInventory().add(sigil)) player.drop(sigil, false);

        player.displayClientMessage(Component.translatable("trnightmare.labyrinth.sigil.given")
                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
    }

    /** Gives the Labyrinth Journal once per player, if enabled. [server] */
    static void offerJournal(ServerPlayer player) {
        // Same config and spectator gate as offerSigil, using the journalAutoGive switch.
        if (!LabyrinthConfig.get().journalAutoGive || player.isSpectator()) return;
        PatchouliBooks.giveOnce(player, PatchouliBooks.LABYRINTH_JOURNAL, JOURNAL_TAG,
                Component.translatable("trnightmare.labyrinth.journal.given").withStyle(ChatFormatting.DARK_GREEN));
    }

    // ------------------------------------------------------------------
    //  Use
    // ------------------------------------------------------------------

    /** The nearest labyrinth the player knows at least one floor of, within sigil range, or null. */
    private static Map.Entry<Long, Entry> nearest(ServerPlayer player) {
        Data data = Data.get(player.serverLevel());
        // Range is at least 16 blocks whatever the config says. It is compared squared and on x
        // and z only, so height does not matter.
        double range = Math.max(16, LabyrinthConfig.get().sigilRange);
        Map.Entry<Long, Entry> best = null;
        double bestD = range * range;
        for (Map.Entry<Long, Entry> e : data.entries.entrySet()) {
            // Labyrinths where this player has reached no floor are never candidates.
            if (e.getValue().reached.getOrDefault(player.getUUID(), 0) == 0) continue;
            double dx = player.getX() - e.getValue().centerX;
            double dz = player.getZ() - e.getValue().centerZ;
            double d = dx * dx + dz * dz;
            // The comparison starts from range², so e.g. range 64 gives 4096; a centre 30 blocks
            // east and 40 north gives 900+1600 = 2500 and qualifies. With <=, a tie goes to
            // whichever entry the HashMap yields later.
            if (d <= bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    /**
     * Converts the stored ready time into whole seconds, rounding up: 21 ticks left gives
     * (21+19)/20 = 2. A missing tag reads as 0, which counts as ready.
     */
    private static int remainingSeconds(ServerPlayer player) {
        long ready = player.getPersistentData().getLong(READY_TAG);
        long now = player.serverLevel().getGameTime();
        if (ready <= now) return 0;
        return (int) ((ready - now + 19) / 20);
    }

    /** Opens the HUD if it finds anywhere to go; says so plainly if it does not. [server] */
    public static void use(ServerPlayer player) {
        Map.Entry<Long, Entry> found = nearest(player);
        // A null here covers both no labyrinth in range and none with a reached floor.
        if (found == null) {
            player.displayClientMessage(Component.translatable("trnightmare.labyrinth.sigil.none")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        Entry entry = found.getValue();
        int reached = entry.reached.getOrDefault(player.getUUID(), 0);

        // Send only floors the player has been to, and only ones the maze still has a spot for.
        int options = 0;
        // options uses the same bit layout as reached: bit f set means floor f can be chosen.
        for (int f = 1; f <= entry.floors(); f++) {
            if ((reached & (1 << f)) != 0 && entry.has(f)) options |= 1 << f;
        }
        // The floor the player stands on, as LabyrinthEvents.floorAt reports it, is sent along
        // with the options.
        int floor = LabyrinthEvents.floorAt(player.serverLevel(), player.blockPosition());

        // Modifier masks are sent only for floors the player has reached.
        int[] masks = LabyrinthModifiers.floorMasks(player.serverLevel(), found.getKey());
        // Indexed by floor number, so slot 0 and every unreached floor stay 0.
        int[] reachedMasks = new int[entry.floors() + 1];
        for (int f = 1; f <= entry.floors(); f++) {
            if ((reached & (1 << f)) != 0) reachedMasks[f] = masks[f];
        }
        NightmareNetwork.sendTo(new LabyrinthSigilOpenPacket(
                found.getKey(), options, floor, remainingSeconds(player), reachedMasks, entry.themes.clone()), player);
    }

    // ------------------------------------------------------------------
    //  Cast
    // ------------------------------------------------------------------

    /** Begin the cast. The [server] side re-checks everything the client was asked to. */
    public static void select(ServerPlayer player, long labyrinth, int floor) {
        // Only one cast per player; another select while one is pending is ignored without a
        // message.
        if (CHANNELS.containsKey(player.getUUID())) return;
        Data data = Data.get(player.serverLevel());
        Entry entry = data.entries.get(labyrinth);
        Map.Entry<Long, Entry> near = nearest(player);
        // The client's request is checked again here. The labyrinth must still be the nearest
        // known one, the floor must be in range and reached by this player, and it must have an
        // arrival spot.
        if (entry == null || near == null || near.getKey() != labyrinth
                || floor < 1 || floor > entry.floors()
                || (entry.reached.getOrDefault(player.getUUID(), 0) & (1 << floor)) == 0
                || !entry.has(floor)) {
            player.displayClientMessage(Component.translatable("trnightmare.labyrinth.sigil.none")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // The cooldown is only checked after the target is valid, so invalid picks always get the
        // "none" message.
        int wait = remainingSeconds(player);
        if (wait > 0) {
            player.displayClientMessage(Component.translatable("trnightmare.labyrinth.sigil.cooldown", wait)
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }

        ServerLevel level = player.serverLevel();
        // The channel lasts at least one second; e.g. a 3-second setting completes 60 ticks after
        // the current game time.
        int ticks = 20 * Math.max(1, LabyrinthConfig.get().sigilChannelSeconds);
        // The dimension is stored so onPlayerTick can cancel the cast if the player leaves it.
        CHANNELS.put(player.getUUID(), new Channel(level.dimension(), labyrinth, floor, level.getGameTime() + ticks));

        VoidFxEntity.spawn(level, 15, player.position(), new Vec3(3.0, 0, 0), 1.3f, 26);
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0f, 0.7f);
        player.displayClientMessage(Component.translatable("trnightmare.labyrinth.sigil.channel", floor)
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    /**
     * Searches rings of radius 0..2 and heights 0..2 around the target for a spot with two clear
     * blocks above a solid floor and no fluid; falls back to the target itself.
     */
    private static BlockPos safeSpot(ServerLevel level, BlockPos target) {
        // Radius is the outer loop, so a spot in ring 1 at dy 2 wins over a spot in ring 2 at dy
        // 0. Each ring keeps only cells at Chebyshev distance r: 1, 8 and 16 cells for r = 0, 1,
        // 2, each tried at three heights.
        for (int r = 0; r <= 2; r++) for (int dy = 0; dy <= 2; dy++) {
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                BlockPos p = target.offset(dx, dy, dz);
                if (level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                        && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()
                        && !level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty()
                        && level.getFluidState(p).isEmpty()) return p;
            }
        }
        // If none of the 75 candidates passes, the player lands on the raw target whatever is
        // there.
        return target;
    }

    private static void finish(ServerPlayer player, Channel channel) {
        ServerLevel level = player.serverLevel();
        // The entry is read again at completion, and the cast ends quietly if the floor's spot is
        // no longer known.
        Entry entry = Data.get(level).entries.get(channel.labyrinth);
        if (entry == null || !entry.has(channel.floor)) return;
        BlockPos to = safeSpot(level, entry.arrival(channel.floor));

        VoidFxEntity.spawn(level, 15, player.position(), new Vec3(3.0, 0, 0), 1.6f, 26);
        // Riding is stopped before the move so the player is teleported alone.
        if (player.isPassenger()) player.stopRiding();
        // The +0.5 on x and z puts the player in the middle of the block; facing is kept.
        LabyrinthRules.permit(() -> player.teleportTo(level, to.getX() + 0.5, to.getY(), to.getZ() + 0.5,
                player.getYRot(), player.getXRot()));
        // Clears fall distance built up before the teleport so it is not applied on landing.
        player.resetFallDistance();

        // A cooldown of 0 is allowed. The persistent ready time is what remainingSeconds checks;
        // the item cooldown on the sigil item is set to the same length.
        int cooldown = 20 * Math.max(0, LabyrinthConfig.get().sigilCooldownSeconds);
        player.getPersistentData().putLong(READY_TAG, level.getGameTime() + cooldown);
        player.getCooldowns().addCooldown(TRNightmareItems.LABYRINTH_SIGIL.get(), cooldown);
        VoidFxEntity.spawn(level, 15, Vec3.atBottomCenterOf(to), new Vec3(3.0, 0, 0), 1.6f, 26);
        level.playSound(null, to, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0f, 0.7f);
        // Uses the labyrinth's saved theme for the floor to colour the arrival message.
        LabyrinthTheme theme = entry.theme(channel.floor);
        player.displayClientMessage(Component.translatable("trnightmare.labyrinth.sigil.arrive", channel.floor)
                .withStyle(theme.color()), true);

        // Runs after the teleport so LabyrinthEvents.check sees the player's new position.
        LabyrinthEvents.check(player);
    }

    /** A pending cast: target labyrinth and floor, and the game time it completes. */
    private record Channel(ResourceKey<Level> dimension, long labyrinth, int floor, long at) {}

    /** Completes a cast when due; drops it if the player died or changed dimension. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // When no casts are pending, every tick returns before any map lookup.
        if (!(event.getEntity() instanceof ServerPlayer player) || CHANNELS.isEmpty()) return;
        Channel channel = CHANNELS.get(player.getUUID());
        if (channel == null) return;
        // Death or a dimension change drops the cast without a message or a cooldown.
        if (!player.isAlive() || player.serverLevel().dimension() != channel.dimension) {
            CHANNELS.remove(player.getUUID());
            return;
        }
        // The channel is removed before finish runs, so it is cleared even when finish aborts.
        if (player.serverLevel().getGameTime() >= channel.at) {
            CHANNELS.remove(player.getUUID());
            finish(player, channel);
        }
    }

    /**
     * Damage that was reduced to zero does not interrupt; the red message is shown only when a
     * cast was actually pending.
     */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getNewDamage() <= 0) return;
        if (CHANNELS.remove(player.getUUID()) != null) {
            player.displayClientMessage(Component.translatable("trnightmare.labyrinth.sigil.interrupted")
                    .withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * CHANNELS is never saved, so pending casts are also lost when the server stops.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        CHANNELS.remove(event.getEntity().getUUID());
    }

    // ------------------------------------------------------------------
    //  Persistence — one record per labyrinth, keyed by its anchor chunk
    // ------------------------------------------------------------------

    private static final class Entry {
        /** One (x, y, z) arrival spot per floor, by floor number. */
        final int[] arrivals = new int[93];
        /** Bit per floor with a recorded arrival spot. */
        int known;
        /** Theme ordinal per floor number. */
        int[] themes = LabyrinthLayout.OVERWORLD.themeOrdinals();
        /**
         * Centre of the structure's bounding box; nearest measures distance from it.
         */
        int centerX, centerZ;
        /**
         * Reached-floor bitmask per player UUID, using the same bit-per-floor layout as known.
         */
        final Map<UUID, Integer> reached = new HashMap<>();

        /**
         * Floor 1 can come from a DungeonEntrancePiece or a labyrinth entrance template; whichever
         * comes later in the piece list wins. A stairwell's floor is whatever floorAt gives one
         * block above its template origin.
         */
        static Entry of(StructureStart start) {
            Entry entry = new Entry();
            entry.themes = LabyrinthLayout.of(start).themeOrdinals();
            BlockPos center = start.getBoundingBox().getCenter();
            entry.centerX = center.getX();
            entry.centerZ = center.getZ();
            for (StructurePiece piece : start.getPieces()) {
                if (piece instanceof DungeonEntrancePiece door) {
                    entry.set(1, door.arrival());
                } else if (piece instanceof LabyrinthPiece seg) {
                    String id = seg.templateId();
                    int floor;
                    if (id.endsWith("labyrinth/entrance")) floor = 1;
                    else if (id.endsWith("labyrinth/stairwell"))
                        floor = seg.floorAt(seg.templatePos().getY() + 1);
                    else continue;   // only entrances and stairwells have arrival spots
                    // Arrival spot at offset (5, 1, 2) from the template origin.
                    entry.set(floor, seg.templatePos().offset(5, 1, 2));
                }
            }
            return entry;
        }

        /**
         * Three ints per floor starting at floor*3; the 93-slot array covers floors 0 to 30.
         */
        void set(int floor, BlockPos pos) {
            arrivals[floor * 3] = pos.getX();
            arrivals[floor * 3 + 1] = pos.getY();
            arrivals[floor * 3 + 2] = pos.getZ();
            known |= 1 << floor;
        }

        /**
         * Checks the bounds before the bit, so 0, negative or too-high floors return false.
         */
        boolean has(int floor) { return floor >= 1 && floor <= floors() && (known & (1 << floor)) != 0; }

        /** The labyrinth's last floor, from the length of its theme list. */
        int floors() { return Math.max(1, themes.length - 1); }

        /**
         * Floors outside the saved theme list fall back to LabyrinthEvents.themeOf.
         */
        LabyrinthTheme theme(int floor) {
            return floor >= 0 && floor < themes.length
                    ? LabyrinthTheme.byOrdinal(themes[floor]) : LabyrinthEvents.themeOf(floor);
        }

        /**
         * Returns (0, 0, 0) for a floor that was never set, so callers check has first.
         */
        BlockPos arrival(int floor) {
            int i = floor * 3;
            return new BlockPos(arrivals[i], arrivals[i + 1], arrivals[i + 2]);
        }

        /**
         * Player keys are written as UUID strings; load reads them back the same way.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putIntArray("Arrivals", arrivals);
            tag.putInt("Known", known);
            tag.putIntArray("Themes", themes);
            tag.putInt("CenterX", centerX);
            tag.putInt("CenterZ", centerZ);
            CompoundTag r = new CompoundTag();
            reached.forEach((uuid, bits) -> r.putInt(uuid.toString(), bits));
            tag.put("Reached", r);
            return tag;
        }

        /**
         * Arrivals are copied only up to the shorter length, so a shorter or longer saved array
         * still loads. A missing Themes tag keeps the overworld default.
         */
        static Entry load(CompoundTag tag) {
            Entry entry = new Entry();
            int[] saved = tag.getIntArray("Arrivals");
            System.arraycopy(saved, 0, entry.arrivals, 0, Math.min(saved.length, entry.arrivals.length));
            entry.known = tag.getInt("Known");
            if (tag.contains("Themes")) entry.themes = tag.getIntArray("Themes");
            entry.centerX = tag.getInt("CenterX");
            entry.centerZ = tag.getInt("CenterZ");
            CompoundTag r = tag.getCompound("Reached");
            for (String key : r.getAllKeys()) {
                try {
                    // Keys that are not valid UUIDs are skipped rather than failing the whole
                    // load.
                    entry.reached.put(UUID.fromString(key), r.getInt(key));
                } catch (IllegalArgumentException ignored) {}
            }
            return entry;
        }
    }

    public static final class Data extends SavedData {
        private static final String NAME = "trnightmare_labyrinth_checkpoints";

        private final Map<Long, Entry> entries = new HashMap<>();

        /**
         * The storage creates an empty Data on first use and loads the saved one after that; the
         * result is cached per level under NAME.
         */
        static Data get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(Data::new, Data::load, null), NAME);
        }

        /**
         * Entries whose keys are not numbers are skipped; each remaining key is the packed chunk
         * position.
         */
        private static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data data = new Data();
            CompoundTag all = tag.getCompound("Labyrinths");
            for (String key : all.getAllKeys()) {
                try {
                    data.entries.put(Long.parseLong(key), Entry.load(all.getCompound(key)));
                } catch (NumberFormatException ignored) {}
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // Writes every labyrinth under its packed chunk key as a decimal string, the form load
            // parses back.
            CompoundTag all = new CompoundTag();
            entries.forEach((key, entry) -> all.put(Long.toString(key), entry.save()));
            tag.put("Labyrinths", all);
            return tag;
        }
    }
}
