package com.github.ixrotro.trnightmare.entity.demon;

import com.github.ixrotro.trnightmare.event.TensuraEventCompat;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dead End's sphere: a slowly drifting, softly homing orb of Darkness. On
 * contact it blasts a radius with Darkness damage (scaled by proximity, full at
 * the point of impact) and hurls everyone caught in it outward except the
 * struck target. The struck target is held in place for {@code deadEndHoldTicks}
 * while Darkness ticks its health, then executed if it is under the execution
 * threshold. When enabled, the blast breaks blocks: skill spheres follow the
 * skill-griefing rules, loose spheres follow mobGriefing.
 */
public class DeadEndEntity extends Projectile {

    /** Minimum ticks the sphere lingers after its blast. */
    public static final int BLAST_TICKS = 24;

    /**
     * A sphere that has flown this many server ticks without contact blasts in mid-air at its own
     * center, on its 121st tick.
     */
    private static final int MAX_FLIGHT = 120;

    /**
     * Holds the server game time at launch. Age is derived from it instead of tickCount, so client
     * and server compute the same age.
     */
    private static final EntityDataAccessor<Integer> BORN =
            SynchedEntityData.defineId(DeadEndEntity.class, EntityDataSerializers.INT);
    /** Server game time of the blast (-100000 = still flying). */
    private static final EntityDataAccessor<Integer> BLAST =
            SynchedEntityData.defineId(DeadEndEntity.class, EntityDataSerializers.INT);
    /** id of the entity Dead End is holding in darkness (-1 = none). */
    private static final EntityDataAccessor<Integer> VICTIM =
            SynchedEntityData.defineId(DeadEndEntity.class, EntityDataSerializers.INT);
    /** Hold ticks for the current victim. */
    private static final EntityDataAccessor<Integer> HOLD =
            SynchedEntityData.defineId(DeadEndEntity.class, EntityDataSerializers.INT);

    /** Skill-origin attribution so Tensura griefing gates apply (null = loose sphere). */
    @Nullable
    private ManasSkillInstance skill;
    /** Entity id of the homing target (-1 = none). */
    private int seek = -1;
    /**
     * A server-only flight counter. It is never saved, since a reloaded sphere is discarded
     * anyway.
     */
    private int flight;

    public DeadEndEntity(EntityType<? extends DeadEndEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    /** Launch a Dead End sphere homing toward {@code target} (no skill attribution). */
    public static void launch(LivingEntity owner, Vec3 eye, Vec3 velocity, @Nullable LivingEntity target) {
        launch(owner, eye, velocity, target, null);
    }

    /** Launch a Dead End sphere; {@code skill} attributes its block breaking to that skill. */
    public static void launch(LivingEntity owner, Vec3 eye, Vec3 velocity, @Nullable LivingEntity target,
                              @Nullable ManasSkillInstance skill) {
        DeadEndEntity e = new DeadEndEntity(
                com.github.ixrotro.trnightmare.registry.entity.HendricksonRegistration.DEAD_END.get(),
                owner.level());
        e.skill = skill;
        e.setOwner(owner);
        // Y is lowered by half the box height so the orb's center sits at the eye. The impact,
        // flight timeout and envelop steps use the same centering.
        e.setPos(eye.x, eye.y - e.getBbHeight() * 0.5, eye.z);
        e.setDeltaMovement(velocity);
        e.seek = target != null ? target.getId() : -1;
        e.entityData.set(BORN, (int) owner.level().getGameTime());
        owner.level().addFreshEntity(e);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BORN, 0);
        builder.define(BLAST, -100000);
        builder.define(VICTIM, -1);
        builder.define(HOLD, 0);
    }

    /** Smooth age (game ticks) for rendering. */
    public float age(float partialTick) {
        // Subtracting the synced BORN from the shared game time gives the same age on every
        // client, even one that tracked the sphere late.
        return this.level().getGameTime() - this.entityData.get(BORN) + partialTick;
    }

