package com.github.ixrotro.trnightmare.world.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Remembers which labyrinth floor each player is on and, on floor changes, shows the floor's
 * colored title and lets the floor modifiers react.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LabyrinthEvents {

    /**
     * Persistent-data key for the floor a player was last seen on; 0 means outside. An absent key
     * reads as 0, so a new player counts as coming from outside.
     */
    private static final String FLOOR_KEY = "trnightmare_labyrinth_floor";

    private LabyrinthEvents() {}

    /** Floor number at a position - 0 if not inside any labyrinth. */
    public static int floorAt(ServerLevel level, BlockPos pos) {
        StructureStart start = level.structureManager().getStructureWithPieceAt(pos, holder -> holder.value() instanceof LabyrinthStructure);
        if (!start.isValid()) return 0;
        return floorIn(start, pos);
    }

    /** floorAt's twin for callers that already hold the start. */
    public static int floorIn(StructureStart start, BlockPos pos) {
        // Cheap rejection by the whole structure's box before scanning every piece.
        if (!start.getBoundingBox().isInside(pos)) return 0;
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof LabyrinthFloorPiece labyrinth && piece.getBoundingBox().isInside(pos))
                return labyrinth.floorAt(pos.getY());
        }
        return 0;
    }

    /** Tier band for a floor of a CLASSIC labyrinth: 2 floors per tier (floor 1-2 tier 1,
     *  floor 3-4 tier 2, and so on). Dungeon floors carry their own theme lists. */
    public static LabyrinthTheme themeOf(int floor) {
        // Integer division pairs the floors. For example, floor 5 gives (5 - 1) / 2 + 1 = 3. Floor
        // 0 also gives tier 1, because -1 / 2 truncates to 0.
        return LabyrinthTheme.forTier((floor - 1) / 2 + 1);
    }

    /** Any labyrinth's theme policy: classic formula, or the dungeon's own theme list. */
    public static LabyrinthTheme themeOf(StructureStart start, int floor) {
        return LabyrinthLayout.of(start).themeOf(floor);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Server players only, once every 20 ticks, to keep the structure lookup off every tick.
        if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 20 == 0) check(player);
    }

    public static void check(ServerPlayer player) {
        BlockPos pos = player.blockPosition();
        StructureStart start = player.serverLevel().structureManager().getStructureWithPieceAt(pos, holder -> holder.value() instanceof LabyrinthStructure);
        var data = player.getPersistentData();

        // An invalid start means the player is outside, so floor 0.
        int floor = start.isValid() ? floorIn(start, pos) : 0;
        if (floor > 0) {
            LabyrinthProtection.openEntrance(player.serverLevel(), start);
            LabyrinthCheckpoints.arrive(player, start, floor);
        }
        // Compared with the stored floor so titles and entry offers fire once per change, not
        // every second.
        int last = data.getInt(FLOOR_KEY);
        if (floor != last) {
            data.putInt(FLOOR_KEY, floor);
            // Modifiers hear every change, including leaving (floor 0), before any title is sent.
            LabyrinthModifiers.changed(player, start, last, floor);
            if (floor > 0) {
                if (last <= 0) {
                    // Entering the labyrinth from outside.
                    LabyrinthCheckpoints.offerSigil(player);
                    LabyrinthCheckpoints.offerJournal(player);
                }
                LabyrinthLayout layout = LabyrinthLayout.of(start); // one read for all three texts
                LabyrinthTheme theme = layout.themeOf(floor);
                // This floor's modifier mask, shared by the subtitle and the announcement.
                int mask = LabyrinthModifiers.mask(player.serverLevel(), start, floor);
                // Timing and subtitle go out before the title so they apply when the title
                // appears. The timing is 10 ticks fade in, 50 ticks stay and 15 ticks fade out.
                player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 50, 15));
                player.connection.send(new ClientboundSetSubtitleTextPacket(LabyrinthModifiers.subtitle(theme, mask)));
                player.connection.send(new ClientboundSetTitleTextPacket(layout.title(floor).copy().withStyle(theme.color())));
                LabyrinthModifiers.announce(player, theme, floor, mask);
            }
        }
        // Runs on every check, whether or not the floor changed and also outside (floor 0).
        LabyrinthModifiers.update(player, start, floor);
    }
}
