/*
 * Runs a large hostile monster whose fights go through a small state machine of timed actions.
 * CombatGoal picks a claw swipe, a leap slam or an inhale-then-breath from the horizontal gap,
 * cooldowns and random rolls, then calls a start method that records the action and its start game
 * time in synced entity data. Each server tick, customServerAiStep reads the action's age in ticks
 * and calls claw, breathe or slam at fixed ages until the action ends and goes back to IDLE. The
 * synced arm, aim pitch and impact time are exposed through public accessors. Spawning is gated by
 * config toggles, a chance roll and spacing, and finalizeSpawn sets stats and a random body scale
 * that is shrunk until it fits.
 */
package com.github.ixrotro.trnightmare.entity.demon;

import com.github.ixrotro.trnightmare.config.mob.RedDemonConfig;
import com.github.ixrotro.trnightmare.event.SpawnLogHandler;
import com.github.ixrotro.trnightmare.registry.entity.DemonEntityRegistration;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class RedDemonEntity extends Monster {

    /** Full arm swing length, ticks. */
    public static final int CLAW_TICKS = 18;
    /** The tick the swipe connects. */
    public static final int CLAW_HIT = 9;
    /** Wind-up before the breath, ticks. */
    public static final int INHALE_TICKS = 26;
    /** The sustained beam, ticks. */
    public static final int BREATH_TICKS = 56;
    /** Leap slam, ticks. */
    public static final int SLAM_TICKS = 30;
    /** The tick the leap goes up. */
    public static final int SLAM_HOP = 8;
    /** Length of the impact effect, ticks. */
    public static final int IMPACT_TICKS = 30;

    private static final int SLAM_FORCE = 24;
    /** Degrees per tick the breath turns toward the target. */
    private static final float BREATH_TURN = 2.5F;

    /**
     * Compared by equality with the current level's dimension in inHell, which chooses between the
     * Hell and overworld spawn settings.
     */
    private static final ResourceKey<Level> HELL = ResourceKey.create(
            Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("tensura", "hell"));

    /**
     * Stored in ACTION by ordinal, so reordering these constants changes what every synced integer
     * means; IDLE must stay at ordinal 0 to match the default in defineSynchedData.
     */
    public enum Action { IDLE, CLAW, INHALE, BREATH, SLAM }
    /**
     * Cached so that action() can index it without copying the array on every call.
     */
    private static final Action[] ACTIONS = Action.values();

    // datawatcher synched
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(RedDemonEntity.class, EntityDataSerializers.INT);
    /**
     * Game time, cast to int, at which the current action began; actionAge subtracts it, and begin
     * rewrites it, including on the inhale-to-breath change.
     */
    private static final EntityDataAccessor<Integer> ACTION_START =
            SynchedEntityData.defineId(RedDemonEntity.class, EntityDataSerializers.INT);
    /**
     * Flipped by startClaw before every swipe, so successive swipes alternate arms.
     */
    private static final EntityDataAccessor<Boolean> LEFT =
            SynchedEntityData.defineId(RedDemonEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Breath pitch in degrees; set at inhale start, moved a few degrees per tick by aim, and kept
     * within -35 to 55 by pitchTo.
     */
    private static final EntityDataAccessor<Float> AIM =
            SynchedEntityData.defineId(RedDemonEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Game time of the last slam landing; the default of -1000 makes sinceImpact at least 1000 on
     * a fresh demon, well past IMPACT_TICKS.
     */
    private static final EntityDataAccessor<Integer> IMPACT =
            SynchedEntityData.defineId(RedDemonEntity.class, EntityDataSerializers.INT);

    // cooldown tracking
    private int clawCooldown;
    /**
     * Breath and slam start on cooldown, so a new demon needs 60 and 80 idle ticks before it can
     * use them.
     */
    private int breathCooldown = 60;
    private int slamCooldown = 80;
    /**
     * Set on the first landing of a slam so slam() runs at most once per SLAM; begin clears it.
     */
    private boolean slammed;

    // --- init / stats
    public RedDemonEntity(EntityType<? extends RedDemonEntity> type, Level level) {
        super(type, level);
        this.xpReward = 60;
        // A high lava cost keeps paths out of lava, while zero fire costs let the demon walk
        // straight through fire, which isInvulnerableTo makes harmless to it.
        this.setPathfindingMalus(PathType.LAVA, 8.0F);
        this.setPathfindingMalus(PathType.DANGER_FIRE, 0.0F);
        this.setPathfindingMalus(PathType.DAMAGE_FIRE, 0.0F);
    }

    /**
     * Base values for the entity type; finalizeSpawn later overwrites max health, attack damage,
     * scale, step height, follow range and speed.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 400.0)
                .add(Attributes.ATTACK_DAMAGE, 25.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.5)
                .add(Attributes.MOVEMENT_SPEED, 0.23)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.9)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.ARMOR_TOUGHNESS, 4.0)
                .add(Attributes.STEP_HEIGHT, 1.6)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 2800.0)
                .add(TensuraAttributes.MAX_MAGICULE, 50_000.0)
                .add(TensuraAttributes.MAX_AURA, 50_000.0);
    }

    // ------------------------------------- spawn rules --------------------------------------------

    /** Natural spawns are gated by the config toggles, chance roll and spacing; Hell has its own set. */
    public static boolean checkRedDemonSpawnRules(EntityType<RedDemonEntity> type, ServerLevelAccessor level,
                                                  MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Only natural and chunk-generation spawns face the config gates; spawns for every other
        // reason go straight to demonBaseRules.
        if (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION) {
            RedDemonConfig cfg = RedDemonConfig.get();
            boolean hell = inHell(level);

            // Picks the Hell or the normal toggle; a disabled toggle rejects the spawn and logs
            // why.
            if (hell ? !cfg.hellSpawn : !cfg.naturalSpawn) {
                SpawnLogHandler.reason(type, level, hell
                        ? "Hell spawning is off in the config"
                        : "natural spawning is off in the config");
                return false;
            }

            double chance = hell ? cfg.hellSpawnChance : cfg.spawnChance;
            // nextDouble is in [0, 1), so a chance of 0.25 passes on rolls below 0.25, a chance of
            // 1 or more always passes, and 0 or less never does.
            if (random.nextDouble() >= chance) {
                SpawnLogHandler.reason(type, level, "lost the " + percent(chance) + " spawn chance roll");
                return false;
            }

            int spacing = hell ? cfg.hellSpawnSpacing : cfg.spawnSpacing;
            // The search box is the one-block box at pos grown by spacing on every side, a cube
            // rather than a sphere: spacing 32 checks a 65-block cube. A spacing of 0 or less
            // turns the check off.
            if (spacing > 0 && !level.getEntitiesOfClass(RedDemonEntity.class, new AABB(pos).inflate(spacing)).isEmpty()) {
                SpawnLogHandler.reason(type, level, "another Red Demon within " + spacing + " blocks");
                return false;
            }
        }
        // Reached both by gated natural spawns that passed and by every other spawn reason.
        return demonBaseRules(type, level, reason, pos, random);
    }


    /**
     * Rejects on peaceful difficulty first, then defers to the vanilla mob floor check, logging a
     * reason for whichever fails.
     */
    public static boolean demonBaseRules(EntityType<? extends Monster> type, ServerLevelAccessor level,
                                         MobSpawnType reason, BlockPos pos, RandomSource random) {
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            SpawnLogHandler.reason(type, level, "peaceful difficulty");
            return false;
        } else if (!Mob.checkMobSpawnRules(type, level, reason, pos, random)) {
            SpawnLogHandler.reason(type, level, "the block below isn't a valid spawn floor");
            return false;
        }
        return true;
    }


    public static String percent(double chance) {
        // Clamps to 0–1 before rounding to a whole percent, for example 0.125 gives 12.5, which
        // rounds to 13 and prints as "13%".
        return Math.round(Mth.clamp(chance, 0.0, 1.0) * 100.0) + "%";
    }


    public static boolean inHell(ServerLevelAccessor level) {
        return level.getLevel().dimension().equals(HELL);
    }


    @Override
    public boolean checkSpawnRules(LevelAccessor level, MobSpawnType reason) {
        // In Hell the inherited check is skipped and the spawn is always accepted here; elsewhere
        // the superclass decides.
        return (level instanceof ServerLevelAccessor server && inHell(server))
                || super.checkSpawnRules(level, reason);
    }

    // ------------------------------------- datawatcher -------------------------------------------

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Zero is the ordinal of IDLE, so a new or freshly synced demon starts idle.
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        builder.define(LEFT, false);
        builder.define(AIM, 0.0F);
        builder.define(IMPACT, -1000);
    }


    // --------------------------------------------- AI ------------------------------------------

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // CombatGoal takes the move and look flags at priority 1, so while it runs the stroll and
        // look goals below it are held off.
        this.goalSelector.addGoal(1, new CombatGoal(this));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Damage from other Red Demons is passed to HurtByTargetGoal as ignored, so demons don't
        // retarget each other when hit.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, RedDemonEntity.class));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // --------------------------------------- spawn scaling / randoms  --------------------------------------

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType reason, @Nullable SpawnGroupData data) {
        RedDemonConfig cfg = RedDemonConfig.get();

        // Health is kept at 1 or more and damage at 0 or more, whatever the config holds.
        setBase(Attributes.MAX_HEALTH, Math.max(1.0, cfg.health));
        setBase(Attributes.ATTACK_DAMAGE, Math.max(0.0, cfg.attackDamage));

        double lo = Mth.clamp(cfg.minScale, 0.25, 16.0);
        // The upper bound is raised to at least the lower one before clamping, so a config of min
        // 1.5 and max 1.0 gives a fixed scale of 1.5.
        double hi = Mth.clamp(Math.max(cfg.maxScale, lo), 0.25, 16.0);
        // A random scale in [lo, hi] is picked, then fitScale shrinks it if that box would collide
        // at the spawn spot.
        double size = fitScale(level, Mth.lerp(this.random.nextDouble(), lo, hi), lo);

        // scale and the stats that follow from it
        setBase(Attributes.SCALE, size);
        // Step height grows with scale but never below 1.6 or above 8: scale 3 gives 4.8, scale 6
        // would give 9.6 and is capped at 8.
        setBase(Attributes.STEP_HEIGHT, Math.min(8.0, 1.6 * Math.max(1.0, size)));
        // Adds 10 blocks of follow range per unit of scale above 1: scale 3 gives 60.
        setBase(Attributes.FOLLOW_RANGE, 40.0 + 10.0 * Math.max(0.0, size - 1.0));
        // Adds 10% speed per unit of scale above 1: scale 3 gives 0.23 × 1.2 = 0.276.
        setBase(Attributes.MOVEMENT_SPEED, 0.23 * (1.0 + 0.1 * Math.max(0.0, size - 1.0)));

        // Refills health after max health was changed so the demon spawns at its new full value.
        this.setHealth(this.getMaxHealth());
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    private void setBase(Holder<Attribute> attribute, double value) {
        // Attributes this entity lacks are skipped rather than throwing.
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    /** Shrinks the scale in steps until the box fits, but not below the floor. */
    private double fitScale(ServerLevelAccessor level, double size, double floor) {
        EntityDimensions base = this.getType().getDimensions();
        double k = size;
        // Tests the type's base box scaled by k at the current position and steps k down by 0.25,
        // landing exactly on the floor on the last step: size 1.6 with floor 1.0 tries 1.6, 1.35,
        // 1.1, then 1.0. The floor is returned even if it still collides.
        while (k > floor && !level.noCollision(this, base.scale((float) k).makeBoundingBox(this.position()))) {
            k = Math.max(floor, k - 0.25);
        }
        return k;
    }

    /** Multiplier for attack ranges; follows the scale when the config allows it. */
    public double reach() {
        // Every attack range is multiplied by this: the body scale, at least 0.25, when the config
        // allows it, otherwise 1.
        return RedDemonConfig.get().reachScalesWithSize
                ? Math.max(0.25, this.getScale())
                : 1.0;
    }

    // -------------------------------------- actions: cooldown, server ticks -------------------------------------

    public Action action() {
        int index = this.entityData.get(ACTION);
        // An out-of-range synced index reads as IDLE instead of throwing.
        return index >= 0 && index < ACTIONS.length ? ACTIONS[index] : Action.IDLE;
    }

    public boolean acting() { return action() != Action.IDLE; }

    public float actionAge(float partial) {
        // Game time minus start plus the partial tick: an action started at 1000 read at 1009 with
        // partial 0.5 has age 9.5.
        return this.level().getGameTime() - this.entityData.get(ACTION_START) + partial;
    }

    /** left arm if true */
    public boolean leftArm() { return this.entityData.get(LEFT); }

    public float aimPitch() { return this.entityData.get(AIM); }

    public float sinceImpact(float partial) {
        return this.level().getGameTime() - this.entityData.get(IMPACT) + partial;
    }

    public Vec3 breathDir() {
        // Uses the body yaw with the synced aim pitch, the same direction breathe tests its cone
        // against.
        return Vec3.directionFromRotation(aimPitch(), this.yBodyRot);
    }

    /** Position of the mouth in world space. */
    public Vec3 mouth() {
        Vec3 fwd = Vec3.directionFromRotation(0.0F, this.yBodyRot);
        // Offsets come from the bounding box height so the mouth moves with scale: height 4 puts
        // it 1 block forward and 3.16 up.
        return this.position().add(fwd.scale(this.getBbHeight() * 0.25))
                .add(0.0, this.getBbHeight() * 0.79, 0.0);
    }

    /**
     * Resets the clock, the slam flag and navigation together; the inhale-to-breath switch also
     * goes through here, so breath ages count from the switch.
     */
    private void begin(Action next) {
        this.entityData.set(ACTION, next.ordinal());
        this.entityData.set(ACTION_START, (int) this.level().getGameTime());
        this.slammed = false;
        this.getNavigation().stop();
    }

    private void end() {
        // Only the action is cleared; ACTION_START keeps its old value until the next begin.
        this.entityData.set(ACTION, Action.IDLE.ordinal());
    }

    private void startClaw() {
        // The arm is flipped before begin so clients see the new side from the swing's first tick.
        this.entityData.set(LEFT, !leftArm());
        // The claw cooldown counts down even during actions, and flooring it at the swing length
        // means it can't expire before the swing does: a config of 10 becomes 18.
        this.clawCooldown = Math.max(CLAW_TICKS, RedDemonConfig.get().clawCooldown);
        begin(Action.CLAW);
        this.playSound(SoundEvents.RAVAGER_ATTACK, 1.4F, 0.55F);
    }

    private void startInhale() {
        begin(Action.INHALE);
        LivingEntity target = this.getTarget();
        if (target != null) {
            // Without a target the previous aim pitch is kept.
            this.entityData.set(AIM, pitchTo(target));
        }
        this.playSound(SoundEvents.GHAST_WARN, 2.0F, 0.45F);
    }

    private void startSlam() {
        // Set at the start of the slam but counted down only while idle, so a cooldown of 100
        // needs 100 idle ticks after the 30-tick slam.
        this.slamCooldown = RedDemonConfig.get().slamCooldown;
        begin(Action.SLAM);
        this.playSound(SoundEvents.RAVAGER_ROAR, 2.0F, 0.6F);
    }

    // ------------------------------------ ai step ----------------------------------------

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (this.clawCooldown > 0) this.clawCooldown--;
        // Breath and slam cooldowns pause during any action; the claw cooldown does not.
        if (this.breathCooldown > 0 && !acting()) this.breathCooldown--;
        if (this.slamCooldown > 0 && !acting()) this.slamCooldown--;

        // Strips Black Burn and fire every server tick before the action is handled.
        if (this.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN))) {
            this.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN));
        }
        if (this.isOnFire()) this.clearFire();

        Action action = action();
        if (action == Action.IDLE) return;
        // Whole ticks since the action began, compared against the tick constants below.
        int t = (int) actionAge(0.0F);
        LivingEntity target = this.getTarget();

        switch (action) {
            case CLAW -> {
                face(target, 30.0F);
                // Because t counts whole ticks from ACTION_START, the swipe lands exactly once per
                // swing.
                if (t == CLAW_HIT) claw();
                if (t >= CLAW_TICKS) end();
            }
            case INHALE -> {
                face(target, 12.0F);
                // During the wind-up the body turns up to 12 degrees per tick and the aim pitch up
                // to 6, so the beam starts roughly on target.
                aim(target, 6.0F);
                // The breath replaces the inhale, and begin restarts the clock, so the breath's
                // own ages run up to BREATH_TICKS.
                if (t >= INHALE_TICKS) {
                    begin(Action.BREATH);
                    this.playSound(SoundEvents.BLAZE_SHOOT, 2.5F, 0.5F);
                }
            }
            case BREATH -> {
                face(target, BREATH_TURN);
                aim(target, BREATH_TURN);
                // An interval below 1 is treated as 1; pulses fall on ages that are multiples of
                // it, so an interval of 4 pulses on ages 4, 8, … up to 56.
                if (t % Math.max(1, RedDemonConfig.get().breathPulseInterval) == 0) breathe();
                // A crackle every 8 ticks with pitch between 0.55 and 0.70.
                if (t % 8 == 0) {
                    this.playSound(SoundEvents.FIRECHARGE_USE, 2.5F,
                            0.55F + this.random.nextFloat() * 0.15F);
                }
                if (t >= BREATH_TICKS) {
                    // The breath cooldown is only set once the beam has finished.
                    this.breathCooldown = RedDemonConfig.get().breathCooldown;
                    end();
                }
            }
            case SLAM -> {
                face(target, 10.0F);
                if (t == SLAM_HOP) {
                    Vec3 fwd = Vec3.directionFromRotation(0.0F, this.getYRot());
                    // The hop adds 0.25 forward along the yaw and 0.62 upward to the current
                    // motion; hasImpulse flags the velocity change.
                    setDeltaMovement(getDeltaMovement().add(fwd.scale(0.25)).add(0.0, 0.62, 0.0));
                    this.hasImpulse = true;
                }
                // The landing can only count from age 11, once the hop has had time to leave the
                // ground; if the demon never touches down, the slam still fires at age 24, and
                // slammed keeps it to one.
                if (!this.slammed && t > SLAM_HOP + 2 && (this.onGround() || t >= SLAM_TICKS - 6)) {
                    this.slammed = true;
                    slam();
                }
                if (t >= SLAM_TICKS) end();
            }
            default -> {
            }
        }
    }

    // ------------------------ turn toward target, pitch aim -----------------------------

    private void face(@Nullable LivingEntity target, float maxTurn) {
        if (target == null) return;
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // Skips when the target is within 0.01 blocks horizontally, where atan2 gives no useful
        // heading.
        if (dx * dx + dz * dz < 1.0E-4) return;
        // Converts the heading so that yaw 0 faces +Z: a target due +Z gives atan2(1, 0) = 90
        // degrees, minus 90, so 0.
        float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        float yaw = Mth.approachDegrees(this.getYRot(), want, maxTurn);
        this.setYRot(yaw);
        // Body and head are set too because mouth and breathDir read the body yaw.
        this.setYBodyRot(yaw);
        this.setYHeadRot(yaw);
    }

    private float pitchTo(LivingEntity target) {
        Vec3 to = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0).subtract(this.mouth());
        // Aims from the mouth at the target's mid-height and negates the angle because pitch is
        // positive looking down: 3 blocks below at 4 across gives atan2(-3, 4) = -36.87, so a
        // pitch of 36.87.
        float want = (float) -(Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)) * Mth.RAD_TO_DEG);
        // Limits the beam to 35 degrees up and 55 down.
        return Mth.clamp(want, -35.0F, 55.0F);
    }

    private void aim(@Nullable LivingEntity target, float maxTurn) {
        if (target == null) return;
        // Moves the synced pitch toward the wanted one by at most maxTurn degrees per call.
        this.entityData.set(AIM, Mth.approach(aimPitch(), pitchTo(target), maxTurn));
    }

    // ------------------------------------ swipe: hit checking, melee damage, knockback

    private boolean hostileTo(LivingEntity other) {
        // Shared filter for all three attacks: other Red Demons and allies are never hit.
        return other != this
                && other.isAlive()
                && !other.isSpectator()
                && !(other instanceof RedDemonEntity)
                && !this.isAlliedTo(other);
    }

    private void claw() {
        RedDemonConfig cfg = RedDemonConfig.get();
        Vec3 fwd = Vec3.directionFromRotation(0.0F, this.getYRot());
        // The swipe reaches 2.4 blocks times reach() beyond the demon's half width, the same 2.4
        // CombatGoal uses to choose the claw.
        double arm = 2.4 * reach();
        double reach = this.getBbWidth() * 0.5 + arm;

        // The search box sits ahead of the body by half its width plus 42% of the arm, at 40% of
        // its height, and is widened by the arm length so it takes in everything the distance
        // check below could accept.
        Vec3 center = this.position()
                .add(fwd.scale(this.getBbWidth() * 0.5 + arm * 0.42))
                .add(0.0, this.getBbHeight() * 0.4, 0.0);
        AABB box = new AABB(center, center).inflate(arm, this.getBbHeight() * 0.5, arm);

        float damage = (float) cfg.clawSwipeDamage;
        boolean hit = false;
        for (LivingEntity target : this.level().getEntitiesOfClass(LivingEntity.class, box, this::hostileTo)) {
            Vec3 to = target.position().subtract(this.position());
            Vec3 flat = new Vec3(to.x, 0.0, to.z);
            // Horizontal centre distance must be within the demon's half width plus arm plus the
            // target's half width.
            if (flat.length() > reach + target.getBbWidth() * 0.5) continue;
            // only targets in front of the demon
            if (flat.lengthSqr() > 1.0E-4 && flat.normalize().dot(fwd) < 0.05) continue;
            // Knockback is applied only when the hurt call succeeds, with the direction taken from
            // the demon's yaw.
            if (target.hurt(this.damageSources().mobAttack(this), damage)) {
                hit = true;
                target.knockback(1.3, Mth.sin(this.getYRot() * (float) (Math.PI / 180.0)),
                        -Mth.cos(this.getYRot() * (float) (Math.PI / 180.0)));
            }
        }
        // One sound per swing: a crit if anything was hurt, a sweep otherwise.
        this.playSound(hit ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_SWEEP, 1.6F, 0.55F);
    }

    // ----------------------------------------- flame breath -------------------------------------

    private void breathe() {
        if (!(this.level() instanceof ServerLevel level)) return;
        RedDemonConfig cfg = RedDemonConfig.get();

        Vec3 mouth = mouth();
        Vec3 dir = breathDir();
        // Breath range scales with reach(); the config angle, clamped to 1–80 degrees, is the
        // cone's half-angle, so 30 degrees gives tan 0.577 and a 5.77-block radius at 10 blocks
        // out.
        double range = cfg.breathRange * reach();
        double tan = Math.tan(Math.toRadians(Mth.clamp(cfg.breathAngle, 1.0, 80.0)));

        // A coarse box from mouth to beam end, widened by the widest cone radius plus 1.5, so the
        // exact tests below run on only nearby entities.
        AABB box = new AABB(mouth, mouth.add(dir.scale(range))).inflate(range * tan + 1.5);
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.FLAME_BREATH, this);

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, this::hostileTo)) {
            Vec3 center = target.getBoundingBox().getCenter();
            Vec3 to = center.subtract(mouth);
            double along = to.dot(dir);
            // Targets behind the mouth, or past the range plus their width, are skipped.
            if (along < 0.0 || along > range + target.getBbWidth()) continue;
            double radial = to.subtract(dir.scale(along)).length();
            // Distance from the beam axis must fit the cone radius at that depth plus half the
            // target's width plus 0.75.
            if (radial > along * tan + target.getBbWidth() * 0.5 + 0.75) continue;
            // Solid blocks between the mouth and the target's centre shield it; fluids don't.
            if (level.clip(new ClipContext(mouth, center, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this)).getType() != HitResult.Type.MISS) continue;

            // Clearing the hurt cooldown lets every pulse land, even when pulses come faster than
            // the usual invulnerability window.
            target.invulnerableTime = 0;
            target.hurt(source, (float) cfg.breathPulseDamage);
            target.igniteForSeconds(cfg.breathBurnSeconds);
        }

        // now and then set fire where a random ray of the cone lands
        if (cfg.breathIgnitesBlocks && level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
                && this.random.nextInt(3) == 0) {
            // Each axis of the ray is jittered by up to half the cone tangent either way before
            // normalising.
            Vec3 spray = dir.add((this.random.nextDouble() - 0.5) * tan,
                    (this.random.nextDouble() - 0.5) * tan,
                    (this.random.nextDouble() - 0.5) * tan).normalize();
            BlockHitResult hit = level.clip(new ClipContext(mouth, mouth.add(spray.scale(range)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (hit.getType() == HitResult.Type.BLOCK) {
                // Fire goes in the air block against the struck face, and only where fire can be
                // placed.
                BlockPos at = hit.getBlockPos().relative(hit.getDirection());
                if (level.getBlockState(at).isAir()
                        && BaseFireBlock.canBePlacedAt(level, at, hit.getDirection())) {
                    level.setBlockAndUpdate(at, BaseFireBlock.getState(level, at));
                }
            }
        }
    }

    private void slam() {
        if (!(this.level() instanceof ServerLevel level)) return;
        RedDemonConfig cfg = RedDemonConfig.get();
        // Records the landing time that sinceImpact measures from.
        this.entityData.set(IMPACT, (int) level.getGameTime());

        double radius = cfg.slamRadius * reach();
        float damage = (float) cfg.bodySlamDamage;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(radius, 1.5 * reach(), radius), this::hostileTo)) {
            Vec3 away = target.position().subtract(this.position());
            Vec3 flat = new Vec3(away.x, 0.0, away.z);
            // Distance between the two hitboxes' edges horizontally, 0 when they overlap.
            double dist = Math.max(0.0, flat.length() - this.getBbWidth() * 0.5 - target.getBbWidth() * 0.5);
            if (dist > radius) continue;
            // Scales the knockback from 1 at contact to 0.5 at the radius edge: radius 6 and a gap
            // of 3 give 0.75, so a push of 0.825 outward and 0.4125 up.
            double falloff = 1.0 - 0.5 * dist / radius;
            if (target.hurt(this.damageSources().mobAttack(this), damage)) {
                // A target straight above or below gets no sideways push, avoiding normalising a
                // zero vector.
                Vec3 push = flat.lengthSqr() < 1.0E-4 ? Vec3.ZERO : flat.normalize().scale(1.1 * falloff);
                target.setDeltaMovement(target.getDeltaMovement().add(push.x, 0.55 * falloff, push.z));
                // Marks the target so its changed velocity is sent to clients.
                target.hurtMarked = true;
            }
        }

        // A null player lets every nearby client hear the impact.
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.2F, 0.55F);
        this.playSound(SoundEvents.RAVAGER_STUNNED, 2.0F, 0.6F);
    }

    // ---------------------------------------- horizontal gap between hitboxes ------------------------------

    private double gapTo(LivingEntity target) {
        // Horizontal centre distance minus both half widths, floored at 0; CombatGoal's action
        // choices all read this gap.
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        return Math.max(0.0, Math.sqrt(dx * dx + dz * dz)
                - (this.getBbWidth() + target.getBbWidth()) * 0.5);
    }

    // ------------------------------------------ fire / tensura flame immunity -----------------------------------

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Makes the demon immune to fire-tagged damage, two Tensura burn types and suffocation
        // inside blocks.
        return source.is(DamageTypeTags.IS_FIRE)
                || source.is(TensuraDamageTypes.BLACK_FLAME)
                || source.is(TensuraDamageTypes.BURN)
                || source.is(DamageTypes.IN_WALL)
                || super.isInvulnerableTo(source);
    }

    // --------------------------------------- effect immunity -------------------------------------

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Black Burn is refused outright; customServerAiStep also strips it each tick.
        if (effect.getEffect().value() == TensuraMobEffects.BLACK_BURN.get()) return false;
        return super.canBeAffected(effect);
    }

    // ------------------------------------------- drops ---------------------------------------

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        RedDemonConfig cfg = RedDemonConfig.get();
        // The heart needs maximum EP strictly above the config threshold and a won chance roll.
        if (EnergyHelper.getMaxEP(this) > cfg.heartDropMinEp
                && this.random.nextDouble() < cfg.heartDropChance) {
            this.spawnAtLocation((ItemLike) DemonEntityRegistration.DEMON_HEART.get());
        }
    }

    // ----------------------------------- sounds

    @Override public int getMaxSpawnClusterSize() { return 2; }
    @Override protected SoundEvent getAmbientSound() { return SoundEvents.RAVAGER_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.RAVAGER_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.RAVAGER_DEATH; }
    @Override protected void playStepSound(BlockPos pos, BlockState state) {
        this.playSound(SoundEvents.RAVAGER_STEP, 0.8F, 0.6F);
    }
    /**
     * Voice pitch varies between 0.55 and 0.65.
     */
    @Override public float getVoicePitch() { return 0.55F + this.random.nextFloat() * 0.1F; }
    @Override protected float getSoundVolume() { return 2.0F; }
    @Override public int getAmbientSoundInterval() { return 160; }

    // ================================= combat goal ================================

    private static final class CombatGoal extends Goal {
        private final RedDemonEntity demon;
        /**
         * Ticks left until the next path request; start sets it to 0 so the first tick paths at
         * once.
         */
        private int repath;

        CombatGoal(RedDemonEntity demon) {
            this.demon = demon;
            // Holding move and look keeps the lower-priority stroll and look goals from running
            // alongside combat.
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = this.demon.getTarget();
            // Runs only with a living target.
            return target != null && target.isAlive();
        }

        @Override
        public boolean canContinueToUse() {
            // keep running until the current action has finished
            return this.demon.acting() || canUse();
        }

        @Override
        public void start() {
            this.repath = 0;
        }

        @Override
        public void stop() {
            // Clears any remaining path when combat ends.
            this.demon.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Asks for a tick every game tick so the random rolls and the repath countdown move at
            // the same rate as the entity's action clock.
            return true;
        }

        @Override
        public void tick() {
            // Holds the demon in place for the whole action; no new action can be chosen until it
            // returns to IDLE.
            if (this.demon.acting()) {
                this.demon.getNavigation().stop();
                return;
            }
            LivingEntity target = this.demon.getTarget();
            if (target == null || !target.isAlive()) return;
            this.demon.getLookControl().setLookAt(target, 30.0F, 30.0F);

            double gap = this.demon.gapTo(target);
            double rise = target.getY() - this.demon.getY();
            boolean sees = this.demon.getSensing().hasLineOfSight(target);
            RedDemonConfig cfg = RedDemonConfig.get();
            // With reach() of 2, a claw needs a gap under 4.8, a slam under 7, and a breath
            // between 6 and 2.2 times the breath range.
            double size = this.demon.reach();

            // action decision, in order:
            // 1. claw   - in reach, target not above the demon's height, claw off cooldown
            // 2. slam   - close range, off cooldown, only when grounded and on a 1 in 4 roll
            // 3. breath - farther out but inside range, with line of sight, on a 1 in 12 roll
            // 4. else   - walk toward the target, repathing every 4-10 ticks
            if (gap < 2.4 * size && rise < this.demon.getBbHeight() && this.demon.clawCooldown <= 0) {
                this.demon.startClaw();
                return;
            }
            if (gap < 3.5 * size && this.demon.slamCooldown <= 0 && this.demon.onGround()
                    && this.demon.getRandom().nextInt(4) == 0) {
                this.demon.startSlam();
                return;
            }
            if (gap > 3.0 * size && gap < cfg.breathRange * size * 1.1
                    && sees && this.demon.breathCooldown <= 0 && this.demon.getRandom().nextInt(12) == 0) {
                this.demon.startInhale();
                return;
            }
            if (--this.repath <= 0) {
                this.repath = 4 + this.demon.getRandom().nextInt(7);
                // The next repath comes in 4 to 10 ticks; a failed path request adds 10, waiting
                // 14 to 20.
                if (!this.demon.getNavigation().moveTo(target, 1.0)) this.repath += 10;
            }
        }
    }
}
