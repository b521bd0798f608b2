/*
 * A short-lived entity with no collision that carries one attack or visual effect as synced data:
 * kind, birth tick, life, a kind parameter, a target vector and a radius. spawn fills these in
 * before adding the entity. Each server tick, tick derives the age from the birth game time, runs
 * payload only while the owner is alive, then discards the entity once age reaches life. payload
 * switches on kind. Each hurting kind gathers owner-hostile candidates with near, tests them with
 * the segment and angle helpers, and applies hurt and styled. struck and lastSweep are per-entity
 * state that lets the ring, line and sweep kinds hit each victim once.
 */
package com.github.ixrotro.trnightmare.entity.endboss;

import com.github.ixrotro.trnightmare.registry.entity.EndBossRegistration;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A short-lived, non-solid effect planted in the world. The geometry travels as synced data, so
 * the client can draw it while the server uses box/line math to hurt whatever is standing inside
 * it. Only effects with an owner deal damage, and only to what the owner is hostile to.
 */
public class EndFxEntity extends Entity {

    /* ------------------------------------------------------------------ */
    /* Kinds                                                              */
    /* ------------------------------------------------------------------ */

    /** Visual ring. data() = style. */
    public static final int SHOCK = 1;
    /** Burst that hits everything in the disc at age 2. data() = style. */
    public static final int NOVA = 2;
    /** Lands at {@link #to} after life ticks and bursts there; chorus style. */
    public static final int POD = 3;
    /** Line that grows at {@link #LINE_SPEED} from position toward {@link #to} after
     *  {@link #LINE_DELAY} ticks; hurts and slows what its front passes. */
    public static final int CHORUS_LINE = 4;
    /**
     * payload has no case for this kind, so it falls to the default branch, deals no damage and
     * only ages out.
     */
    public static final int GRAFT = 5;
    /** Strikes the line position..{@link #to} at data() ticks; chorus style. */
    public static final int LASH = 6;
    /** Expanding ring from position, front speed = radius / (life - 6). data() = style. */
    public static final int SLAM_WAVE = 7;
    /** Warns data() ticks, then fires a damaging line position..{@link #to} for 16 ticks. */
    public static final int VAULT_BEAM = 8;
    /** Six blades around position, rotated by data() degrees; they strike at age 16. */
    public static final int TUMBLERS = 9;
    /**
     * Like GRAFT, this kind has no payload case and never hurts anything from this class.
     */
    public static final int LUNGE = 10;
    /** Line position..{@link #to} that hits after data() ticks for {@link #STAR_BURN} ticks; star style. */
    public static final int STAR_LINE = 11;
    /** Bursts at position after data() ticks; star style. */
    public static final int METEOR = 12;
    /** From data() ticks on, sweeps a line from angle to.x by to.y radians over 40 ticks, reaching
     *  out to to.z. */
    public static final int ARC_SWEEP = 13;
    /** Strikes the line position..{@link #to} at data() ticks; star style. */
    public static final int SEVER = 14;
    /** Burst at position at data() ticks; void style. */
    public static final int LANCE = 15;
    /**
     * RESCUE, ERASE and ROLL_PATH likewise reach only the empty default branch of payload.
     */
    public static final int RESCUE = 16;
    public static final int ERASE = 17;
    public static final int ROLL_PATH = 18;

    /* styles (data of hurt kinds) */
    public static final int STYLE_CHORUS = 0; // slow grade 0
    public static final int STYLE_VAULT = 1;  // slow grade 1 + spatial blockade
    public static final int STYLE_STAR = 2;   // fragility
    /**
     * styled treats 3 and any value outside 0..2 as fear. typeOf gives darkness damage only for
     * exactly 3 and space damage for chorus or any unlisted value.
     */
    public static final int STYLE_VOID = 3;   // fear