    /** True once Dead End has blasted (the orb stays put or envelops its victim rather than flying). */
    public boolean landed() {
        return this.entityData.get(BLAST) > -100000;
    }

    /** Game-ticks since the blast (smooth). */
    public float sinceBlast(float partialTick) {
        return this.level().getGameTime() - this.entityData.get(BLAST) + partialTick;
    }

    public int victim() { return this.entityData.get(VICTIM); }

    /** Hold ticks for the current victim. */
    public int hold() { return this.entityData.get(HOLD); }

    /** Orb size multiplier for the renderer. */
    public float size() { return 0.9F; }

    @Override
    public void tick() {
        super.tick();
        // A landed sphere never moves again. Only the server runs the hold logic; the client just
        // stops here.
        if (this.landed()) {
            this.setDeltaMovement(Vec3.ZERO);
            if (this.level() instanceof ServerLevel server) {
                tickEnvelop(server);
            }
            return;
        }
        if (!this.level().isClientSide()) {
            // Soft homing toward the target (never reverses; gently bends the heading).
            Entity tgt = this.seek >= 0 ? this.level().getEntity(this.seek) : null;
            if (tgt instanceof LivingEntity living && living.isAlive()) {
                Vec3 to = living.getBoundingBox().getCenter().subtract(this.position().add(0, this.getBbHeight() * 0.5, 0));
                Vec3 v = this.getDeltaMovement();
                // Homing never lets the speed fall below 0.6 blocks per tick.
                double spd = Math.max(0.6, v.length());
                // Skips steering when the sphere's center already coincides with the target's,
                // where the direction is undefined.
                if (to.lengthSqr() > 1.0E-4) {
                    // Blends 8% toward the target, then renormalizes and restores speed. A heading
                    // at right angles to the target turns by about 5° per tick.
                    v = v.normalize().lerp(to.normalize(), 0.08).normalize().scale(spd);
                    this.setDeltaMovement(v);
                }
            }
            // Contact is tested along this tick's motion before moving, so a fast sphere cannot
            // pass through a target between ticks.
            HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            if (hit.getType() != HitResult.Type.MISS) {
                Vec3 at = hit.getLocation();
                // Block hits and hits on non-living entities still blast, but seize no victim.
                LivingEntity entityHit = hit instanceof EntityHitResult ehr && ehr.getEntity() instanceof LivingEntity living2 ? living2 : null;
                this.impact(at, entityHit);
                // Returning skips the movement step, because impact has already placed the sphere.
                return;
            }
            if (++this.flight > MAX_FLIGHT) {
                this.impact(this.position().add(0, this.getBbHeight() * 0.5, 0), null);
                return;
            }
        }
        // Movement runs on both sides, so the client drifts the orb by the synced velocity between
        // server updates.
        Vec3 mv = this.getDeltaMovement();
        this.setPos(this.getX() + mv.x, this.getY() + mv.y, this.getZ() + mv.z);
    }

    @Override
    protected boolean canHitEntity(@NotNull Entity entity) {
        return super.canHitEntity(entity) && !(entity instanceof DeadEndEntity) && entity != this.getOwner();
    }

    private net.minecraft.world.damagesource.DamageSource darkness(ServerLevel level) {
        Entity owner = this.getOwner();
        // With a living owner, the damage is attributed to the owner through the sphere. Without
        // one, a plain Darkness source is used.
        return owner != null
                ? TensuraDamageTypes.getIndirectEntityDamageSource(level, TensuraDamageTypes.DARKNESS_ELEMENTAL, this, owner)
                : TensuraDamageTypes.getDamageSource(level, TensuraDamageTypes.DARKNESS_ELEMENTAL);
    }

    private boolean victimOf(LivingEntity e) {
        return e != this.getOwner() && e.isAlive() && !e.isSpectator()
                && !(e instanceof Player p && p.getAbilities().instabuild);
    }

