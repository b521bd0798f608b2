/*
 * Holds the live state of every Time spell in static maps and lists, and advances all of it once
 * per server tick through tickAll. Each spell has a public start method that records an entry and
 * sends its cast effect and sounds. A matching private ticker counts each entry down, applies its
 * per-tick or per-second work, and sends a closing effect when the entry expires or its entity is
 * gone. Each ticker skips entries whose level belongs to a different server. onCasterGone drops
 * one caster's state, and clear resets everything, first undoing the attribute modifiers and shot
 * slowdowns still in place.
 */
package com.github.ixrotro.trnightmare.ability.magic.time;

import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTimeMagicConfig;
import com.github.ixrotro.trnightmare.event.TimestopHandler;
import com.github.ixrotro.trnightmare.network.play2client.TimeMagicFxPacket;
import com.github.ixrotro.trnightmare.registry.magic.TimeMagics;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.entity.magic.shield.ShieldEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side state and ticking for the Time spells:
 *
 * <ul>
 *   <li>Accelerate - the caster's movement and attack speed rise, and their spells' cooldowns
 *       tick down faster.</li>
 *   <li>Tempo Field - a zone where allies move and mine faster, enemies slow and strike slower,
 *       and hostile projectiles crawl.</li>
 *   <li>Chrono Lock - a target is frozen through the timestop handler.</li>
 *   <li>Rewind - the caster steps back to the oldest sample of their recorded history.</li>
 *   <li>Temporal Echo - hits dealt while marked land again after a delay.</li>
 *   <li>Entropy - a target ages once a second: damage, armor wear, stripped buffs, weakness.</li>
 *   <li>Stopped World - a timestop pulse around the caster.</li>
 * </ul>
 *
 * <p>Every magnitude lives in {@link NightmareTimeMagicConfig}; each visual is one
 * {@link TimeMagicFxPacket}.</p>
 */
public final class TimeMagic {
    /**
     * Fixed ids for the transient attribute modifiers, so that each can be replaced or removed
     * later without touching modifiers from other sources.
     */
    public static final ResourceLocation ACCEL_SPEED = ResourceLocation.fromNamespaceAndPath("trnightmare", "time_accelerate_speed");
    public static final ResourceLocation ACCEL_ATTACK = ResourceLocation.fromNamespaceAndPath("trnightmare", "time_accelerate_attack");
    public static final ResourceLocation TEMPO_ATTACK = ResourceLocation.fromNamespaceAndPath("trnightmare", "time_tempo_attack");

    // Active accelerations, one slot per caster (recasting restarts rather than stacks).
    private static final Map<UUID, Accel> ACCELS = new HashMap<>();
    // Active Tempo Fields.
    private static final List<Field> FIELDS = new ArrayList<>();
    // Enemies currently carrying the field's attack-speed penalty.
    private static final Map<UUID, LivingEntity> TEMPO_SLOWED = new HashMap<>();
    // Shots the field scaled, remembered against their original speed so leaving the zone
    // restores the flight.
    private static final Map<UUID, SlowedShot> SLOWED_SHOTS = new HashMap<>();

    // Rewind: per-caster sample history, and the online players who know Rewind (rescanned
    // once a second).
    private static final Map<UUID, ArrayDeque<Snapshot>> HISTORY = new HashMap<>();
    /**
     * Rebuilt from the player list on every 20th tick; tickHistory samples only these players.
     */
    private static final Set<UUID> REWINDERS = new HashSet<>();

    // Temporal Echo: active marks, and the strikes waiting for their echo to come due.
    private static final Map<UUID, Echoing> ECHOERS = new HashMap<>();
    /**
     * Each pending echo holds its own attacker and target references, so it can still land after
     * the mark that queued it has ended.
     */
    private static final List<PendingEcho> ECHOES = new ArrayList<>();
    // Nonzero while an echo replays its hit, so replays never echo in turn.
    private static int echoDepth = 0;

    // Entropy: who is aging right now.
    private static final List<Aging> AGING = new ArrayList<>();

    // Stopped World: the live freezes, so each can be ended when its caster is lost.
    private static final Map<UUID, Stop> STOPS = new HashMap<>();

    /**
     * Only static members; the class is never instantiated.
     */
    private TimeMagic() {}

    /**
     * Fetched fresh at each use, so tickers and casts read whatever configuration is current at
     * that moment.
     */
    private static NightmareTimeMagicConfig cfg() {
        return NightmareTimeMagicConfig.get();
    }

    /**
     * Per-caster Accelerate state: the entity reference, the ticks left and the seed passed on to
     * the closing effect.
     */
    private static final class Accel {
        final LivingEntity entity;
        final long seed;
        /**
         * Counts down once per tick in tickAccels; the modifiers are removed when it reaches zero.
         */
        int left;
        // Fractional spell-cooldown seconds carried over until a whole one accumulates.
        double carry;

        Accel(LivingEntity entity, int left, long seed) {
            this.entity = entity;
            this.left = left;
            this.seed = seed;
        }
    }

    /**
     * One Tempo Field anchored at a fixed centre; radius is already at least 1 and left at least 1
     * when the field is created.
     */
    private static final class Field {
        final ServerLevel level;
        final LivingEntity caster;
        final Vec3 center;
        final double radius;
        int left;

        Field(ServerLevel level, LivingEntity caster, Vec3 center, double radius, int left) {
            this.level = level;
            this.caster = caster;
            this.center = center;
            this.radius = radius;
            this.left = left;
        }
    }

    /**
     * speed is the velocity length when the field first caught the shot. Every later scaling works
     * from this value, not from the current length, so the slowdown never compounds.
     */
    private record SlowedShot(Projectile projectile, double speed) {
    }

    // One rewind sample.
    private record Snapshot(ResourceKey<Level> dim, Vec3 pos, float yRot, float xRot, float health,
                            Set<Holder<MobEffect>> harmful) {
    }

    /**
     * Per-caster Temporal Echo mark. The entity is compared by identity in onHit, so a different
     * object with the same UUID does not count as marked.
     */
    private static final class Echoing {
        final LivingEntity entity;
        final long seed;
        int left;

        Echoing(LivingEntity entity, int left, long seed) {
            this.entity = entity;
            this.left = left;
            this.seed = seed;
        }
    }

