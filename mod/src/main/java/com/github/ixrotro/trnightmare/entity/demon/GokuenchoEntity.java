package com.github.ixrotro.trnightmare.entity.demon;

import com.github.ixrotro.trnightmare.ability.magic.demon.DemonArts;
import com.github.ixrotro.trnightmare.config.ability.magic.HellfireArtsConfig;
import com.github.ixrotro.trnightmare.event.TensuraEventCompat;
import com.github.ixrotro.trnightmare.registry.entity.DemonEntityRegistration;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gokuenchō (獄炎鳥, the black-flame bird): a homing fire projectile.
 * It forms at the caster's hand, then launches along the look and homes gently toward the marked target
 * until it strikes the target, a block, or runs out of life.
 * <p>
 * It damages and ignites living enemies along its path (once each), optionally sets fire blocks along the
 * trail, and erupts at the endpoint with distance-scaled damage, knockback and an optional block-griefing
 * explosion.
 * <p>
 * Server-authoritative: the server steers, hits, ignites and explodes; the client only moves it along its
 * velocity and records the trail. No raycasts on the client.
 */
public class GokuenchoEntity extends Projectile {

    private static final EntityDataAccessor<Integer> BORN   = SynchedEntityData.defineId(GokuenchoEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BLAST  = SynchedEntityData.defineId(GokuenchoEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData.defineId(GokuenchoEntity.class, EntityDataSerializers.INT);

    private final Set<UUID> struck = new HashSet<>();

    public static final int FORM_TICKS  = 16;   // gather at the caster's hand, then launch (~0.8s)
    public static final int BLAST_TICKS = 34;   // time given to the endpoint explosion (~1.7s)

    /** Length of the client-side trail: recent centre positions recorded while flying and counted down
     *  after the blast; the server never fills it. */
    public static final int TRAIL = 30;

    private final Vec3[] trail = new Vec3[TRAIL];
    private int trailCount;

    @Nullable private ManasSkillInstance skill;
    private int flight;

    public GokuenchoEntity(EntityType<? extends GokuenchoEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.noPhysics = true;
    }

    /** Spawn gokuenchō at the caster's hand; it seeks the marked target once airborne. */
    public static void launch(LivingEntity owner, @Nullable LivingEntity target, @Nullable ManasSkillInstance skill) {
        GokuenchoEntity e = new GokuenchoEntity(DemonEntityRegistration.GOKUENCHO.get(), owner.level());
        e.setOwner(owner);
        e.skill = skill;
        // BORN and BLAST hold game times cast to int; ages are the differences from the current
        // time.
        e.entityData.set(BORN, (int) owner.level().getGameTime());
        e.entityData.set(TARGET, target != null ? target.getId() : -1);
        // Centre the body on the hand point.
        Vec3 h = hand(owner);
        // Moves the body down half its height so its centre is on the hand point.
        e.setPos(h.x, h.y - e.getBbHeight() * 0.5, h.z);
        e.face(owner.getLookAngle());
        owner.level().addFreshEntity(e);
    }

    /** The forming point: above the caster's eyes, slightly ahead along the look and to the right. */
    private static Vec3 hand(LivingEntity owner) {
        Vec3 look = owner.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        // Looking straight up or down leaves no horizontal part, so +Z is used.
        flat = flat.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : flat.normalize();
        // flat × up points to the caster's right; with flat = (0,0,1) it gives (-1,0,0).
        Vec3 right = flat.cross(new Vec3(0, 1, 0));
        return owner.getEyePosition().add(0, 1.6, 0).add(flat.scale(0.8)).add(right.scale(0.45));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BORN, 0);
        // Sentinel meaning "not landed yet"; landed() compares against this exact value, so both
        // must change together. Any real game time set by blast() is far above it.
        builder.define(BLAST, -100000);
        builder.define(TARGET, -1);
    }

    /** Ticks since spawn (plus partial). */
    public float age(float partial) {
        return level().getGameTime() - entityData.get(BORN) + partial;
    }

    /** Has it struck its endpoint? */
    public boolean landed() {
        // True once blast() has stored the game time of the strike.
        return entityData.get(BLAST) > -100000;
    }

    /** Ticks since the strike (plus partial) — drives this instance's own explosion ramp. */
    public float sinceBlast(float partial) {
        return level().getGameTime() - entityData.get(BLAST) + partial;
    }

    /** Recent centre positions, newest first — the server never fills it, so it is only populated on
     *  the client. */
    public Vec3[] trail() {
        // Returns a copy of only the filled entries, so callers cannot change the ring.
        Vec3[] out = new Vec3[trailCount];
        System.arraycopy(trail, 0, out, 0, trailCount);
        return out;
    }

    public Vec3 heading() {
        return Vec3.directionFromRotation(getXRot(), getYRot());
    }

    public Vec3 center() {
        return position().add(0, getBbHeight() * 0.5, 0);
    }

    /** Aim the creature along {@code dir} (also sets the last-rotation so the client doesn't lerp a snap). */
    private void face(Vec3 dir) {
        // A near-zero direction leaves the rotation unchanged.
        if (dir.lengthSqr() < 1.0e-6) return;
        dir = dir.normalize();
        // Radians to degrees, using Minecraft's yaw convention, where +Z is yaw 0.
        this.setYRot((float) (Mth.atan2(-dir.x, dir.z) * 57.2957763671875));
        this.setXRot((float) (-Mth.atan2(dir.y, Math.sqrt(dir.x * dir.x + dir.z * dir.z)) * 57.2957763671875));
        // Matching the previous rotation stops the client interpolating from an old angle.
        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
    }

    @Override
    public void tick() {
        super.tick();

        if (this.level().isClientSide()) {
            // Record the flight path once it has left the caster's hand; shrink it away after the blast.
            if (!landed() && this.age(0.0f) >= FORM_TICKS) {
                // Shifts entries one slot toward the end so the newest sits at index 0; the oldest
                // falls off.
                System.arraycopy(trail, 0, trail, 1, TRAIL - 1);
                trail[0] = this.center();
                trailCount = Math.min(TRAIL, trailCount + 1);
            } else if (landed() && trailCount > 0) {
                // Shrinks one entry per tick, so a full 30-point trail is gone before BLAST_TICKS
                // (34) ends.
                trailCount--;
            }
        }

        if (this.landed()) {
            this.setDeltaMovement(Vec3.ZERO);
            // Only the server discards; clients follow the removal.
            if (!this.level().isClientSide() && this.sinceBlast(0.0f) > BLAST_TICKS) this.discard();
            return;
        }

        if (this.level() instanceof ServerLevel level) {
            this.tickServer(level);
        }

        // Move along the current velocity on both sides (noPhysics, so no collision handling).
        if (!this.landed()) {
            Vec3 v = this.getDeltaMovement();
            this.setPos(this.getX() + v.x, this.getY() + v.y, this.getZ() + v.z);
        }
    }

    private void tickServer(ServerLevel level) {
        HellfireArtsConfig cfg = HellfireArtsConfig.get();
        LivingEntity owner = this.getOwner() instanceof LivingEntity o ? o : null;
        int age = (int) this.age(0.0f);

        // Formation: hold at the caster's hand facing the look; vanish if the caster is gone.
        if (age < FORM_TICKS) {
            // During formation the bird vanishes if its caster is missing or dead.
            if (owner == null || !owner.isAlive()) { this.discard(); return; }
            Vec3 h = hand(owner);
            this.setPos(h.x, h.y - this.getBbHeight() * 0.5, h.z);
            this.setDeltaMovement(Vec3.ZERO);
            this.face(owner.getLookAngle());

            if (age == 1) {
                // The summon call
                level.playSound(null, h.x, h.y, h.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 2.0F, 0.5F);
            }
            return;
        }
        // Launch happens once, at 0.9 speed. The homing code below then raises it to 1.12 in the
        // same tick.
        if (age == FORM_TICKS) {
            Vec3 look = owner != null ? owner.getLookAngle() : this.heading();
            this.setDeltaMovement(look.scale(0.9));
            // Launch sounds
            level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.PLAYERS, 2.5F, 0.6F);
            level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 2.0F, 0.5F);
        }

