/*
 * Keeps a history of recent pose snapshots for each player and maps them onto up to nine pooled
 * afterimage entities. Each call to addFrame puts the current pose at the front, trims the
 * history, and works out the slot count and history stride from the speed multiplier and config.
 * It then refreshes live slot entities or spawns replacements. A player's state stays in a
 * concurrent map keyed by UUID until clear removes it; clearVisuals only empties it.
 */
package com.github.ixrotro.trnightmare.entity.projection;

import com.github.ixrotro.trnightmare.ability.skill.unique.ProjectionSorcerySkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

/**
 * Server-side ring-buffered afterimage trail. Keeps a per-player history of
 * pose snapshots and drives a small set of pooled {@link ProjectionAfterimageEntity}
 * instances so each slot always renders a different pose frame.
 *
 * <p>Visible trail density ramps with the speed multiplier (more speed = more
 * slots). Below the minimum speed multiplier = no trail.
 */
public final class ProjectionAfterimageTrail {

    /**
     * Size of every slot array and the upper clamp used by visibleSlotCount.
     */
    public static final int MAX_TRAIL_SLOTS = 9;

    /** Enough pose frames to fill {@link #MAX_TRAIL_SLOTS} at high sampling rate. */
    private static final int MAX_HISTORY_SAMPLES = 64;

    /**
     * One TrailState per player UUID, created on first use by addFrame.
     */
    private static final Map<UUID, TrailState> TRAILS = new ConcurrentHashMap<>();

    private ProjectionAfterimageTrail() {}

    private static final class TrailState {
        /**
         * Newest snapshot is at index 0.
         */
        final List<PoseSnapshot> history = new ArrayList<>(MAX_HISTORY_SAMPLES);
        final ProjectionAfterimageEntity[] slots = new ProjectionAfterimageEntity[MAX_TRAIL_SLOTS];
    }

    /** Captures the current pose and refreshes the visible trail slots. */
    public static void addFrame(ServerPlayer player, double speedMultiplier, int minSlots) {
        UUID id = player.getUUID();
        ServerLevel level = player.serverLevel();
        TrailState st = TRAILS.computeIfAbsent(id, u -> new TrailState());

        // minSlots can force a trail even below the minimum speed, where visibleSlotCount returns
        // 0. If both are 0, all slots and the history are cleared.
        int visibleSlots = Math.max(visibleSlotCount(speedMultiplier), minSlots);
        if (visibleSlots <= 0) {
            clearVisuals(id);
            return;
        }

        PoseSnapshot now = PoseSnapshots.capture(player);
        // Inserting at the front and trimming the tail keeps at most 64 snapshots, dropping the
        // oldest first.
        st.history.add(0, now);
        while (st.history.size() > MAX_HISTORY_SAMPLES) {
            st.history.remove(st.history.size() - 1);
        }

        int stride = historyStride(speedMultiplier);

        for (int i = 0; i < MAX_TRAIL_SLOTS; i++) {
            if (i >= visibleSlots) {
                discardSlot(st, i);
                continue;
            }
            // Index 0 is the current pose, where the player stands, so slots start at 1. With
            // stride 2, slots 0, 1 and 2 show samples 1, 3 and 5. Slots past the visible count or
            // past the recorded history are discarded.
            int src = 1 + i * stride;
            if (src >= st.history.size()) {
                discardSlot(st, i);
                continue;
            }
            PoseSnapshot snap = st.history.get(src);
            float alpha = trailSlotAlpha(i, visibleSlots);

            ProjectionAfterimageEntity ent = st.slots[i];
            // A live entity is reused in place. A dead or missing one is replaced by a new spawn,
            // and if create fails the slot stays empty until the next frame.
            if (ent != null && ent.isAlive()) {
                ent.refreshFromSnapshot(player, snap, alpha);
            } else {
                ent = NightmareEntityTypes.PROJECTION_AFTERIMAGE.get().create(level);
                if (ent != null) {
                    ent.applyFromOwner(player, snap);
                    ent.setTrailAlpha(alpha);
                    level.addFreshEntity(ent);
                    st.slots[i] = ent;
                }
            }
        }
    }

    /** Faster movement -> skip more history frames between slots. */
    private static int historyStride(double speedMultiplier) {
        // Example with trailVisibleMinSpeedMult 1.0 and trailHistoryStrideStep 0.5: a multiplier
        // of 2.0 gives round(2.0) = 2 extra, so the stride is 3, capped by
        // trailHistoryStrideMaxExtra. The 0.0001 tolerance lets a value equal to the minimum count
        // as reaching it.
        NightmareUniqueSkillConfig.ProjectionSorcery c = ProjectionSorcerySkill.projCfg();
        double lo = c.trailVisibleMinSpeedMult;
        if (speedMultiplier < lo - 0.0001) return 1;
        return 1 + Mth.clamp((int) Math.round((speedMultiplier - lo) / c.trailHistoryStrideStep), 0, c.trailHistoryStrideMaxExtra);
    }

    /** Nearest slot 0.92 alpha, farthest 0.28 (trail fade). */
    private static float trailSlotAlpha(int slotIndex, int visibleSlots) {
        // A single visible slot gets 0.95. Otherwise alpha falls linearly across the slots; for
        // example, slot 2 of 5 gives t = 0.5 and alpha 0.6.
        if (visibleSlots <= 1) return 0.95F;
        float t = (float) slotIndex / (float) (visibleSlots - 1);
        return Mth.lerp(t, 0.92F, 0.28F);
    }

    /**
     * Maps the multiplier linearly from the minimum to the maximum config speed onto 1 to 9 slots,
     * rounding up. With min 1.0 and max 2.0, a multiplier of 1.5 gives t = 0.5 and ceil(4.5) = 5
     * slots. A multiplier of exactly 1.0 gives 0, which is clamped to 1. The 0.0001 floor on the
     * range avoids dividing by zero when max does not exceed min.
     */
    public static int visibleSlotCount(double speedMultiplier) {
        NightmareUniqueSkillConfig.ProjectionSorcery c = ProjectionSorcerySkill.projCfg();
        double lo = c.trailVisibleMinSpeedMult;
        double hi = c.trailVisibleMaxSpeedMult;
        if (speedMultiplier < lo - 0.0001) return 0;
        double t = Mth.clamp((speedMultiplier - lo) / Math.max(0.0001, hi - lo), 0.0, 1.0);
        return Mth.clamp((int) Math.ceil(t * MAX_TRAIL_SLOTS), 1, MAX_TRAIL_SLOTS);
    }

    /**
     * Discards every slot entity and empties the history, but keeps the map entry for later
     * frames.
     */
    public static void clearVisuals(UUID playerId) {
        TrailState st = TRAILS.get(playerId);
        if (st == null) return;
        for (int i = 0; i < st.slots.length; i++) {
            discardSlot(st, i);
        }
        st.history.clear();
    }

    private static void discardSlot(TrailState st, int i) {
        if (st.slots[i] != null) {
            st.slots[i].discard();
            st.slots[i] = null;
        }
    }

    /**
     * Unlike clearVisuals, this also removes the player's entry from the map.
     */
    public static void clear(UUID playerId) {
        TrailState st = TRAILS.remove(playerId);
        if (st == null) return;
        for (int i = 0; i < st.slots.length; i++) {
            discardSlot(st, i);
        }
        st.history.clear();
    }
}
