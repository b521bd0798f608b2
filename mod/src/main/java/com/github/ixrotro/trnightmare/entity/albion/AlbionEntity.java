package com.github.ixrotro.trnightmare.entity.albion;

import com.github.ixrotro.trnightmare.config.mob.AlbionConfig;
import com.github.ixrotro.trnightmare.entity.demon.RedDemonEntity;
import com.github.ixrotro.trnightmare.event.SpawnLogHandler;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Base body of the Albion bosses: size scaling at spawn, spawn rules, default combat goals,
 * cooldown ticking and the synced action state. Subclasses pick attacks in {@link #think} and
 * run them in {@link #perform}.
 */
public abstract class AlbionEntity extends Monster {

    /**
     * Number of the running action. 0 means resting, and acting() and the combat goal key off
     * that.
     */
    protected static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(AlbionEntity.class, EntityDataSerializers.INT);
    /**
     * Game time at begin(), cast to int. actionAge() subtracts it from the current game time.
     */
    protected static final EntityDataAccessor<Integer> ACTION_START = SynchedEntityData.defineId(AlbionEntity.class, EntityDataSerializers.INT);
    /** Which arm the current attack uses. */
    protected static final EntityDataAccessor<Boolean> LEFT = SynchedEntityData.defineId(AlbionEntity.class, EntityDataSerializers.BOOLEAN);
    /** Synced aim pitch of the arm, in degrees. */
    protected static final EntityDataAccessor<Float> AIM = SynchedEntityData.defineId(AlbionEntity.class, EntityDataSerializers.FLOAT);

    protected AlbionEntity(EntityType<? extends AlbionEntity> type, Level level) {
        super(type, level);
        this.xpReward = 250;
    }

    // ------------------------------------------------------------------ stats & spawning

    /** Default stats; size-dependent values are set per spawn. */
    public static AttributeSupplier.Builder baseAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 3000.0D)
                .add(Attributes.ATTACK_DAMAGE, 150.0D)
                .add(Attributes.ATTACK_KNOCKBACK, 2.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.22D)
                .add(Attributes.FOLLOW_RANGE, 56.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.ARMOR, 16.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 8.0D)
                .add(Attributes.STEP_HEIGHT, 2.5D)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 8000.0D)
                .add(TensuraAttributes.MAX_MAGICULE, 150000.0D)
                .add(TensuraAttributes.MAX_AURA, 150000.0D);
    }

    /**
     * Natural and chunk-generation spawns must be enabled for the current place (Hell or not), win
     * the chance roll and have no other Albion within the exclusion radius; then the shared demon
     * rules apply.
     */
    protected static boolean albionSpawnRules(EntityType<? extends AlbionEntity> type, ServerLevelAccessor level,
                                              MobSpawnType reason, BlockPos pos, RandomSource random,
                                              boolean naturalEnabled, double naturalChance,
                                              boolean hellEnabled, double hellChance, int exclusionRadius) {
        if (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION) {
            boolean hell = RedDemonEntity.inHell(level);
            boolean enabled = hell ? hellEnabled : naturalEnabled;
            if (!enabled) {
                SpawnLogHandler.reason(type, level, hell ? "Hell spawning is off in the config" : "natural spawning is off in the config");
                return false;
            }
            double chance = hell ? hellChance : naturalChance;
            // nextDouble() lies in [0, 1), so a chance of 0 never spawns and a chance of 1 or more
            // always passes.
            if (random.nextDouble() >= chance) {
                SpawnLogHandler.reason(type, level, "lost the " + RedDemonEntity.percent(chance) + " spawn chance roll");
                return false;
            }
            // A radius of 0 or less turns the Albion-exclusion check off. The box grows from the
            // single block at pos, so it reaches exclusionRadius blocks each way.
            if (exclusionRadius > 0 && !level.getEntitiesOfClass(AlbionEntity.class, new AABB(pos).inflate(exclusionRadius)).isEmpty()) {
                SpawnLogHandler.reason(type, level, "another Albion within " + exclusionRadius + " blocks");
                return false;
            }
        }
        // Reached for every spawn reason. Spawners, eggs and commands skip only the config, chance
        // and exclusion checks above.
        return RedDemonEntity.demonBaseRules(type, level, reason, pos, random);
    }

    @Override
    public boolean checkSpawnRules(LevelAccessor level, MobSpawnType spawnType) {
        // In Hell the superclass check is skipped entirely, so any spot passes it.
        if (level instanceof ServerLevelAccessor server && RedDemonEntity.inHell(server)) return true;
        return super.checkSpawnRules(level, spawnType);
    }

    /** The configured base health for this spawn. */
    protected abstract double configHealth();

    /**
     * The attack-directing brain, polled by {@link CombatGoal} while she has a target.
     * Returns {@code true} when it handled this tick, so the goal does not path toward the target.
     *
     * @param gap horizontal surface gap to the target
     * @param see whether she can see it
     */
    protected abstract boolean think(LivingEntity target, double gap, boolean see);

    /** Advances the running action {@code action}, {@code age} ticks after it began. */
    protected abstract void perform(int action, int age, @Nullable LivingEntity target);

    /** Counts down the attack cooldowns, once per server tick. */
    protected abstract void tickCooldowns();

    // ------------------------------------------------------------------ synced action state

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        builder.define(LEFT, false);
        builder.define(AIM, 0.0F);
    }

    // ------------------------------------------------------------------ goals

    @Override
    protected void registerGoals() {
        // Lower numbers win. Combat at 1 outranks strolling and looking whenever it runs.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new CombatGoal(this));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        // Damage from other Albions does not make her retaliate.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, AlbionEntity.class));
        // true means the player must be visible to be chosen.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * Spawns her at full configured health with a size rolled between the configured bounds,
     * backed off toward the smaller end until her body fits where she stands; step height and
     * follow range grow with the size.
     */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType reason, @Nullable SpawnGroupData spawnData) {
        AlbionConfig cfg = AlbionConfig.get();
        // Floors health at 1, so a zero or negative config value still gives a living mob.
        setBase(Attributes.MAX_HEALTH, Math.max(1.0D, configHealth()));

        double minScale = Mth.clamp(cfg.minScale, 0.25D, 8.0D);
        // If maxScale is below minScale, the upper bound collapses to minScale and every spawn
        // gets exactly minScale.
        double range = Mth.clamp(Math.max(cfg.maxScale, minScale), 0.25D, 8.0D);
        // Uniform roll between the bounds. With min 1, max 3 and a roll of 0.5, scale = 2.0.
        double scale = Mth.lerp(this.random.nextDouble(), minScale, range);
        // Fitting only ever shrinks toward minScale, never below it.
        scale = fitScale(level, scale, minScale);

        setBase(Attributes.SCALE, scale);
        // Scale 2 gives 5.0. Scale 5 gives 12.5, capped at 10. Scales at or below 1 keep 2.5.
        setBase(Attributes.STEP_HEIGHT, Math.min(10.0D, 2.5D * Math.max(1.0D, scale)));
        // Adds 12 blocks per unit of scale above 1. Scale 2 gives 68; scale 1 or less keeps 56.
        setBase(Attributes.FOLLOW_RANGE, 56.0D + 12.0D * Math.max(0.0D, scale - 1.0D));
        // Must come after MAX_HEALTH is set, or she would spawn at the old maximum.
        setHealth(getMaxHealth());

        return super.finalizeSpawn(level, difficulty, reason, spawnData);
    }

    /**
     * Quietly does nothing when the attribute is absent on this entity.
     */
    protected void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    /** Backs the size off (by quarter steps, down to {@code floor}) until her standing box is open. */
    private double fitScale(ServerLevelAccessor level, double scale, double floor) {
        // Unscaled type dimensions, so each try scales from the base size rather than compounding.
        EntityDimensions base = getType().getDimensions();
        double s = scale;
        // Ends because s falls by 0.25 per pass and is clamped to floor. 2.1 with floor 1 tries
        // 1.85, 1.6, 1.35, 1.1, then 1.0. The floor size itself is never tested, so it is returned
        // even when blocked.
        while (s > floor) {
            AABB box = base.scale((float) s).makeBoundingBox(position());
            if (level.noCollision(this, box)) break;
            s = Math.max(floor, s - 0.25D);
        }
        return s;
    }

    /** Her scale, never below 0.25. */
    public double size() {
        // Keeps callers that divide or scale by size away from tiny or zero values.
        return Math.max(0.25D, getScale());
    }

    // ------------------------------------------------------------------ action state

    /** The running action's number; 0 is resting. */
    public int action() {
        return this.entityData.get(ACTION);
    }

    public boolean acting() {
        return action() != 0;
    }

    /** Ticks since the current action started, plus the partial tick. */
    public float actionAge(float partialTick) {
        return this.level().getGameTime() - this.entityData.get(ACTION_START) + partialTick;
    }

    /** Whether the current attack uses the left arm. */
    public boolean leftArm() {
        return this.entityData.get(LEFT);
    }

    /** The current aim pitch of the arm, in degrees. */
    public float aimPitch() {
        return this.entityData.get(AIM);
    }

    /** Starts a new action and stops her navigation. */
    protected void begin(int number) {
        this.entityData.set(ACTION, number);
        // Game time cast to int to fit the INT serializer.
        this.entityData.set(ACTION_START, (int) this.level().getGameTime());
        // Stops pathing so the action alone moves her.
        this.getNavigation().stop();
    }

    /** Clears the running action. */
    protected void end() {
        // Leaves ACTION_START, LEFT and AIM as they were; begin() overwrites the start time.
        this.entityData.set(ACTION, 0);
    }

    /** Swaps which arm the next attack uses. */
    protected void swapArm() {
        this.entityData.set(LEFT, !leftArm());
    }

    // ------------------------------------------------------------------ body helpers

    /** Her facing as a ground-plane unit vector. */
    public Vec3 forward() {
        // Pitch 0 keeps it horizontal. Uses body yaw, which face() keeps equal to head yaw.
        return Vec3.directionFromRotation(0.0F, this.yBodyRot);
    }

    /** The direction off her left side. */
    public Vec3 left() {
        Vec3 forward = forward();
        // Rotates forward a quarter turn in the ground plane. Facing +z (0,0,1) gives left
        // (1,0,0).
        return new Vec3(forward.z, 0.0D, -forward.x);
    }

    // ------------------------------------------------------------------ body

    /** Ticks the cooldowns and advances the running action, if any. */
    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Cooldowns tick every server step, acting or not.
        tickCooldowns();
        if (acting()) {
            // Goals run earlier in the same server step, so an action begun by think() gets its
            // first perform() at age 0. The partial tick is 0 here, so age is a whole tick count.
            perform(action(), (int) actionAge(0.0F), getTarget());
        }
    }

    // ------------------------------------------------------------------ targeting & motion helpers

    /** Turns her to face {@code target} by at most {@code speed} degrees per tick. */
    protected void face(@Nullable LivingEntity target, float speed) {
        if (target == null) return;
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // Skips when she stands almost on the target's centre, where the angle is meaningless.
        if (dx * dx + dz * dz < 1.0E-4D) return;
        // The constant is 180/π. Subtracting 90 turns the atan2 angle into Minecraft yaw, where 0
        // faces +z.
        float want = (float) (Mth.atan2(dz, dx) * 57.2957763671875D) - 90.0F;
        float rotation = Mth.approachDegrees(this.getYRot(), want, speed);
        this.setYRot(rotation);
        // Body and head are set too, so forward() and left() follow the new heading at once.
        this.setYBodyRot(rotation);
        this.setYHeadRot(rotation);
    }

    /** Moves the aim pitch toward {@code target}'s middle as seen from {@code shoulder}, by at most {@code degrees}. */
    protected void aimFrom(Vec3 shoulder, @Nullable LivingEntity target, float degrees) {
        if (target == null) return;
        Vec3 to = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D).subtract(shoulder);
        // Negated because Minecraft pitch is positive when looking down.
        float want = (float) -(Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)) * 57.2957763671875D);
        // Clamped to -50..70 degrees, then moved by at most degrees per call.
        this.entityData.set(AIM, Mth.approach(aimPitch(), Mth.clamp(want, -50.0F, 70.0F), degrees));
    }

    /** Whether {@code other} is something she should attack. */
    public boolean hostileTo(LivingEntity other) {
        // Excludes herself, the dead and spectators.
        if (other == this || !other.isAlive() || other.isSpectator()) return false;
        if (other instanceof AlbionEntity) return false;
        if (isAlliedTo(other)) return false;
        // Creative-mode players (instabuild) are never targets.
        return !(other instanceof Player player && player.getAbilities().instabuild);
    }

    /** Surface-to-surface horizontal distance to {@code target}. */
    protected double gapTo(LivingEntity target) {
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        double center = Math.sqrt(dx * dx + dz * dz);
        // Centre distance minus both half-widths, floored at 0 when overlapping. Centres 5 apart
        // with widths 3 and 1 give 3.
        return Math.max(0.0D, center - (this.getBbWidth() + target.getBbWidth()) * 0.5D);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Suffocation and fall damage are ignored. causeFallDamage() also returns false.
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL)) return true;
        // Shots fired by any Albion never hurt her.
        if (source.getDirectEntity() instanceof AlbionShotEntity shot
                && shot.getOwner() instanceof AlbionEntity) return true;
        return super.isInvulnerableTo(source);
    }

    /** She takes no fall damage. */
    @Override
    public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource source) {
        return false;
    }

    // ------------------------------------------------------------------ sounds

    @Override
    public int getMaxSpawnClusterSize() {
        // Only one Albion per spawn pack.
        return 1;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.RAVAGER_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.IRON_GOLEM_DAMAGE;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.WARDEN_DEATH;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState blockState) {
        this.playSound(SoundEvents.IRON_GOLEM_STEP, 1.2F, 0.45F);
    }

    @Override
    public float getVoicePitch() {
        // Voice pitch lies in 0.40 to 0.48.
        return 0.4F + this.random.nextFloat() * 0.08F;
    }

    @Override
    protected float getSoundVolume() {
        return 2.5F;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 200;
    }

    // ------------------------------------------------------------------ the combat goal

    /**
     * Holds her still while an action runs; otherwise lets her brain decide and, if it does not
     * act, paths toward the target with a throttled repath.
     */
    private static final class CombatGoal extends Goal {

        private final AlbionEntity albion;
        private int repath;

        CombatGoal(AlbionEntity albion) {
            this.albion = albion;
            // MOVE and LOOK keep the stroll and look goals off while combat runs.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = albion.getTarget();
            return target != null && target.isAlive();
        }

        @Override
        public boolean canContinueToUse() {
            // Keeps running while an action is in progress even after the target is gone, so
            // nothing else interrupts it.
            return albion.acting() || canUse();
        }

        @Override
        public void start() {
            // Zero makes the first tick path at once.
            this.repath = 0;
        }

        @Override
        public void stop() {
            albion.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Must tick every game tick because repath counts single ticks.
            return true;
        }

        @Override
        public void tick() {
            // An action owns the body: hold still.
            if (albion.acting()) {
                albion.getNavigation().stop();
                return;
            }

            LivingEntity target = albion.getTarget();
            if (target == null || !target.isAlive()) return;

            // Keeps her head on the target even when think() takes the tick.
            albion.getLookControl().setLookAt(target, 30.0F, 30.0F);
            if (albion.think(target, albion.gapTo(target), albion.getSensing().hasLineOfSight(target))) {
                return;
            }

            if (--repath <= 0) {
                // Repath every 4 to 10 ticks.
                repath = 4 + albion.getRandom().nextInt(7);
                if (!albion.getNavigation().moveTo(target, 1.0D)) {
                    // A failed path waits 10 more ticks, 14 to 20 in all, before retrying.
                    repath += 10;
                }
            }
        }
    }
}
