/*
 * Runs a flying light or darkness spirit, picked by its entity type, that chooses timed attacks
 * against its target. Each server AI step advances the current action through tickAction, counts
 * down the attack and call cooldowns, and holds about twelve blocks from the target. Once the
 * attack cooldown is spent, it calls chooseAttack. An action is stored as three synced values: its
 * kind, the game tick it began and a world point, so clients can read its kind, age and point
 * through the LightDarkSpirit getters. tickAction fires each effect at a fixed age counted from
 * that start tick, and the call action spawns two Medium spirits beside it.
 */
package com.github.ixrotro.trnightmare.entity.spirit;

import com.github.ixrotro.trnightmare.config.mob.LightDarkSpiritConfig;
import com.github.ixrotro.trnightmare.registry.entity.LightDarkSpiritRegistration;

import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.entity.template.GreaterSpiritEntity;
import io.github.manasmods.tensura.entity.template.TensuraTamableEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

/**
 * Greater light or darkness spirit: a flying fighter with area, beam and rain attacks
 * that calls Mediums to its side.
 */
public class GreaterElementSpiritEntity extends GreaterSpiritEntity implements LightDarkSpirit {
    /**
     * Holds one of the ACTION_ constants. ACTION_MELEE is set, but tickAction falls through to its
     * empty default for it.
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(GreaterElementSpiritEntity.class, EntityDataSerializers.INT);
    /**
     * Game tick the action began, cast to int. The -1000 default makes early ages large, past
     * every action's life.
     */
    private static final EntityDataAccessor<Integer> ACTION_START =
            SynchedEntityData.defineId(GreaterElementSpiritEntity.class, EntityDataSerializers.INT);
    /**
     * World point the action aims at. It is the target's feet for area and rain, the target's
     * centre for beam and melee, and the spirit's own position for a call. Once the beam fires, it
     * becomes the beam's real end.
     */
    private static final EntityDataAccessor<Vector3f> ACTION_AT =
            SynchedEntityData.defineId(GreaterElementSpiritEntity.class, EntityDataSerializers.VECTOR3);

    /**
     * Beyond this distance in blocks the spirit paths toward its target; within it, navigation is
     * stopped.
     */
    private static final double KEEP_DISTANCE = 12;
    /**
     * Ticks left before chooseAttack may run again.
     */
    private int attackCooldown;
    /**
     * Ticks left before a call can be chosen again; while it is zero, every attack choice becomes
     * a call.
     */
    private int callCooldown;
    /**
     * Ticks until the next moveTo while chasing, which keeps path requests ten ticks apart.
     */
    private int repath;

