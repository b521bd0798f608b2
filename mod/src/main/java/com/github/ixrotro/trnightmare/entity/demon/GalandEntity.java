/*
 * A boss monster whose server AI tick runs regeneration, cooldowns, concealment and witness
 * checks, the magicule burn of its enlarged Over form, and one timed action at a time. CombatGoal
 * walks toward the target and calls think, which starts an action through begin; each later tick,
 * perform advances that action by its age in ticks until it calls end. Synced fields carry the
 * action id, its start tick, aim, target point, landing tick and the Over and stone flags to
 * clients. Strikes share the struck set, so a target is hit once per action or per blast. A spent
 * Over leads to FLEE, then PETRIFIED, then idle.
 */
package com.github.ixrotro.trnightmare.entity.demon;

import com.github.ixrotro.trnightmare.config.mob.GalandConfig;
import com.github.ixrotro.trnightmare.entity.StagedBoss;
import com.github.ixrotro.trnightmare.event.SpawnLogHandler;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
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
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Galand, a demon boss. He fights with a set of timed actions (cleave, thrust, the Bassari fissure,
 * the Bunzaradan whirl, the Zanbarazan leap, the Truth declaration), rises into the critical `Over`
 * form at low health, and once its magicule burn runs out he flees and turns to stone for a while.
 * Every behaviour knob lives in GalandConfig.
 */
public class GalandEntity extends Monster implements StagedBoss {

    /** Boss stages, in order. */
    public static final List<String> STAGES = List.of("normal", "critical_over");

    /**
     * Action ids stored in the synced ACTION field and read back by action(). Zero means idle
     * (acting() tests for non-zero), and perform ends any id it does not know.
     */
    public static final int CLEAVE = 1;
    public static final int THRUST = 2;
    public static final int BASSARI = 3;
    public static final int BUNZARADAN = 4;
    public static final int ZANBARAZAN = 5;
    public static final int TRUTH = 6;
    public static final int CRITICAL_OVER = 7;
    public static final int FULL_SWING = 8;
    public static final int FLEE = 9;
    public static final int PETRIFIED = 10;

    /**
     * Action timings in ticks, counted from ACTION_START. Each *_TICKS value is when the action
     * ends, and the others are when a step fires. Cleave, for example, turns toward the target on
     * ticks 0 to 10, hits on tick 11 and ends on tick 22.
     */
    public static final int CLEAVE_TICKS = 22;
    public static final int CLEAVE_HIT = 11;
    public static final int THRUST_TICKS = 24;
    /**
     * The lunge fires on tick 8, and the blade hitbox runs on ticks 8 through 15 inclusive (8 +
     * 7). Perform damps the momentum on tick 16 and the thrust ends on tick 24.
     */
    public static final int THRUST_LUNGE = 8;
    public static final int THRUST_STAB = 7;
    /**
     * He turns toward the target until tick 20 and opens the fissure on tick 24. The action ends
     * on tick 46, or later if the sweep has not yet covered its full range.
     */
    public static final int BASSARI_TICKS = 46;
    public static final int BASSARI_STRIKE = 24;
    /**
     * The whirl runs on ticks 8 to 48 inclusive and hits every third tick, so 8, 11, …, 47 gives
     * 14 passes, with a sweep sound every sixth tick (7 sounds).
     */
    public static final int BUNZARADAN_TICKS = 56;
    public static final int BUNZARADAN_FROM = 8;
    public static final int BUNZARADAN_TO = 48;
    /**
     * Leap on tick 6, rise on ticks 7 to 21, hold at the apex on ticks 22 to 24, then drop.
     * Counted from the landing tick, the six stab points fall at 3, 6, …, 18, the shatter at 24
     * and the end at 34. SHATTER + 28 (tick 52 of the action) also caps how long the drop may
     * last.
     */
    public static final int ZANBARAZAN_LEAP = 6;
    public static final int ZANBARAZAN_DIVE = 22;
    public static final int ZANBARAZAN_INTERVAL = 3;
    public static final int ZANBARAZAN_SHATTER = 24;
    public static final int ZANBARAZAN_RECOVER = 34;
    /** How high above the landing site he rises before the dive. */
    public static final double ZANBARAZAN_APEX = 10.0;
    /** The six stab points around the landing site, (x, z) offsets scaled by his reach. */
    public static final double[][] ZANBARAZAN_STABS = {
            {2.4, 0.6}, {-1.8, 2.2}, {-2.6, -1.4}, {1.2, -2.8}, {3.4, -1.2}, {-0.4, 3.4},
    };
    /**
     * Truth declares on tick 14 and ends on 36. The Over rise awakens on 32 and ends on 60. The
     * full swing strikes on 30 and ends on 58. The flight lasts 24 ticks before petrification.
     */
    public static final int TRUTH_TICKS = 36;
    public static final int TRUTH_DECLARE = 14;
    public static final int OVER_TICKS = 60;
    public static final int OVER_AT = 32;
    public static final int FULL_TICKS = 58;
    public static final int FULL_AT = 30;
    public static final int FLEE_TICKS = 24;

    /** How much bigger the `Over` frame stands. */
    public static final float OVER_SCALE = 1.18F;

    /** How far his lines carry. */
    private static final double SPEAK_RADIUS = 64.0;
    /** Base ticks between the taunts of his `Over` form. */
    private static final int TAUNT_TICKS = 220;

