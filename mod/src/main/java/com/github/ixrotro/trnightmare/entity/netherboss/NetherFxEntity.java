package com.github.ixrotro.trnightmare.entity.netherboss;

import com.github.ixrotro.trnightmare.registry.entity.NetherBossRegistration;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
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
 * An invisible, intangible effect marker. Its kind, end point ({@code to}), radius, lifetime and
 * extra {@code data} are synced to clients for rendering, animated by the entity's age. While its
 * caster is alive, the server applies the kind's damage payload. The entity is discarded once its
 * age reaches its lifetime and is never saved.
 */
public class NetherFxEntity extends Entity {

    /**
     * Kind ids are synced as plain ints and matched by the payload switch. Any other value falls
     * to the default case, so it only renders and expires.
     */
    public static final int SOUL_WISP = 1;
    public static final int WAKE = 2;
    public static final int TRAIL = 3;
    public static final int ROOT_LINE = 4;
    public static final int SPORE_POD = 5;
    public static final int SPORE_BURST = 6;
    public static final int FOG = 7;
    public static final int SHOCK = 8;
    public static final int FLOOD = 9;
    public static final int CRACKS = 10;
    public static final int GEYSER = 11;
    public static final int MAGMA_ORB = 12;
    public static final int RAY = 13;
    public static final int WAVE = 14;
    public static final int NOVA = 15;

    /** Visual style read from Data: 0 = dark-soul (default), 1 = spore, 2 = magma. */
    public static final int STYLE_SOUL = 0, STYLE_SPORE = 1, STYLE_MAGMA = 2;

    /** ROOT_LINE: ticks before the root front starts travelling. */
    public static final int ROOT_DELAY = 14;

    /** CRACKS: ticks before the fissures erupt. */
    public static final int CRACK_DELAY = 14;

    /** GEYSER gate: blast delay after spawn. */
    public static final int GEYSER_DELAY = 26;

    /** RAY: ticks the beam keeps hitting after it fires. */
    public static final int RAY_BURN = 16;

    /** FLOOD: ticks for the sheet to spread over its full length. */
    public static final int FLOOD_SPREAD = 12;

    /** WAKE: speed, in blocks per tick along the ring, at which the two slash lines sweep apart. */
    public static final double WAKE_SPEED = 0.9;

    /**
     * For WAKE, TO carries metadata instead of an end point: x is the facing angle and z is the
     * band half-width.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(NetherFxEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BORN = SynchedEntityData.defineId(NetherFxEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.defineId(NetherFxEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA = SynchedEntityData.defineId(NetherFxEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> TO = SynchedEntityData.defineId(NetherFxEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(NetherFxEntity.class, EntityDataSerializers.FLOAT);

    /** Caster; damage and effects are credited to it. */
    @Nullable
    private LivingEntity owner;
    /**
     * Damage dealt per hit. It is 0 for visual-only effects, which never run a payload anyway.
     */
    private float power;

    /** Ids this effect has already struck, so sweeping effects hit each victim once. */
    private final Set<Integer> struck = new HashSet<>();

