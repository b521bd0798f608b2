package com.github.ixrotro.trnightmare.ability.skill.ultimate.herritt;

import com.github.ixrotro.trnightmare.ability.skill.unique.invasion.InvasionPassives;
import com.github.ixrotro.trnightmare.ability.skill.unique.invasion.InvasionTier;
import com.github.ixrotro.trnightmare.config.ability.skill.HerrittLordConfig;
import com.github.ixrotro.trnightmare.network.play2client.HerrittLordFxPacket;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

/**
 * Herritt, Lord of the Mind — shared invasion tier, effect immunity set and ward effect.
 */
public final class HerrittLordPowers {

    /** Per-entity ward cadence: last game time the ward effect was sent. */
    private static final Map<UUID, Long> LAST_WARD = new ConcurrentHashMap<>();

    private HerrittLordPowers() {
    }

    /** Herritt's invasion tier, built from the mind authority config. */
    public static InvasionTier tier() {
        HerrittLordConfig.MindAuthoritySettings cfg = HerrittLordConfig.get().mindAuthority;
        // Every field is clamped: forceChance to 0–1, duration to at least 0.1. The last field is
        // 0 here; the doll army builds its own tier with its own seconds.
        return new InvasionTier(Math.max(0.0, cfg.epRatioMultiplier),
                Math.max(0.0, Math.min(1.0, cfg.forceChance)),
                Math.max(0.1, cfg.durationMultiplier),
                Math.max(0, cfg.amplifierBonus),
                Math.max(0.0, cfg.cooldownMultiplier),
                Math.max(0.0, cfg.lostMemoryRangeMultiplier),
                Math.max(0.0, cfg.herrittLifetimeMultiplier),
                0);
    }

    /** Herritt's immunity set: the configured effect ids. */
    public static List<String> authority() {
        // Returns the configured list itself.
        return HerrittLordConfig.get().mindAuthority.immuneEffects;
    }

    /** Whether the effect matches {@link #authority()}. */
    public static boolean immune(Holder<MobEffect> effect) {
        return InvasionPassives.immune(effect, authority());
    }

    /** Sends the ward effect at most once per second per entity. */
    public static void ward(LivingEntity entity) {
        // The cadence is tracked only on the server.
        if (entity.level().isClientSide()) {
            return;
        }
        long now = entity.level().getGameTime();
        Long last = LAST_WARD.get(entity.getUUID());
        // 20 ticks apart: a ward sent at game time 100 blocks the next until 120.
        if (last != null && now - last < 20L) {
            return;
        }
        LAST_WARD.put(entity.getUUID(), now);
        HerrittLordFxPacket.send(entity, 6, 18, entity.getBbWidth(), 1.0f);
    }

    public static void forget(UUID player) {
        // Also clears the player's nightmare state.
        LAST_WARD.remove(player);
        HerrittNightmare.forget(player);
    }

    public static void clear() {
        LAST_WARD.clear();
        HerrittNightmare.clear();
        // Puppets stay puppets here; callers release them first if that is needed.
        HerrittDolls.clear(); // drops the tracking only; puppets are not released here
    }
}
