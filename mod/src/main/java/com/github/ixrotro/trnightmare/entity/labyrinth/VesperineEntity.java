/*
 * Runs a flying boss mob whose combat is a server-side state machine of timed actions. CombatGoal
 * picks an action from distance, line of sight, cooldowns and a random roll, and begin records the
 * action and the game tick it started in synced entity data. customServerAiStep then reads the
 * action's age each tick, fires its hit, projectile, summon or burst on fixed ticks, and calls end
 * to return to IDLE. Needles fired by volleys live in a server-side list and advance every tick,
 * apart from any action. Dropping below half health switches on a one-time fury that raises stats,
 * shortens cooldowns and plays its own action.
 */
package com.github.ixrotro.trnightmare.entity.labyrinth;

import com.github.ixrotro.trnightmare.entity.voidserpent.VoidFxEntity;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthMobBuffs;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Vesperine - a flying labyrinth boss. Bites up close, dashes, fires needle volleys,
 * releases a paralysing pheromone burst and calls a brood of wasps; turns furious below half health.
 *
 * <p>Summoned wasps get her floor tag (see {@link LabyrinthMobBuffs}) when she has one.
 */
public class VesperineEntity extends Monster {
    /**
     * The bite lasts 16 ticks and deals its damage on tick 8.
     */
    public static final int BITE_TICKS = 16;
    public static final int BITE_HIT = 8;

    /**
     * The windup runs 14 ticks, then begin restarts the clock for a dash of at most 16 ticks.
     */
    public static final int DASH_WINDUP = 14;
    public static final int DASH_TICKS = 16;

    public static final int VOLLEY_TICKS = 26;
    /**
     * Ticks within VOLLEY at which a spread of needles is fired, so each volley fires three
     * spreads.
     */
    public static final int[] VOLLEY_SHOTS = {9, 13, 17};

    public static final int PHEROMONE_TICKS = 36;
    /**
     * The burst fires on tick 20 of 36 and reaches 6 blocks, with the victim's width added in
     * pheromone.
     */
    public static final int PHEROMONE_BURST = 20;
    public static final double PHEROMONE_RADIUS = 6.0;

    public static final int CALL_TICKS = 30;
    /**
     * Wasps are summoned on tick 12 of the 30-tick CALL action.
     */
    public static final int CALL_AT = 12;

    public static final int FURY_TICKS = 34;
    /**
     * The fury push and summon happen on tick 12 of 34.
     */
    public static final int FURY_AT = 12;

    /**
     * Needles move 1.6 blocks per tick, so a shot over the full 24-block range lives ceil(24 /
     * 1.6) = 15 ticks.
     */
    public static final double NEEDLE_SPEED = 1.6;
    public static final double NEEDLE_RANGE = 24.0;

    /** Tag marking the wasps she summoned. */
    public static final String BROOD_TAG = "trnightmare_vesperine_brood";

