/*
 * A summoned ice dragon that circles an anchor near its owner's foe, breathes a damaging, freezing
 * cone on a repeating cycle and dives to bite, then shatters when its lifetime ends or its owner
 * is gone. summon picks a focus and anchor, places the dragon behind the owner and records it in a
 * static map keyed by owner UUID, shattering the owner's previous dragon. Each server tick
 * refreshes the focus, chooses an action from the tick count's place in the cycle, moves along the
 * ring or toward the target, and applies breath or bite. Action, start tick, length and last-bite
 * tick are synced so the client can time animations, while the client keeps its own position trail
 * that spine walks to lay out body segments. The dragon is never saved, takes no damage and leaves
 * the map through shatter or removal.
 */
package com.github.ixrotro.trnightmare.entity.maker;

import com.github.ixrotro.trnightmare.ability.magic.maker.IceMolding;
import com.github.ixrotro.trnightmare.ability.magic.maker.MakeElement;
import com.github.ixrotro.trnightmare.ability.magic.maker.MakerMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareMakerMagicConfig;
import com.github.ixrotro.trnightmare.registry.entity.IceMoldingRegistration;

import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class IceDragonEntity extends Entity implements OwnableEntity {
    /**
     * Action codes stored in the synced ACTION value.
     */
    public static final int CIRCLE = 0;
    public static final int BREATH = 1;
    public static final int DIVE = 2;
    /**
     * Ticks of wind-up at the start of a breath before the first damage pulse.
     */
    public static final int BREATH_WIND = 6;
    public static final double MOUTH_REACH = 1.15;

    /**
     * Ticks after spawning during which the dragon only circles before the breath/dive cycle
     * starts.
     */
    private static final int ARRIVE_TICKS = 30;
    /**
     * A dive still running after this many ticks is ended as CIRCLE and counts as the cycle's
     * bite, so the dragon does not dive again until the next cycle.
     */
    private static final int DIVE_MAX_TICKS = 30;
    private static final int TRAIL_MAX = 96;
    /**
     * ACTION_START and BITE_AT hold game times cut to int, so the client can compute ages against
     * its own game time.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(IceDragonEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(IceDragonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION_START = SynchedEntityData.defineId(IceDragonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION_LEN = SynchedEntityData.defineId(IceDragonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BITE_AT = SynchedEntityData.defineId(IceDragonEntity.class, EntityDataSerializers.INT);
    /**
     * Current dragon per owner UUID, written only on the server. Entries are removed with
     * remove(key, value), so a replaced dragon can never evict its successor.
     */
    private static final Map<UUID, IceDragonEntity> ACTIVE = new HashMap<>();

    @Nullable private LivingEntity ownerCache;
    @Nullable private DamageSource source;
    @Nullable private LivingEntity focus;

    /**
     * Centre of the circling ring; eased toward the focus each tick.
     */
    private Vec3 anchor = Vec3.ZERO;
    private float breathDamage = 30.0F;
    private float diveDamage = 50.0F;
    private int lifetime = 300;
    /**
     * Server ticks lived, incremented in tick's lifetime check.
     */
    private int life;
    /**
     * Position on the ring in radians, advanced every tick by fly.
     */
    private double angle;
    /**
     * True once this cycle's bite has landed or its dive timed out; cleared at the start of each
     * cycle.
     */
    private boolean bit;
    private boolean shattered;
    /**
     * Client-only positions, newest first, capped at TRAIL_MAX.
     */
    private final List<Vec3> trail = new ArrayList<>();
    private double travelled;
    private double travelledO;

    public IceDragonEntity(EntityType<? extends IceDragonEntity> type, Level world) {
        super(type, world);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    private static NightmareMakerMagicConfig.IceMoldingDragon cfg() {
        return NightmareMakerMagicConfig.get().IceMoldingDragon;
    }

    /** Anchors on the owner's target or aim point and flies in. A newer dragon replaces the owner's older one. */
    @Nullable
    public static IceDragonEntity summon(LivingEntity owner, DamageSource source, float breath, float dive,
                                         NightmareMakerMagicConfig.IceMoldingDragon cfg) {
        if (!(owner.level() instanceof ServerLevel level)) {
            return null;
        }
        // The range never falls below 4 blocks, whatever the config says.
        double reach = Math.max(4.0, cfg.aimRange);
        IceDragonEntity dragon = new IceDragonEntity(IceMoldingRegistration.ICE_DRAGON.get(), level);
        dragon.entityData.set(OWNER, Optional.of(owner.getUUID()));
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, owner, reach, 1.5, true, true, true);
        // An entity in the owner's line of sight is kept only if it is a foe; otherwise the
        // owner's own focus within reach is used.
        dragon.focus = target != null && IceMolding.foe(owner, dragon, target) ? target : IceMolding.ownerFocus(owner, dragon, reach);
        if (dragon.focus != null && dragon.focus.distanceTo(owner) > reach) {
            dragon.focus = null;
        }
        // Without a focus the dragon circles the owner's aim point instead.
        dragon.anchor = dragon.focus != null ? dragon.focus.position() : MakerMagic.aimPoint(level, owner, reach);
        dragon.source = source;
        dragon.breathDamage = breath;
        dragon.diveDamage = dive;
        dragon.lifetime = Math.max(40, cfg.lifetimeTicks);
        Vec3 flat = MakerMagic.flatForward(owner);
        // Spawns 2.2 blocks above the owner's eyes and 1.5 blocks behind their horizontal facing.
        // The starting angle is the spawn's bearing from the anchor, so the first ring point lies
        // on the spawn side.
        Vec3 spawn = owner.getEyePosition().add(0.0, 2.2, 0.0).subtract(flat.scale(1.5));
        Vec3 rel = spawn.subtract(dragon.anchor);
        dragon.angle = Math.atan2(rel.z, rel.x);
        dragon.moveTo(spawn.x, spawn.y, spawn.z, owner.getYRot(), -30.0F);
        dragon.setDeltaMovement(flat.scale(0.3).add(0.0, 0.35, 0.0));
        int now = (int) level.getGameTime();
        dragon.entityData.set(ACTION_START, now);
        // A bite time 1000 ticks in the past keeps sinceBite large from the first tick.
        dragon.entityData.set(BITE_AT, now - 1000);
        // Registered before the old dragon shatters, so the old one's remove(id, old) finds the
        // new entry and leaves it in place.
        IceDragonEntity old = ACTIVE.put(owner.getUUID(), dragon);
        if (old != null && old != dragon && !old.isRemoved()) {
            old.shatter();
        }
        // If the level rejects the entity, only this dragon's own entry is removed, and no effects
        // or sounds play.
        if (!level.addFreshEntity(dragon)) {
            ACTIVE.remove(owner.getUUID(), dragon);
            return null;
        }
        MakerMagic.impact(level, MakeElement.ICE, spawn, 2.2F, dragon.random.nextLong());
        level.playSound(null, spawn.x, spawn.y, spawn.z, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.2F, 1.7F);
        level.playSound(null, spawn.x, spawn.y, spawn.z, MakeElement.ICE.heavySound(), SoundSource.PLAYERS, 1.6F, 0.6F);
        return dragon;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER, Optional.empty());
        builder.define(ACTION, CIRCLE);
        // Far-past defaults make action and bite ages huge until the server sets real times.
        builder.define(ACTION_START, -100000);
        builder.define(ACTION_LEN, 1);
        builder.define(BITE_AT, -100000);
    }

    @Override
    @Nullable
    public UUID getOwnerUUID() {
        return this.entityData.get(OWNER).orElse(null);
    }

    @Override
    @Nullable
    public LivingEntity getOwner() {
        UUID id = this.getOwnerUUID();
        if (id == null) {
            return null;
        }
        // The cache is reused only while the entity is still present, has the same UUID and is in
        // this level.
        if (this.ownerCache != null && !this.ownerCache.isRemoved() && this.ownerCache.getUUID().equals(id) && this.ownerCache.level() == this.level()) {
            return this.ownerCache;
        }
        this.ownerCache = null;
        // The server resolves any living entity by UUID; the client can only resolve players, so a
        // non-player owner yields null there.
        if (this.level() instanceof ServerLevel server && server.getEntity(id) instanceof LivingEntity living) {
            this.ownerCache = living;
        } else if (this.level().isClientSide()) {
            this.ownerCache = this.level().getPlayerByUUID(id);
        }
        return this.ownerCache;
    }

    public int action() {
        return this.entityData.get(ACTION);
    }

    /**
     * Example: started at game time 1000, now 1005, partial 0.5 gives 5.5 ticks.
     */
    public float actionAge(float partial) {
        return (float) (this.level().getGameTime() - this.entityData.get(ACTION_START)) + partial;
    }

    public int actionLength() {
        // Clamped so callers never get a length below 1.
        return Math.max(1, this.entityData.get(ACTION_LEN));
    }

    public float sinceBite(float partial) {
        return (float) (this.level().getGameTime() - this.entityData.get(BITE_AT)) + partial;
    }

    /** Interpolated distance flown, tracked on the client. */
    public float travelled(float partial) {
        return (float) Mth.lerp(partial, this.travelledO, this.travelled);
    }

    /** Mouth point in front of the head. dir need not be unit. */
    public static Vec3 mouth(Vec3 head, Vec3 dir) {
        return head.add(dir.normalize().scale(MOUTH_REACH));
    }

    /** Ticks the breath action lasts: wind-up, all pulses, then a short tail. */
    public static int breathLength(NightmareMakerMagicConfig.IceMoldingDragon cfg) {
        // Example: 3 pulses every 5 ticks gives 6 + 15 + 4 = 25 ticks.
        return BREATH_WIND + Math.max(1, cfg.breathPulses) * Math.max(1, cfg.breathPulseTicks) + 4;
    }

    /**
     * Points back along the body, walking the position trail at the given arc-length spacing.
     * Once the trail runs out, the rest continue straight along the last direction.
     */
    public Vec3[] spine(float partial, int count, double spacing) {
        Vec3[] out = new Vec3[count];
        Vec3 head = this.getPosition(partial);
        out[0] = head;
        // Until a trail segment is used, the fallback direction points opposite the view
        // direction.
        Vec3 back = Vec3.directionFromRotation(this.getViewXRot(partial), this.getViewYRot(partial)).scale(-1.0);
        int filled = 1;
        Vec3 cur = head;
        // need is the arc length left before the next point; leftover length carries across trail
        // segments.
        double need = spacing;
        // Starts at index 1 because trail[0] is the latest position, which the head already stands
        // for. On the server the trail is empty, so every point falls on the straight fallback
        // line.
        for (int i = 1; i < this.trail.size() && filled < count; i++) {
            Vec3 p = this.trail.get(i);
            Vec3 seg = p.subtract(cur);
            double len = seg.length();
            if (len < 1.0E-5) {
                continue;
            }
            Vec3 d = seg.scale(1.0 / len);
            // Example with spacing 1: a 0.6 segment places nothing and leaves need at 0.4. A
            // following 0.7 segment places a point 0.4 into it, then need becomes 0.7 for the next
            // segment.
            while (len >= need && filled < count) {
                cur = cur.add(d.scale(need));
                out[filled++] = cur;
                len -= need;
                need = spacing;
            }
            need -= len;
            cur = p;
            // The last used segment's direction becomes the straight continuation once the trail
            // runs out.
            back = d;
        }
        while (filled < count) {
            cur = cur.add(back.scale(need));
            out[filled++] = cur;
            need = spacing;
        }
        return out;
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) {
            this.clientTick();
            return;
        }
        // A shattered dragon has already been discarded, so later ticks do nothing.
        if (!(this.level() instanceof ServerLevel level) || this.shattered) {
            return;
        }
        UUID id = this.getOwnerUUID();
        // A dragon that is no longer the mapped one for its owner disappears without a shatter
        // effect.
        if (id == null || ACTIVE.get(id) != this) {
            this.discard();
            return;
        }
        LivingEntity owner = this.getOwner();
        // life is checked before it is incremented. With a lifetime of 300, the dragon shatters on
        // its 301st server tick.
        if (owner == null || !owner.isAlive() || owner.level() != level || this.life++ >= this.lifetime) {
            this.shatter();
            return;
        }
        NightmareMakerMagicConfig.IceMoldingDragon cfg = cfg();
        this.refreshFocus(level, owner, cfg);
        int interval = Math.max(20, cfg.breathIntervalTicks);
        int breathLen = breathLength(cfg);
        int want = CIRCLE;
        int age = -1;
        // Example with interval 60 and breathLen 25: cycle ages 0 to 24 breathe, 25 to 28 circle,
        // and 29 to 49 dive while a focus exists and no bite has landed. Ages 50 to 59 circle
        // again. age stays -1 during arrival, which is never passed to breathe.
        if (this.life >= ARRIVE_TICKS) {
            age = (this.life - ARRIVE_TICKS) % interval;
            if (age == 0) {
                this.bit = false;
            }
            if (age < breathLen) {
                want = BREATH;
            } else if (this.focus != null && !this.bit && age >= breathLen + 4 && age < interval - 10) {
                want = this.action() == DIVE && this.actionAge(0.0F) > DIVE_MAX_TICKS ? CIRCLE : DIVE;
                if (want == CIRCLE) {
                    this.bit = true;
                }
            }
        }
        // ACTION_START is reset only when the action changes, so it marks when the current action
        // began.
        if (want != this.action()) {
            this.setAction(level, want, want == BREATH ? breathLen : want == DIVE ? DIVE_MAX_TICKS : 20);
        }
        Vec3 aim = this.aimPoint();
        this.fly(cfg, want, aim);
        if (want == BREATH) {
            this.breathe(level, owner, cfg, age, aim);
        } else if (want == DIVE) {
            this.tryBite(level, owner);
        }
        // A wing-flap sound plays every 14 ticks of life.
        if (this.life % 14 == 0) {
            level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS, 0.6F, 1.5F);
        }
    }

    private void clientTick() {
        Vec3 p = this.position();
        // The previous distance is saved before any update, so travelled(partial) interpolates
        // within the tick.
        this.travelledO = this.travelled;
        if (this.trail.isEmpty()) {
            this.trail.add(0, p);
            return;
        }
        double d = this.trail.get(0).distanceTo(p);
        // Moves under 0.05 blocks are ignored, so a hovering dragon does not flood the trail with
        // duplicate points.
        if (d > 0.05) {
            this.travelled += d;
            this.trail.add(0, p);
            // The oldest points are dropped from the tail once the trail exceeds its cap.
            while (this.trail.size() > TRAIL_MAX) {
                this.trail.remove(this.trail.size() - 1);
            }
        }
    }

    private void setAction(ServerLevel level, int action, int length) {
        // These three synced values are set together so the client always sees a consistent
        // action, start time and length.
        this.entityData.set(ACTION, action);
        this.entityData.set(ACTION_START, (int) level.getGameTime());
        this.entityData.set(ACTION_LEN, length);
        if (action == BREATH) {
            level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.0F, 1.8F);
        } else if (action == DIVE) {
            level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.PHANTOM_SWOOP, SoundSource.PLAYERS, 1.4F, 0.7F);
        }
    }

    /** Drops an invalid focus; every 10 ticks re-picks the owner's focus or the nearest foe, then eases the anchor toward it. */
    private void refreshFocus(ServerLevel level, LivingEntity owner, NightmareMakerMagicConfig.IceMoldingDragon cfg) {
        // Example: aimRange 16 and circleRadius 6 give a range of 22. The focus is dropped beyond
        // 22·√1.5 ≈ 27 blocks from the dragon.
        double range = Math.max(8.0, cfg.aimRange) + cfg.circleRadius;
        if (this.focus != null && (!this.focus.isAlive() || this.focus.level() != level
            || !IceMolding.foe(owner, this, this.focus) || this.focus.distanceToSqr(this) > range * range * 1.5)) {
            this.focus = null;
        }
        // Every 10 ticks the owner's focus overrides the current one. The nearest foe around the
        // anchor is looked up only when no focus is left.
        if (this.life % 10 == 0) {
            LivingEntity aimed = IceMolding.ownerFocus(owner, this, range);
            if (aimed != null) {
                this.focus = aimed;
            } else if (this.focus == null) {
                this.focus = IceMolding.nearestFoe(level, owner, this, this.anchor, cfg.circleRadius + 4.0);
            }
        }
        if (this.focus != null) {
            // The anchor closes 20% of the gap each tick: a 10-block gap becomes 8, then 6.4.
            this.anchor = this.anchor.lerp(this.focus.position(), 0.2);
        }
    }

    /** Center of the focus, or just above the anchor when there is none. */
    private Vec3 aimPoint() {
        return this.focus != null
            ? this.focus.getBoundingBox().getCenter()
            : this.anchor.add(0.0, 0.5, 0.0);
    }

    private void fly(NightmareMakerMagicConfig.IceMoldingDragon cfg, int action, Vec3 aim) {
        Vec3 pos = this.position();
        double radius = Math.max(2.0, cfg.circleRadius);
        double speed = Math.max(0.1, cfg.flightSpeed);
        double rate = action == BREATH ? 0.25 : 1.0;
        // Dividing by the radius makes the ring point move about speed blocks per tick along the
        // arc, a quarter of that while breathing. Example: speed 0.5 and radius 5 advance 0.1 rad
        // per tick.
        this.angle += speed * rate / radius;
        Vec3 ring = this.anchor.add(Math.cos(this.angle) * radius, cfg.circleHeight, Math.sin(this.angle) * radius);
        Vec3 want;
        double max;
        double blend;
        switch (action) {
            case BREATH -> {
                want = ring;
                max = speed * 0.3;
                blend = 0.12;
            }
            case DIVE -> {
                want = aim;
                max = Math.max(0.2, cfg.diveSpeed);
                blend = 0.28;
            }
            default -> {
                want = ring;
                max = speed * 1.35;
                blend = 0.12;
            }
        }
        Vec3 to = want.subtract(pos);
        double dl = to.length();
        // The desired velocity points at the goal with size min(max, a quarter of the distance),
        // so the dragon slows as it closes in. Example: 2 blocks away with a max of 0.6 gives 0.5.
        Vec3 dv = dl < 1.0E-4 ? Vec3.ZERO : to.scale(Math.min(max, dl * 0.25) / dl);
        // Blending the current velocity toward the desired one smooths turns; a dive's higher
        // blend makes it steer harder.
        Vec3 vel = this.getDeltaMovement().lerp(dv, blend);
        this.setDeltaMovement(vel);
        Vec3 next = pos.add(vel);
        // The position is set directly; noPhysics means no block collision is applied.
        this.setPos(next.x, next.y, next.z);
        // While breathing the head turns toward the aim point; otherwise it faces along its
        // velocity. Yaw and pitch change a limited number of degrees per tick.
        Vec3 face = action == BREATH ? aim.subtract(next) : vel;
        if (face.lengthSqr() > 1.0E-5) {
            double flat = Math.sqrt(face.x * face.x + face.z * face.z);
            float yaw = (float) (Mth.atan2(-face.x, face.z) * Mth.RAD_TO_DEG);
            float pitch = (float) (-Mth.atan2(face.y, flat) * Mth.RAD_TO_DEG);
            this.setYRot(Mth.approachDegrees(this.getYRot(), yaw, action == BREATH ? 12.0F : 20.0F));
            this.setXRot(Mth.approachDegrees(this.getXRot(), Mth.clamp(pitch, -70.0F, 80.0F), 10.0F));
        }
    }

    /** On pulse ticks, damages and freezes foes inside the breath cone that the mouth can see. */
    private void breathe(ServerLevel level, LivingEntity owner, NightmareMakerMagicConfig.IceMoldingDragon cfg, int age, Vec3 aim) {
        int a = age - BREATH_WIND;
        int every = Math.max(1, cfg.breathPulseTicks);
        // Pulses fall on cycle ages BREATH_WIND + k·every, for k below the pulse count. Example:
        // every 5 with 3 pulses fires at ages 6, 11 and 16.
        if (a < 0 || a % every != 0 || a / every >= Math.max(1, cfg.breathPulses)) {
            return;
        }
        Vec3 head = this.position();
        // The cone follows the current, turn-limited rotation rather than the aim point, so hits
        // depend on how far the head has turned.
        Vec3 dir = Vec3.directionFromRotation(this.getXRot(), this.getYRot());
        Vec3 mouth = mouth(head, dir);
        double length = Math.max(1.0, cfg.breathLength);
        double half = Math.toRadians(Mth.clamp(cfg.breathDegrees, 1.0, 170.0) * 0.5);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(mouth, mouth).inflate(length + 2.0),
            entity -> IceMolding.foe(owner, this, entity))) {
            Vec3 c = target.getBoundingBox().getCenter();
            Vec3 v = c.subtract(mouth);
            double d = v.length();
            // Half the target's width extends both the reach and the cone, so a body whose edge is
            // inside counts.
            double pad = target.getBbWidth() * 0.5;
            if (d > length + pad) {
                continue;
            }
            // Targets within 0.6 of the mouth are hit without the cone or line-of-sight checks.
            if (d > 0.6) {
                // The half angle is widened by the target's angular half size and capped at 90
                // degrees.
                double cone = Math.cos(Math.min(Math.PI * 0.5, half + Math.atan2(pad + 0.3, d)));
                if (v.scale(1.0 / d).dot(dir) < cone) {
                    continue;
                }
                // Any block collider between the mouth and the target's centre blocks the hit.
                if (level.clip(new ClipContext(mouth, c, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() != HitResult.Type.MISS) {
                    continue;
                }
            }
            MakerMagic.hurt(target, this.source(), this.breathDamage);
            MakerMagic.secondary(MakeElement.ICE, owner, target);
            MakerMagic.freeze(target, cfg.breathFreezeTicks);
        }
        Vec3 end = mouth.add(dir.scale(length * 0.6));
        level.playSound(null, end.x, end.y, end.z, SoundEvents.POWDER_SNOW_BREAK, SoundSource.PLAYERS, 1.4F, 0.6F);
        level.playSound(null, mouth.x, mouth.y, mouth.z, SoundEvents.PLAYER_HURT_FREEZE, SoundSource.PLAYERS, 0.8F, 0.7F);
    }

    private void tryBite(ServerLevel level, LivingEntity owner) {
        LivingEntity target = this.focus;
        if (target == null || this.bit) {
            return;
        }
        Vec3 c = target.getBoundingBox().getCenter();
        // Bite reach is 1.75 blocks plus half the target's width, compared as squared distances.
        double reach = 1.75 + target.getBbWidth() * 0.5;
        if (this.position().distanceToSqr(c) > reach * reach) {
            return;
        }
        // Marked first so the tick's cycle logic will not start another dive until the next cycle.
        this.bit = true;
        MakerMagic.hurt(target, this.source(), this.diveDamage);
        MakerMagic.secondary(MakeElement.ICE, owner, target);
        MakerMagic.impact(level, MakeElement.ICE, c, 1.6F, this.getId() * 71L + level.getGameTime());
        this.entityData.set(BITE_AT, (int) level.getGameTime());
        level.playSound(null, c.x, c.y, c.z, MakeElement.ICE.heavySound(), SoundSource.PLAYERS, 1.6F, 0.7F);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.EVOKER_FANGS_ATTACK, SoundSource.PLAYERS, 1.2F, 0.8F);
        // After the bite the dragon loses most of its speed, pulls upward and returns to circling.
        this.setDeltaMovement(this.getDeltaMovement().scale(0.3).add(0.0, 0.6, 0.0));
        this.setAction(level, CIRCLE, 20);
    }

    private DamageSource source() {
        // Falls back to generic magic damage when no source was supplied at summon.
        return this.source != null ? this.source : this.damageSources().magic();
    }

    /** Breaks the dragon apart into ice and frees the owner's dragon slot. */
    public void shatter() {
        if (this.shattered || !(this.level() instanceof ServerLevel level)) {
            return;
        }
        // The flag is set first so repeated calls, including through tick, do nothing.
        this.shattered = true;
        UUID id = this.getOwnerUUID();
        if (id != null) {
            // Only removes the owner's entry if it still points at this dragon.
            ACTIVE.remove(id, this);
        }
        IceMolding.shatter(level, this.position(), 2, 1.0F, this.getYRot(), this.getXRot(), this.getId() * 19L + level.getGameTime());
        this.discard();
    }

    /**
     * Also clears the map when the dragon is removed without shattering, such as when it is
     * discarded for being replaced or unloaded.
     */
    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        UUID id = this.getOwnerUUID();
        if (!this.level().isClientSide() && id != null) {
            ACTIVE.remove(id, this);
        }
    }

    /**
     * No fields are read or written; with shouldBeSaved returning false, the dragon does not
     * persist across saves.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * Immune to all damage; it ends only by lifetime, owner loss or replacement.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    /** Allied with anything that counts as a friend of the owner. */
    @Override
    public boolean isAlliedTo(Entity other) {
        return IceMolding.friend(this.getOwner(), this, other) || super.isAlliedTo(other);
    }
}
