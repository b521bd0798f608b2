/*
 * Server-side logic for a set of wind abilities: some casts act at once, while Roar, Wing Attack
 * and Sky Drill add a record to a static list that tickAll advances once per server tick until it
 * expires. Enchant buffs are kept per UUID in BUFFS; dealtMultiplier, takenMultiplier and
 * stateBits read them, and tickBuffs expires them and keeps the movement-speed modifier in step.
 * The TROIA ledger holds recent heal times per ally, so repeated Troia casts on the same ally get
 * weaker. All of this state is static and shared by every level, so each tick method skips records
 * that belong to another server, and clear() drops everything. Every cast also sends one effect
 * packet through fx and plays its sounds at the spot.
 */
package com.github.ixrotro.trnightmare.ability.magic.wind.skydragon;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSkyDragonMagicConfig;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerTraits;
import com.github.ixrotro.trnightmare.network.play2client.DragonSlayerFxPacket;
import com.github.ixrotro.trnightmare.registry.magic.SkyDragonMagics;

import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.entity.magic.shield.ShieldEntity;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only holder; the private constructor stops instances, and all state lives in the static
 * collections below.
 */
public final class SkyDragonMagic {

    /**
     * Key of the movement-speed modifier that speed() adds, so that method can find, replace or
     * remove its own modifier without touching any other.
     */
    public static final ResourceLocation VERNIER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sky_dragon_vernier");

    /**
     * The three mode values also index Buffs.until and Buffs.power, which is why enchant clamps
     * its mode to 0..2.
     */
    public static final int MODE_VERNIER = 0;
    public static final int MODE_ARMS = 1;
    public static final int MODE_ARMOR = 2;

    // ---- in-flight effects ----
    private static final class Breath {
        /**
         * One running Roar. start is the game time of the cast, and duration and pulseTicks are in
         * ticks.
         */
        final ServerLevel level;
        final DragonSlayerKit.Striker striker;
        final long start;
        final int duration;
        final int pulseTicks;
        final double length;
        /**
         * Half-angle of the breath cone; pointInCone reads it as degrees.
         */
        final double half;
        /**
         * startRoar sets this to the pulse count, so a foe can take at most one hit for each pulse
         * of the breath.
         */
        final int maxHits;
        /**
         * Hits taken so far, keyed by entity id rather than UUID; checked against maxHits in
         * tickBreaths.
         */
        final Map<Integer, Integer> hits = new HashMap<>();

        Breath(ServerLevel level, DragonSlayerKit.Striker striker, long start, int duration,
               int pulseTicks, double length, double half, int maxHits) {
            this.level = level;
            this.striker = striker;
            this.start = start;
            this.duration = duration;
            this.pulseTicks = pulseTicks;
            this.length = length;
            this.half = half;
            this.maxHits = maxHits;
        }
    }

    /**
     * One running Wing Attack. forward is fixed at cast time, so the arc does not turn when the
     * caster looks elsewhere during the sweep.
     */
    private static final class Sweep {
        final ServerLevel level;
        final DragonSlayerKit.Striker striker;
        final long start;
        final Vec3 forward;
        /**
         * Index 0 holds the ids hit by the blade that starts at the negative edge of the arc,
         * index 1 those hit by the blade that starts at the positive edge; a blade hits a foe only
         * once because Set.add returns false on a repeat.
         */
        final List<Set<Integer>> struck = List.of(new HashSet<>(), new HashSet<>());

        Sweep(ServerLevel level, DragonSlayerKit.Striker striker, long start, Vec3 forward) {
            this.level = level;
            this.striker = striker;
            this.start = start;
            this.forward = forward;
        }
    }

    /** A creature caught in Sky Drill's column, circling as it rises. */
    private static final class Spin {
        /**
         * angle is in radians around the drill center, taken from atan2(dz, dx) at capture. radius
         * eases toward a target ring in tickDrills, and baseY is the Y the creature had when
         * caught.
         */
        final LivingEntity entity;
        double angle;
        double radius;
        final double baseY;

        Spin(LivingEntity entity, double angle, double radius, double baseY) {
            this.entity = entity;
            this.angle = angle;
            this.radius = radius;
            this.baseY = baseY;
        }
    }

    /**
     * One running Sky Drill. center is the ground point chosen at cast time, dealt adds up damage
     * per entity id so nobody takes more than totalDamage, and lifted holds the creatures being
     * carried, keyed by entity id.
     */
    private static final class Drill {
        final ServerLevel level;
        final DragonSlayerKit.Striker striker;
        final Vec3 center;
        final long start;
        final Map<Integer, Float> dealt = new HashMap<>();
        final Map<Integer, Spin> lifted = new HashMap<>();

        Drill(ServerLevel level, DragonSlayerKit.Striker striker, Vec3 center, long start) {
            this.level = level;
            this.striker = striker;
            this.center = center;
            this.start = start;
        }
    }

    // ---- enchantment buffs: per mode, until / power ----
    private static final class Buffs {
        /**
         * Replaced on every enchant so the tick methods act on the entity object most recently
         * enchanted under this UUID. until holds the end game time for each mode, with 0 meaning
         * unused or expired; power holds that mode's strength.
         */
        LivingEntity entity;
        final long[] until = new long[3];
        final float[] power = new float[3];

        Buffs(LivingEntity entity) {
            this.entity = entity;
        }
    }

    /**
     * startRoar removes any older breath by the same caster first, so each caster has at most one
     * breath here.
     */
    private static final List<Breath> BREATHS = new ArrayList<>();

    /** Let go: stop the caster's breath started by {@code skill}. */
    public static void stopRoar(LivingEntity caster, ManasSkill skill) {
        // Matches on both the caster and the skill by identity, so a breath started through
        // another skill keeps running.
        BREATHS.removeIf(b -> b.striker.caster() == caster && b.striker.instance().getSkill() == skill);
    }
    /**
     * startWing never removes older entries, so one caster can have several sweeps running at
     * once.
     */
    private static final List<Sweep> SWEEPS = new ArrayList<>();
    private static final List<Drill> DRILLS = new ArrayList<>();
    /**
     * Keyed by UUID; tickBuffs removes an entry once none of its modes is active.
     */
    private static final Map<UUID, Buffs> BUFFS = new HashMap<>();
    /**
     * Troia tolerance ledger: recent cast times per ally, oldest first.
     * Casting at the same ally inside {@code toleranceSeconds} weakens each successive cast.
     */
    private static final Map<UUID, Deque<Long>> TROIA = new HashMap<>();