    /**
     * call stops spawning once this many living brood-tagged mobs are within 32 blocks of her box.
     */
    private static final int BROOD_CAP = 6;
    /**
     * Id of the fury attribute modifiers; modify checks it so the bonus is never added twice to
     * the same attribute.
     */
    private static final ResourceLocation FURY_ID = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "vesperine_fury");
    /**
     * Looked up in the entity registry on each call; if no type is registered under it, nothing is
     * summoned.
     */
    private static final ResourceLocation WASP = ResourceLocation.parse("tensura:army_wasp");

    public enum Action {
        IDLE, BITE, DASH_WINDUP, DASH, VOLLEY, PHEROMONE, CALL, FURY
    }

    /**
     * Cached so action() can turn the synced ordinal back into an Action without reallocating the
     * array each time.
     */
    private static final Action[] ACTIONS = Action.values();

    // The server drives actions; the client reads them from the synced action and start tick.
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(VesperineEntity.class,
            EntityDataSerializers.INT);
    /**
     * Holds the game time as an int when the current action began; actionAge subtracts it from the
     * current time.
     */
    private static final EntityDataAccessor<Integer> ACTION_START = SynchedEntityData.defineId(VesperineEntity.class,
            EntityDataSerializers.INT);

    private static final EntityDataAccessor<Boolean> FURIOUS = SynchedEntityData.defineId(VesperineEntity.class,
            EntityDataSerializers.BOOLEAN);

    /** A travelling sting projectile. */
    private record Needle(Vec3 pos, Vec3 dir, int left) {
    }

    /**
     * In-flight needles, stepped by tickNeedles on the server; addAdditionalSaveData does not
     * write them.
     */
    private final List<Needle> needles = new ArrayList<>();
    /**
     * Ids of entities already hit in the current action; begin clears it, and dashTick uses it to
     * hit each victim once per dash.
     */
    private final Set<Integer> struck = new HashSet<>();

    /**
     * Bite cooldown starts at zero and counts down even while another action runs.
     */
    private int biteCooldown;
    /**
     * These starting values delay each special until that many idle ticks have passed after
     * spawning.
     */
    private int dashCooldown = 60;
    private int volleyCooldown = 40;
    private int pheromoneCooldown = 120;
    private int callCooldown = 80;
    /**
     * Fixed when the windup ends and used unchanged for every tick of the dash.
     */
    private Vec3 dashDir = Vec3.ZERO;
    /**
     * Last aim point at the target's mid-height, refreshed each windup tick; it keeps its old
     * value if the target is lost.
     */
    private Vec3 aimAt = Vec3.ZERO;
    /**
     * Orbit angle in radians around the target, advanced by CombatGoal and shifted a quarter turn
     * when the orbit spot is blocked.
     */
    private float orbit;

    public VesperineEntity(EntityType<? extends VesperineEntity> type, Level level) {
        super(type, level);
        this.xpReward = 160;
        // Flying move control with a turn limit of 20 and hovering, paired with no gravity.
        this.moveControl = new FlyingMoveControl(this, 20, true);
        this.setNoGravity(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Base stats; fury later adds 25% of the base to attack damage and flying speed.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 900.0)
                .add(Attributes.ATTACK_DAMAGE, 34.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FLYING_SPEED, 0.65)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.7)
                .add(Attributes.ARMOR, 12.0)
                .add(Attributes.ARMOR_TOUGHNESS, 4.0)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 3500.0)
                .add(TensuraAttributes.MAX_MAGICULE, 60000.0)
                .add(TensuraAttributes.MAX_AURA, 30000.0);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Flying navigation lets the fallback pathing in CombatGoal move through the air.
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.setCanOpenDoors(false);
        nav.setCanFloat(true);
        nav.setCanPassDoors(true);
        return nav;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Zero is the ordinal of IDLE, so a new entity starts idle and not furious.
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        builder.define(FURIOUS, false);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Priority 1 puts the combat goal ahead of the look goals; since it claims MOVE and LOOK,
        // those only run when no target is held.
        this.goalSelector.addGoal(1, new CombatGoal(this));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Passing her own class makes damage from another of her kind start no retaliation.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, VesperineEntity.class));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // ---- Action state ----

    public Action action() {
        // Any ordinal outside the enum range is read as IDLE.
        int index = this.entityData.get(ACTION);
        return index < 0 || index >= ACTIONS.length ? Action.IDLE : ACTIONS[index];
    }

    public boolean acting() {
        return this.action() != Action.IDLE;
    }

    /** Age within the current action in (fractional) ticks, replicated to client. */
    public float actionAge(float partial) {
        // Adds the partial tick to whole elapsed ticks, e.g. started at tick 1000, now 1008,
        // partial 0.4 gives 8.4.
        return this.level().getGameTime() - this.entityData.get(ACTION_START) + partial;
    }

    public boolean furious() {
        return this.entityData.get(FURIOUS);
    }

    /**
     * Every action starts here: the synced ordinal and start tick move together, the hit set is
     * cleared so earlier victims can be struck again, and pathing is stopped.
     */
    private void begin(Action next) {
        this.entityData.set(ACTION, next.ordinal());
        this.entityData.set(ACTION_START, (int) this.level().getGameTime());
        this.struck.clear();
        this.getNavigation().stop();
    }

    private void end() {
        // Only the action is reset; the stale start tick is unused while idle and is replaced by
        // the next begin.
        this.entityData.set(ACTION, Action.IDLE.ordinal());
    }

    /** Fury shortens every cooldown. */
    private float rage() {
        // Applied in each start method, e.g. the dash cooldown 110 becomes Math.round(71.5f) = 72
        // ticks when furious.
        return this.furious() ? 0.65f : 1.0f;
    }

    private float damage(double scale) {
        // Scales the current attack damage, e.g. a 0.8 bite on base 34 deals 27.2, and 34.0 once
        // the fury bonus gives 42.5.
        return (float) (this.getAttributeValue(Attributes.ATTACK_DAMAGE) * scale);
    }

    /**
     * Excludes dead entities, spectators, her own kind, her brood, any mob with a labyrinth floor
     * above zero, allies and creative players; every attack in this class filters with it.
     */
    private boolean hostileTo(Entity other) {
        return other instanceof LivingEntity living && other != this && living.isAlive()
                && !other.isSpectator() && !(other instanceof VesperineEntity)
                && !other.getTags().contains(BROOD_TAG)
                && !(other instanceof Mob mob && LabyrinthMobBuffs.floorOf(mob) > 0)
                && !this.isAlliedTo(other) && !(other instanceof Player player && player.isCreative());
    }

    /** Poison, plus paralysis when a duration is given. */
    private void venom(LivingEntity target, int paralysis) {
        // Poison at amplifier 1 for 100 ticks is applied on every venom call.
        target.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 1), this);
        // A paralysis duration of zero means poison only, as bite and needles use.
        if (paralysis > 0) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                    paralysis, 0), this);
        }
    }

    @Override
    public void tick() {
        // Gravity is turned off again after the base tick so the flag stays off on both sides.
        super.tick();
        // Keep her airborne every tick.
        this.setNoGravity(true);
    }

    @Override
    protected void customServerAiStep() {
        // Order per tick: count cooldowns, step needles, check fury, then run the current action.
        super.customServerAiStep();

        // The bite cooldown counts down every tick, while the other four count down only while she
        // is idle.
        if (this.biteCooldown > 0) {
            this.biteCooldown--;
        }
        if (!this.acting()) {
            if (this.dashCooldown > 0) {
                this.dashCooldown--;
            }
            if (this.volleyCooldown > 0) {
                this.volleyCooldown--;
            }
            if (this.pheromoneCooldown > 0) {
                this.pheromoneCooldown--;
            }
            if (this.callCooldown > 0) {
                this.callCooldown--;
            }
        }

        // Needles keep flying after their volley action has ended.
        this.tickNeedles();

        // One-time fury below half health: permanent damage and flying speed boost, shorter cooldowns.
        if (!this.furious() && this.getHealth() < this.getMaxHealth() * 0.5f && !this.acting()) {
            this.entityData.set(FURIOUS, true);
            this.modify(Attributes.ATTACK_DAMAGE, 0.25);
            this.modify(Attributes.FLYING_SPEED, 0.25);
            this.begin(Action.FURY);
            this.playSound(SoundEvents.BEE_LOOP_AGGRESSIVE, 3.0f, 0.5f);
        }

        Action action = this.action();
        if (action == Action.IDLE) {
            return;
        }
        // Whole ticks since begin; the equality checks below each fire on exactly one tick because
        // begin resets the start.
        int t = (int) this.actionAge(0.0f);
        LivingEntity target = this.getTarget();

        switch (action) {
            case BITE -> {
                // Bite turns up to 30 degrees a tick toward the target; the windup turns 20 and
                // the volley 16.
                this.face(target, 30f);
                if (t == BITE_HIT) {
                    this.bite();
                }
                if (t >= BITE_TICKS) {
                    this.end();
                }
            }
            case DASH_WINDUP -> {
                this.face(target, 20f);
                // Slows her by 40% per tick and drifts her 0.03 backward along her facing during
                // the windup.
                this.setDeltaMovement(this.getDeltaMovement().scale(0.6)
                        .subtract(Vec3.directionFromRotation(0.0f, this.getYRot()).scale(0.03)));
                if (target != null) {
                    // Aims at mid-height of the target, updated each windup tick until the dash
                    // starts.
                    this.aimAt = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
                }
                // At tick 14 the last aim point fixes the dash direction, and begin(DASH) restarts
                // the tick count at 0.
                if (t >= DASH_WINDUP) {
                    Vec3 from = this.position().add(0.0, this.getBbHeight() * 0.5, 0.0);
                    Vec3 to = this.aimAt.subtract(from);
                    // Dash straight ahead if the aim point is on top of her.
                    this.dashDir = to.lengthSqr() < 1.0E-4
                            ? Vec3.directionFromRotation(0.0f, this.getYRot())
                            : to.normalize();
                    this.begin(Action.DASH);
                    this.playSound(SoundEvents.BEE_STING, 2.5f, 0.5f);
                }
            }
            case DASH -> this.dashTick(t);
            case VOLLEY -> {
                this.face(target, 16f);
                // Fires once on each tick listed in VOLLEY_SHOTS.
                for (int shot : VOLLEY_SHOTS) {
                    if (t == shot) {
                        this.volley(target);
                    }
                }
                if (t >= VOLLEY_TICKS) {
                    this.end();
                }
            }
            case PHEROMONE -> {
                // Halves her velocity each tick while the pheromone charges.
                this.setDeltaMovement(this.getDeltaMovement().scale(0.5));
                if (t == PHEROMONE_BURST) {
                    this.pheromone();
                }
                if (t >= PHEROMONE_TICKS) {
                    this.end();
                }
            }
            case CALL -> {
                if (t == CALL_AT) {
                    // Calls four wasps when furious and three otherwise, both limited by
                    // BROOD_CAP.
                    this.call(this.furious() ? 4 : 3);
                }
                if (t >= CALL_TICKS) {
                    this.end();
                }
            }
            case FURY -> {
                this.setDeltaMovement(this.getDeltaMovement().scale(0.5));
                if (t == FURY_AT) {
                    // Summon, then push nearby hostiles away.
                    this.call(3);
                    for (LivingEntity victim : this.level().getEntitiesOfClass(LivingEntity.class,
                            this.getBoundingBox().inflate(5.0), this::hostileTo)) {
                        // Horizontal direction from her to the victim; a victim directly under her
                        // gets only the upward push.
                        Vec3 push = victim.position().subtract(this.position()).multiply(1.0, 0.0, 1.0);
                        push = push.lengthSqr() < 1.0E-4 ? Vec3.ZERO : push.normalize();
                        // Adds 1.1 horizontally and 0.3 upward to the victim's motion; hurtMarked
                        // makes the server send the new velocity to clients.
                        victim.setDeltaMovement(victim.getDeltaMovement().add(push.x * 1.1, 0.3, push.z * 1.1));
                        victim.hurtMarked = true;
                    }
                    if (this.level() instanceof ServerLevel server) {
                        VoidFxEntity.spawn(server, 19,
                                this.position().add(0.0, this.getBbHeight() * 0.5, 0.0), Vec3.ZERO, 5.0f, 30);
                    }
                }
                if (t >= FURY_TICKS) {
                    this.end();
                }
            }
            case IDLE -> {
            }
        }
    }

    /**
     * ADD_MULTIPLIED_BASE adds amount times the base value, e.g. flying speed 0.65 plus 0.25 ×
     * 0.65 gives 0.8125.
     */
    private void modify(Holder<Attribute> attribute, double amount) {
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null && !instance.hasModifier(FURY_ID)) {
            instance.addPermanentModifier(
                    new AttributeModifier(FURY_ID, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    /**
     * Turns her toward the target by at most maxTurn degrees per call and sets body and head yaw
     * to match.
     */
    private void face(@Nullable LivingEntity target, float maxTurn) {
        if (target == null) {
            return;
        }
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // Skips turning when the target is almost straight above or below, where the horizontal
        // angle is unstable.
        if (dx * dx + dz * dz < 1.0E-4) {
            return;
        }
        // Converts the atan2 angle to a yaw in degrees, offset by 90 to match the entity rotation
        // convention.
        float want = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90.0f;
        float yaw = Mth.approachDegrees(this.getYRot(), want, maxTurn);
        this.setYRot(yaw);
        this.setYBodyRot(yaw);
        this.setYHeadRot(yaw);
    }

    private void bite() {
        // Horizontal facing vector used to limit the bite to a cone in front of her.
        Vec3 fwd = Vec3.directionFromRotation(0.0f, this.getYRot());
        // Wide box for the search; the exact reach check follows for each target.
        AABB box = this.getBoundingBox().inflate(2.6, 1.2, 2.6);
        boolean hit = false;
        for (LivingEntity target : this.level().getEntitiesOfClass(LivingEntity.class, box, this::hostileTo)) {
            Vec3 flat = target.position().subtract(this.position()).multiply(1.0, 0.0, 1.0);
            // Reaches 3.2 blocks from her position to the near side of the target, using half its
            // width.
            if (flat.length() - target.getBbWidth() * 0.5 > 3.2) {
                continue;
            }
            // A dot product below 0.2 (about 78 degrees off her facing) misses; a target directly
            // under her skips this check.
            if (flat.lengthSqr() > 1.0E-4 && flat.normalize().dot(fwd) < 0.2) {
                continue;
            }
            // Poison is applied only when hurt reports the damage landed.
            if (target.hurt(this.damageSources().mobAttack(this), this.damage(0.8))) {
                hit = true;
                this.venom(target, 0);
            }
        }
        // Plays the crit sound if any target was damaged, and the hurt sound otherwise.
        this.playSound(hit ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.BEE_HURT, 1.6f, 0.6f);
    }

    private void dashTick(int t) {
        // Velocity is reset every dash tick, so earlier momentum does not build on it.
        double speed = this.furious() ? 1.15 : 0.95;
        this.setDeltaMovement(this.dashDir.scale(speed));
        this.hasImpulse = true;
        // Keeps her facing the dash direction without turn limits.
        float yaw = (float) (Mth.atan2(this.dashDir.z, this.dashDir.x) * 57.2957763671875) - 90.0f;
        this.setYRot(yaw);
        this.setYBodyRot(yaw);

        // Hit box is widened by 0.7 and shifted 0.8 ahead so victims are caught just before
        // contact.
        AABB box = this.getBoundingBox().inflate(0.7).move(this.dashDir.scale(0.8));
        for (LivingEntity victim : this.level().getEntitiesOfClass(LivingEntity.class, box, this::hostileTo)) {
            // Set.add returns false for a repeat id, so each victim is damaged at most once per
            // dash.
            if (!this.struck.add(victim.getId())) {
                continue;
            }
            if (victim.hurt(this.damageSources().mobAttack(this), this.damage(1.3))) {
                this.venom(victim, this.furious() ? 50 : 35);
                // Knockback is passed the negated direction, which pushes the victim along the
                // dash.
                victim.knockback(1.0, -this.dashDir.x, -this.dashDir.z);
                this.playSound(SoundEvents.BEE_STING, 2.0f, 0.7f);
            }
        }

        // A collision ends the dash only after tick 2, so starting against a block does not cancel
        // it; she then bounces back at a quarter of the dash direction.
        if ((this.horizontalCollision || this.verticalCollision) && t > 2 || t >= DASH_TICKS) {
            this.setDeltaMovement(this.dashDir.scale(-0.25));
            this.end();
        }
    }

    private void volley(@Nullable LivingEntity target) {
        // Needles and their effects are created only on the server.
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        // Needles start at 35% of her height, 0.6 blocks behind her facing.
        Vec3 from = this.position().add(0.0, this.getBbHeight() * 0.35, 0.0)
                .subtract(Vec3.directionFromRotation(0.0f, this.getYRot()).scale(0.6));
        Vec3 aim = target != null
                ? target.position().add(0.0, target.getBbHeight() * 0.5, 0.0).subtract(from)
                : Vec3.directionFromRotation(0.0f, this.getYRot());
        // If the target sits at the muzzle point, she shoots along her facing instead.
        Vec3 dir = aim.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0.0f, this.getYRot()) : aim.normalize();
        Vec3 across = new Vec3(-dir.z, 0.0, dir.x);
        // Aiming straight up or down has no horizontal perpendicular; spread along x instead.
        across = across.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : across.normalize();
        // Spread offsets step by 0.09, e.g. five needles at -0.18, -0.09, 0, 0.09 and 0.18 along
        // the sideways axis.
        int count = this.furious() ? 7 : 5;
        for (int i = 0; i < count; i++) {
            double spread = (i - (count - 1) * 0.5) * 0.09;
            // Adds up to ±0.025 of random vertical jitter before normalising.
            Vec3 d = dir.add(across.scale(spread))
                    .add(0.0, (this.random.nextDouble() - 0.5) * 0.05, 0.0).normalize();
            Vec3 end = from.add(d.scale(NEEDLE_RANGE));
            // Needles stop at the first block they hit.
            BlockHitResult hit = level.clip(new ClipContext(from, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            Vec3 stop = hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
            // Lifetime in steps reaches the blocking point, e.g. a wall 5 blocks away gives
            // ceil(3.125) = 4 steps, with at least 1 step.
            int ticks = Math.max(1, (int) Math.ceil(stop.distanceTo(from) / NEEDLE_SPEED));
            // tickNeedles tests no blocks, so this step count alone stops a needle at the wall.
            this.needles.add(new Needle(from, d, ticks));
            // The effect lasts one tick longer than the needle.
            VoidFxEntity.spawn(level, 18, from, stop, this.furious() ? 1.0f : 0.0f,
                    ticks + 1);
        }
        this.playSound(SoundEvents.ARROW_SHOOT, 1.6f, 1.6f);
        this.playSound(SoundEvents.BEE_STING, 1.2f, 1.4f);
    }

    /** Advances every needle; hits are tested along the swept segment. */
    private void tickNeedles() {
        // Each needle is removed and survivors are re-added as new records after the loop, so the
        // list is not changed while it is iterated.
        Iterator<Needle> it = this.needles.iterator();
        List<Needle> next = new ArrayList<>();
        while (it.hasNext()) {
            Needle n = it.next();
            Vec3 to = n.pos().add(n.dir().scale(NEEDLE_SPEED));
            // Broad box around the step segment, widened by 0.6 to find candidates.
            AABB sweep = new AABB(n.pos(), to).inflate(0.6);
            boolean hit = false;
            for (LivingEntity victim : this.level().getEntitiesOfClass(LivingEntity.class, sweep, this::hostileTo)) {
                // Exact test: the step segment must cross the victim's box widened by 0.3.
                if (victim.getBoundingBox().inflate(0.3).clip(n.pos(), to).isEmpty()) {
                    continue;
                }
                // Clearing the invulnerability timer lets needles in the same spread each damage a
                // victim on the same tick.
                victim.invulnerableTime = 0;
                if (victim.hurt(this.damageSources().mobAttack(this), this.damage(0.45))) {
                    this.venom(victim, 0);
                }
                // A needle is spent on the first victim it crosses even when hurt fails.
                hit = true;
                break;
            }
            it.remove();
            // A needle with one step left is dropped after this step.
            if (!hit && n.left() > 1) {
                next.add(new Needle(to, n.dir(), n.left() - 1));
            }
        }
        this.needles.addAll(next);
    }

    private void pheromone() {
        if (this.level() instanceof ServerLevel level) {
            VoidFxEntity.spawn(level, 19,
                    this.position().add(0.0, this.getBbHeight() * 0.5, 0.0), Vec3.ZERO,
                    (float) PHEROMONE_RADIUS, 30);
        }
        this.playSound(SoundEvents.BEE_POLLINATE, 3.0f, 0.5f);
        this.playSound(SoundEvents.BREWING_STAND_BREW, 2.0f, 0.6f);
        for (LivingEntity victim : this.level().getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(PHEROMONE_RADIUS), this::hostileTo)) {
            // Box search first, then a distance check allowing for the victim's width.
            if (victim.distanceTo(this) > PHEROMONE_RADIUS + victim.getBbWidth()) {
                continue;
            }
            // Uses indirect magic damage at 0.6 scale, with paralysis of 45 ticks, or 60 when
            // furious.
            if (victim.hurt(this.damageSources().indirectMagic(this, this), this.damage(0.6))) {
                this.venom(victim, this.furious() ? 60 : 45);
            }
        }
    }

    private void call(int count) {
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        this.playSound(SoundEvents.BEEHIVE_EXIT, 3.0f, 0.5f);
        this.playSound(SoundEvents.BEE_LOOP_AGGRESSIVE, 2.0f, 0.7f);
        // Counts living brood-tagged mobs within 32 blocks, including wasps left from earlier
        // calls.
        int alive = level.getEntitiesOfClass(Mob.class, this.getBoundingBox().inflate(32.0),
                mob -> mob.isAlive() && mob.getTags().contains(BROOD_TAG)).size();
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(WASP).orElse(null);
        if (type == null) {
            return;
        }
        // A floor above zero is copied onto each wasp as its floor tag.
        int floor = LabyrinthMobBuffs.floorOf(this);
        // alive grows with each spawn, so e.g. 4 alive and a call of 3 spawns only 2.
        for (int i = 0; i < count && alive < BROOD_CAP; i++, alive++) {
            // If the created entity is not a Mob, the rest of the call is abandoned.
            if (!(type.create(level) instanceof Mob wasp)) {
                return;
            }
            // Spawn in a ring around her; fall back to her own position if the spot is blocked.
            double angle = Mth.TWO_PI * i / count + this.random.nextDouble() * 0.5;
            Vec3 at = this.position().add(Math.cos(angle) * 1.8, this.getBbHeight() * 0.4, Math.sin(angle) * 1.8);
            if (!level.noCollision(wasp, wasp.getType().getDimensions().makeBoundingBox(at))) {
                at = this.position().add(0.0, this.getBbHeight() * 0.4, 0.0);
            }
            // Places the wasp with a random yaw before finalizeSpawn and addFreshEntity.
            wasp.moveTo(at.x, at.y, at.z, this.random.nextFloat() * 360.0f, 0.0f);
            wasp.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
                    MobSpawnType.MOB_SUMMONED, null);
            // This tag makes hostileTo spare the wasp and call count it toward the cap.
            wasp.addTag(BROOD_TAG);
            if (floor > 0) {
                wasp.addTag(LabyrinthMobBuffs.floorTag(floor));
            }
            // Wasps share her current target when she has one.
            if (this.getTarget() != null) {
                wasp.setTarget(this.getTarget());
            }
            level.addFreshEntity(wasp);
            VoidFxEntity.spawn(level, 20, at, Vec3.ZERO, 1.2f, 24);
        }
    }

    private void startBite() {
        // Cooldown 24 ticks, or round(15.6) = 16 when furious.
        this.biteCooldown = Math.round(24 * this.rage());
        this.begin(Action.BITE);
        this.playSound(SoundEvents.BEE_HURT, 1.6f, 0.5f);
    }

    private void startDash() {
        this.dashCooldown = Math.round(110 * this.rage());
        this.begin(Action.DASH_WINDUP);
        this.playSound(SoundEvents.BEE_LOOP_AGGRESSIVE, 2.5f, 0.6f);
    }

    private void startVolley() {
        this.volleyCooldown = Math.round(90 * this.rage());
        this.begin(Action.VOLLEY);
    }

    private void startPheromone() {
        // Cooldown 220 ticks, or 143 when furious.
        this.pheromoneCooldown = Math.round(220 * this.rage());
        this.begin(Action.PHEROMONE);
        this.playSound(SoundEvents.BEE_LOOP, 2.5f, 0.4f);
    }

    private void startCall() {
        // Cooldown 260 ticks, or 169 when furious.
        this.callCooldown = Math.round(260 * this.rage());
        this.begin(Action.CALL);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // Together with the empty checkFallDamage, she takes no fall damage.
        return false;
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Immune to suffocation and to wall-impact damage, which dashes into walls could cause.
        return source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FLY_INTO_WALL) || super.isInvulnerableTo(source);
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        Holder<MobEffect> type = effect.getEffect();
        // Immune to her own poison and paralysis, so pheromone bursts near her have no effect on
        // her.
        if (type.is(MobEffects.POISON)
                || type.equals(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS))) {
            return false;
        }
        return super.canBeAffected(effect);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Fury is saved so a reloaded boss keeps fury's cooldowns, dash speed and sounds; the fury
        // check does not run again.
        tag.putBoolean("Furious", this.furious());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.entityData.set(FURIOUS, tag.getBoolean("Furious"));
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Never despawns because of distance from players.
        return false;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return this.furious() ? SoundEvents.BEE_LOOP_AGGRESSIVE : SoundEvents.BEE_LOOP;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.BEE_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.BEE_DEATH;
    }

    @Override
    public float getVoicePitch() {
        return 0.45f + this.random.nextFloat() * 0.1f;
    }

    @Override
    protected float getSoundVolume() {
        return 1.6f;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 40;
    }

    /**
     * The fight: hover above the target, circle it, and spend the cooldowns as the range
     * allows. Nothing new starts while an action is running.
     */
    private static final class CombatGoal extends Goal {
        /**
         * Reads and sets her private cooldowns and orbit directly.
         */
        private final VesperineEntity queen;
        /**
         * Ticks left until the next fallback path request.
         */
        private int repath;

        CombatGoal(VesperineEntity queen) {
            this.queen = queen;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = this.queen.getTarget();
            return target != null && target.isAlive();
        }

        @Override
        public boolean canContinueToUse() {
            // Keeps the goal, and its MOVE and LOOK claim, while an action runs even if the target
            // is gone.
            return this.queen.acting() || this.canUse();
        }

        @Override
        public void stop() {
            this.queen.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Runs every tick so distance checks and rolls are not skipped.
            return true;
        }

        @Override
        public void tick() {
            VesperineEntity q = this.queen;
            // During an action the goal only holds her still; the action itself runs in
            // customServerAiStep.
            if (q.acting()) {
                q.getNavigation().stop();
                return;
            }
            LivingEntity target = q.getTarget();
            if (target == null || !target.isAlive()) {
                return;
            }
            q.getLookControl().setLookAt(target, 30.0f, 30.0f);
            q.face(target, 12f);
            double dist = q.distanceTo(target);
            boolean sees = q.getSensing().hasLineOfSight(target);
            // One roll per tick, so at most one special starts; each has a 1 in 14 chance per
            // tick, 1 in 8 when furious, once its range and cooldown allow.
            int roll = q.getRandom().nextInt(q.furious() ? 8 : 14);

            // Bite needs no roll and is checked first, so it wins whenever she is close and it is
            // ready.
            if (dist < 3.4 && q.biteCooldown <= 0) {
                q.startBite();
                return;
            }
            // Dash needs sight and a range of 4 to 14 blocks.
            if (sees && dist > 4.0 && dist < 14.0 && q.dashCooldown <= 0 && roll == 0) {
                q.startDash();
                return;
            }
            // Volley needs sight and a range of 5 to 22 blocks.
            if (sees && dist > 5.0 && dist < 22.0 && q.volleyCooldown <= 0 && roll == 1) {
                q.startVolley();
                return;
            }
            // Pheromone needs only a range under 5.5; the call has no range rule.
            if (dist < 5.5 && q.pheromoneCooldown <= 0 && roll == 2) {
                q.startPheromone();
                return;
            }
            if (q.callCooldown <= 0 && roll == 3) {
                q.startCall();
                return;
            }

            if (sees && dist < 16.0) {
                // Orbit angle grows 0.035 radians per tick, 0.05 when furious.
                q.orbit += q.furious() ? 0.05f : 0.035f;
                // Radius swings between 3.5 and 5.5 over time, with the height 1.4 above the
                // target.
                double r = 4.5 + Math.sin(q.tickCount * 0.03) * 1.0;
                double x = target.getX() + Math.cos(q.orbit) * r;
                double z = target.getZ() + Math.sin(q.orbit) * r;
                double y = target.getY() + 1.4;
                // Moves her current box to the orbit spot to test it for collisions before
                // steering there.
                AABB at = q.getBoundingBox().move(x - q.getX(), y - q.getY(), z - q.getZ());
                if (q.level().noCollision(q, at)) {
                    q.getMoveControl().setWantedPosition(x, y, z, 1.0);
                    return;
                }
                // Orbit spot is blocked: skip a quarter turn ahead and fall back to pathing.
                q.orbit += Mth.HALF_PI;
            }
            // Repaths every 5 to 10 ticks toward a point 1.2 above the target.
            if (--this.repath <= 0) {
                this.repath = 5 + q.getRandom().nextInt(6);
                if (!q.getNavigation().moveTo(target.getX(), target.getY() + 1.2, target.getZ(), 1.0)) {
                    // No path found: wait longer before trying again.
                    this.repath += 10;
                }
            }
        }
    }
}
