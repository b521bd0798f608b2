package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.compat.SpacetimeDominationBypass;
import com.github.ixrotro.trnightmare.config.mechanic.NightmareTimeStopConfig;
import com.github.ixrotro.trnightmare.util.DigitalNatureHelper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side Timestop <em>immunity</em> rules and caches. Thresholds come
 * from {@link NightmareTimeStopConfig}.
 *
 * <h3>Entities that always move</h3>
 * The caster, entities that are digitally natured for Time Stop, the caster's
 * allies (when allies are exempt), and time-skill users (when the config
 * allows it) move past a Time pulse.
 *
 * <h3>Bosses</h3>
 * A boss is frozen for at most {@code bossMaxFreezeTicks} of continuous
 * coverage; after that it is treated as having broken free. The freeze clock
 * restarts once the boss has gone uncovered for more than
 * {@code bossFreezeCooldownTicks}.
 */
public final class TimestopImmunity {

    /** Recompute the has-time-skill check at most once per this many game ticks. */
    private static final int SKILL_CACHE_TICKS = 20;

    /**
     * Holds the cached result, valid through game tick until.
     */
    private record SkillCache(boolean value, long until) {}

    /** Per-entity boss-freeze accounting. */
    private static final class BossFreeze {
        /**
         * start is fixed at first coverage, while lastCovered moves forward on every check.
         */
        final long start;
        long lastCovered;

        BossFreeze(long start) {
            this.start = start;
            this.lastCovered = start;
        }
    }

    private static final Map<UUID, SkillCache> TIME_SKILL_CACHE = new ConcurrentHashMap<>();
    private static final Map<UUID, BossFreeze> BOSS_FREEZES = new ConcurrentHashMap<>();

    private TimestopImmunity() {}

    public static NightmareTimeStopConfig cfg() {
        return NightmareTimeStopConfig.get();
    }

    /**
     * Whether {@code entity} moves past a Time Stop cast by {@code casterId}.
     *
     * @param alliesExempt whether the caster's allies are exempt.
     */
    public static boolean isImmune(LivingEntity entity, UUID casterId, @Nullable LivingEntity caster,
                                   boolean alliesExempt) {
        // Order matters. The boss check is last because bossBrokeFree advances the boss's freeze
        // clock. Earlier exemptions short-circuit, so an exempt boss never starts a clock.
        if (entity.getUUID().equals(casterId)) return true;       // the caster always moves
        if (DigitalNatureHelper.isDigitallyNaturedForTimeStop(entity)) return true;
        // Ally exemption needs a resolved caster. With a null caster, allies are frozen like
        // anyone else.
        if (alliesExempt && caster != null && ExplosionBlasts.ally(caster, entity)) return true;
        if (cfg().timeSkillUsersMove && hasTimeSkill(entity)) return true;
        if (isBoss(entity) && bossBrokeFree(entity)) return true;
        return false;
    }

    public static boolean isBoss(LivingEntity entity) {
        return WoodMagic.isBoss(entity);
    }

    /**
     * Whether an entity has a time manipulation skill. The result is cached
     * per entity for {@link #SKILL_CACHE_TICKS} game ticks.
     */
    public static boolean hasTimeSkill(LivingEntity entity) {
        long now = entity.level().getGameTime();
        SkillCache cached = TIME_SKILL_CACHE.get(entity.getUUID());
        // A hit requires until to lie within [now, now + SKILL_CACHE_TICKS]. Stored at tick 100,
        // the entry serves ticks 100..120 and is recomputed at 121. An expiry too far ahead,
        // meaning game time went backwards, also forces a recompute.
        if (cached != null && cached.until >= now && cached.until - now <= SKILL_CACHE_TICKS) return cached.value;
        boolean value = SpacetimeDominationBypass.hasTimeManipulationSkill(entity);
        TIME_SKILL_CACHE.put(entity.getUUID(), new SkillCache(value, now + SKILL_CACHE_TICKS));
        return value;
    }

    /**
     * Resolves whether a boss has broken out of the freeze, advancing its
     * freeze accounting ({@code bossMaxFreezeTicks} max, resets after more than
     * {@code bossFreezeCooldownTicks} without coverage).
     */
    private static boolean bossBrokeFree(LivingEntity boss) {
        NightmareTimeStopConfig cfg = cfg();
        long now = boss.level().getGameTime();
        // Negative config values clamp to 0. A max of 0 means a boss breaks free on its first
        // check.
        int max = Math.max(0, cfg.bossMaxFreezeTicks);
        int cooldown = Math.max(0, cfg.bossFreezeCooldownTicks);

        BossFreeze freeze = BOSS_FREEZES.get(boss.getUUID());
        // The clock restarts when there is no record, when game time went backwards, or when the
        // gap exceeds the cooldown. With cooldown 100 and lastCovered 500, a check at 601 starts
        // fresh at 601, while one at 600 continues.
        if (freeze == null || now < freeze.lastCovered || now - freeze.lastCovered > cooldown) {
            freeze = new BossFreeze(now);
            BOSS_FREEZES.put(boss.getUUID(), freeze);
        }
        // Every call counts as coverage at the current tick.
        freeze.lastCovered = now;
        // With max 200 and start 1000, the boss stays frozen through tick 1199 and breaks free
        // from 1200 on.
        return (now - freeze.start) >= max;
    }

    /**
     * Drops stale entries as of {@code gameTime} so the maps don't grow
     * forever; entries recorded after {@code gameTime} are dropped too.
     */
    static void cleanup(long gameTime) {
        // Boss entries are kept SKILL_CACHE_TICKS past the cooldown. An entry older than the
        // cooldown is rebuilt on its next check anyway, so dropping it changes no outcome.
        int cooldown = Math.max(0, cfg().bossFreezeCooldownTicks);
        BOSS_FREEZES.values().removeIf(f ->
                (gameTime - f.lastCovered) > (long) cooldown + SKILL_CACHE_TICKS || gameTime < f.lastCovered);
        // These are the same bounds as the hit test in hasTimeSkill, so every removed entry would
        // have been recomputed anyway.
        TIME_SKILL_CACHE.values().removeIf(c -> c.until < gameTime || c.until - gameTime > SKILL_CACHE_TICKS);
    }

    /** Clears all caches. */
    static void clear() {
        TIME_SKILL_CACHE.clear();
        BOSS_FREEZES.clear();
    }
}