    /**
     * Never called; every member is static.
     */
    private SkyDragonMagic() {
    }

    /**
     * Reread on every call. The tick methods therefore pick up new settings, such as pulse damage,
     * on the next tick, while values copied into a record at cast time, such as the breath's
     * length and cone, stay fixed.
     */
    private static NightmareSkyDragonMagicConfig cfg() {
        return NightmareSkyDragonMagicConfig.get();
    }

    // ----------------------------------------------------------------- flags ----

    /** Whether the Sky Dragon Force toggle is on. */
    public static boolean forced(LivingEntity entity) {
        return DragonSlayerKit.toggled(entity, SkyDragonMagics.SKY_DRAGON_FORCE);
    }

    /** Whether the entity has learned Sky Dragon Appetite. */
    public static boolean knowsAppetite(LivingEntity entity) {
        return DragonSlayerKit.learned(entity, SkyDragonMagics.SKY_DRAGON_APPETITE);
    }

    /** The configured multiplier on supports while Dragon Force is active, else {@code 1}. */
    public static float supportScale(LivingEntity caster) {
        // A negative configured multiplier is clamped to 0, which turns supports off while Dragon
        // Force is active.
        return forced(caster) ? Math.max(0.0F, cfg().DragonForce.supportMultiplier) : 1.0F;
    }

    // ------------------------------------------------------------ shared seams ----

    /** Effects broadcast straight from the server. */
    public static void fx(ServerLevel level, Vec3 at, DragonSlayerFxPacket packet) {
        DragonSlayerKit.fx(level, at, packet);
    }

    /** A single scatter of wind around one point. */
    public static void gust(ServerLevel level, Vec3 at, float radius, long seed) {
        // The -1 slots stand for "no entity", in the same way fang passes -1 when it has no
        // target. The seed goes out with the packet unchanged.
        fx(level, at, new DragonSlayerFxPacket(89,
                -1, -1, at, at, 0, radius, 0.0F, seed));
    }

    /** The caster's gaze flattened onto the horizontal plane, as a unit vector. */
    public static Vec3 flatForward(LivingEntity entity) {
        // Drops the vertical part of the look vector, so the result stays level whatever the
        // pitch.
        Vec3 look = entity.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        // Looking almost straight up or down leaves a horizontal length under 0.01, so the yaw is
        // used instead; a yaw of 0 gives (0, 0, 1).
        if (flat.lengthSqr() < 1.0E-4) {
            float yaw = entity.getYRot() * Mth.DEG_TO_RAD;
            flat = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
        }
        return flat.normalize();
    }

    /** Living, non-spectating allies of the caster and any player count as friendly. */
    public static boolean friendly(LivingEntity caster, LivingEntity other) {
        // Any living player counts as friendly even when ExplosionBlasts.ally would say no.
        if (!other.isAlive() || other.isSpectator()) {
            return false;
        }
        return ExplosionBlasts.ally(caster, other) || other instanceof Player;
    }