        // Look up the marked target, if it is still alive.
        Entity found = entityData.get(TARGET) >= 0 ? level.getEntity(entityData.get(TARGET)) : null;
        // TARGET is -1 when no target was given; a dead or non-living entity also counts as no
        // target.
        LivingEntity target = found instanceof LivingEntity t && t.isAlive() ? t : null;

        // Accelerate toward cruise speed and home gently toward the marked target.
        Vec3 v = this.getDeltaMovement();
        // Speed grows by 0.22 per tick from a floor of 0.9, capped at the configured speed. From
        // launch at 0.9 it runs 1.12, 1.34 and so on until it reaches the cap.
        double speed = Math.min(cfg.gokuenchoSpeed, Math.max(0.9, v.length()) + 0.22);
        Vec3 dir = v.lengthSqr() < 1.0e-6 ? this.heading() : v.normalize();
        if (target != null) {
            Vec3 want = target.getBoundingBox().getCenter().subtract(this.center());
            // Turns 30% of the way toward the target each tick, which gives gentle homing rather
            // than a snap.
            if (want.lengthSqr() > 1.0e-4) dir = dir.lerp(want.normalize(), 0.30).normalize();
        }
        v = dir.scale(speed);
        this.setDeltaMovement(v);
        this.face(v);

        Vec3 from = this.center();
        Vec3 to = from.add(v);

