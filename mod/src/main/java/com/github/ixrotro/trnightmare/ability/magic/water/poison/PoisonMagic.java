/*
 * Keeps in-memory, server-side lists of timed poison casts and steps them once per server tick
 * through tickAll. The start and launch methods only queue a record stamped with the level's game
 * time. Each tick pass later reads the current config, gathers enemies in a padded box and narrows
 * them with an exact shape test. Damage goes through hurt, which routes by damage type, with
 * poison, corrosion, knockback and effect packets added on top. Venom and hearing state are keyed
 * by entity UUID and outlive single casts: onDeath spreads a running venom, and listen must keep
 * being called so that heard can see a listener's marks. All collections are static and shared, so
 * each pass skips entries whose level belongs to a different server.
 */
package com.github.ixrotro.trnightmare.ability.magic.water.poison;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.ability.magic.earth.steel.SteelMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmarePoisonMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.PoisonMagicFxPacket;
import com.github.ixrotro.trnightmare.registry.magic.PoisonMagics;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side state and tick logic for the Poison chain: roar, twin fang, wing, darts, fields, venom, the Fang Storm
 * and the hearing listener.
 */

public final class PoisonMagic {
    // ------------------------------------------------------------------------------------------------- Constants

    public static final int FIELD_SCALE = 0;
    /**
     * Field kinds are compared in insideField and tickFields; any kind other than FIELD_ACID gets
     * a 3-block column above the centre, while acid gets 14.
     */
    public static final int FIELD_MIASMA = 1;
    /**
     * tickFields handles acid in its default branch, so an unrecognised kind is also treated as
     * acid rain there.
     */
    public static final int FIELD_ACID = 2;

    /** Ticks a hearing mark lasts on a Mob that looks about to attack. */
    public static final int MARK_TICKS = 10;

    // ------------------------------------------------------------------------------------------------- Active casts

    private static final List<Roar> ROARS = new ArrayList<>();

    /** Let go: stop the caster's roar started by {@code skill}. */
    public static void stopRoar(LivingEntity caster, ManasSkill skill) {
        // A roar here does not record its skill, so every roar of the caster stops.
        ROARS.removeIf(roar -> roar.caster() == caster);
    }
    /**
     * Fangs are queued strikes, each due at its own game time; a caster may have several in
     * flight, since startFang never clears older ones.
     */
    private static final List<Fang> FANGS = new ArrayList<>();
    private static final List<Wing> WINGS = new ArrayList<>();
    /**
     * Darts are not replaced per caster, so several needles from one caster can land
     * independently.
     */
    private static final List<Dart> DARTS = new ArrayList<>();
    private static final List<Field> FIELDS = new ArrayList<>();
    /**
     * Keyed by the target's UUID, so a second application replaces the first instead of stacking
     * two venoms on one entity.
     */
    private static final Map<UUID, Venom> VENOMS = new HashMap<>();

    /**
     * Keyed by the listener's UUID; an entry is created by listen and dropped by stopListening or
     * by tickHearings once the listener goes idle.
     */
    private static final Map<UUID, Hearing> HEARINGS = new HashMap<>();

    /**
     * At most one storm per caster, enforced by startStorm.
     */
    private static final List<Storm> STORMS = new ArrayList<>();

    // ------------------------------------------------------------------------------------------------- Guards

    /** Set while a venom tick deals its damage, so damage handlers can tell that hit apart. */
    private static boolean venomTicking;

    /**
     * Only static members are used, so instances are never created.
     */
    private PoisonMagic() {
    }

    // ---------------------------------------------------------------------------------------------- Fang Storm

    /** A live Fang Storm centred on the striker's caster. */
    private static final class Storm {
        final ServerLevel level;
        final DragonSlayerKit.Striker striker;
        final DamageSource venom;
        /**
         * Game time the storm began; its age drives the radius growth, the pulse schedule and
         * expiry.
         */
        final long start;

        /** Damage dealt so far, per entity id, so the total never exceeds {@code totalDamage}. */
        final Map<Integer, Float> dealt = new HashMap<>();

        Storm(ServerLevel level, DragonSlayerKit.Striker striker, DamageSource venom, long start) {
            this.level = level;
            this.striker = striker;
            this.venom = venom;
            this.start = start;
        }
    }

    /**
     * Delegates to DragonSlayerKit.toggled with the Poison Dragon Force skill holder.
     */
    public static boolean forced(LivingEntity entity) {
        return DragonSlayerKit.toggled(entity, PoisonMagics.POISON_DRAGON_FORCE);
    }

    /** Whether a venom tick is dealing its damage right now. */
    public static boolean venomTicking() {
        // Read by damage handlers while tickVenoms is inside its hurt call; false at every other
        // time.
        return venomTicking;
    }

    /** Start — or restart — a Fang Storm for {@code striker}. One storm per caster. */
    public static void startStorm(ServerLevel level, DragonSlayerKit.Striker striker, DamageSource venom) {
        // Removing by caster identity first means a restart resets the start time and the
        // per-target damage totals.
        STORMS.removeIf(storm -> storm.striker.caster() == striker.caster());
        STORMS.add(new Storm(level, striker, venom, level.getGameTime()));
    }

    /** The storm's ground reach at [age] ticks: starts at 1.5 and grows to the config radius. */
    private static double stormRadius(NightmarePoisonMagicConfig.FangStorm cfg, long age) {
        // reach is 60% of the duration, with a floor of 1. Example: durationTicks 100, pulseTicks
        // 10, radius 6 gives reach 60; at age 0, k = 10/60 and the radius is 1.5 + 4.5 × 0.167 ≈
        // 2.25; from age 50 on, k is clamped to 1 and the radius is 6.
        double reach = Math.max(1.0, Math.max(1, cfg.durationTicks) * 0.6);
        // Adding one pulse means even the first pulse at age 0 already reaches past 1.5.
        double k = Math.min(1.0, (age + Math.max(1, cfg.pulseTicks)) / reach);
        return 1.5 + (cfg.radius - 1.5) * k;
    }

