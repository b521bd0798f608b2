/*
 * Runs at most one damaging rain per caster, held in a map keyed by the caster's UUID and advanced
 * by a server-tick handler that also drives this class's own tick clock. start registers a rain
 * and sends its start effect to clients, while stop and setWeight end or retune it. Each tick the
 * handler expires rains, drops any whose caster died, was removed or changed level, bills magicule
 * upkeep every 20 ticks of a rain's age, and pulses damage every pulseTicks. Weight scales upkeep,
 * damage and sound together, and the map and clock are reset when the server stops.
 */
package com.github.ixrotro.trnightmare.ability.magic.grimoire;

import com.github.ixrotro.trnightmare.ability.magic.greattomb.GreatTomb;
import com.github.ixrotro.trnightmare.ability.magic.misc.MiscSpellTargets;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareGrimoireMagicConfig;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Violent Rain: one rain per caster that pulses damage on enemies in a column around the caster
 * and costs magicule upkeep every second, scaled by its weight.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class GrimoireRains {

    /**
     * Keyed by caster UUID, so a second rain for the same caster can only replace the first.
     */
    private static final Map<UUID, Rain> RAINS = new HashMap<>();

    /** Server-tick counter used for rain expiry and timing. */
    private static long clock;

    private static final class Rain {
        final ServerLevel level;
        final LivingEntity caster;
        final DamageSource source;
        final long until;
        final int duration;
        int weight;
        final long seed;

        Rain(ServerLevel level, LivingEntity caster, DamageSource source, int duration, int weight, long seed) {
            this.level = level;
            this.caster = caster;
            this.source = source;
            // The start tick is the clock at construction, so the handler can later recover the
            // age as duration minus the ticks left.
            this.until = clock + duration;
            this.duration = duration;
            this.weight = weight;
            this.seed = seed;
        }
    }

    private GrimoireRains() {
    }

    private static NightmareGrimoireMagicConfig.ViolentRain cfg() {
        return NightmareGrimoireMagicConfig.get().ViolentRain;
    }

    public static boolean active(LivingEntity caster) {
        return RAINS.containsKey(caster.getUUID());
    }

    /**
     * Casts, or recasts, the rain. A recast doesn't stack: the old rain is ended and replaced
     * with a new one of the given weight and a fresh duration.
     */
    public static void start(ServerLevel level, LivingEntity caster, DamageSource source, int weight) {
        NightmareGrimoireMagicConfig.ViolentRain c = cfg();
        // The old rain is removed and its end effect sent before the new one is stored, so the old
        // rain's end effect goes out ahead of the new rain's start effect.
        Rain old = RAINS.remove(caster.getUUID());
        if (old != null) {
            sendEnd(old);
        }
        // Duration is clamped to at least 1 tick; with 1, until is the next clock value, so the
        // very next tick removes the rain before it can pulse. The seed is kept on the rain so
        // every resend for it carries the same value.
        Rain rain = new Rain(level, caster, source, Math.max(1, c.durationTicks), weight,
                caster.getRandom().nextLong());
        RAINS.put(caster.getUUID(), rain);
        send(rain);
    }

    public static void stop(LivingEntity caster) {
        Rain rain = RAINS.remove(caster.getUUID());
        if (rain != null) {
            sendEnd(rain);
            // The sound plays only when a rain was actually running.
            caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    SoundEvents.WEATHER_RAIN_ABOVE, SoundSource.PLAYERS, 1f, 1.6f);
        }
    }

    /**
     * Sets the weight of a running rain and resends it to clients when it changed.
     */
    public static void setWeight(LivingEntity caster, int weight) {
        Rain rain = RAINS.get(caster.getUUID());
        // An unchanged weight resends nothing, so calling this repeatedly with the same value has
        // no effect.
        if (rain != null && rain.weight != weight) {
            rain.weight = weight;
            send(rain);
        }
    }

    private static void send(Rain rain) {
        Vec3 at = rain.caster.position();
        // Sends the rain's full duration, not the ticks left, together with its weight, the radius
        // in the x component and the rain's fixed seed.
        Grimoire.fx(rain.level, at, 33, rain.caster.getId(), rain.caster.getId(),
                at, new Vec3(cfg().radius, 0, 0), rain.duration, rain.weight, rain.seed);
    }

    private static void sendEnd(Rain rain) {
        Vec3 at = rain.caster.position();
        Grimoire.fx(rain.level, at, 34, rain.caster.getId(), rain.caster.getId(), at, at, 0, 0f, rain.seed);
    }

    /**
     * Bills one second of magicule upkeep. Players with infinite materials pay nothing. Returns
     * false when the caster can't cover the cost.
     */
    private static boolean upkeep(Rain rain, NightmareGrimoireMagicConfig.ViolentRain c) {
        if (rain.caster instanceof Player player && player.hasInfiniteMaterials()) {
            return true;
        }
        // Cost is per second: e.g. upkeepPerWeight 5 at weight 3 bills 15 magicule, and a zero or
        // negative product makes the rain free.
        double cost = c.upkeepPerWeight * rain.weight;
        if (cost <= 0) {
            return true;
        }
        // The check comes before the drain, so a caster who is short by any amount pays nothing,
        // and the caller ends the rain.
        if (TensuraStorages.getExistenceFrom(rain.caster).getMagicule() < cost) {
            if (rain.caster instanceof Player player) {
                // The true flag shows the message on the action bar rather than in chat.
                player.displayClientMessage(Component.translatable("trnightmare.magic.violent_rain.exhausted")
                        .withStyle(ChatFormatting.RED), true);
            }
            return false;
        }
        EnergyHelper.drainEnergy(rain.caster, null, cost, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
        return true;
    }

    private static void pulse(Rain rain, NightmareGrimoireMagicConfig.ViolentRain c) {
        // Targets are searched around a point one block above the caster's feet, but the column
        // filter below measures from the feet.
        Vec3 center = rain.caster.position().add(0, 1, 0);
        // e.g. damagePerWeight 2.5 at weight 4 gives 10 damage per pulse to each target.
        float damage = (float) (c.damagePerWeight * rain.weight);
        for (LivingEntity victim : MiscSpellTargets.enemiesNear(rain.level, rain.caster, center, c.radius, false)) {
            // Skip targets outside the column's vertical bounds.
            if (victim.getY() < rain.caster.getY() - c.depth || victim.getY() > rain.caster.getY() + c.height) {
                continue;
            }
            GreatTomb.strike(victim, rain.source, damage);
        }
        // Rain sound on roughly one pulse in three.
        if (rain.caster.getRandom().nextInt(3) == 0) {
            // Volume and pitch rise with weight: weight 2 gives volume 1.0 and pitch 1.0.
            rain.level.playSound(null, rain.caster.getX(), rain.caster.getY(), rain.caster.getZ(),
                    SoundEvents.WEATHER_RAIN, SoundSource.PLAYERS, 0.5f + 0.25f * rain.weight, 0.8f + 0.1f * rain.weight);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The clock advances even when no rain exists, so until values stay comparable across
        // casts.
        clock++;
        if (RAINS.isEmpty()) {
            return;
        }
        NightmareGrimoireMagicConfig.ViolentRain c = cfg();
        Iterator<Rain> it = RAINS.values().iterator();
        while (it.hasNext()) {
            Rain rain = it.next();
            LivingEntity caster = rain.caster;
            // Expiry is checked first, so an expired rain is removed without an end effect even if
            // its caster also died; the start effect already carried the duration.
            if (clock >= rain.until) {
                it.remove();
                // duration ran out: no end effect is sent
                continue;
            }
            if (!caster.isAlive() || caster.isRemoved() || caster.level() != rain.level) {
                sendEnd(rain);   // caster gone or in another level
                it.remove();
                continue;
            }
            // e.g. a rain created at clock 50 with duration 100 has until 150, so at clock 70 its
            // age is 100 - 80 = 20 and upkeep is billed. The first tick after the start has age 1,
            // so the first bill comes 20 ticks in.
            long age = rain.duration - (rain.until - clock);
            // Upkeep runs before the pulse, so a rain that fails to pay ends without pulsing that
            // tick.
            if (age % 20 == 0 && !upkeep(rain, c)) {
                sendEnd(rain);
                it.remove();
                continue;
            }
            // With pulseTicks 10, pulses land at ages 10, 20, 30 and so on; the clamp keeps a zero
            // or negative setting from dividing by zero.
            if (age % Math.max(1, c.pulseTicks) == 0) {
                pulse(rain, c);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static state outlives a server in the same process, so it is cleared here before another
        // world starts.
        RAINS.clear();
        clock = 0;
    }
}