        // Direct impact on the marked target.
        if (target != null && target.getBoundingBox().inflate(1.2).clip(from, to).isPresent()
                || (target != null && target.getBoundingBox().inflate(1.2).contains(from))) {
            this.blast(level, target.getBoundingBox().getCenter());
            return;
        }
        // Erupt on whatever solid block stands in its path.
        BlockHitResult wall = level.clip(new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        if (wall.getType() == HitResult.Type.BLOCK) {
            this.blast(level, wall.getLocation());
            return;
        }

        // In flight: heat whatever it flies through, ignite the trail, and erupt when its lifetime runs out.
        this.scorch(level, from, to, cfg);
        // Places trail fire every other tick, and only with a skill instance and the grief rule
        // on.
        if (cfg.gokuenchoTrailFire && skill != null && age % 2 == 0 && TensuraGameRules.canSkillGrief(level)) {
            this.trailFire(level, from);
        }
        // flight counts only ticks after formation. When it exceeds the configured life, the bird
        // erupts where it stands.
        if (++flight > cfg.gokuenchoLife) this.blast(level, from);
    }

    /** Fire-elemental damage, attributed to the owner when there is one. */
    private DamageSource fire(ServerLevel level) {
        Entity owner = this.getOwner();
        return owner != null
                ? TensuraDamageTypes.getIndirectEntityDamageSource(level, TensuraDamageTypes.FIRE_ELEMENTAL, this, owner)
                : TensuraDamageTypes.getDamageSource(level, TensuraDamageTypes.FIRE_ELEMENTAL);
    }