    /**
     * Current action id, or 0 when idle.
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(GalandEntity.class, EntityDataSerializers.INT);
    /**
     * Game time, cast to int, at which the current action began. actionAge subtracts it from the
     * current game time.
     */
    private static final EntityDataAccessor<Integer> ACTION_START =
            SynchedEntityData.defineId(GalandEntity.class, EntityDataSerializers.INT);
    /**
     * Flipped by think before each cleave.
     */
    private static final EntityDataAccessor<Boolean> LEFT =
            SynchedEntityData.defineId(GalandEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Blade pitch in degrees, eased by aim() and clamped to −50…60.
     */
    private static final EntityDataAccessor<Float> AIM =
            SynchedEntityData.defineId(GalandEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Besides the name and damage scaling, a change here resizes the hitbox through
     * onSyncedDataUpdated.
     */
    private static final EntityDataAccessor<Boolean> OVER =
            SynchedEntityData.defineId(GalandEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Set while he stands petrified. The flag changes his name, blocks pushing, withholds
     * regeneration and scales the damage he takes.
     */
    private static final EntityDataAccessor<Boolean> STONE =
            SynchedEntityData.defineId(GalandEntity.class, EntityDataSerializers.BOOLEAN);
    /** Each action's own target point (where he is leaping, where the fissure ends). */
    private static final EntityDataAccessor<Vector3f> POINT =
            SynchedEntityData.defineId(GalandEntity.class, EntityDataSerializers.VECTOR3);
    /** The game tick Zanbarazan's greatsword struck the earth, the animation's anchor. */
    private static final EntityDataAccessor<Integer> LANDED =
            SynchedEntityData.defineId(GalandEntity.class, EntityDataSerializers.INT);

    /**
     * Players join the bar when they start tracking him and leave when they stop. Progress updates
     * every server AI tick. The name is set again whenever OVER, STONE or the custom name changes,
     * because getName depends on them.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(
            this.getDisplayName(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);

    /** Who an ongoing strike has already hit (cleared when the action begins, so one swing hits once). */
    private final Set<Integer> struck = new HashSet<>();
    /** Witnesses of a Truth declaration. */
    private final List<UUID> witnesses = new ArrayList<>();

    /**
     * Cooldowns in ticks. The cleave cooldown counts down every tick, the rest only while idle, so
     * the nonzero starting values hold off those attacks after spawning. addAdditionalSaveData
     * does not store them, so they start from these values again after a load.
     */
    private int cleaveCooldown;
    private int thrustCooldown = 60;
    private int bassariCooldown = 100;
    private int bunzaradanCooldown = 160;
    private int zanbarazanCooldown = 200;
    private int truthCooldown = 200;
    private int fullCooldown = 60;
    /** Ticks since last hurt (doubles regeneration once high). */
    private int calm;
    /** Until the next `Over`-form taunt. */
    private int tauntIn = TAUNT_TICKS;
    /** Cooldown on the concealment line. */
    private int concealLine;
    /**
     * Set on his first player target. It is saved, so a reload does not repeat the greeting.
     */
    private boolean greeted;
    /**
     * Latches once the Over form has been used or forced, so the health trigger in
     * customServerAiStep can fire only once.
     */
    private boolean usedOver;
    /**
     * Whether the current declaration caught a liar. If none was caught, the honest line is spoken
     * when the window closes.
     */
    private boolean liarFound;
    /**
     * Game time at which the witness window closes.
     */
    private long truthUntil;
    /**
     * Magicule held at awakening and the basis of the per-tick burn. At 0, burnMagic leaves the
     * magicule alone and only the duration cap ends the form.
     */
    private double overStart;
    /**
     * Ticks spent in the Over form. It is saved with overStart so the cap carries across a reload.
     */
    private int overAge;

    /** The fissure's moving sweep: where it starts, which way it heads, how far it has gone. */
    private Vec3 fissureFrom = Vec3.ZERO;
    /**
     * Unit direction of the sweep. It is set on the Bassari strike tick and fixed for the rest of
     * the action.
     */
    private Vec3 fissureDir = Vec3.ZERO;
    /**
     * Distance along the line already swept. Each tick handles only the span from here to the new
     * front.
     */
    private double fissureDone;
    /**
     * Full length of the fissure, at least 4 blocks.
     */
    private double fissureRange;

    /**
     * Spawns with his own type and level, then sets a fixed experience reward of 800.
     */
    public GalandEntity(EntityType<? extends GalandEntity> type, Level level) {
        super(type, level);
        this.xpReward = 800;
    }

    // ------------------------------------------------------------- attributes & spawning

    public static AttributeSupplier.Builder createAttributes() {
        // Default attribute values. finalizeSpawn replaces max health, attack damage and spiritual
        // health from the config, so these three matter only where finalizeSpawn is not run.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 12000.0)
                .add(Attributes.ATTACK_DAMAGE, 320.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.5)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.95)
                .add(Attributes.ARMOR, 20.0)
                .add(Attributes.ARMOR_TOUGHNESS, 12.0)
                .add(Attributes.STEP_HEIGHT, 1.5)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 16000.0)
                .add(TensuraAttributes.MAX_MAGICULE, 400000.0)
                .add(TensuraAttributes.MAX_AURA, 600000.0);
    }

    /** Natural spawns check the config switch, chance roll and spacing for Hell, the Nether or the mountains. */
    public static boolean checkGalandSpawnRules(EntityType<GalandEntity> type, ServerLevelAccessor level,
                                                MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Only natural and chunk-generation spawns pass through these config gates. Every other
        // reason goes straight to the shared demon rules below.
        if (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION) {
            GalandConfig cfg = GalandConfig.get();
            // Hell is tested before the Nether, so whenever inHell reports true the Hell settings
            // apply. A level that is neither uses the mountain settings.
            boolean hell = RedDemonEntity.inHell(level);
            boolean nether = level.getLevel().dimension().equals(Level.NETHER);
            // One config switch per region. For example, a Nether spawn outside Hell with
            // naturalSpawn off is rejected with the "Nether spawning is off" reason.
            if (hell ? !cfg.hellSpawn : nether ? !cfg.naturalSpawn : !cfg.mountainSpawn) {
                SpawnLogHandler.reason(type, level, (hell ? "Hell" : nether ? "Nether" : "mountain")
                        + " spawning is off in the config");
                return false;
            }
            double chance = hell ? cfg.hellSpawnChance : nether ? cfg.spawnChance : cfg.mountainSpawnChance;
            // nextDouble returns a value in [0, 1), so a chance of 0 always fails and 1 always
            // passes. A chance of 0.05 lets about one attempt in twenty through.
            if (random.nextDouble() >= chance) {
                SpawnLogHandler.reason(type, level, "lost the " + RedDemonEntity.percent(chance) + " spawn chance roll");
                return false;
            }
            // A spacing of 0 or less skips this check. Otherwise the test box is a cube inflated
            // by the spacing, so the distance is measured per axis rather than as a radius.
            if (cfg.spawnSpacing > 0 && !level.getEntitiesOfClass(GalandEntity.class,
                    new AABB(pos).inflate(cfg.spawnSpacing)).isEmpty()) {
                SpawnLogHandler.reason(type, level, "another Galand within " + cfg.spawnSpacing + " blocks");
                return false;
            }
        }
        // Attempts that pass every gate, and all non-natural reasons, still have to satisfy the
        // shared demon base rules.
        return RedDemonEntity.demonBaseRules(type, level, reason, pos, random);
    }

    @Override
    public boolean checkSpawnRules(@NotNull LevelAccessor level, @NotNull MobSpawnType reason) {
        // Always true, so the mob-level check never vetoes a spawn. All rejection logic lives in
        // checkGalandSpawnRules.
        return true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Starts idle, with LANDED 0 meaning "not landed", which landAge reports as −1.
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        builder.define(LEFT, false);
        builder.define(AIM, 0.0F);
        builder.define(OVER, false);
        builder.define(STONE, false);
        builder.define(POINT, new Vector3f());
        builder.define(LANDED, 0);
    }

    @Override
    protected void registerGoals() {
        // CombatGoal claims the MOVE and LOOK flags at priority 1. The stroll and look goals at 5
        // to 7 therefore run only while it is inactive, meaning no live target and no action
        // running.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new CombatGoal(this));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Retaliation comes first. Otherwise he picks the nearest player, and the true flag
        // requires line of sight to pick one.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public SpawnGroupData finalizeSpawn(@NotNull ServerLevelAccessor level, @NotNull DifficultyInstance difficulty,
                                        @NotNull MobSpawnType reason, @Nullable SpawnGroupData data) {
        // Config values are clamped so health stays at least 1 and damage stays non-negative.
        // setHealth runs after max health is raised, so he spawns at full health.
        GalandConfig cfg = GalandConfig.get();
        setBase(Attributes.MAX_HEALTH, Math.max(1.0, cfg.health));
        setBase(Attributes.ATTACK_DAMAGE, Math.max(0.0, cfg.cleaveDamage));
        setBase(TensuraAttributes.MAX_SPIRITUAL_HEALTH, Math.max(1.0, cfg.spiritualHealth));
        setHealth(getMaxHealth());
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    /**
     * Silently skips an attribute that this entity does not carry.
     */
    private void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    // ------------------------------------------------------------- synched state accessors

    public int action() { return this.entityData.get(ACTION); }
    /**
     * Goals, damage, taunts and cooldown ticking all branch on this.
     */
    public boolean acting() { return action() != 0; }
    /** Ticks since the current action began, partial-tick smoothed. */
    public float actionAge(float partial) {
        // Works as long game time minus the int start tick. For example, an action started at 1000
        // gives 11.5 at game time 1011 with partial 0.5. The server casts actionAge(0) to int to
        // get perform's tick.
        return this.level().getGameTime() - this.entityData.get(ACTION_START) + partial;
    }
    /** Which arm the current cleave swings (flips every cleave so the swings alternate). */
    public boolean leftSwing() { return this.entityData.get(LEFT); }
    /** The blade's tilt for the current thrust, so the animation aims where it strikes. */
    public float aimPitch() { return this.entityData.get(AIM); }
    /** True once he has risen into the critical `Over` form. */
    public boolean over() { return this.entityData.get(OVER); }

    /**
     * Index 0 is the normal form and index 1 the Over form, matching bossStage.
     */
    @Override
    public List<String> bossStages() {
        return STAGES;
    }

    @Override
    public int bossStage() {
        // The stage follows the synced OVER flag alone.
        return over() ? 1 : 0;
    }

    @Override
    public void enterBossStage(int stage) {
        // Ignores stage 0, an Over form already active, and the client side.
        if (stage < 1 || over() || !(level() instanceof ServerLevel level)) return;
        this.usedOver = true; // forced from outside, so his own health trigger stays spent
        // Caps health at the Over threshold without raising it. For example, with 12000 max health
        // and overHealth 0.3, health drops to 3600 if it was higher. He then awakens at once,
        // skipping the CRITICAL_OVER rise.
        this.setHealth((float) Math.min(this.getHealth(), this.getMaxHealth() * GalandConfig.get().overHealth));
        awaken(level);
    }

    /** True while he stands petrified after his `Over` form runs out. */
    public boolean stone() { return this.entityData.get(STONE); }

    /** The current action's target point (Zanbarazan's landing site, Bassari's fissure end). */
    public Vec3 point() {
        // The synced value is float, so the returned point carries float precision.
        Vector3f v = this.entityData.get(POINT);
        return new Vec3(v.x(), v.y(), v.z());
    }

    /** Ticks since Zanbarazan's greatsword struck the earth, or -1 before the plant. */
    public float landAge(float partial) {
        // end() resets LANDED to 0, so between leaps this returns −1.
        int at = this.entityData.get(LANDED);
        return at <= 0 ? -1.0F : this.level().getGameTime() - at + partial;
    }

    @Override
    public @NotNull EntityDimensions getDefaultDimensions(@NotNull Pose pose) {
        EntityDimensions base = super.getDefaultDimensions(pose);
        // In the Over form every dimension is scaled by 1.18.
        return over() ? base.scale(OVER_SCALE) : base;
    }

    @Override
    public void onSyncedDataUpdated(@NotNull EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Runs on both sides when OVER changes, so the bounding box follows the form.
        if (OVER.equals(key)) this.refreshDimensions();
    }

    @Override
    public @NotNull Component getName() {
        // A custom name always wins. Stone is checked before Over, so the stone name shows even if
        // both flags were set.
        if (!this.hasCustomName()) {
            if (stone()) return Component.translatable("entity.trnightmare.galand.stone");
            if (over()) return Component.translatable("entity.trnightmare.galand.over");
        }
        return super.getName();
    }

    /**
     * Every action starts here. It records the start tick, clears the struck set so the new action
     * can hit everyone again, and stops pathing so the action alone controls movement.
     */
    private void begin(int action) {
        this.entityData.set(ACTION, action);
        this.entityData.set(ACTION_START, (int) this.level().getGameTime());
        this.struck.clear();
        this.getNavigation().stop();
    }

    /**
     * Returns to idle. Clearing LANDED and restoring gravity matters after a Zanbarazan that was
     * cut short.
     */
    private void end() {
        this.entityData.set(ACTION, 0);
        this.entityData.set(LANDED, 0);
        this.setNoGravity(false);
    }

    /** The horizontal direction his body faces. */
    public Vec3 forward() {
        // Pitch 0 gives a horizontal unit vector from the body yaw, which is the direction cleave,
        // thrust and Bassari use.
        return Vec3.directionFromRotation(0.0F, this.yBodyRot);
    }

    /** Horizontal unit vector from him to a target. */
    private Vec3 flatTo(@Nullable LivingEntity target) {
        // Falls back to forward() when there is no target, or when the target is within 0.01
        // blocks horizontally, where normalising would be unstable.
        if (target == null) return forward();
        Vec3 to = new Vec3(target.getX() - this.getX(), 0, target.getZ() - this.getZ());
        return to.lengthSqr() < 1.0E-4 ? forward() : to.normalize();
    }

    /** Damage multiplier in the `Over` form. */
    private double mult() {
        // Applied to every strike through its damage, and divided back out in fullSwing.
        return over() ? GalandConfig.get().overDamageMultiplier : 1.0;
    }

    /** Reach multiplier in the `Over` form. */
    private double reach() {
        // Scales thrust radius, whirl radius, fissure length and Zanbarazan spreads.
        return over() ? GalandConfig.get().overRangeMultiplier : 1.0;
    }

    /** Scales a cooldown by the `Over` cooldown multiplier. */
    private int cooldown(int ticks) {
        // Truncates. For example, 200 ticks with a multiplier of 0.5 gives 100. think does not
        // pass the full-swing or Truth cooldowns through this.
        return over() ? (int) (ticks * GalandConfig.get().overCooldownMultiplier) : ticks;
    }

    // ------------------------------------------------------------- boss bar & identity

    @Override
    public void startSeenByPlayer(@NotNull ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Players are added to the bar when they start seeing him and removed in stopSeenByPlayer.
        this.bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(@NotNull ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossEvent.removePlayer(player);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // The bar keeps its own copy of the name, so a rename must be pushed to it.
        this.bossEvent.setName(this.getDisplayName());
    }

    /** Speaks one of his lines to everyone near, in his crimson name-tag tone. */
    private void say(String key) {
        // Server only. The line goes to every player in the level within 64 blocks, compared as
        // squared distance (4096).
        if (!(level() instanceof ServerLevel level)) return;
        boolean feral = over();
        // The bold dark-red style is set on the "<Name> " part. The spoken text is appended to
        // that same component, so it inherits the bold with its own colour, dark red in the Over
        // form and red otherwise.
        Component line = Component.literal("<").append(this.getDisplayName()).append("> ")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD)
                .append(Component.translatable(key).withStyle(feral ? ChatFormatting.DARK_RED : ChatFormatting.RED));
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(this) <= SPEAK_RADIUS * SPEAK_RADIUS) {
                player.sendSystemMessage(line);
            }
        }
    }