    public NetherFxEntity(EntityType<? extends NetherFxEntity> type, Level level) {
        super(type, level);
        // Without physics or gravity the entity stays where it spawned, and payloads use that spot
        // as their anchor.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Spawns an effect: the visuals + (when owner != null) the payload, both for the same lifetime. */
    public static NetherFxEntity spawn(ServerLevel level, int kind, Vec3 at, Vec3 to, float radius, int life, int data, @Nullable LivingEntity owner, float power) {
        NetherFxEntity fx = new NetherFxEntity(NetherBossRegistration.NETHER_FX.get(), level);
        fx.moveTo(at.x, at.y, at.z, 0.0F, 0.0F);
        fx.entityData.set(KIND, kind);
        fx.entityData.set(BORN, (int) level.getGameTime());
        // A life of zero or less is raised to 1, so the effect lasts at least one tick and age ==
        // life checks can still fire.
        fx.entityData.set(LIFE, Math.max(1, life));
        fx.entityData.set(DATA, data);
        fx.entityData.set(TO, new Vector3f((float) to.x, (float) to.y, (float) to.z));
        fx.entityData.set(RADIUS, radius);
        fx.owner = owner;
        fx.power = power;
        level.addFreshEntity(fx);
        return fx;
    }

    /** Visual-only effect (no payload). */
    public static NetherFxEntity visual(ServerLevel level, int kind, Vec3 at, Vec3 to, float radius, int life, int data) {
        // With a null owner the payload never runs.
        return spawn(level, kind, at, to, radius, life, data, null, 0.0F);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // An unset kind defaults to SHOCK, which has no payload branch.
        builder.define(KIND, 8);
        builder.define(BORN, -1);
        builder.define(LIFE, 20);
        builder.define(DATA, 0);
        builder.define(TO, new Vector3f());
        builder.define(RADIUS, 1.0F);
    }

    public int kind() {
        return this.entityData.get(KIND);
    }

    public int data() {
        return this.entityData.get(DATA);
    }

    /** Ticks since spawn — renderer animation clock (partialTick keeps it smooth). */
    public float age(float partialTick) {
        int born = this.entityData.get(BORN);
        // BORN is -1 only if spawn was bypassed. In that case age falls back to tickCount.
        // Otherwise age comes from game time, so server and clients get the same clock even if the
        // entity reaches a client late.
        return born < 0 ? (float) this.tickCount + partialTick : (float) (this.level().getGameTime() - born) + partialTick;
    }

    public int life() {
        return this.entityData.get(LIFE);
    }

    public Vec3 to() {
        Vector3f v = this.entityData.get(TO);
        return new Vec3(v.x(), v.y(), v.z());
    }

    public float radius() {
        return this.entityData.get(RADIUS);
    }

    /**
     * Keeps the effect alive until at least {@code life} ticks from now (the larger of this and the
     * current lifetime).
     */
    public void extend(int life) {
        // Example: at age 30 with life 40, extend(20) raises life to max(40, 50) = 50. extend(5)
        // leaves it at 40, so a lifetime is never shortened.
        this.entityData.set(LIFE, Math.max(this.life(), (int) this.age(0.0F) + life));
    }

    @Override
    public void tick() {
        super.tick();
        // Damage, sounds and discarding happen only on the server; clients just render from synced
        // data.
        if (!(this.level() instanceof ServerLevel level)) return;
        int age = (int) this.age(0.0F);

        // With no caster, or a dead one, the effect keeps rendering until its lifetime ends but
        // deals no damage.
        if (this.owner != null && this.owner.isAlive()) {
            this.payload(level, age);
        }

        // The payload runs before this check, so a kind that acts at age == life (SOUL_WISP,
        // MAGMA_ORB) still gets its final tick. Moving the discard above the payload would cancel
        // those impacts.
        if (age >= this.life()) {
            this.discard();
        }
    }

    /** Only entities hostile to the caster (the boss or a spore clone) are hit. */
    private boolean hits(LivingEntity victim) {
        // Any other caster, including none, hits nothing.
        if (this.owner instanceof NetherBossEntity boss) return boss.hostileTo(victim);
        if (this.owner instanceof SporeCloneEntity clone) return clone.hostileTo(victim);
        return false;
    }

    private DamageSource source(ServerLevel level, ResourceKey<DamageType> type) {
        return TensuraDamageTypes.getEntityDamageSource(level, type, this.owner);
    }

    /** Applies black burn for the given ticks, credited to the caster. */
    private void burn(LivingEntity victim, int ticks) {
        victim.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), ticks, 0), this.owner);
    }

    private void spore(LivingEntity victim, int ticks) {
        victim.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FATAL_POISON), ticks, 1), this.owner);
        victim.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), ticks, 1), this.owner);
    }

    /** Enemies near a horizontal anchor, pre-filtered; callers apply the precise shape test. */
    private List<LivingEntity> near(ServerLevel level, Vec3 c, double r, double half) {
        // The box is widened by one block beyond r so bodies whose centre is just outside r, but
        // whose width reaches in, are still returned for the shape test.
        return level.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(r + 1.0, half, r + 1.0), this::hits);
    }

    /**
     * Horizontal distance from p to segment a-b, with heights ignored. Example: a (0,0), b (10,0),
     * p (4,3) gives 3, while p (13,4) clamps to b and gives 5. If a equals b, this is the distance
     * to a.
     */
    private static double toSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = new Vec3(b.x - a.x, 0.0, b.z - a.z);
        Vec3 ap = new Vec3(p.x - a.x, 0.0, p.z - a.z);
        double len = ab.lengthSqr();
        double k = len < 1.0E-6 ? 0.0 : Mth.clamp(ap.dot(ab) / len, 0.0, 1.0);
        return ap.subtract(ab.scale(k)).length();
    }

    /**
     * Signed horizontal projection of p onto a→b, in blocks and not clamped. It is negative behind
     * a and 0 when a equals b.
     */
    private static double along(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = new Vec3(b.x - a.x, 0.0, b.z - a.z);
        double len = ab.length();
        if (len < 1.0E-6) return 0.0;
        return new Vec3(p.x - a.x, 0.0, p.z - a.z).dot(ab) / len;
    }

    /** Each kind's damage block; runs only while the caster is alive. */
    private void payload(ServerLevel level, int age) {
        Vec3 c = this.position();
        float r = this.radius();
        int life = this.life();

        switch (this.kind()) {
            case SOUL_WISP, MAGMA_ORB -> {
                // The impact happens at the destination on the final tick, not at this entity's
                // position.
                if (age == life) {
                    Vec3 land = this.to();
                    boolean soul = this.kind() == SOUL_WISP;
                    visual(level, SHOCK, land.add(0.0, 0.05, 0.0), Vec3.ZERO, r, 16, soul ? STYLE_SOUL : STYLE_MAGMA);
                    level.playSound(null, BlockPos.containing(land), soul ? SoundEvents.SOUL_ESCAPE.value() : SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.0F, soul ? 0.6F : 1.3F);
                    for (LivingEntity victim : this.near(level, land, r, 2.5)) {
                        if (victim.position().subtract(land).horizontalDistance() > r + victim.getBbWidth() * 0.5) continue;
                        // Clears the hurt cooldown so a hit is not swallowed by damage another
                        // effect dealt moments earlier.
                        victim.invulnerableTime = 0;
                        if (victim.hurt(this.source(level, TensuraDamageTypes.FIRE_ELEMENTAL), this.power)) this.burn(victim, soul ? 60 : 80);
                    }
                }
            }
            case WAKE -> {
                // to.x = facing angle, to.z = half-width of the band around the ring of radius r.
                // Two slash lines sweep away from the facing in both directions; each body under
                // one of them is hit once and launched upward.
                Vec3 meta = this.to();
                double ring = r;
                double half = meta.z;
                // Reach is in radians: the arc length swept so far divided by the ring radius.
                // Example: ring 6 at age 10 gives 9 blocks of arc, or 1.5 rad. The max(1, ring)
                // keeps rings under one block from dividing by a tiny value.
                double reach = WAKE_SPEED * (double) age / Math.max(1.0, ring);
                for (LivingEntity victim : this.near(level, c, ring + half, 2.5)) {
                    Vec3 rel = victim.position().subtract(c);
                    double dist = rel.horizontalDistance();
                    if (Math.abs(dist - ring) > half + 0.4) continue;
                    if (victim.getY() > c.y + 2.0) continue; // reads as a ground line

                    double ang = Math.atan2(rel.z, rel.x);
                    // meta.x is compared directly with atan2, so it is taken in radians.
                    // wrapDegrees folds each difference into -180..180, so a line crossing the ±pi
                    // seam is still measured the short way round.
                    double gapLow = Math.abs(Mth.wrapDegrees((ang - meta.x - reach) * Mth.RAD_TO_DEG)) * Mth.DEG_TO_RAD;
                    double gapHigh = Math.abs(Mth.wrapDegrees((ang - meta.x + reach) * Mth.RAD_TO_DEG)) * Mth.DEG_TO_RAD;
                    if (Math.min(gapLow, gapHigh) * ring > 1.4) continue; // more than 1.4 blocks of arc from both lines

                    // The id is recorded before hurt is tried, so a victim whose hurt returns
                    // false is still marked and is not tried again by this effect.
                    if (!this.struck.add(victim.getId())) continue;
                    victim.invulnerableTime = 0;
                    if (victim.hurt(this.source(level, TensuraDamageTypes.FIRE_ELEMENTAL), this.power)) {
                        victim.setDeltaMovement(victim.getDeltaMovement().add(0.0, 0.55, 0.0));
                        victim.hurtMarked = true;
                        this.burn(victim, 60);
                    }
                }
            }
            case TRAIL -> {
                // A burning strip from here to the destination, hitting everything on it every
                // 10 ticks until shortly before it fades.
                if (age % 10 == 5 && age < life - 10) {
                    Vec3 end = this.to();
                    for (LivingEntity victim : this.near(level, c.lerp(end, 0.5), c.distanceTo(end) * 0.5 + r, 2.5)) {
                        if (this.toSegment(victim.position(), c, end) > r + victim.getBbWidth() * 0.5) continue;
                        if (victim.getY() > c.y + 2.0) continue;
                        victim.invulnerableTime = 0;
                        if (victim.hurt(this.source(level, TensuraDamageTypes.FIRE_ELEMENTAL), this.power)) this.burn(victim, 40);
                    }
                }
            }
            case ROOT_LINE -> {
                // After the delay a root front travels from here toward the destination; bodies in
                // the 2-block band behind the front are hit once, launched and poisoned.
                if (age >= ROOT_DELAY) {
                    Vec3 end = this.to();
                    // The front moves 1.4 blocks per tick. Example: at age 24 it is 14 blocks out
                    // and hits bodies between 12 and 14 along the line.
                    double front = (age - ROOT_DELAY) * 1.4;
                    double len = c.distanceTo(end);
                    // The band keeps sweeping until its trailing edge clears the end point, so
                    // bodies at the far end are still reached.
                    if (front <= len + 2.0) {
                        for (LivingEntity victim : this.near(level, c.lerp(end, 0.5), len * 0.5 + r, 3.0)) {
                            double a = this.along(victim.position(), c, end);
                            if (a > front || a < front - 2.0) continue;
                            if (this.toSegment(victim.position(), c, end) > r + victim.getBbWidth() * 0.5) continue;
                            if (!this.struck.add(victim.getId())) continue;
                            victim.invulnerableTime = 0;
                            if (victim.hurt(this.source(level, TensuraDamageTypes.EARTH_ELEMENTAL), this.power)) {
                                victim.setDeltaMovement(victim.getDeltaMovement().add(0.0, 0.7, 0.0));
                                victim.hurtMarked = true;
                                this.spore(victim, 100);
                            }
                        }
                        if ((age - ROOT_DELAY) % 3 == 0 && front <= len) {
                            double t = front / Math.max(1.0, len);
                            level.playSound(null, BlockPos.containing(c.lerp(end, t)), SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 1.4F, 0.6F);
                        }
                    }
                }
            }
            case SPORE_POD -> {
                // For SPORE_POD, data is the flight time in ticks before the pool opens.
                int flight = this.data();
                // A poison pool at the destination, opening after data ticks and then hitting
                // every 10 ticks until shortly before it fades.
                if (age == flight) {
                    level.playSound(null, BlockPos.containing(this.to()), SoundEvents.FUNGUS_BREAK, SoundSource.HOSTILE, 2.0F, 0.5F);
                }
                // The first hit is 10 ticks after landing. Example: flight 20 and life 80 hit at
                // ages 30, 40, 50 and 60; 70 fails age < life - 10.
                if (age > flight && (age - flight) % 10 == 0 && age < life - 10) {
                    Vec3 land = this.to();
                    for (LivingEntity victim : this.near(level, land, r, 2.5)) {
                        if (victim.position().subtract(land).horizontalDistance() > r) continue;
                        victim.invulnerableTime = 0;
                        if (victim.hurt(this.source(level, TensuraDamageTypes.FATAL_POISON), this.power)) this.spore(victim, 60);
                    }
                }
            }
            case FLOOD -> {
                // Lava spreading from this entity toward the destination, starting after data ticks
                // and covering the full length over FLOOD_SPREAD ticks. Bodies in the covered part
                // burn and are slowed, every 10 ticks.
                int warn = this.data();
                if (age == warn) {
                    level.playSound(null, BlockPos.containing(c), SoundEvents.LAVA_AMBIENT, SoundSource.HOSTILE, 3.0F, 0.5F);
                    level.playSound(null, BlockPos.containing(c), SoundEvents.IRON_DOOR_OPEN, SoundSource.HOSTILE, 3.0F, 0.4F);
                }
                // Hits land on absolute ages that are multiples of 10, not on steps counted from
                // warn. They stop once age reaches life - 8.
                if (age > warn && age % 10 == 0 && age < life - 8) {
                    Vec3 end = this.to();
                    double len = c.distanceTo(end);
                    // The front is the covered length. Example: with len 12, warn 20 and age 30,
                    // front = 12 * 10/12 = 10. From age 32 on it covers all 12.
                    double front = len * Mth.clamp((age - warn) / (double) FLOOD_SPREAD, 0.0, 1.0);
                    for (LivingEntity victim : this.near(level, c.lerp(end, 0.5), len * 0.5 + r, 3.0)) {
                        if (this.toSegment(victim.position(), c, end) > r) continue;
                        // along is not clamped below zero. Bodies just behind the start point but
                        // within r of it count as covered.
                        if (this.along(victim.position(), c, end) > front) continue;
                        if (victim.getY() > c.y + 1.2) continue; // the sheet reads as ground-level
                        victim.invulnerableTime = 0;
                        if (victim.hurt(this.source(level, TensuraDamageTypes.FIRE_ELEMENTAL), this.power)) {
                            this.burn(victim, 60);
                            victim.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 20, 1), this.owner);
                        }
                    }
                }
            }
            case CRACKS -> {
                // Four fissures radiating from here, rotated by data degrees; they erupt once,
                // launching and burning bodies on any of them.
                if (age == CRACK_DELAY) {
                    level.playSound(null, BlockPos.containing(c), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.0F, 0.7F);
                    // For CRACKS, data is a rotation in degrees.
                    double rot = this.data() * Mth.DEG_TO_RAD;
                    for (LivingEntity victim : this.near(level, c, r, 3.0)) {
                        Vec3 rel = victim.position().subtract(c);
                        boolean hit = false;
                        // The four arms are 90 degrees apart. A body counts if it lies within 1.2
                        // blocks plus half its width of any arm and within r + 0.5 of the centre.
                        for (int i = 0; i < 4; i++) {
                            double a = rot + i * Mth.HALF_PI;
                            Vec3 tip = c.add(Math.cos(a) * r, 0.0, Math.sin(a) * r);
                            if (this.toSegment(victim.position(), c, tip) < 1.2 + victim.getBbWidth() * 0.5
                                    && rel.horizontalDistance() <= r + 0.5) {
                                hit = true;
                            }
                        }
                        if (!hit) continue;
                        if (victim.getY() > c.y + 2.5) continue;
                        victim.invulnerableTime = 0;
                        if (victim.hurt(this.source(level, TensuraDamageTypes.FIRE_ELEMENTAL), this.power)) {
                            victim.setDeltaMovement(victim.getDeltaMovement().add(0.0, 0.6, 0.0));
                            victim.hurtMarked = true;
                            this.burn(victim, 60);
                        }
                    }
                }
            }
            case GEYSER -> {
                // Erupts on its telegraph: an impact blast at this position (knockup + burn).
                if (age == GEYSER_DELAY) {
                    level.playSound(null, BlockPos.containing(c), SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 2.5F, 0.5F);
                    // The tall query box is there to catch bodies up to 5 blocks above the vent.
                    for (LivingEntity victim : this.near(level, c, r, 6.0)) {
                        if (victim.position().subtract(c).horizontalDistance() > r + victim.getBbWidth() * 0.5) continue;
                        if (victim.getY() > c.y + 5.0) continue;
                        victim.invulnerableTime = 0;
                        if (victim.hurt(this.source(level, TensuraDamageTypes.FIRE_ELEMENTAL), this.power)) {
                            victim.setDeltaMovement(victim.getDeltaMovement().add(0.0, 1.0, 0.0));
                            victim.hurtMarked = true;
                            this.burn(victim, 80);
                        }
                    }
                }
            }
            case RAY -> {
                // A beam from here to the destination that fires after data ticks and burns
                // everything along it every 4 ticks for RAY_BURN ticks.
                int warn = this.data();
                if (age == warn) level.playSound(null, BlockPos.containing(c), SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 3.0F, 0.5F);
                // The beam hits at warn, warn+4, warn+8 and warn+12, which is four hits with
                // RAY_BURN 16. If life is below warn, the entity is discarded before it fires. If
                // life equals warn, it fires exactly once.
                if (age >= warn && age < warn + RAY_BURN && (age - warn) % 4 == 0) {
                    Vec3 end = this.to();
                    for (LivingEntity victim : this.near(level, c.lerp(end, 0.5), c.distanceTo(end) * 0.5 + r, 4.0)) {
                        if (this.toSegment(victim.position(), c, end) > r + victim.getBbWidth() * 0.5) continue;
                        // The height cap follows the higher of the two beam ends.
                        if (victim.getY() > Math.max(c.y, end.y) + 2.5) continue;
                        victim.invulnerableTime = 0;
                        if (victim.hurt(this.source(level, TensuraDamageTypes.FIRE_ELEMENTAL), this.power)) {
                            this.burn(victim, 60);
                        }
                    }
                }
            }
            case WAVE -> {
                // A flat ring front rippling out to the radius over the effect's life: each ring
                // crossing damages (once per body, struck set), burns, and hurls radially outward.
                float span = Math.max(1.0F, (float) life - 6.0F);
                double front = r * Math.min(1.0F, (float) age / span);
                for (LivingEntity victim : this.near(level, c, front + 1.0, 2.5)) {
                    double dist = victim.position().subtract(c).horizontalDistance();
                    if (Math.abs(dist - front) > 1.0) continue;
                    if (victim.getY() > c.y + 0.8) continue; // ground ripple
                    if (!this.struck.add(victim.getId())) continue;
                    victim.invulnerableTime = 0;
                    if (victim.hurt(this.source(level, TensuraDamageTypes.FIRE_ELEMENTAL), this.power)) {
                        Vec3 out = victim.position().subtract(c).multiply(1.0, 0.0, 1.0);
                        // A body at the exact centre gets lift but no horizontal push.
                        out = out.lengthSqr() < 1.0E-4 ? Vec3.ZERO : out.normalize();
                        victim.setDeltaMovement(victim.getDeltaMovement().add(out.scale(0.6)).add(0.0, 0.35, 0.0));
                        victim.hurtMarked = true;
                        this.burn(victim, 60);
                    }
                }
            }
            case NOVA -> {
                // A point blast centred here, two ticks in: fire damage and a strong outward
                // launch for everything inside the radius.
                if (age == 2) {
                    for (LivingEntity victim : this.near(level, c, r, 3.0)) {
                        Vec3 out = victim.position().subtract(c).multiply(1.0, 0.0, 1.0);
                        // Unlike the other kinds, the radius test adds no allowance for body
                        // width.
                        if (out.length() > r) continue;
                        // A body at the exact centre is pushed along +x so it is still thrown.
                        out = out.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : out.normalize();
                        victim.invulnerableTime = 0;
                        if (victim.hurt(this.source(level, TensuraDamageTypes.FIRE_ELEMENTAL), this.power)) {
                            victim.setDeltaMovement(victim.getDeltaMovement().add(out.scale(1.4)).add(0.0, 0.45, 0.0));
                            victim.hurtMarked = true;
                            this.burn(victim, 60);
                        }
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Effects cannot be targeted by clicks or projectiles.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    /**
     * Effects ignore all damage.
     */
    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        return false;
    }

    /**
     * The effect is not saved, so owner and struck never need restoring; it simply vanishes on
     * unload.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(@NotNull CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(@NotNull CompoundTag tag) {
    }
}
