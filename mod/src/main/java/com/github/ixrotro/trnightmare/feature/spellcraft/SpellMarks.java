package com.github.ixrotro.trnightmare.feature.spellcraft;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Short-lived, in-memory marks set by spells: the target a caster has marked,
 * hexes and resonance laid on targets. Every entry carries an expiry tick;
 * each map is pruned of expired entries once it grows past 512, and all are
 * cleared when the server stops rather than persisting.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SpellMarks {

    /**
     * 300 ticks, 15 s at 20 ticks per second.
     */
    public static final int MARK_TICKS = 20 * 15;
    /**
     * Blocks, compared squared: 48² = 2304.
     */
    public static final double MARK_RANGE = 48;

    private record Mark(UUID target, long until) {}
    private record Hex(UUID caster, long until, float bonus) {}
    private record Resonance(UUID caster, long until, float bonus) {}

    /**
     * One mark per caster, keyed by the caster; a new mark replaces the last.
     */
    private static final Map<UUID, Mark> MARKS = new HashMap<>();
    /**
     * One hex per target, keyed by the target; a second caster's hex replaces the first.
     */
    private static final Map<UUID, Hex> HEXES = new HashMap<>();
    private static final Map<UUID, Resonance> RESONANCES = new HashMap<>();

    private SpellMarks() {}

    public static void mark(LivingEntity caster, LivingEntity target) {
        if (target == caster) return; // nothing to watch
        long now = caster.level().getGameTime();
        MARKS.put(caster.getUUID(), new Mark(target.getUUID(), now + MARK_TICKS));
        // The map is pruned only past 512 entries, and only of expired ones, so it can stay above
        // 512 while marks are live.
        if (MARKS.size() > 512) MARKS.values().removeIf(m -> m.until() < now);
    }

    /** The living thing this caster marked, when it still stands in reach. */
    @Nullable
    public static LivingEntity marked(ServerLevel level, LivingEntity caster) {
        Mark mark = MARKS.get(caster.getUUID());
        // The expiry tick is inclusive: a mark set at 1000 lasts through tick 1300.
        if (mark == null || mark.until() < level.getGameTime()) return null;
        // Looked up in the given level only, so a target elsewhere reads as unmarked.
        Entity entity = level.getEntity(mark.target());
        return entity instanceof LivingEntity living && living.isAlive()
                && living.distanceToSqr(caster) <= MARK_RANGE * MARK_RANGE ? living : null;
    }

    public static void hex(LivingEntity caster, LivingEntity target, int ticks, float bonus) {
        long now = target.level().getGameTime();
        HEXES.put(target.getUUID(), new Hex(caster.getUUID(), now + ticks, bonus));
        if (HEXES.size() > 512) HEXES.values().removeIf(h -> h.until() < now);
    }

    /** Multiplier from this caster's live hex on the target: 1 + its bonus, else 1. */
    public static float hexBonus(LivingEntity caster, LivingEntity target) {
        Hex hex = HEXES.get(target.getUUID());
        boolean live = hex != null && hex.caster().equals(caster.getUUID())
                && hex.until() >= target.level().getGameTime();
        // For example, a bonus of 0.2 gives 1.2.
        return live ? 1f + hex.bonus() : 1f;
    }

    /**
     * Resonance: each cast by the same caster on the same target within the
     * window adds {@code step} to the banked bonus, up to {@code cap}. Every
     * re-cast refreshes the window; once it lapses, or another caster takes
     * over, the bonus starts again from nothing.
     */
    public static void resonate(LivingEntity caster, LivingEntity target, int ticks,
                                float step, float cap) {
        long now = target.level().getGameTime();
        Resonance cur = RESONANCES.get(target.getUUID());
        // With step 0.1 and cap 0.3, repeated casts bank 0.1, 0.2, 0.3, then stay at 0.3.
        float bonus = cur != null && cur.caster().equals(caster.getUUID())
                && cur.until() >= now ? cur.bonus() : 0f;
        RESONANCES.put(target.getUUID(),
                new Resonance(caster.getUUID(), now + ticks, Math.min(cap, bonus + step)));
        if (RESONANCES.size() > 512) RESONANCES.values().removeIf(r -> r.until() < now);
    }

    /** This caster's live resonance on the target: 1 + the banked bonus, else 1. */
    public static float resonance(LivingEntity caster, LivingEntity target) {
        Resonance cur = RESONANCES.get(target.getUUID());
        boolean live = cur != null && cur.caster().equals(caster.getUUID())
                && cur.until() >= target.level().getGameTime();
        return live ? 1f + cur.bonus() : 1f;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // None of these maps persist; everything marked is gone after a restart.
        MARKS.clear();
        HEXES.clear();
        RESONANCES.clear();
    }
}