    /** Walk every live storm one tick: sweep a growing ring across the ground, strike once per pulse. */
    private static void tickStorms(MinecraftServer server) {
        if (STORMS.isEmpty()) {
            return;
        }
        NightmarePoisonMagicConfig.FangStorm cfg = cfg().FangStorm;
        int duration = Math.max(1, cfg.durationTicks);
        int pulse = Math.max(1, cfg.pulseTicks);
        // Counts the pulses that strike at full radius. With the example above, the pulses at ages
        // 0, 10, …, 90 reach full size from age 50, giving 5 full pulses.
        int full = 0;
        for (long a = 0; a < duration; a += pulse) {
            if (stormRadius(cfg, a) >= cfg.radius) {
                full++;
            }
        }
        // Damage per pulse is the total spread over the full-radius pulses, so a target standing
        // in the outer ring gets the whole total. Example: totalDamage 40 over 5 full pulses gives
        // 8 per pulse. If no pulse reaches full radius, the divisor is 1.
        float per = cfg.totalDamage / Math.max(1, full);

        Iterator<Storm> it = STORMS.iterator();
        while (it.hasNext()) {
            Storm storm = it.next();
            // Storms of another server are left in place for that server's own pass rather than
            // removed.
            if (storm.level.getServer() != server) {
                continue;
            }
            LivingEntity caster = storm.striker.caster();
            long age = storm.level.getGameTime() - storm.start;
            // A storm ends when its caster dies, changes level, or reaches the configured
            // duration.
            if (!caster.isAlive() || caster.level() != storm.level || age >= duration) {
                it.remove();
                continue;
            }

            Vec3 center = caster.position();
            // Ambient wind sound every 6 ticks, with pitch rising as the storm ages.
            if (age % 6 == 0) {
                storm.level.playSound(null, center.x, center.y, center.z,
                        SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.PLAYERS,
                        1.2F, 0.5F + age * 0.01F);
            }
            // Damage and effects happen only on pulse ticks, ages 0, pulse, 2 × pulse, and so on.
            if (age % pulse != 0) {
                continue;
            }

            double radius = stormRadius(cfg, age);
            // The box is padded by 2 blocks on each axis so that wide targets whose feet lie just
            // outside are still gathered; the exact tests below decide.
            AABB box = new AABB(center, center).inflate(radius + 2.0, cfg.height + 2.0, radius + 2.0);
            for (LivingEntity target : storm.level.getEntitiesOfClass(LivingEntity.class, box,
                    entity -> enemy(caster, entity))) {
                Vec3 rel = target.position().subtract(center);
                // A target is kept if its vertical extent overlaps the band from centre minus
                // height to centre plus height.
                if (rel.y > cfg.height || rel.y + target.getBbHeight() < -cfg.height) {
                    continue;
                }
                double dist = Math.sqrt(rel.x * rel.x + rel.z * rel.z);
                // Horizontal distance is measured from the target's feet, and half its width is
                // allowed, so large mobs are caught at the rim.
                if (dist > radius + target.getBbWidth() * 0.5) {
                    continue;
                }
                // Tracked per entity id; a target near the centre is hit from the first pulse on,
                // and this cap stops it at totalDamage. Example: 8 per pulse against a total of 40
                // stops after the fifth hit.
                float done = storm.dealt.getOrDefault(target.getId(), 0f);
                float amount = Math.min(per, cfg.totalDamage - done);
                if (amount > 0) {
                    storm.dealt.put(target.getId(), done + amount);
                    // The striker does the damage for the pulse; once a target has taken its full
                    // total, it still gets the effects and the push below.
                    storm.striker.pulse(target, amount);
                }
                // A target killed by the pulse gets no effects or push.
                if (!target.isAlive()) {
                    continue;
                }
                poison(target, caster);
                corrode(target, caster);
                applyVenom(target, caster, storm.venom);

                // Swirl around the caster.
                Vec3 swirl = dist < 0.6 ? SteelMagic.flatForward(caster)
                        : new Vec3(rel.x - rel.z * 1.5, 0.0, rel.z + rel.x * 1.5);
                // The swirl is the offset plus 1.5 times its perpendicular (-z, x). For example,
                // an offset of (2, 0) gives (2, 3), so targets are thrown mostly around the ring
                // with some outward drift. Inside 0.6 blocks the offset has no usable direction,
                // so the caster's flat forward is used instead.
                DragonSlayerKit.push(target, swirl, cfg.knockback);

                // Roughly one target in three gets an impact effect each pulse; the seed mixes the
                // entity id and the age.
                if (storm.level.random.nextInt(3) == 0) {
                    impact(storm.level, target.getBoundingBox().getCenter(), 0.8F, 0,
                            target.getId() * 29L + age);
                }
            }

            // One sweep sound per pulse, played even when no target was struck.
            storm.level.playSound(null, center.x, center.y, center.z,
                    SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS,
                    1.3F, 0.6F + age * 0.012F);
        }
    }

    // ------------------------------------------------------------------------------------------------- Config

    private static NightmarePoisonMagicConfig cfg() {
        // Read fresh by every tick pass, so config changes take effect on casts already running.
        return NightmarePoisonMagicConfig.get();
    }

    // ------------------------------------------------------------------------------------------------- State records

    private record Roar(ServerLevel level, LivingEntity caster, DamageSource source, long start, float damage) {

    }

    /**
     * at is the game time the swing is due; index is 0 or 1 and selects the hand, the sound pitch
     * and the effect variant in swipe.
     */
    private record Fang(ServerLevel level, LivingEntity caster, DamageSource source, long at, float damage,
            int index) {
    }