    /**
     * One queued replay of a hit. left counts ticks until it fires, and amount is already scaled
     * by the echo fraction.
     */
    private static final class PendingEcho {
        final LivingEntity attacker;
        final LivingEntity target;
        final DamageSource source;
        final float amount;
        final long seed;
        int left;

        PendingEcho(LivingEntity attacker, LivingEntity target, DamageSource source, float amount,
                    int left, long seed) {
            this.attacker = attacker;
            this.target = target;
            this.source = source;
            this.amount = amount;
            this.left = left;
            this.seed = seed;
        }
    }

    /**
     * Per-target Entropy state; scale multiplies the per-second damage, and only one entry per
     * target exists because startEntropy removes older ones.
     */
    private static final class Aging {
        final ServerLevel level;
        final LivingEntity caster;
        final LivingEntity target;
        final DamageSource source;
        final float scale;
        final long seed;
        int left;
        /**
         * Ticks since the rot began; a pulse of aging runs on every 20th value.
         */
        int age;

        Aging(ServerLevel level, LivingEntity caster, LivingEntity target, DamageSource source,
              float scale, int left, long seed) {
            this.level = level;
            this.caster = caster;
            this.target = target;
            this.source = source;
            this.scale = scale;
            this.left = left;
            this.seed = seed;
        }
    }

    /**
     * Tracks one Stopped World. pulseId is the handle needed to end the timestop early or to check
     * whether it is still active.
     */
    private static final class Stop {
        final ServerLevel level;
        final LivingEntity caster;
        final UUID pulseId;
        final Vec3 center;
        final long seed;
        int left;

        Stop(ServerLevel level, LivingEntity caster, UUID pulseId, Vec3 center, int left, long seed) {
            this.level = level;
            this.caster = caster;
            this.pulseId = pulseId;
            this.center = center;
            this.left = left;
            this.seed = seed;
        }
    }

    // Sends a time-magic effect packet to clients around the given point.
    public static void fx(ServerLevel level, Vec3 at, TimeMagicFxPacket packet) {
        TimeMagicFxPacket.send(level, at, packet);
    }

    /**
     * A point at 55% of the entity's height, where effects attached to a body are centred.
     */
    private static Vec3 chest(LivingEntity entity) {
        return entity.position().add(0.0, entity.getBbHeight() * 0.55, 0.0);
    }

    // Applies a timed effect; non-positive durations and negative amplifiers are skipped.
    private static void effect(LivingEntity entity, Holder<MobEffect> effect, int ticks, int amplifier) {
        // Letting a negative configured amplifier or a zero duration through would create a bogus
        // effect, so either one turns that effect off.
        if (ticks > 0 && amplifier >= 0) {
            entity.addEffect(new MobEffectInstance(effect, ticks, amplifier, false, true, true));
        }
    }