    private void sound(SoundEvent sound, float volume, float pitch) {
        // Passing a null player makes the sound reach every nearby client, including any player.
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    /** A valid, living target for his rage. */
    private boolean hostileTo(Entity other) {
        // The predicate for every area query. It rejects non-living entities, himself, the dead,
        // spectators and allies.
        if (!(other instanceof LivingEntity living) || other == this || !living.isAlive()
                || living.isSpectator() || this.isAlliedTo(living)) {
            return false;
        }
        // Creative-mode players are never hit or judged.
        return !(living instanceof Player player && (player.getAbilities().instabuild || player.isSpectator()));
    }

    /** Smoothly turns to face a target. */
    private void face(@Nullable LivingEntity target, float maxTurn) {
        // Returns without turning when the target is missing or stands almost on top of him.
        if (target == null) return;
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        if (dx * dx + dz * dz < 1.0E-4) return;
        // atan2 gives the mathematical angle, and subtracting 90 converts it to Minecraft yaw. A
        // target due +z gives atan2(1, 0) = 90°, minus 90 = 0 yaw, which faces +z.
        turnTo((float) (Mth.atan2(dz, dx) * (180F / (float) Math.PI)) - 90.0F, maxTurn);
    }

    private void turnTo(float want, float maxTurn) {
        // approachDegrees limits the turn to maxTurn degrees per tick. Body and head are set with
        // it so forward() and the model agree.
        float yaw = Mth.approachDegrees(this.getYRot(), want, maxTurn);
        this.setYRot(yaw);
        this.setYBodyRot(yaw);
        this.setYHeadRot(yaw);
    }

    /** Tilts his blade pitch toward a target's height. */
    private void aim(@Nullable LivingEntity target, float maxTurn) {
        if (target == null) return;
        // Aims from his eyes to the centre of the target's box.
        Vec3 to = target.getBoundingBox().getCenter().subtract(this.getEyePosition());
        // Negated because Minecraft pitch is negative when looking up. A target 3 blocks up and 3
        // across gives atan2(3, 3) = 45°, so −45.
        float want = Mth.clamp((float) (-Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)) * (180F / (float) Math.PI)), -50.0F, 60.0F);
        this.entityData.set(AIM, Mth.approach(aimPitch(), want, maxTurn));
    }

    /** Horizontal surface gap to a target. */
    private double gapTo(LivingEntity target) {
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // Gap between the two boxes' edges. Centres 5 apart with widths 2 and 0.6 give 5 − 1.3 =
        // 3.7, and overlap clamps to 0.
        return Math.max(0.0, Math.sqrt(dx * dx + dz * dz) - (this.getBbWidth() + target.getBbWidth()) * 0.5);
    }

    // ------------------------------------------------------------- damage & AI

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        // The invulnerability check below runs before any scaling, so the Over rise ignores every
        // hit except those that bypass invulnerability.
        GalandConfig cfg = GalandConfig.get();
        // untouchable while rising into the Over form
        if (action() == CRITICAL_OVER && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        // Stone scaling takes priority. exhaust clears OVER before petrification begins, so in
        // practice only one multiplier applies. For example, 100 damage with petrifiedDamageTaken
        // 2 becomes 200.
        if (stone()) amount *= (float) cfg.petrifiedDamageTaken;
        else if (over()) amount *= (float) cfg.overDamageTaken;
        boolean hurt = super.hurt(source, amount);
        // calm resets only when the hit actually landed, so blocked or ignored damage does not
        // interrupt the doubled regeneration.
        if (hurt) this.calm = 0;
        return hurt;
    }

    @Override
    public boolean isInvulnerableTo(@NotNull DamageSource source) {
        // Ignores suffocation in walls, falls, and any damage whose source entity is himself.
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL) || source.getEntity() == this) return true;
        return super.isInvulnerableTo(source);
    }

    /** He fears nothing: Fear and Petrification slide off him. */
    @Override
    public boolean canBeAffected(@NotNull MobEffectInstance effect) {
        // Effects are matched by holder against the Tensura registry references.
        Holder<MobEffect> holder = effect.getEffect();
        if (holder.equals(TensuraMobEffects.getReference(TensuraMobEffects.PETRIFICATION))
                || holder.equals(TensuraMobEffects.getReference(TensuraMobEffects.FEAR))) {
            return false;
        }
        return super.canBeAffected(effect);
    }

    /** Takes no fall damage. */
    @Override
    public boolean causeFallDamage(float distance, float multiplier, @NotNull DamageSource source) {
        return false;
    }

    @Override
    public boolean isPushable() {
        // A petrified body cannot be pushed by entities.
        return !stone() && super.isPushable();
    }

    @Override
    protected void customServerAiStep() {
        // Runs the vanilla AI step first, then does the server-only boss work.
        super.customServerAiStep();
        if (!(level() instanceof ServerLevel level)) return;
        GalandConfig cfg = GalandConfig.get();

        // Health fraction, clamped to 0…1 for the bar.
        bossEvent.setProgress(Mth.clamp(this.getHealth() / this.getMaxHealth(), 0.0F, 1.0F));
        // Ticks since the last landed hit. hurt resets it.
        this.calm++;

        // regeneration, doubled once unhurt for a few seconds (and withheld while turned to stone)
        if (this.tickCount % 20 == 0 && this.getHealth() < this.getMaxHealth() && !stone()) {
            // Heals once a second. With regenPerSecond 20, he heals 20, or 40 once 100 unhurt
            // ticks (5 s) have passed.
            heal((float) (cfg.regenPerSecond * (this.calm > 100 ? 2.0 : 1.0)));
        }

        // These two count down even during actions. The cooldowns below count only while idle, so
        // time spent acting does not shorten them.
        if (this.cleaveCooldown > 0) this.cleaveCooldown--;
        if (this.concealLine > 0) this.concealLine--;
        if (!acting()) {
            if (this.thrustCooldown > 0) this.thrustCooldown--;
            if (this.bassariCooldown > 0) this.bassariCooldown--;
            if (this.bunzaradanCooldown > 0) this.bunzaradanCooldown--;
            if (this.zanbarazanCooldown > 0) this.zanbarazanCooldown--;
            if (this.truthCooldown > 0) this.truthCooldown--;
            if (this.fullCooldown > 0) this.fullCooldown--;
        }

        // his first time targeting a player
        if (!this.greeted && this.getTarget() instanceof Player) {
            // Set before speaking, so the greeting happens once per entity.
            this.greeted = true;
            say("trnightmare.galand.greet");
        }

        // Truth checks run every tick, whatever action is in progress.
        judge(level, cfg);

        if (over()) {
            // burnMagic may call exhaust, which switches to FLEE before the action step below runs
            // this same tick.
            burnMagic(cfg);
            // The countdown keeps running during actions, but the taunt waits until he is idle.
            // The next one comes after 220 to 299 ticks, picking one of four lines.
            if (--this.tauntIn <= 0 && !acting()) {
                this.tauntIn = TAUNT_TICKS + this.getRandom().nextInt(80);
                say("trnightmare.galand.over.taunt." + (1 + this.getRandom().nextInt(4)));
            }
        }

        if (acting()) {
            // A running action always takes priority over the Over trigger.
            perform(level, cfg, action(), (int) actionAge(0.0F), this.getTarget());
        } else if (!this.usedOver && !over() && this.getHealth() <= this.getMaxHealth() * cfg.overHealth) {
            // Fires once, and only outside the Over form. With 12000 max health and overHealth
            // 0.25 it triggers at or below 3000. During the rise acting() is true, and exhaust
            // later latches usedOver, so it cannot fire again.
            begin(CRITICAL_OVER);
        }
    }

    /**
     * Truth: every second, hostile invisible or concealed entities within the truth radius are
     * petrified; while a declaration is open, witnesses who move beyond the flee radius are liars
     * and get petrified too.
     */
    private void judge(ServerLevel level, GalandConfig cfg) {
        // Nothing is checked while petrified, and the witness list is frozen until he recovers.
        if (stone()) return; // the stone feels nothing

        // Once a second. The box is inflated by the radius, and the exact distance test below
        // trims its corners.
        if (this.tickCount % 20 == 0) {
            boolean caught = false;
            Holder<MobEffect> conceal =
                    TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT);
            for (Entity e : level.getEntities(this, this.getBoundingBox().inflate(cfg.truthRadius), this::hostileTo)) {
                LivingEntity target = (LivingEntity) e;
                if ((target.hasEffect(MobEffects.INVISIBILITY) || target.hasEffect(conceal))
                        && this.distanceTo(target) <= cfg.truthRadius) {
                    petrify(target, cfg);
                    caught = true;
                }
            }
            // The concealment line has a 200-tick cooldown that counts down every tick, so
            // repeated catches do not spam chat.
            if (caught && this.concealLine <= 0) {
                this.concealLine = 200;
                say("trnightmare.galand.truth.conceal");
            }
        }

        // witnessed Truth: anyone who flees his presence after the call is a liar
        if (!this.witnesses.isEmpty() && this.tickCount % 5 == 0) {
            // When the window closes, he gives the honest line only if nobody fled. Clearing the
            // list ends the checks until the next declaration.
            if (level.getGameTime() >= this.truthUntil) {
                if (!this.liarFound) say("trnightmare.galand.truth.honest");
                this.witnesses.clear();
                return;
            }
            // Iterates backwards so remove(i) does not skip the next witness.
            for (int i = this.witnesses.size() - 1; i >= 0; i--) {
                Entity e = level.getEntity(this.witnesses.get(i));
                // Witnesses that this level no longer finds by UUID, or that have died, drop out
                // without penalty.
                if (!(e instanceof Player player) || !player.isAlive()) {
                    this.witnesses.remove(i);
                    continue;
                }
                // Beyond the flee radius counts as lying. The witness is removed first, so each is
                // petrified and called out only once.
                if (player.distanceTo(this) > cfg.truthFleeRadius) {
                    this.witnesses.remove(i);
                    this.liarFound = true;
                    petrify(player, cfg);
                    say("trnightmare.galand.truth.liar");
                }
            }
        }
    }

    /**
     * Leaves an existing petrification untouched.
     */
    private void petrify(LivingEntity target, GalandConfig cfg) {
        Holder<MobEffect> stone = TensuraMobEffects.getReference(TensuraMobEffects.PETRIFICATION);
        if (target.hasEffect(stone)) return;
        // Duration is at least 1 tick and amplifier at least 0. The flags are not ambient, show
        // particles and show the icon. He is passed as the source entity.
        target.addEffect(new MobEffectInstance(stone,
                Math.max(1, cfg.truthPetrifyTicks), Math.max(0, cfg.truthPetrifyLevel), false, true, true), this);
        this.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.STONE_PLACE, SoundSource.HOSTILE, 1.5F, 0.6F);
    }

    /** The `Over` cost: drains the magicule he had on awakening evenly over the configured duration. */
    private void burnMagic(GalandConfig cfg) {
        // Counts every tick of the Over form, with or without a burn.
        this.overAge++;
        IExistence existence = TensuraStorages.getExistenceFrom(this);
        double left = existence.getMagicule();
        if (this.overStart > 0) {
            // The per-tick drain is a fixed slice of the starting magicule. For example, 400000
            // over 1200 ticks is about 333.3 per tick, which empties him in 1200 ticks unless
            // something else changes his magicule.
            left = Math.max(0.0, left - this.overStart / Math.max(1, cfg.overDurationTicks));
            existence.setMagicule(left);
            if (this.overAge % 10 == 0) existence.markDirty(); // bars see the burn (no per-tick sync)
        }
        // the form ends once the magicule runs dry or it outlasts its duration by a quarter
        if ((this.overStart > 0 && left <= 0) || this.overAge >= Math.max(1, cfg.overDurationTicks) * 1.25) {
            // Forces a final sync, so clients see the empty value even between the every-10-tick
            // updates.
            existence.markDirty();
            exhaust();
        }
    }

    /** Magic spent: the `Over` comes off, and he retreats before turning to stone. */
    private void exhaust() {
        // Clearing OVER shrinks the frame through the synced-data hook. usedOver latches so the
        // health trigger cannot restart the form. The running action is ended before FLEE begins.
        this.entityData.set(OVER, false);
        this.bossEvent.setName(this.getDisplayName());
        this.usedOver = true;
        end();
        begin(FLEE);
        say("trnightmare.galand.flee");
    }

    // ------------------------------------------------------------- the action loop

    /** The per-tick attack choice; returns true when an action was started. */
    private boolean think(LivingEntity target, double gap, boolean sees) {
        // Picks one action per call, trying them in priority order: full swing, cleave, whirl,
        // thrust, fissure, leap, Truth. The first match sets its cooldown, begins and returns
        // true. The random rolls are per-tick odds, since CombatGoal calls this every idle tick.
        GalandConfig cfg = GalandConfig.get();
        RandomSource random = this.getRandom();
        boolean over = over();
        // Below 60% health the whirl's odds rise from 1 in 14 to 1 in 6 per tick.
        boolean hurt = this.getHealth() < this.getMaxHealth() * 0.6F;
        double reach = reach();

        // The full swing happens only in the Over form, within 70% of its radius, with 1 in 6
        // odds.
        if (over && gap < cfg.fullSwingRadius * 0.7 && this.fullCooldown <= 0 && random.nextInt(6) == 0) {
            this.fullCooldown = cfg.fullSwingCooldown;
            begin(FULL_SWING);
            return true;
        }
        // The cleave has no roll. It fires whenever the target is in reach, not above his height
        // and the cooldown is ready.
        if (gap < cfg.cleaveReach * (over ? 1.2 : 1.0) && target.getY() - this.getY() < this.getBbHeight()
                && this.cleaveCooldown <= 0) {
            this.entityData.set(LEFT, !leftSwing());
            // The cleave cooldown also counts down during actions, so it is held to at least
            // CLEAVE_TICKS. For example, a config of 10 scaled by 0.5 gives 5, which is raised to
            // 22.
            this.cleaveCooldown = Math.max(CLEAVE_TICKS, cooldown(cfg.cleaveCooldown));
            begin(CLEAVE);
            return true;
        }
        // The whirl works within 6 blocks scaled by reach, and needs no line of sight.
        if (gap < 6.0 * reach && this.bunzaradanCooldown <= 0 && random.nextInt(hurt ? 6 : 14) == 0) {
            this.bunzaradanCooldown = cooldown(cfg.bunzaradanCooldown);
            begin(BUNZARADAN);
            say("trnightmare.galand.bunzaradan");
            return true;
        }
        // The thrust needs sight and a gap between 3 and 9 × reach blocks.
        if (sees && gap > 3.0 && gap < 9.0 * reach && this.thrustCooldown <= 0 && random.nextInt(8) == 0) {
            this.thrustCooldown = cooldown(cfg.thrustCooldown);
            begin(THRUST);
            return true;
        }
        // The fissure starts only within 85% of its range, so it reaches the target's current
        // spot.
        if (sees && gap > 3.0 && gap < cfg.bassariRange * reach * 0.85
                && this.bassariCooldown <= 0 && random.nextInt(10) == 0) {
            this.bassariCooldown = cooldown(cfg.bassariCooldown);
            begin(BASSARI);
            say("trnightmare.galand.bassari");
            return true;
        }
        // The leap window of 5 to 26 blocks is fixed and not scaled by reach.
        if (sees && gap > 5.0 && gap < 26.0 && this.zanbarazanCooldown <= 0 && random.nextInt(14) == 0) {
            this.zanbarazanCooldown = cooldown(cfg.zanbarazanCooldown);
            begin(ZANBARAZAN);
            say("trnightmare.galand.zanbarazan");
            return true;
        }
        // Truth is used only in the normal form, only against players, only when no declaration is
        // still open, and its cooldown is never scaled.
        if (!over && target instanceof Player && this.witnesses.isEmpty()
                && this.truthCooldown <= 0 && random.nextInt(40) == 0) {
            this.truthCooldown = cfg.truthCooldown;
            begin(TRUTH);
            return true;
        }
        return false;
    }

    /** One tick of the current action, at tick {@code t} since it began. */
    private void perform(ServerLevel level, GalandConfig cfg, int action, int t, @Nullable LivingEntity target) {
        // t is the whole number of ticks since begin. Each case fires its steps on exact ticks and
        // calls end or begin when done.
        switch (action) {
            case CLEAVE -> {
                // Turns toward the target only until the hit tick, so the swing keeps its
                // committed direction.
                if (t < CLEAVE_HIT) face(target, 25.0F);
                if (t == 3) sound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.4F, 0.5F);
                if (t == CLEAVE_HIT) cleave(cfg);
                if (t >= CLEAVE_TICKS) end();
            }
            case THRUST -> {
                if (t < THRUST_LUNGE) {
                    face(target, 15.0F);
                    aim(target, 6.0F);
                }
                if (t == THRUST_LUNGE) {
                    Vec3 dir = flatTo(target);
                    // Replaces his velocity with a horizontal dash toward the target, scaled by
                    // the Over speed multiplier, plus a slight lift. hasImpulse makes the new
                    // velocity take effect.
                    setDeltaMovement(dir.scale(cfg.thrustSpeed * (over() ? GalandConfig.get().overSpeedMultiplier : 1.0)).add(0, 0.05, 0));
                    this.hasImpulse = true;
                    sound(SoundEvents.TRIDENT_THROW.value(), 2.0F, 0.5F);
                }
                // The blade hitbox is active on ticks 8 to 15. The struck set keeps each entity to
                // one hit per thrust.
                if (t >= THRUST_LUNGE && t <= THRUST_LUNGE + THRUST_STAB) thrust(cfg);
                // On tick 16 his horizontal momentum is cut to 20%.
                if (t == THRUST_LUNGE + 8) setDeltaMovement(getDeltaMovement().multiply(0.2, 1.0, 0.2));
                if (t >= THRUST_TICKS) end();
            }
            case BASSARI -> {
                // Stops turning 3 ticks before the strike, fixing the fissure's direction.
                if (t < BASSARI_STRIKE - 3) face(target, 6.0F);
                if (t == 2) sound(SoundEvents.ANVIL_PLACE, 1.4F, 0.5F);
                if (t == BASSARI_STRIKE) {
                    Vec3 dir = forward();
                    // The fissure line starts 1.5 blocks beyond his front edge and runs for at
                    // least 4 blocks. POINT receives the far end.
                    this.fissureRange = Math.max(4.0, cfg.bassariRange * reach());
                    this.fissureDir = new Vec3(dir.x, 0, dir.z).normalize();
                    this.fissureFrom = this.position().add(this.fissureDir.scale(this.getBbWidth() * 0.5 + 1.5));
                    this.fissureDone = 0.0;
                    Vec3 end = this.fissureFrom.add(this.fissureDir.scale(this.fissureRange));
                    this.entityData.set(POINT, new Vector3f((float) end.x, (float) end.y, (float) end.z));
                    sound(SoundEvents.GENERIC_EXPLODE.value(), 3.0F, 0.5F);
                    sound(SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, 2.0F, 0.5F);
                }
                if (t >= BASSARI_STRIKE && this.fissureDone < this.fissureRange) {
                    // The front advances by bassariSpeed (at least 0.5) per tick. With speed 1.5
                    // and range 24 it reaches 1.5 on tick 24 and the full 24 on tick 39, and each
                    // tick processes only the span between the old and new fronts.
                    double front = Math.min(this.fissureRange, (t - BASSARI_STRIKE + 1) * Math.max(0.5, cfg.bassariSpeed));
                    fissure(level, cfg, this.fissureDone, front);
                    this.fissureDone = front;
                }
                // Ends on tick 46 or later, but only after the sweep is complete, so a slow
                // fissure keeps the action running longer.
                if (t >= BASSARI_TICKS && this.fissureDone >= this.fissureRange) end();
            }
            case BUNZARADAN -> {
                if (t >= BUNZARADAN_FROM && t <= BUNZARADAN_TO) {
                    Vec3 dir = flatTo(target);
                    // Each tick his horizontal velocity is set toward the target at 0.22 blocks
                    // per tick, or that times the Over multiplier, while his vertical motion is
                    // kept.
                    double speed = 0.22 * (over() ? cfg.overSpeedMultiplier : 1.0);
                    setDeltaMovement(dir.x * speed, getDeltaMovement().y, dir.z * speed);
                    // The whirl does not use the struck set, so each pass can hit the same target
                    // again.
                    if ((t - BUNZARADAN_FROM) % 3 == 0) whirl(cfg);
                    if ((t - BUNZARADAN_FROM) % 6 == 0) {
                        sound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.6F, 0.6F + this.getRandom().nextFloat() * 0.3F);
                    }
                }
                if (t >= BUNZARADAN_TICKS) end();
            }
            case ZANBARAZAN -> zanbarazan(level, cfg, t, target);
            case TRUTH -> {
                // Keeps facing the target for the whole declaration.
                face(target, 20.0F);
                if (t == TRUTH_DECLARE) declare(level, cfg);
                if (t >= TRUTH_TICKS) end();
            }
            case CRITICAL_OVER -> {
                if (t == 1) {
                    sound(SoundEvents.WARDEN_ROAR, 3.0F, 0.6F);
                    say("trnightmare.galand.over.call");
                }
                // If enterBossStage already awakened him, tick 32 does nothing.
                if (t == OVER_AT && !over()) awaken(level);
                if (t >= OVER_TICKS) end();
            }
            case FULL_SWING -> {
                // Turning stops 2 ticks before the swing lands.
                if (t < FULL_AT - 2) face(target, 10.0F);
                if (t == 2) {
                    sound(SoundEvents.WARDEN_SONIC_CHARGE, 3.0F, 0.5F);
                    say("trnightmare.galand.over.full");
                }
                if (t == FULL_AT) fullSwing(level, cfg);
                if (t >= FULL_TICKS) end();
            }
            case FLEE -> {
                // Runs straight away from the target, or along his facing if there is none, at 0.3
                // blocks per tick, using the same yaw conversion as face.
                Vec3 away = target != null ? flatTo(target).scale(-1) : forward();
                turnTo((float) (Mth.atan2(away.z, away.x) * (180F / (float) Math.PI)) - 90.0F, 20.0F);
                setDeltaMovement(away.x * 0.3, getDeltaMovement().y, away.z * 0.3);
                if (t >= FLEE_TICKS) {
                    // begin restarts the action clock, so the petrification time counts from this
                    // tick.
                    begin(PETRIFIED);
                    this.entityData.set(STONE, true);
                    this.bossEvent.setName(this.getDisplayName());
                    say("trnightmare.galand.stone");
                    sound(SoundEvents.STONE_BREAK, 3.0F, 0.4F);
                    sound(SoundEvents.ANVIL_LAND, 1.5F, 0.4F);
                }
            }
            case PETRIFIED -> {
                // Pins him horizontally while gravity still acts.
                setDeltaMovement(0, getDeltaMovement().y, 0);
                // He stays stone for at least 20 ticks. Afterwards end returns him to idle, and
                // because usedOver is set, the Over form cannot return.
                if (t >= Math.max(20, cfg.petrifyTicks)) {
                    this.entityData.set(STONE, false);
                    this.bossEvent.setName(this.getDisplayName());
                    say("trnightmare.galand.unstone");
                    sound(SoundEvents.STONE_BREAK, 2.5F, 0.7F);
                    end();
                }
            }
            // Any unknown action id returns him to idle.
            default -> end();
        }
    }

    /**
     * The cleave: everything in reach except what stands behind him, hit at once. Per-target
     * invulnerability ticks are cleared so the hit always lands.
     */
    private void cleave(GalandConfig cfg) {
        Vec3 fwd = forward();
        // Reach is measured from his centre: half his width plus the cleave reach, which is 20%
        // longer in the Over form.
        double reach = this.getBbWidth() * 0.5 + cfg.cleaveReach * (over() ? 1.2 : 1.0);
        boolean hit = false;
        for (Entity e : level().getEntities(this, this.getBoundingBox().inflate(reach, 1.0, reach), this::hostileTo)) {
            LivingEntity target = (LivingEntity) e;
            Vec3 flat = new Vec3(target.getX() - this.getX(), 0, target.getZ() - this.getZ());
            if (flat.length() > reach + target.getBbWidth() * 0.5) continue;
            // A dot product below −0.3 means behind him, more than about 107° from his facing, so
            // the arc covers roughly 214° in front.
            if (flat.lengthSqr() > 1.0E-4 && flat.normalize().dot(fwd) < -0.3) continue; // behind him
            target.invulnerableTime = 0;
            if (target.hurt(this.damageSources().mobAttack(this), (float) (cfg.cleaveDamage * mult()))) {
                hit = true;
                Vec3 push = flat.lengthSqr() > 1.0E-4 ? flat.normalize() : fwd;
                // Knockback is 1.4 away from him plus 0.35 upward. hurtMarked makes the new
                // velocity reach the client.
                target.setDeltaMovement(target.getDeltaMovement().add(push.scale(1.4)).add(0, 0.35, 0));
                target.hurtMarked = true;
            }
        }
        // Plays the crit sound if anyone was hit, otherwise the sweep.
        sound(hit ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_SWEEP, 1.8F, 0.5F);
    }

    /** The thrust's blade head: a hitbox ahead of him, each entity struck once per thrust. */
    private void thrust(GalandConfig cfg) {
        Vec3 fwd = forward();
        // The blade tip sits ahead of his front edge by 0.6 of his height, at 45% of his height.
        Vec3 tip = this.position().add(fwd.scale(this.getBbWidth() * 0.5 + getBbHeight() * 0.6))
                .add(0, getBbHeight() * 0.45, 0);
        double radius = 1.8 * reach();
        for (Entity e : level().getEntities(this,
                new AABB(tip, tip).inflate(radius, getBbHeight() * 0.5, radius), this::hostileTo)) {
            // add returns false for an entity already in the set, so each is struck once per
            // thrust.
            if (!this.struck.add(e.getId())) continue;
            LivingEntity target = (LivingEntity) e;
            target.invulnerableTime = 0;
            if (target.hurt(this.damageSources().mobAttack(this), (float) (cfg.thrustDamage * mult()))) {
                // Pushes the target along his facing, not away from him.
                target.setDeltaMovement(target.getDeltaMovement().add(fwd.scale(1.6)).add(0, 0.3, 0));
                target.hurtMarked = true;
                sound(SoundEvents.TRIDENT_HIT, 2.0F, 0.6F);
            }
        }
    }

    // ------------------------------------------------------------- the moving fissure

    /**
     * Extends the fissure from {@code from} to {@code to} along its line: entities in that newly
     * opened span are struck (once only, by id), and with mob griefing on the ground in it is carved.
     */
    private void fissure(ServerLevel level, GalandConfig cfg, double from, double to) {
        double width = over() ? 2.4 : 1.6; // how far either side of the line the stone cracks

        // the newly exposed span, corridor-tested
        Vec3 a = this.fissureFrom.add(this.fissureDir.scale(from));
        // a and b are the two ends of this tick's new span, and the query box pads them by the
        // width plus 1 block, and 4 blocks vertically.
        Vec3 b = this.fissureFrom.add(this.fissureDir.scale(to));
        AABB box = new AABB(a, b).inflate(width + 1.0, 4.0, width + 1.0);
        for (Entity e : level.getEntities(this, box, this::hostileTo)) {
            if (this.struck.contains(e.getId())) continue;
            Vec3 rel = e.position().subtract(this.fissureFrom);
            // along is the distance down the line (a dot product) and sideways the distance off it
            // (a cross product). With direction (1, 0, 0) and offset (5, 0, 2), along is 5 and
            // sideways is 2. With width 1.6 and entity width 0.6 the limit is 1.9, so that entity
            // is missed.
            double along = rel.x * this.fissureDir.x + rel.z * this.fissureDir.z;
            if (along < from - 1.0 || along > to + 1.0) continue; // not in the newly opened span
            double sideways = Math.abs(rel.x * this.fissureDir.z - rel.z * this.fissureDir.x);
            // The vertical test uses his feet height, not the fissure's ground level.
            if (sideways > width + e.getBbWidth() * 0.5 || Math.abs(e.getY() - this.getY()) > 4.0) continue;
            // Marked before the hurt call, so a target the hit fails to damage is still not tried
            // again this action.
            this.struck.add(e.getId());
            LivingEntity target = (LivingEntity) e;
            target.invulnerableTime = 0;
            if (target.hurt(this.damageSources().mobAttack(this), (float) (cfg.bassariDamage * mult()))) {
                // Launches the target straight up by 0.9, with no horizontal push.
                target.setDeltaMovement(target.getDeltaMovement().add(0, 0.9, 0));
                target.hurtMarked = true;
            }
        }

        // Carving needs both the config switch and the mobGriefing game rule.
        if (cfg.bassariCarvesGround && level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            int half = over() ? 1 : 0; // carve a 1 or 3 block wide strip down the newly exposed span
            Vec3 across = new Vec3(-this.fissureDir.z, 0, this.fissureDir.x);
            // Samples one point per block from floor(from) up to the front. For example, a span
            // from 1.5 to 3.0 samples distances 1 and 2, each carved 2 blocks deep.
            for (double d = Math.floor(from); d < to; d += 1.0) {
                Vec3 p = this.fissureFrom.add(this.fissureDir.scale(d));
                for (int s = -half; s <= half; s++) {
                    carve(level, p.add(across.scale(s)), 2);
                }
            }
        }
        // Spans under 0.1 blocks stay silent. The sound plays at the front of the fissure.
        if (to - from > 0.1) {
            level.playSound(null, b.x, b.y, b.z, SoundEvents.GRAVEL_BREAK, SoundSource.HOSTILE, 1.5F, 0.5F);
        }
    }

    /** Breaks the surface block at a point and the blocks below it, down to {@code depth} blocks. */
    private void carve(ServerLevel level, Vec3 at, int depth) {
        // Nothing is broken where no surface is found.
        BlockPos top = surface(level, at);
        if (top == null) return;
        for (int i = 0; i < depth; i++) {
            BlockPos pos = top.below(i);
            // Breaks blocks without drops, with him as the breaker.
            if (breakable(level, pos)) level.destroyBlock(pos, false, this);
        }
    }

    /** The topmost collidable block near his feet height at a point. */
    private @Nullable BlockPos surface(ServerLevel level, Vec3 at) {
        // Scans from 2 blocks above his feet down to 3 below and returns the first block with a
        // collision shape. Ground outside that six-block band, relative to his own height, is
        // never found.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int x = Mth.floor(at.x);
        int z = Mth.floor(at.z);
        int base = Mth.floor(this.getY());
        for (int dy = 2; dy >= -3; dy--) {
            pos.set(x, base + dy, z);
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) return pos.immutable();
        }
        return null;
    }

    private boolean breakable(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Air, block entities and any block holding fluid are never broken.
        if (state.isAir() || state.hasBlockEntity() || !state.getFluidState().isEmpty()) return false;
        if (state.is(Blocks.BEDROCK)) return false;
        float hardness = state.getDestroySpeed(level, pos);
        // A negative hardness (unbreakable) or a hardness of 30 or more is spared. Stone at 1.5
        // breaks, obsidian at 50 does not.
        return hardness >= 0 && hardness < 30.0F;
    }

    // ------------------------------------------------------------- Bunzaradan

    /** One pass of the whirl: everything around him is hit on each pass. */
    private void whirl(GalandConfig cfg) {
        // The radius is the config value scaled by reach. The exact circle test below trims the
        // square query box.
        double radius = cfg.bunzaradanRadius * reach();
        for (Entity e : level().getEntities(this, this.getBoundingBox().inflate(radius, 1.0, radius), this::hostileTo)) {
            Vec3 flat = new Vec3(e.getX() - this.getX(), 0, e.getZ() - this.getZ());
            if (flat.length() > radius + e.getBbWidth() * 0.5) continue;
            LivingEntity target = (LivingEntity) e;
            target.invulnerableTime = 0;
            if (target.hurt(this.damageSources().mobAttack(this), (float) (cfg.bunzaradanDamage * mult()))) {
                Vec3 push = flat.lengthSqr() > 1.0E-4 ? flat.normalize() : forward();
                // A lighter push than the cleave: 0.6 outward and 0.2 up.
                target.setDeltaMovement(target.getDeltaMovement().add(push.scale(0.6)).add(0, 0.2, 0));
                target.hurtMarked = true;
            }
        }
    }

    // ------------------------------------------------------------- Zanbarazan

    /**
     * The leap, end to end: pick the landing site, rise above it without gravity, hold at the apex,
     * dive and strike on landing, then the six stab points around the fall and the final shatter.
     */
    private void zanbarazan(ServerLevel level, GalandConfig cfg, int t, @Nullable LivingEntity target) {
        // Read once at the start of the tick. On the landing tick it is still 0, so the stab
        // schedule starts on the next tick.
        int landed = this.entityData.get(LANDED);

        if (t < ZANBARAZAN_LEAP) face(target, 20.0F);
        if (t == ZANBARAZAN_LEAP) {
            // the landing site: the target's position, or ahead of him without one
            Vec3 dest = target != null ? target.position() : this.position().add(forward().scale(8.0));
            // POINT receives the landing site and gravity is switched off for the rise.
            this.entityData.set(POINT, new Vector3f((float) dest.x, (float) dest.y, (float) dest.z));
            this.setNoGravity(true);
            sound(SoundEvents.RAVAGER_ROAR, 2.5F, 0.6F);
            sound(SoundEvents.ENDER_DRAGON_FLAP, 2.0F, 0.6F);
        }
        // The airborne phase runs only until LANDED is set.
        if (t > ZANBARAZAN_LEAP && landed <= 0) {
            Vec3 dest = point();
            if (t < ZANBARAZAN_DIVE) {
                // the rise toward the apex above the site
                Vec3 apex = dest.add(0, ZANBARAZAN_APEX, 0);
                // Each tick covers 22% of the remaining offset to the apex. From 10 blocks away
                // that is 2.2 on the first tick, after which 78% remains.
                setDeltaMovement(apex.subtract(this.position()).scale(0.22));
            } else if (t < ZANBARAZAN_DIVE + 3) {
                setDeltaMovement(Vec3.ZERO); // the held apex
                face(target, 30.0F);
                if (t == ZANBARAZAN_DIVE) {
                    sound(SoundEvents.TRIDENT_RIPTIDE_3.value(), 2.5F, 0.6F);
                }
            } else {
                // the drop, pulled toward the spot
                setDeltaMovement((dest.x - this.getX()) * 0.3, -2.4, (dest.z - this.getZ()) * 0.3);
                // Landing happens on touching ground, or is forced after action tick 52 even in
                // mid-air.
                if (onGround() || t > ZANBARAZAN_SHATTER + 28) {
                    this.setNoGravity(false);
                    setDeltaMovement(Vec3.ZERO);
                    // POINT moves to where he actually landed, so the stabs and the shatter centre
                    // there.
                    this.entityData.set(POINT, new Vector3f((float) this.getX(), (float) this.getY(), (float) this.getZ()));
                    // Also the client animation's anchor through landAge.
                    this.entityData.set(LANDED, (int) level.getGameTime());
                    // The impact covers 4 × reach blocks with launch 0.6. It shares the struck set
                    // begun by begin.
                    strikeArea(level, this.position(), 4.0 * reach(), cfg.zanbarazanImpactDamage, 0.6);
                    sound(SoundEvents.GENERIC_EXPLODE.value(), 3.0F, 0.6F);
                    crater(level, cfg, this.position(), 1);
                }
            }
            // Set every airborne tick so the steered velocity takes effect.
            this.hasImpulse = true;
        }
        if (landed > 0) {
            // Time since landing, from game time, independent of the action's own age.
            int since = (int) (level.getGameTime() - landed);
            setDeltaMovement(0, getDeltaMovement().y, 0);
            Vec3 center = point();
            double spread = reach();
            for (int i = 0; i < ZANBARAZAN_STABS.length; i++) {
                // Stab i fires on exactly tick (i + 1) × 3 after landing, so the six points hit at
                // 3, 6, 9, 12, 15 and 18.
                if (since == (i + 1) * ZANBARAZAN_INTERVAL) {
                    // Offsets are spread by reach. In the normal form the first point is 2.4
                    // blocks along x and 0.6 along z from the centre.
                    Vec3 at = center.add(ZANBARAZAN_STABS[i][0] * spread, 0, ZANBARAZAN_STABS[i][1] * spread);
                    this.struck.clear(); // each stab point strikes afresh, but once per point
                    strikeArea(level, at, 2.6 * spread, cfg.zanbarazanStabDamage, 0.5);
                    crater(level, cfg, at, 1);
                    sound(SoundEvents.TRIDENT_HIT_GROUND, 2.5F, 0.6F);
                    level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                            SoundSource.HOSTILE, 1.5F, 0.9F);
                }
            }
            if (since == ZANBARAZAN_SHATTER) {
                this.struck.clear();
                // The final shatter clears the struck set again, so the stabs' victims can be hit
                // once more.
                strikeArea(level, center, cfg.zanbarazanRadius * spread, cfg.zanbarazanShatterDamage, 1.0);
                crater(level, cfg, center, 3);
                sound(SoundEvents.GENERIC_EXPLODE.value(), 4.0F, 0.45F);
                sound(SoundEvents.WARDEN_SONIC_BOOM, 3.0F, 0.5F);
            }
            // He returns to idle 34 ticks after landing.
            if (since >= ZANBARAZAN_RECOVER) end();
        }
        if (t > 140) end(); // the dive never finished: shake it off
    }

    /** Damages (and launches) everything near a blast point, each entity at most once per struck set. */
    private void strikeArea(ServerLevel level, Vec3 at, double radius, double damage, double launch) {
        // The query box spans ±radius horizontally and ±3 vertically around the point, and the
        // circle test below trims its corners.
        for (Entity e : level.getEntities(this,
                new AABB(at, at).inflate(radius, 3.0, radius), this::hostileTo)) {
            Vec3 flat = new Vec3(e.getX() - at.x, 0, e.getZ() - at.z);
            if (flat.length() > radius + e.getBbWidth() * 0.5) continue;
            // add returns false for an entity already in the set, so callers that want fresh hits
            // must clear it first.
            if (!this.struck.add(e.getId())) continue;
            LivingEntity target = (LivingEntity) e;
            target.invulnerableTime = 0;
            if (target.hurt(this.damageSources().mobAttack(this), (float) (damage * mult()))) {
                Vec3 push = flat.lengthSqr() > 1.0E-4 ? flat.normalize() : Vec3.ZERO;
                // Push is outward with the given launch, plus launch × 0.8 upward. For example,
                // 1.6 gives 1.6 out and 1.28 up. An entity exactly at the centre only goes up.
                target.setDeltaMovement(target.getDeltaMovement().add(push.scale(launch)).add(0, launch * 0.8, 0));
                target.hurtMarked = true;
            }
        }
    }

    /** Breaks the ground around a blast: a bowl, by per-column rule-respecting carves. */
    private void crater(ServerLevel level, GalandConfig cfg, Vec3 at, int radius) {
        // Craters need both the config switch and the mobGriefing game rule.
        if (!cfg.zanbarazanCraters || !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) return;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // A column is kept when dx² + dz² ≤ r² + r. For radius 1 that is 2, so all 9
                // columns count. For radius 3 it is 12: (3, 1) at 10 stays, while (3, 2) at 13 and
                // the corners at 18 are dropped.
                if (dx * dx + dz * dz > radius * radius + radius) continue; // rounded bowl, not a box
                // The centre column is carved 2 deep and the rest 1 deep.
                carve(level, at.add(dx, 0, dz), (dx == 0 && dz == 0) ? 2 : 1);
            }
        }
    }

    // ------------------------------------------------------------- Truth & his fall

    /** The declaration: every hostile player nearby becomes a witness until the window closes. */
    private void declare(ServerLevel level, GalandConfig cfg) {
        say("trnightmare.galand.truth.ask");
        sound(SoundEvents.BELL_RESONATE, 3.0F, 0.5F);
        sound(SoundEvents.ILLUSIONER_CAST_SPELL, 2.5F, 0.5F);
        // Each declaration replaces the previous witnesses and clears the liar flag.
        this.witnesses.clear();
        this.liarFound = false;
        for (ServerPlayer player : level.players()) {
            // Witnesses come from a wider circle than the concealment check, 1.5 × truthRadius.
            if (hostileTo(player) && player.distanceTo(this) <= cfg.truthRadius * 1.5) {
                this.witnesses.add(player.getUUID());
            }
        }
        // The window lasts at least 20 ticks.
        this.truthUntil = level.getGameTime() + Math.max(20, cfg.truthWindowTicks);
    }

    /** The awakening: the bar shows the `Over` name, the frame swells, and everything nearby is thrown. */
    private void awaken(ServerLevel level) {
        // OVER is set before the blast, so mult() already applies and the blast's base 100 damage
        // is scaled by the Over multiplier.
        this.entityData.set(OVER, true);
        this.bossEvent.setName(this.getDisplayName());
        this.overAge = 0;
        this.tauntIn = TAUNT_TICKS;
        // The burn's basis is whatever magicule he holds at this moment.
        this.overStart = TensuraStorages.getExistenceFrom(this).getMagicule();
        this.struck.clear();
        strikeArea(level, this.position(), 7.0, 100.0, 1.6); // throws back everything nearby
        sound(SoundEvents.GENERIC_EXPLODE.value(), 3.0F, 0.6F);
        sound(SoundEvents.WARDEN_SONIC_BOOM, 3.0F, 0.6F);
        say("trnightmare.galand.over.cry");
    }

    /** The full swing: everything in its radius, and soft ground around him flattened. */
    private void fullSwing(ServerLevel level, GalandConfig cfg) {
        this.struck.clear();
        // The damage is divided by mult() here and multiplied by it again inside strikeArea, so
        // targets take fullSwingDamage as configured. Launch 2.5 gives 2.5 outward and 2.0 up.
        strikeArea(level, this.position(), cfg.fullSwingRadius, cfg.fullSwingDamage / mult(), 2.5);
        sound(SoundEvents.GENERIC_EXPLODE.value(), 4.0F, 0.4F);
        sound(SoundEvents.WARDEN_SONIC_BOOM, 4.0F, 0.4F);
        if (cfg.fullSwingFlattens && level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            RandomSource random = this.getRandom(); // scattered ragged gouges, not a clean carve
            // Takes 160 random samples at distances from 2 blocks out to the swing radius.
            for (int i = 0; i < 160; i++) {
                double ang = random.nextDouble() * (float) (Math.PI * 2.0);
                double dist = 2.0 + random.nextDouble() * (cfg.fullSwingRadius - 2.0);
                BlockPos top = surface(level, this.position().add(Math.cos(ang) * dist, 0, Math.sin(ang) * dist));
                if (top == null) continue;
                BlockState state = level.getBlockState(top);
                // top blocks only, and soft enough that it reads as flattened rather than demolished
                if (breakable(level, top) && state.getDestroySpeed(level, top) < 1.0F) {
                    // Only surface blocks with hardness under 1 break, such as dirt, grass blocks
                    // or sand, so stone at 1.5 survives.
                    level.destroyBlock(top, false, this);
                }
            }
        }
    }

    // ------------------------------------------------------------- lifecycle, noise, save

    @Override
    public void die(@NotNull DamageSource source) {
        // Server side only: clears the bar and speaks the death line after vanilla death handling.
        super.die(source);
        if (!level().isClientSide()) {
            this.bossEvent.removeAllPlayers();
            say("trnightmare.galand.death");
        }
    }

    @Override
    public void remove(Entity.@NotNull RemovalReason reason) {
        super.remove(reason);
        // Clears the bar on every removal, including unloading and discarding.
        this.bossEvent.removeAllPlayers();
    }

    /** Never despawns. */
    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public int getMaxSpawnClusterSize() {
        // Natural spawns place at most one per group.
        return 1;
    }

    /** No ambient sound. */
    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return null;
    }

    @Override
    protected SoundEvent getHurtSound(@NotNull DamageSource source) {
        // Sounds like stone while petrified.
        return stone() ? SoundEvents.STONE_HIT : SoundEvents.IRON_GOLEM_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.RAVAGER_DEATH;
    }

    @Override
    protected void playStepSound(@NotNull BlockPos pos, @NotNull BlockState state) {
        playSound(SoundEvents.IRON_GOLEM_STEP, 1.2F, 0.6F);
    }

    @Override
    public float getVoicePitch() {
        // A low voice, with pitch from 0.6 up to 0.68.
        return 0.6F + this.random.nextFloat() * 0.08F;
    }

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saves the Over flag and its burn progress so a reloaded Over form keeps its drain rate
        // and cap. Cooldowns, witnesses and the action are not saved.
        tag.putBoolean("Over", over());
        tag.putBoolean("UsedOver", this.usedOver);
        tag.putBoolean("Greeted", this.greeted);
        tag.putDouble("OverStart", this.overStart);
        tag.putInt("OverAge", this.overAge);
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The Over flag is restored, and the synced-data hook resizes him to match.
        this.entityData.set(OVER, tag.getBoolean("Over"));
        this.entityData.set(STONE, false); // never load mid-petrification
        // A loaded Over form counts as used, so the health trigger cannot fire again later.
        this.usedOver = tag.getBoolean("UsedOver") || over();
        this.greeted = tag.getBoolean("Greeted");
        this.overStart = tag.getDouble("OverStart");
        this.overAge = tag.getInt("OverAge");
        // The per-action state (struck set, fissure sweep, LANDED) is not saved, so no action
        // resumes after a load. He starts idle, with gravity restored in case a leap was cut short.
        this.end();
        // Pushes the loaded form's name to the boss bar.
        this.bossEvent.setName(this.getDisplayName());
    }

    // ------------------------------------------------------------- the combat goal

    /** Closes on the target, then hands the decision to {@link #think}. */
    private static final class CombatGoal extends Goal {
        /**
         * The boss this goal drives.
         */
        private final GalandEntity galand;
        /**
         * Ticks until the next path request.
         */
        private int repath;

        CombatGoal(GalandEntity galand) {
            this.galand = galand;
            // Claims movement and looking, which keeps the lower-priority stroll and look goals
            // out while it runs.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Also stays active while an action runs, even if the target is lost, so the action is
            // never interrupted.
            return this.galand.acting() || (this.galand.getTarget() != null && this.galand.getTarget().isAlive());
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void start() {
            // Starting at 0 makes the first idle tick request a path at once.
            this.repath = 0;
        }

        @Override
        public void stop() {
            // Stops pathing when the goal gives up.
            this.galand.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // think and the repath countdown need every tick, since the attack odds are per tick.
            return true;
        }

        @Override
        public void tick() {
            if (this.galand.acting()) {
                this.galand.getNavigation().stop(); // actions steer their own momentum
                return;
            }
            LivingEntity target = this.galand.getTarget();
            if (target == null || !target.isAlive()) return;

            // Looks at the target before trying an attack.
            this.galand.getLookControl().setLookAt(target, 30.0F, 30.0F);
            // Passes the edge-to-edge gap and line of sight to think.
            if (this.galand.think(target, this.galand.gapTo(target), this.galand.getSensing().hasLineOfSight(target))) {
                return; // the action claimed this tick (and stopped the navigation)
            }
            if (--this.repath <= 0) {
                // Paths again every 4 to 10 ticks, and waits 10 ticks longer when moveTo finds no
                // path. The Over form walks faster by its speed multiplier.
                this.repath = 4 + this.galand.getRandom().nextInt(7);
                double speed = this.galand.over() ? GalandConfig.get().overSpeedMultiplier : 1.0;
                if (!this.galand.getNavigation().moveTo(target, speed)) this.repath += 10;
            }
        }
    }
}