    /** An in-flight needle. {@code end} is where it lands if {@code target} is gone. */
    private record Dart(ServerLevel level, LivingEntity caster, DamageSource source,
                        @Nullable LivingEntity target, long lands, float damage, Vec3 end) {
        @Nullable
        public LivingEntity target() {
            return target;
        }
    }

    /**
     * kind is one of the FIELD_ constants; until is the game time at which tickFields drops the
     * field.
     */
    private record Field(ServerLevel level, LivingEntity caster, DamageSource source, int kind, Vec3 center,
            double radius, long until) {
    }

    /**
     * base is the starting sweep angle set by startWing; wingAngle adds the rotation to it.
     */
    private static final class Wing {
        final ServerLevel level;
        final LivingEntity caster;
        final DamageSource source;
        final long start;
        final float damage;
        final double base;

        /** Hits dealt per entity id, capped by {@code maxHitsPerTarget}. */
        final Map<Integer, Integer> hits = new HashMap<>();

        Wing(ServerLevel level, LivingEntity caster, DamageSource source, long start, float damage, double base) {
            this.level = level;
            this.caster = caster;
            this.source = source;
            this.start = start;
            this.damage = damage;
            this.base = base;
        }
    }

    /** Venom on an entity; slain, it leaps to its neighbours. Timed by game time, not strikes landed. */
    private static final class Venom {
        /**
         * The caster and source are kept so that onDeath can pass the same venom on to the next
         * targets.
         */
        final LivingEntity target;
        final LivingEntity caster;
        final DamageSource source;

        /** Game time it was applied. */
        final long start;

        /** Game time it stops biting. */
        final long until;

        Venom(LivingEntity target, LivingEntity caster, DamageSource source, long start, long until) {
            this.target = target;
            this.caster = caster;
            this.source = source;
            this.start = start;
            this.until = until;
        }
    }

    /** One listener's heard marks: attacker id to expiry tick. */
    private static final class Hearing {
        /**
         * Marks map a Mob's entity id to the last game time the mark counts.
         */
        final LivingEntity listener;
        final Map<Integer, Long> marks = new HashMap<>();

        /** Game time the listener last ticked, so {@link #tickHearings} can drop an idle listener. */
        long seen;

        Hearing(LivingEntity listener) {
            this.listener = listener;
        }
    }

    // ------------------------------------------------------------------------------------------------- Gating

    /** Whether [entity] has the skill in [holder] with a non-negative mastery. */
    public static boolean learned(LivingEntity entity, DeferredHolder<ManasSkill, ? extends ManasSkill> holder) {
        // An unbound holder means the skill is not registered, which reads as not learned.
        if (!holder.isBound()) {
            return false;
        }
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(entity).getSkill(holder.get()).orElse(null);
        // An absent skill instance gives false; any mastery of zero or more counts as learned.
        return instance != null && instance.getMastery() >= 0.0;
    }

    /** Whether [entity] holds the toggled Hearing Magic skill. */
    public static boolean listening(LivingEntity entity) {
        // Same unbound guard as learned; an absent skill gives false, and otherwise the toggle
        // state decides.
        if (!PoisonMagics.HEARING_MAGIC.isBound()) {
            return false;
        }
        return SkillAPI.getSkillsFrom(entity).getSkill(PoisonMagics.HEARING_MAGIC.get())
                .map(ManasSkillInstance::isToggled).orElse(false);
    }

    /** A hostile pairing for AoE, as the Steel kit decides it. */
    public static boolean enemy(LivingEntity caster, LivingEntity other) {
        return SteelMagic.enemy(caster, other);
    }

    /**
     * Deal poison damage: poisonous-breath and corrosion sources go through {@link ExplosionBlasts#hurt}, anything
     * else is split through {@link SplitMagicDamage}.
     */
    public static boolean hurt(LivingEntity target, DamageSource source, float damage) {
        // Poisonous-breath and corrosion sources take the ExplosionBlasts path; every other source
        // is split with its flag set to true.
        if (source.is(TensuraDamageTypes.POISONOUS_BREATH) || source.is(TensuraDamageTypes.CORROSION)) {
            return ExplosionBlasts.hurt(target, source, damage);
        }
        return SplitMagicDamage.hurt(target, source, damage, true);
    }

    // ------------------------------------------------------------------------------------------------- FX / SFX

    public static void fx(ServerLevel level, Vec3 at, PoisonMagicFxPacket packet) {
        // All poison visuals go out through this single helper, keyed by the packet's kind number.
        PoisonMagicFxPacket.send(level, at, packet);
    }

    public static void impact(ServerLevel level, Vec3 at, float size, int variant, long seed) {
        // Builds a kind-7 packet with no source or target entity (-1) and the same point as both
        // ends.
        fx(level, at, new PoisonMagicFxPacket(7, -1, -1, at, at, variant, size, seed));
    }

    public static SoundEvent sizzle() {
        // Looked up from the registry on each call rather than cached.
        return TensuraSoundEvents.ACID_SIZZLE.get();
    }

    public static SoundEvent breath() {
        return TensuraSoundEvents.BREATH_POISON.get();
    }

    // ------------------------------------------------------------------------------------------------- Apply

    /**
     * Stack Poison. The amplifier climbs a level each hit up to {@code maxPoisonAmplifier}; the duration only ever
     * extends, recomputed from the running effect.
     */
    public static void poison(LivingEntity target, @Nullable LivingEntity caster) {
        NightmarePoisonMagicConfig.Toxins t = cfg().Toxins;
        // Example: with poisonSeconds 5 and maxPoisonAmplifier 2, a first hit gives amplifier 0
        // for 100 ticks. A second hit while 60 ticks remain gives amplifier 1 for 100 ticks. A hit
        // while 200 ticks remain keeps 200 ticks and climbs at most to 2.
        int ticks = Math.max(1, t.poisonSeconds) * 20;
        MobEffectInstance current = target.getEffect(MobEffects.POISON);
        int amp = current == null
                ? 0
                : Math.min(Math.max(0, t.maxPoisonAmplifier), current.getAmplifier() + 1);
        int duration = current == null ? ticks : Math.max(ticks, current.getDuration());
        // The caster is passed as the effect source, and the effect is non-ambient with visible
        // particles and icon.
        target.addEffect(new MobEffectInstance(MobEffects.POISON, duration, amp, false, true, true), caster);
    }