    public GreaterElementSpiritEntity(EntityType<? extends GreaterElementSpiritEntity> type, Level level) {
        super(type, level);
        this.moveControl = new FlyingMoveControl(this, 20, true);
        // The boss bar colour follows darkSpirit(): purple for darkness, yellow for light.
        this.bossEvent = new ServerBossEvent(this.getDisplayName(),
                this.darkSpirit() ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.YELLOW,
                BossEvent.BossBarOverlay.NOTCHED_20);
        this.setFlying(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return TensuraTamableEntity.setAttributes()
                .add(Attributes.MAX_HEALTH, 400)
                .add(Attributes.ATTACK_DAMAGE, 40)
                .add(Attributes.ARMOR, 5)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FLYING_SPEED, 0.7)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1)
                .add(Attributes.FOLLOW_RANGE, 64)
                .add(Attributes.STEP_HEIGHT, 2)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 20)
                .add(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, 3);
    }

    @Override
    public boolean darkSpirit() {
        // Any type other than the greater dark registration counts as light here.
        return this.getType() == LightDarkSpiritRegistration.GREATER_DARK.get();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, ACTION_NONE);
        builder.define(ACTION_START, -1000);
        builder.define(ACTION_AT, new Vector3f());
    }

    @Override
    public int spiritAction() {
        return this.entityData.get(ACTION);
    }

    @Override
    public float spiritActionAge(float partial) {
        // Age is the current game time minus the start tick, plus partial. An action started at
        // tick 1000 and read at 1012 with partial 0.5 gives 12.5.
        return (this.level().getGameTime() - this.entityData.get(ACTION_START)) + partial;
    }

    @Override
    public int spiritActionStart() {
        return this.entityData.get(ACTION_START);
    }

    @Override
    public Vec3 spiritActionAt() {
        Vector3f at = this.entityData.get(ACTION_AT);
        return new Vec3(at.x, at.y, at.z);
    }

    /**
     * Writes all three synced values together, restarting the action clock at the current game
     * tick.
     */
    private void startAction(int action, Vec3 at) {
        this.entityData.set(ACTION, action);
        this.entityData.set(ACTION_START, (int) this.level().getGameTime());
        this.entityData.set(ACTION_AT, new Vector3f((float) at.x, (float) at.y, (float) at.z));
    }

    @Override
    protected @NotNull PathNavigation createNavigation(@NotNull Level level) {
        FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
        navigation.setCanOpenDoors(false);
        navigation.setCanFloat(true);
        navigation.setCanPassDoors(true);
        return navigation;
    }

    @Override
    public boolean isNoGravity() {
        return true;
    }

    public boolean shouldStopFlying(Mob mob) {
        return false;
    }

    public void handleFlying(Mob mob) {
    }

    @Override
    protected void registerGoals() {
        // No melee or ranged attack goal is registered. Attacks come only from customServerAiStep,
        // while the target selectors choose whom to fight.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new SitWhenOrderedToGoal(this));
        this.goalSelector.addGoal(4, new FollowOwnerGoal(this, 1.2, 8.0F, 3.0F));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomFlyingGoal(this, 0.7));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new OwnerHurtTargetGoal(this));
        this.targetSelector.addGoal(3, new HurtByTargetGoal(this));
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        LivingEntity target = this.getTarget();
        // tickAction runs before the target check, so an action already started keeps firing on
        // schedule after the target dies or is lost.
        this.tickAction(target);
        if (this.attackCooldown > 0) this.attackCooldown--;
        if (this.callCooldown > 0) this.callCooldown--;
        if (target == null || !target.isAlive()) return;
        this.getLookControl().setLookAt(target, 30, 30);
        LightDarkSpiritConfig cfg = LightDarkSpiritConfig.get();
        double distance = Math.sqrt(this.distanceToSqr(target));
        if (distance > KEEP_DISTANCE) {
            // repath starts at 0, so the first chase tick moves at once. After that it moves every
            // tenth tick while still out of range.
            if (--this.repath <= 0) {
                this.repath = 10;
                this.getNavigation().moveTo(target, 1.2);
            }
        } else {
            this.getNavigation().stop();
        }
        // An attack needs a spent cooldown, no action still running, the configured range and line
        // of sight.
        if (this.attackCooldown <= 0 && !this.acting()
                && distance <= cfg.greaterRange && this.getSensing().hasLineOfSight(target)) {
            // Math.max keeps the cooldown at least one tick even when the config holds zero or
            // less.
            this.attackCooldown = Math.max(1, cfg.greaterAttackCooldown);
            this.chooseAttack(target, cfg);
        }
    }

    /**
     * An action counts as running until its age reaches its life: beam 22 ticks, dark area 50,
     * light area 30, rain 36 and call 16. Melee and none never block a new attack.
     */
    private boolean acting() {
        int action = this.spiritAction();
        float age = this.spiritActionAge(0);
        return switch (action) {
            case ACTION_BEAM -> age < BEAM_LIFE + CANNON_WINDUP;
            case ACTION_AREA -> age < (this.darkSpirit() ? DARK_LIFE : FLARE_LIFE);
            case ACTION_RAIN -> age < RAIN_LIFE;
            case ACTION_CALL -> age < CALL_LIFE;
            default -> false;
        };
    }

    private void chooseAttack(LivingEntity target, LightDarkSpiritConfig cfg) {
        Vec3 at = target.getBoundingBox().getCenter();
        // A call wins whenever its cooldown is spent, taking the place of any other attack that
        // step.
        if (this.callCooldown <= 0) {
            this.callCooldown = Math.max(1, cfg.greaterSummonCooldown);
            this.startAction(ACTION_CALL, this.position());
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.NEUTRAL, 1F, 1.2F);
            return;
        }
        // Roll 0 is the area attack, roll 1 is rain for light or the beam for darkness, and roll 2
        // is an immediate melee hit, each about one in three.
        int roll = this.getRandom().nextInt(3);
        if (roll == 0) {
            this.startAction(ACTION_AREA, target.position());
            this.level().playSound(null, at.x, at.y, at.z,
                    this.darkSpirit() ? SoundEvents.WARDEN_SONIC_CHARGE : SoundEvents.BEACON_ACTIVATE,
                    SoundSource.NEUTRAL, 1.2F, 1.2F);
        } else if (roll == 1 && !this.darkSpirit()) {
            this.startAction(ACTION_RAIN, target.position());
            // The first shaft falls at age 0, which the next tickAction would no longer see.
            this.tickAction(target);
            this.level().playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.NEUTRAL, 1.2F, 1.5F);
        } else if (roll == 1) {
            this.startAction(ACTION_BEAM, at);
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.NEUTRAL, 1F, 1.5F);
        } else { // direct hit on the target
            this.startAction(ACTION_MELEE, at);
            SpiritHits.hit(this, target, this.darkSpirit(),
                    (float) (this.getAttributeValue(Attributes.ATTACK_DAMAGE) * cfg.greaterBoltDamage));
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    this.darkSpirit() ? SoundEvents.PHANTOM_BITE : SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.NEUTRAL, 1F, 1.4F);
        }
    }

    /**
     * Each effect triggers on one exact integer age, so with one call per server step it fires
     * once per action. The step that ran chooseAttack has already passed tickAction, so a new
     * action next ticks at age 1.
     */
    private void tickAction(LivingEntity target) {
        int age = (int) this.spiritActionAge(0);
        LightDarkSpiritConfig cfg = LightDarkSpiritConfig.get();
        float attack = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE);
        Vec3 at = this.spiritActionAt();
        switch (this.spiritAction()) {
            case ACTION_BEAM -> { // the darkness cannon
                // The cannon fires once, at age 12. It aims at the live target's centre when there
                // is one and at the stored point otherwise.
                if (age == CANNON_WINDUP) {
                    Vec3 from = this.position().add(0, this.getBbHeight() * 0.7, 0);
                    Vec3 end = (target != null && target.isAlive())
                            ? target.getBoundingBox().getCenter() : at;
                    // Storing the real end point without resetting the clock lets clients draw the
                    // beam where it went. acting() still counts the remaining 10 ticks.
                    this.startActionKeepingClock(end);
                    this.strikeLine(from, end, target,
                            attack * (float) cfg.darknessCannonDamage);
                    this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                            SoundEvents.WARDEN_SONIC_BOOM, SoundSource.NEUTRAL, 1.4F, 1.2F);
                }
            }
            case ACTION_AREA -> {
                if (this.darkSpirit()) { // pulsing sphere: darkness + blindness, pull to centre
                    // Pulses land at ages 10, 18, 26, 34 and 42. Age 50 also fits the step, but
                    // the DARK_LIFE bound stops it, giving five pulses.
                    if (age >= 10 && age < DARK_LIFE
                            && (age - 10) % DARK_PULSE_TICKS == 0) {
                        this.darkPulse(at, target,
                                attack * (float) cfg.trueDarknessDamage, cfg.trueDarknessRadius);
                    }
                } else if (age == FLARE_WINDUP) { // sunlight burst with an explosion sound
                    // The flare strikes everything found around the mark once, at age 14.
                    for (LivingEntity e : SpiritHits.around(this, at, cfg.solarFlareRadius, target)) {
                        SpiritHits.hit(this, e, false, attack * (float) cfg.solarFlareDamage);
                    }
                    this.level().playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                            SoundSource.NEUTRAL, 1.4F, 1.5F);
                }
            }
            case ACTION_RAIN -> { // light rain: one shaft every few ticks around the mark
                // Shafts fall at ages 0, 3 and so on up to 21, eight in all. age / RAIN_STEP gives
                // shaft index 0 to 7, which rainOffset takes together with the start tick.
                if (age >= 0 && age < RAIN_STEP * RAIN_SHAFTS && age % RAIN_STEP == 0) {
                    Vec3 spot = at.add(SpiritHits.rainOffset(this.entityData.get(ACTION_START), age / RAIN_STEP));
                    // Targets are gathered around a point one block above the offset spot.
                    for (LivingEntity e : SpiritHits.around(this, spot.add(0, 1, 0),
                            cfg.solarRainRadius, target)) {
                        SpiritHits.hit(this, e, false, attack * (float) cfg.solarRainDamage);
                    }
                }
            }
            case ACTION_CALL -> { // two Mediums join the fight
                // Mediums appear at age 10, and only when the level is a ServerLevel.
                if (age == 10 && this.level() instanceof ServerLevel server) {
                    this.callMediums(server, target, cfg);
                }
            }
            default -> {
            }
        }
    }

    /** Moves the action's point without restarting its clock. */
    private void startActionKeepingClock(Vec3 at) {
        this.entityData.set(ACTION_AT, new Vector3f((float) at.x, (float) at.y, (float) at.z));
    }

    /**
     * Hits entities whose centre lies within 1.5 blocks plus half their width of the segment.
     * Candidates come from a sphere around the midpoint with a radius of half the length plus two.
     * Each centre is then projected onto the segment, with k clamped to 0..1. From (0,0,0) to
     * (10,0,0), a centre at (4,1,0) gives k 0.4, closest point (4,0,0) and distance 1, so it is
     * hit.
     */
    private void strikeLine(Vec3 from, Vec3 to, LivingEntity target, float damage) {
        Vec3 seg = to.subtract(from);
        // The floor avoids dividing by zero when both ends coincide.
        double lenSq = Math.max(1e-6, seg.lengthSqr());
        for (LivingEntity e : SpiritHits.around(this, from.lerp(to, 0.5),
                Math.sqrt(lenSq) * 0.5 + 2.0, target)) {
            Vec3 center = e.getBoundingBox().getCenter();
            double k = Math.max(0, Math.min(1,
                    center.subtract(from).dot(seg) / lenSq));
            if (from.add(seg.scale(k)).distanceTo(center) <= 1.5 + e.getBbWidth() * 0.5) {
                SpiritHits.hit(this, e, true, damage);
            }
        }
    }

    /**
     * Blindness for 30 ticks is given only when the hit lands, but the pull applies whatever the
     * hit returned.
     */
    private void darkPulse(Vec3 center, LivingEntity target, float damage, double radius) {
        for (LivingEntity e : SpiritHits.around(this, center.add(0, 1, 0), radius, target)) {
            if (SpiritHits.hit(this, e, true, damage)) {
                e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0), this);
            }
            Vec3 pull = center.subtract(e.position());
            // Entities within one block of the centre are not pulled. Others get a horizontal push
            // of 0.25 toward it, and hurtMarked makes the server send the new velocity to clients.
            if (pull.lengthSqr() > 1) {
                e.push(pull.normalize().x * 0.25, 0, pull.normalize().z * 0.25);
                e.hurtMarked = true;
            }
        }
        this.level().playSound(null, center.x, center.y, center.z,
                SoundEvents.WARDEN_HEARTBEAT, SoundSource.NEUTRAL, 1.2F, 0.8F);
    }

    /**
     * Spawns two Mediums of the matching element, one at +2 x, +1 z and one at -2 x, -1 z. A null
     * from create skips that Medium. When this spirit is tamed with an owner, they take its owner
     * and tame state. They live for calledSpiritTicks and start on the same target, which may be
     * null.
     */
    private void callMediums(ServerLevel server, LivingEntity target, LightDarkSpiritConfig cfg) {
        for (int i = 0; i < 2; i++) {
            MediumElementSpiritEntity medium = (MediumElementSpiritEntity) LightDarkSpiritRegistration.medium(this.darkSpirit()).create(server);
            if (medium == null) continue;
            double side = i == 0 ? 2 : -2;
            medium.moveTo(this.getX() + side, this.getY(), this.getZ() + side * 0.5, this.getYRot(), 0);
            if (this.isTame() && this.getOwnerUUID() != null) {
                medium.setOwnerUUID(this.getOwnerUUID());
                medium.setTame(true, false);
            }
            medium.setCalledLife(cfg.calledSpiritTicks);
            medium.setTarget(target);
            server.addFreshEntity(medium);
        }
    }

    public Element getElemental() {
        // The element follows darkSpirit(): darkness or light.
        return this.darkSpirit() ? Element.DARKNESS : Element.LIGHT;
    }

    public Item getElementalCore() {
        return SpiritHits.essence(this.darkSpirit());
    }

    protected void spawnDeathParticles() {
        // Sends 60 particles from the server around the box centre, ink for darkness and end rods
        // for light.
        if (this.level() instanceof ServerLevel server) {
            Vec3 c = this.getBoundingBox().getCenter();
            server.sendParticles(this.darkSpirit() ? ParticleTypes.SQUID_INK : ParticleTypes.END_ROD,
                    c.x, c.y, c.z, 60, 0.6, 1.0, 0.6, 0.12);
        }
    }
}
