/*
 * Runs a large boss mob that performs one timed action at a time, stored as an action id and a
 * start tick in synced entity data so clients can animate it from actionAge. Each server AI tick
 * regenerates health, counts down cooldowns, and either steps the running action through perform
 * or, when the mob is free, starts the one-time full-size change. While no action runs, CombatGoal
 * measures the gap to the target and asks think to start an ability; begin stamps the action and
 * end clears it. Attack helpers read FraudrinConfig at call time and scale reach and damage by the
 * full-size state. The static SEALED and WARNED maps are shared by every instance and are filled
 * only through onSelfish.
 */
package com.github.ixrotro.trnightmare.entity.demon;

import com.github.ixrotro.trnightmare.config.mob.FraudrinConfig;
import com.github.ixrotro.trnightmare.entity.StagedBoss;
import com.github.ixrotro.trnightmare.event.SpawnLogHandler;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fraudrin boss.
 *
 * <h3>Kit</h3>
 * <ul>
 *   <li><b>Claw</b> — a frontal swipe that causes bleeding.</li>
 *   <li><b>Spear</b> — a lunging thrust along a line.</li>
 *   <li><b>Devour</b> — grabs the nearest foe, bites it three times
 *       (healing from the damage dealt), then throws it.</li>
 *   <li><b>Volley</b> — marks up to {@link #MAX_MARKS} visible foes and
 *       hits each with a slowing bolt.</li>
 *   <li><b>Stomp</b> — a knockback shockwave around the body.</li>
 *   <li><b>Blast</b> — in full size only: a charged area blast that is
 *       broken into a stagger if enough damage is dealt while charging.</li>
 * </ul>
 *
 * <h3>Full size</h3>
 * Once per encounter, at {@code fullSizeHealth} of its health, it grows by
 * {@code fullSizeScale}: bigger hitbox and reach, more damage dealt and a
 * different share of damage taken.
 *
 * <h3>Selfish acts</h3>
 * A player who acts selfishly near a living Fraudrin is sealed for
 * {@code amnesiaTicks} ticks and given nausea.
 */
public class FraudrinEntity extends Monster implements StagedBoss {

    // ── Boss-bar phases ───────────────────────────────────────────────
    public static final List<String> STAGES = List.of("normal", "full_size");

    // ── Actions (synced; 0 = none) ────────────────────────────────────
    public static final int CLAW = 1;
    public static final int SPEAR = 2;
    public static final int DEVOUR = 3;
    public static final int VOLLEY = 4;
    public static final int STOMP = 5;
    /**
     * FULL_SIZE and STAGGER are never chosen by think: FULL_SIZE starts from the health trigger or
     * enterBossStage, and STAGGER only from hurt when a blast charge is broken.
     */
    public static final int FULL_SIZE = 6;
    public static final int BLAST = 7;
    public static final int STAGGER = 8;

    /** Action tick counts and hit frames. */
    public static final int CLAW_TICKS = 22;
    /**
     * perform turns toward the target only while the action age is below 9, so the swipe direction
     * is fixed a few ticks before claw() runs on this tick.
     */
    public static final int CLAW_HIT = 11;
    public static final int SPEAR_TICKS = 34;
    public static final int SPEAR_CLASP = 14;
    /**
     * The lunge impulse is applied on this tick and spear() runs on this tick and the four after
     * it (17 to 21); turning stops before 15 and the action ends at SPEAR_TICKS.
     */
    public static final int SPEAR_HIT = 17;
    public static final int DEVOUR_TICKS = 44;
    /**
     * On this tick the nearest foe is picked; it is held at the mouth only on ticks strictly
     * between this value and DEVOUR_THROW, so 11 to 35.
     */
    public static final int DEVOUR_GRAB = 10;
    /**
     * A bite lands only when the tick matches an entry and the prey is held, so every entry must
     * lie strictly between DEVOUR_GRAB and DEVOUR_THROW or it never fires.
     */
    public static final int[] DEVOUR_BITES = {18, 24, 30};
    /**
     * The prey is released on this tick; the action keeps running until DEVOUR_TICKS (44) with no
     * prey.
     */
    public static final int DEVOUR_THROW = 36;
    public static final int VOLLEY_TICKS = 30;
    /**
     * Targets are marked on tick 2, the shot sound plays here, and damage is applied at
     * VOLLEY_FIRE + VOLLEY_FLIGHT, tick 20; marks are cleared at VOLLEY_TICKS.
     */
    public static final int VOLLEY_FIRE = 14;
    /** Ticks before each volley bolt reaches its marked target. */
    public static final int VOLLEY_FLIGHT = 6;
    public static final int STOMP_TICKS = 30;
    /**
     * Turning stops before tick 14 so the shockwave centre is fixed before it hits on this tick.
     */
    public static final int STOMP_HIT = 18;
    public static final int FULL_TICKS = 60;
    /** When the size-gain shockwave hits — monologue runs first. */
    public static final int FULL_AT = 30;
    /** Blast action length and the tick it detonates. */
    public static final int BLAST_TICKS = 90;
    /**
     * Only damage taken before this tick counts toward breaking the charge; the charge sound plays
     * on ticks 0, 10 and so on up to 70.
     */
    public static final int BLAST_AT = 80;
    /**
     * Sets the size of the MARKS accessor array and the most foes a volley can mark; devour reuses
     * slot 0 to show the held prey.
     */
    public static final int MAX_MARKS = 6;
    public static final int AMNESIA_FX_TICKS = 40;

    /**
     * Compared against squared distance, so speech reaches players within 64 blocks of the mob
     * (4096 squared).
     */
    private static final double SPEAK_RADIUS = 64.0;
    /**
     * After each taunt the countdown is reset to this value plus a random 0 to 119 ticks.
     */
    private static final int TAUNT_TICKS = 260;

    /** player UUID → seal expiry (level game time). */
    private static final Map<UUID, Long> SEALED = new ConcurrentHashMap<>();
    /** player UUID → game time of the last spoken warning. */
    private static final Map<UUID, Long> WARNED = new ConcurrentHashMap<>();

    /**
     * Holds one of the action constants, or 0 when idle; acting() and the goal's movement hold
     * both read it.
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(FraudrinEntity.class, EntityDataSerializers.INT);
    /**
     * Game time at begin(), cast to int; actionAge subtracts it from the current game time to get
     * the action's age.
     */
    private static final EntityDataAccessor<Integer> ACTION_START =
            SynchedEntityData.defineId(FraudrinEntity.class, EntityDataSerializers.INT);
    /**
     * Set true on the FULL_AT tick of the FULL_SIZE action and restored from save data; scale(),
     * damage multipliers, name and hitbox all follow it.
     */
    private static final EntityDataAccessor<Boolean> FULL =
            SynchedEntityData.defineId(FraudrinEntity.class, EntityDataSerializers.BOOLEAN);
    /** Damage taken while charging the blast, as a 0..1 share of the break threshold. */
    private static final EntityDataAccessor<Float> STRAIN =
            SynchedEntityData.defineId(FraudrinEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Entity id of the player this mob last sealed; starts at 0.
     */
    private static final EntityDataAccessor<Integer> PUNISHED =
            SynchedEntityData.defineId(FraudrinEntity.class, EntityDataSerializers.INT);
    /**
     * Defaults to -1000 so punishAge is already large before any seal has been applied.
     */
    private static final EntityDataAccessor<Integer> PUNISH_AT =
            SynchedEntityData.defineId(FraudrinEntity.class, EntityDataSerializers.INT);
    /** Marked entity ids for the volley (0 = none). */
    private static final EntityDataAccessor<Integer>[] MARKS = new EntityDataAccessor[MAX_MARKS];
    static {
        // Each defineId call reserves the next data slot for this class, so the marks take the
        // slots after the accessors declared above.
        for (int i = 0; i < MAX_MARKS; i++) {
            MARKS[i] = SynchedEntityData.defineId(FraudrinEntity.class, EntityDataSerializers.INT);
        }
    }

    /**
     * The bar's name is taken at construction and refreshed by setCustomName, by the full-size
     * change and after loading.
     */
    private final ServerBossEvent bossEvent =
            new ServerBossEvent(this.getDisplayName(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);
    /**
     * Entity ids already hit during the current action; begin() clears it, and only spear() reads
     * it.
     */
    private final Set<Integer> struck = new HashSet<>();

    /** Ability cooldowns (ticks). */
    private int clawCooldown;
    /**
     * Starting values delay each ability after spawn, for example no spear for the first 60 free
     * ticks; these cooldowns only count down while no action runs.
     */
    private int spearCooldown = 60;
    private int devourCooldown = 120;
    /**
     * Gates the volley action, not a separate spike attack.
     */
    private int spikeCooldown = 80;
    private int stompCooldown = 100;
    /**
     * Starts at 0, but a blast also needs full size and health at or below blastHealth, so it
     * cannot open a fight.
     */
    private int blastCooldown;
    /** Ticks since last hurt; regen doubles after 100. */
    private int calm;
    /** Taunt cadence during combat. */
    private int tauntIn = TAUNT_TICKS;
    /**
     * Saved with the entity, so a reloaded mob does not greet again.
     */
    private boolean greeted;
    /** Full size happens once per encounter. */
    private boolean usedFull;
    /** Damage taken since the current blast charge began. */
    private float chargeTaken;
    /** The grabbed prey's UUID, during DEVOUR only. */
    @Nullable
    private UUID held;

    public FraudrinEntity(EntityType<? extends FraudrinEntity> type, Level level) {
        super(type, level);
        // Experience granted when the mob is killed by a player.
        this.xpReward = 900;
    }

    // ── Attributes ───────────────────────────────────────────────────

    public static AttributeSupplier.Builder createAttributes() {
        // Base attribute values; finalizeSpawn overrides max health, attack damage and spiritual
        // health from the config when the mob is first spawned.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 14000.0)
                .add(Attributes.ATTACK_DAMAGE, 360.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.5)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.95)
                .add(Attributes.ARMOR, 18.0)
                .add(Attributes.ARMOR_TOUGHNESS, 10.0)
                .add(Attributes.STEP_HEIGHT, 1.5)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 16000.0)
                .add(TensuraAttributes.MAX_MAGICULE, 500000.0)
                .add(TensuraAttributes.MAX_AURA, 500000.0);
    }

    // ── Spawn rules ──────────────────────────────────────────────────

    public static boolean checkFraudrinSpawnRules(
            EntityType<FraudrinEntity> type, ServerLevelAccessor level, MobSpawnType reason,
            BlockPos pos, RandomSource random) {
        // Only natural and chunk-generation spawns go through the config checks; any other spawn
        // reason goes straight to demonBaseRules.
        if (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION) {
            FraudrinConfig cfg = FraudrinConfig.get();
            boolean hell = RedDemonEntity.inHell(level);
            boolean nether = level.getLevel().dimension().equals(Level.NETHER);
            // Hell takes precedence over the Nether check; any other dimension uses the wild
            // settings and is reported as Overworld in the log.
            boolean allowed = hell ? cfg.hellSpawn : nether ? cfg.naturalSpawn : cfg.wildSpawn;
            if (!allowed) {
                SpawnLogHandler.reason(type, level,
                        (hell ? "Hell" : nether ? "Nether" : "Overworld") + " spawning is off in the config");
                return false;
            }
            // Outside hell and the Nether the spawn is allowed only at night.
            if (!hell && !nether && !level.getLevel().isNight()) {
                SpawnLogHandler.reason(type, level, "it is daytime in the Overworld");
                return false;
            }
            double chance = hell ? cfg.hellSpawnChance : nether ? cfg.spawnChance : cfg.wildSpawnChance;
            // nextDouble is in [0, 1), so a chance of 0.05 passes about 5% of rolls, 1 or more
            // always passes and 0 or less never does.
            if (random.nextDouble() >= chance) {
                SpawnLogHandler.reason(type, level, "lost the " + RedDemonEntity.percent(chance) + " spawn chance roll");
                return false;
            }
            // Looks for any Fraudrin in a box reaching spawnSpacing blocks from the position on
            // each axis; a spacing of 0 or less skips the check.
            if (cfg.spawnSpacing > 0 && !level.getEntitiesOfClass(FraudrinEntity.class,
                    new AABB(pos).inflate(cfg.spawnSpacing)).isEmpty()) {
                SpawnLogHandler.reason(type, level,
                        "another Fraudrin within " + cfg.spawnSpacing + " blocks");
                return false;
            }
        }
        // Every spawn reason, checked or not, must still satisfy the shared demon rules.
        return RedDemonEntity.demonBaseRules(type, level, reason, pos, random);
    }

    /**
     * The instance-level check never rejects a position, so every spawn condition lives in
     * checkFraudrinSpawnRules.
     */
    @Override
    public boolean checkSpawnRules(@NotNull LevelAccessor level, @NotNull MobSpawnType reason) {
        return true;
    }

    // ── Sync'd data ──────────────────────────────────────────────────

    @Override
    protected void defineSynchedData(@NotNull SynchedEntityData.Builder builder) {
        // Every accessor must be defined here with its default before it can be read or set; the
        // marks all start at 0, meaning no target.
        super.defineSynchedData(builder);
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        builder.define(FULL, false);
        builder.define(STRAIN, 0.0f);
        builder.define(PUNISHED, 0);
        builder.define(PUNISH_AT, -1000);
        for (EntityDataAccessor<Integer> mark : MARKS) builder.define(mark, 0);
    }

    // ── Goals ────────────────────────────────────────────────────────

    @Override
    protected void registerGoals() {
        // CombatGoal takes the MOVE and LOOK flags at priority 1, so the stroll and look goals
        // only run while it is inactive.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new CombatGoal(this));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16.0f));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        // Attackers become targets first; otherwise the nearest visible player is chosen.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public SpawnGroupData finalizeSpawn(
            @NotNull ServerLevelAccessor level, @NotNull DifficultyInstance difficulty,
            @NotNull MobSpawnType reason, @Nullable SpawnGroupData data) {
        // Health and spiritual health are floored at 1 and claw damage at 0 so bad config values
        // cannot zero or invert them.
        FraudrinConfig cfg = FraudrinConfig.get();
        setBase(Attributes.MAX_HEALTH, Math.max(1.0, cfg.health));
        setBase(Attributes.ATTACK_DAMAGE, Math.max(0.0, cfg.clawDamage));
        setBase(TensuraAttributes.MAX_SPIRITUAL_HEALTH, Math.max(1.0, cfg.spiritualHealth));
        // Health is refilled after max health changes so the mob spawns at the configured full
        // health.
        setHealth(getMaxHealth());
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    /** Sets an attribute's base value when the attribute is present. */
    private void setBase(Holder<Attribute> attribute, double value) {
        // Attributes the entity does not have are skipped without error.
        AttributeInstance instance = getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    // ── Synced-state accessors ────────────────────────────────────────

    public int action() {
        // Server and client both read the synced value, so animation code sees the same action id
        // the AI runs.
        return entityData.get(ACTION);
    }

    public boolean acting() {
        return action() != 0;
    }

    /** Ticks into the current action (partial-tick aware), for animation. */
    public float actionAge(float partial) {
        // For example, with ACTION_START 1000, game time 1011 and partial 0.5 this returns 11.5;
        // the server passes 0 and truncates to an int tick.
        return this.level().getGameTime() - entityData.get(ACTION_START) + partial;
    }

    public boolean full() {
        return entityData.get(FULL);
    }

    public float strain() {
        return entityData.get(STRAIN);
    }

    /**
     * i must be in 0 to MAX_MARKS - 1; a value of 0 means the slot is empty.
     */
    public int mark(int i) {
        return entityData.get(MARKS[i]);
    }

    public int punished() {
        return entityData.get(PUNISHED);
    }

    /** Ticks since the selfish act that set the current seal. */
    public float punishAge(float partial) {
        // Measured from PUNISH_AT, so it grows without limit until this mob seals someone again.
        return this.level().getGameTime() - entityData.get(PUNISH_AT) + partial;
    }

    /** Current size multiplier. */
    public double scale() {
        // Floored at 1.0 so the config cannot shrink the boss: a fullSizeScale of 2.5 gives 2.5,
        // while 0.5 gives 1.0.
        return full() ? Math.max(1.0, FraudrinConfig.get().fullSizeScale) : 1.0;
    }

    // ── StagedBoss (boss-bar phase transitions) ──────────────────────

    @Override
    public List<String> bossStages() {
        return STAGES;
    }

    @Override
    public int bossStage() {
        // Stage index into STAGES, derived only from the synced full flag.
        return full() ? 1 : 0;
    }

    /** Boss-bar jump to "full_size" — same transformation the health trigger starts. */
    @Override
    public void enterBossStage(int stage) {
        // Stage 0 and an already grown mob are ignored, and nothing happens on the client side.
        if (stage < 1 || full()) return;
        if (!(this.level() instanceof ServerLevel)) return;
        usedFull = true;
        // Lowers health to the full-size threshold but never raises it: with max 14000 and
        // fullSizeHealth 0.5, health 9000 becomes 7000 and 5000 stays 5000.
        this.setHealth(Math.min(this.getHealth(), (float) (this.getMaxHealth() * FraudrinConfig.get().fullSizeHealth)));
        // Any held prey is thrown before the current action is cleared, so a devour cut short does
        // not leave a victim pinned.
        release();
        end();
        begin(FULL_SIZE);
    }

    // ── Size / rendering ──────────────────────────────────────────────

    @Override
    @NotNull
    public EntityDimensions getDefaultDimensions(@NotNull Pose pose) {
        EntityDimensions base = super.getDefaultDimensions(pose);
        // The base size is scaled by the same factor as reach and damage.
        return full() ? base.scale((float) scale()) : base;
    }

    @Override
    public void onSyncedDataUpdated(@NotNull EntityDataAccessor<?> data) {
        super.onSyncedDataUpdated(data);
        // Both sides recompute the hitbox when the full flag changes, so clients resize when the
        // synced value arrives.
        if (FULL.equals(data)) {
            this.refreshDimensions();
        }
    }

    // ── Identity ──────────────────────────────────────────────────────

    @Override
    @NotNull
    public Component getName() {
        // A custom name wins; otherwise the grown form uses its own translation key.
        if (this.hasCustomName() || !full()) return super.getName();
        return Component.translatable("entity.trnightmare.fraudrin.full");
    }

    // ── Action helpers ────────────────────────────────────────────────

    private void begin(int action) {
        // The start tick is recorded with the action so actionAge counts from 0 on this tick.
        entityData.set(ACTION, action);
        entityData.set(ACTION_START, (int) this.level().getGameTime());
        // Clears spear hit tracking so a new thrust can hit the same foes again.
        struck.clear();
        // Stops pathing so the mob stands still while the action runs.
        this.getNavigation().stop();
    }

    private void end() {
        // Marks are not cleared here; the volley and devour branches clear them themselves before
        // ending.
        entityData.set(ACTION, 0);
        // Strain is reset with every action end, so a broken or finished blast starts the next
        // charge at 0.
        entityData.set(STRAIN, 0.0f);
    }

    private void clearMarks() {
        // Zero is the empty value that volley() and client code skip.
        for (EntityDataAccessor<Integer> mark : MARKS) entityData.set(mark, 0);
    }

    /** Fraudrin's body facing direction. */
    public Vec3 forward() {
        // A horizontal unit vector from the body yaw (pitch 0), shared by every aim, lunge and
        // throw.
        return Vec3.directionFromRotation(0.0f, this.yBodyRot);
    }

    /** Mouth position: ahead of the body at jaw height, scaled up when full. */
    public Vec3 mouth() {
        // For a width of 2.0 at scale 1 this is 1.2 blocks ahead of the centre at 72% of the
        // height.
        return this.position()
                .add(forward().scale(this.getBbWidth() * 0.5 + 0.2 * scale()))
                .add(0.0, this.getBbHeight() * 0.72, 0.0);
    }

    /** Full-size damage multiplier for outgoing hits. */
    private double mult() {
        // Unlike scale(), the config value is used as is, with no floor.
        return full() ? FraudrinConfig.get().fullDamageMultiplier : 1.0;
    }

    // ── Bossbar ────────────────────────────────────────────────────

    @Override
    public void startSeenByPlayer(@NotNull ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Players join the boss bar when they start tracking the mob and leave it when they stop.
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
        // Keeps the bar title in step with the name shown above the mob.
        this.bossEvent.setName(this.getDisplayName());
    }

    // ── Speech ────────────────────────────────────────────────────────

    private void say(Component body) {
        // Only the server sends chat; on a client this returns without doing anything.
        if (!(this.level() instanceof ServerLevel level)) return;
        // The speaker tag is dark purple and bold, and the spoken text is a light purple copy of
        // the body.
        Component line = Component.literal("<")
                .append(Component.translatable("entity.trnightmare.fraudrin"))
                .append("> ")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD)
                .append(body.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
        for (ServerPlayer player : level.players()) {
            // Only players within SPEAK_RADIUS of the mob receive the line.
            if (player.distanceToSqr(this) <= SPEAK_RADIUS * SPEAK_RADIUS) {
                player.sendSystemMessage(line);
            }
        }
    }

    private void say(String key) {
        // Wraps a translation key so callers can pass keys directly.
        say(Component.translatable(key));
    }

    // ── Shared helpers ────────────────────────────────────────────────

    private void sound(SoundEvent sound, float volume, float pitch) {
        // A null player argument means every nearby client hears the sound, including any player
        // who caused it.
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                sound, SoundSource.HOSTILE, volume, pitch);
    }

    private boolean hostileTo(Entity entity) {
        // Rejects itself, non-living, dead, spectating and allied entities, and players in
        // creative mode; every area attack filters through this.
        if (!(entity instanceof LivingEntity living) || entity == this) return false;
        if (!living.isAlive() || living.isSpectator() || this.isAlliedTo(living)) return false;
        return !(living instanceof Player player
                && (player.getAbilities().instabuild || player.isSpectator()));
    }

    private void face(@Nullable LivingEntity target, float maxTurn) {
        if (target == null) return;
        // The two yaw angles below come from this horizontal offset only; height is ignored.
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // Skips targets almost exactly on top of the mob, where atan2 would give no usable
        // direction.
        if (dx * dx + dz * dz < 1.0E-4) return;
        // atan2 gives the angle from +X in radians; times degrees per radian minus 90 gives the
        // game's yaw, so a target straight along +Z yields yaw 0.
        float want = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90.0f;
        // Turns at most maxTurn degrees per call, so facing is spread over several ticks.
        float yaw = Mth.approachDegrees(this.getYRot(), want, maxTurn);
        this.setYRot(yaw);
        // Body yaw must follow because forward() and every attack direction are built from
        // yBodyRot.
        this.setYBodyRot(yaw);
        this.setYHeadRot(yaw);
    }

    /** Horizontal distance between hitbox edges (for reach checks). */
    private double gapTo(LivingEntity target) {
        // With a centre distance of 5, own width 2 and target width 0.6, the gap is 5 - 1.3 = 3.7;
        // overlapping hitboxes give 0.
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        double edges = (this.getBbWidth() + target.getBbWidth()) * 0.5;
        return Math.max(0.0, Math.sqrt(dx * dx + dz * dz) - edges);
    }

    // ── Combat tuning ────────────────────────────────────────────────

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        FraudrinConfig cfg = FraudrinConfig.get();
        // Damage that does not bypass invulnerability is refused for the whole FULL_SIZE action.
        if (action() == FULL_SIZE && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false; // the size-gain monologue cannot be interrupted
        }
        // The stagger multiplier replaces the full-size one rather than stacking with it.
        if (action() == STAGGER) {
            amount *= (float) cfg.staggerDamageTaken;
        } else if (full()) {
            amount *= (float) cfg.fullDamageTaken;
        }
        // The already scaled amount is passed on, so armour and other reductions apply after the
        // multipliers.
        boolean hit = super.hurt(source, amount);
        if (hit) {
            // Any landed hit resets the calm counter that doubles regeneration.
            calm = 0;
            // Strain counts the scaled requested amount, not the health actually lost, and only
            // before the detonation tick.
            if (action() == BLAST && actionAge(0.0f) < BLAST_AT) {
                chargeTaken += amount;
                // With blastBreak 2000 and 500 damage taken, strain is 0.25; the max with 1.0
                // prevents division by zero when blastBreak is 0 or less.
                entityData.set(STRAIN, (float) Mth.clamp(chargeTaken / Math.max(1.0, cfg.blastBreak), 0.0, 1.0));
                // Breaking the charge cancels the blast and starts a stagger; blastCooldown was
                // already set when the blast began.
                if (chargeTaken >= cfg.blastBreak) {
                    end();
                    begin(STAGGER);
                    say("trnightmare.fraudrin.blast.broken");
                    sound(SoundEvents.GLASS_BREAK, 3.0f, 0.5f);
                    sound(SoundEvents.WITHER_HURT, 2.0f, 0.5f);
                }
            }
        }
        return hit;
    }

    @Override
    public boolean isInvulnerableTo(@NotNull DamageSource source) {
        // Suffocation, fall damage and any damage whose source entity is the mob itself are
        // ignored.
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL)
                || source.getEntity() == this) return true;
        return super.isInvulnerableTo(source);
    }

    @Override
    public boolean canBeAffected(@NotNull MobEffectInstance effect) {
        // Holders are compared with the registry references from TensuraMobEffects.
        Holder<MobEffect> mob = effect.getEffect();
        if (mob.equals(TensuraMobEffects.getReference(TensuraMobEffects.PETRIFICATION))
                || mob.equals(TensuraMobEffects.getReference(TensuraMobEffects.FEAR))) {
            return false; // immune to petrification and fear
        }
        return super.canBeAffected(effect);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, @NotNull DamageSource source) {
        // Falls never deal damage, in addition to fall damage being refused in isInvulnerableTo.
        return false;
    }

    @Override
    public boolean isPushable() {
        // Other entities cannot push the mob.
        return false;
    }

    // ── Brain tick ────────────────────────────────────────────────────

    @Override
    protected void customServerAiStep() {
        // Everything after the level check runs only on the server.
        super.customServerAiStep();
        if (!(this.level() instanceof ServerLevel level)) return;
        FraudrinConfig cfg = FraudrinConfig.get();

        // Clamped so overhealing or a zero ratio cannot push the bar outside 0 to 1.
        this.bossEvent.setProgress(Mth.clamp(this.getHealth() / this.getMaxHealth(), 0.0f, 1.0f));

        // Regen every second, doubled once calm for 100 ticks; none while staggered.
        calm++;
        // Runs when tickCount is a multiple of 20: with regenPerSecond 10 this heals 10 per
        // second, or 20 once more than 100 ticks have passed without a hit; actions other than
        // STAGGER do not stop it.
        if (this.tickCount % 20 == 0 && this.getHealth() < this.getMaxHealth() && action() != STAGGER) {
            this.heal((float) (cfg.regenPerSecond * (calm > 100 ? 2.0 : 1.0)));
        }

        // Claw cooldown counts down even during actions; every other cooldown pauses while an
        // action runs.
        if (clawCooldown > 0) clawCooldown--;
        if (!acting()) {
            if (spearCooldown > 0) spearCooldown--;
            if (devourCooldown > 0) devourCooldown--;
            if (spikeCooldown > 0) spikeCooldown--;
            if (stompCooldown > 0) stompCooldown--;
            if (blastCooldown > 0) blastCooldown--;
        }

        LivingEntity target = this.getTarget();
        // The greeting fires once per mob, the first time its target is a player.
        if (!greeted && target instanceof Player) {
            greeted = true;
            say("trnightmare.fraudrin.greet");
        }
        // The countdown only advances while there is a target; if it reaches 0 during an action
        // the taunt fires on the first free tick.
        if (target != null && --tauntIn <= 0 && !acting()) {
            tauntIn = TAUNT_TICKS + this.getRandom().nextInt(120);
            say("trnightmare.fraudrin.taunt." + (1 + this.getRandom().nextInt(4)));
        }

        if (acting()) {
            // The action age is truncated to whole ticks so the frame constants match exact
            // values.
            perform(level, cfg, action(), (int) actionAge(0.0f), target);
            // Returning here keeps the full-size trigger from interrupting a running action.
            return;
        }

        // The full-size trigger only fires from a free state.
        if (!usedFull && this.getHealth() <= this.getMaxHealth() * cfg.fullSizeHealth) {
            usedFull = true;
            begin(FULL_SIZE);
        }
    }

    /**
     * Ability selection, tried in order: blast (full size, low health),
     * stomp, devour, claw, spear, volley. Returns true if an action began.
     */
    private boolean think(LivingEntity target, double gap, boolean sees) {
        // Abilities are tried in a fixed order and the first to pass starts; since CombatGoal
        // calls this every free tick, the random rolls act as per-tick chances.
        FraudrinConfig cfg = FraudrinConfig.get();
        RandomSource random = this.getRandom();
        double s = scale();

        // Each free tick in full size at low health has a 1 in 12 chance to start charging;
        // chargeTaken is reset so strain starts from 0.
        if (full() && this.getHealth() <= this.getMaxHealth() * cfg.blastHealth
                && blastCooldown <= 0 && random.nextInt(12) == 0) {
            blastCooldown = cfg.blastCooldown;
            chargeTaken = 0.0f;
            begin(BLAST);
            say("trnightmare.fraudrin.blast");
            return true;
        }
        // The distance limit is 60% of the scaled stomp radius: radius 6 at scale 1 needs a gap
        // under 3.6, and the per-tick chance is 1 in 5 in full size or 1 in 10 otherwise.
        if (gap < cfg.stompRadius * s * 0.6 && stompCooldown <= 0 && random.nextInt(full() ? 5 : 10) == 0) {
            stompCooldown = cfg.stompCooldown;
            begin(STOMP);
            return true;
        }
        // Needs a gap under 3 blocks times scale, then a 1 in 6 per-tick chance.
        if (gap < 3.0 * s && devourCooldown <= 0 && random.nextInt(6) == 0) {
            devourCooldown = cfg.devourCooldown;
            begin(DEVOUR);
            return true;
        }
        // Claw has no random roll, and the target must not be higher above the mob's feet than the
        // mob is tall.
        if (gap < cfg.clawReach * s && target.getY() - this.getY() < this.getBbHeight()
                && clawCooldown <= 0) {
            // The cooldown is at least CLAW_TICKS, and since it counts down during the swipe it
            // cannot reach 0 before the swipe ends.
            clawCooldown = Math.max(CLAW_TICKS, cfg.clawCooldown);
            begin(CLAW);
            return true;
        }
        // Spear needs sight of the target, a gap over 2 blocks and under 90% of the scaled spear
        // length, then a 1 in 8 chance.
        if (sees && gap > 2.0 && gap < cfg.spearLength * s * 0.9 && spearCooldown <= 0
                && random.nextInt(8) == 0) {
            spearCooldown = cfg.spearCooldown;
            begin(SPEAR);
            say("trnightmare.fraudrin.spear");
            return true;
        }
        // Volley range is not scaled by size.
        if (sees && gap < cfg.spikeRange && spikeCooldown <= 0 && random.nextInt(10) == 0) {
            spikeCooldown = cfg.spikeCooldown;
            begin(VOLLEY);
            return true;
        }
        return false;
    }

    /** One server tick inside an action; {@code t} is the number of ticks since it began. */
    private void perform(ServerLevel level, FraudrinConfig cfg, int action, int t, @Nullable LivingEntity target) {
        // Each branch keys its effects to exact tick values, so every frame constant fires on only
        // one tick.
        switch (action) {
            case CLAW -> {
                if (t < CLAW_HIT - 2) face(target, 25.0f);
                if (t == 3) sound(SoundEvents.PHANTOM_SWOOP, 1.5f, 0.5f);
                if (t == CLAW_HIT) claw(cfg);
                if (t >= CLAW_TICKS) end();
            }
            case SPEAR -> {
                if (t < 15) face(target, 12.0f);
                if (t == 4) sound(SoundEvents.TRIDENT_RETURN, 2.0f, 0.5f);
                if (t == SPEAR_HIT) {
                    // Lunge forward with the thrust.
                    this.setDeltaMovement(forward().scale(0.9 * scale()).add(0.0, 0.05, 0.0));
                    this.hasImpulse = true;
                    sound(SoundEvents.TRIDENT_THROW.value(), 2.5f, 0.5f);
                }
                // Running the hit check on five ticks lets the line sweep forward with the lunge;
                // struck keeps it to one hit per foe.
                if (t >= SPEAR_HIT && t <= SPEAR_HIT + 4) spear(cfg);
                if (t >= SPEAR_TICKS) end();
            }
            case DEVOUR -> devour(level, cfg, t, target);
            case VOLLEY -> {
                // The volley keeps turning toward the target for its whole length.
                face(target, 15.0f);
                if (t == 2) {
                    // Targets are chosen early so clients can show the marks before the bolts
                    // land.
                    markVolley(cfg);
                    sound(SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 2.0f, 0.5f);
                }
                if (t == VOLLEY_FIRE) sound(SoundEvents.ARROW_SHOOT, 2.5f, 0.4f);
                // The bolts land after their flight time.
                if (t == VOLLEY_FIRE + VOLLEY_FLIGHT) volley(cfg);
                // Marks are cleared before ending because end() leaves them set.
                if (t >= VOLLEY_TICKS) {
                    clearMarks();
                    end();
                }
            }
            case STOMP -> {
                // Turning stops four ticks before the stomp lands.
                if (t < STOMP_HIT - 4) face(target, 15.0f);
                if (t == STOMP_HIT) stomp(level, cfg);
                if (t >= STOMP_TICKS) end();
            }
            case FULL_SIZE -> {
                // Ticks 1 to 29 are the spoken lead-in, during which hurt refuses damage.
                if (t == 1) {
                    say("trnightmare.fraudrin.full");
                    sound(SoundEvents.WARDEN_ROAR, 3.0f, 0.5f);
                }
                if (t == FULL_AT) {
                    // The flag is set before the stomp so the shockwave already uses the grown
                    // scale and hitbox.
                    entityData.set(FULL, true);
                    this.refreshDimensions();
                    // The bar title switches to the full-size name.
                    this.bossEvent.setName(this.getDisplayName());
                    sound(SoundEvents.GENERIC_EXPLODE.value(), 3.0f, 0.5f);
                    stomp(level, cfg);
                }
                if (t >= FULL_TICKS) end();
            }
            case BLAST -> {
                // The charge sound rises in pitch from 0.4 at tick 0 to 0.96 at tick 70.
                if (t % 10 == 0 && t < BLAST_AT) {
                    sound(SoundEvents.BEACON_POWER_SELECT, 3.0f, 0.4f + t * 0.008f);
                }
                if (t == BLAST_AT) blast(level, cfg);
                if (t >= BLAST_TICKS) end();
            }
            case STAGGER -> {
                // Horizontal motion is zeroed each tick while vertical motion is kept, so the mob
                // can still fall.
                this.setDeltaMovement(0.0, this.getDeltaMovement().y, 0.0);
                // A stagger lasts at least 10 ticks even if the config sets fewer.
                if (t >= Math.max(10, cfg.staggerTicks)) end();
            }
            // An unknown action id ends at once instead of locking the mob.
            default -> end();
        }
    }

    // ── Attacks ───────────────────────────────────────────────────────

    /** Direct hit with knockback and lift, applied only if the damage lands. */
    private void strike(LivingEntity target, double damage, Vec3 push, double lift) {
        // Resetting the damage cooldown lets hits that come close together, such as a stomp right
        // after a claw, both land.
        target.invulnerableTime = 0;
        // The full-size multiplier is applied here; knockback is added only if the hit lands.
        if (target.hurt(this.damageSources().mobAttack(this), (float) (damage * mult()))) {
            target.setDeltaMovement(target.getDeltaMovement().add(push).add(0.0, lift, 0.0));
            target.hurtMarked = true;
        }
    }

    private void claw(FraudrinConfig cfg) {
        Vec3 fwd = forward();
        // Reach is measured from the body edge: width 2 and clawReach 3 at scale 1 give 4 blocks
        // from the centre.
        double reach = this.getBbWidth() * 0.5 + cfg.clawReach * scale();
        boolean hit = false;
        for (Entity entity : level().getEntities(this,
                this.getBoundingBox().inflate(reach, 1.0, reach), this::hostileTo)) {
            LivingEntity target = (LivingEntity) entity;
            Vec3 flat = new Vec3(target.getX() - this.getX(), 0.0, target.getZ() - this.getZ());
            // The target's half-width is added so the reach check uses its near edge.
            if (flat.length() > reach + target.getBbWidth() * 0.5) continue;
            // A dot product below -0.2 means more than about 101 degrees from the facing, so only
            // foes behind the mob are skipped.
            if (flat.lengthSqr() > 1.0E-4 && flat.normalize().dot(fwd) < -0.2) continue;
            // Knockback points away from the mob, or along the facing when the target stands on
            // its centre.
            strike(target, cfg.clawDamage, (flat.lengthSqr() > 1.0E-4 ? flat.normalize() : fwd).scale(1.0), 0.25);
            // Bleeding lasts 100 ticks at level 1 and is applied whether or not the damage landed.
            target.addEffect(new MobEffectInstance(NightmareMobEffects.BLEEDING, 100, 0, false, true, true), this);
            hit = true;
        }
        // A crit sound plays when at least one foe was in range, otherwise a sweep.
        sound(hit ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_SWEEP, 1.8f, 0.6f);
    }

    /** Spear thrust: hits each foe along the line once per action. */
    private void spear(FraudrinConfig cfg) {
        Vec3 fwd = forward();
        // The thrust line starts at 62% of the body height.
        Vec3 from = this.position().add(0.0, this.getBbHeight() * 0.62, 0.0);
        double len = this.getBbWidth() * 0.5 + cfg.spearLength * scale();
        for (Entity entity : level().getEntities(this,
                new AABB(from, from.add(fwd.scale(len))).inflate(1.4 * scale()), this::hostileTo)) {
            LivingEntity target = (LivingEntity) entity;
            Vec3 to = target.getBoundingBox().getCenter().subtract(from);
            // The projection onto the facing must fall between the start and the tip of the line.
            double along = to.dot(fwd);
            if (along < 0.0 || along > len) continue;
            Vec3 across = to.subtract(fwd.scale(along));
            // The sideways distance from the line may be up to 1.2 times scale plus the target's
            // half-width.
            if (across.length() > 1.2 * scale() + target.getBbWidth() * 0.5) continue;
            // An entity is added to struck once it is on the line, so the five hit ticks of one
            // thrust deal damage at most once per foe; begin() clears the set for the next action.
            if (!struck.add(entity.getId())) continue;
            strike(target, cfg.spearDamage, fwd.scale(1.6), 0.3);
            level().playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.TRIDENT_HIT, SoundSource.HOSTILE, 2.0f, 0.5f);
        }
    }

    /** Devour: grab the nearest foe, bite it three times while holding it at the mouth, then throw it. */
    private void devour(ServerLevel level, FraudrinConfig cfg, int t, @Nullable LivingEntity target) {
        if (t < DEVOUR_GRAB) face(target, 20.0f);
        if (t == 2) sound(SoundEvents.RAVAGER_ROAR, 1.5f, 0.7f);
        // Marks are cleared first because slot 0 is about to show the prey.
        if (t == DEVOUR_GRAB) {
            clearMarks();
            double reach = this.getBbWidth() * 0.5 + 3.0 * scale();
            LivingEntity prey = null;
            for (Entity entity : level.getEntities(this,
                    this.getBoundingBox().inflate(reach, 1.5, reach), this::hostileTo)) {
                LivingEntity living = (LivingEntity) entity;
                // Picks the closest hostile foe in reach, measured from the mob's centre.
                if (prey == null || living.distanceToSqr(this) < prey.distanceToSqr(this)) prey = living;
            }
            // With no prey in reach the action ends early; the devour cooldown was already spent.
            if (prey == null) {
                end();
                return;
            }
            held = prey.getUUID();
            entityData.set(MARKS[0], prey.getId());
            say("trnightmare.fraudrin.devour");
        }
        // Outside this window, or if the prey died or left, the mob holds and bites nothing.
        if (held != null && t > DEVOUR_GRAB && t < DEVOUR_THROW) {
            if (level.getEntity(held) instanceof LivingEntity prey && prey.isAlive()) {
                Vec3 at = mouth().subtract(0.0, prey.getBbHeight() * 0.5, 0.0)
                        .add(forward().scale(prey.getBbWidth() * 0.5 + 0.3));
                prey.setDeltaMovement(Vec3.ZERO);
                // Teleports only when the prey is more than 0.3 blocks (0.09 squared) from the
                // hold point, so small drift is left alone.
                if (prey.position().distanceToSqr(at) > 0.09) {
                    prey.teleportTo(at.x, at.y, at.z);
                }
                for (int bite : DEVOUR_BITES) {
                    if (t != bite) continue;
                    // The damage cooldown is reset so the bites six ticks apart can all land.
                    prey.invulnerableTime = 0;
                    float before = prey.getHealth();
                    prey.hurt(this.damageSources().mobAttack(this), (float) (cfg.biteDamage * mult()));
                    // Heals a share of the health the prey actually lost: from 40 to 10 with
                    // biteHeal 0.5, this heals 15; the max with 0 stops healing from turning
                    // negative.
                    this.heal((float) (Math.max(0.0f, before - prey.getHealth()) * cfg.biteHeal));
                    sound(SoundEvents.EVOKER_FANGS_ATTACK, 2.0f, 0.6f);
                    sound(SoundEvents.GENERIC_EAT, 2.0f, 0.5f);
                }
            }
        }
        // If the prey died while held, release only clears the held UUID.
        if (t == DEVOUR_THROW) release();
        if (t >= DEVOUR_TICKS) {
            clearMarks();
            end();
        }
    }

    /** Throws the held prey forward and lets go of it. */
    private void release() {
        // A no-op when nothing is held, so callers such as die and enterBossStage can call it
        // freely.
        if (held == null) return;
        if (level() instanceof ServerLevel level && level.getEntity(held) instanceof LivingEntity prey && prey.isAlive()) {
            // The throw sets the prey's motion to 1.4 blocks per tick along the mob's facing plus
            // 0.5 upward.
            prey.setDeltaMovement(forward().scale(1.4).add(0.0, 0.5, 0.0));
            prey.hurtMarked = true;
        }
        held = null;
    }

    /** Marks up to {@link #MAX_MARKS} of the nearest visible foes in range for the volley. */
    private void markVolley(FraudrinConfig cfg) {
        // Old marks are removed first so foes left over from a bigger previous volley are not hit.
        clearMarks();
        List<LivingEntity> found = new ArrayList<>();
        for (Entity entity : level().getEntities(this,
                this.getBoundingBox().inflate(cfg.spikeRange), this::hostileTo)) {
            LivingEntity living = (LivingEntity) entity;
            // The box search is narrowed to a sphere of spikeRange and to foes in line of sight.
            if (living.distanceTo(this) <= cfg.spikeRange && hasLineOfSight(living)) found.add(living);
        }
        // Nearest foes come first, so only the closest MAX_MARKS are marked.
        found.sort(Comparator.<LivingEntity>comparingDouble(e -> e.distanceToSqr(this)));
        for (int i = 0; i < Math.min(MAX_MARKS, found.size()); i++) {
            entityData.set(MARKS[i], found.get(i).getId());
        }
    }

    /** The volley lands: damage and slowness on every marked foe. */
    private void volley(FraudrinConfig cfg) {
        // Foes that died, left or became non-hostile during the bolt flight are skipped.
        for (int i = 0; i < MAX_MARKS; i++) {
            int id = mark(i);
            if (id == 0) continue;
            if (!(level().getEntity(id) instanceof LivingEntity target) || !hostileTo(target)) continue;
            target.invulnerableTime = 0;
            if (target.hurt(this.damageSources().mobAttack(this), (float) (cfg.spikeDamage * mult()))) {
                // Slowness lasts 60 ticks at amplifier 1, which is level II, and only follows a
                // landed hit.
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1, false, true, true), this);
                level().playSound(null, target.getX(), target.getY(), target.getZ(),
                        SoundEvents.TRIDENT_HIT, SoundSource.HOSTILE, 1.5f, 0.7f);
            }
        }
    }

    /** Stomp shockwave: damages and pushes away foes around the front of the body. */
    private void stomp(ServerLevel level, FraudrinConfig cfg) {
        // The radius grows with scale, so the grown form's stomp reaches farther.
        double r = cfg.stompRadius * scale();
        // The centre is shifted forward by 30% of the body width.
        Vec3 at = this.position().add(forward().scale(this.getBbWidth() * 0.3));
        for (Entity entity : level.getEntities(this, new AABB(at, at).inflate(r, 3.0 * scale(), r), this::hostileTo)) {
            LivingEntity target = (LivingEntity) entity;
            // The target's full width is allowed past the radius as tolerance.
            if (target.position().distanceTo(at) > r + target.getBbWidth()) continue;
            Vec3 push = target.position().subtract(at).multiply(1.0, 0.0, 1.0);
            // Knockback is 1.1 blocks per tick outward from the centre, or along the facing for a
            // target exactly at the centre.
            push = (push.lengthSqr() < 1.0E-4 ? forward() : push.normalize()).scale(1.1);
            strike(target, cfg.stompDamage, push, 0.55);
        }
        sound(SoundEvents.GENERIC_EXPLODE.value(), 2.5f, 0.6f);
        sound(SoundEvents.RAVAGER_STEP, 3.0f, 0.4f);
    }

    /**
     * The charged blast: magic damage falling off to half at the edge of
     * {@code blastRadius}, and a strong outward knockback.
     */
    private void blast(ServerLevel level, FraudrinConfig cfg) {
        // Unlike the other attacks, the blast radius is not scaled and mult() is not applied.
        double r = cfg.blastRadius;
        Vec3 c = this.position().add(0.0, this.getBbHeight() * 0.6, 0.0);
        for (Entity entity : level.getEntities(this, this.getBoundingBox().inflate(r), this::hostileTo)) {
            LivingEntity target = (LivingEntity) entity;
            double d = target.getBoundingBox().getCenter().distanceTo(c);
            if (d > r) continue;
            target.invulnerableTime = 0;
            // Damage falls linearly from full at the centre to half at the edge: with r 10 and d
            // 5, the factor is 1 - 0.5 × 5 / 10 = 0.75.
            target.hurt(this.damageSources().indirectMagic(this, this),
                    (float) (cfg.blastDamage * (1.0 - 0.5 * d / r)));
            Vec3 push = target.position().subtract(this.position()).multiply(1.0, 0.0, 1.0);
            push = push.lengthSqr() < 1.0E-4 ? forward() : push.normalize();
            // The push is applied whether or not the damage landed.
            target.setDeltaMovement(target.getDeltaMovement().add(push.scale(2.0)).add(0.0, 0.7, 0.0));
            target.hurtMarked = true;
        }
        sound(SoundEvents.GENERIC_EXPLODE.value(), 4.0f, 0.4f);
        sound(SoundEvents.WARDEN_SONIC_BOOM, 4.0f, 0.4f);
    }

    // ── Amnesia: selfish-act punishment ──────────────────────────────

    /** True while {@code who} carries an unexpired Fraudrin seal. */
    public static boolean sealed(Entity who) {
        // The stored expiry is inclusive, so the seal still holds on that exact game tick.
        Long until = SEALED.get(who.getUUID());
        return until != null && who.level().getGameTime() <= until;
    }

    /**
     * A player just acted selfishly. The first living Fraudrin within
     * {@code selflessRadius} seals them and gives them nausea; the spoken
     * warning is limited to one per 200 ticks per player.
     *
     * @param deed suffix of the warning's translation key
     */
    public static void onSelfish(Player player, String deed) {
        // Only the server applies seals, and spectators are ignored.
        if (!(player.level() instanceof ServerLevel level) || player.isSpectator()) return;
        FraudrinConfig cfg = FraudrinConfig.get();
        // Creative players are exempt only when the config says so.
        if (player.getAbilities().instabuild && cfg.selflessSparesCreative) return;
        double r = cfg.selflessRadius;
        FraudrinEntity fraudrin = null;
        // The first living Fraudrin in the returned list within the radius is used, which need not
        // be the nearest one.
        for (FraudrinEntity candidate : level.getEntitiesOfClass(FraudrinEntity.class,
                player.getBoundingBox().inflate(r))) {
            if (candidate.isAlive() && candidate.distanceTo(player) <= r) {
                fraudrin = candidate;
                break;
            }
        }
        if (fraudrin == null) return;

        long now = level.getGameTime();
        // The seal lasts at least 20 ticks from now, and a new selfish act overwrites the earlier
        // expiry.
        SEALED.put(player.getUUID(), now + Math.max(20, cfg.amnesiaTicks));
        player.addEffect(new MobEffectInstance(
                MobEffects.CONFUSION, Math.max(20, cfg.amnesiaNauseaTicks), 0, false, true, true), fraudrin);
        // Synced so clients can show the seal on the punished player.
        fraudrin.entityData.set(PUNISHED, player.getId());
        // Game time is cast to int so it matches the int start values used by punishAge.
        fraudrin.entityData.set(PUNISH_AT, (int) now);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 1.5f, 0.5f);

        // Shown above the hotbar, with the length in whole seconds: amnesiaTicks 600 shows 30, and
        // the value never goes below 1.
        player.displayClientMessage(Component.translatable(
                "trnightmare.fraudrin.selfless.lost", Math.max(1, cfg.amnesiaTicks / 20))
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);

        Long warned = WARNED.get(player.getUUID());
        // A warning is spoken only if more than 200 ticks have passed since the last one to this
        // player; the seal itself is applied every time.
        if (warned == null || now - warned > 200L) {
            WARNED.put(player.getUUID(), now);
            // The warning goes out as chat from the sealing mob, so it reaches every player within
            // 64 blocks of it.
            fraudrin.say(Component.translatable("trnightmare.fraudrin.selfless." + deed, player.getDisplayName()));
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────

    @Override
    public void die(@NotNull DamageSource source) {
        // Held prey is thrown before the death handling runs.
        release();
        super.die(source);
        if (!this.level().isClientSide()) {
            // On the server the bar is cleared and a death line is spoken.
            this.bossEvent.removeAllPlayers();
            say("trnightmare.fraudrin.death");
        }
    }

    @Override
    public void remove(@NotNull RemovalReason reason) {
        super.remove(reason);
        // Removal for any reason, such as unloading or discarding, takes the bar off every
        // player's screen.
        this.bossEvent.removeAllPlayers();
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // The mob never despawns for being far from players.
        return false;
    }

    @Override
    public int getMaxSpawnClusterSize() {
        // Natural spawning places at most one per group.
        return 1;
    }

    // ── Sounds ───────────────────────────────────────────────────────

    @Override
    @Nullable
    protected SoundEvent getAmbientSound() {
        // Returning null means no idle sound plays.
        return null; // its sound cues come from its actions
    }

    @Override
    protected SoundEvent getHurtSound(@NotNull DamageSource source) {
        return SoundEvents.RAVAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.RAVAGER_DEATH;
    }

    @Override
    protected void playStepSound(@NotNull BlockPos pos, @NotNull BlockState state) {
        // Steps are louder and deeper in full size.
        playSound(SoundEvents.RAVAGER_STEP, full() ? 1.6f : 1.0f, full() ? 0.4f : 0.7f);
    }

    @Override
    public float getVoicePitch() {
        // Voice pitch is 0.55 to 0.65, lower than the base pitch of 1.0.
        return 0.55f + this.random.nextFloat() * 0.1f;
    }

    // ── Persistence ───────────────────────────────────────────────────

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the size state and the two one-time flags are saved; cooldowns, the current action
        // and held prey are not.
        tag.putBoolean("FullSize", full());
        tag.putBoolean("UsedFull", usedFull);
        tag.putBoolean("Greeted", greeted);
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(FULL, tag.getBoolean("FullSize"));
        // A mob saved in full size counts as having used its change even if the flag was missing.
        usedFull = tag.getBoolean("UsedFull") || full();
        greeted = tag.getBoolean("Greeted");
        // Any action running at save time is dropped on load, so the mob starts free.
        entityData.set(ACTION, 0);
        // Refreshes the bar title, which was set from the default name at construction.
        this.bossEvent.setName(this.getDisplayName());
    }

    /**
     * Combat movement: holds the navigator while acting or while the target
     * lives, picks abilities through {@link #think}, and otherwise paths
     * toward the target.
     */
    private static final class CombatGoal extends Goal {
        /**
         * Keeps the navigator still during actions and paths toward the target otherwise, so every
         * ability starts from this goal's tick through think.
         */
        private final FraudrinEntity fraudrin;
        private int repath;

        CombatGoal(FraudrinEntity fraudrin) {
            this.fraudrin = fraudrin;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Staying active while acting keeps the stroll goal from moving the mob mid-action,
            // even after its target dies.
            return fraudrin.acting()
                    || (fraudrin.getTarget() != null && fraudrin.getTarget().isAlive());
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void start() {
            this.repath = 0;
        }

        @Override
        public void stop() {
            fraudrin.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // The goal ticks every game tick, so think's random rolls get one chance per tick.
            return true;
        }

        @Override
        public void tick() {
            if (fraudrin.acting()) {
                // Navigation is stopped on every tick of an action in case something restarted it.
                fraudrin.getNavigation().stop();
                return;
            }
            LivingEntity target = fraudrin.getTarget();
            if (target == null || !target.isAlive()) return;
            // The look target is set before think so the mob keeps watching the target while
            // deciding.
            fraudrin.getLookControl().setLookAt(target, 30.0f, 30.0f);

            double gap = fraudrin.gapTo(target);
            // When an ability starts, pathing is skipped for that tick.
            if (fraudrin.think(target, gap, fraudrin.getSensing().hasLineOfSight(target))) return;

            if (--repath <= 0) {
                // Repaths every 4 to 10 ticks; a failed path adds 10 more ticks before the next
                // try.
                repath = 4 + fraudrin.getRandom().nextInt(7);
                if (!fraudrin.getNavigation().moveTo(target, 1.0)) repath += 10;
            }
        }
    }
}
