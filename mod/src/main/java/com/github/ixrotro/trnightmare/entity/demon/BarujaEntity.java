/*
 * A large multipart boss monster run by a timed action state machine: the synced action index and
 * its start game time tell server and client which of emergence, beam, tail smash or stomp is
 * playing and how far in it is. CombatGoal picks an action from the distance to the body, the
 * tail-landing ring and per-action cooldowns, and otherwise paths toward the target.
 * customServerAiStep then advances that action by its age, applies the hit at fixed ticks, resets
 * that action's cooldown and returns to idle. Each tick the two hit parts are re-placed ahead of
 * and behind the body, and a walk cycle is advanced from distance moved and turning. Spawning
 * applies config health and scale, derives step height and follow range from scale, and begins
 * emergence.
 */
package com.github.ixrotro.trnightmare.entity.demon;

import com.github.ixrotro.trnightmare.config.mob.BarujaConfig;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Multipart boss that emerges from the ground and attacks with a beam, a tail
 * smash and a stomp.
 *
 * <p>Body dimensions are given in model pixels ({@link #PX}) scaled by the
 * entity height. Two hit parts track the body. Damage, scale and behavior are
 * read from {@link BarujaConfig}.
 */
public class BarujaEntity extends Monster {

    /** Blocks per model pixel, per block of entity height. */
    public static final double PX = 1.0 / 72.0;

    // from the animated model
    private static final double FRONT_PX = 88.0;        // body front extent (model px)
    /**
     * BACK_PX and FRONT_PX bound the body segment measured by gapTo and give the stomp search its
     * 172-pixel length; TAIL_LAND_PX is both the ring radius for tailMiss and the smash distance
     * in tailSmash.
     */
    private static final double BACK_PX = -84.0;        // body back extent (model px)
    private static final double TAIL_LAND_PX = 140.0;   // tail tip ground contact
    private static final double STOMP_PX = 62.0;        // forward stomp reach
    /**
     * STRIDE_PX and DUTY only feed the gait rate in updateGait: gait grows by travel × DUTY / (2 ×
     * STRIDE_PX × PX × height), so on a 4-block-tall body one full gait cycle covers about 2.05
     * blocks.
     */
    private static final double STRIDE_PX = 12.0;       // leg foot swing
    private static final double DUTY = 0.65;            // stance fraction in the walk

    /**
     * The ordinal of each constant is the value stored in the synced ACTION entry, so reordering
     * the constants changes what every stored index means; action() maps any index outside the
     * enum back to IDLE.
     */
    public enum Action {
        IDLE,
        EMERGE,
        BEAM,
        TAIL,
        STOMP
    }

    /**
     * Every tick count below is compared with actionAge on the server, counted from the tick
     * begin() stamps; emergence plays its breach sounds at 50 and ends at 70.
     */
    public static final int EMERGE_TICKS = 70;
    public static final int EMERGE_RISE = 50;
    public static final int CHARGE_TICKS = 32;
    public static final int FIRE_TICKS = 46;
    public static final int CLOSE_TICKS = 10;
    /**
     * The beam lasts 32 + 46 + 10 = 88 ticks: charging for ages 0–31, firing for 32–77, then a
     * 10-tick wind-down with no server work before it ends at 88.
     */
    public static final int BEAM_TICKS = CHARGE_TICKS + FIRE_TICKS + CLOSE_TICKS;
    public static final int TAIL_TICKS = 36;
    public static final int TAIL_RAISE = 14;
    /**
     * The tail keeps turning toward the target until age 19, when the smash lands, and the action
     * ends at 36.
     */
    public static final int TAIL_HIT = 19;
    public static final int STOMP_TICKS = 38;
    public static final int STOMP_REAR = 14;
    /**
     * The stomp turns only until age 14, leaving 8 ticks without tracking before the hit at 22; it
     * ends at 38.
     */
    public static final int STOMP_HIT = 22;
    public static final int IMPACT_TICKS = 30;
    /**
     * DEATH_TICKS sets both the length of the dissolve fraction and the tick at which tickDeath
     * removes the body.
     */
    public static final int DEATH_TICKS = 40;

    /**
     * With 46 firing ticks, fire indices 0, 12, 24 and 36 can trigger an explosion, so a beam that
     * keeps hitting terrain blasts four times.
     */
    private static final int BEAM_BLAST_INTERVAL = 12;

    /**
     * Cached once because Enum.values() returns a fresh array on every call.
     */
    private static final Action[] ACTIONS = Action.values();
    /**
     * The action ordinal and the game time it started are both synced, so the client can replay
     * the same timeline for animation.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(BarujaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION_START = SynchedEntityData.defineId(BarujaEntity.class, EntityDataSerializers.INT);
    /**
     * Beam pitch in degrees, positive pointing down as with entity pitch; it is synced so the
     * client beam and the server's beamDir agree.
     */
    private static final EntityDataAccessor<Float> AIM = SynchedEntityData.defineId(BarujaEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Game time of the last ground impact; the -1000 default makes sinceImpact large before any
     * real impact happens.
     */
    private static final EntityDataAccessor<Integer> IMPACT = SynchedEntityData.defineId(BarujaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> IMPACT_AT = SynchedEntityData.defineId(BarujaEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> IMPACT_SIZE = SynchedEntityData.defineId(BarujaEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Progress follows health each server AI step; players are added only while the config enables
     * the bar, but are removed on every stopSeenByPlayer, death and removal.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(this.getDisplayName(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);
    /**
     * UUIDs already struck by the current beam; begin() clears it, so across the 46 firing ticks
     * each target takes beam damage at most once per beam action.
     */
    private final Set<UUID> beamHits = new HashSet<>();

    private final BarujaPart head;
    private final BarujaPart rear;
    /**
     * The order here fixes the part ids assigned in setId: the head gets the body id + 1 and the
     * rear the body id + 2.
     */
    private final BarujaPart[] parts;

    /**
     * Starting cooldowns in ticks; they count down only while idle, so after the 70-tick emergence
     * the beam still needs 80 idle ticks.
     */
    private int beamCooldown = 80;
    private int tailCooldown = 20;
    private int stompCooldown = 60;

    /** Driven walk phase and its smoothed speed gate. */
    public float gait;
    /**
     * The O fields keep last tick's values so the renderer can interpolate between the two.
     */
    public float gaitO;
    public float stride;
    public float strideO;

    public BarujaEntity(EntityType<? extends BarujaEntity> type, Level level) {
        super(type, level);
        this.xpReward = 600;
        // These starting sizes are replaced every tick by placeParts, which sizes the parts from
        // the current height.
        this.head = new BarujaPart(this, 4.6f, 3.5f);
        this.rear = new BarujaPart(this, 4.6f, 3.1f);
        this.parts = new BarujaPart[]{this.head, this.rear};
        // Re-applying the current id runs the setId override now that the parts array exists,
        // giving the parts the ids right after the body's.
        this.setId(this.getId());
        // Together with removeWhenFarAway returning false, this keeps the boss from despawning.
        this.setPersistenceRequired();
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return this.parts;
    }

    @Override
    public void setId(int id) {
        // Each part gets the body id plus its index plus one, so a body with id 500 has parts 501
        // and 502; both sides build the parts in the same order, so the same mapping holds on
        // each.
        super.setId(id);
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i].setId(id + i + 1);
        }
    }

    @Override
    public void tick() {
        // super.tick moves the body first, so the parts are placed at the new position and
        // updateGait measures this tick's movement from xo and zo.
        super.tick();
        this.placeParts();
        this.updateGait();
    }

    private void updateGait() {
        this.gaitO = this.gait;
        this.strideO = this.stride;
        double h = this.getBbHeight();
        double dx = this.getX() - this.xo;
        double dz = this.getZ() - this.zo;
        // body swivel marks ground too, so walking in circles animates
        double turn = Math.abs(Mth.wrapDegrees(this.yBodyRot - this.yBodyRotO)) * Mth.DEG_TO_RAD * 40.0 * PX * h;
        // Dead, dying or emerging bodies get zero travel, which freezes the gait and lets stride
        // decay toward 0.
        double travel = this.isDeadOrDying() || this.emerging() ? 0.0 : Math.sqrt(dx * dx + dz * dz) + turn;
        // Gait counts walk cycles, so its fractional part is the phase within the current cycle.
        this.gait += (float) (travel * DUTY / (2.0 * STRIDE_PX * PX * h));
        // Stride moves 15% of the way per tick toward travel / 0.05 clamped to 0..1, so 0.025
        // blocks per tick aims at 0.5 and anything at or above 0.05 aims at full stride.
        this.stride += ((float) Mth.clamp(travel / 0.05, 0.0, 1.0) - this.stride) * 0.15f;
        // gallop footfalls: heavy two-beat step sound synced to the leg stance pulses
        if (!this.level().isClientSide() && this.stride > 0.25f && Mth.floor(this.gait * 2.0f) != Mth.floor(this.gaitO * 2.0f)) {
            this.playSound(SoundEvents.RAVAGER_STEP, 2.5f * this.stride, 0.35f + this.random.nextFloat() * 0.1f);
            this.playSound(SoundEvents.IRON_GOLEM_STEP, 2.0f * this.stride, 0.4f);
        }
        // Both values drop by the same whole number, so their difference and the phase are kept
        // while the float stays small enough to hold its fractional precision.
        if (this.gait > 4096.0f) {
            this.gait -= 4096.0f;
            this.gaitO -= 4096.0f;
        }
    }

    private void placeParts() {
        double h = this.getBbHeight();
        // hit parts wrap the whole barrel
        float width = (float) (84.0 * PX * h);
        this.head.resize(width, (float) (64.0 * PX * h));
        this.rear.resize(width, (float) (56.0 * PX * h));
        // Pitch 0 keeps the offsets horizontal, so both parts stay at the body's feet height
        // whatever the beam aim.
        Vec3 fwd = Vec3.directionFromRotation(0.0f, this.yBodyRot);
        // head part ahead of the centre, rear part behind it
        this.placePart(this.head, fwd.scale(62.0 * PX * h));
        this.placePart(this.rear, fwd.scale(-60.0 * PX * h));
    }

    private void placePart(BarujaPart part, Vec3 offset) {
        // The previous positions are set to where the part was before this move so the client
        // interpolates the part smoothly instead of snapping it.
        Vec3 old = part.position();
        part.setPos(this.getX() + offset.x, this.getY(), this.getZ() + offset.z);
        part.xo = old.x;
        part.yo = old.y;
        part.zo = old.z;
        part.xOld = old.x;
        part.yOld = old.y;
        part.zOld = old.z;
    }

    /**
     * These are defaults; finalizeSpawn overwrites health, spiritual health, scale, step height
     * and follow range from the config.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 8000.0)
                .add(Attributes.ATTACK_DAMAGE, 150.0)
                .add(Attributes.ATTACK_KNOCKBACK, 2.0)
                .add(Attributes.MOVEMENT_SPEED, 0.20)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR, 20.0)
                .add(Attributes.ARMOR_TOUGHNESS, 12.0)
                .add(Attributes.STEP_HEIGHT, 2.0)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 10_000.0)
                .add(TensuraAttributes.MAX_MAGICULE, 400_000.0)
                .add(TensuraAttributes.MAX_AURA, 400_000.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // 0 is the IDLE ordinal, so an entity that never runs finalizeSpawn starts idle rather
        // than emerging.
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        builder.define(AIM, 0.0f);
        builder.define(IMPACT, -1000);
        builder.define(IMPACT_AT, new Vector3f());
        builder.define(IMPACT_SIZE, 1.0f);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // CombatGoal claims MOVE and LOOK at priority 1, so while it runs the stroll and look
        // goals at 5–7 are held off.
        this.goalSelector.addGoal(1, new CombatGoal(this));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 24.0f));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // The true flag requires line of sight when picking a player; HurtByTargetGoal at priority
        // 1 is checked ahead of it.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData data) {
        BarujaConfig cfg = BarujaConfig.get();
        // Math.max(1.0, ...) keeps max health positive even when the config holds zero or a
        // negative number.
        this.setBase(Attributes.MAX_HEALTH, Math.max(1.0, cfg.health));
        this.setBase(TensuraAttributes.MAX_SPIRITUAL_HEALTH, Math.max(1.0, cfg.spiritualHealth));
        // scale-aware bulk: larger worms get more step height and follow range
        double size = Mth.clamp(cfg.scale, 0.5, 8.0);
        this.setBase(Attributes.SCALE, size);
        // Step height doubles with scale but caps at 8, so scale 3 gives 6 and scale 8 gives 8;
        // follow range adds 8 per unit of scale above 1, so scale 3 gives 80 and scale 1 or less
        // stays at 64.
        this.setBase(Attributes.STEP_HEIGHT, Math.min(8.0, 2.0 * size));
        this.setBase(Attributes.FOLLOW_RANGE, 64.0 + 8.0 * Math.max(0.0, size - 1.0));
        // Health is refilled after the new maximum is applied; otherwise it would keep its earlier
        // value.
        this.setHealth(this.getMaxHealth());
        // Spawning through here always starts emergence, during which pathing is stopped every
        // tick and most damage is refused.
        this.begin(Action.EMERGE);
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    private void setBase(Holder<Attribute> attribute, double value) {
        // Attributes the entity does not have are skipped.
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /** Scale factor for ranges, at least 0.25. */
    public double reach() {
        // This multiplies the attack radii, the beam width and the distance thresholds in
        // CombatGoal.
        return Math.max(0.25, this.getScale());
    }

    public Action action() {
        int index = this.entityData.get(ACTION);
        return index >= 0 && index < ACTIONS.length ? ACTIONS[index] : Action.IDLE;
    }

    public boolean acting() {
        return this.action() != Action.IDLE;
    }

    public boolean emerging() {
        return this.action() == Action.EMERGE;
    }

    /** Ticks into the current action, interpolated for rendering. */
    public float actionAge(float partial) {
        // ACTION_START holds the game time cut to an int, so the result is whole ticks plus the
        // render fraction: ten ticks after the start with partial 0.5 gives 10.5.
        return this.level().getGameTime() - this.entityData.get(ACTION_START) + partial;
    }

    public float aimPitch() {
        return this.entityData.get(AIM);
    }

    public float sinceImpact(float partial) {
        // Same timing scheme as actionAge, measured from the last impact instead.
        return this.level().getGameTime() - this.entityData.get(IMPACT) + partial;
    }

    public Vec3 impactAt() {
        Vector3f v = this.entityData.get(IMPACT_AT);
        return new Vec3(v.x(), v.y(), v.z());
    }

    public float impactSize() {
        return this.entityData.get(IMPACT_SIZE);
    }

    public float dissolve(float partial) {
        // Zero while alive; afterwards deathTime / 40 clamped to 1, so deathTime 10 with partial
        // 0.5 gives 0.2625.
        return this.deathTime <= 0 ? 0.0f : Mth.clamp((this.deathTime + partial) / DEATH_TICKS, 0.0f, 1.0f);
    }

    /** World position of the beam origin at the mouth. */
    public Vec3 mouth() {
        Vec3 fwd = Vec3.directionFromRotation(0.0f, this.yBodyRot);
        double h = this.getBbHeight();
        // On a 4-block-tall body the mouth sits about 5.06 blocks ahead of the centre along the
        // body yaw and 1.17 blocks up.
        return this.position().add(fwd.scale(91.0 * PX * h)).add(0.0, 21.0 * PX * h, 0.0);
    }

    /** Unit direction the beam fires along. */
    public Vec3 beamDir() {
        // Reads the synced pitch and the body yaw, so its direction depends on aim() having run
        // for the current beam.
        return Vec3.directionFromRotation(this.aimPitch(), this.yBodyRot);
    }

    private void begin(Action next) {
        // Starting any action stamps the start time, forgets earlier beam hits and stops pathing;
        // cooldowns are left untouched here.
        this.entityData.set(ACTION, next.ordinal());
        this.entityData.set(ACTION_START, (int) this.level().getGameTime());
        this.beamHits.clear();
        this.getNavigation().stop();
    }

    private void end() {
        // Only the action index changes; each action case sets its own cooldown before calling
        // this.
        this.entityData.set(ACTION, Action.IDLE.ordinal());
    }

    // --- boss bar ------------------------------------------------------

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // The config is read when each player starts tracking, so changing it only affects players
        // who begin seeing the boss afterwards.
        if (BarujaConfig.get().bossBar) {
            this.bossEvent.addPlayer(player);
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossEvent.removePlayer(player);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // Keeps the bar title in step with a renamed boss.
        this.bossEvent.setName(this.getDisplayName());
    }

    // --- core loop -----------------------------------------------------

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        this.bossEvent.setProgress(Mth.clamp(this.getHealth() / this.getMaxHealth(), 0.0f, 1.0f));
        // Cooldowns freeze while an action runs and never go below 0.
        if (!this.acting()) {
            this.beamCooldown = Math.max(0, this.beamCooldown - 1);
            this.tailCooldown = Math.max(0, this.tailCooldown - 1);
            this.stompCooldown = Math.max(0, this.stompCooldown - 1);
        }
        BarujaConfig cfg = BarujaConfig.get();
        // Every fifth tick, when blocked sideways and both the config and the mobGriefing rule
        // allow it, leaves and logs around the body are broken.
        if (this.horizontalCollision && cfg.crushesTrees && this.tickCount % 5 == 0
                && this.level() instanceof ServerLevel server
                && server.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            this.crushTrees(server);
        }
        Action action = this.action();
        // Idle bodies and the client stop here, so only the server advances actions.
        if (action == Action.IDLE || !(this.level() instanceof ServerLevel level)) {
            return;
        }
        // The age is truncated to whole ticks, and every timing check below is an equality or
        // threshold on it.
        int t = (int) this.actionAge(0.0f);
        LivingEntity target = this.getTarget();
        switch (action) {
            case EMERGE -> {
                // Pathing is stopped every tick so nothing walks the body off during emergence.
                this.getNavigation().stop();
                if (t == 1) {
                    level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.WARDEN_EMERGE, SoundSource.HOSTILE, 4.0f, 0.5f);
                }
                if (t == EMERGE_RISE) {
                    // the breach: low dragon bellow over a ravager roar as it bursts up
                    level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 4.0f, 0.55f);
                    level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 4.0f, 0.4f);
                }
                if (t >= EMERGE_TICKS) {
                    this.end();
                }
            }
            case BEAM -> {
                // During the charge the body turns up to 6° and the mouth up to 4° per tick, so it
                // can swing onto a target before firing.
                if (t < CHARGE_TICKS) {
                    this.face(target, 6.0f);
                    this.aim(target, 4.0f);
                    if (t == 1) {
                        // sonic charge builds low and tense, beacon power ramps over it
                        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 4.0f, 0.45f);
                        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 3.0f, 0.5f);
                    }
                } else if (t < CHARGE_TICKS + FIRE_TICKS) {
                    // While firing, tracking drops to 1.4° of yaw and 1° of pitch per tick, which
                    // lets a moving target outrun the sweep.
                    this.face(target, 1.4f);
                    this.aim(target, 1.0f);
                    // fire runs 0–45 within the firing window and drives both the sound cadence
                    // and the explosion interval.
                    int fire = t - CHARGE_TICKS;
                    if (fire == 0) {
                        // the blast: warden sonic boom over a beacon's hum
                        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 5.0f, 0.6f);
                        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 4.0f, 0.6f);
                    } else if (fire % 10 == 0) {
                        // sustained beacon hum for the duration of the burn
                        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.BEACON_AMBIENT, SoundSource.HOSTILE, 4.0f, 0.5f);
                    }
                    // Runs on every firing tick; beamHits limits each target to one hit.
                    this.fireBeam(level, cfg, fire);
                }
                // Reached only after the wind-down ticks, where no server work happens.
                if (t >= BEAM_TICKS) {
                    this.beamCooldown = cfg.beamCooldown;
                    this.end();
                }
            }
            case TAIL -> {
                // Turning stops once the smash lands, so the impact point stays where it was
                // aimed.
                if (t < TAIL_HIT) {
                    this.face(target, 5.0f);
                }
                if (t == 1) {
                    this.playSound(SoundEvents.RAVAGER_ATTACK, 3.0f, 0.4f);
                }
                // Equality on the whole-tick age makes the smash happen once per action.
                if (t == TAIL_HIT) {
                    this.tailSmash(level, cfg);
                }
                if (t >= TAIL_TICKS) {
                    this.tailCooldown = cfg.tailCooldown;
                    this.end();
                }
            }
            case STOMP -> {
                if (t < STOMP_REAR) {
                    this.face(target, 4.0f);
                }
                if (t == 1) {
                    this.playSound(SoundEvents.RAVAGER_ROAR, 3.0f, 0.45f);
                }
                if (t == STOMP_HIT) {
                    this.stomp(level, cfg);
                }
                if (t >= STOMP_TICKS) {
                    this.stompCooldown = cfg.stompCooldown;
                    this.end();
                }
            }
            default -> {
            }
        }
    }

    /** Rotate the body yaw toward a target, degree-limited. */
    private void face(@Nullable LivingEntity target, float maxTurn) {
        if (target == null) {
            return;
        }
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // Within 0.01 blocks horizontally the direction is undefined, so the yaw is left as it is.
        if (dx * dx + dz * dz < 1.0E-4) {
            return;
        }
        // atan2 gives the angle from +X; subtracting 90 converts it to entity yaw, where 0 faces
        // +Z: a target straight along +Z gives 90 − 90 = 0.
        float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
        float yaw = Mth.approachDegrees(this.getYRot(), want, maxTurn);
        this.setYRot(yaw);
        // Yaw, body yaw and head yaw are set together because the mouth, beam and part placement
        // read the body yaw while the tail and stomp points read the yaw.
        this.setYBodyRot(yaw);
        this.setYHeadRot(yaw);
    }

    /** Swing the mouth pitch toward the middle of the target, degree-limited. */
    private void aim(@Nullable LivingEntity target, float maxTurn) {
        if (target == null) {
            return;
        }
        Vec3 to = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0).subtract(this.mouth());
        // Negating atan2 gives entity pitch, where down is positive: a target 5 blocks below and
        // 10 away gives about 26.6°; the result is held between 45° up and 50° down.
        float want = Mth.clamp((float) (-Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)) * Mth.RAD_TO_DEG), -45.0f, 50.0f);
        // Approach moves at most maxTurn degrees per call toward that pitch.
        this.entityData.set(AIM, Mth.approach(this.aimPitch(), want, maxTurn));
    }

    private boolean hostileTo(LivingEntity other) {
        // Used as the filter for all three attacks: it skips itself, dead entities, spectators,
        // any other Baruja and allies.
        return other != this && other.isAlive() && !other.isSpectator()
                && !(other instanceof BarujaEntity) && !this.isAlliedTo(other);
    }

    /** Sweep the beam: hit every hostile near the swept segment, end at the terrain. */
    private void fireBeam(ServerLevel level, BarujaConfig cfg, int fire) {
        Vec3 mouth = this.mouth();
        Vec3 dir = this.beamDir();
        // The range never drops below 8 blocks, even if the config holds less.
        double range = Math.max(8.0, cfg.beamRange);
        // Only block collision shapes stop the beam; fluids and entities do not.
        BlockHitResult hit = level.clip(new ClipContext(mouth, mouth.add(dir.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        boolean landed = hit.getType() != HitResult.Type.MISS;
        Vec3 end = landed ? hit.getLocation() : mouth.add(dir.scale(range));
        double length = end.subtract(mouth).length();
        // At reach 1 the beam radius is 1.5 blocks.
        double radius = 0.6 + 0.9 * this.reach();
        // space-elemental damage credited to this entity
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.SPACE_ELEMENTAL, this);
        // The search box covers the segment and is inflated by radius + 1; the exact test follows.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(mouth, end).inflate(radius + 1.0), this::hostileTo)) {
            if (this.beamHits.contains(target.getUUID())) {
                continue;
            }
            Vec3 center = target.getBoundingBox().getCenter();
            // The target centre is projected onto the beam and clamped to the segment, so targets
            // past either end are measured from the mouth or the end point.
            double along = Mth.clamp(center.subtract(mouth).dot(dir), 0.0, length);
            // At reach 1, a target 2 blocks off the axis with width 0.6 is outside 1.5 + 0.3 = 1.8
            // and is skipped.
            if (center.distanceTo(mouth.add(dir.scale(along))) > radius + target.getBbWidth() * 0.5) {
                continue;
            }
            // The UUID is recorded before the hurt call, so a target whose damage was refused is
            // not tried again during this beam.
            this.beamHits.add(target.getUUID());
            // Clearing the hurt cooldown lets the hit land even right after other damage.
            target.invulnerableTime = 0;
            if (target.hurt(source, (float) cfg.beamDamage)) {
                // Knockback follows only damage that landed: 1.4 along the beam plus 0.35 up;
                // hurtMarked sends the new motion to the client.
                target.setDeltaMovement(target.getDeltaMovement().add(dir.scale(1.4)).add(0.0, 0.35, 0.0));
                target.hurtMarked = true;
            }
        }
        // An explosion needs a terrain hit, a positive config size and a fire index on the 12-tick
        // interval.
        if (landed && cfg.beamExplosion > 0.0 && fire % BEAM_BLAST_INTERVAL == 0) {
            // With MOB interaction, block damage from this explosion follows the mobGriefing rule.
            level.explode(this, end.x, end.y, end.z, (float) cfg.beamExplosion, Level.ExplosionInteraction.MOB);
        }
    }

    /** Flatten trees it walks through. */
    private void crushTrees(ServerLevel level) {
        // The box reaches 0.6 blocks past the body sideways and starts one block above the feet,
        // so the block layer at its feet is left alone.
        AABB box = this.getBoundingBox().inflate(0.6, 0.0, 0.6);
        int floor = Mth.floor(this.getY() + 1.0);
        int broken = 0;
        for (BlockPos pos : BlockPos.betweenClosed(
                Mth.floor(box.minX), floor, Mth.floor(box.minZ),
                Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ))) {
            BlockState state = level.getBlockState(pos);
            if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)) {
                // Broken blocks drop their items, with this entity as the breaker.
                level.destroyBlock(pos, true, this);
                // At most 64 blocks break per call, which runs every fifth tick.
                if (++broken >= 64) {
                    return;
                }
            }
        }
    }

    /** Mark a ground impact for the crater animation. */
    private void markImpact(ServerLevel level, Vec3 at, float size) {
        // Each impact overwrites the previous one, so only the newest is kept.
        this.entityData.set(IMPACT, (int) level.getGameTime());
        this.entityData.set(IMPACT_AT, new Vector3f((float) at.x, (float) at.y, (float) at.z));
        this.entityData.set(IMPACT_SIZE, size);
    }

    private void tailSmash(ServerLevel level, BarujaConfig cfg) {
        // The tail uses the yaw, which face() keeps equal to the body yaw.
        Vec3 fwd = Vec3.directionFromRotation(0.0f, this.getYRot());
        // On a 4-block-tall body the tail lands about 7.78 blocks ahead of the centre.
        Vec3 at = this.position().add(fwd.scale(TAIL_LAND_PX * PX * this.getBbHeight()));
        double radius = cfg.tailRadius * this.reach();
        this.markImpact(level, at, (float) radius);
        float damage = (float) cfg.tailDamage;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(radius, radius * 0.8, radius), this::hostileTo)) {
            Vec3 away = target.position().subtract(at);
            Vec3 flat = new Vec3(away.x, 0.0, away.z);
            // Distance is measured to the target's near edge rather than its centre.
            double dist = Math.max(0.0, flat.length() - target.getBbWidth() * 0.5);
            if (dist > radius) {
                continue;
            }
            // hard at center, still reaching the rim
            double falloff = 1.0 - 0.5 * dist / radius;
            target.invulnerableTime = 0;
            if (target.hurt(this.damageSources().mobAttack(this), damage)) {
                // A target right on the impact point has no outward direction, so it is pushed
                // along the facing.
                Vec3 push = flat.lengthSqr() < 1.0E-4 ? fwd : flat.normalize();
                target.setDeltaMovement(target.getDeltaMovement().add(push.scale(0.9 * falloff)).add(0.0, 0.8 * falloff, 0.0));
                target.hurtMarked = true;
            }
        }
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.0f, 0.5f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 2.0f, 0.4f);
    }

    private void stomp(ServerLevel level, BarujaConfig cfg) {
        Vec3 fwd = Vec3.directionFromRotation(0.0f, this.getYRot());
        // The stomp point only marks the crater and sets the push direction; which targets are hit
        // is decided by gapTo against the whole body.
        Vec3 at = this.position().add(fwd.scale(STOMP_PX * PX * this.getBbHeight()));
        double radius = cfg.stompRadius * this.reach();
        this.markImpact(level, at, (float) radius);
        float damage = (float) cfg.stompDamage;
        // The body is 172 model pixels long, about 9.56 blocks at height 4; half of it is added to
        // the search box so targets beside either end are found.
        double length = (FRONT_PX - BACK_PX) * PX * this.getBbHeight();
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(radius + length * 0.5, 1.5 * this.reach(), radius + length * 0.5), this::hostileTo)) {
            Vec3 away = target.position().subtract(at);
            Vec3 flat = new Vec3(away.x, 0.0, away.z);
            double dist = this.gapTo(target);
            if (dist > radius) {
                continue;
            }
            double falloff = 1.0 - 0.5 * dist / radius;
            target.invulnerableTime = 0;
            if (target.hurt(this.damageSources().mobAttack(this), damage)) {
                Vec3 push = flat.lengthSqr() < 1.0E-4 ? fwd : flat.normalize();
                // Same falloff as the tail, but the stomp pushes harder sideways (1.3) and less
                // upward (0.6).
                target.setDeltaMovement(target.getDeltaMovement().add(push.scale(1.3 * falloff)).add(0.0, 0.6 * falloff, 0.0));
                target.hurtMarked = true;
            }
        }
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.5f, 0.45f);
        this.playSound(SoundEvents.RAVAGER_STUNNED, 3.0f, 0.4f);
    }

    /** Gap from a target to the nearest point of the barrel, along the facing. */
    private double gapTo(LivingEntity target) {
        double h = this.getBbHeight();
        Vec3 fwd = Vec3.directionFromRotation(0.0f, this.yBodyRot);
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // The target is projected onto the forward axis and clamped between the back and front
        // extents, so the result is the distance to a line segment; on a 4-block-tall body it runs
        // from 4.67 blocks behind the centre to 4.89 ahead.
        double along = Mth.clamp(dx * fwd.x + dz * fwd.z, BACK_PX * PX * h, FRONT_PX * PX * h);
        double ox = dx - fwd.x * along;
        double oz = dz - fwd.z * along;
        // Half the body's bounding width and half the target's are subtracted and the result is
        // floored at 0, so touching or overlapping targets give 0.
        return Math.max(0.0, Math.sqrt(ox * ox + oz * oz) - this.getBbWidth() * 0.5 - target.getBbWidth() * 0.5);
    }

    /** Distance from where the tail tip lands to a target. */
    private double tailMiss(LivingEntity target) {
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // The ring ignores facing: a target 6 blocks away and 0.6 wide, against the 7.78-block
        // ring at height 4, gives 1.78 − 0.3 = 1.48; the value can go negative.
        return Math.abs(Math.sqrt(dx * dx + dz * dz) - TAIL_LAND_PX * PX * this.getBbHeight()) - target.getBbWidth() * 0.5;
    }

    // --- combat around the body ---------------------------------------

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // During emergence only damage tagged to bypass invulnerability gets through.
        if (this.emerging() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return true;
        }
        // Always immune to suffocation, falling, drowning and space-elemental damage credited to
        // itself, so its own beam cannot hurt it.
        return source.is(DamageTypes.IN_WALL)
                || source.is(DamageTypes.FALL)
                || source.is(DamageTypes.DROWN)
                || source.is(TensuraDamageTypes.SPACE_ELEMENTAL) && source.getEntity() == this
                || super.isInvulnerableTo(source);
    }

    @Override
    protected void tickDeath() {
        // The vanilla death timer is replaced: the body stays 40 ticks for the dissolve, then the
        // server broadcasts an entity event and removes it, and the isRemoved check keeps removal
        // to once.
        this.deathTime++;
        if (this.deathTime >= DEATH_TICKS && !this.level().isClientSide() && !this.isRemoved()) {
            this.level().broadcastEntityEvent(this, (byte) 60);
            this.remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Players leave the bar at death; remove() clears it again for removals that happen
        // without death.
        this.bossEvent.removeAllPlayers();
        if (this.level() instanceof ServerLevel level) {
            level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.WITHER_DEATH, SoundSource.HOSTILE, 3.0f, 0.5f);
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        super.remove(reason);
        this.bossEvent.removeAllPlayers();
    }

    // --- misc ----------------------------------------------------------

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    protected boolean canRide(Entity vehicle) {
        return false;
    }

    @Override
    public boolean isPushable() {
        // Other entities cannot push the body.
        return false;
    }

    @Nullable
    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.RAVAGER_AMBIENT;
    }

    @Nullable
    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.RAVAGER_HURT;
    }

    @Nullable
    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.RAVAGER_DEATH;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    @Override
    public float getVoicePitch() {
        // Voice pitch falls between 0.4 and 0.5.
        return 0.4f + this.random.nextFloat() * 0.1f;
    }

    @Override
    protected float getSoundVolume() {
        return 3.0f;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 200;
    }

    /**
     * Combat brain: picks a stomp, tail smash or beam by distance and cooldown,
     * otherwise walks toward the target.
     */
    private static final class CombatGoal extends Goal {
        private final BarujaEntity baruja;
        /**
         * Ticks left before the next path request.
         */
        private int repath;

        CombatGoal(BarujaEntity baruja) {
            this.baruja = baruja;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // True while emerging even without a target, so the goal keeps MOVE and LOOK and the
            // stroll goal cannot move the body.
            if (this.baruja.emerging()) {
                return true;
            }
            LivingEntity target = this.baruja.getTarget();
            return target != null && target.isAlive();
        }

        @Override
        public boolean canContinueToUse() {
            // Once an action has begun the goal stays active until it ends, even if the target
            // dies or is lost.
            return this.baruja.acting() || this.canUse();
        }

        @Override
        public void start() {
            // Zeroing it makes the first tick request a path at once.
            this.repath = 0;
        }

        @Override
        public void stop() {
            this.baruja.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Running every tick keeps the action choice and path timer in step with server ticks
            // rather than the goal selector's reduced rate.
            return true;
        }

        @Override
        public void tick() {
            if (this.baruja.acting()) {
                // Navigation is stopped again on each tick while an action plays out.
                this.baruja.getNavigation().stop();
                return;
            }
            LivingEntity target = this.baruja.getTarget();
            if (target == null || !target.isAlive()) {
                return;
            }
            this.baruja.getLookControl().setLookAt(target, 20.0f, 20.0f);
            BarujaConfig cfg = BarujaConfig.get();
            RandomSource random = this.baruja.getRandom();
            double size = this.baruja.reach();
            double gap = this.baruja.gapTo(target);
            boolean sees = this.baruja.getSensing().hasLineOfSight(target);

            // Punish encroachment: anything close to the barrel gets stomped.
            if (gap < 1.2 * size && this.baruja.stompCooldown <= 0 && this.baruja.onGround()) {
                this.baruja.begin(Action.STOMP);
                return;
            }
            // Tail for targets near where the tail tip lands.
            if (this.baruja.tailMiss(target) < cfg.tailRadius * size
                    && this.baruja.tailCooldown <= 0 && random.nextInt(3) == 0) {
                this.baruja.begin(Action.TAIL);
                return;
            }
            // The far beam: only on a visible target standing far away, rarely.
            if (gap > 3.0 * size && gap < cfg.beamRange * 0.9 && sees
                    && this.baruja.beamCooldown <= 0 && random.nextInt(10) == 0) {
                this.baruja.begin(Action.BEAM);
                // A 90° step covers the whole allowed pitch range, so the aim lands directly on
                // the target when the charge begins.
                this.baruja.aim(target, 90.0f);
                return;
            }
            // Otherwise close the distance.
            if (--this.repath <= 0) {
                this.repath = 5 + random.nextInt(8);
                if (!this.baruja.getNavigation().moveTo(target, 1.0)) {
                    this.repath += 10;
                }
            }
        }
    }
}