    /**
     * Replaces rather than stacks: any modifier with the same id is removed first. An amount of
     * zero leaves the attribute clear. ADD_MULTIPLIED_BASE adds amount times the base value, so
     * 0.3 gives +30% of base.
     */
    private static void setModifier(LivingEntity entity, Holder<Attribute> attribute,
                                    ResourceLocation id, double amount) {
        AttributeInstance inst = entity.getAttribute(attribute);
        if (inst == null) return;
        inst.removeModifier(id);
        if (amount != 0.0) {
            inst.addTransientModifier(new AttributeModifier(id, amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    /**
     * Does nothing when the entity lacks the attribute or carries no modifier with that id.
     */
    private static void removeModifier(LivingEntity entity, Holder<Attribute> attribute,
                                       ResourceLocation id) {
        AttributeInstance inst = entity.getAttribute(attribute);
        if (inst != null) inst.removeModifier(id);
    }

    // The comparator click played with the time spells, at a given pitch.
    private static void cue(ServerLevel level, Vec3 at, float pitch) {
        level.playSound(null, at.x, at.y, at.z, SoundEvents.COMPARATOR_CLICK, SoundSource.PLAYERS,
                1.2f, pitch);
    }

    // The flourish effect at the caster's chest.
    public static void castFlourish(ServerLevel level, LivingEntity caster, float size, long seed) {
        Vec3 c = chest(caster);
        fx(level, c, new TimeMagicFxPacket(0, caster.getId(),
                -1, c, c, 0, size, 0.0f, seed));
    }

    // =========================================================================
    // Accelerate
    // =========================================================================

    public static boolean isAccelerated(LivingEntity entity) {
        // An entry left over for another entity object with the same UUID does not count.
        Accel accel = ACCELS.get(entity.getUUID());
        return accel != null && accel.entity == entity;
    }

    /**
     * Starts or restarts Accelerate: records the duration, applies the speed modifiers, then sends
     * the cast effect, flourish and sounds.
     */
    public static void accelerate(ServerLevel level, LivingEntity caster, long seed) {
        NightmareTimeMagicConfig.Accelerate cfg = cfg().Accelerate;
        int ticks = Math.max(1, cfg.durationTicks);
        // Replacing the entry resets the duration instead of adding to it. If the old entry held a
        // different object under the same UUID, its modifiers are removed here, because tickAccels
        // will no longer see it.
        Accel old = ACCELS.put(caster.getUUID(), new Accel(caster, ticks, seed));
        if (old != null && old.entity != caster) {
            clearAccel(old.entity);
        }
        // Bonuses below -0.95 are clamped, so a negative setting can take away at most 95% of the
        // base value.
        setModifier(caster, Attributes.MOVEMENT_SPEED, ACCEL_SPEED,
                Math.max(-0.95, cfg.movementSpeedBonus));
        setModifier(caster, Attributes.ATTACK_SPEED, ACCEL_ATTACK,
                Math.max(-0.95, cfg.attackSpeedBonus));
        Vec3 at = caster.position();
        fx(level, at, new TimeMagicFxPacket(1, caster.getId(),
                -1, at, at, ticks, 0.0f, 0.0f, seed));
        castFlourish(level, caster, 1.0f, seed);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS,
                0.8f, 1.8f);
        cue(level, at, 1.6f);
    }

    /**
     * Removes both Accelerate modifiers; this is called on expiry, on recast over a stale entity,
     * on caster loss and in clear.
     */
    private static void clearAccel(LivingEntity entity) {
        removeModifier(entity, Attributes.MOVEMENT_SPEED, ACCEL_SPEED);
        removeModifier(entity, Attributes.ATTACK_SPEED, ACCEL_ATTACK);
    }

    // Brings every learned spell's running cooldowns forward by up to the given seconds.
    private static void hastenSpells(LivingEntity entity, int seconds) {
        Skills skills = SkillAPI.getSkillsFrom(entity);
        boolean dirty = false;
        // Only Magic skills are hastened. Each cooldown mode is reduced by min(cd, seconds), so a
        // cooldown of 1 with seconds 3 drops by 1 and never goes negative.
        for (ManasSkillInstance instance : skills.getLearnedSkills()) {
            if (!(instance.getSkill() instanceof Magic)) continue;
            List<Integer> list = instance.getCooldownList();
            for (int mode = 0; mode < list.size(); mode++) {
                int cd = list.get(mode);
                if (cd <= 0) continue;
                // Each changed instance, and the skill holder once at the end, is marked dirty so
                // the new cooldowns are saved and synced.
                instance.decreaseCoolDown(Math.min(cd, seconds), mode);
                instance.markDirty();
                dirty = true;
            }
        }
        if (dirty) skills.markDirty();
    }

    /**
     * Counts down every Accelerate. Once per second it adds the cooldown rate bonus to a
     * fractional carry and hastens spells by the whole seconds gathered.
     */
    private static void tickAccels(MinecraftServer server) {
        if (ACCELS.isEmpty()) return;
        double bonus = Math.max(0.0, cfg().Accelerate.spellCooldownRateBonus);
        // Work done per second happens only on ticks divisible by 20.
        boolean second = server.getTickCount() % 20 == 0;
        Iterator<Accel> it = ACCELS.values().iterator();
        while (it.hasNext()) {
            Accel accel = it.next();
            LivingEntity entity = accel.entity;
            // Entries from another server are left untouched, including their countdown.
            if (entity.level().getServer() != server) continue;
            // Early exit is needed because the countdown also ends on death or removal. The
            // pre-decrement means a duration of 1 expires on the first tick.
            if (--accel.left > 0 && entity.isAlive() && !entity.isRemoved()) {
                if (second && bonus > 0.0) {
                    // Worked example: with a bonus of 0.5 the carry goes 0.5, then 1.0, so one
                    // second is taken off every two seconds. With 1.5 it takes 1, leaves 0.5, then
                    // takes 2.
                    accel.carry += bonus;
                    int whole = (int) Math.floor(accel.carry);
                    if (whole > 0) {
                        accel.carry -= whole;
                        hastenSpells(entity, whole);
                    }
                }
                continue;
            }
            // Expiry path: drop the entry, remove the modifiers, and send the closing effect only
            // when the entity is in a server level.
            it.remove();
            clearAccel(entity);
            if (entity.level() instanceof ServerLevel level) {
                Vec3 at = entity.position();
                fx(level, at, new TimeMagicFxPacket(2, entity.getId(),
                        -1, at, at, 0, 0.0f, 0.0f, accel.seed));
            }
        }
    }

    // =========================================================================
    // Tempo Field
    // =========================================================================

    public static void startField(ServerLevel level, LivingEntity caster, Vec3 center, long seed) {
        // Adds a new field on every cast; fields do not replace each other, so overlapping fields
        // can exist side by side.
        NightmareTimeMagicConfig.TempoField cfg = cfg().TempoField;
        int ticks = Math.max(1, cfg.durationTicks);
        // A radius below 1 is raised to 1, and the duration is at least one tick.
        double radius = Math.max(1.0, cfg.radius);
        FIELDS.add(new Field(level, caster, center, radius, ticks));
        fx(level, center, new TimeMagicFxPacket(3, caster.getId(),
                -1, center, center, ticks, (float) radius, 0.0f, seed));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 1.4f, 0.7f);
        cue(level, center, 0.6f);
    }

    // A shot the field may slow: alive, not a shield, hook, beam, rider or vehicle, and not
    // owned by the caster or one of the caster's allies.
    private static boolean hostileShot(LivingEntity caster, Projectile projectile) {
        // Shields, fishing hooks and beams are never slowed. The casts to Object allow instanceof
        // checks on mod classes that the compiler sees as unrelated to Projectile.
        if (!projectile.isAlive() || (Object) projectile instanceof ShieldEntity
                || projectile instanceof FishingHook || (Object) projectile instanceof BeamProjectile) {
            return false;
        }
        // A shot riding or carrying another entity is skipped, so mounted stacks are not rescaled.
        if (projectile.isPassenger() || projectile.isVehicle()) return false;
        // Shots with no owner count as hostile. Owned shots count only when the owner is neither
        // the caster nor a living entity that ExplosionBlasts.ally treats as the caster's ally.
        Entity owner = projectile.getOwner();
        return owner == null || (owner != caster
                && !(owner instanceof LivingEntity living && ExplosionBlasts.ally(caster, living)));
    }

    // Cylinder test: within radius plus pad horizontally, from 3 blocks below the centre up to
    // one radius above it.
    private static boolean inField(Field field, Entity entity, double pad) {
        // Example: radius 6 and pad 0.3 give a horizontal reach of 6.3. Vertically the entity's
        // feet must be more than 3 blocks below the centre's height and less than 6 above it.
        double dx = entity.getX() - field.center.x;
        double dz = entity.getZ() - field.center.z;
        double reach = field.radius + pad;
        double dy = entity.getY() - field.center.y;
        return dx * dx + dz * dz <= reach * reach && dy > -3.0 && dy < field.radius;
    }

    /**
     * Runs every field's tick, then clears any attack-speed penalty and shot slowdown no field
     * claimed this tick. That cleanup is how leaving, a field expiring or a projectile multiplier
     * of 1 or more undo earlier effects.
     */
    private static void tickFields(MinecraftServer server) {
        // Leftover slowed entities and shots keep this running after the last field expires, so
        // their cleanup pass still happens.
        if (FIELDS.isEmpty() && TEMPO_SLOWED.isEmpty() && SLOWED_SHOTS.isEmpty()) return;
        NightmareTimeMagicConfig.TempoField cfg = cfg().TempoField;
        // Built fresh each tick from every field. Anything tracked but absent from these sets is
        // released in the cleanup loops below.
        Set<UUID> slowed = new HashSet<>();
        Set<UUID> shots = new HashSet<>();
        // The multiplier is clamped to the range 0 to 1, so a field can stop shots or slow them
        // but never speed them up.
        double shotFactor = Math.max(0.0, Math.min(1.0, cfg.projectileSpeedMultiplier));
        // The potion effects are refreshed every 10 ticks with a 30-tick duration, so they never
        // lapse while an entity stays inside and wear off within 30 ticks after it leaves.
        boolean pulse = server.getTickCount() % 10 == 0;

        Iterator<Field> it = FIELDS.iterator();
        while (it.hasNext()) {
            Field field = it.next();
            if (field.level.getServer() != server) continue;
            if (--field.left <= 0) {
                it.remove();
                continue;
            }
            Vec3 c = field.center;
            double r = field.radius;
            // The broad query box is padded by 1 block horizontally; inField then does the exact
            // cylinder test.
            AABB box = new AABB(c.x - r - 1, c.y - 3, c.z - r - 1, c.x + r + 1, c.y + r, c.z + r + 1);
            for (LivingEntity target : field.level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e.isAlive() && !e.isSpectator())) {
                // The pad is half the entity's width, so a body counts as inside as soon as its
                // edge crosses the rim.
                if (!inField(field, target, target.getBbWidth() * 0.5)) continue;
                if (ExplosionBlasts.ally(field.caster, target)) {
                    if (pulse) {
                        // Allies get speed and haste at the configured amplifiers; a negative
                        // amplifier skips that effect through the effect helper.
                        effect(target, MobEffects.MOVEMENT_SPEED, 30, cfg.allySpeedAmplifier);
                        effect(target, MobEffects.DIG_SPEED, 30, cfg.allyHasteAmplifier);
                    }
                } else {
                    if (pulse) {
                        effect(target, MobEffects.MOVEMENT_SLOWDOWN, 30, cfg.enemySlownessAmplifier);
                        effect(target, MobEffects.DIG_SLOWDOWN, 30, cfg.enemyMiningFatigueAmplifier);
                    }
                    // The attack-speed penalty is held while the enemy stays inside and removed
                    // the tick it steps out.
                    if (cfg.enemyAttackSpeedPenalty > 0.0 && slowed.add(target.getUUID())
                            && !TEMPO_SLOWED.containsKey(target.getUUID())) {
                        // The modifier is applied once, when the enemy is first seen. slowed.add
                        // also stops a second overlapping field from touching the same enemy in
                        // the same tick. The penalty is capped at 0.95, so at most 95% of base
                        // attack speed is removed.
                        setModifier(target, Attributes.ATTACK_SPEED, TEMPO_ATTACK,
                                -Math.min(0.95, cfg.enemyAttackSpeedPenalty));
                        TEMPO_SLOWED.put(target.getUUID(), target);
                    }
                }
            }
            // With a multiplier of 1 or more nothing is slowed; shots already tracked are then
            // released in the cleanup pass.
            if (shotFactor >= 1.0) continue;
            for (Projectile projectile : field.level.getEntitiesOfClass(Projectile.class, box,
                    p -> hostileShot(field.caster, p))) {
                if (!inField(field, projectile, 0.5)) continue;
                // Shots frozen by a timestop are left to it.
                if (TimestopHandler.shouldFreezeEntity(projectile)) continue;
                Vec3 v = projectile.getDeltaMovement();
                double len = v.length();
                // The first sighting records the shot's current speed as its original speed.
                SlowedShot shot = SLOWED_SHOTS.get(projectile.getUUID());
                if (shot == null) {
                    // A near-still shot is not tracked.
                    if (len < 0.001) continue;
                    shot = new SlowedShot(projectile, len);
                    SLOWED_SHOTS.put(projectile.getUUID(), shot);
                }
                shots.add(projectile.getUUID());
                if (len > 0.0001) {
                    // Sets the velocity length to original speed times factor, keeping its
                    // direction. Example: an original speed of 2.0 with factor 0.25 gives 0.5 on
                    // every tick, rather than shrinking by a quarter each tick.
                    projectile.setDeltaMovement(v.scale((shot.speed * shotFactor) / len));
                    projectile.hasImpulse = true;
                }
            }
        }

        // Removes the penalty only from enemies on this server that no field held this tick.
        Iterator<Map.Entry<UUID, LivingEntity>> slows = TEMPO_SLOWED.entrySet().iterator();
        while (slows.hasNext()) {
            Map.Entry<UUID, LivingEntity> entry = slows.next();
            if (!slowed.contains(entry.getKey())
                    && entry.getValue().level().getServer() == server) {
                removeModifier(entry.getValue(), Attributes.ATTACK_SPEED, TEMPO_ATTACK);
                slows.remove();
            }
        }
        // Same sweep for shots: any tracked shot not seen inside a field this tick gets its speed
        // back and is forgotten.
        Iterator<Map.Entry<UUID, SlowedShot>> shotIt = SLOWED_SHOTS.entrySet().iterator();
        while (shotIt.hasNext()) {
            Map.Entry<UUID, SlowedShot> entry = shotIt.next();
            if (!shots.contains(entry.getKey())
                    && entry.getValue().projectile().level().getServer() == server) {
                releaseShot(entry.getValue());
                shotIt.remove();
            }
        }
    }

    // Hand a shot back its original speed (if it is still alive and not frozen).
    private static void releaseShot(SlowedShot shot) {
        // Dead, removed or timestop-frozen shots are forgotten without their speed being restored.
        Projectile projectile = shot.projectile();
        if (!projectile.isAlive() || projectile.isRemoved()
                || TimestopHandler.shouldFreezeEntity(projectile)) return;
        Vec3 v = projectile.getDeltaMovement();
        double len = v.length();
        if (len > 0.0001) {
            // Restores the recorded speed along the current direction, so any turn the shot took
            // while slowed is kept.
            projectile.setDeltaMovement(v.scale(shot.speed / len));
            projectile.hasImpulse = true;
        }
    }

    // =========================================================================
    // Chrono Lock
    // =========================================================================

    public static void chronoLock(ServerLevel level, LivingEntity caster, LivingEntity target, long seed) {
        // Freezes one target through TimestopHandler, then sends the lock effect and sounds.
        NightmareTimeMagicConfig.ChronoLock cfg = cfg().ChronoLock;
        boolean boss = WoodMagic.isBoss(target);
        // For bosses the lock is the shorter of the boss and normal durations. Example: lockTicks
        // 100 with bossLockTicks 40 gives 40 ticks; with bossLockTicks 200 it stays 100.
        int ticks = Math.max(1, boss ? Math.min(cfg.bossLockTicks, cfg.lockTicks) : cfg.lockTicks);
        // The last argument is true unless WoodMagic.immovable reports the target as immovable.
        TimestopHandler.addEntityFreeze(target, caster, ticks,
                cfg.storedDamageMultiplier, !WoodMagic.immovable(target));
        Vec3 at = target.position();
        fx(level, at, new TimeMagicFxPacket(4, caster.getId(),
                target.getId(), at, new Vec3(target.getBbWidth(), target.getBbHeight(), 0.0),
                ticks, 1.0f, 0.0f, seed));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BELL_RESONATE, SoundSource.PLAYERS,
                1.2f, 1.4f);
        cue(level, at, 0.5f);
    }