    /**
     * Contact blast at {@code at}. Everyone in the radius except the owner and
     * creative players takes Darkness damage; everyone but the struck target is
     * knocked outward. A directly struck target is seized and held.
     */
    private void impact(Vec3 at, @Nullable LivingEntity struck) {
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        com.github.ixrotro.trnightmare.config.mob.HendricksonConfig cfg =
                com.github.ixrotro.trnightmare.config.mob.HendricksonConfig.get();
        // Snaps the sphere, centered, onto the contact point.
        this.setPos(at.x, at.y - this.getBbHeight() * 0.5, at.z);
        this.setDeltaMovement(Vec3.ZERO);
        // Setting BLAST flips landed(), so every later tick goes to tickEnvelop.
        this.entityData.set(BLAST, (int) level.getGameTime());

        // The contact blast: Darkness in a point-blank radius (proximity-scaled so it's
        // heaviest where it touches).
        net.minecraft.world.damagesource.DamageSource src = darkness(level);
        // A radius of at least 1 keeps the falloff division finite and still hits point-blank when
        // the configured radius is 0 or negative.
        double radius = Math.max(1.0, cfg.deadEndRadius);
        for (LivingEntity le : level.getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(radius),
                this::victimOf)) {
            Vec3 d = le.getBoundingBox().getCenter().subtract(at);
            double dist = d.length();
            // The inflated box is a cube; this trims it to a sphere. Half the entity's width is
            // added so large bodies touching the edge still count.
            if (dist > radius + le.getBbWidth() * 0.5) {
                continue;
            }
            // Clamped because dist may exceed radius by up to half a width.
            double fall = Math.min(1.0, dist / radius); // 0 at impact → 1 at radius edge
            // Clearing the invulnerability window lets the blast land even right after another
            // hit.
            le.invulnerableTime = 0;
            // Damage is full at the contact point and halved at the edge. With deadEndDamage 20, a
            // target at half radius takes 15.
            le.hurt(src, (float) (cfg.deadEndDamage * (1.0 - 0.5 * fall)));
            // Knockback: everyone caught in the blast is hurled outward, except the struck target.
            if (le != struck) {
                // An entity centered exactly on the impact point has no outward direction, so it
                // is pushed straight up.
                Vec3 kb = d.lengthSqr() < 1.0E-4 ? new Vec3(0, 1, 0) : d.normalize();
                // Adds to the existing velocity rather than replacing it: 1.2 outward plus 0.4 up.
                le.setDeltaMovement(le.getDeltaMovement().add(kb.scale(1.2)).add(0, 0.4, 0));
                le.hurtMarked = true; // sync velocity so the launch reads
            }
        }

        // Only a direct hit seizes a victim into darkness.
        if (struck != null && struck.isAlive()) {
            this.entityData.set(VICTIM, struck.getId());
            // A negative configured hold becomes 0.
            this.entityData.set(HOLD, Math.max(0, cfg.deadEndHoldTicks));
        }

