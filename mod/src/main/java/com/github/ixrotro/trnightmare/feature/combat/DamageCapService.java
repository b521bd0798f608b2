package com.github.ixrotro.trnightmare.feature.combat;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.magic.blood.BloodRite;
import com.github.ixrotro.trnightmare.config.NightmareMechanicConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.config.mechanic.NightmareDamageCapConfig;
import com.github.ixrotro.trnightmare.effect.BleedingEffect;
import com.github.ixrotro.trnightmare.event.TimestopHandler;
import com.github.ixrotro.trnightmare.network.play2client.DamageCapFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Reshapes massive damage on living entities:
 * <p>
 * <b>Per-hit cap.</b> Every hit is capped at the larger of a flat cap and a configured fraction of
 * the target's maximum health; targets under the Cthulhu inferior effect use the inferior damage
 * cap instead. Entities with {@link Limits} may lower the cap further.
 * <p>
 * <b>Sustained-damage budget.</b> Bosses, players (when enabled) and entities listed in the
 * overrides may declare how much of their maximum health may be dealt within a rolling one-second
 * window. Damage beyond the budget is scaled by {@link Limits#overflowMultiplier()}.
 * <p>
 * <b>Phase gates.</b> A {@link DamagePhaseGate} keeps a single hit from pushing the target below
 * the floor of its next phase.
 * <p>
 * <b>Exemptions.</b> Damage that bypasses invulnerability, deferred damage being replayed by
 * {@link TimestopHandler}, and blood drain without an outside attacker are left untouched. The
 * bleeding tick, identified by {@link BleedingEffect#isBleedTick}, can be configured to count toward
 * the budget; it still skips the per-hit cap.
 */
public final class DamageCapService {
    private DamageCapService() {}

    /** Per-hit cap and sustained-damage budget for one target: how much of the victim's maximum
     *  health a single hit may remove, and over a rolling second how much may be dealt in total. */
    public record Limits(float perHitFlat, float perHitFraction, float budgetPerSecond, float overflowMultiplier) {
        boolean hasPerHit() {
            return perHitFlat > 0f || perHitFraction > 0f;
        }

        boolean hasBudget() {
            return budgetPerSecond > 0f;
        }
    }

    /** Length of the rolling budget window, in ticks. */
    public static final int WINDOW_TICKS = 20;

    /** Fallback per-hit flat cap while the mechanic config is not loaded. */
    private static final float DEFAULT_UNIVERSAL_FLAT = 20_000f;
    /** Fallback inferior damage cap when the Cthulhu config gives none. */
    private static final float DEFAULT_INFERIOR_CAP = 1_000f;
    /** Budget accounting is dropped for entities untouched this many ticks (~10s). */
    private static final long STALE_TICKS = 200L;

    private static final Int2ObjectOpenHashMap<Track> TRACKS = new Int2ObjectOpenHashMap<>();

    /** Phase gates registered per entity type via {@link #registerPhaseGate}. */
    private static final Map<EntityType<?>, DamagePhaseGate> GATES = new IdentityHashMap<>();

    /**
     * Cache key for overrides, compared by reference: the list is re-parsed only when the config
     * hands over a different List instance.
     */
    private static List<String> parsedFrom;
    private static Map<EntityType<?>, Limits> overrides = Map.of();

    /** Per-entity ledger: a ring of the damage taken in each of the last
     *  {@link #WINDOW_TICKS} ticks, advanced lazily whenever it is accessed. */
    private static final class Track {
        float[] slots;
        /**
         * Meaningless until slots is allocated on the first advance.
         */
        long head = Long.MIN_VALUE;
        float total;

        /**
         * Half of Long.MIN_VALUE, so now - lastFx cannot overflow and the first cue always passes
         * the cooldown.
         */
        long lastFx = Long.MIN_VALUE / 2;
        long touched;

        /**
         * Zeroes the slots for ticks elapsed since head, then re-sums total. Example: head 100,
         * now 103 clears slots 1, 2 and 3. A gap of 20 or more clears all of them. A gap of zero
         * or less, meaning the same tick or a clock that went back, changes nothing.
         */
        void advance(long now) {
            if (slots == null) {
                slots = new float[WINDOW_TICKS];
                // First access: nothing to roll yet.
                head = now;
                return;
            }
            long gap = now - head;
            if (gap <= 0) return;
            if (gap >= WINDOW_TICKS) {
                Arrays.fill(slots, 0f);
            } else {
                for (long t = head + 1; t <= now; t++) slots[(int) Math.floorMod(t, (long) WINDOW_TICKS)] = 0f;
            }
            head = now;
            // Re-summed rather than decremented, so float error cannot build up in total.
            float sum = 0f;
            for (float v : slots) sum += v;
            total = sum;
        }

        float used(long now) {
            advance(now);
            return total;
        }

        void add(long now, float amount) {
            advance(now);
            // Slot chosen by absolute tick mod 20; floorMod keeps negative ticks in range.
            slots[(int) Math.floorMod(now, (long) WINDOW_TICKS)] += amount;
            total += amount;
        }
    }

    public static void registerPhaseGate(EntityType<?> type, DamagePhaseGate gate) {
        GATES.put(type, gate);
    }

    public static void unregisterPhaseGate(EntityType<?> type) {
        GATES.remove(type);
    }

    @Nullable
    public static DamagePhaseGate phaseGate(LivingEntity entity) {
        // An entity implementing the gate itself takes precedence over a gate registered for its
        // type.
        if (entity instanceof DamagePhaseGate gate) return gate;
        return GATES.isEmpty() ? null : GATES.get(entity.getType());
    }

    /** Damage that is never interfered with. */
    public static boolean isExempt(LivingEntity target, DamageSource source) {
        // Damage that bypasses invulnerability (/kill, the void) is never capped.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
        // Blood drain without an outside attacker is exempt, except the bleed tick
        // when it is configured to count toward the budget.
        if (source.is(TensuraDamageTypes.BLOOD_DRAIN) && (source.getEntity() == null || source.getEntity() == target)) {
            // A bleed tick counted toward the budget is not exempt.
            return !budgetedBleed(target, source);
        }
        return TimestopHandler.isApplyingDeferredDamage(target);
    }

    /** The bleeding tick when the config counts it against budgets; it is exempt
     *  from the per-hit cap. */
    public static boolean budgetedBleed(LivingEntity target, DamageSource source) {
        return BleedingEffect.isBleedTick(target)
                && source.is(TensuraDamageTypes.BLOOD_DRAIN)
                && NightmareDamageCapConfig.get().bleedingCountsTowardBudget;
    }

    /** Boss predicate, shared with {@link BloodRite}. */
    public static boolean isBoss(LivingEntity entity) {
        return BloodRite.isBoss(entity);
    }

    /** The entity's budget and per-hit cap override, or null when it is governed only by the universal
     *  per-hit cap. Players get a budget when {@link NightmareDamageCapConfig#playerBudgetEnabled} is set. */
    @Nullable
    public static Limits limits(LivingEntity target) {
        NightmareDamageCapConfig cfg = NightmareDamageCapConfig.get();
        // Config overrides take precedence over both the boss and the player defaults.
        Limits override = overrides(cfg).get(target.getType());
        if (override != null) return override;
        if (isBoss(target)) {
            return new Limits(cfg.bossFlatCap, cfg.bossMaxHealthFraction, cfg.bossBudgetPerSecond, cfg.bossOverflowMultiplier);
        }
        if (target instanceof Player && cfg.playerBudgetEnabled) {
            // Players get a budget only; with no per-hit values the universal cap alone applies.
            return new Limits(0f, 0f, cfg.playerBudgetPerSecond, cfg.playerOverflowMultiplier);
        }
        return null;
    }

    /** The per-hit cap that applies to the target right now; +infinity when
     *  nothing engages. */
    public static float perHitCap(LivingEntity target) {
        return perHitCap(target, NightmareDamageCapConfig.get(), limits(target));
    }

    private static float perHitCap(LivingEntity target, NightmareDamageCapConfig cfg, @Nullable Limits limits) {
        // Max health floored at 1, so fraction-based caps never collapse to 0.
        float maxHp = Math.max(1f, target.getMaxHealth());
        float cap = Float.POSITIVE_INFINITY;
        // The inferior cap replaces the universal cap; Limits below may still lower it.
        if (target.hasEffect(NightmareMobEffects.CTHULHU_INFERIOR)) {
            cap = inferiorCap();
        } else {
            float flat = universalFlat();
            // A flat cap of 0 disables the universal cap. Example: flat 20000, fraction 0.25, max
            // health 200000 gives a cap of 50000.
            if (flat > 0f) {
                // Health-scaled, never below the flat floor: the floor governs weaklings,
                // the fraction governs the fat.
                cap = Math.max(flat, maxHp * Math.max(0f, cfg.universalMaxHealthFraction));
            }
        }
        if (limits != null && limits.hasPerHit()) {
            // Limits can only lower the cap. Example: flat 0, fraction 0.1, max health 1000 gives
            // 100.
            cap = Math.min(cap, Math.max(limits.perHitFlat(), maxHp * limits.perHitFraction()));
        }
        return cap;
    }

    /** Returns the damage that should be applied in place of {@code amount}: capped per hit first,
     *  then attenuated if the entity's rolling budget window is spent. */
    public static float apply(LivingEntity target, DamageSource source, float amount) {
        // NaN and non-positive amounts pass through unmetered.
        if (Float.isNaN(amount) || amount <= 0f) return amount;
        if (isExempt(target, source)) return amount; // exempt damage is neither capped nor metered

        MinecraftServer server = target.getServer();
        if (server == null) return amount; // no server-side time to meter against
        NightmareDamageCapConfig cfg = NightmareDamageCapConfig.get();

        Limits limits = limits(target);
        long now = server.getTickCount();

        float out = amount;
        boolean blunted = false;

        // Cap first, so a thin budget is not drained by a single discarded hit. A budgeted
        // bleed tick bypasses the cap but still flows into the budget below.
        float cap = budgetedBleed(target, source) ? Float.POSITIVE_INFINITY : perHitCap(target, cfg, limits);
        if (out > cap) {
            out = cap;
            blunted = true;
        }

        Track track = null;
        if (limits != null && limits.hasBudget()) {
            track = track(target.getId(), now);
            // Example: max health 1000 with budgetPerSecond 0.2 gives 200 per 20 ticks. With 150
            // used, a 100 hit at overflow 0.1 deals 50 + 50 * 0.1 = 55.
            float budget = Math.max(1f, target.getMaxHealth()) * limits.budgetPerSecond();
            float remaining = Math.max(0f, budget - track.used(now));
            if (out > remaining) {
                // NaN marks an override without a fourth number; it falls back to the boss
                // multiplier. The clamp keeps overflow from ever amplifying damage.
                float overflow = Float.isNaN(limits.overflowMultiplier())
                        ? cfg.bossOverflowMultiplier : limits.overflowMultiplier();
                out = remaining + (out - remaining) * Mth.clamp(overflow, 0f, 1f);
                blunted = true;
            }
        }

        DamagePhaseGate gate = phaseGate(target);
        if (gate != null) {
            float floor = gate.nextPhaseFloor(target);
            if (floor > 0f) {
                // Room counts absorption. Example: health 500, absorption 0, floor 400 allows at
                // most 100. A target already below the floor takes 0.
                float room = Math.max(0f, target.getHealth() + target.getAbsorptionAmount() - floor);
                // Trimming by the gate does not set blunted, so it alone triggers no feedback.
                if (out > room) out = room;
            }
        }

        // Records the final amount after the gate, so damage the gate removed does not consume
        // budget.
        if (track != null) track.add(now, out);

        if (blunted && cfg.feedbackEnabled) feedback(target, source, now, track, cfg);

        return out;
    }

    private static void feedback(LivingEntity target, DamageSource source, long now, @Nullable Track track,
            NightmareDamageCapConfig cfg) {
        if (!(target.level() instanceof ServerLevel level)) return;

        // Server-wide throttle: one cue per entity per cooldown window, however
        // hard the fight hammers the wall.
        Track t = track != null ? track : track(target.getId(), now);
        // Cooldown is at least one tick, so there is at most one cue per entity per tick.
        if (now - t.lastFx < Math.max(1, cfg.feedbackCooldownTicks)) return;
        t.lastFx = now;

        Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
        Vec3 from = source.getSourcePosition();
        Vec3 at = center;
        if (from != null) {
            Vec3 d = from.subtract(center);
            Vec3 flat = new Vec3(d.x, 0.0, d.z);
            // A source straight above or below gives no horizontal direction, so the cue stays at
            // the body center.
            if (flat.lengthSqr() > 1.0E-4) {
                at = center.add(flat.normalize().scale(target.getBbWidth() * 0.55));
            }
        }

        float pitch = 0.45f + level.random.nextFloat() * 0.1f;
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, target.getSoundSource(), 0.3f, pitch);
        float size = Mth.clamp(target.getBbHeight() * 0.45f, 0.4f, 2.5f);
        DamageCapFxPacket.send(level, new DamageCapFxPacket(at, size, level.random.nextLong()));
    }

    private static Track track(int id, long now) {
        Track t = TRACKS.get(id);
        if (t == null) {
            t = new Track();
            TRACKS.put(id, t);
        }
        // Every lookup refreshes touched, which purgeStale relies on.
        t.touched = now;
        return t;
    }

    /** Drops the ledger for an entity that left the level. */
    public static void forget(int entityId) {
        if (!TRACKS.isEmpty()) TRACKS.remove(entityId);
    }

    /** Drops ledgers untouched for more than {@link #STALE_TICKS}. */
    public static void purgeStale(long now) {
        if (TRACKS.isEmpty()) return;
        TRACKS.values().removeIf(t -> now - t.touched > STALE_TICKS);
    }

    public static void clear() {
        TRACKS.clear();
    }

    private static float universalFlat() {
        // Until the config spec is loaded, fall back to the default.
        if (NightmareMechanicConfig.SPEC.isLoaded()) {
            // A negative config value becomes 0, which disables the universal cap.
            return Math.max(0, NightmareMechanicConfig.INSTANCE.UNIVERSAL_DAMAGE_CAP.get());
        }
        return DEFAULT_UNIVERSAL_FLAT;
    }

    /** Cthulhu's configured inferior damage cap when set; otherwise {@link #DEFAULT_INFERIOR_CAP}. */
    private static float inferiorCap() {
        NightmareUltSkillConfig ult = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        // A missing config or a non-positive cap falls back to 1000.
        if (ult != null && ult.Cthulhu != null && ult.Cthulhu.inferiorDamageCap > 0.0) {
            return (float) ult.Cthulhu.inferiorDamageCap;
        }
        return DEFAULT_INFERIOR_CAP;
    }

    private static Map<EntityType<?>, Limits> overrides(NightmareDamageCapConfig cfg) {
        List<String> raw = cfg.entityOverrides;
        if (raw == parsedFrom) return overrides;
        Map<EntityType<?>, Limits> parsed = new HashMap<>();
        if (raw != null) for (String entry : raw) parse(entry, parsed);
        parsedFrom = raw;
        // A duplicate entry for the same type overwrites the earlier one.
        overrides = parsed.isEmpty() ? Map.of() : parsed;
        return overrides;
    }

    /** Parses <code>&lt;modid:entity&gt;=perHitFlat,perHitFraction,budgetPerSecond[,overflowMultiplier]</code>.
     *  A garbled line is logged and skipped. */
    private static void parse(String entry, Map<EntityType<?>, Limits> into) {
        if (entry == null) return;
        int eq = entry.indexOf('=');
        // Rejects both a missing '=' and an empty id before it.
        if (eq <= 0) {
            TRNightmare.LOGGER.warn("Ignoring damage cap override '{}': expected <modid:entity>=perHitFlat,fraction,budgetPerSecond[,overflow]", entry);
            return;
        }
        ResourceLocation id = ResourceLocation.tryParse(entry.substring(0, eq).trim());
        EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        if (type == null) {
            TRNightmare.LOGGER.warn("Ignoring damage cap override '{}': unknown entity", entry);
            return;
        }
        // Numbers beyond the fourth are ignored.
        String[] parts = entry.substring(eq + 1).split(",");
        if (parts.length < 3) {
            TRNightmare.LOGGER.warn("Ignoring damage cap override '{}': expected at least three numbers", entry);
            return;
        }
        try {
            float flat = Float.parseFloat(parts[0].trim());
            float fraction = Float.parseFloat(parts[1].trim());
            float budget = Float.parseFloat(parts[2].trim());
            // Negative values are clamped to 0, and a budget of 0 means no budget. NaN marks an
            // overflow left unset.
            float overflow = parts.length > 3 ? Float.parseFloat(parts[3].trim()) : Float.NaN;
            into.put(type, new Limits(Math.max(0f, flat), Math.max(0f, fraction),
                    Math.max(0f, budget), overflow));
        } catch (NumberFormatException e) {
            TRNightmare.LOGGER.warn("Ignoring damage cap override '{}': {}", entry, e.getMessage());
        }
    }
}