    /** Ticks before a chorus line starts growing. */
    public static final int LINE_DELAY = 16;
    /** Ticks before the tumbler blades strike. */
    public static final int TUMBLER_DELAY = 16;
    /** Blades per tumbler wheel. */
    public static final int TUMBLER_LINES = 6;
    /** Vault beam damage window. */
    public static final int VAULT_BURN = 16;
    /** Star-line damage window. */
    public static final int STAR_BURN = 10;
    /** Arc-sweep duration. */
    public static final int SWEEP_TICKS = 40;
    /** Chorus line travel speed, blocks/tick. */
    public static final double LINE_SPEED = 1.3;

    /**
     * Synced so the client can pick what to draw; payload also switches on it on the server.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(EndFxEntity.class, EntityDataSerializers.INT);
    /**
     * Game time at spawn, truncated to int; the default of -1 marks it unset and makes age fall
     * back to tickCount.
     */
    private static final EntityDataAccessor<Integer> BORN = SynchedEntityData.defineId(EndFxEntity.class, EntityDataSerializers.INT);
    /**
     * spawn clamps this to at least 1; tick discards the entity once age reaches it.
     */
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.defineId(EndFxEntity.class, EntityDataSerializers.INT);
    /** Kind-specific parameter: warn ticks, style or wheel angle in degrees. */
    private static final EntityDataAccessor<Integer> DATA = SynchedEntityData.defineId(EndFxEntity.class, EntityDataSerializers.INT);
    /**
     * A world point for the line kinds. For ARC_SWEEP it instead packs start angle, sweep radians
     * and reach in x, y and z.
     */
    private static final EntityDataAccessor<Vector3f> TO = SynchedEntityData.defineId(EndFxEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Meaning depends on kind: burst or ring radius, half-width of a line, blade length, or
     * vertical tolerance for ARC_SWEEP.
     */
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(EndFxEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Set only through spawn and neither synced nor saved, so it exists only on the server side; a
     * null or dead owner turns off all damage.
     */
    @Nullable
    private LivingEntity owner;
    /**
     * Damage dealt per successful hit; visual passes 0.
     */
    private float power;
    /**
     * Entity ids already hit by CHORUS_LINE, SLAM_WAVE, STAR_LINE or ARC_SWEEP. It is never
     * cleared, so those kinds hit each victim at most once per effect.
     */
    private final Set<Integer> struck = new HashSet<>();
    /**
     * Sweep angle from the previous ARC_SWEEP tick. NaN means no angle has been recorded yet, so
     * the first sweep tick only records one.
     */
    private double lastSweep = Double.NaN;

    public EndFxEntity(EntityType<? extends EndFxEntity> type, Level level) {
        super(type, level);
        // No physics and no gravity keep the effect exactly where spawn placed it.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Plants an effect; the owner, when set, is both source and whose hostiles it can hurt. */
    public static EndFxEntity spawn(ServerLevel level, int kind, Vec3 at, Vec3 to, float radius,
                                    int life, int data, @Nullable LivingEntity owner, float power) {
        // All synced fields are set before addFreshEntity, so the values are already in place when
        // the entity enters the level.
        EndFxEntity fx = new EndFxEntity(EndBossRegistration.END_FX.get(), level);
        fx.moveTo(at.x, at.y, at.z, 0, 0);
        fx.entityData.set(KIND, kind);
        fx.entityData.set(BORN, (int) level.getGameTime());
        // A life of 0 or less becomes 1.
        fx.entityData.set(LIFE, Math.max(1, life));
        fx.entityData.set(DATA, data);
        fx.entityData.set(TO, new Vector3f((float) to.x, (float) to.y, (float) to.z));
        fx.entityData.set(RADIUS, radius);
        fx.owner = owner;
        fx.power = power;
        level.addFreshEntity(fx);
        return fx;
    }

    /** Visual-only spawn; without an owner it never deals damage. */
    public static EndFxEntity visual(ServerLevel level, int kind, Vec3 at, Vec3 to, float radius,
                                     int life, int data) {
        // A null owner fails the check in tick, so payload never runs for these.
        return spawn(level, kind, at, to, radius, life, data, null, 0f);
    }

    /* ------------------------------------------------------------------ */
    /* Accessors                                                          */
    /* ------------------------------------------------------------------ */

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults for an entity created without spawn: a 20-tick SHOCK with no birth tick.
        builder.define(KIND, SHOCK);
        builder.define(BORN, -1);
        builder.define(LIFE, 20);
        builder.define(DATA, 0);
        builder.define(TO, new Vector3f());
        builder.define(RADIUS, 1f);
    }

    public int kind() {
        return this.entityData.get(KIND);
    }

    public int data() {
        return this.entityData.get(DATA);
    }

    /** Ticks since spawn, fractional for rendering; falls back to tickCount while no birth tick is set. */
    public float age(float partial) {
        // On the server tick casts age(0f) to int. For example, born at game time 1000 and read at
        // 1012 gives age 12.
        int born = this.entityData.get(BORN);
        return born < 0 ? this.tickCount + partial : this.level().getGameTime() - born + partial;
    }

    public int life() {
        return this.entityData.get(LIFE);
    }

    public Vec3 to() {
        // Stored as floats, so the returned Vec3 carries float precision.
        Vector3f v = this.entityData.get(TO);
        return new Vec3(v.x(), v.y(), v.z());
    }

    public float radius() {
        return this.entityData.get(RADIUS);
    }

    @Override
    public void tick() {
        super.tick();
        // Damage and despawn run only on the server; the client reads the synced fields for
        // drawing.
        if (!(this.level() instanceof ServerLevel level)) return;
        int age = (int) this.age(0f);
        // Only effects with a living owner deal damage; the rest just age out.
        if (this.owner != null && this.owner.isAlive()) {
            this.payload(level, age);
        }
        // Discard comes after payload, so a kind that fires at age == life still fires on its
        // final tick; POD relies on this.
        if (age >= this.life()) this.discard();
    }

    /* ------------------------------------------------------------------ */
    /* Payload                                                            */
    /* ------------------------------------------------------------------ */

    private boolean hits(LivingEntity victim) {
        // Only these two owner types have a hostility test. A null or any other owner matches no
        // one, so near returns an empty list.
        LivingEntity src = this.owner;
        if (src instanceof EndBossEntity boss) return boss.hostileTo(victim);
        if (src instanceof UnmadeShadowEntity shadow) return shadow.hostileTo(victim);
        return false;
    }

    private DamageSource source(ServerLevel level, ResourceKey<DamageType> type) {
        // The owner is passed as the attacker, so damage is credited to it.
        return TensuraDamageTypes.getEntityDamageSource(level, type, this.owner);
    }

    private void effect(LivingEntity victim, Holder<MobEffect> effect, int ticks, int amp) {
        // The owner is also passed as the source of each status effect.
        victim.addEffect(new MobEffectInstance(effect, ticks, amp), this.owner);
    }

    private void slow(LivingEntity victim, int ticks, int amp) {
        effect(victim, TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), ticks, amp);
    }

    /**
     * Effects applied after a successful hit, chosen by style; the durations are in ticks.
     */
    private void styled(LivingEntity victim, int style) {
        switch (style) {
            case STYLE_CHORUS -> slow(victim, 60, 0);
            case STYLE_VAULT -> {
                slow(victim, 60, 1);
                effect(victim, TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE), 100, 0);
            }
            case STYLE_STAR -> effect(victim, TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 100, 0);
            default -> effect(victim, TensuraMobEffects.getReference(TensuraMobEffects.FEAR), 100, 0);
        }
    }