    // =========================================================================
    // Rewind
    // =========================================================================

    private static boolean knowsRewind(ServerPlayer player) {
        // True when the player has the Rewind skill among their skills.
        return SkillAPI.getSkillsFrom(player).getSkill(TimeMagics.REWIND.get()).isPresent();
    }

    /**
     * Records dimension, position, facing and health, plus the set of harmful effects active at
     * that moment, so rewind can later remove only the effects gained since.
     */
    private static Snapshot snapshot(ServerPlayer player) {
        Set<Holder<MobEffect>> harmful = new HashSet<>();
        for (MobEffectInstance inst : player.getActiveEffects()) {
            if (inst.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                harmful.add(inst.getEffect());
            }
        }
        return new Snapshot(player.level().dimension(), player.position(),
                player.getYRot(), player.getXRot(), player.getHealth(), harmful);
    }

    /**
     * Keeps a rolling per-player history. On every interval tick each rewinder gains one sample at
     * the back, and the oldest samples are dropped past the cap.
     */
    private static void tickHistory(MinecraftServer server) {
        // Rescan once a second: a player who learned the skill starts recording then, and one
        // who no longer qualifies forgets.
        if (server.getTickCount() % 20 == 0) {
            Set<UUID> known = new HashSet<>();
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (knowsRewind(player)) known.add(player.getUUID());
            }
            REWINDERS.clear();
            REWINDERS.addAll(known);
            // Histories of players who left or lost the skill are discarded here.
            HISTORY.keySet().retainAll(known);
        }
        if (REWINDERS.isEmpty()) return;