    /** Apply Tensura corrosion for the configured time; nothing when {@code corrosionSeconds} is not positive. */
    public static void corrode(LivingEntity target, @Nullable LivingEntity caster) {
        NightmarePoisonMagicConfig.Toxins t = cfg().Toxins;
        // The corrosion amplifier is floored at 0, and each call sets a fresh duration instead of
        // extending the running one.
        if (t.corrosionSeconds <= 0) {
            return;
        }
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CORROSION),
                t.corrosionSeconds * 20, Math.max(0, t.corrosionAmplifier), false, true, true), caster);
    }

    // ------------------------------------------------------------------------------------------------- Spawn

    public static void startRoar(ServerLevel level, LivingEntity caster, DamageSource source, float damage) {
        // One roar per caster: a new cast replaces the old one and restarts its pulse schedule.
        ROARS.removeIf(roar -> roar.caster() == caster);
        ROARS.add(new Roar(level, caster, source, level.getGameTime(), damage));
    }

    public static void startFang(ServerLevel level, LivingEntity caster, DamageSource source, float damage) {
        // Queued, not launched: the two swings land a gap apart, alternating sides.
        long now = level.getGameTime();
        // The first swing is due at once and fires on the next tickFangs pass; the second is due
        // swipeGapTicks later, floored at 1. Example: now 1000 with a gap of 6 gives 1000 and
        // 1006.
        FANGS.add(new Fang(level, caster, source, now, damage, 0));
        FANGS.add(new Fang(level, caster, source, now + Math.max(1, cfg().PoisonDragonTwinFang.swipeGapTicks),
                damage, 1));
    }

    public static void startWing(ServerLevel level, LivingEntity caster, DamageSource source, float damage) {
        // One wing per caster, so recasting also resets the per-target hit counts.
        WINGS.removeIf(wing -> wing.caster == caster);
        // Yaw turned into an atan2(z, x) angle, so the sweep starts in front of the caster.
        double base = caster.getYRot() * (float) (Math.PI / 180.0) + (float) (Math.PI / 2.0);
        WINGS.add(new Wing(level, caster, source, level.getGameTime(), damage, base));
    }

    public static void launchDart(ServerLevel level, LivingEntity caster, DamageSource source,
                                  @Nullable LivingEntity target, int flight, float damage, Vec3 end) {
        // A flight of zero or less still lands one tick later at the earliest.
        DARTS.add(new Dart(level, caster, source, target, level.getGameTime() + Math.max(1, flight), damage, end));
    }

    public static void startField(ServerLevel level, LivingEntity caster, DamageSource source, int kind,
                                  Vec3 center, double radius, int ticks) {
        // The duration is not floored, so a non-positive ticks makes the field expire on its first
        // pass without striking.
        FIELDS.add(new Field(level, caster, source, kind, center, radius, level.getGameTime() + ticks));
    }

    // ------------------------------------------------------------------------------------------------- Twin Fang

    /** Apply — or re-apply, restarting the clock — the venom on [target]. */
    public static void applyVenom(LivingEntity target, LivingEntity caster, DamageSource source) {
        // Uses the target's own level time, so start and until line up with tickVenoms, which
        // reads the same clock.
        long now = target.level().getGameTime();
        int ticks = Math.max(1, cfg().PoisonDragonTwinFang.venomSeconds) * 20;
        // Replacing the entry also moves start, which restarts the 20-tick bite schedule in
        // tickVenoms.
        VENOMS.put(target.getUUID(), new Venom(target, caster, source, now, now + ticks));
    }

    /**
     * A venomed entity died — take its venom with it and, while the venom was still running, spread it to enemies
     * within {@code jumpRadius}.
     */
    public static void onDeath(LivingEntity victim) {
        // The entry is always removed on death; it spreads only if the victim was on a server
        // level and the venom had not yet expired.
        Venom venom = VENOMS.remove(victim.getUUID());
        if (venom == null || !(victim.level() instanceof ServerLevel level)
                || level.getGameTime() >= venom.until) {
            return;
        }
        double radius = cfg().PoisonDragonTwinFang.jumpRadius;
        // A jump radius of zero or less turns spreading off.
        if (radius <= 0.0) {
            return;
        }

        // Both the search and the jump line run from the victim's centre.
        Vec3 from = victim.getBoundingBox().getCenter();
        // The box is padded by 1 block; the exact check below uses centre-to-centre distance plus
        // half the target's width.
        AABB box = new AABB(from, from).inflate(radius + 1.0);
        boolean jumped = false;
        // Every enemy in reach gets a fresh venom with the dead victim's caster and source, so a
        // chain can continue if those targets die while it runs.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                entity -> entity != victim && enemy(venom.caster, entity))) {
            Vec3 to = target.getBoundingBox().getCenter();
            if (to.distanceTo(from) > radius + target.getBbWidth() * 0.5) {
                continue;
            }
            applyVenom(target, venom.caster, venom.source);
            // One kind-10 effect per jump, drawn from the victim to the new target.
            fx(level, from, new PoisonMagicFxPacket(10,
                    victim.getId(), target.getId(), from, to, 0, 1.0F,
                    level.getGameTime() * 31L + target.getId()));
            jumped = true;
        }
        // The sounds play once, however many targets the venom jumped to.
        if (jumped) {
            level.playSound(null, from.x, from.y, from.z, SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS,
                    1.2F, 0.6F);
            level.playSound(null, from.x, from.y, from.z, sizzle(), SoundSource.PLAYERS, 1.0F, 1.2F);
        }
    }

    // ------------------------------------------------------------------------------------------------- Hearing Magic

    /**
     * One tick of an active listener: every four ticks, mark each Mob targeting it that looks about to attack, and
     * tell its client.
     */
    public static void listen(LivingEntity listener) {
        if (!(listener.level() instanceof ServerLevel level)) {
            return;
        }
        long now = level.getGameTime();
        // seen is refreshed on every call, not only on scan ticks, so tickHearings keeps the entry
        // as long as listen keeps being called.
        Hearing hearing = HEARINGS.computeIfAbsent(listener.getUUID(), id -> new Hearing(listener));
        hearing.seen = now;
        // Scans run on game times divisible by 4.
        if (now % 4 != 0) {
            return;
        }

        NightmarePoisonMagicConfig.HearingMagic cfg = cfg().HearingMagic;
        double radius = cfg.radius;
        // The box is grown from the listener's bounding box; the squared-distance check then
        // limits mobs to a sphere of radius around the listener.
        AABB box = listener.getBoundingBox().inflate(radius);
        for (Mob mob : level.getEntitiesOfClass(
                Mob.class, box,
                m -> m.isAlive() && m.getTarget() == listener)) {
            if (mob.distanceToSqr(listener) > radius * radius || !aboutToAttack(mob, listener, cfg)) {
                continue;
            }
            // A mark lasts MARK_TICKS (10) past the scan. That is longer than the 4-tick scan gap,
            // so a mob still winding up is re-marked before its mark lapses.
            hearing.marks.put(mob.getId(), now + MARK_TICKS);
            if (listener instanceof ServerPlayer player) {
                // Only player listeners get a client packet; its kind is 5, and it carries the
                // mark length and the mob id.
                PoisonMagicFxPacket.sendTo(player, new PoisonMagicFxPacket(5,
                        listener.getId(), mob.getId(), Vec3.ZERO, Vec3.ZERO, MARK_TICKS, 0F, mob.getId()));
            }
        }
        // Expired marks fall off the list.
        hearing.marks.values().removeIf(until -> until < now);
    }

    /**
     * The wind-up read: in melee reach, using an item, a swelling creeper, or aggressive within
     * {@code windupRange}.
     */
    private static boolean aboutToAttack(Mob mob, LivingEntity listener,
                                         NightmarePoisonMagicConfig.HearingMagic cfg) {
        // Being in melee range or using an item counts as a wind-up without any distance check.
        if (mob.isWithinMeleeAttackRange(listener) || mob.isUsingItem()) {
            return true;
        }
        // A swelling creeper is about to explode.
        if (mob instanceof Creeper creeper && creeper.getSwellDir() > 0) {
            return true;
        }
        // Otherwise the mob must be flagged aggressive and within windupRange plus half its own
        // width.
        return mob.isAggressive() && mob.distanceTo(listener) <= cfg.windupRange + mob.getBbWidth() * 0.5;
    }

    /** The listener stopped listening — drop its marks. */
    public static void stopListening(LivingEntity listener) {
        // Removes the listener's whole entry, so heard returns false for every attacker
        // afterwards.
        HEARINGS.remove(listener.getUUID());
    }

    /** Whether [listener] holds a mark on [attacker] that has not expired yet. */
    public static boolean heard(LivingEntity listener, Entity attacker) {
        Hearing hearing = HEARINGS.get(listener.getUUID());
        if (hearing == null) {
            return false;
        }
        // Marks are keyed by entity id, so the attacker must be the same entity instance that
        // listen marked.
        Long until = hearing.marks.get(attacker.getId());
        // The mark is still valid on the exact tick it expires.
        return until != null && until >= listener.level().getGameTime();
    }

    // ------------------------------------------------------------------------------------------------- Ticks

    public static void tickAll(MinecraftServer server) {
        // Runs once per server tick. In this order, venom applied by a fang earlier in the same
        // call has age 0 in tickVenoms and does not bite yet.
        tickRoars(server);
        tickFangs(server);
        tickWings(server);
        tickDarts(server);
        tickFields(server);
        tickVenoms(server);
        tickHearings(server);
        tickStorms(server);
    }

    private static void tickRoars(MinecraftServer server) {
        if (ROARS.isEmpty()) {
            return;
        }
        NightmarePoisonMagicConfig.PoisonDragonRoar cfg = cfg().PoisonDragonRoar;
        // Pulse length and pulse count are each floored at 1.
        int pulse = Math.max(1, cfg.pulseTicks);
        // Example: pulseTicks 10 and pulses 5 give a duration of 50, with hits at ages 0, 10, 20,
        // 30 and 40, which is exactly five pulses.
        int duration = Math.max(1, cfg.pulses) * pulse;
        Iterator<Roar> it = ROARS.iterator();
        while (it.hasNext()) {
            Roar roar = it.next();
            // Roars of another server are left in place for that server's pass.
            if (roar.level().getServer() != server) {
                continue;
            }
            LivingEntity caster = roar.caster();
            long age = roar.level().getGameTime() - roar.start();
            // A roar ends when its caster dies, changes level, or runs out of pulses.
            if (!caster.isAlive() || caster.level() != roar.level() || age >= duration) {
                it.remove();
                continue;
            }
            if (age % 6 == 0) {
                roar.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                        SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 0.6F, 0.5F);
            }
            if (age % pulse != 0) {
                continue;
            }

            // Direction and origin are re-read each pulse, so the roar follows where the caster is
            // looking; the origin sits just below the eyes.
            Vec3 dir = caster.getLookAngle().normalize();
            Vec3 origin = caster.getEyePosition().add(0, -0.15, 0);
            // A cube padded by 2 blocks past the cone length; SteelMagic.inCone decides who is
            // actually inside.
            AABB box = new AABB(origin, origin).inflate(cfg.length + 2.0);
            for (LivingEntity target : roar.level().getEntitiesOfClass(LivingEntity.class, box,
                    entity -> enemy(caster, entity))) {
                if (!SteelMagic.inCone(target, origin, dir, cfg.length, cfg.coneAngle)) {
                    continue;
                }
                // Each pulse stacks another Poison level, refreshes corrosion, shreds armour and
                // pushes along the look direction.
                hurt(target, roar.source(), roar.damage());
                poison(target, caster);
                corrode(target, caster);
                SteelMagic.shredArmor(target, cfg.armorShred);
                SteelMagic.pushAlong(target, dir, cfg.knockback);
            }
        }
    }

    private static void tickFangs(MinecraftServer server) {
        if (FANGS.isEmpty()) {
            return;
        }
        NightmarePoisonMagicConfig.PoisonDragonTwinFang cfg = cfg().PoisonDragonTwinFang;
        Iterator<Fang> it = FANGS.iterator();
        while (it.hasNext()) {
            Fang fang = it.next();
            if (fang.level().getServer() != server) {
                continue;
            }
            LivingEntity caster = fang.caster();
            // A fang whose caster died or changed level is dropped without swinging.
            if (!caster.isAlive() || caster.level() != fang.level()) {
                it.remove();
                continue;
            }
            if (fang.level().getGameTime() < fang.at()) {
                continue;
            }
            // Removed before swiping, so each queued fang swings at most once.
            it.remove();
            swipe(fang, cfg);
        }
    }

    private static void swipe(Fang fang, NightmarePoisonMagicConfig.PoisonDragonTwinFang cfg) {
        ServerLevel level = fang.level();
        LivingEntity caster = fang.caster();
        Vec3 fwd = SteelMagic.flatForward(caster);
        // The horizontal perpendicular (-z, x) of forward; the signed angle below is positive
        // towards this side.
        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
        // The swipe centre is at 60% of the caster's height.
        Vec3 center = caster.position().add(0, caster.getBbHeight() * 0.6, 0);
        // The arc is clamped to 1–360 degrees and halved. Example: arcDegrees 120 gives a
        // half-angle of 60° (≈1.047 rad) on each side of forward.
        double half = Math.toRadians(Mth.clamp(cfg.arcDegrees, 1.0, 360.0)) * 0.5;

        AABB box = new AABB(center, center).inflate(cfg.reach + 2.0);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, entity -> enemy(caster, entity))) {
            Vec3 c = target.getBoundingBox().getCenter();
            Vec3 rel = c.subtract(center);
            // The vertical tolerance is 2 blocks plus half the target's height.
            if (Math.abs(rel.y) > 2.0 + target.getBbHeight() * 0.5) {
                continue;
            }
            Vec3 flat = new Vec3(rel.x, 0, rel.z);
            double dist = flat.length();
            if (dist > cfg.reach + target.getBbWidth() * 0.5) {
                continue;
            }
            // atan2(side, forward) gives the target's angle off dead-ahead in (-π, π]; targets
            // within 0.6 blocks count as straight ahead.
            double ang = dist < 0.6 ? 0.0 : Math.atan2(flat.dot(right), flat.dot(fwd));
            if (Math.abs(ang) > half) {
                continue;
            }
            // Venom before damage, so a killing swipe still carries it into the death jump.
            applyVenom(target, caster, fang.source());
            hurt(target, fang.source(), fang.damage());
            // Knockback runs outward from the caster, or forward when the target is too close to
            // give a direction.
            SteelMagic.pushAlong(target, dist < 0.6 ? fwd : flat.normalize(), cfg.knockback);
            impact(level, c, 0.8F, 0, target.getId() * 17L + level.getGameTime());
        }

        // A kind-2 effect carries the forward vector, the fang index and the reach, so the two
        // swings can be drawn on alternate sides.
        fx(level, center, new PoisonMagicFxPacket(2, caster.getId(),
                -1, center, fwd, fang.index(), (float) cfg.reach,
                level.getGameTime() * 13L + fang.index()));
        // Index 0 swings the main hand and index 1 the off hand, matching the alternating sides.
        caster.swing(fang.index() == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 1.1F, 1.3F + 0.15F * fang.index());
        level.playSound(null, center.x, center.y, center.z, SoundEvents.SLIME_SQUISH_SMALL, SoundSource.PLAYERS,
                0.9F, 0.7F);
    }

    /** The sweep's arc angle at [age] ticks; it only grows over the cast. */
    private static double wingAngle(Wing wing, double age, NightmarePoisonMagicConfig.PoisonDragonWing cfg) {
        // The angle grows linearly with age. Example: rotations 2 over durationTicks 40 turns
        // 4π/40 = π/10 rad per tick; ages are whole ticks, so the first call in tickWings gives
        // base + π/10 × age.
        return wing.base + (float) (Math.PI * 2.0) * Math.max(1, cfg.rotations) * age / Math.max(1, cfg.durationTicks);
    }

    private static void tickWings(MinecraftServer server) {
        if (WINGS.isEmpty()) {
            return;
        }
        NightmarePoisonMagicConfig.PoisonDragonWing cfg = cfg().PoisonDragonWing;
        int total = Math.max(1, cfg.durationTicks);
        Iterator<Wing> it = WINGS.iterator();
        while (it.hasNext()) {
            Wing wing = it.next();
            if (wing.level.getServer() != server) {
                continue;
            }
            LivingEntity caster = wing.caster;
            long age = wing.level.getGameTime() - wing.start;
            if (!caster.isAlive() || caster.level() != wing.level || age >= total) {
                it.remove();
                continue;
            }

            double a0 = wingAngle(wing, age, cfg);
            // step is the angle each arm sweeps between this tick and the next; a target is struck
            // if an arm passes over it in that span.
            double step = wingAngle(wing, age + 1, cfg) - a0;
            Vec3 center = caster.position().add(0, caster.getBbHeight() * 0.5, 0);

            AABB box = new AABB(center, center).inflate(cfg.radius + 2.0, cfg.height + 2.0, cfg.radius + 2.0);
            for (LivingEntity target : wing.level.getEntitiesOfClass(LivingEntity.class, box,
                    entity -> enemy(caster, entity))) {
                // Each target takes at most maxHitsPerTarget hits over the whole cast.
                int taken = wing.hits.getOrDefault(target.getId(), 0);
                if (taken >= cfg.maxHitsPerTarget) {
                    continue;
                }
                Vec3 c = target.getBoundingBox().getCenter();
                Vec3 rel = c.subtract(center);
                // The vertical tolerance is the config height plus half the target's height,
                // measured between centres.
                if (Math.abs(rel.y) > cfg.height + target.getBbHeight() * 0.5) {
                    continue;
                }
                double dist = Math.sqrt(rel.x * rel.x + rel.z * rel.z);
                if (dist > cfg.radius + target.getBbWidth() * 0.5) {
                    continue;
                }
                // Either of the two opposite arms crosses the target this tick if its angle falls inside
                // [arm angle, arm angle + step].
                double ang = Math.atan2(rel.z, rel.x);
                boolean swept = false;
                for (int arm = 0; arm < 2 && !swept; arm++) {
                    // d is how far ahead of the arm the target lies, in [0, 2π). Example: with a0
                    // = 0 and step ≈ 0.314, a target at angle 0.2 gives d = 0.2, which is within
                    // step, so it is swept. Arm 1 trails by π, so each rotation passes a target
                    // twice.
                    double d = Mth.positiveModulo(ang - (a0 + Math.PI * arm), (float) (Math.PI * 2.0));
                    // A target within 0.6 blocks of the centre counts as swept on every tick,
                    // until its hit cap is reached.
                    swept = d <= step || dist < 0.6;
                }
                if (!swept) {
                    continue;
                }
                wing.hits.put(target.getId(), taken + 1);
                hurt(target, wing.source, wing.damage);
                poison(target, caster);
                SteelMagic.pushAlong(target,
                        dist < 0.6 ? SteelMagic.flatForward(caster) : new Vec3(rel.x, 0, rel.z).normalize(),
                        cfg.knockback);
                impact(wing.level, c, 0.7F, 0, target.getId() * 23L + wing.level.getGameTime());
            }

            // Whoosh every 7 ticks, with pitch rising by 0.02 per tick of age.
            if (age % 7 == 0) {
                wing.level.playSound(null, center.x, center.y, center.z, SoundEvents.PLAYER_ATTACK_SWEEP,
                        SoundSource.PLAYERS, 1.0F, 0.8F + age * 0.02F);
            }
        }
    }

    private static void tickDarts(MinecraftServer server) {
        if (DARTS.isEmpty()) {
            return;
        }
        Iterator<Dart> it = DARTS.iterator();
        while (it.hasNext()) {
            Dart dart = it.next();
            // A dart does nothing until its landing time; darts of another server are left for
            // that server's pass.
            if (dart.level().getServer() != server || dart.level().getGameTime() < dart.lands()) {
                continue;
            }
            // Removed on landing whether or not it hits, so each dart resolves once.
            it.remove();
            LivingEntity target = dart.target();
            // The target must still be here to be struck — a needle for a corpse has nothing left to hit.
            if (target == null || !target.isAlive() || target.level() != dart.level()) {
                Vec3 end = dart.end();
                // With no live target on the same level, only a miss effect and a sound play at
                // end; the seed comes from the landing point's x and z.
                impact(dart.level(), end, 0.5F, 1, (long) (end.x * 977 + end.z * 31));
                dart.level().playSound(null, end.x, end.y, end.z, SoundEvents.SLIME_SQUISH_SMALL,
                        SoundSource.PLAYERS, 0.7F, 1.4F);
                continue;
            }
            // A hit deals the dart's damage and stacks one Poison level, but gives no venom or
            // corrosion.
            hurt(target, dart.source(), dart.damage());
            poison(target, dart.caster());
            Vec3 c = target.getBoundingBox().getCenter();
            impact(dart.level(), c, 0.7F, 1, target.getId() * 7L + dart.level().getGameTime());
            dart.level().playSound(null, c.x, c.y, c.z, SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS,
                    0.7F, 1.7F);
        }
    }

    private static boolean insideField(Field field, LivingEntity target) {
        Vec3 center = field.center();
        // Measured from the target's feet position in the horizontal plane; the radius is widened
        // by half the target's width.
        double dx = target.getX() - center.x;
        double dz = target.getZ() - center.z;
        double reach = field.radius() + target.getBbWidth() * 0.5;
        if (dx * dx + dz * dz > reach * reach) {
            return false;
        }
        // Vertically, the target must overlap a column from 1.5 below the centre to top above it:
        // 14 blocks for acid and 3 for the others.
        double top = field.kind() == FIELD_ACID ? 14.0 : 3.0;
        return target.getY() <= center.y + top && target.getY() + target.getBbHeight() >= center.y - 1.5;
    }

    private static void tickFields(MinecraftServer server) {
        if (FIELDS.isEmpty()) {
            return;
        }
        NightmarePoisonMagicConfig config = cfg();
        Iterator<Field> it = FIELDS.iterator();
        while (it.hasNext()) {
            Field field = it.next();
            if (field.level().getServer() != server) {
                continue;
            }
            long now = field.level().getGameTime();
            // A field ends at its until time or when its caster dies; unlike the other casts, it
            // is not tied to the caster's level.
            if (now >= field.until() || !field.caster().isAlive()) {
                it.remove();
                continue;
            }
            Vec3 center = field.center();
            // Acid plays rain every 10 ticks, and the other kinds play bubbles every 40, both on
            // absolute game time.
            if (field.kind() == FIELD_ACID && now % 10 == 0) {
                field.level().playSound(null, center.x, center.y + 2.0, center.z,
                        SoundEvents.WEATHER_RAIN, SoundSource.PLAYERS, 1.2F, 0.7F);
            } else if (field.kind() != FIELD_ACID && now % 40 == 0) {
                field.level().playSound(null, center.x, center.y, center.z,
                        SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, SoundSource.PLAYERS, 1.2F, 0.6F);
            }
            // Strikes every 10 ticks, two per second, so each hit is half of damagePerSecond.
            // Example: a damagePerSecond of 4 gives 2 per strike.
            if (now % 10 != 0) {
                continue;
            }
            // True on every other strike (game time divisible by 20), for effects applied once per
            // second.
            boolean second = now % 20 == 0;
            double top = field.kind() == FIELD_ACID ? 14.0 : 3.0;
            // Spans from 1.5 below the centre to 1.5 + top above it; insideField then trims this
            // to the exact column.
            AABB box = new AABB(center, center).inflate(field.radius() + 1.0, 1.5, field.radius() + 1.0)
                    .expandTowards(0, top, 0);
            LivingEntity caster = field.caster();
            for (LivingEntity target : field.level().getEntitiesOfClass(LivingEntity.class, box,
                    entity -> enemy(caster, entity))) {
                if (!insideField(field, target)) {
                    continue;
                }
                switch (field.kind()) {
                    case FIELD_SCALE -> {
                        NightmarePoisonMagicConfig.PoisonDragonScale cfg = config.PoisonDragonScale;
                        hurt(target, field.source(), cfg.damagePerSecond * 0.5F);
                        if (cfg.weaknessAmplifier >= 0) {
                            // The 30-tick effects are refreshed every 10 ticks, so they persist
                            // about 1.5 seconds after a target leaves; a negative amplifier
                            // disables each one.
                            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30,
                                    cfg.weaknessAmplifier, false, true, true), caster);
                        }
                        if (cfg.slownessAmplifier >= 0) {
                            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30,
                                    cfg.slownessAmplifier, false, true, true), caster);
                        }
                    }
                    case FIELD_MIASMA -> {
                        NightmarePoisonMagicConfig.MiasmaCloud cfg = config.MiasmaCloud;
                        hurt(target, field.source(), cfg.damagePerSecond * 0.5F);
                        if (cfg.weaknessAmplifier >= 0) {
                            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30,
                                    cfg.weaknessAmplifier, false, true, true), caster);
                        }
                        if (second) {
                            // The miasma adds a Poison level once per second, not on every strike.
                            poison(target, caster);
                        }
                    }
                    default -> {
                        NightmarePoisonMagicConfig.AcidRain cfg = config.AcidRain;
                        hurt(target, field.source(), cfg.damagePerSecond * 0.5F);
                        if (second) {
                            // Corrosion and armour shred come once per second, while acid damage
                            // is dealt every half-second.
                            corrode(target, caster);
                            SteelMagic.shredArmor(target, cfg.armorShredPerSecond);
                        }
                    }
                }
            }
            // Sizzle once per second, played even when nobody is inside the field.
            if (field.kind() == FIELD_ACID && second) {
                field.level().playSound(null, center.x, center.y, center.z, sizzle(), SoundSource.PLAYERS,
                        1.0F, 0.8F);
            }
        }
    }

    private static void tickVenoms(MinecraftServer server) {
        if (VENOMS.isEmpty()) {
            return;
        }
        // Read once per pass, so every venom bites with the same value in that tick.
        float dps = cfg().PoisonDragonTwinFang.venomDamagePerSecond;
        // Iterates over a copy, so entries can leave VENOMS during the pass, including through
        // hurt killing a target.
        for (Venom venom : new ArrayList<>(VENOMS.values())) {
            LivingEntity target = venom.target;
            if (target.level().getServer() != server) {
                continue;
            }
            long now = target.level().getGameTime();
            if (target.isRemoved() || !target.isAlive() || now >= venom.until) {
                // The two-argument remove only drops the entry if it still maps to this venom, so
                // a venom re-applied during the pass survives.
                VENOMS.remove(target.getUUID(), venom);
                continue;
            }
            long age = now - venom.start;
            // Bites at ages 20, 40, 60 and so on, never at age 0. Example: venomSeconds 5 sets
            // until at start + 100, so bites land at 20, 40, 60 and 80, and the entry is removed
            // at 100.
            if (age <= 0 || age % 20 != 0) {
                continue;
            }
            // The flag is raised only around this hurt call, and the finally block clears it even
            // if hurt throws.
            venomTicking = true;
            try {
                hurt(target, venom.source, dps);
            } finally {
                venomTicking = false;
            }
            if (target.level() instanceof ServerLevel level) {
                // Effect variant 2 marks a venom bite, as opposed to the impact effects of
                // strikes.
                impact(level, target.getBoundingBox().getCenter(), 0.45F, 2, target.getId() * 5L + now);
            }
        }
    }

    private static void tickHearings(MinecraftServer server) {
        if (HEARINGS.isEmpty()) {
            return;
        }
        Iterator<Hearing> it = HEARINGS.values().iterator();
        while (it.hasNext()) {
            Hearing hearing = it.next();
            LivingEntity listener = hearing.listener;
            // Drops listeners that were removed, died, or whose listen calls stopped for more than
            // 40 ticks; entries of another server are left alone.
            if (listener.level().getServer() == server
                    && (listener.isRemoved() || !listener.isAlive()
                    || listener.level().getGameTime() - hearing.seen > 40L)) {
                it.remove();
            }
        }
    }
}