        // Terrain blast: skill-crafted spheres break blocks only when skill-griefing is allowed.
        if (cfg.deadEndBreaksBlocks && this.skill != null
                && io.github.manasmods.tensura.world.TensuraGameRules.canSkillGrief(level)) {
            level.explode(this, null,
                    com.github.ixrotro.trnightmare.ability.magic.demon.DemonArts.skillBlast(
                            this.skill, this.getOwner(), false),
                    at.x, at.y, at.z, 3.0F, false, Level.ExplosionInteraction.TNT);
            // Fired only after the explosion has broken blocks.
            TensuraEventCompat.fireSkillGriefPost(this.skill, level, this.getOwner(), net.minecraft.core.BlockPos.containing(at));
        } else if (cfg.deadEndBreaksBlocks && this.skill == null
                && level.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_MOBGRIEFING)) {
            // A loose sphere (no skill to attribute): natural mobGriefing still applies.
            level.explode(this, null, TERRAIN_ONLY, at.x, at.y, at.z, 3.0F, false,
                    Level.ExplosionInteraction.MOB);
        } else {
            // With no explosion, the explosion sound is played by hand so every branch sounds
            // alike.
            level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                    net.minecraft.sounds.SoundSource.HOSTILE, 3.0F, 0.5F);
        }
        level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.WARDEN_SONIC_BOOM,
                net.minecraft.sounds.SoundSource.HOSTILE, 2.0F, 0.5F);
    }

    /**
     * Holds the seized victim: the sphere follows it, freezes it and applies
     * Slowness and Darkness, with Darkness damage every 10 ticks. At the hold's
     * end a victim at or under the execution threshold takes a lethal Darkness
     * hit. The sphere is discarded once both the blast time and the hold are over.
     */
    private void tickEnvelop(ServerLevel level) {
        com.github.ixrotro.trnightmare.config.mob.HendricksonConfig cfg =
                com.github.ixrotro.trnightmare.config.mob.HendricksonConfig.get();
        int t = (int) this.sinceBlast(0.0F);
        int hold = this.hold();
        Entity v = this.victim() >= 0 ? level.getEntity(this.victim()) : null;
        // The hold ends early if the victim dies or unloads, but discarding still waits for the
        // timer below.
        if (v instanceof LivingEntity live && live.isAlive() && t <= hold) {
            Vec3 c = live.getBoundingBox().getCenter();
            this.setPos(c.x, c.y - this.getBbHeight() * 0.5, c.z);
            live.setDeltaMovement(Vec3.ZERO);
            live.hurtMarked = true;
            // Both effects are reapplied every tick. Slowness amplifier 9 (level X) for 10 ticks
            // effectively locks movement for as long as the hold lasts.
            live.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 9, false, false, false));
            live.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, true));
            // Hits land at t = 10, 20, 30 and so on. A hold of 40 deals four hits, the last on the
            // execution tick.
            if (t > 0 && t % 10 == 0) { // periodic darkness damage
                live.invulnerableTime = 0;
                live.hurt(darkness(level), (float) cfg.deadEndHoldDamage);
            }
            // Fires only on the exact tick t == hold, so the execution check runs at most once.
            if (t == hold) {
                // deadEndExecute is a fraction of max health, and 0 or less disables it. With 0.25
                // and 100 max health, 25 or less is executed.
                if (cfg.deadEndExecute > 0.0
                        && live.getHealth() <= live.getMaxHealth() * cfg.deadEndExecute) {
                    // pure darkness execution at the end of the hold
                    live.invulnerableTime = 0;
                    // A lethal amount of at least 10000, or 50 times (max health + absorption).
                    // With 400 + 100, that is 25000.
                    live.hurt(darkness(level),
                            Math.max(10000.0F, (live.getMaxHealth() + live.getAbsorptionAmount()) * 50.0F));
                }
                level.playSound(null, c.x, c.y, c.z, net.minecraft.sounds.SoundEvents.WARDEN_SONIC_BOOM,
                        net.minecraft.sounds.SoundSource.HOSTILE, 2.0F, 0.4F);
            }
        }
        // The sphere lives until the later of 24 ticks and hold + 12. A hold of 40 is discarded at
        // t = 53; a hold of 0 at t = 25.
        if (t > Math.max(BLAST_TICKS, hold + 12)) {
            this.discard();
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double dist) { return dist < 128.0 * 128.0; }

    // A restored sphere has no caster and no homing target, so it is discarded on load.
    @Override
    protected void readAdditionalSaveData(@NotNull net.minecraft.nbt.CompoundTag tag) {
        this.discard();
    }

    @Override
    protected void addAdditionalSaveData(@NotNull net.minecraft.nbt.CompoundTag tag) {
        // nothing to save; the sphere is discarded on load (above)
    }

    /** Explosion behaviour for loose spheres — terrain breaks only, mobs untouched. */
    private static final net.minecraft.world.level.ExplosionDamageCalculator TERRAIN_ONLY =
            new net.minecraft.world.level.ExplosionDamageCalculator() {
                @Override
                public boolean shouldDamageEntity(@NotNull net.minecraft.world.level.Explosion explosion,
                                                  @NotNull Entity entity) {
                    // Only entity damage is turned off; block breaking uses the default
                    // calculator.
                    return false;
                }
            };
}