        NightmareTimeMagicConfig.Rewind cfg = cfg().Rewind;
        // The sampling interval is at least 1 tick, and samples are taken only on ticks divisible
        // by it.
        int interval = Math.max(1, cfg.sampleIntervalTicks);
        if (server.getTickCount() % interval != 0) return;
        // Example: rewindTicks 100 and interval 5 give a cap of 21 samples, so the oldest sample
        // is about 100 ticks old once the history is full.
        int cap = Math.max(1, cfg.rewindTicks) / interval + 1;

        for (UUID id : REWINDERS) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // Death, spectator mode or leaving the server wipes the history, so the rewind cannot
            // reach back past those moments.
            if (player == null || !player.isAlive() || player.isSpectator()) {
                HISTORY.remove(id);
                continue;
            }
            // The deque is created on the first sample, so a player who just qualified has no past
            // until the next sampling tick.
            ArrayDeque<Snapshot> deque = HISTORY.computeIfAbsent(id, k -> new ArrayDeque<>());
            deque.addLast(snapshot(player));
            while (deque.size() > cap) deque.removeFirst();
        }
    }

    /**
     * The front of the deque is the oldest sample, which is the rewind destination.
     */
    private static @Nullable Snapshot oldest(LivingEntity caster) {
        ArrayDeque<Snapshot> deque = HISTORY.get(caster.getUUID());
        return deque == null || deque.isEmpty() ? null : deque.peekFirst();
    }

    // Why a rewind cannot happen right now, as the translation key of the refusal - or null when
    // it can.
    public static @Nullable String rewindBlocker(ServerLevel level, LivingEntity caster) {
        // Checks run in order: no player or no history, then a different dimension, then an
        // unloaded, out-of-border or blocked destination. The first failure gives the key.
        if (!(caster instanceof ServerPlayer player)) return "trnightmare.magic.rewind.no_past";
        Snapshot past = oldest(player);
        if (past == null) return "trnightmare.magic.rewind.no_past";
        if (!past.dim().equals(level.dimension())) return "trnightmare.magic.rewind.other_world";
        Vec3 dest = past.pos();
        // The player's current box is moved to the destination, so the collision test uses the
        // player's real size there.
        AABB body = player.getBoundingBox().move(dest.subtract(player.position()));
        if (!level.isLoaded(BlockPos.containing(dest))
                || !level.getWorldBorder().isWithinBounds(BlockPos.containing(dest))
                || !level.noCollision(player, body)) {
            return "trnightmare.magic.rewind.obstructed";
        }
        return null;
    }

    public static boolean rewind(ServerLevel level, LivingEntity caster, long seed) {
        // Relies on rewindBlocker: a null result means the player's history exists and is
        // non-empty, so the deque below has a first element.
        if (rewindBlocker(level, caster) != null || !(caster instanceof ServerPlayer player)) {
            return false;
        }
        NightmareTimeMagicConfig.Rewind cfg = cfg().Rewind;
        ArrayDeque<Snapshot> deque = HISTORY.get(player.getUUID());
        // The destination is the oldest sample, the same one rewindBlocker checked.
        Snapshot past = deque.peekFirst();

        // The effect path: the current position, then the samples newest-first, ending at the
        // destination.
        List<Vec3> path = new ArrayList<>();
        path.add(player.position());
        List<Snapshot> samples = new ArrayList<>(deque);
        // Thins the path to about 24 points. Example: 50 samples give a step of 2 and visit
        // indices 49, 47 down to 1, for 25 points before the final destination.
        int step = Math.max(1, samples.size() / 24);
        for (int i = samples.size() - 1; i >= 0; i -= step) {
            Snapshot s = samples.get(i);
            // Samples from a different world are not on the path.
            if (s.dim().equals(level.dimension())) path.add(s.pos());
        }
        path.add(past.pos());

        Vec3 from = player.position();
        Vec3 dest = past.pos();
        // Dismount before teleporting.
        if (player.isPassenger()) player.stopRiding();
        // Teleports through the network connection with the recorded facing.
        player.connection.teleport(dest.x, dest.y, dest.z, past.yRot(), past.xRot());
        // Clear motion and fall distance after the jump.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0f;
        // Marks the player so the zeroed motion is sent to the client.
        player.hurtMarked = true;

        // Health only ever goes up: the recorded value is used when it is higher than the current
        // one, capped at max health.
        if (cfg.restoreHealth && past.health() > player.getHealth()) {
            player.setHealth(Math.min(player.getMaxHealth(), past.health()));
        }
        // Removes harmful effects whose type was not present in the snapshot; effects the player
        // already had at that moment stay.
        if (cfg.clearNewHarmfulEffects) {
            List<Holder<MobEffect>> drop = new ArrayList<>();
            for (MobEffectInstance inst : player.getActiveEffects()) {
                if (inst.getEffect().value().getCategory() == MobEffectCategory.HARMFUL
                        && !past.harmful().contains(inst.getEffect())) {
                    drop.add(inst.getEffect());
                }
            }
            for (Holder<MobEffect> effect : drop) player.removeEffect(effect);
        }
        // The recorded history is spent by the rewind.
        deque.clear();

        fx(level, dest, new TimeMagicFxPacket(5, player.getId(),
                -1, from, dest, 0, player.getBbHeight(), 0.0f, seed, path));
        level.playSound(null, from.x, from.y, from.z, SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 0.8f, 0.6f);
        level.playSound(null, dest.x, dest.y, dest.z, SoundEvents.BELL_RESONATE,
                SoundSource.PLAYERS, 1.0f, 1.8f);
        cue(level, dest, 0.8f);
        return true;
    }

    // =========================================================================
    // Temporal Echo
    // =========================================================================

    public static void startEcho(ServerLevel level, LivingEntity caster, long seed) {
        NightmareTimeMagicConfig.TemporalEcho cfg = cfg().TemporalEcho;
        int ticks = Math.max(1, cfg.durationTicks);
        ECHOERS.put(caster.getUUID(), new Echoing(caster, ticks, seed));
        Vec3 at = caster.position();
        fx(level, at, new TimeMagicFxPacket(6, caster.getId(), -1,
                at, at, ticks, 0.0f, 0.0f, seed));
        castFlourish(level, caster, 1.2f, seed);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 1.4f, 0.8f);
        cue(level, at, 1.2f);
    }

    // Queues an echo of a hit dealt by an attacker with an active Temporal Echo mark. Replayed
    // hits (echoDepth) and deferred timestop damage are never echoed.
    public static void onHit(LivingEntity target, DamageSource source, float amount) {
        // echoDepth blocks replayed hits from queuing further echoes, and empty marks skip the
        // work for every ordinary hit.
        if (echoDepth > 0 || amount <= 0.0f || ECHOERS.isEmpty()) return;
        if (TimestopHandler.isApplyingDeferredDamage(target)) return;
        // Only a living attacker striking someone other than itself can echo.
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == target) return;
        Echoing echoing = ECHOERS.get(attacker.getUUID());
        if (echoing == null || echoing.entity != attacker) return;
        NightmareTimeMagicConfig.TemporalEcho cfg = cfg().TemporalEcho;
        // Example: a 10-damage hit with echoDamageFraction 0.4 queues a 4-damage echo; a fraction
        // of 0 or less queues nothing.
        float echo = amount * Math.max(0.0f, cfg.echoDamageFraction);
        if (echo <= 0.0f) return;
        // The delay is at least 1 tick. The seed mixes the mark's seed, the target id and the
        // queue size, so echoes queued together get different seeds.
        ECHOES.add(new PendingEcho(attacker, target, source, echo, Math.max(1, cfg.echoDelayTicks),
                echoing.seed * 31L + target.getId() + ECHOES.size()));
    }

    /**
     * First counts down the marks and sends their closing effect. It then fires every echo whose
     * delay has run out, if its target is still alive, in the attacker's level and within range.
     */
    private static void tickEchoes(MinecraftServer server) {
        if (!ECHOERS.isEmpty()) {
            Iterator<Echoing> it = ECHOERS.values().iterator();
            while (it.hasNext()) {
                Echoing echoing = it.next();
                LivingEntity entity = echoing.entity;
                if (entity.level().getServer() != server) continue;
                // A mark ends on expiry, on death or on removal of the marked entity; echoes it
                // already queued still fire.
                if (--echoing.left <= 0 || !entity.isAlive() || entity.isRemoved()) {
                    it.remove();
                    if (entity.level() instanceof ServerLevel level) {
                        Vec3 at = entity.position();
                        fx(level, at, new TimeMagicFxPacket(8,
                                entity.getId(), -1, at, at, 0, 0.0f, 0.0f, echoing.seed));
                    }
                }
            }
        }
        if (ECHOES.isEmpty()) return;

        // The range is at least 1 block and is measured between attacker and target when the echo
        // fires.
        double range = Math.max(1.0, cfg().TemporalEcho.echoRange);
        // Collect the due echoes first so the replayed hits run outside the list's iterator.
        List<PendingEcho> due = new ArrayList<>();
        Iterator<PendingEcho> it = ECHOES.iterator();
        while (it.hasNext()) {
            PendingEcho echo = it.next();
            if (echo.target.level().getServer() != server) continue;
            if (--echo.left > 0) continue;
            it.remove();
            due.add(echo);
        }
        // Holds the previous replay's target id; -1 matches no entity, so the first replay always
        // gets its effect.
        int lastEchoTarget = -1;
        for (PendingEcho echo : due) {
            LivingEntity target = echo.target;
            // A due echo is spent even when its replay is skipped.
            if (!target.isAlive() || target.isRemoved()
                    || target.level() != echo.attacker.level()
                    || target.distanceTo(echo.attacker) > range) {
                continue;
            }
            // Raised around the replay so that onHit, if this damage reaches it, ignores the hit.
            // The finally block restores the depth even if hurting throws.
            echoDepth++;
            try {
                ExplosionBlasts.hurt(target, echo.source, echo.amount);
            } finally {
                echoDepth--;
            }
            // Consecutive echoes on the same target share one effect.
            boolean repeat = target.getId() == lastEchoTarget;
            // Only back-to-back echoes in this pass are merged; the same target later in the list,
            // after another target, gets its own effect again.
            lastEchoTarget = target.getId();
            if (!repeat && target.level() instanceof ServerLevel level) {
                Vec3 at = target.position();
                fx(level, at, new TimeMagicFxPacket(7, echo.attacker.getId(),
                        target.getId(), at, new Vec3(target.getBbWidth(), target.getBbHeight(), 0.0),
                        0, 1.0f, 0.0f, echo.seed));
                level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.PLAYERS, 1.2f, 0.7f);
            }
        }
    }

    // =========================================================================
    // Entropy
    // =========================================================================

    public static void startEntropy(ServerLevel level, LivingEntity caster, LivingEntity target,
                                    DamageSource source, float scale, long seed) {
        // Begins aging the target: any existing rot on it is replaced, then the start effect and
        // sounds are sent.
        NightmareTimeMagicConfig.Entropy cfg = cfg().Entropy;
        int ticks = Math.max(1, cfg.durationTicks);
        // One rot at a time: the fresh source and scale are the ones that count.
        AGING.removeIf(a -> a.target == target);
        // The duration is at least 1 tick; damage happens only on every 20th tick of it.
        AGING.add(new Aging(level, caster, target, source, scale, ticks, seed));
        Vec3 at = target.position();
        fx(level, at, new TimeMagicFxPacket(9, caster.getId(), target.getId(),
                at, new Vec3(target.getBbWidth(), target.getBbHeight(), 0.0),
                ticks, 1.0f, 0.0f, seed));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.SAND_BREAK, SoundSource.PLAYERS,
                1.6f, 0.5f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WITHER_AMBIENT, SoundSource.PLAYERS,
                0.6f, 1.6f);
        cue(level, at, 2.0f);
    }

    // One second of aging: damage, armor wear, stripped beneficial effects and weakness.
    private static void ageOnce(Aging aging, NightmareTimeMagicConfig.Entropy cfg) {
        LivingEntity target = aging.target;
        // Bosses take the flat boss damage. Others take maxHealth times the fraction, capped at
        // the maximum. Example: 40 max health, fraction 0.05 and cap 4 give 2 per second, then
        // multiplied by the rot's scale.
        float damage = WoodMagic.isBoss(target)
                ? cfg.bossDamagePerSecond
                : Math.min(cfg.maxDamagePerSecond,
                        target.getMaxHealth() * Math.max(0.0f, cfg.maxHealthFractionPerSecond));
        SplitMagicDamage.hurt(target, aging.source, damage * aging.scale, true);
        // Each damageable item in an armor slot loses this much durability per second; 0 or less
        // turns wear off.
        int wear = Math.max(0, cfg.armorDurabilityPerSecond);
        if (wear > 0) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (!slot.isArmor()) continue;
                ItemStack stack = target.getItemBySlot(slot);
                if (!stack.isEmpty() && stack.isDamageableItem()) {
                    stack.hurtAndBreak(wear, target, slot);
                }
            }
        }
        if (cfg.stripBeneficialEffects) {
            List<Holder<MobEffect>> drop = new ArrayList<>();
            for (MobEffectInstance inst : target.getActiveEffects()) {
                if (inst.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL) {
                    drop.add(inst.getEffect());
                }
            }
            for (Holder<MobEffect> effect : drop) target.removeEffect(effect);
        }
        // A 30-tick weakness renewed every 20 ticks stays on for the whole rot and ends shortly
        // after it.
        effect(target, MobEffects.WEAKNESS, 30, cfg.weaknessAmplifier);

        Vec3 at = target.position();
        aging.level.playSound(null, at.x, at.y, at.z, SoundEvents.GRAVEL_BREAK, SoundSource.PLAYERS,
                0.9f, 0.6f);
    }

    /**
     * Advances each rot by one tick; the rot ends when its duration runs out or its target dies,
     * is removed or changes level.
     */
    private static void tickAging(MinecraftServer server) {
        if (AGING.isEmpty()) return;
        NightmareTimeMagicConfig.Entropy cfg = cfg().Entropy;
        // A copy is iterated so entries can be removed from AGING during the pass.
        List<Aging> ticking = new ArrayList<>(AGING);
        for (Aging aging : ticking) {
            if (aging.level.getServer() != server) continue;
            LivingEntity target = aging.target;
            // A dead, removed or departed target ends the rot at once.
            boolean gone = !target.isAlive() || target.isRemoved() || target.level() != aging.level;
            // Example: a duration of 100 ticks ages the target at ticks 20, 40, 60, 80 and 100;
            // the last pulse lands on the same tick the countdown reaches zero.
            aging.age++;
            if (!gone && aging.age % 20 == 0) {
                ageOnce(aging, cfg);
                // A target killed by this pulse ends the rot on the same tick.
                gone = !target.isAlive();
            }
            if (gone || --aging.left <= 0) {
                AGING.remove(aging);
                Vec3 at = target.position();
                fx(aging.level, at, new TimeMagicFxPacket(10, aging.caster.getId(),
                        target.getId(), at, at, 0, 0.0f, 0.0f, aging.seed));
            }
        }
    }

    // =========================================================================
    // Stopped World
    // =========================================================================

    public static void stopWorld(ServerLevel level, LivingEntity caster, long seed) {
        // Starts a timestop pulse centred at the caster's mid-height and tracks it as a Stop, so
        // it can be ended early or have its end effect sent.
        NightmareTimeMagicConfig.StoppedWorld cfg = cfg().StoppedWorld;
        int ticks = Math.max(1, cfg.durationTicks);
        double radius = Math.max(1.0, cfg.radius);
        // The boss freeze is clamped between 0 and the full duration.
        int bossTicks = Math.max(0, Math.min(cfg.bossFreezeTicks, ticks));
        boolean follow = TimestopHandler.followsCaster();
        // Mid-height of the caster at cast time; this is the fixed centre used when the pulse does
        // not follow the caster.
        Vec3 center = caster.position().add(0.0, caster.getBbHeight() * 0.5, 0.0);
        long start = level.getGameTime();

        // Given to the pulse as its release test. It measures from a zone centre to the entity's
        // box centre against the radius plus half the entity's width, so the zone is a sphere even
        // though the capture box is a cube.
        Predicate<LivingEntity> release = e -> {
            // Released once outside the zone (centred on the caster when following), and bosses
            // once their freeze time has passed.
            Vec3 c = follow && caster.isAlive() && !caster.isRemoved()
                    ? caster.position().add(0.0, caster.getBbHeight() * 0.5, 0.0) : center;
            double reach = radius + e.getBbWidth() * 0.5;
            if (e.getBoundingBox().getCenter().distanceToSqr(c) > reach * reach) return true;
            return WoodMagic.isBoss(e) && e.level().getGameTime() - start >= bossTicks;
        };
        // A cube extending the radius from the centre on every axis.
        AABB box = new AABB(center, center).inflate(radius);
        // A re-cast ends the caster's previous stop first.
        Stop old = STOPS.remove(caster.getUUID());
        if (old != null) TimestopHandler.endPulse(level.getServer(), old.pulseId);
        // Pulse settings come from config; the returned id is the handle stored in the Stop.
        UUID pulse = TimestopHandler.pulse(level, caster, box, ticks)
                .release(release)
                .alliesExempt(cfg.alliesExempt)
                .followCaster(follow)
                .damageMultiplier(cfg.storedDamageMultiplier)
                .start();
        // Keyed by caster, so each caster has at most one tracked stop.
        STOPS.put(caster.getUUID(), new Stop(level, caster, pulse, center, ticks, seed));

        fx(level, center, new TimeMagicFxPacket(11, caster.getId(), -1,
                center, center, ticks, (float) radius, follow ? 1.0f : 0.0f, seed));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BELL_BLOCK,
                SoundSource.PLAYERS, 2.0f, 0.5f);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 1.6f, 0.5f);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 0.6f, 0.5f);
    }

    /**
     * Sends the end effect and sound. Only an early end calls endPulse; on a natural end the pulse
     * has already stopped or is left to expire on its own.
     */
    private static void endStop(Stop stop, boolean early) {
        if (early) TimestopHandler.endPulse(stop.level.getServer(), stop.pulseId);
        // When pulses follow the caster and the caster is still in the stop's level, the end
        // effect plays at the caster; otherwise it plays at the cast centre.
        Vec3 at = TimestopHandler.followsCaster() && stop.caster.level() == stop.level
                ? stop.caster.position().add(0.0, stop.caster.getBbHeight() * 0.5, 0.0)
                : stop.center;
        fx(stop.level, at, new TimeMagicFxPacket(12, stop.caster.getId(), -1,
                at, at, 0, 0.0f, 0.0f, stop.seed));
        stop.level.playSound(null, at.x, at.y, at.z, SoundEvents.BELL_RESONATE, SoundSource.PLAYERS,
                1.6f, 0.6f);
    }

    /**
     * Ends a stop early if its caster is dead or removed and the config says so. Otherwise it ends
     * the stop once its countdown runs out or TimestopHandler reports the pulse inactive.
     */
    private static void tickStops(MinecraftServer server) {
        if (STOPS.isEmpty()) return;
        boolean endOnLoss = cfg().StoppedWorld.endOnCasterLoss;
        Iterator<Stop> it = STOPS.values().iterator();
        while (it.hasNext()) {
            Stop stop = it.next();
            if (stop.level.getServer() != server) continue;
            boolean lost = !stop.caster.isAlive() || stop.caster.isRemoved();
            // With endOnCasterLoss off, a lost caster's stop keeps running until it expires.
            if (endOnLoss && lost) {
                it.remove();
                endStop(stop, true);
                continue;
            }
            // Checking isPulseActive also catches pulses ended elsewhere, such as by the recast in
            // stopWorld.
            if (--stop.left <= 0 || !TimestopHandler.isPulseActive(stop.pulseId)) {
                it.remove();
                endStop(stop, false);
            }
        }
    }

    // =========================================================================
    // Clock
    // =========================================================================

    // Called when a caster is gone: ends its stopped world if configured to, and drops its
    // per-caster spell state. The stop is removed from its map first, so it ends only once.
    public static void onCasterGone(MinecraftServer server, LivingEntity entity) {
        // If endOnCasterLoss is off, the stop stays tracked and runs to its end in tickStops.
        Stop stop = STOPS.get(entity.getUUID());
        if (stop != null && cfg().StoppedWorld.endOnCasterLoss) {
            STOPS.remove(entity.getUUID());
            endStop(stop, true);
        }
        // Removes the modifiers from the stored entity object, which may differ from the one
        // passed in.
        Accel accel = ACCELS.remove(entity.getUUID());
        if (accel != null) clearAccel(accel.entity);
        // Pending echoes keep their own attacker reference.
        ECHOERS.remove(entity.getUUID());
        HISTORY.remove(entity.getUUID());
    }

    /**
     * The six tickers run in this fixed order once per server tick; each ignores entries belonging
     * to another server.
     */
    public static void tickAll(MinecraftServer server) {
        tickAccels(server);
        tickFields(server);
        tickHistory(server);
        tickEchoes(server);
        tickAging(server);
        tickStops(server);
    }

    /**
     * Resets all state. Modifiers are removed and slowed shots released before their maps are
     * cleared, because afterwards nothing would know to undo them.
     */
    public static void clear() {
        for (Accel accel : ACCELS.values()) clearAccel(accel.entity);
        ACCELS.clear();
        for (LivingEntity entity : TEMPO_SLOWED.values()) {
            removeModifier(entity, Attributes.ATTACK_SPEED, TEMPO_ATTACK);
        }
        TEMPO_SLOWED.clear();
        // Shots that are dead, removed or frozen are skipped by releaseShot.
        for (SlowedShot shot : SLOWED_SHOTS.values()) releaseShot(shot);
        SLOWED_SHOTS.clear();
        FIELDS.clear();
        HISTORY.clear();
        REWINDERS.clear();
        ECHOERS.clear();
        ECHOES.clear();
        AGING.clear();
        STOPS.clear();
        echoDepth = 0;
    }
}
