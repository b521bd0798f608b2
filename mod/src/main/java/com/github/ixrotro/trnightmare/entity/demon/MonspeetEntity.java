/*
 * Runs a two-stage boss mob on the server and mirrors her state to clients for animation. Each
 * server step, customServerAiStep updates the boss bar, regenerates once a second, counts
 * cooldowns down while she is idle, starts the feign at low health and hands the current action to
 * perform. CombatGoal calls think every game tick to pick an attack, and otherwise steers her
 * toward or away from the target. An action starts when begin writes its code and start time into
 * synced data; perform plays it out by its age in ticks and ends it through stopAction. Apart from
 * loading saved data, the encore stage is only reached through the feign, which sets it at age 96;
 * the client reads the same synced action, start, stage and shot count to pick and restart
 * animations.
 */
package com.github.ixrotro.trnightmare.entity.demon;

import com.github.ixrotro.trnightmare.ability.skill.unique.commandment.ReticenceDomain;
import com.github.ixrotro.trnightmare.config.ability.skill.ReticenceConfig;
import com.github.ixrotro.trnightmare.config.mob.MonspeetConfig;
import com.github.ixrotro.trnightmare.entity.BossPhaseHeal;
import com.github.ixrotro.trnightmare.entity.StagedBoss;
import com.github.ixrotro.trnightmare.event.SpawnLogHandler;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.EnumSet;
import java.util.List;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Monspeet, a two-stage boss.
 *
 * <ol>
 *   <li><b>Normal</b> — a black-flame bolt, a flock of black-fire birds,
 *       a firestorm that detonates in a radius, and Reticence's silence.
 *       At low health (or on a lethal blow) she feigns death.</li>
 *   <li><b>Encore</b> — she rises again with a burst: stronger damage,
 *       shorter cooldowns, a bolt volley and more birds.</li>
 * </ol>
 *
 * Every voiced line is sent to all players within {@link #SPEAK_RADIUS}.
 */
public class MonspeetEntity extends Monster implements StagedBoss, GeoEntity {

    /** Phases in order: normal, then her encore. */
    public static final List<String> STAGES = List.of("normal", "encore");
    /**
     * Indices into STAGES. Both enterBossStage and readAdditionalSaveData clamp any stage value
     * into this range.
     */
    public static final int STAGE_NORMAL = 0;
    public static final int STAGE_ENCORE = 1;

    // ---- actions (synced; 0 = free to think) ------------------------------

    public static final int BOLT = 1;
    /**
     * Action codes are stored in the synced ACTION value, where 0 means idle; perform's default
     * branch stops any code not listed here.
     */
    public static final int FLOCK = 2;
    public static final int FIRESTORM = 3;
    public static final int SILENCE = 4;
    public static final int FEIGN = 5;

    // ---- timing, in ticks (twenty per second) ------------------------------

    /** Minimum length of a bolt gesture. */
    public static final int BOLT_TICKS = 18;
    /**
     * Shot i of a gesture fires at age BOLT_AT + i * VOLLEY_EVERY. For a full four-shot volley
     * that is ages 8, 11, 14 and 17, and the gesture ends at max(18, 17 + 6) = 23; a single bolt
     * ends at 18.
     */
    public static final int BOLT_AT = 8;       // first shot
    public static final int VOLLEY_EVERY = 3;  // ticks between volley shots
    /** Cap on the encore volley, whatever the config asks for. */
    public static final int MAX_VOLLEY = 4;

    /** Length of the flock gesture. */
    public static final int FLOCK_TICKS = 40;
    /**
     * Bird i leaves at age 14 + 3i. With think's cap of 8 birds, the last one leaves at 35, inside
     * the 40-tick gesture.
     */
    public static final int FLOCK_AT = 14;     // first bird is released here
    public static final int FLOCK_EVERY = 3;   // ticks between birds of the flock

    /**
     * The firestorm is a 40-tick gesture whose single burst lands at age 18.
     */
    public static final int FIRESTORM_TICKS = 40;
    public static final int FIRESTORM_AT = 18; // the burst lands here

    /**
     * Silence is cast at age 12, and the gesture ends at 26.
     */
    public static final int SILENCE_TICKS = 26;
    public static final int SILENCE_AT = 12;   // the silence is cast here

    /** The feigned death: she goes down, then rises into her encore. */
    public static final int FEIGN_DOWN = 16;
    /**
     * Feign timeline: at age 0 her line and death sound, at 76 the rising sound, at 96 the encore
     * switch, at 116 the end. For all of it, hurt refuses non-bypassing damage and regeneration is
     * paused.
     */
    public static final int FEIGN_RISE_FROM = 76; // rising sound
    public static final int FEIGN_RISE_AT = 96;  // encore begins: stage change, heal and burst
    public static final int FEIGN_TICKS = 116;

    // ---- speech ---------------------------------------------

    /** Radius, in blocks, a line of hers carries to listening players. */
    private static final double SPEAK_RADIUS = 64.0;

    private static final RawAnimation ANIM_IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation ANIM_WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation ANIM_RUN = RawAnimation.begin().thenLoop("run");
    private static final RawAnimation ANIM_BOLT = RawAnimation.begin().thenPlay("bolt");
    private static final RawAnimation ANIM_VOLLEY = RawAnimation.begin().thenPlay("volley");
    private static final RawAnimation ANIM_FLOCK = RawAnimation.begin().thenPlay("flock");
    private static final RawAnimation ANIM_FIRESTORM = RawAnimation.begin().thenPlay("firestorm");
    private static final RawAnimation ANIM_SILENCE = RawAnimation.begin().thenPlay("silence");
    private static final RawAnimation ANIM_FEIGN = RawAnimation.begin().thenPlay("feign");
    private static final RawAnimation ANIM_DEATH = RawAnimation.begin().thenPlayAndHold("death");

    /**
     * This is squared horizontal speed per tick, so moving faster than 0.2 blocks per tick (0.2² =
     * 0.04) shows the run animation instead of the walk.
     */
    private static final double RUN_SPEED_SQR = 0.04000000000000001;

    // ---- synced state ---------------------------------------------------------

    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(MonspeetEntity.class, EntityDataSerializers.INT);
    /**
     * Holds the game time, cast to int, at which begin ran; actionAge subtracts it to get the
     * gesture's age.
     */
    private static final EntityDataAccessor<Integer> ACTION_START =
            SynchedEntityData.defineId(MonspeetEntity.class, EntityDataSerializers.INT);
    /**
     * Synced so the client's getName and the boss bar name can show the encore title.
     */
    private static final EntityDataAccessor<Integer> STAGE =
            SynchedEntityData.defineId(MonspeetEntity.class, EntityDataSerializers.INT);
    /** Shots this gesture — the bolt volley, or the birds of the flock. */
    private static final EntityDataAccessor<Integer> SHOTS =
            SynchedEntityData.defineId(MonspeetEntity.class, EntityDataSerializers.INT);

    /**
     * GeckoLib animation state for this entity, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * A red boss bar with ten notches. Players are added as they start tracking her, and the
     * server step sets its progress from her health.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(
            getDisplayName(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);

    // ---- runtime-only state -----------------------------------------------------

    private int boltCooldown = 30;
    /**
     * Like boltCooldown above, these only count down while no action runs, so a long gesture never
     * eats into another attack's wait. With the starting values, the first firestorm is possible
     * after 60 idle ticks and the first silence after 300.
     */
    private int flockCooldown = 100;
    private int firestormCooldown = 60;
    private int silenceCooldown = 300;
    /**
     * Counts server steps since the last hurt that landed; above 100 the once-a-second
     * regeneration doubles.
     */
    private int calm;
    /**
     * Client-side memory of which action and start time the animation controller last showed; a
     * change in either forces the animation to restart, so a repeated action replays from the top.
     */
    private int shownAction = -1;
    private int shownStart = -1;
    /**
     * Saved with the entity, so the greeting line is sent once per entity rather than once per
     * load.
     */
    private boolean greeted;

    /** A living Derieri is nearby — the partner damage buff. */
    private boolean partnered;

    public MonspeetEntity(EntityType<? extends MonspeetEntity> type, Level level) {
        super(type, level);
        // Experience dropped on death.
        this.xpReward = 1100;
    }

    // ---- spawning -------------------------------------------------------------------

    public static AttributeSupplier.Builder createAttributes() {
        // Base attributes for the entity type; finalizeSpawn overwrites max and spiritual health
        // from the config.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 18000.0)
                .add(Attributes.ATTACK_DAMAGE, 300.0)
                .add(Attributes.ATTACK_KNOCKBACK, 0.4)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8)
                .add(Attributes.ARMOR, 20.0)
                .add(Attributes.ARMOR_TOUGHNESS, 12.0)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 30000.0)
                .add(TensuraAttributes.MAX_MAGICULE, 1_000_000.0)
                .add(TensuraAttributes.MAX_AURA, 1_000_000.0);
    }

    /** Natural spawns: Hell only, by chance, and spaced apart from each other. */
    public static boolean checkMonspeetSpawnRules(EntityType<MonspeetEntity> type, ServerLevelAccessor level,
                                                  MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Only natural and chunk-generation spawns face the Hell, chance and spacing checks; any
        // other spawn reason goes straight to demonBaseRules.
        if (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION) {
            MonspeetConfig cfg = MonspeetConfig.get();
            if (!RedDemonEntity.inHell(level) || !cfg.hellSpawn) {
                SpawnLogHandler.reason(type, level, "he only spawns in Hell, and only with Hell spawning on");
                return false;
            }
            // nextDouble is in [0, 1), so a chance of 0.05 passes on 5% of rolls; a chance of 1 or
            // more always passes, and 0 or less never does.
            if (random.nextDouble() >= cfg.hellSpawnChance) {
                SpawnLogHandler.reason(type, level, "lost the "
                        + RedDemonEntity.percent(cfg.hellSpawnChance) + " spawn chance roll");
                return false;
            }
            // The spacing test inflates a box around the spawn position on all three axes, so it
            // checks a cube rather than a sphere. A spacing of 0 or less turns the test off.
            if (cfg.spawnSpacing > 0 && !level.getEntitiesOfClass(MonspeetEntity.class,
                    new AABB(pos).inflate(cfg.spawnSpacing)).isEmpty()) {
                SpawnLogHandler.reason(type, level, "another Monspeet within " + cfg.spawnSpacing + " blocks");
                return false;
            }
        }
        // Every spawn reason, whether or not it faced the checks above, must also pass
        // demonBaseRules.
        return RedDemonEntity.demonBaseRules(type, level, reason, pos, random);
    }

    /**
     * Accepts every level and reason; the only gating this class performs is in
     * checkMonspeetSpawnRules.
     */
    @Override
    public boolean checkSpawnRules(@NotNull LevelAccessor level, @NotNull MobSpawnType reason) {
        return true;
    }

    // ---- synced data ------------------------------------------------------------------

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults: idle, normal stage, start time 0, and a shot count of 1, so a bolt begun
        // without setting SHOTS fires once.
        super.defineSynchedData(builder);
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        builder.define(STAGE, 0);
        builder.define(SHOTS, 1);
    }

    // ---- AI ------------------------------------------------------------------------------

    @Override
    protected void registerGoals() {
        // CombatGoal takes the MOVE and LOOK flags, so while it runs it keeps the lower-priority
        // stroll and look-around goals from moving or turning her.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new CombatGoal(this));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        // Classes passed to HurtByTargetGoal are ones it will not retaliate against, so hits from
        // a DerieriEntity never make it her target.
        targetSelector.addGoal(1, new HurtByTargetGoal(this, DerieriEntity.class));
        // Targets the nearest player she can see, checking on a random interval of 10.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false, null));
    }

    @Override
    public SpawnGroupData finalizeSpawn(@NotNull ServerLevelAccessor level, @NotNull DifficultyInstance difficulty,
                                        @NotNull MobSpawnType reason, @Nullable SpawnGroupData data) {
        // The base values are set before setHealth; otherwise the health would be capped at the
        // old maximum. Config values below 1 are raised to 1, and she spawns at full health.
        MonspeetConfig cfg = MonspeetConfig.get();
        setBase(Attributes.MAX_HEALTH, Math.max(1.0, cfg.health));
        setBase(TensuraAttributes.MAX_SPIRITUAL_HEALTH, Math.max(1.0, cfg.spiritualHealth));
        setHealth(getMaxHealth());
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    /**
     * Does nothing when the entity lacks the attribute.
     */
    private void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    // ---- accessors --------------------------------------------------------------------------

    public int action() {
        return entityData.get(ACTION);
    }

    public boolean acting() {
        return action() != 0;
    }

    /**
     * Example: a gesture begun at game time 5000 has age 12 at time 5012, which is SILENCE_AT. The
     * server passes partial 0 and truncates; the client adds its frame fraction.
     */
    public float actionAge(float partial) {
        return (level().getGameTime() - entityData.get(ACTION_START)) + partial;
    }

    public int stage() {
        return entityData.get(STAGE);
    }

    /** Shots this gesture — the bolt volley, or the birds of the flock. */
    public int shots() {
        return entityData.get(SHOTS);
    }

    /** Horizontal facing, taken from her body rotation. */
    public Vec3 forward() {
        // Pitch 0 keeps the vector flat, so forward has no vertical part.
        return Vec3.directionFromRotation(0.0F, yBodyRot);
    }

    // ---- stages (encore) --------------------------------------------------------------------------

    @Override
    public List<String> bossStages() {
        return STAGES;
    }

    @Override
    public int bossStage() {
        return stage();
    }

    @Override
    public void enterBossStage(int stage) {
        // Only moves forward, and only through the feign. Example: at stage 0, enterBossStage(5)
        // clamps to 1, which is greater than 0, so she feigns. A request for the current or an
        // earlier stage, a call on the client, or a call while already feigning does nothing.
        int next = Mth.clamp(stage, STAGE_NORMAL, STAGE_ENCORE);
        if (next > stage() && level() instanceof ServerLevel && action() != FEIGN) {
            feign();
        }
    }

    @Override
    @NotNull
    public Component getName() {
        // In the encore and without a custom name, the name comes from the key
        // "entity.trnightmare.monspeet.encore"; the boss bar copies this only when its name is set
        // again.
        if (!hasCustomName() && stage() > STAGE_NORMAL) {
            return Component.translatable("entity.trnightmare.monspeet." + STAGES.get(stage()));
        }
        return super.getName();
    }

    // ---- actions ---------------------------------------------------------------------------------

    private void begin(int action) {
        // Callers that use SHOTS set it before begin, so the new action and its count are both
        // written when the action starts. Stopping navigation keeps her from sliding along an old
        // path during the gesture.
        entityData.set(ACTION, action);
        entityData.set(ACTION_START, (int) level().getGameTime());
        getNavigation().stop();
    }

    private void stopAction() {
        // ACTION_START is left as it was; only ACTION marks her as idle.
        entityData.set(ACTION, 0);
    }

    /** Starts the feigned death that leads into her encore. */
    private void feign() {
        // Interrupts whatever gesture is running; the cooldown charged for that gesture stays
        // spent.
        stopAction();
        begin(FEIGN);
    }

    // ---- presence ----------------------------------------------------------------------------------

    @Override
    public void startSeenByPlayer(@NotNull ServerPlayer player) {
        super.startSeenByPlayer(player);
        // The boss bar is shown exactly to the players whose clients are tracking her.
        bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(@NotNull ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossEvent.removePlayer(player);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // The bar caches its name, so it must be refreshed whenever the display name changes.
        bossEvent.setName(getDisplayName());
    }

    /**
     * A line, sent to every player within {@link #SPEAK_RADIUS}.
     */
    private void say(String key) {
        // Server only. The speaker tag is bold dark red, and the translated line is gray.
        if (!(level() instanceof ServerLevel level)) return;
        Component line = Component.literal("<").append(Component.translatable("entity.trnightmare.monspeet"))
                .append("> ").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD)
                .append(Component.translatable(key).withStyle(ChatFormatting.GRAY));
        // Compares squared distances against 64² = 4096, over the players of her own level only.
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(this) <= SPEAK_RADIUS * SPEAK_RADIUS) {
                player.sendSystemMessage(line);
            }
        }
    }

    private void sound(SoundEvent sound, float volume, float pitch) {
        // A null player means no listener is excluded from the sound.
        level().playSound(null, getX(), getY(), getZ(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    /** A valid target for her attacks: not her, not her partner, not her own kind, no creative players. */
    public boolean foe(Entity other) {
        // Rejects non-living entities, herself, the dead, spectators, allies, any DerieriEntity,
        // any other Monspeet, and players with instant-build (creative) abilities.
        if (!(other instanceof LivingEntity living) || other == this || !living.isAlive()
                || living.isSpectator() || isAlliedTo(living)
                || living instanceof DerieriEntity || living instanceof MonspeetEntity) {
            return false;
        }
        return !(living instanceof Player player && (player.getAbilities().instabuild || player.isSpectator()));
    }

    /** Turns her toward the target, at most maxTurn degrees per call. */
    private void face(@Nullable LivingEntity target, float maxTurn) {
        if (target == null) return;
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // When the target is within 0.01 blocks horizontally (the square root of 1.0E-4), the
        // angle is meaningless, so she keeps her facing.
        if (dx * dx + dz * dz < 1.0E-4) return;
        // This converts to the game's yaw convention: a target due +z gives atan2(1, 0) = 90°, and
        // 90 − 90 = 0, which is yaw south.
        float want = (float) (Mth.atan2(dz, dx) * (float) (180.0 / Math.PI)) - 90.0F;
        float yaw = Mth.approachDegrees(getYRot(), want, maxTurn);
        // Body and head are set as well, so forward(), which reads body rotation, and the launch
        // points follow the turn within the same tick.
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    /** The horizontal gap to a target — between the outlines, not the centres. */
    private double gapTo(LivingEntity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // Example: centres 5 blocks apart with widths 1.2 and 0.6 give 5 − 0.9 = 4.1. Overlapping
        // boxes give 0.
        double gap = Math.sqrt(dx * dx + dz * dz) - (getBbWidth() + target.getBbWidth()) * 0.5;
        return Math.max(0.0, gap);
    }

    private boolean encore() {
        return stage() == STAGE_ENCORE;
    }

    /** Encore and a nearby Derieri each multiply her damage. */
    private double scaled(double damage) {
        MonspeetConfig cfg = MonspeetConfig.get();
        // Example: base 100 with an encore multiplier of 1.5 and a partner multiplier of 1.2 gives
        // 180; with neither it stays 100.
        return damage * (encore() ? cfg.encoreDamageMultiplier : 1.0) * (partnered ? cfg.partnerDamageMultiplier : 1.0);
    }

    private int cooldown(int ticks) {
        // The int cast truncates, so 100 ticks with a multiplier of 0.65 becomes 65, and 7 ticks
        // with 0.5 becomes 3.
        return encore() ? (int) (ticks * MonspeetConfig.get().encoreCooldownMultiplier) : ticks;
    }

    /** Checked once a second — a living Derieri is either in range or not. */
    private void findPartner(MonspeetConfig cfg) {
        // A range of 0 or less turns the partner buff off. The search inflates her box, so it
        // covers a cube rather than a sphere.
        partnered = cfg.partnerRange > 0.0 && !level().getEntitiesOfClass(DerieriEntity.class,
                getBoundingBox().inflate(cfg.partnerRange), LivingEntity::isAlive).isEmpty();
    }

    // ---- immunities ------------------------------------------------------------------------------------

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        // While feigning, and against Derieri, only damage that bypasses invulnerability lands.
        boolean bypass = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        // getEntity is the entity credited with the damage, so projectiles or effects credited to
        // a DerieriEntity are refused as well as direct blows.
        if (!bypass && (action() == FEIGN || source.getEntity() instanceof DerieriEntity)) {
            return false;
        }
        // super.hurt reports whether the damage actually landed, so hits blocked, for example,
        // during invulnerability frames leave the calm counter running.
        boolean hurt = super.hurt(source, amount);
        if (hurt) calm = 0; // resets the calm counter used by regeneration
        return hurt;
    }

    @Override
    public boolean isInvulnerableTo(@NotNull DamageSource source) {
        // Suffocation and fall damage never land; causeFallDamage below also skips the fall
        // itself.
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL)) return true;
        // Her own damage never hurts her.
        if (source.getEntity() == this) return true;
        return super.isInvulnerableTo(source);
    }

    @Override
    public boolean canBeAffected(@NotNull MobEffectInstance effect) {
        Holder<MobEffect> holder = effect.getEffect();
        // Effects are compared by registry holder; anything else goes through the normal checks.
        if (holder.equals(TensuraMobEffects.getReference(TensuraMobEffects.PETRIFICATION))
                || holder.equals(TensuraMobEffects.getReference(TensuraMobEffects.FEAR))
                || holder.equals(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN))) {
            return false; // immune to petrification, fear and black burn
        }
        return super.canBeAffected(effect);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, @NotNull DamageSource source) {
        return false;
    }

    // ---- brains ----------------------------------------------------------------------------------------

    /** Keeps Reticence learned and toggled on, and its domain open around her. */
    private void keepReticence(MonspeetConfig cfg) {
        // With the domain turned off in config nothing happens, and any Reticence she already has
        // is left as it is.
        if (!cfg.domain) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(this);
        // Learned once, then toggled on and flagged as changed on both the instance and the
        // storage. The domain is opened again on every once-a-second call.
        if (storage.getSkill(UniqueSkills.RETICENCE.get()).isEmpty()) {
            SkillHelper.learnSkill(this, UniqueSkills.RETICENCE.get());
        }
        storage.getSkill(UniqueSkills.RETICENCE.get()).ifPresent(instance -> {
            if (!instance.isToggled()) {
                instance.setToggled(true);
                instance.markDirty();
                storage.markDirty();
            }
        });
        ReticenceDomain.openDomain(this);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (!(level() instanceof ServerLevel level)) return;
        MonspeetConfig cfg = MonspeetConfig.get();

        // Clamped so health above the maximum, or below zero, still gives a bar fraction between 0
        // and 1.
        bossEvent.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0.0F, 1.0F));
        // Counts up every step; hurt sets it back to 0 when damage lands.
        calm++;

        // Once a second: skill upkeep, the partner check and regeneration.
        if (tickCount % 20 == 0) {
            keepReticence(cfg);
            findPartner(cfg);
            // Regeneration is held off during the feign so she stays down until the rise. Example:
            // with regenPerSecond 50 and calm 150, she heals 100.
            if (getHealth() < getMaxHealth() && action() != FEIGN) {
                // Regeneration doubles after 100 ticks without being hurt.
                heal((float) (cfg.regenPerSecond * (calm > 100 ? 2.0 : 1.0)));
            }
        }

        // Cooldowns only advance while she is idle.
        if (!acting()) {
            if (boltCooldown > 0) boltCooldown--;
            if (flockCooldown > 0) flockCooldown--;
            if (firestormCooldown > 0) firestormCooldown--;
            if (silenceCooldown > 0) silenceCooldown--;
        }

        // Whatever goal set them, a DerieriEntity or another Monspeet is dropped as a target, so
        // neither think nor the gestures aim at them.
        LivingEntity target = getTarget();
        if (target instanceof DerieriEntity || target instanceof MonspeetEntity) {
            setTarget(null);
            target = null;
        }
        // The first time a player becomes her target, she greets everyone in range once.
        if (!greeted && target instanceof Player) {
            greeted = true;
            say("trnightmare.monspeet.greet");
        }

        // At low health in the first stage she feigns death, which leads into her encore.
        if (stage() == STAGE_NORMAL && action() != FEIGN && getHealth() <= getMaxHealth() * cfg.feignHealth) {
            // Example: with feignHealth 0.25 and 18000 maximum health, she feigns at 4500 or
            // below. Her health is not restored until the rise.
            feign();
        }

        // Each gesture acts on exact ages (t == ...), so perform must run on every server step
        // while an action is active.
        if (acting()) {
            perform(level, cfg, action(), (int) actionAge(0.0F), target);
        }
    }

    // ---- choosing ------------------------------------------------------------------------------------------

    /** Foes standing within the given radius of her right now. */
    private int crowd(double radius) {
        // The box reaches the given radius horizontally and 3 blocks vertically, and the count
        // uses foe, so her current target counts too.
        return level().getEntities(this, getBoundingBox().inflate(radius, 3.0, radius), this::foe).size();
    }

    /**
     * Priority order is firestorm, then silence, then flock, then bolt; the first match starts,
     * its cooldown is charged, and true tells CombatGoal to skip movement this tick.
     */
    private boolean think(LivingEntity target, double gap, boolean sees) {
        MonspeetConfig cfg = MonspeetConfig.get();
        RandomSource random = getRandom();

        // The firestorm: when the target is close or a crowd gathers
        if (firestormCooldown <= 0 && (gap < cfg.crowdedRange
                || crowd(cfg.firestormRadius) >= Math.max(1, cfg.crowdedFoes))) {
            // Either condition alone is enough: a target closer than crowdedRange triggers the
            // firestorm with a single foe, and crowdedFoes below 1 is treated as 1.
            firestormCooldown = cooldown(cfg.firestormCooldown);
            begin(FIRESTORM);
            say("trnightmare.monspeet.firestorm");
            return true;
        }
        // Silence, now and then, when the target is within its radius
        if (cfg.domain && cfg.silenceCooldown > 0 && silenceCooldown <= 0
                && gap < ReticenceConfig.get().silenceRadius && random.nextInt(6) == 0) {
            // Even when eligible, the silence starts on only 1 in 6 ticks, so it is delayed by a
            // random few ticks. Its range comes from Reticence's config rather than Monspeet's.
            silenceCooldown = cooldown(cfg.silenceCooldown);
            begin(SILENCE);
            say("trnightmare.monspeet.silence");
            return true;
        }
        // The flock: a cloud of chasing black-fire birds
        if (flockCooldown <= 0 && sees && gap < cfg.flockRange && random.nextInt(3) == 0) {
            flockCooldown = cooldown(cfg.flockCooldown);
            // Mth.nextInt includes both ends, and a flockMax below flockMin collapses to flockMin.
            // Example: min 3, max 5 and 2 encore extras give 5 to 7 birds; the count is capped at
            // 8.
            int birds = Mth.nextInt(random, Math.max(1, cfg.flockMin), Math.max(Math.max(1, cfg.flockMin), cfg.flockMax))
                    + (encore() ? Math.max(0, cfg.encoreExtraBirds) : 0);
            entityData.set(SHOTS, Math.min(birds, 8));
            begin(FLOCK);
            say(encore() ? "trnightmare.monspeet.flock_encore" : "trnightmare.monspeet.flock");
            return true;
        }
        // The bolt: a single shot, or a volley in her encore
        if (boltCooldown <= 0 && sees && gap < cfg.boltRange) {
            boltCooldown = cooldown(cfg.boltCooldown);
            // The encore volley is clamped to 1..4 shots whatever encoreBolts says; the normal
            // stage always fires one.
            entityData.set(SHOTS, encore() ? Mth.clamp(cfg.encoreBolts, 1, MAX_VOLLEY) : 1);
            begin(BOLT);
            return true;
        }
        return false;
    }

    // ---- gestures --------------------------------------------------------------------------------------------

    /** Launch point in front of her eyes, offset to the right or left side. */
    private Vec3 hand(boolean right) {
        Vec3 fwd = forward();
        // Forward crossed with up points to her right: facing +z, the cross product is (−1, 0, 0).
        // So right = true puts the launch point 0.4 blocks to her right, 0.7 ahead and 0.35 below
        // her eyes.
        Vec3 side = fwd.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
        return getEyePosition()
                .add(fwd.scale(0.7))
                .add(side.scale(right ? 0.4 : -0.4))
                .add(0.0, -0.35, 0.0);
    }

    /** Direction to the target's centre, or forward when there is no usable target. */
    private Vec3 aim(Vec3 from, @Nullable LivingEntity target) {
        // The vector toward the target is returned unscaled; forward() is used when there is no
        // target or the target's centre is within 0.01 blocks of the launch point.
        if (target == null) return forward();
        Vec3 to = target.getBoundingBox().getCenter().subtract(from);
        return to.lengthSqr() < 1.0E-4 ? forward() : to;
    }

    private int burnTicks() {
        // A negative config value becomes 0, which radial treats as no burn.
        return Math.max(0, MonspeetConfig.get().blackBurnTicks);
    }

    private void perform(ServerLevel level, MonspeetConfig cfg, int action, int t, @Nullable LivingEntity target) {
        switch (action) {
            case BOLT -> {
                face(target, 25.0F);
                int shots = Math.max(1, shots()); // synced: the volley the client draws matches the server's count
                // At most one shot index matches a given age. Example with three shots: ages 8, 11
                // and 14 fire from the right, left and right hands, turned −6°, 0° and +6° about
                // the vertical axis, and the gesture ends at max(18, 20) = 20.
                for (int i = 0; i < shots; i++) {
                    if (t == BOLT_AT + i * VOLLEY_EVERY) {
                        Vec3 from = hand(i % 2 == 0);
                        Vec3 dir = aim(from, target);
                        if (shots > 1) {
                            float spread = (i - (shots - 1) * 0.5F) * 6.0F;
                            dir = dir.yRot(spread * (float) (Math.PI / 180.0));
                        }
                        MonspeetFlameEntity.bolt(this, from, dir, target, scaled(cfg.boltDamage),
                                cfg.boltSpeed, cfg.boltRadius, burnTicks());
                        sound(SoundEvents.BLAZE_SHOOT, 1.6F, 0.5F);
                    }
                }
                // The end age grows with the volley, so the last shot always has 6 ticks before
                // the gesture stops.
                if (t >= Math.max(BOLT_TICKS, BOLT_AT + (shots - 1) * VOLLEY_EVERY + 6)) stopAction();
            }
            case FLOCK -> {
                face(target, 20.0F);
                if (t == 2) sound(SoundEvents.FIRECHARGE_USE, 2.0F, 0.5F);
                int birds = Math.max(1, shots());
                // Example: at age 20, index (20 − 14) / 3 = 2 is the third bird. It is released
                // only on multiples of 3 after age 14, and only while the index is below the
                // synced count.
                int i = (t - FLOCK_AT) / FLOCK_EVERY;
                if (t >= FLOCK_AT && (t - FLOCK_AT) % FLOCK_EVERY == 0 && i < birds) {
                    Vec3 fwd = forward();
                    Vec3 side = fwd.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
                    // Spread across a lane in front of her, released in order.
                    float lane = birds > 1 ? ((float) i / (birds - 1)) * 2.0F - 1.0F : 0.0F;
                    // Example with 5 birds: index 0 gives lane −1, 1.6 blocks to her left; index 2
                    // gives lane 0, centred. Each bird starts 0.6 above the top of her box and 0.4
                    // ahead.
                    Vec3 from = position().add(0.0, getBbHeight() + 0.6, 0.0)
                            .add(side.scale(lane * 1.6)).add(fwd.scale(0.4));
                    // The launch direction fans out with the lane and tilts upward; it is not
                    // aimed at the target, which is passed along to bird separately.
                    Vec3 dir = fwd.add(side.scale(lane * 0.9)).add(0.0, 0.6, 0.0);
                    MonspeetFlameEntity.bird(this, from, dir, target, scaled(cfg.birdDamage),
                            cfg.birdSpeed, cfg.birdRadius, burnTicks());
                }
                if (t >= FLOCK_TICKS) stopAction();
            }
            case FIRESTORM -> {
                if (t == 2) sound(SoundEvents.BLAZE_AMBIENT, 2.0F, 0.5F);
                if (t == FIRESTORM_AT) {
                    // The burst centres on her position, with a push of 1.5 and a lift of 0.5.
                    radial(level, position(), cfg.firestormRadius, scaled(cfg.firestormDamage),
                            1.5, 0.5);
                    sound(SoundEvents.GENERIC_EXPLODE.value(), 2.5F, 0.6F);
                    sound(SoundEvents.FIRECHARGE_USE, 2.5F, 0.5F);
                }
                if (t >= FIRESTORM_TICKS) stopAction();
            }
            case SILENCE -> {
                face(target, 15.0F);
                // The silence itself happens once, at age 12; the rest of the gesture only keeps
                // her turning.
                if (t == SILENCE_AT) ReticenceDomain.silence(this);
                if (t >= SILENCE_TICKS) stopAction();
            }
            case FEIGN -> {
                // Age 0 only occurs on the step after begin(FEIGN), so the line and sound play
                // once per feign.
                if (t == 0) {
                    say("trnightmare.monspeet.feign");
                    sound(getDeathSound(), 1.0F, 1.0F);
                }
                if (t == FEIGN_RISE_FROM) sound(SoundEvents.WARDEN_EMERGE, 2.0F, 1.1F);
                if (t == FEIGN_RISE_AT) {
                    // Rise into the encore: stage change, restored health, and a burst around her.
                    entityData.set(STAGE, STAGE_ENCORE);
                    bossEvent.setName(getDisplayName());
                    // BossPhaseHeal.restore runs once, at the moment of the stage change.
                    BossPhaseHeal.restore(this);
                    // The rise burst uses the rise radius and damage, scaled by the encore
                    // multiplier because the stage was set just above, and a stronger push of 2.0.
                    radial(level, position(), cfg.riseRadius, scaled(cfg.riseDamage), 2.0, 0.5);
                    sound(SoundEvents.WARDEN_SONIC_BOOM, 2.5F, 0.9F);
                    say("trnightmare.monspeet.encore");
                }
                if (t >= FEIGN_TICKS) stopAction();
            }
            // An unknown action code is cleared at once, so she never stays stuck in it.
            default -> stopAction();
        }
    }

    /** A burst around a point: damage falling off with distance, black burn, and a shove outward. */
    private void radial(ServerLevel level, Vec3 at, double radius, double damage, double push, double lift) {
        // Damage is credited to her, and isInvulnerableTo makes her immune to her own sources.
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(
                level, TensuraDamageTypes.DARKNESS_ELEMENTAL, this);
        int burn = burnTicks();
        // The box is only a coarse filter; the distance test below trims it to a vertical
        // cylinder.
        for (Entity e : level.getEntities(this, new AABB(at, at).inflate(radius, 3.0, radius), this::foe)) {
            LivingEntity target = (LivingEntity) e;
            double dx = target.getX() - at.x;
            double dz = target.getZ() - at.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            // Half the target's width is added, so a target whose side touches the edge of the
            // radius still counts.
            if (d > radius + target.getBbWidth() * 0.5) continue;
            // Clearing invulnerability frames lets the burst land even on a target hit moments
            // before.
            target.invulnerableTime = 0;
            // Damage falls off linearly to half at the edge. Example: radius 10 and damage 200
            // give 150 at a distance of 5 and 100 at 10 or beyond. Burn is applied only when the
            // hit lands and burn ticks are above 0.
            if (target.hurt(source, (float) (damage * (1.0 - 0.5 * Math.min(1.0, d / radius)))) && burn > 0) {
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN),
                        burn, 0, false, true, true), this);
            }
            // A target standing on the centre is pushed along her facing, since there is no
            // direction away from it.
            Vec3 away = d < 1.0E-3 ? forward() : new Vec3(dx / d, 0.0, dz / d);
            // The push is added to the target's current velocity rather than replacing it.
            target.setDeltaMovement(target.getDeltaMovement().add(away.scale(push)).add(0.0, lift, 0.0));
            target.hurtMarked = true; // ship the shove to their client, not only ours
        }
    }

    // ---- death and removal ------------------------------------------------------------------------------------

    /** Closes the domain and the bar — nothing of the fight outlives the fight. */
    private void cleanup() {
        // Called from both die and remove, so the bar and the domain are cleared however she
        // leaves.
        bossEvent.removeAllPlayers();
        ReticenceDomain.closeDomain(this);
    }

    @Override
    public void die(@NotNull DamageSource source) {
        // A lethal blow that does not bypass invulnerability, in the normal stage and outside a
        // feign, is turned into the feign when feignOnLethal is on. Damage that bypasses
        // invulnerability kills her outright.
        if (!level().isClientSide() && stage() == STAGE_NORMAL && action() != FEIGN
                && MonspeetConfig.get().feignOnLethal && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // A lethal blow in the first stage starts the feign instead of killing her.
            setHealth(1.0F);
            feign();
            return;
        }
        // The normal death runs first; the cleanup and the death line follow only on the server.
        super.die(source);
        if (!level().isClientSide()) {
            cleanup();
            say("trnightmare.monspeet.death");
        }
    }

    @Override
    public void remove(@NotNull Entity.RemovalReason reason) {
        super.remove(reason);
        // remove also runs on chunk unload, so the domain closes when she is unloaded too.
        if (!level().isClientSide()) cleanup();
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // She is never despawned for distance.
        return false;
    }

    @Override
    public int getMaxSpawnClusterSize() {
        return 1; // she does not travel with company
    }

    // ---- sounds ------------------------------------------------------------------

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        // No ambient sound; she speaks only through say.
        return null;
    }

    @Override
    protected SoundEvent getHurtSound(@NotNull DamageSource source) {
        return SoundEvents.PLAYER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.PLAYER_DEATH;
    }

    // ---- persistence ---------------------------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        // Only stage and greeted are saved; cooldowns, calm, partner and the current action start
        // fresh after a load.
        super.addAdditionalSaveData(tag);
        tag.putInt("Stage", stage());
        tag.putBoolean("Greeted", greeted);
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A saved stage outside 0..1 is clamped.
        entityData.set(STAGE, Mth.clamp(tag.getInt("Stage"), STAGE_NORMAL, STAGE_ENCORE));
        greeted = tag.getBoolean("Greeted");
        // An interrupted feign does not resume. If she loads in the normal stage with health still
        // at or below the feign threshold, the next server step starts the feign again.
        entityData.set(ACTION, 0); // never wake mid-gesture
        // The bar name is refreshed so a loaded encore shows its title.
        bossEvent.setName(getDisplayName());
    }

    // ---- animation ---------------------------------------------------------------------------------------

    @Nullable
    private RawAnimation actionAnimation(int action) {
        return switch (action) {
            // A bolt with more than one synced shot plays the volley animation.
            case BOLT -> shots() > 1 ? ANIM_VOLLEY : ANIM_BOLT;
            case FLOCK -> ANIM_FLOCK;
            case FIRESTORM -> ANIM_FIRESTORM;
            case SILENCE -> ANIM_SILENCE;
            case FEIGN -> ANIM_FEIGN;
            default -> null;
        };
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller blends over 2 ticks; the death animation wins over everything else.
        controllers.add(new AnimationController<>(this, "main", 2, state -> {
            if (isDeadOrDying()) {
                state.setAnimation(ANIM_DEATH);
                return PlayState.CONTINUE;
            }
            int action = action();
            RawAnimation animation = actionAnimation(action);
            if (animation != null) {
                int start = entityData.get(ACTION_START);
                // A new action, or the same action with a new start time, restarts the animation
                // instead of letting it continue from where it was.
                if (action != shownAction || start != shownStart) {
                    shownAction = action;
                    shownStart = start;
                    state.getController().forceAnimationReset();
                }
                state.setAnimation(animation);
                return PlayState.CONTINUE;
            }
            // Cleared while idle, so the next action always counts as a change.
            shownAction = -1;
            if (state.isMoving()) {
                // Walking or running is picked by horizontal speed against RUN_SPEED_SQR.
                state.setAnimation(getDeltaMovement().horizontalDistanceSqr() > RUN_SPEED_SQR ? ANIM_RUN : ANIM_WALK);
                return PlayState.CONTINUE;
            }
            state.setAnimation(ANIM_IDLE);
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // The GeckoLib cache created when the entity was built.
        return cache;
    }

    // ---------------------------------------------------------------------- movement

    /**
     * Her steering: weigh an attack first, then close in when the target is far,
     * give ground when it is near, and hold still in between.
     */
    private static final class CombatGoal extends Goal {

        /**
         * The boss this goal steers; it calls her private think and gapTo.
         */
        private final MonspeetEntity monspeet;
        private int repath;

        CombatGoal(MonspeetEntity monspeet) {
            this.monspeet = monspeet;
            // MOVE and LOOK keep lower-priority goals from steering or turning her while this goal
            // runs.
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // The goal stays active through a running gesture even after the target is lost, so
            // navigation keeps being stopped.
            return monspeet.acting() || (monspeet.getTarget() != null && monspeet.getTarget().isAlive());
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void start() {
            // Starting at 0 means the first tick's decrement reaches −1, so she plans a move at
            // once.
            repath = 0;
        }

        @Override
        public void stop() {
            // Stops any leftover path when the goal ends.
            monspeet.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Without this the goal would tick every other game tick, and think's exact-age
            // gestures and random rolls would run at half rate.
            return true;
        }

        @Override
        public void tick() {
            // During a gesture she stands still and makes no movement choice.
            if (monspeet.acting()) {
                monspeet.getNavigation().stop();
                return;
            }
            LivingEntity target = monspeet.getTarget();
            if (target == null || !target.isAlive()) return;
            // Looks at the target at up to 30° per tick on both axes.
            monspeet.getLookControl().setLookAt(target, 30.0F, 30.0F);

            // Weigh her actions BEFORE walking: a bolt or the flock should
            // begin in the step it was chosen, not after a beat of closing in.
            double gap = monspeet.gapTo(target);
            if (monspeet.think(target, gap, monspeet.getSensing().hasLineOfSight(target))) return;
            // Movement is decided only every few ticks, while think runs every tick.
            if (--repath > 0) return;
            // nextInt(5) gives 0 to 4, so 4 to 8 ticks pass between movement decisions.
            repath = 4 + monspeet.getRandom().nextInt(5);

            // Beyond a 14-block gap she closes in at speed 1.0; when no path can be made, the next
            // try waits 10 more ticks.
            if (gap > 14.0) {
                if (!monspeet.getNavigation().moveTo(target, 1.0)) repath += 10;
            } else if (gap < 6.0) {
                // Too close for flame work: give a few blocks of ground.
                Vec3 away = monspeet.position().subtract(target.position()).multiply(1.0, 0.0, 1.0);
                // The retreat point is 6 blocks straight away from the target on the flat; when
                // the two are at the same spot, it is 6 blocks behind her facing.
                Vec3 spot = monspeet.position().add(away.lengthSqr() < 1.0E-4
                        ? monspeet.forward().scale(-6.0) : away.normalize().scale(6.0));
                // She retreats slightly faster than she advances.
                monspeet.getNavigation().moveTo(spot.x, spot.y, spot.z, 1.15);
            } else {
                // With a gap of 6 to 14 blocks she holds her ground.
                monspeet.getNavigation().stop();
            }
        }
    }
}