    /**
     * What a support cast washes over: the ally actually looked at — within
     * {@link NightmareSkyDragonMagicConfig.General#supportRange} — or the caster alone.
     */
    public static LivingEntity supportTarget(LivingEntity caster) {
        // The range comes from config and the other arguments are passed as they are. The caster
        // is returned when nothing is targeted, when the caster is its own target, or when the
        // target is not friendly.
        LivingEntity look = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, caster, cfg().General.supportRange, 1.2, false, true, true);
        return look == null || look == caster || !friendly(caster, look) ? caster : look;
    }

    public static boolean dragon(LivingEntity entity) {
        return DragonSlayerTraits.isDragon(entity);
    }

    /** The ground beneath {@code at}, so Sky Drill's dome rests on it instead of floating. */
    private static Vec3 ground(ServerLevel level, Vec3 at) {
        // The ray starts 1.5 above the point so a point slightly sunk into a block still finds its
        // top surface. It reaches 16 below and ignores fluids, and on a miss the point is kept as
        // it was.
        BlockHitResult hit = level.clip(new ClipContext(at.add(0.0, 1.5, 0.0),
                at.add(0.0, -16.0, 0.0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
        return hit.getType() == HitResult.Type.MISS ? at : hit.getLocation();
    }

    // ----------------------------------------------------------- offense ----

    public static void startRoar(ServerLevel level, DragonSlayerKit.Striker striker) {
        NightmareSkyDragonMagicConfig.Roar cfg = cfg().Roar;
        LivingEntity caster = striker.caster();
        // Duration and pulse are floored at 1 tick, so the division below cannot be by zero.
        int duration = Math.max(1, cfg.durationTicks);
        int pulse = Math.max(1, cfg.pulseTicks);
        // Ceiling division: pulses fall on ages 0, pulse, 2*pulse and so on below duration. For
        // example, 40 ticks with a 10-tick pulse gives 4 pulses, at ages 0, 10, 20 and 30.
        int pulses = (duration + pulse - 1) / pulse;
        double half = DragonSlayerKit.clampCone(cfg.coneDegrees);

        // Replaces the caster's earlier breath, so recasting restarts the duration and clears the
        // hit counts instead of stacking.
        BREATHS.removeIf(b -> b.striker.caster() == caster);
        BREATHS.add(new Breath(level, striker, level.getGameTime(), duration, pulse,
                cfg.length, half, pulses));

        Vec3 eye = caster.getEyePosition();
        // Sent once at cast time, carrying the whole duration, length and half-angle.
        fx(level, eye, new DragonSlayerFxPacket(80,
                caster.getId(), -1, eye, eye, duration, (float) cfg.length, (float) half,
                caster.getRandom().nextLong()));
    }

    public static void claw(ServerLevel level, DragonSlayerKit.Striker striker,
                              LivingEntity target) {
        NightmareSkyDragonMagicConfig.Claw cfg = cfg().Claw;
        LivingEntity caster = striker.caster();
        // The knockback follows the full look vector, so looking upward also lifts the target.
        Vec3 look = caster.getLookAngle().normalize();

        // The aimed target takes both the damage and the knockback, whatever its distance.
        striker.hit(target, cfg.damage);
        DragonSlayerKit.push(target, look, cfg.knockback);

        Vec3 center = caster.position().add(0.0, caster.getBbHeight() * 0.5, 0.0);
        // The box is a coarse first pass padded by 2 blocks; DragonSlayerKit.inside then makes the
        // real radius check. The aimed target is left out so it is not pushed a second time.
        AABB box = new AABB(center, center).inflate(cfg.gustRadius + 2.0);
        for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> DragonSlayerKit.enemy(caster, e) && e != target)) {
            if (DragonSlayerKit.inside(other, center, cfg.gustRadius)) {
                DragonSlayerKit.pushFrom(other, center, cfg.gustKnockback);
            }
        }

        Vec3 at = target.getBoundingBox().getCenter();
        fx(level, at, new DragonSlayerFxPacket(81,
                caster.getId(), target.getId(), center, at, 0,
                (float) cfg.gustRadius, 0.0F, caster.getRandom().nextLong()));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                SoundSource.PLAYERS, 1.3F, 1.1F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
                SoundSource.PLAYERS, 1.0F, 1.2F);
    }

    public static void startWing(ServerLevel level, DragonSlayerKit.Striker striker) {
        NightmareSkyDragonMagicConfig.WingAttack cfg = cfg().WingAttack;
        LivingEntity caster = striker.caster();
        // Captured once and stored in the Sweep, so the blades keep this heading for the whole
        // sweep.
        Vec3 fwd = flatForward(caster);

        // Only registers the sweep; tickSweeps does all the hitting and pulling.
        SWEEPS.add(new Sweep(level, striker, level.getGameTime(), fwd));
        Vec3 center = caster.position().add(0.0, caster.getBbHeight() * 0.55, 0.0);
        // the target slot carries the forward direction of the sweep
        fx(level, center, new DragonSlayerFxPacket(82,
                caster.getId(), -1, center, fwd, Math.max(1, cfg.sweepTicks),
                (float) cfg.reach, (float) cfg.arcDegrees, caster.getRandom().nextLong()));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 1.4F, 1.3F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BREEZE_SHOOT,
                SoundSource.PLAYERS, 1.2F, 1.1F);
    }

    /**
     * Crushing Fang strikes the aimed foe plus every enemy standing inside the arc in front of
     * the caster: wind-element magic damage with the configured barrier bypass, and a knockback
     * away from the caster.
     */
    public static void fang(ServerLevel level, DragonSlayerKit.Striker striker,
                             @Nullable LivingEntity target) {
        NightmareSkyDragonMagicConfig.CrushingFang cfg = cfg().CrushingFang;
        LivingEntity caster = striker.caster();
        Vec3 fwd = flatForward(caster);
        // Horizontal perpendicular to fwd; with fwd = (0, 0, 1) it is (-1, 0, 0). Together they
        // give a signed angle from the facing direction.
        Vec3 right = new Vec3(-fwd.z, 0.0, fwd.x);
        Vec3 center = caster.position().add(0.0, caster.getBbHeight() * 0.55, 0.0);
        // Half the arc in radians, with the arc clamped to 1..360 degrees; a 90-degree arc gives
        // about 0.785.
        double half = Math.toRadians(Mth.clamp(cfg.arcDegrees, 1.0, 360.0)) * 0.5;

        List<LivingEntity> victims = new ArrayList<>();
        // The aimed target is always struck, without the arc, enemy or height checks that the
        // others must pass.
        if (target != null) {
            victims.add(target);
        }
        AABB box = new AABB(center, center).inflate(cfg.arcRadius + 2.0, 3.0, cfg.arcRadius + 2.0);
        for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> DragonSlayerKit.enemy(caster, e) && e != target)) {
            Vec3 rel = other.getBoundingBox().getCenter().subtract(center);
            // Skips foes more than 2 blocks plus half their height above or below the caster's
            // mid-body.
            if (Math.abs(rel.y) > 2.0 + other.getBbHeight() * 0.5) {
                continue;
            }
            Vec3 flat = new Vec3(rel.x, 0.0, rel.z);
            double dist = flat.length();
            // The reach is measured to the near edge of the foe, so half its width is added to the
            // arc radius.
            if (dist > cfg.arcRadius + other.getBbWidth() * 0.5) {
                continue;
            }
            // Within 0.5 blocks the direction is unstable, so the foe counts as straight ahead.
            // Otherwise atan2 gives the signed angle; a foe exactly to the side gives plus or
            // minus pi/2, which lies inside only when the arc is at least 180 degrees.
            double ang = dist < 0.5 ? 0.0 : Math.atan2(flat.dot(right), flat.dot(fwd));
            if (Math.abs(ang) <= half) {
                victims.add(other);
            }
        }

        for (LivingEntity victim : victims) {
            // A fresh source is built for each victim, and the barrier level is only ever raised:
            // a source already at 0.7 stays at 0.7 when the config asks for 0.5.
            DamageSource source = SplitMagicDamage.elementSource(striker.magic(), striker.instance(),
                    caster, striker.mode(), TensuraDamageTypes.WIND_ELEMENTAL);
            // Raise the barrier bypass level to at least the configured value.
            if (source instanceof TensuraDamageSource tensura && cfg.barrierBypass > 0.0F) {
                tensura.tensura$setBarrierBypassLevel(Math.max(
                        tensura.tensura$getBarrierBypassLevel(), cfg.barrierBypass));
            }
            // The configured damage is scaled by the striker, and the flag is passed as it is.
            SplitMagicDamage.hurt(victim, source, cfg.damage * striker.scale(), true);
            Vec3 away = victim.position().subtract(caster.position());
            // A victim standing exactly on the caster is pushed along the facing direction,
            // because the direction away from the caster is zero there.
            DragonSlayerKit.push(victim, away.lengthSqr() < 1.0E-4 ? fwd : away, cfg.knockback);
        }

        // With no target, the effect aims at a point 60% of the arc radius ahead.
        Vec3 aim = target != null ? target.getBoundingBox().getCenter()
                : center.add(fwd.scale(cfg.arcRadius * 0.6));
        fx(level, center, new DragonSlayerFxPacket(83,
                caster.getId(), target == null ? -1 : target.getId(), center, aim, 0,
                (float) cfg.arcRadius, (float) cfg.arcDegrees, caster.getRandom().nextLong()));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 1.6F, 0.8F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
                SoundSource.PLAYERS, 1.4F, 0.7F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GLASS_BREAK,
                SoundSource.PLAYERS, 0.6F, 1.6F);
    }

    // ----------------------------------------------------------- support ----

    /**
     * The effectiveness Troia grants {@code target} right now, and records this cast: each
     * successive cast at the same ally inside the tolerance window is weaker, bottoming out at the
     * configured floor.
     */
    public static float troiaEffectiveness(LivingEntity target) {
        NightmareSkyDragonMagicConfig.Troia cfg = cfg().Troia;
        long now = target.level().getGameTime();
        // Window in ticks at 20 per second. A negative setting gives 0, which makes every entry
        // count as aged out, so casts never weaken.
        long window = Math.max(0L, cfg.toleranceSeconds * 20L);
        // The deque for this ally is created on first use; tickAll later removes it once all its
        // entries have aged out.
        Deque<Long> casts = TROIA.computeIfAbsent(target.getUUID(), id -> new ArrayDeque<>());
        // Drop casts that have aged out of the tolerance window.
        while (!casts.isEmpty() && now - casts.peekFirst() >= window) {
            casts.pollFirst();
        }
        // Each recent cast at this ally lowers the effectiveness, down to the floor.
        float effect = Math.max(Mth.clamp(cfg.minimumEffectiveness, 0.0F, 1.0F),
                1.0F - Math.max(0.0F, cfg.tolerancePerCast) * casts.size());
        // Recording happens on every call, so this method must run exactly once per cast or the
        // falloff is counted twice.
        casts.addLast(now);
        return effect;
    }

    public static void troia(ServerLevel level, LivingEntity caster, LivingEntity target) {
        NightmareSkyDragonMagicConfig.Troia cfg = cfg().Troia;
        float effect = troiaEffectiveness(target);
        // For example, 20 max health, a 0.25 heal fraction, 0.5 effectiveness and scale 1 give a
        // 2.5 heal.
        float amount = target.getMaxHealth() * Math.max(0.0F, cfg.healFraction)
                * effect * supportScale(caster);
        // A heal of zero, from a zero fraction or zero scale, is skipped, but the immunity and
        // cleanse below still apply.
        if (amount > 0.0F) {
            target.heal(amount);
        }
        DragonSlayerTraits.grantTroiaImmunity(target);
        if (cfg.cleanse) {
            target.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            target.removeEffect(MobEffects.POISON);
            target.removeEffect(MobEffects.WEAKNESS);
            target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS));
        }
        Vec3 feet = target.position();
        fx(level, feet, new DragonSlayerFxPacket(84,
                caster.getId(), target.getId(), feet, caster.getEyePosition(), 0,
                target.getBbHeight(), target.getBbWidth(), caster.getRandom().nextLong()));
        level.playSound(null, feet.x, feet.y, feet.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 1.2F, 1.4F);
        level.playSound(null, feet.x, feet.y, feet.z, SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 0.6F, 1.8F);
    }

    public static void enchant(ServerLevel level, LivingEntity caster, LivingEntity target,
                                 int mode) {
        NightmareSkyDragonMagicConfig.Enchant cfg = cfg().Enchant;
        // Out-of-range modes fall into the nearest valid one: -1 becomes Vernier and 5 becomes
        // Armor.
        int m = Mth.clamp(mode, 0, 2);
        float scale = supportScale(caster);
        float power = switch (m) {
            case MODE_VERNIER -> (float) cfg.vernierSpeed * scale;
            case MODE_ARMS -> cfg.armsDamage * scale;
            // Armor power is capped by armorCap clamped to [0, 1], so incoming damage can never
            // drop below 1 - cap. With a reduction of 0.3, scale 1.5 and cap 0.4, the power is
            // min(0.4, 0.45) = 0.4, so damage taken becomes 0.6x.
            default -> Math.min(Mth.clamp(cfg.armorCap, 0.0F, 1.0F), cfg.armorReduction * scale);
        };

        Buffs buffs = BUFFS.computeIfAbsent(target.getUUID(), id -> new Buffs(target));
        buffs.entity = target;
        // A recast overwrites the end time and power rather than adding to them. The duration is
        // floored at 1 second, so 10 seconds ends 200 ticks from now.
        buffs.until[m] = level.getGameTime() + Math.max(1, cfg.durationSeconds) * 20L;
        buffs.power[m] = Math.max(0.0F, power);
        // The speed modifier is applied here as well, so the boost starts at once instead of on
        // the next tickBuffs pass.
        if (m == MODE_VERNIER) {
            // the speed buff is a movement-speed attribute modifier
            speed(target, buffs.power[m]);
        }

        DragonSlayerKit.track(target);
        Vec3 feet = target.position();
        fx(level, feet, new DragonSlayerFxPacket(85,
                caster.getId(), target.getId(), feet, caster.getEyePosition(), m,
                target.getBbHeight(), target.getBbWidth(), caster.getRandom().nextLong()));
        // The pitch rises with the mode: 1.2, 1.4, then 1.6.
        level.playSound(null, feet.x, feet.y, feet.z, SoundEvents.AMETHYST_CLUSTER_PLACE,
                SoundSource.PLAYERS, 1.0F, 1.2F + 0.2F * m);
        level.playSound(null, feet.x, feet.y, feet.z, SoundEvents.BREEZE_IDLE_AIR,
                SoundSource.PLAYERS, 1.0F, 1.4F);
    }

    /**
     * Keeps at most one VERNIER modifier on the entity's movement speed; entities without that
     * attribute are left alone.
     */
    private static void speed(LivingEntity entity, double amount) {
        AttributeInstance attribute = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attribute == null) {
            return;
        }
        AttributeModifier current = attribute.getModifier(VERNIER);
        // A zero or negative amount means "no buff", so any existing modifier is taken off.
        if (amount <= 0.0) {
            if (current != null) {
                attribute.removeModifier(VERNIER);
            }
            return;
        }
        // When the amount is unchanged nothing is done, because tickBuffs calls this every tick
        // while the buff runs.
        if (current != null && current.amount() == amount) {
            return;
        }
        // An attribute can hold only one modifier per id, so the old one goes before the new one
        // is added.
        if (current != null) {
            attribute.removeModifier(VERNIER);
        }
        // ADD_MULTIPLIED_TOTAL multiplies the final speed by 1 + amount, so 0.2 means 20% faster.
        // The modifier is transient, so it is not saved with the entity.
        attribute.addTransientModifier(new AttributeModifier(VERNIER, amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * Strictly greater: a buff whose end time equals now has already expired.
     */
    private static boolean active(Buffs buffs, int mode, long now) {
        return buffs.until[mode] > now;
    }

    // ---------------------------------------------- damage multipliers / state ----

    /** Wind Weapon's damage multiplier on {@code attacker}'s outgoing damage. */
    public static float dealtMultiplier(LivingEntity attacker) {
        Buffs buffs = BUFFS.get(attacker.getUUID());
        // With power 0.5 the multiplier is 1.5. With no entry, or an expired Arms buff, it is 1.
        return buffs != null && active(buffs, MODE_ARMS, attacker.level().getGameTime())
                ? 1.0F + buffs.power[MODE_ARMS] : 1.0F;
    }

    /** Wind Armor's damage-taken multiplier on {@code victim}'s incoming damage. */
    public static float takenMultiplier(LivingEntity victim) {
        Buffs buffs = BUFFS.get(victim.getUUID());
        // With power 0.4 the victim takes 0.6x. The result is never below 0.
        return buffs != null && active(buffs, MODE_ARMOR, victim.level().getGameTime())
                ? Math.max(0.0F, 1.0F - buffs.power[MODE_ARMOR]) : 1.0F;
    }

    /**
     * Packed Sky Dragon state: bit 16 force; 17/18/19 vernier/arms/armor active.
     */
    public static int stateBits(LivingEntity entity) {
        int bits = 0;
        if (forced(entity)) {
            // Only bits 16 to 19 are set here, so the low 16 bits stay free for other state.
            bits |= 0x10000;
        }
        Buffs buffs = BUFFS.get(entity.getUUID());
        if (buffs != null) {
            long now = entity.level().getGameTime();
            if (active(buffs, MODE_VERNIER, now)) {
                bits |= 0x20000;
            }
            if (active(buffs, MODE_ARMS, now)) {
                bits |= 0x40000;
            }
            if (active(buffs, MODE_ARMOR, now)) {
                bits |= 0x80000;
            }
        }
        return bits;
    }

    // ----------------------------------------------------------- ultimate ----

    public static void startDrill(ServerLevel level, DragonSlayerKit.Striker striker) {
        NightmareSkyDragonMagicConfig.SkyDrill cfg = cfg().SkyDrill;
        LivingEntity caster = striker.caster();

        // A foe in sight within range anchors the drill at its feet. Otherwise the look ray stops
        // at the first block, or at full range in open air, and is then dropped to the ground.
        LivingEntity target = DragonSlayerKit.lookTarget(caster, cfg.range);
        Vec3 point;
        if (target != null) {
            point = ground(level, target.position());
        } else {
            Vec3 eye = caster.getEyePosition();
            Vec3 end = eye.add(caster.getLookAngle().normalize().scale(cfg.range));
            BlockHitResult hit = level.clip(new ClipContext(eye, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            point = ground(level, hit.getType() == HitResult.Type.MISS ? end : hit.getLocation());
        }

        // Only registers the drill; tickDrills does the catching, lifting and damage, and release
        // runs when it ends.
        DRILLS.add(new Drill(level, striker, point, level.getGameTime()));
        int duration = Math.max(1, cfg.durationTicks);
        fx(level, point, new DragonSlayerFxPacket(86,
                caster.getId(), -1, point, point, duration, (float) cfg.radius,
                (float) cfg.liftHeight, caster.getRandom().nextLong()));
        level.playSound(null, point.x, point.y, point.z, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
                SoundSource.PLAYERS, 2.4F, 0.5F);
        level.playSound(null, point.x, point.y, point.z, SoundEvents.ELYTRA_FLYING,
                SoundSource.PLAYERS, 1.6F, 1.4F);
    }

    // ---------------------------------------------------------- special ----

    /** Milky Way: a beam along the look ray, striking the foes along it (dragons for more). */
    public static void milkyWay(ServerLevel level, DragonSlayerKit.Striker striker) {
        NightmareSkyDragonMagicConfig.MilkyWay cfg = cfg().MilkyWay;
        LivingEntity caster = striker.caster();
        Vec3 dir = caster.getLookAngle().normalize();
        // The beam starts slightly below the eye and 0.6 blocks ahead of it.
        Vec3 from = caster.getEyePosition().add(0.0, -0.2, 0.0).add(dir.scale(0.6));
        Vec3 reach = from.add(dir.scale(cfg.range));

        BlockHitResult block = level.clip(new ClipContext(from, reach,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // The beam ends at the first solid block, so foes behind a wall are not struck.
        Vec3 end = block.getType() == HitResult.Type.MISS ? reach : block.getLocation();

        for (LivingEntity target : DragonSlayerKit.along(level, caster, from, end, cfg.hitRadius)) {
            // Dragons take more: 10 damage with a multiplier of 2 deals 20. A negative multiplier
            // is clamped to 0.
            float damage = cfg.damage * (dragon(target) ? Math.max(0.0F, cfg.dragonMultiplier) : 1.0F);
            striker.pulse(target, damage);
        }

        fx(level, from, new DragonSlayerFxPacket(87,
                caster.getId(), -1, from, end, Math.max(1, cfg.beamTicks), (float) cfg.hitRadius,
                0.0F, caster.getRandom().nextLong()));
        level.playSound(null, from.x, from.y, from.z, SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 2.0F, 1.6F);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.ENDER_DRAGON_GROWL,
                SoundSource.PLAYERS, 1.2F, 1.8F);
        level.playSound(null, end.x, end.y, end.z, SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 2.0F, 0.8F);
    }

    // --------------------------------------------------------- lifecycle ----

    public static void tickAll(MinecraftServer server) {
        // Each tick method skips records whose level belongs to another server.
        tickBreaths(server);
        tickSweeps(server);
        tickDrills(server);
        tickBuffs(server);
        // Troia ledger: prune fully-aged entries every 10 s so allies who never come back
        // don't pin an empty deque forever.
        if (!TROIA.isEmpty() && server.overworld().getGameTime() % 200L == 0L) {
            long now = server.overworld().getGameTime();
            long window = Math.max(0L, cfg().Troia.toleranceSeconds * 20L);
            TROIA.values().removeIf(casts -> casts.isEmpty() || now - casts.peekLast() >= window);
        }
    }

    /** Drop every in-flight effect, buff and Troia record. */
    public static void clear() {
        BREATHS.clear();
        SWEEPS.clear();
        DRILLS.clear();
        BUFFS.clear();
        TROIA.clear();
    }

    private static boolean pointInCone(Vec3 point, Vec3 origin, Vec3 dir, double length,
                                       double halfAngle) {
        // along is the distance along dir, which must be a unit vector. The test accepts points
        // from half a block behind the origin to half a block past the far end.
        Vec3 to = point.subtract(origin);
        double along = to.dot(dir);
        if (along < -0.5 || along > length + 0.5) {
            return false;
        }
        // The radius widens from 0.6 at the mouth by tan(halfAngle) per block. With a 30-degree
        // half-angle, 4 blocks out it is 0.6 + 4 * 0.577 = about 2.91, and the distance off the
        // axis may be up to about 3.41 with the slack.
        double radius = 0.6 + Math.max(0.0, along) * Math.tan(Math.toRadians(halfAngle));
        return to.subtract(dir.scale(along)).length() <= radius + 0.5;
    }

    /** Foe projectiles only: skip allies, our own shots, shields, fishing hooks, beams. */
    private static boolean hostileProjectile(LivingEntity caster, Projectile projectile) {
        // Riding or ridden projectiles are left alone, as are the excluded kinds.
        if (!projectile.isAlive() || (Object) projectile instanceof ShieldEntity
                || (Object) projectile instanceof FishingHook || (Object) projectile instanceof BeamProjectile
                || projectile.isPassenger() || projectile.isVehicle()) {
            return false;
        }
        Entity owner = projectile.getOwner();
        // A projectile with no owner counts as hostile. One owned by the caster or by one of the
        // caster's allies does not.
        return owner == null || (owner != caster
                && !(owner instanceof LivingEntity living && ExplosionBlasts.ally(caster, living)));
    }

    /** Roar: push foe projectiles along the breath and delete spell projectiles. */
    private static void blowProjectiles(Breath breath, LivingEntity caster, Vec3 origin, Vec3 dir) {
        NightmareSkyDragonMagicConfig.Roar cfg = cfg().Roar;
        // With both options off there is nothing to scan.
        if (!cfg.deleteSpells && !cfg.deflectProjectiles) {
            return;
        }
        AABB box = new AABB(origin, origin).inflate(breath.length + 2.0);
        for (Projectile projectile : breath.level.getEntitiesOfClass(Projectile.class, box,
                p -> hostileProjectile(caster, p))) {
            Vec3 at = projectile.getBoundingBox().getCenter();
            if (!pointInCone(at, origin, dir, breath.length, breath.half)) {
                continue;
            }
            // Spell projectiles are only ever discarded, never deflected; with deleteSpells off
            // they pass through untouched.
            if ((Object) projectile instanceof TensuraProjectile) {
                if (cfg.deleteSpells) {
                    projectile.discard();
                    // The gust seed is derived from the projectile id and the breath start, so
                    // each deleted spell gets its own scatter.
                    gust(breath.level, at, 0.8F, projectile.getId() * 31L + breath.start);
                }
                continue;
            }
            if (cfg.deflectProjectiles) {
                // The deflected speed is at least 0.6, so a nearly still projectile is still blown
                // away along the breath.
                double speed = Math.max(0.6, projectile.getDeltaMovement().length());
                projectile.setDeltaMovement(dir.scale(speed));
                // After ownership passes to the caster, hostileProjectile rejects the projectile
                // on later ticks, so each one is deflected only once.
                projectile.setOwner(caster);
                projectile.hasImpulse = true;
                // hurtMarked makes the server send the new velocity to clients on the next update.
                projectile.hurtMarked = true;
            }
        }
    }

    private static void tickBreaths(MinecraftServer server) {
        if (BREATHS.isEmpty()) {
            return;
        }
        NightmareSkyDragonMagicConfig.Roar cfg = cfg().Roar;
        Iterator<Breath> it = BREATHS.iterator();
        while (it.hasNext()) {
            Breath breath = it.next();
            if (breath.level.getServer() != server) {
                continue;
            }
            LivingEntity caster = breath.striker.caster();
            long age = breath.level.getGameTime() - breath.start;
            // The breath ends when the caster dies, changes level, or reaches the duration.
            // Checking age against duration gives exactly the pulses counted in startRoar.
            if (!caster.isAlive() || caster.level() != breath.level || age >= breath.duration) {
                it.remove();
                continue;
            }
            // Unlike a sweep, the breath follows the caster's current look every tick.
            Vec3 dir = caster.getLookAngle().normalize();
            Vec3 origin = caster.getEyePosition().add(0.0, -0.15, 0.0);
            // Projectiles are handled every tick, while damage lands only on pulse ticks below.
            blowProjectiles(breath, caster, origin, dir);
            if (age % 6L == 0L) {
                breath.level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                        SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, 0.9F, 1.6F);
            }
            if (age % breath.pulseTicks != 0L) {
                continue;
            }
            AABB box = new AABB(origin, origin).inflate(breath.length + 2.0);
            for (LivingEntity target : breath.level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> DragonSlayerKit.enemy(caster, e))) {
                if (!DragonSlayerKit.inCone(target, origin, dir, breath.length, breath.half)) {
                    continue;
                }
                // Counts are kept per entity id for the life of this breath, and a new roar starts
                // with a fresh map.
                int taken = breath.hits.getOrDefault(target.getId(), 0);
                if (taken >= breath.maxHits) {
                    continue;
                }
                breath.hits.put(target.getId(), taken + 1);
                breath.striker.pulse(target, cfg.pulseDamage);
                DragonSlayerKit.push(target, dir, cfg.knockback);
            }
        }
    }

    /**
     * Wing Attack: two blades sweep across the arc from opposite edges; each blade strikes a foe
     * once and pulls it toward a point in front of the caster.
     */
    private static void tickSweeps(MinecraftServer server) {
        if (SWEEPS.isEmpty()) {
            return;
        }
        NightmareSkyDragonMagicConfig.WingAttack cfg = cfg().WingAttack;
        Iterator<Sweep> it = SWEEPS.iterator();
        while (it.hasNext()) {
            Sweep sweep = it.next();
            if (sweep.level.getServer() != server) {
                continue;
            }
            LivingEntity caster = sweep.striker.caster();
            // Floored at 1 so the progress division below cannot divide by zero.
            int total = Math.max(1, cfg.sweepTicks);
            long age = sweep.level.getGameTime() - sweep.start;
            if (!caster.isAlive() || caster.level() != sweep.level || age >= total) {
                it.remove();
                continue;
            }
            double half = Math.toRadians(Mth.clamp(cfg.arcDegrees, 1.0, 360.0)) * 0.5;
            // (age + 1) / total makes the last tick reach exactly 1. With 10 ticks, age 4 gives
            // 0.5.
            double k = Math.min(1.0, (age + 1.0) / total);
            Vec3 fwd = sweep.forward;
            Vec3 right = new Vec3(-fwd.z, 0.0, fwd.x);
            Vec3 center = caster.position().add(0.0, caster.getBbHeight() * 0.5, 0.0);
            // The pull point sits half the reach ahead of the caster's feet, along the stored
            // heading.
            Vec3 heart = caster.position().add(fwd.scale(cfg.reach * 0.5));

            AABB box = new AABB(center, center).inflate(cfg.reach + 2.0, 3.0, cfg.reach + 2.0);
            for (LivingEntity target : sweep.level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> DragonSlayerKit.enemy(caster, e))) {
                Vec3 c = target.getBoundingBox().getCenter();
                Vec3 rel = c.subtract(center);
                if (Math.abs(rel.y) > 2.0 + target.getBbHeight() * 0.5) {
                    continue;
                }
                Vec3 flat = new Vec3(rel.x, 0.0, rel.z);
                double dist = flat.length();
                if (dist > cfg.reach + target.getBbWidth() * 0.5) {
                    continue;
                }
                double ang = dist < 0.5 ? 0.0 : Math.atan2(flat.dot(right), flat.dot(fwd));
                if (Math.abs(ang) > half) {
                    continue;
                }
                // Blade 0 runs from -half toward +half and blade 1 from +half toward -half. [lo,
                // hi] is the part of the arc each blade has covered so far. With a half of 60
                // degrees and k = 0.5, blade 0 covers -60..0 and blade 1 covers 0..60, so a foe at
                // 0 is hit by both.
                for (int blade = 0; blade < 2; blade++) {
                    double side = blade == 0 ? -1.0 : 1.0;
                    double from = side * half;
                    double now = from - side * (2.0 * half) * k;
                    double lo = Math.min(from, now);
                    double hi = Math.max(from, now);
                    // The short-circuit order matters: the id is added to the struck set only
                    // after the foe is found inside the covered part.
                    if (ang < lo || ang > hi || !sweep.struck.get(blade).add(target.getId())) {
                        continue;
                    }
                    sweep.striker.pulse(target, cfg.bladeDamage);
                    Vec3 pull = heart.subtract(target.position());
                    // Foes already within 0.5 blocks of the pull point (0.25 squared) are not
                    // pushed, which keeps them from jittering around it.
                    if (pull.horizontalDistanceSqr() > 0.25) {
                        DragonSlayerKit.push(target, pull, cfg.pull);
                    }
                }
            }
        }
    }

    /**
     * Sky Drill: foes inside the circle are caught, spun around the center and lifted, and take
     * the total damage spread over the pulses.
     */
    private static void tickDrills(MinecraftServer server) {
        if (DRILLS.isEmpty()) {
            return;
        }
        NightmareSkyDragonMagicConfig.SkyDrill cfg = cfg().SkyDrill;
        Iterator<Drill> it = DRILLS.iterator();
        while (it.hasNext()) {
            Drill drill = it.next();
            if (drill.level.getServer() != server) {
                continue;
            }
            LivingEntity caster = drill.striker.caster();
            // Floored at 1 tick, like the pulse below.
            int duration = Math.max(1, cfg.durationTicks);
            long age = drill.level.getGameTime() - drill.start;
            // The drill ends on age or when the caster is removed, but not merely when the caster
            // dies. release runs first so carried foes are let down before the record goes.
            if (age >= duration || caster.isRemoved()) {
                release(drill, cfg);
                it.remove();
                continue;
            }

            Vec3 c = drill.center;
            double radius = cfg.radius;
            // The search box reaches 1 block past the radius, 3 below the center and 4 above the
            // full lift height, so creatures already raised stay in reach.
            AABB box = new AABB(c.x - radius - 1.0, c.y - 3.0, c.z - radius - 1.0,
                    c.x + radius + 1.0, c.y + cfg.liftHeight + 4.0, c.z + radius + 1.0);
            List<LivingEntity> inside = new ArrayList<>();
            for (LivingEntity target : drill.level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> DragonSlayerKit.enemy(caster, e))) {
                double dx = target.getX() - c.x;
                double dz = target.getZ() - c.z;
                // Creatures already carried stay inside even after drifting past the radius, so
                // they keep taking damage.
                if (Math.sqrt(dx * dx + dz * dz) > radius + target.getBbWidth() * 0.5
                        && !drill.lifted.containsKey(target.getId())) {
                    continue;
                }
                inside.add(target);
                // catch newcomers that can be carried
                if (!drill.lifted.containsKey(target.getId()) && DragonSlayerKit.carriable(target)) {
                    drill.lifted.put(target.getId(), new Spin(target, Math.atan2(dz, dx),
                            Math.sqrt(dx * dx + dz * dz), target.getY()));
                }
            }

            // the climb runs 0 -> 1 over the first 60% of the hold
            float progress = Mth.clamp(age / (duration * 0.6F), 0.0F, 1.0F);
            Iterator<Spin> spins = drill.lifted.values().iterator();
            while (spins.hasNext()) {
                Spin spin = spins.next();
                LivingEntity entity = spin.entity;
                // Dead creatures, or ones that left the level, stop being carried.
                if (!entity.isAlive() || entity.level() != drill.level) {
                    spins.remove();
                    continue;
                }
                // 0.32 radians per tick is about one full turn every 20 ticks.
                spin.angle += 0.32;
                // Each tick closes 8% of the gap between the current ring and a ring of 1.6 plus
                // the creature's width.
                spin.radius = Mth.lerp(0.08, spin.radius, 1.6 + entity.getBbWidth());
                // The height is measured above the center and starts at the capture height when
                // that is higher, so a creature caught in mid-air does not sink before it rises.
                double height = Math.max(spin.baseY, c.y) - c.y + cfg.liftHeight * progress;
                Vec3 want = new Vec3(c.x + Math.cos(spin.angle) * spin.radius,
                        c.y + height,
                        c.z + Math.sin(spin.angle) * spin.radius);
                // The creature moves 45% of the way to its spot each tick, capped at 2 blocks per
                // tick (a squared length above 4).
                Vec3 move = want.subtract(entity.position()).scale(0.45);
                if (move.lengthSqr() > 4.0) {
                    move = move.normalize().scale(2.0);
                }
                entity.setDeltaMovement(move);
                entity.hurtMarked = true;
                // Resetting fall distance and setting noFall together stop the ride from ending in
                // fall damage.
                entity.fallDistance = 0.0F;
                DragonSlayerKit.noFall(entity, cfg.noFallTicks);
            }

            int pulse = Math.max(1, cfg.pulseTicks);
            if (age % pulse != 0L) {
                continue;
            }
            // Damage is spread over the same ceiling pulse count as Roar. A total of 30 over 100
            // ticks with 20-tick pulses gives 5 pulses of 6, on ages 0, 20, 40, 60 and 80.
            int pulses = Math.max(1, (duration + pulse - 1) / pulse);
            float per = cfg.totalDamage / pulses;
            for (LivingEntity target : inside) {
                float dealt = drill.dealt.getOrDefault(target.getId(), 0.0F);
                // Capped at what is left of the total, so one creature never takes more than
                // totalDamage from this drill.
                float amount = Math.min(per, cfg.totalDamage - dealt);
                if (amount <= 0.0F) {
                    continue;
                }
                drill.dealt.put(target.getId(), dealt + amount);
                drill.striker.pulse(target, amount);
            }

            // The pitch climbs from 0.8 toward 1.8 as the drill ages.
            if (age % 10L == 0L) {
                drill.level.playSound(null, c.x, c.y, c.z, SoundEvents.ELYTRA_FLYING,
                        SoundSource.PLAYERS, 1.6F, 0.8F + age / (float) duration);
            }
        }
    }

    /** Let the column down: the risen spin out horizontally and drift back to earth. */
    private static void release(Drill drill, NightmareSkyDragonMagicConfig.SkyDrill cfg) {
        for (Spin spin : drill.lifted.values()) {
            LivingEntity entity = spin.entity;
            if (!entity.isAlive()) {
                continue;
            }
            Vec3 out = entity.position().subtract(drill.center);
            Vec3 flat = new Vec3(out.x, 0.0, out.z);
            // The push is 0.3 horizontally outward and 0.2 downward; a creature right at the
            // center gets no horizontal push.
            Vec3 fling = flat.lengthSqr() < 1.0E-4 ? Vec3.ZERO : flat.normalize().scale(0.3);
            entity.setDeltaMovement(fling.x, -0.2, fling.z);
            entity.hurtMarked = true;
            entity.fallDistance = 0.0F;
            DragonSlayerKit.noFall(entity, cfg.noFallTicks);
        }
        // Cleared so the same spins are not released twice.
        drill.lifted.clear();
        gust(drill.level, drill.center.add(0.0, 1.0, 0.0), (float) cfg.radius * 0.5F,
                drill.start * 13L + 5L);
        drill.level.playSound(null, drill.center.x, drill.center.y, drill.center.z,
                SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 2.0F, 0.7F);
    }

    /** Keep speed buffs alive; once none run, retire the entry. */
    private static void tickBuffs(MinecraftServer server) {
        if (BUFFS.isEmpty()) {
            return;
        }
        Iterator<Buffs> it = BUFFS.values().iterator();
        while (it.hasNext()) {
            Buffs buffs = it.next();
            LivingEntity entity = buffs.entity;
            // Entries whose entity is on another server are left for that server's tick.
            if (entity.level().getServer() != server) {
                continue;
            }
            if (entity.isRemoved() || !entity.isAlive()) {
                // A removed or dead entity loses the speed modifier together with its entry.
                speed(entity, 0.0);
                it.remove();
                continue;
            }
            long now = entity.level().getGameTime();
            boolean any = false;
            for (int m = 0; m <= MODE_ARMOR; m++) {
                // 0 marks a mode that was never set or has already been cleared.
                if (buffs.until[m] == 0L) {
                    continue;
                }
                // An expired mode is zeroed, so dealtMultiplier and takenMultiplier read nothing
                // from it; for Vernier, the speed modifier is also taken off.
                if (buffs.until[m] <= now) {
                    buffs.until[m] = 0L;
                    buffs.power[m] = 0.0F;
                    if (m == MODE_VERNIER) {
                        speed(entity, 0.0);
                    }
                } else {
                    any = true;
                    if (m == MODE_VERNIER) {
                        // Reapplied every tick; speed() does nothing when the amount is unchanged.
                        speed(entity, buffs.power[m]);
                    }
                }
            }
            // The entry is dropped once no mode is running; a later enchant creates a new one.
            if (!any) {
                it.remove();
            } else {
                DragonSlayerKit.track(entity);
            }
        }
    }

    // --------------------------------------------------------- appetite ----

    /** Above the configured height, or under open sky in rain or thunder. */
    public static boolean feeding(LivingEntity entity) {
        NightmareSkyDragonMagicConfig.Appetite cfg = cfg().Appetite;
        // Strictly above the configured Y counts on its own, whatever the weather.
        if (entity.getY() > cfg.minimumY) {
            return true;
        }
        // Below that height, both rain or thunder and a clear view of the sky from the eye's block
        // are needed.
        return (entity.level().isRaining() || entity.level().isThundering())
                && entity.level().canSeeSky(BlockPos.containing(entity.getEyePosition()));
    }

    /** Off the ground and out of water. */
    public static boolean airborne(LivingEntity entity) {
        // Swimming and standing in water both count as not airborne, even when off the ground.
        return !entity.onGround() && !entity.isSwimming() && !entity.isInWater();
    }
}
