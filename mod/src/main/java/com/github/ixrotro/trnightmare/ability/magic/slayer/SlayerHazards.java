package com.github.ixrotro.trnightmare.ability.magic.slayer;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSlayerArtsMagicConfig;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerElement;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Star Devil / Nuclear God ground effects: a lingering cast leaves a
 * hazard - {@code starburn} for Star Devil, {@code radiation} for Nuclear
 * God. Living entities standing on a hazard have the effect refreshed every
 * ten ticks; the owner and entities that are not its enemies are skipped.
 * <p>
 * Radiation weakens healing - applied as a {@link LivingHealEvent} cut while
 * the effect runs.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SlayerHazards {

    /**
     * Entries hold their ServerLevel and are only dropped on expiry or server stop; each tick
     * handler skips entries from another server's levels.
     */
    private static final List<Hazard> HAZARDS = new ArrayList<>();

    private static final class Hazard {
        final ServerLevel level;
        final Vec3 center;
        final double radius;
        final boolean radiation; // else starburn
        /**
         * Kept as a UUID and resolved on every refresh, so the owner may be absent; the owner's
         * own UUID is still skipped then.
         */
        @Nullable final UUID owner;
        /**
         * Not final: lingerAt extends it when a cast lands on a matching hazard.
         */
        long until;

        Hazard(ServerLevel level, Vec3 center, double radius, boolean radiation, @Nullable UUID owner, long until) {
            this.level = level;
            this.center = center;
            this.radius = radius;
            this.radiation = radiation;
            this.owner = owner;
            this.until = until;
        }
    }

    private SlayerHazards() {}

    private static NightmareSlayerArtsMagicConfig.Hazards cfg() {
        return SlayerArts.cfg().Hazards;
    }

    /** True when this element's casts linger as ground hazards. */
    public static boolean school(ArcaneSlayerElement element) {
        return element == ArcaneSlayerElement.STAR_DEVIL || element == ArcaneSlayerElement.NUCLEAR_GOD;
    }

    /** The hazard effect: radiation, or starburn otherwise. */
    public static Holder<MobEffect> effectFor(boolean radiation) {
        return radiation ? NightmareMobEffects.RADIATION : NightmareMobEffects.STARBURN;
    }

    public static void afflict(LivingEntity target, @Nullable LivingEntity source, boolean radiation, int ticks) {
        afflict(target, source, radiation, ticks, true);
    }

    /**
     * Applies or refreshes the hazard effect, clamped to the configured
     * {@code maxLevel}; with {@code stack} set, an existing exposure with more
     * than a second left rises one level.
     */
    public static void afflict(LivingEntity target, @Nullable LivingEntity source, boolean radiation, int ticks,
                               boolean stack) {
        // A zero or negative duration or a dead target gets nothing.
        if (ticks <= 0 || !target.isAlive()) return;
        Holder<MobEffect> effect = effectFor(radiation);
        MobEffectInstance current = target.getEffect(effect);
        // A fresh exposure starts at amplifier 0. The cap is maxLevel - 1: with maxLevel 3,
        // amplifier 1 with 40 ticks left and stack set rises to 2, and 2 stays 2. A maxLevel of 0
        // or less pins it at 0.
        int amp = current == null ? 0
                : Math.min(Math.max(0, cfg().maxLevel - 1),
                current.getAmplifier() + (stack && current.getDuration() > 20 ? 1 : 0));
        // The remaining duration is never shortened by a shorter refresh.
        int duration = Math.max(ticks, current == null ? 0 : current.getDuration());
        target.addEffect(new MobEffectInstance(effect, duration, amp, false, true, true), source);
    }

    /**
     * Ground-lingering hook: a cast of a hazard element leaves a hazard at
     * {@code center}. Landing on an existing hazard of the same kind refreshes
     * the timer instead of stacking discs.
     */
    public static void lingerAt(ServerLevel level, @Nullable LivingEntity owner, ArcaneSlayerElement element,
                                Vec3 center, double radius, int ticks) {
        if (!school(element) || ticks <= 0 || radius <= 0) return;
        boolean radiation = element == ArcaneSlayerElement.NUCLEAR_GOD;
        long until = level.getGameTime() + ticks;
        for (Hazard hazard : HAZARDS) {
            // Merge rule: same level and kind, centre within 1.5 blocks, and the old radius at
            // least 80% of the new. An old radius of 4 absorbs a new 5 (4 >= 4.0) but not a new 6
            // (4 < 4.8). The old centre, radius and owner stay.
            if (hazard.level == level && hazard.radiation == radiation
                    && hazard.center.distanceTo(center) < 1.5 && hazard.radius >= radius * 0.8) {
                hazard.until = Math.max(hazard.until, until);
                return;
            }
        }
        HAZARDS.add(new Hazard(level, center, radius, radiation,
                owner == null ? null : owner.getUUID(), until));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (HAZARDS.isEmpty()) return;
        Iterator<Hazard> it = HAZARDS.iterator();
        while (it.hasNext()) {
            Hazard hazard = it.next();
            if (hazard.level.getServer() != event.getServer()) continue;
            long now = hazard.level.getGameTime();
            // A hazard still acts on the tick equal to until and is removed on the next.
            if (now > hazard.until) {
                it.remove();
                continue;
            }
            // Keyed to level game time, so all hazards in a level refresh on the same ticks.
            if (now % 10L != 0L) continue; // refresh every ten ticks
            Entity ownerEntity = hazard.owner == null ? null : hazard.level.getEntity(hazard.owner);
            // With no living owner found, the enemy filter is skipped and everyone but the owner's
            // UUID is exposed.
            LivingEntity owner = ownerEntity instanceof LivingEntity living ? living : null;
            AABB box = new AABB(hazard.center, hazard.center).inflate(hazard.radius, 2.5, hazard.radius);
            List<LivingEntity> inside = hazard.level.getEntitiesOfClass(LivingEntity.class, box,
                    candidate -> candidate.isAlive() && !candidate.isSpectator());
            for (LivingEntity e : inside) {
                if (hazard.owner != null && hazard.owner.equals(e.getUUID())) continue;
                if (owner != null && !DragonSlayerKit.enemy(owner, e)) continue;
                double dx = e.getX() - hazard.center.x, dz = e.getZ() - hazard.center.z;
                // The box is square and 2.5 blocks tall each way; this trims it to a horizontal
                // circle. The refresh lasts at least 20 ticks, longer than the ten-tick gap, so
                // exposure stays unbroken.
                if (dx * dx + dz * dz > hazard.radius * hazard.radius) continue;
                // Ground exposure only refreshes, never ratchets.
                afflict(e, owner, hazard.radiation, Math.max(20, cfg().groundTicks), false);
            }
        }
    }

    /** Radiation's de-healing: incoming healing is cut by a flat per-level
     * fraction while the effect runs (read off the amplifier). */
    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) return;
        MobEffectInstance rad = entity.getEffect(NightmareMobEffects.RADIATION);
        if (rad == null) return;
        // The configured per-level cut is floored at 0, scaled by level and capped at 1. With
        // 0.25, amplifier 1 cuts healing by 0.5, so 10 becomes 5; amplifier 3 blocks healing
        // entirely.
        double cut = Math.min(1.0, Math.max(0.0, cfg().radiationHealCut) * (rad.getAmplifier() + 1));
        event.setAmount(event.getAmount() * (float) (1.0 - cut));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops hazards tied to the stopped server's levels.
        HAZARDS.clear();
    }
}