    /**
     * Damage type per style; chorus and unknown styles fall to space.
     */
    private static ResourceKey<DamageType> typeOf(int style) {
        return switch (style) {
            case STYLE_VAULT -> TensuraDamageTypes.GRAVITY_ELEMENTAL;
            case STYLE_STAR -> TensuraDamageTypes.LIGHT_ELEMENTAL;
            case STYLE_VOID -> TensuraDamageTypes.DARKNESS_ELEMENTAL;
            default -> TensuraDamageTypes.SPACE_ELEMENTAL;
        };
    }

    /** Shared elemental hit: resets invuln so fast ticking lands, knockback separately. */
    private boolean hurt(ServerLevel level, LivingEntity victim, ResourceKey<DamageType> type, Vec3 push) {
        // Clearing invulnerability lets repeated pulses land a few ticks apart, such as VAULT_BEAM
        // every 4 ticks.
        victim.invulnerableTime = 0;
        if (victim.hurt(source(level, type), this.power)) {
            // Knockback is added only when the hit lands and the push is non-zero. hurtMarked
            // makes the new velocity reach the client.
            if (push.lengthSqr() > 0) {
                victim.setDeltaMovement(victim.getDeltaMovement().add(push));
                victim.hurtMarked = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Coarse candidate box: r + 1 blocks horizontally and h vertically around c, filtered by hits.
     * Each kind then makes the exact shape test itself.
     */
    private List<LivingEntity> near(ServerLevel level, Vec3 c, double r, double h) {
        return level.getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(r + 1, h, r + 1), this::hits);
    }

    /** Horizontal distance from {@code p} to the segment a..b. */
    private static double toSegment(Vec3 p, Vec3 a, Vec3 b) {
        // Works in the horizontal plane only. For a=(0,0,0), b=(10,0,0) and p=(4,5,3): dot 40 over
        // 100 gives k 0.4, the projection is (4,0,0) and the distance is 3. A segment shorter than
        // 0.001 makes k 0, which gives the distance to a.
        Vec3 ab = new Vec3(b.x - a.x, 0, b.z - a.z);
        Vec3 ap = new Vec3(p.x - a.x, 0, p.z - a.z);
        double len = ab.lengthSqr();
        double k = len < 1.0e-6 ? 0 : Mth.clamp(ap.dot(ab) / len, 0.0, 1.0);
        return ap.subtract(ab.scale(k)).length();
    }

    /** Horizontal fraction of {@code p} along a..b, clamped. */
    private static double param(Vec3 p, Vec3 a, Vec3 b) {
        // For the same a and b, p=(15,0,0) gives 1.5, clamped to 1. A degenerate segment returns
        // 0.
        Vec3 ab = new Vec3(b.x - a.x, 0, b.z - a.z);
        double len = ab.lengthSqr();
        if (len < 1.0e-6) return 0;
        return Mth.clamp(new Vec3(p.x - a.x, 0, p.z - a.z).dot(ab) / len, 0.0, 1.0);
    }

    /** Is the victim horizontally within r of a..b AND actually at line height. */
    private static boolean onLine(LivingEntity v, Vec3 a, Vec3 b, double r) {
        // The horizontal tolerance is r plus half the victim's width. The line's height at the
        // victim's projection must then fall within the victim's vertical span widened by r on
        // both ends.
        if (toSegment(v.position(), a, b) > r + v.getBbWidth() * 0.5) return false;
        double y = Mth.lerp(param(v.position(), a, b), a.y, b.y);
        return y >= v.getY() - r && y <= v.getY() + v.getBbHeight() + r;
    }

    /** Outward horizontal push (unit * scale) with a lift; {@code c} is the kind's center. */
    private Vec3 outward(LivingEntity v, Vec3 c, double scale, double lift) {
        // A victim closer than 0.01 blocks to the center has no usable direction and is pushed
        // toward +x instead.
        Vec3 out = v.position().subtract(c).multiply(1, 0, 1);
        out = out.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : out.normalize();
        return out.scale(scale).add(0, lift, 0);
    }

    /** Runs the damage of every hurting kind. */
    private void payload(ServerLevel level, int age) {
        // Geometry is read once per tick from synced data; kinds without a case do nothing.
        Vec3 c = position();
        float r = radius();
        int life = life();
        switch (kind()) {
            case NOVA -> {
                // A single-tick burst: only age 2 hurts, in a disc of radius r widened by half the
                // victim's width.
                if (age == 2) {
                    int style = data();
                    for (LivingEntity v : near(level, c, r, 3)) {
                        if (v.position().subtract(c).horizontalDistance() <= r + v.getBbWidth() * 0.5
                                && hurt(level, v, typeOf(style), outward(v, c, 1.0, 0.4))) {
                            styled(v, style);
                        }
                    }
                }
            }
            case POD, METEOR, LANCE -> {
                // POD lands at to() when age equals life. METEOR and LANCE burst at their own
                // position when age equals data(), which must be at most life() to occur.
                int at = kind() == POD ? life : data();
                if (age != at) break;
                Vec3 land = kind() == POD ? to() : c;
                int style = kind() == POD ? STYLE_CHORUS : kind() == METEOR ? STYLE_STAR : STYLE_VOID;
                // Each burst also plants a 16-tick SHOCK ring at the landing point, slightly
                // raised, in the burst's style.
                visual(level, EndFxEntity.SHOCK, land.add(0, 0.05, 0), Vec3.ZERO, r, 16, style);
                level.playSound(null, BlockPos.containing(land),
                        kind() == POD ? SoundEvents.CHORUS_FRUIT_TELEPORT
                                : kind() == METEOR ? SoundEvents.FIREWORK_ROCKET_LARGE_BLAST
                                : SoundEvents.AMETHYST_BLOCK_BREAK,
                        SoundSource.HOSTILE, 2f, kind() == LANCE ? 0.5f : 0.8f);
                // METEOR lifts victims by 0.5, the others by 0.25.
                for (LivingEntity v : near(level, land, r, 3)) {
                    if (v.position().subtract(land).horizontalDistance() <= r + v.getBbWidth() * 0.5
                            && hurt(level, v, typeOf(style), new Vec3(0, kind() == METEOR ? 0.5 : 0.25, 0))) {
                        styled(v, style);
                    }
                }
            }
            case CHORUS_LINE -> {
                // The front starts at the origin after LINE_DELAY ticks. At age 26 it is 10 × 1.3
                // = 13 blocks out.
                if (age < LINE_DELAY) break;
                Vec3 end = to();
                double front = (age - LINE_DELAY) * LINE_SPEED;
                double len = c.distanceTo(end);
                // Two blocks past the end the front has fully landed, and the tick is skipped.
                if (front > len + 2) break; // fully landed
                // The candidate box covers the whole segment. A victim is hit when its projected
                // distance along the line lies in the 2-block band just behind the front, it is
                // within r of the segment, and it stands no higher than 2.5 above the origin.
                for (LivingEntity v : near(level, c.lerp(end, 0.5), len * 0.5 + r, 3)) {
                    double a = param(v.position(), c, end) * len;
                    if (a <= front && a >= front - 2
                            && toSegment(v.position(), c, end) <= r + v.getBbWidth() * 0.5
                            && v.getY() <= c.y + 2.5
                            && this.struck.add(v.getId())
                            && hurt(level, v, TensuraDamageTypes.SPACE_ELEMENTAL, new Vec3(0, 0.6, 0))) {
                        slow(v, 80, 1);
                    }
                }
                // Chime on the leading edge every few ticks.
                if ((age - LINE_DELAY) % 3 == 0 && front <= len) {
                    // Chimes every 3 ticks at the front's point on the line. Math.max guards a
                    // zero-length line.
                    level.playSound(null, BlockPos.containing(c.lerp(end, front / Math.max(1, len))),
                            SoundEvents.CHORUS_FLOWER_GROW,
                            SoundSource.HOSTILE, 1.4f, 0.7f);
                }
            }
            case LASH, SEVER -> {
                // A single strike on the tick age equals data(). Both kinds deal space damage, but
                // LASH applies chorus effects with a bigger lift and SEVER applies star effects.
                if (age != data()) break;
                Vec3 end = to();
                boolean lash = kind() == LASH;
                level.playSound(null, BlockPos.containing(c.lerp(end, 0.5)),
                        lash ? SoundEvents.CHORUS_FLOWER_DEATH
                                : SoundEvents.ENDER_EYE_DEATH,
                        SoundSource.HOSTILE, 2.5f, 0.5f);
                // Victims more than 3 blocks above the higher endpoint are ignored.
                for (LivingEntity v : near(level, c.lerp(end, 0.5), c.distanceTo(end) * 0.5 + r, 4)) {
                    if (toSegment(v.position(), c, end) <= r + v.getBbWidth() * 0.5
                            && v.getY() <= Math.max(c.y, end.y) + 3
                            && hurt(level, v, TensuraDamageTypes.SPACE_ELEMENTAL, new Vec3(0, lash ? 0.7 : 0.2, 0))) {
                        styled(v, lash ? STYLE_CHORUS : STYLE_STAR);
                    }
                }
            }
            case SLAM_WAVE -> {
                // The ring reaches r after life - 6 ticks and stays there. With life 26 and r 10
                // the span is 20, so at age 5 the front is 2.5 blocks out.
                float span = Math.max(1f, life - 6f);
                double front = r * Math.min(1f, age / span);
                for (LivingEntity v : near(level, c, front + 1, 2.5)) {
                    double dist = v.position().subtract(c).horizontalDistance();
                    // Only victims within 1 block of the front and no more than 0.8 above the
                    // center are hit, each once.
                    if (Math.abs(dist - front) <= 1.0 && v.getY() <= c.y + 0.8 && this.struck.add(v.getId())
                            && hurt(level, v, TensuraDamageTypes.GRAVITY_ELEMENTAL, outward(v, c, 0.4, 0.35))) {
                        styled(v, data());
                    }
                }
            }
            case VAULT_BEAM -> {
                int warn = data();
                if (age == warn) level.playSound(null, BlockPos.containing(c),
                        SoundEvents.BEACON_POWER_SELECT,
                        SoundSource.HOSTILE, 3f, 0.5f);
                // Pulses every 4 ticks during the 16-tick window at warn, warn+4, warn+8 and
                // warn+12. Without struck, a victim can be hit by every pulse.
                if (age >= warn && age < warn + VAULT_BURN && (age - warn) % 4 == 0) {
                    Vec3 end = to();
                    for (LivingEntity v : near(level, c.lerp(end, 0.5), c.distanceTo(end) * 0.5 + r, 4)) {
                        if (onLine(v, c, end, r)
                                && hurt(level, v, TensuraDamageTypes.SPACE_ELEMENTAL, Vec3.ZERO)) {
                            styled(v, STYLE_VAULT);
                        }
                    }
                }
            }
            case TUMBLERS -> {
                // One strike on tick 16 only.
                if (age != TUMBLER_DELAY) break;
                level.playSound(null, BlockPos.containing(c),
                        SoundEvents.IRON_DOOR_CLOSE,
                        SoundSource.HOSTILE, 3f, 0.4f);
                // Blade i points at rot + i × 60°. With data 30, the blades sit at 30°, 90° and so
                // on up to 330°.
                double rot = data() * Mth.DEG_TO_RAD;
                for (LivingEntity v : near(level, c, r, 3)) {
                    Vec3 rel = v.position().subtract(c);
                    boolean hit = false;
                    for (int i = 0; i < TUMBLER_LINES; i++) {
                        double a = rot + i * 6.2831855F / TUMBLER_LINES;
                        Vec3 tip = c.add(Math.cos(a) * r, 0, Math.sin(a) * r);
                        // A victim counts as hit if it lies within 1.1 plus half its width of any
                        // blade and no farther than r + 0.5 from the center.
                        if (toSegment(v.position(), c, tip) < 1.1 + v.getBbWidth() * 0.5
                                && rel.horizontalDistance() <= r + 0.5) hit = true;
                    }
                    if (hit && v.getY() <= c.y + 2.5
                            && hurt(level, v, TensuraDamageTypes.GRAVITY_ELEMENTAL, new Vec3(0, 0.6, 0))) {
                        styled(v, STYLE_VAULT);
                    }
                }
            }
            case STAR_LINE -> {
                int warn = data();
                if (age == warn) level.playSound(null, BlockPos.containing(c.lerp(to(), 0.5)),
                        SoundEvents.AMETHYST_CLUSTER_BREAK,
                        SoundSource.HOSTILE, 2.5f, 1.4f);
                // Pulses at warn, warn+2, up to warn+8. Because of struck, later pulses only catch
                // victims who step onto the line after the first.
                if (age >= warn && age < warn + STAR_BURN && (age - warn) % 2 == 0) {
                    Vec3 end = to();
                    for (LivingEntity v : near(level, c.lerp(end, 0.5), c.distanceTo(end) * 0.5 + r, 4)) {
                        if (onLine(v, c, end, r) && this.struck.add(v.getId())
                                && hurt(level, v, TensuraDamageTypes.LIGHT_ELEMENTAL, Vec3.ZERO)) {
                            styled(v, STYLE_STAR);
                        }
                    }
                }
            }
            case ARC_SWEEP -> {
                int warn = data();
                // Runs for 41 ticks, warn through warn+40 inclusive, so k goes from 0 to 1.
                if (age < warn || age > warn + SWEEP_TICKS) break;
                Vec3 meta = to();
                double k = (age - warn) / (double) SWEEP_TICKS;
                // With to = (0, π, 12), at age warn+20 the angle is π/2, and the reach is 12
                // blocks.
                double ang = meta.x + meta.y * k;
                if (age == warn) level.playSound(null, BlockPos.containing(c),
                        SoundEvents.BEACON_ACTIVATE,
                        SoundSource.HOSTILE, 3f, 1.6f);
                if (!Double.isNaN(this.lastSweep)) {
                    // The swept interval lies between last tick's angle and this one, padded by
                    // 0.05 radians on each side, so fast sweeps leave no gaps.
                    double lo = Math.min(this.lastSweep, ang) - 0.05;
                    double hi = Math.max(this.lastSweep, ang) + 0.05;
                    for (LivingEntity v : near(level, c, meta.z, 4)) {
                        Vec3 rel = v.position().subtract(c);
                        double dist = rel.horizontalDistance();
                        // Only victims between 1 block and the reach horizontally, with a vertical
                        // span overlapping c.y ± r, are tested.
                        if (dist <= meta.z && dist >= 1 && v.getY() <= c.y + r && v.getY() + v.getBbHeight() >= c.y - r) {
                            double va = Math.atan2(rel.z, rel.x);
                            boolean crossed = false;
                            // Test the victim's angle across neighbouring turns so wrap-around still counts.
                            for (int w = -2; w <= 2; w++) {
                                // atan2 returns -π..π while the sweep angle grows without bound.
                                // For a victim at -π/2 and an interval around 3π/2, the +1 turn
                                // matches.
                                double t = va + w * 6.2831855F;
                                if (t >= lo && t <= hi) crossed = true;
                            }
                            if (crossed && this.struck.add(v.getId())
                                    && hurt(level, v, TensuraDamageTypes.LIGHT_ELEMENTAL, new Vec3(0, 0.3, 0))) {
                                styled(v, STYLE_STAR);
                            }
                        }
                    }
                }
                // Recorded even on the first tick, so the next tick has an interval to test.
                this.lastSweep = ang;
            }
            default -> {
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /* Plumbing                                                           */
    /* ------------------------------------------------------------------ */

    @Override
    public boolean isPickable() {
        // Excluded from picking, so it cannot be targeted or clicked.
        return false;
    }

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        // The effect itself can never be damaged.
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, so effects vanish with their chunk or the world and are not
        // restored on load.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(@NotNull CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(@NotNull CompoundTag tag) {
    }
}