    /** Heat and ignite living enemies inside the swept segment (once per victim per flight). */
    private void scorch(ServerLevel level, Vec3 from, Vec3 to, HellfireArtsConfig cfg) {
        LivingEntity owner = this.getOwner() instanceof LivingEntity o ? o : null;
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(1.8), e -> DemonArts.hostile(owner, e))) {
            // Each victim is scorched only once per flight; a repeat UUID is skipped.
            if (!struck.add(victim.getUUID())) continue;
            // Clears the hurt-cooldown so this hit isn't absorbed by an earlier hit on the same
            // tick.
            victim.invulnerableTime = 0;
            victim.hurt(fire(level), (float) cfg.gokuenchoPathDamage);
            victim.igniteForSeconds(6.0F);
        }
    }

    /** Place fire on the first air block over a solid face, searching up to seven blocks down from the
     *  path, if the skill may grief there. */
    private void trailFire(ServerLevel level, Vec3 at) {
        net.minecraft.core.BlockPos.MutableBlockPos pos
                = net.minecraft.core.BlockPos.containing(at).mutable();
        // Checks the start block and the six below it. It stops at the first air-over-sturdy spot
        // even when placement there is refused.
        for (int i = 0; i < 7; i++) {
            net.minecraft.core.BlockPos below = pos.below();
            if (level.getBlockState(pos).isAir()
                    && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
                net.minecraft.core.BlockPos place = pos.immutable();
                if (BaseFireBlock.canBePlacedAt(level, place, Direction.UP)
                        && DemonArts.mayGrief(level, skill, this.getOwner(), place)) {
                    level.setBlockAndUpdate(place, BaseFireBlock.getState(level, place));
                    TensuraEventCompat.fireSkillGriefPost(skill, level, this.getOwner(), place);
                }
                return;
            }
            pos.move(Direction.DOWN);
        }
    }

    /** Endpoint eruption: damage/ignite by distance, knock away, and optionally set off a block-griefing
     *  explosion. */
    private void blast(ServerLevel level, Vec3 at) {
        HellfireArtsConfig cfg = HellfireArtsConfig.get();
        LivingEntity owner = this.getOwner() instanceof LivingEntity o ? o : null;
        // Setting BLAST first makes landed() true, so later ticks only count down to discard.
        this.entityData.set(BLAST, (int) level.getGameTime());
        this.setDeltaMovement(Vec3.ZERO);
        // Places the body so its centre sits on the impact point.
        this.setPos(at.x, at.y - this.getBbHeight() * 0.5, at.z);

        // A radius of at least 1 keeps dist / radius from dividing by zero or blowing up.
        double radius = Math.max(1.0, cfg.gokuenchoRadius);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(radius), e -> DemonArts.hostile(owner, e))) {
            double dist = victim.getBoundingBox().getCenter().distanceTo(at);
            // The AABB query covers a cube; this trims it to a sphere widened by half the victim's
            // width.
            if (dist > radius + victim.getBbWidth() * 0.5) continue;
            victim.invulnerableTime = 0;
            // Damage falls linearly from full at the centre to half at the radius and stays at
            // half beyond it. With damage 20 and radius 4, a victim 2 blocks away takes 20 × (1 −
            // 0.5 × 0.5) = 15.
            if (victim.hurt(fire(level), (float) (cfg.gokuenchoDamage * (1.0 - 0.5 * Math.min(1.0, dist / radius))))) {
                Vec3 away = victim.position().subtract(at);
                // A victim exactly at the blast point is pushed straight up instead of along a
                // zero vector.
                away = away.lengthSqr() < 1.0e-4 ? new Vec3(0, 1, 0) : away.normalize();
                victim.setDeltaMovement(victim.getDeltaMovement().add(away.scale(1.1)).add(0, 0.5, 0));
                // Marks the velocity change so it is sent to the client.
                victim.hurtMarked = true;
            }
            victim.igniteForSeconds(10.0F);
        }

        // Only grief blocks when configured and the skill grief rule allows it; otherwise just the sound
        if (cfg.gokuenchoBlast > 0.0 && skill != null && TensuraGameRules.canSkillGrief(level)) {
            // Explodes with TNT-style block interaction, and only when a positive blast size is
            // configured.
            level.explode(this, null, DemonArts.skillBlast(skill, owner, false),
                    at.x, at.y, at.z, (float) cfg.gokuenchoBlast, true, Level.ExplosionInteraction.TNT);
            TensuraEventCompat.fireSkillGriefPost(skill, level, owner, BlockPos.containing(at));
        } else {
            level.playSound(null, at.x, at.y, at.z,
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 4.0F, 0.6F);
        }
        // The death cry (same sound as the summon, lower and louder)
        level.playSound(null, at.x, at.y, at.z,
                SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 3.0F, 0.4F);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Renders out to 160 blocks.
        return distance < 160.0 * 160.0;
    }

    /**
     * Vanilla projectile hits are disabled; every hit comes from the manual clip, scorch and blast
     * checks in tickServer.
     */
    @Override protected boolean canHitEntity(@NotNull Entity target) { return false; }

    /**
     * A saved gokuenchō is dropped on load, so it never survives a save/reload with stale BORN or
     * BLAST times; nothing is written either.
     */
    @Override protected void readAdditionalSaveData(@NotNull CompoundTag tag) { this.discard(); }
    @Override protected void addAdditionalSaveData(@NotNull CompoundTag tag) {}
}
