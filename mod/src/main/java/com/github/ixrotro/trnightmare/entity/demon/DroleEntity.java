/*
 * Runs a server-driven boss monster whose combat is a synced state machine: a movement goal asks
 * think() to commit one timed action, and customServerAiStep then advances that action each tick
 * through perform(), which calls the impact helpers at fixed ticks. The action id, its start tick,
 * strike points, dance stacks and the stage flag live in synced entity data so clients can animate
 * from them. Cooldowns, the pin lists, banked heal penalties and the replaced-block map of the
 * wall rings stay on the server. Falling to a health fraction, or an external stage request, runs
 * a one-off transition that locks stacks at the cap and raises walls and golems. A static heal
 * hook lets outside code cancel large heals near a living boss and bank them as later damage, and
 * save data keeps the stage, flags and wall blocks so a reload can restore the original terrain.
 */
package com.github.ixrotro.trnightmare.entity.demon;

import com.github.ixrotro.trnightmare.config.mob.DroleConfig;
import com.github.ixrotro.trnightmare.entity.StagedBoss;
import com.github.ixrotro.trnightmare.event.SpawnLogHandler;
import com.github.ixrotro.trnightmare.registry.entity.DroleRegistration;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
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
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The Drole boss: a two-stage demon with melee strikes, earth magic, a revealing
 * eye, stacking dance buffs, summoned golems and a mud-brick labyrinth.
 */
public class DroleEntity extends Monster implements StagedBoss {

    // ── stages ────────────────────────────────────────────────────────────────

    /** Boss stages: normal, then Earthbound. */
    public static final List<String> STAGES = List.of("normal", "earthbound");

    // ── performed actions (synced id; 0 = idle/free) ─────────────────────────

    public static final int SLAM = 1;       // overhand fist to the ground ahead
    public static final int FLURRY = 2;     // rapid punch flurry
    public static final int HANDS = 3;      // hands snap below a target and clap
    public static final int SPIKES = 4;     // rock spikes rise along a line to it
    public static final int GOLEMS = 5;     // golems rise around it
    public static final int DANCE = 6;      // dance — gains a damage/guard stack
    public static final int EARTHBOUND = 7; // transition into the Earthbound stage

    /** Action timings, in ticks. */
    public static final int SLAM_TICKS = 26;
    /**
     * The slam lands on tick 15 of its 26 ticks; perform() stops turning toward the target at tick
     * 12, three ticks before impact, so the direction is committed for the last stretch.
     */
    public static final int SLAM_HIT = 15;
    public static final int FLURRY_TICKS = 40;
    /**
     * Flurry punches fall on ticks 8, 11, 14 and so on up to 29: eight hits three ticks apart, all
     * inside the 40-tick action.
     */
    public static final int FLURRY_FROM = 8;
    public static final int FLURRY_EVERY = 3;
    public static final int FLURRY_HITS = 8;
    /**
     * The hands action has no fixed length; it ends at HANDS_CLAP + max(10, handsHoldTicks) +
     * HANDS_SINK, for example 30 + 40 + 14 = 84 ticks with a 40-tick hold.
     */
    public static final int HANDS_MARK = 14;   // target spot marked
    public static final int HANDS_CLAP = 30;   // then the clap beneath it
    public static final int HANDS_SINK = 14;   // recovery after the hold
    public static final int SPIKES_TICKS = 36;
    /**
     * From tick 16 the spike front advances SPIKES_SPEED blocks per tick, so a 20-block run is
     * complete on tick 25; the action ends at tick 36 or when the run completes, whichever comes
     * later.
     */
    public static final int SPIKES_AT = 16;    // line commits; the rock runs ahead
    public static final double SPIKES_SPEED = 2.0;
    public static final int GOLEMS_TICKS = 40;
    public static final int GOLEMS_AT = 24;
    /**
     * The dance's stack and shockwave land at tick 56, four ticks before the 60-tick action ends.
     */
    public static final int DANCE_TICKS = 60;
    public static final int DANCE_WAVE = 56;   // the sonic boom mid-spin
    /**
     * Only the end of the transition uses this constant; its inner beats (stage flag at 30, walls
     * at 40, golems at 50) are fixed numbers inside perform().
     */
    public static final int EARTHBOUND_TICKS = 70;
    public static final int PATIENCE_FX_TICKS = 30;
    public static final int DODGE_FX_TICKS = 10;

    /** Radius within which players hear his lines. */
    private static final double SPEAK_RADIUS = 64.0;
    /** Ticks between unprompted lines (≈14 s). */
    private static final int TAUNT_TICKS = 280;

    // ── synced ────────────────────────────────────────────────────────────────

    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(DroleEntity.class, EntityDataSerializers.INT);
    /**
     * Game time, truncated to int, at which the current action began; actionAge() subtracts it
     * from the current game time, so every timeline tick in perform() is counted from here.
     */
    private static final EntityDataAccessor<Integer> ACTION_START =
            SynchedEntityData.defineId(DroleEntity.class, EntityDataSerializers.INT);
    /** Strike point (slam impact, spike end, clap centre) — clients draw impacts here. */
    private static final EntityDataAccessor<Vector3f> POINT =
            SynchedEntityData.defineId(DroleEntity.class, EntityDataSerializers.VECTOR3);
    /** Spike run-up origin. */
    private static final EntityDataAccessor<Vector3f> SOURCE =
            SynchedEntityData.defineId(DroleEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Dance stack count, read by mult() to raise outgoing move damage and by hurt() to cut
     * incoming damage.
     */
    private static final EntityDataAccessor<Integer> STACKS =
            SynchedEntityData.defineId(DroleEntity.class, EntityDataSerializers.INT);
    /**
     * Set at tick 30 of the transition; bossStage(), getName() and stack expiry all key off it,
     * and it is saved under "Earthbound".
     */
    private static final EntityDataAccessor<Boolean> EARTHBOUND_ON =
            SynchedEntityData.defineId(DroleEntity.class, EntityDataSerializers.BOOLEAN);
    /** Tick of the last dodge (-1000 = none). */
    private static final EntityDataAccessor<Integer> DODGE_AT =
            SynchedEntityData.defineId(DroleEntity.class, EntityDataSerializers.INT);
    /** Last punished entity id (0 = none). */
    private static final EntityDataAccessor<Integer> PUNISHED =
            SynchedEntityData.defineId(DroleEntity.class, EntityDataSerializers.INT);
    /**
     * Game time of the last patience punishment; it starts at -1000 so punishAge() reads as long
     * ago before any punishment has happened.
     */
    private static final EntityDataAccessor<Integer> PUNISH_AT =
            SynchedEntityData.defineId(DroleEntity.class, EntityDataSerializers.INT);

    // ── runtime (server-authoritative) ────────────────────────────────────────

    private final ServerBossEvent bossEvent = new ServerBossEvent(getDisplayName(),
            BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_10);
    /**
     * Entity ids already hit by the current spike run; begin() clears it, so each target takes at
     * most one spike hit per cast.
     */
    private final Set<Integer> struck = new HashSet<>();
    /**
     * Entities pinned by the last clap and the positions they are held at; clap() fills both,
     * holdCaught() enforces them each tick, and both are cleared when the grip ends or the stage
     * transition starts.
     */
    private final List<UUID> caught = new ArrayList<>();
    private final Map<UUID, Vec3> holdAt = new HashMap<>();
    /** Cancelled heals banked since the last pain pass: entity → amount. */
    private final Map<UUID, Float> pain = new HashMap<>();
    /** The labyrinth: raised wall blocks → whatever stood there before. */
    private final Map<BlockPos, BlockState> maze = new LinkedHashMap<>();

    /**
     * Move cooldowns in ticks. Slam, dodge and eye-line timers count down every tick; the others
     * count down only while no action runs, so they pause during long moves. The non-zero starting
     * values keep the first uses of those moves from all being ready at once.
     */
    private int slamCooldown;
    private int flurryCooldown = 60;
    private int handsCooldown = 120;
    private int spikeCooldown = 80;
    private int golemCooldown = 200;
    private int danceCooldown = 160;
    private int labyrinthCooldown;
    private int dodgeCooldown;
    private int calm;             // ticks since last hurt — boosted-regen clock
    private int tauntIn = TAUNT_TICKS;
    private int eyeLine;          // cooldown on spoken magical-eye lines
    private long danceUntil;      // stacks held until this game time
    private long mazeUntil;       // labyrinth collapse deadline
    private boolean greeted;      // first combat line said
    private boolean usedEarthbound; // Earthbound triggers only once

    // — spikes run-up, committed at cast.
    private double spikeDone;
    private double spikeRange;
    private Vec3 spikeFrom = Vec3.ZERO;
    private Vec3 spikeDir = Vec3.ZERO;

    /**
     * xpReward sets the experience this mob drops on death.
     */
    public DroleEntity(EntityType<? extends DroleEntity> type, Level level) {
        super(type, level);
        this.xpReward = 1200;
    }

    // ── data ──────────────────────────────────────────────────────────────────

    public static AttributeSupplier.Builder createAttributes() {
        // Default attribute values; finalizeSpawn() overwrites health, attack damage and spiritual
        // health from the config, so those three defaults matter only until it runs.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 18000.0)
                .add(Attributes.ATTACK_DAMAGE, 580.0)
                .add(Attributes.ATTACK_KNOCKBACK, 2.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR, 24.0)
                .add(Attributes.ARMOR_TOUGHNESS, 14.0)
                // Lets him walk up two-block ledges.
                .add(Attributes.STEP_HEIGHT, 2.0)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 24000.0)
                .add(TensuraAttributes.MAX_MAGICULE, 900000.0)
                .add(TensuraAttributes.MAX_AURA, 700000.0);
    }

    /** Natural-spawn gate: Drole's own config switches, chance and spacing,
     *  then the shared demon rules. */
    public static boolean checkDroleSpawnRules(EntityType<DroleEntity> type, ServerLevelAccessor level,
                                               MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Only natural and chunk-generation spawns pass through the config gates; spawner, command
        // and other reasons go straight to the shared demon rules at the end.
        if (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION) {
            DroleConfig cfg = DroleConfig.get();
            // Hell is tested before the Nether in each ternary below, so a level that counts as
            // Hell always uses the Hell switch and chance.
            boolean hell = RedDemonEntity.inHell(level);
            boolean nether = level.getLevel().dimension().equals(Level.NETHER);
            boolean allowed = hell ? cfg.hellSpawn
                    : nether ? cfg.naturalSpawn
                    : cfg.wildSpawn;
            if (!allowed) {
                SpawnLogHandler.reason(type, level, (hell ? "Hell"
                        : nether ? "Nether" : "Overworld") + " spawning is off in the config");
                return false;
            }
            double chance = hell ? cfg.hellSpawnChance
                    : nether ? cfg.spawnChance : cfg.wildSpawnChance;
            // nextDouble() is in [0, 1), so the roll passes when it falls below the chance: 0.05
            // lets about one attempt in twenty through, 0 never passes and 1 always does.
            if (random.nextDouble() >= chance) {
                SpawnLogHandler.reason(type, level,
                        "lost the " + RedDemonEntity.percent(chance) + " spawn chance roll");
                return false;
            }
            // A spacing of 0 or less turns the check off; otherwise any Drole inside a box
            // inflated by the spacing around the spawn position blocks this spawn.
            if (cfg.spawnSpacing > 0 && !level.getEntitiesOfClass(DroleEntity.class,
                    new AABB(pos).inflate(cfg.spawnSpacing)).isEmpty()) {
                SpawnLogHandler.reason(type, level, "another Drole within "
                        + cfg.spawnSpacing + " blocks");
                return false;
            }
        }
        // Reached both by spawns that passed the gates above and by every other spawn reason.
        return RedDemonEntity.demonBaseRules(type, level, reason, pos, random);
    }

    /** Never fall back to the default light/sky rule. */
    @Override
    public boolean checkSpawnRules(@NotNull net.minecraft.world.level.LevelAccessor level,
                                   @NotNull MobSpawnType reason) {
        // Returning true for every case leaves all spawn gating to checkDroleSpawnRules.
        return true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Every accessor needs a default here before it can be read; ACTION 0 means idle, and the
        // two -1000 defaults make the age readers report a large age before any event.
        super.defineSynchedData(builder);
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        builder.define(POINT, new Vector3f());
        builder.define(SOURCE, new Vector3f());
        builder.define(STACKS, 0);
        builder.define(EARTHBOUND_ON, false);
        builder.define(DODGE_AT, -1000);
        builder.define(PUNISHED, 0);
        builder.define(PUNISH_AT, -1000);
    }

    @Override
    protected void registerGoals() {
        // CombatGoal at priority 1 takes MOVE and LOOK while a target lives or an action runs,
        // which keeps the stroll and look goals at 5 to 7 from moving him mid-move. Targets come
        // first from whoever hurt him, then from the nearest visible player.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new CombatGoal(this));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public SpawnGroupData finalizeSpawn(@NotNull ServerLevelAccessor level, @NotNull DifficultyInstance difficulty,
                                        @NotNull MobSpawnType reason, @Nullable SpawnGroupData data) {
        // Config values replace the base attributes before health is filled, so a fresh spawn
        // starts at the configured maximum; health and spiritual health are floored at 1 and
        // damage at 0 so a zero or negative setting cannot break the mob.
        DroleConfig cfg = DroleConfig.get();
        setBase(Attributes.MAX_HEALTH, Math.max(1.0, cfg.health));
        setBase(Attributes.ATTACK_DAMAGE, Math.max(0.0, cfg.slamDamage));
        setBase(TensuraAttributes.MAX_SPIRITUAL_HEALTH, Math.max(1.0, cfg.spiritualHealth));
        // Must follow the setBase calls, otherwise health would be filled to the old default
        // maximum and clamped.
        setHealth(getMaxHealth());
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    /** Config overrides are absolute base values — modifier-safe. */
    private void setBase(net.minecraft.core.Holder<Attribute> attribute, double value) {
        AttributeInstance instance = getAttribute(attribute);
        // An attribute the entity lacks is skipped without error.
        if (instance != null) instance.setBaseValue(value);
    }

    // ── synced state reading ──────────────────────────────────────────────────

    public int action() { return entityData.get(ACTION); }

    /**
     * Any nonzero action id counts as busy; CombatGoal, the cooldown ticking and the taunt all use
     * this.
     */
    public boolean acting() { return action() != 0; }

    /** Performed-action age in (fractional) ticks. */
    public float actionAge(float partial) {
        // Example: an action begun at game time 1000 reads 15.0 at game time 1015 with partial 0,
        // which is the SLAM_HIT tick; the server always passes partial 0 and truncates to an int
        // tick.
        return level().getGameTime() - entityData.get(ACTION_START) + partial;
    }

    public Vec3 point() {
        // Builds a fresh Vec3 from the synced float vector on each call.
        Vector3f v = entityData.get(POINT);
        return new Vec3(v.x(), v.y(), v.z());
    }

    public Vec3 source() {
        Vector3f v = entityData.get(SOURCE);
        return new Vec3(v.x(), v.y(), v.z());
    }

    public int stacks() { return entityData.get(STACKS); }

    public boolean earthbound() { return entityData.get(EARTHBOUND_ON); }

    /** Ticks since the last dodge. */
    public float dodgeAge(float partial) {
        return level().getGameTime() - entityData.get(DODGE_AT) + partial;
    }

    /** Entity id recently struck by patience damage, or 0. */
    public int punished() { return entityData.get(PUNISHED); }

    /** Ticks since the last patience punishment. */
    public float punishAge(float partial) {
        return level().getGameTime() - entityData.get(PUNISH_AT) + partial;
    }

    // ── StagedBoss ────────────────────────────────────────────────────────────

    @Override
    public List<String> bossStages() { return STAGES; }

    /**
     * Index into STAGES: 0 for normal, 1 once the Earthbound flag is set.
     */
    @Override
    public int bossStage() { return earthbound() ? 1 : 0; }

    @Override
    public void enterBossStage(int stage) {
        // Ignores stage 0, a request after the stage flag is already set, and any client-side
        // call; every stage number above 0 maps to the single Earthbound stage.
        if (stage < 1 || earthbound() || !(level() instanceof ServerLevel level)) return;
        // Marks the automatic trigger as spent so customServerAiStep never starts the transition a
        // second time.
        usedEarthbound = true;
        // Drop health to the Earthbound threshold if above it.
        setHealth((float) Math.min(getHealth(), getMaxHealth()
                * DroleConfig.get().earthboundHealth));
        // Cancel any running action and start the Earthbound transition.
        end();
        // end() only resets the action id, so the grip lists are cleared here or holdCaught()
        // would keep freezing anyone pinned by an interrupted hands move.
        caught.clear();
        holdAt.clear();
        begin(EARTHBOUND);
    }

    /** Shows the Earthbound name once that stage is on, unless custom-named. */
    @Override
    @NotNull
    public net.minecraft.network.chat.Component getName() {
        if (!hasCustomName() && earthbound()) {
            return net.minecraft.network.chat.Component.translatable(
                    "entity.trnightmare.drole.earthbound");
        }
        return super.getName();
    }

    // ── action machinery ──────────────────────────────────────────────────────

    private void begin(int action) {
        // Stamps the start tick so actionAge() restarts at 0, forgets earlier spike hits, and
        // stops pathing so he stands still while the move plays.
        entityData.set(ACTION, action);
        entityData.set(ACTION_START, (int) level().getGameTime());
        struck.clear();
        getNavigation().stop();
    }

    private void end() {
        // Only the action id resets; ACTION_START, POINT and SOURCE keep their last values until
        // the next begin() or strike overwrites them.
        entityData.set(ACTION, 0);
    }

    /** Horizontal facing of the body. */
    public Vec3 forward() {
        // Pitch 0 with the body yaw gives a unit horizontal vector; every move aims along the
        // body, which face() turns toward the target.
        return Vec3.directionFromRotation(0.0F, yBodyRot);
    }

    private double mult() {
        // Outgoing move damage factor, for example 3 stacks at danceDamagePerStack 0.15 give 1.45;
        // 0 stacks give exactly 1.
        return 1.0 + stacks() * DroleConfig.get().danceDamagePerStack;
    }

    // ── broadcast-style text ──────────────────────────────────────────────────

    @Override
    public void startSeenByPlayer(@NotNull ServerPlayer player) {
        super.startSeenByPlayer(player);
        // The boss bar follows entity tracking, so each player sees it only while this entity is
        // tracked for them.
        bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(@NotNull ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossEvent.removePlayer(player);
    }

    @Override
    public void setCustomName(@Nullable net.minecraft.network.chat.Component name) {
        super.setCustomName(name);
        // Keeps the bar title in step when the mob is renamed.
        bossEvent.setName(getDisplayName());
    }

    private void say(net.minecraft.network.chat.Component body) {
        // Client-side calls do nothing; the line is a bold dark-aqua name tag followed by the aqua
        // body.
        if (!(level() instanceof ServerLevel level)) return;
        net.minecraft.network.chat.Component line = net.minecraft.network.chat.Component.literal("<")
                .append(net.minecraft.network.chat.Component.translatable("entity.trnightmare.drole"))
                .append("> ")
                .withStyle(net.minecraft.ChatFormatting.DARK_AQUA, net.minecraft.ChatFormatting.BOLD)
                .append(body.copy().withStyle(net.minecraft.ChatFormatting.AQUA));
        // Sent to players in the same level whose squared distance is within 64 × 64 = 4096, which
        // avoids a square root per player.
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(this) <= SPEAK_RADIUS * SPEAK_RADIUS) {
                player.sendSystemMessage(line);
            }
        }
    }

    private void say(String key) {
        say(net.minecraft.network.chat.Component.translatable(key));
    }

    /** Plays a hostile sound at his position. */
    private void sound(SoundEvent sound, float volume, float pitch) {
        // A null player argument makes the level send the sound to every nearby player.
        level().playSound(null, getX(), getY(), getZ(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    // ── targeting & rules ─────────────────────────────────────────────────────

    @Override
    public boolean isAlliedTo(@NotNull Entity other) {
        // His golems and other Droles count as allies, so hostileTo() leaves them out of every
        // area effect.
        return other instanceof DroleEntity || other instanceof DroleGolemEntity
                || super.isAlliedTo(other);
    }

    private boolean hostileTo(Entity other) {
        // Shared filter for all area effects: a living, alive, non-spectator entity that is not
        // himself, not an ally, and not a creative or spectating player.
        return other instanceof LivingEntity living && other != this && living.isAlive()
                && !living.isSpectator() && !isAlliedTo(living)
                && !(living instanceof Player player && (player.getAbilities().instabuild || player.isSpectator()));
    }

    private void face(@Nullable LivingEntity target, float maxTurn) {
        // Turns yaw, body and head together by at most maxTurn degrees per call; a null target or
        // one less than 0.01 blocks away horizontally leaves the facing unchanged, since the angle
        // would be undefined.
        if (target == null) return;
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        if (dx * dx + dz * dz < 0.0001) return;
        // Yaw 0 faces +Z, so the atan2 angle is shifted by 90 degrees: a target due east (dx 1, dz
        // 0) gives -90.
        float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        float yaw = Mth.approachDegrees(getYRot(), want, maxTurn);
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    /**
     * Example: centres 5 blocks apart with his width 2.0 and the target's 0.6 give 5 - 1.3 = 3.7;
     * overlapping boxes clamp to 0.
     */
    private double gapTo(LivingEntity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // Horizontal distance between the edges of both bounding boxes.
        return Math.max(0.0, Math.sqrt(dx * dx + dz * dz)
                - (getBbWidth() + target.getBbWidth()) * 0.5);
    }

    // ── damage / invulnerability ──────────────────────────────────────────────

    /** The Magical Eye watches for direct strikes: sometimes it sidesteps clean.
     *  Not during the dance or the Earthbound transition. */
    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        // A dodge needs the server side, an expired 40-tick dodge cooldown, an action other than
        // the dance or the transition, and a hit whose direct entity is also its cause, so
        // projectiles and indirect damage are never dodged.
        DroleConfig cfg = DroleConfig.get();
        if (!level().isClientSide() && dodgeCooldown <= 0 && action() != DANCE && action() != EARTHBOUND
                && source.getDirectEntity() instanceof LivingEntity attacker
                && source.getDirectEntity() == source.getEntity()
                && getRandom().nextDouble() < cfg.eyeDodgeChance) {
            // Sidestep, away with a little lift.
            dodgeCooldown = 40;
            // Flattened direction from the attacker to him; if both share a position, backwards
            // from his facing is used instead.
            Vec3 away = position().subtract(attacker.position()).multiply(1, 0, 1);
            away = away.lengthSqr() < 1.0E-4 ? forward().scale(-1) : away.normalize();
            // Rotating the away vector by 90 degrees gives the sideways direction, with the side
            // picked at random.
            Vec3 sideStep = new Vec3(-away.z, 0, away.x)
                    .scale(getRandom().nextBoolean() ? 1 : -1);
            // The launch is mostly sideways (0.9), partly away (0.3) and 0.15 upward; hasImpulse
            // marks the velocity change so it is sent out.
            setDeltaMovement(sideStep.scale(0.9).add(away.scale(0.3)).add(0, 0.15, 0));
            hasImpulse = true;
            entityData.set(DODGE_AT, (int) level().getGameTime());
            sound(SoundEvents.ENDER_EYE_DEATH, 1.5F, 0.6F);
            // The eye-line timer is shared with reveals and patience lines, so a dodge line is
            // spoken at most once per 240 ticks.
            if (eyeLine <= 0) {
                eyeLine = 240;
                say("trnightmare.drole.eye.dodge." + (1 + getRandom().nextInt(3)));
            }
            // Returning false reports that no damage was taken, and calm keeps counting.
            return false;
        }
        // Dance mode: guard steps up with every stack.
        amount *= (float) Math.max(0.1, 1.0 - stacks() * cfg.danceGuardPerStack);
        boolean hurt = super.hurt(source, amount);
        // Only a hit that actually lands resets the regeneration clock.
        if (hurt) calm = 0;
        return hurt;
    }

    /** Immune to suffocation, fall damage and his own damage. */
    @Override
    public boolean isInvulnerableTo(@NotNull DamageSource source) {
        // The cause check covers his own spikes, claps, waves and pain, which all name him as the
        // damage source's entity.
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL) || source.getEntity() == this) {
            return true;
        }
        return super.isInvulnerableTo(source);
    }

    /** Immune to petrification, fear and earth lock. */
    @Override
    public boolean canBeAffected(@NotNull net.minecraft.world.effect.MobEffectInstance effect) {
        net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> holder = effect.getEffect();
        if (holder.equals(TensuraMobEffects.getReference(TensuraMobEffects.PETRIFICATION))
                || holder.equals(TensuraMobEffects.getReference(TensuraMobEffects.FEAR))
                || holder.equals(TensuraMobEffects.getReference(TensuraMobEffects.EARTH_LOCK))) {
            return false;
        }
        return super.canBeAffected(effect);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, @NotNull DamageSource source) {
        // Returning false skips landing damage entirely, alongside the FALL immunity in
        // isInvulnerableTo.
        return false;
    }

    /** Cannot be pushed by other entities. */
    @Override
    public boolean isPushable() { return false; }

    // ── the ai step ───────────────────────────────────────────────────────────

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Everything below runs on the server only.
        if (!(level() instanceof ServerLevel level)) return;
        DroleConfig cfg = DroleConfig.get();

        // The clamp keeps the bar within 0 to 1 even if health briefly exceeds the maximum.
        bossEvent.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0.0F, 1.0F));

        // Regeneration, doubled after 100 ticks without being hurt.
        calm++;
        // Heals once per 20 ticks: with regenPerSecond 50, that is 50 per second, doubled to 100
        // once more than 100 ticks (5 seconds) have passed since the last landed hit.
        if (tickCount % 20 == 0 && getHealth() < getMaxHealth()) {
            heal((float) (cfg.regenPerSecond * (calm > 100 ? 2.0 : 1.0)));
        }

        if (slamCooldown > 0) slamCooldown--;
        if (dodgeCooldown > 0) dodgeCooldown--;
        if (eyeLine > 0) eyeLine--;
        // These cooldowns freeze while any action runs, so a long hands grip does not also burn
        // down the spike or golem timers.
        if (!acting()) {
            if (flurryCooldown > 0) flurryCooldown--;
            if (handsCooldown > 0) handsCooldown--;
            if (spikeCooldown > 0) spikeCooldown--;
            if (golemCooldown > 0) golemCooldown--;
            if (danceCooldown > 0) danceCooldown--;
            if (labyrinthCooldown > 0) labyrinthCooldown--;
        }

        // Dance stacks expire, except while Earthbound.
        if (stacks() > 0 && level.getGameTime() >= danceUntil && !earthbound()) {
            entityData.set(STACKS, 0);
        }

        LivingEntity target = getTarget();

        // — speech: first contact reads the name and current EP.
        if (!greeted && target instanceof Player player) {
            greeted = true;
            double ep = TensuraStorages.getExistenceFrom(player).getEP();
            say(net.minecraft.network.chat.Component.translatable("trnightmare.drole.greet",
                    player.getDisplayName(), String.format("%,d", (long) ep)));
        }
        // tauntIn counts down only while he has a target, and a due line waits until he is idle;
        // the next one comes 280 to 399 ticks later.
        if (target != null && --tauntIn <= 0 && !acting()) {
            tauntIn = TAUNT_TICKS + getRandom().nextInt(120);
            say("trnightmare.drole.taunt." + (1 + getRandom().nextInt(4)));
        }

        // The eye pulses every 40 ticks and banked pain lands every 10 ticks, so cancelled heals
        // are paid back in batches.
        if (tickCount % 40 == 0) {
            magicalEye(level, cfg);
        }
        if (tickCount % 10 == 0 && !pain.isEmpty()) {
            inflictPain(level, cfg);
        }
        // Labyrinth upkeep and the pin run every tick, even mid-action, before the timeline
        // advances.
        tendLabyrinth(level, cfg);
        holdCaught();

        // While acting, the timeline gets the integer action age and the health check below waits
        // for the action to finish.
        if (acting()) {
            perform(level, cfg, action(), (int) actionAge(0.0F), target);
            return;
        }

        // Automatic trigger: once health falls to the threshold, for example 9000 of 18000 at 0.5,
        // the transition begins on the next idle tick, and only once.
        if (!usedEarthbound && getHealth() <= getMaxHealth() * cfg.earthboundHealth) {
            usedEarthbound = true;
            begin(EARTHBOUND);
        }
    }

    /**
     * The Magical Eye: strips invisibility and presence concealment from hostile
     * entities within {@code eyeRadius} and makes them glow.
     */
    private void magicalEye(ServerLevel level, DroleConfig cfg) {
        net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> conceal =
                TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT);
        boolean revealed = false;
        // The box query is followed by a centre-to-centre distance check, which trims the box
        // corners down to a radius around him.
        for (Entity e : level.getEntities(this, getBoundingBox().inflate(cfg.eyeRadius), this::hostileTo)) {
            LivingEntity living = (LivingEntity) e;
            if (living.distanceTo(this) > cfg.eyeRadius) continue;
            // A reveal is counted only when something was actually concealed, while glowing is
            // applied to every hostile in range.
            if (living.hasEffect(MobEffects.INVISIBILITY) || living.hasEffect(conceal)) {
                living.removeEffect(MobEffects.INVISIBILITY);
                living.removeEffect(conceal);
                revealed = true;
            }
            // A 60-tick glow renewed every 40 ticks keeps hostiles in range lit without gaps; not
            // ambient, no particles, icon shown.
            living.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    MobEffects.GLOWING, 60, 0, false, false, true), this);
        }
        if (revealed && eyeLine <= 0) {
            eyeLine = 240;
            say("trnightmare.drole.eye.reveal");
        }
    }

    /**
     * Pick an action by range, cooldowns and chance. Returns whether a move was
     * committed.
     */
    private boolean think(LivingEntity target, double gap, boolean sees) {
        DroleConfig cfg = DroleConfig.get();
        RandomSource random = getRandom();
        // Below 70% health the dance chance doubles.
        boolean hurt = getHealth() < getMaxHealth() * 0.7F;

        // Earthbound: now and then raise the labyrinth again.
        if (earthbound() && cfg.labyrinth && maze.isEmpty() && labyrinthCooldown <= 0 && random.nextInt(30) == 0) {
            labyrinthCooldown = cfg.labyrinthCooldown;
            raiseLabyrinth((ServerLevel) level(), cfg);
        }
        // Dance at range, more often when hurt.
        if (danceCooldown <= 0 && stacks() < cfg.danceMaxStacks && gap > 6.0
                && random.nextInt(hurt ? 10 : 20) == 0) {
            danceCooldown = cfg.danceCooldown;
            begin(DANCE);
            say("trnightmare.drole.dance");
            return true;
        }
        // Close quarters: slam — or a punch flurry.
        if (gap < cfg.slamReach && target.getY() - getY() < getBbHeight() && slamCooldown <= 0) {
            // One close-range decision in three becomes a flurry when its cooldown allows;
            // otherwise he slams.
            if (flurryCooldown <= 0 && random.nextInt(3) == 0) {
                flurryCooldown = cfg.flurryCooldown;
                begin(FLURRY);
                return true;
            }
            // The slam cooldown is at least the 26-tick slam length and ticks down during the slam
            // itself, since it counts every tick.
            slamCooldown = Math.max(SLAM_TICKS, cfg.slamCooldown);
            begin(SLAM);
            return true;
        }
        // Hands through the floor, within 26 blocks.
        if (sees && gap < 26.0 && handsCooldown <= 0 && random.nextInt(12) == 0) {
            handsCooldown = cfg.handsCooldown;
            begin(HANDS);
            say("trnightmare.drole.hands");
            return true;
        }
        // Mid range: a spike line along the ground.
        if (sees && gap > 3.0 && gap < cfg.spikeRange * 0.9 && spikeCooldown <= 0 && random.nextInt(10) == 0) {
            spikeCooldown = cfg.spikeCooldown;
            begin(SPIKES);
            return true;
        }
        // Summon golems while below the cap.
        if (golemCooldown <= 0 && random.nextInt(16) == 0 && golemsAlive() < cfg.golemMax) {
            golemCooldown = cfg.golemCooldown;
            begin(GOLEMS);
            say("trnightmare.drole.golems");
            return true;
        }
        // False lets CombatGoal keep pathing toward the target.
        return false;
    }

    /** Run the performed action's tick timeline. */
    private void perform(ServerLevel level, DroleConfig cfg, int action, int t, @Nullable LivingEntity target) {
        switch (action) {
            case SLAM -> {
                // Turning stops at tick 12, so the last three ticks before impact keep the
                // committed direction.
                if (t < SLAM_HIT - 3) face(target, 20);
                if (t == 4) {
                    sound(SoundEvents.RAVAGER_ROAR, 1.2F, 0.5F);
                }
                if (t == SLAM_HIT) slam(level, cfg);
                if (t >= SLAM_TICKS) end();
            }
            case FLURRY -> {
                face(target, 15);
                int k = t - FLURRY_FROM;
                // k counts ticks since FLURRY_FROM; every third tick fires a punch until eight
                // have landed, passing index 0 to 7 for the rising pitch.
                if (k >= 0 && k % FLURRY_EVERY == 0 && k / FLURRY_EVERY < FLURRY_HITS) {
                    punch(cfg, k / FLURRY_EVERY);
                }
                if (t >= FLURRY_TICKS) end();
            }
            case HANDS -> {
                face(target, 10);
                // Wind-up sound.
                if (t == 2) {
                    sound(SoundEvents.EVOKER_PREPARE_SUMMON, 2.5F, 0.5F);
                }
                // The spot locks to where the target stands at tick 14 and is not updated, so the
                // clap at tick 30 lands there; with no target it falls 8 blocks ahead of his
                // facing.
                if (t == HANDS_MARK) {
                    Vec3 at = target != null ? target.position()
                            : position().add(forward().scale(8));
                    entityData.set(POINT, new Vector3f((float) at.x, (float) at.y, (float) at.z));
                    level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.0F, 0.4F);
                }
                if (t == HANDS_CLAP) clap(level, cfg);
                // Let go of the grip; then the hands sink back.
                if (t >= HANDS_CLAP + Math.max(10, cfg.handsHoldTicks)) {
                    caught.clear();
                    holdAt.clear();
                }
                if (t >= HANDS_CLAP + Math.max(10, cfg.handsHoldTicks) + HANDS_SINK) end();
            }
            case SPIKES -> {
                if (t < SPIKES_AT - 3) face(target, 10);
                if (t == 4) {
                    sound(SoundEvents.ANVIL_PLACE, 1.4F, 0.4F); // the rock grinding it out
                }
                // Direction and start are committed once, so later turning does not bend the line;
                // it starts one block beyond his box edge and runs at least 4 blocks.
                if (t == SPIKES_AT) {
                    Vec3 dir = forward();
                    spikeRange = Math.max(4.0, cfg.spikeRange);
                    spikeDir = new Vec3(dir.x, 0, dir.z).normalize();
                    spikeFrom = position().add(spikeDir.scale(getBbWidth() * 0.5 + 1.0));
                    spikeDone = 0;
                    // Publish the run (origin→end) so clients can draw the spikes.
                    Vec3 end = spikeFrom.add(spikeDir.scale(spikeRange));
                    // SOURCE and POINT together give clients both ends of the run.
                    entityData.set(SOURCE, new Vector3f((float) spikeFrom.x, (float) spikeFrom.y, (float) spikeFrom.z));
                    entityData.set(POINT, new Vector3f((float) end.x, (float) end.y, (float) end.z));
                    sound(SoundEvents.GENERIC_EXPLODE.value(), 2.5F, 0.5F);
                }
                // Each tick covers only the new stretch from spikeDone to front, so every part of
                // the line is sampled once; the struck set further limits each entity to one hit.
                if (t >= SPIKES_AT && spikeDone < spikeRange) {
                    double front = Math.min(spikeRange, (t - SPIKES_AT + 1) * SPIKES_SPEED);
                    spikes(level, cfg, spikeDone, front);
                    spikeDone = front;
                }
                // Both conditions are needed: a run longer than the timeline keeps the action
                // alive past tick 36 until it completes.
                if (t >= SPIKES_TICKS && spikeDone >= spikeRange) end();
            }
            case GOLEMS -> {
                if (t == 6) {
                    sound(SoundEvents.WARDEN_DIG, 2.5F, 0.7F);
                }
                if (t == GOLEMS_AT) raiseGolems(level, cfg, target);
                if (t >= GOLEMS_TICKS) end();
            }
            case DANCE -> {
                // A drum every 10 ticks with pitch rising 0.05 per beat: 0.5 at tick 0, 0.75 at
                // tick 50.
                if (t % 10 == 0) {
                    sound(SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 2.5F, 0.5F + 0.05F * (t / 10));
                }
                if (t == DANCE_WAVE) {
                    // One stack per dance, clamped to the cap with a floor of 1; at cap 5 with 5
                    // stacks the count stays 5 but the window is still refreshed.
                    int stacks = Math.min(Math.max(1, cfg.danceMaxStacks), stacks() + 1);
                    entityData.set(STACKS, stacks);
                    // Stacks last at least 20 ticks from the wave; customServerAiStep zeroes them
                    // once this time passes.
                    danceUntil = level.getGameTime() + Math.max(20, cfg.danceTicks);
                    danceWave(level, cfg);
                }
                if (t >= DANCE_TICKS) end();
            }
            case EARTHBOUND -> {
                if (t == 1) {
                    say("trnightmare.drole.earthbound");
                    sound(SoundEvents.WARDEN_ROAR, 3.0F, 0.5F);
                }
                // Drum build-up.
                if (t % 10 == 0 && t < 40) {
                    sound(SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 3.0F, 0.45F + 0.05F * (t / 10));
                }
                if (t == 30) {
                    // At tick 30 the stage flag flips, stacks jump to the cap and stay there, and
                    // the bar title switches to the Earthbound name through getName().
                    entityData.set(EARTHBOUND_ON, true);
                    entityData.set(STACKS, Math.max(1, cfg.danceMaxStacks));
                    bossEvent.setName(getDisplayName());
                    danceWave(level, cfg);
                }
                // Then the labyrinth rises, followed by golems.
                if (t == 40 && cfg.labyrinth) {
                    labyrinthCooldown = cfg.labyrinthCooldown;
                    raiseLabyrinth(level, cfg);
                }
                if (t == 50) raiseGolems(level, cfg, target);
                if (t >= EARTHBOUND_TICKS) end();
            }
            // Any other action id returns him to idle.
            default -> end();
        }
    }

    // ── move impacts ──────────────────────────────────────────────────────────

    /** Melee hit with i-frames cleared; on a hit the target is pushed and lifted. */
    private void strike(LivingEntity target, double damage, Vec3 push, double lift) {
        // Clear i-frames so rapid hits land.
        target.invulnerableTime = 0;
        // Damage is scaled by dance stacks through mult(); knockback applies only when the hit
        // lands, and hurtMarked sends the new velocity to the client.
        if (target.hurt(damageSources().mobAttack(this), (float) (damage * mult()))) {
            target.setDeltaMovement(target.getDeltaMovement().add(push).add(0, lift, 0));
            target.hurtMarked = true;
        }
    }

    private void slam(ServerLevel level, DroleConfig cfg) {
        Vec3 fwd = forward();
        // The impact centre sits ahead of his box edge by 55% of slamReach, with a radius of 70%:
        // with slamReach 6, a point 3.3 blocks out and a 4.2-block radius.
        Vec3 at = position().add(fwd.scale(getBbWidth() * 0.5 + cfg.slamReach * 0.55));
        double radius = cfg.slamReach * 0.7;
        for (Entity e : level.getEntities(this,
                new AABB(at, at).inflate(radius, 3, radius), this::hostileTo)) {
            LivingEntity target = (LivingEntity) e;
            // The box reaches 3 blocks up and down; the distance check then adds the target's
            // width as slack.
            if (target.position().distanceTo(at) > radius + target.getBbWidth()) continue;
            Vec3 push = target.position().subtract(at).multiply(1, 0, 1);
            // Targets are pushed outward from the impact at strength 1.2 with 0.6 lift; one
            // standing exactly on the point is pushed along his facing.
            push = (push.lengthSqr() < 1.0E-4 ? fwd : push.normalize()).scale(1.2);
            strike(target, cfg.slamDamage, push, 0.6);
        }
        // Published after the hits so clients draw the impact at this point.
        entityData.set(POINT, new Vector3f((float) at.x, (float) at.y, (float) at.z));
        sound(SoundEvents.GENERIC_EXPLODE.value(), 2.5F, 0.6F);
        sound(SoundEvents.ANVIL_LAND, 1.5F, 0.5F);
    }

    private void punch(DroleConfig cfg, int index) {
        Vec3 fwd = forward();
        // Reach is 3.2 blocks beyond his half-width, inside a band 1 block above and below his
        // box.
        double reach = getBbWidth() * 0.5 + 3.2;
        for (Entity e : level().getEntities(this,
                getBoundingBox().inflate(reach, 1, reach), this::hostileTo)) {
            LivingEntity target = (LivingEntity) e;
            Vec3 flat = new Vec3(target.getX() - getX(), 0, target.getZ() - getZ());
            if (flat.length() > reach + target.getBbWidth() * 0.5) continue;
            // A forward cone: the flattened direction must have a dot product of at least 0.2 with
            // his facing, within about 78 degrees; a target at his exact centre passes.
            if (flat.lengthSqr() > 1.0E-4 && flat.normalize().dot(fwd) < 0.2) continue;
            // Each punch nudges 0.35 along his facing with 0.12 lift; strike() clears i-frames so
            // punches three ticks apart all register.
            strike(target, cfg.flurryDamage, fwd.scale(0.35), 0.12);
        }
        // Pitch climbs 0.04 per punch, from 0.5 to 0.78 across eight, and the two attack sounds
        // alternate.
        float pitch = 0.5F + 0.04F * index;
        sound(index % 2 == 0 ? SoundEvents.PLAYER_ATTACK_STRONG : SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                1.6F, pitch);
    }

    /** The hands clap: everything under them takes magic damage and a heavy
     *  slow, and is held in place until the grip lets go. */
    private void clap(ServerLevel level, DroleConfig cfg) {
        // Uses the POINT set at HANDS_MARK; earlier grips are dropped first so only this clap's
        // victims are held.
        Vec3 at = point();
        double r = cfg.handsRadius;
        caught.clear();
        holdAt.clear();
        for (Entity e : level.getEntities(this,
                new AABB(at, at).inflate(r, 6, r), this::hostileTo)) {
            LivingEntity target = (LivingEntity) e;
            Vec3 flat = new Vec3(target.getX() - at.x, 0, target.getZ() - at.z);
            // The radius is horizontal only, plus half the target's width; the box reaches 6
            // blocks up and down.
            if (flat.length() > r + target.getBbWidth() * 0.5) continue;
            target.invulnerableTime = 0;
            // Damage is dealt without checking whether it landed, and the slowness and pin apply
            // either way.
            target.hurt(damageSources().indirectMagic(this, this),
                    (float) (cfg.handsDamage * mult()));
            // The grip: movement sealed, and pinned to it until it lets go.
            target.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    MobEffects.MOVEMENT_SLOWDOWN, Math.max(10, cfg.handsHoldTicks), 6, false, true, true), this);
            caught.add(target.getUUID());
            holdAt.put(target.getUUID(), target.position());
        }
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.0F, 0.4F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 2.5F, 0.4F);
    }

    /** Hold the caught while the grip lasts — freeze each in place. */
    private void holdCaught() {
        // Each tick zeroes velocity and teleports back anyone who drifted more than 0.6 blocks
        // (0.36 squared); dead, missing or unloaded entities are skipped but stay listed until the
        // grip ends.
        if (caught.isEmpty() || !(level() instanceof ServerLevel level)) return;
        for (UUID id : caught) {
            Entity e = level.getEntity(id);
            Vec3 at = holdAt.get(id);
            if (e instanceof LivingEntity living && living.isAlive() && at != null) {
                living.setDeltaMovement(Vec3.ZERO);
                // Snap back once drifted more than 0.6 blocks.
                if (living.position().distanceToSqr(at) > 0.36) {
                    living.teleportTo(at.x, at.y, at.z);
                }
            }
        }
    }

    /** Earth spikes along the run between {@code from} and {@code to}: magic
     *  damage and a launch upward, each entity hit once per cast. */
    private void spikes(ServerLevel level, DroleConfig cfg, double from, double to) {
        // Samples the line every 0.75 blocks from from up to to; each sample checks a box 1.6
        // blocks out on each side and 3 up and down.
        double step = 0.75;
        for (double d = from; d < to; d += step) {
            Vec3 at = spikeFrom.add(spikeDir.scale(d));
            for (Entity e : level.getEntities(this,
                    new AABB(at, at).inflate(1.6, 3, 1.6), this::hostileTo)) {
                // struck.add returns false for an id already hit this cast, so overlapping samples
                // never hit twice.
                if (!struck.add(e.getId())) continue;
                LivingEntity target = (LivingEntity) e;
                target.invulnerableTime = 0;
                if (target.hurt(damageSources().indirectMagic(this, this),
                        (float) (cfg.spikeDamage * mult()))) {
                    // The 0.95 upward launch applies only when the hit lands.
                    target.setDeltaMovement(target.getDeltaMovement().add(0, 0.95, 0));
                    target.hurtMarked = true;
                }
            }
            // A grind sound plays when the truncated sample index d / 0.75 is a multiple of four,
            // roughly every 3 blocks.
            if ((int) (d / step) % 4 == 0) {
                level.playSound(null, at.x, at.y, at.z, SoundEvents.POINTED_DRIPSTONE_LAND,
                        SoundSource.HOSTILE, 1.5F, 0.5F);
            }
        }
    }

    // ── call subordinates ─────────────────────────────────────────────────────

    private int golemsAlive() {
        // Counts living golems within 64 blocks whose owner() matches his UUID; golems farther
        // away do not count toward the cap.
        return level().getEntitiesOfClass(DroleGolemEntity.class,
                getBoundingBox().inflate(64.0), g -> g.isAlive() && getUUID().equals(g.owner())).size();
    }

    /** Raise golems in an arc in front of him, up to the configured cap, and
     *  set them on the current target. */
    private void raiseGolems(ServerLevel level, DroleConfig cfg, @Nullable LivingEntity target) {
        // Spawns the smaller of golemCount and the room left under golemMax: count 3 and max 4
        // with 2 alive give 2.
        int n = Math.min(Math.max(0, cfg.golemCount),
                Math.max(0, cfg.golemMax - golemsAlive()));
        for (int i = 0; i < n; i++) {
            // Golems fan out 1.2 radians apart centred on his body yaw, 4.5 blocks out; with n = 3
            // the offsets are -1.2, 0 and 1.2, and -sin/cos matches the yaw convention where 0
            // faces +Z.
            double ang = yBodyRot * Mth.DEG_TO_RAD + (i - (n - 1) * 0.5) * 1.2;
            Vec3 at = position().add(new Vec3(-Math.sin(ang), 0, Math.cos(ang)).scale(4.5));
            // Settle onto the floor they stand on.
            BlockPos ground = BlockPos.containing(at);
            // Scans from 4 above down to 5 below for an empty block over one with collision; if
            // none matches, the raw position is kept.
            for (int dy = 4; dy > -6; dy--) {
                BlockPos p = ground.offset(0, dy, 0);
                if (!level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty()
                        && level.getBlockState(p).getCollisionShape(level, p).isEmpty()) {
                    ground = p;
                    break;
                }
            }
            DroleGolemEntity golem = DroleRegistration.DROLE_GOLEM.get().create(level);
            // create() can return null, and that golem is then skipped.
            if (golem == null) continue;
            golem.moveTo(ground.getX() + 0.5, ground.getY(), ground.getZ() + 0.5,
                    (float) (ang * Mth.RAD_TO_DEG), 0.0F);
            golem.raise(this, cfg);
            if (target != null) golem.setTarget(target);
            // A golem whose box would collide is discarded unspawned, so fewer than n may appear.
            if (level.noCollision(golem)) level.addFreshEntity(golem);
        }
        sound(SoundEvents.WARDEN_EMERGE, 2.5F, 0.8F);
    }

    /** The stack-up shockwave: damages hostiles in range, strips their
     *  beneficial effects and knocks them back. */
    private void danceWave(ServerLevel level, DroleConfig cfg) {
        double r = cfg.danceWaveRadius;
        for (Entity e : level.getEntities(this, getBoundingBox().inflate(r), this::hostileTo)) {
            LivingEntity target = (LivingEntity) e;
            if (target.distanceTo(this) > r) continue;
            target.invulnerableTime = 0;
            // Fixed damage, not scaled by stacks.
            target.hurt(damageSources().indirectMagic(this, this), (float) cfg.danceWaveDamage);
            // Strip every beneficial effect.
            java.util.List<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>> boons = new ArrayList<>();
            for (net.minecraft.world.effect.MobEffectInstance inst : target.getActiveEffects()) {
                if (inst.getEffect().value().getCategory()
                        == net.minecraft.world.effect.MobEffectCategory.BENEFICIAL) {
                    boons.add(inst.getEffect());
                }
            }
            boons.forEach(target::removeEffect);
            Vec3 push = target.position().subtract(position()).multiply(1, 0, 1);
            // Unit knockback outward plus 0.35 lift; a target at his exact spot is pushed along
            // his facing.
            push = (push.lengthSqr() < 1.0E-4 ? forward() : push.normalize()).scale(1.0);
            target.setDeltaMovement(target.getDeltaMovement().add(push).add(0, 0.35, 0));
            target.hurtMarked = true;
        }
        sound(SoundEvents.WARDEN_SONIC_BOOM, 2.5F, 0.5F);
        sound(SoundEvents.GENERIC_EXPLODE.value(), 2.0F, 0.6F);
    }

    // ── the labyrinth ─────────────────────────────────────────────────────────

    /**
     * Raise two rings of mud-brick walls around him, each with a gap, remembering
     * every replaced block so it can be restored later. Needs mob griefing.
     */
    private void raiseLabyrinth(ServerLevel level, DroleConfig cfg) {
        // Refuses when the config switch is off, mob griefing is disabled or a maze already
        // stands, so at most one maze exists at a time.
        if (!cfg.labyrinth || !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
                || !maze.isEmpty()) return;
        BlockState wall = Blocks.MUD_BRICKS.defaultBlockState();
        BlockPos center = blockPosition();
        double gap = getRandom().nextDouble() * Mth.TWO_PI; // one orientation per maze
        // Inner ring first, then outer; each radius is floored at 3.
        double[] radii = {cfg.labyrinthInner, cfg.labyrinthOuter};
        for (int ring = 0; ring < radii.length; ring++) {
            double r = Math.max(3.0, radii[ring]);
            // Each ring's gap sits opposite the previous ring's.
            double door = gap + ring * Math.PI;
            // About 1.6 samples per block of circumference: r = 8 gives ceil(2π · 8 · 1.6) = 81
            // samples, and columns repeated by rounding are dropped through done.
            int steps = Mth.ceil(Mth.TWO_PI * r * 1.6);
            Set<Long> done = new HashSet<>();
            for (int i = 0; i < steps; i++) {
                double ang = Mth.TWO_PI * i / steps;
                // off is the angular distance from the door in degrees after wrapping; the gap
                // spans 2/r radians each side, about 4 blocks of arc, which at r = 8 is ±14.3
                // degrees.
                double off = Math.abs(Mth.wrapDegrees((ang - door) * Mth.RAD_TO_DEG));
                if (off < 2.0 / r * Mth.RAD_TO_DEG) continue; // the gap, in angular terms
                // Rounds to the nearest column offset from his block position.
                int x = center.getX() + Mth.floor(Math.cos(ang) * r + 0.5);
                int z = center.getZ() + Mth.floor(Math.sin(ang) * r + 0.5);
                // Packs x and z into one long key so each column is walled at most once per ring.
                if (!done.add((long) x << 32 ^ (z & 0xFFFFFFFFL))) continue;
                // Columns with no surface near his feet height are skipped.
                Integer base = groundAt(level, x, center.getY(), z);
                if (base == null) continue;
                // Stacks labyrinthHeight blocks upward from the surface, at least one.
                for (int h = 0; h < Math.max(1, cfg.labyrinthHeight); h++) {
                    BlockPos pos = new BlockPos(x, base + h, z);
                    BlockState state = level.getBlockState(pos);
                    // Only replaceable blocks with no entity inside.
                    if (!state.canBeReplaced() || !level.getEntities(null, new AABB(pos)).isEmpty()) continue;
                    // The original state is recorded before the brick is placed so collapse can
                    // put it back; the map keeps insertion order.
                    maze.put(pos, state);
                    level.setBlock(pos, wall, 3);
                }
            }
        }
        // The maze stands for at least 40 ticks.
        mazeUntil = level.getGameTime() + Math.max(40, cfg.labyrinthTicks);
        sound(SoundEvents.WARDEN_DIG, 3.0F, 0.5F);
        say("trnightmare.drole.labyrinth");
    }

    /** The surface at a column — searching from 6 above to 8 below {@code y}.
     *  Null if none is found. */
    @Nullable
    private static Integer groundAt(ServerLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scans downward from 6 above to 8 below and returns the first, so highest, y whose block
        // is replaceable and rests on a solid, non-replaceable block.
        for (int dy = 6; dy >= -8; dy--) {
            pos.set(x, y + dy, z);
            BlockState below = level.getBlockState(pos.below());
            if (level.getBlockState(pos).canBeReplaced()
                    && !below.canBeReplaced() && below.isSolid()) {
                return y + dy;
            }
        }
        return null;
    }

    /** Keep the labyrinth raised (re-fill bricks only where nobody is standing)
     *  until its deadline lapses or Drole falls. */
    private void tendLabyrinth(ServerLevel level, DroleConfig cfg) {
        if (maze.isEmpty()) return;
        // The deadline is checked every tick, while refilling runs only every 40 ticks.
        if (level.getGameTime() >= mazeUntil || isDeadOrDying()) {
            collapseLabyrinth();
            return;
        }
        if (tickCount % 40 != 0) return;
        BlockState wall = Blocks.MUD_BRICKS.defaultBlockState();
        for (BlockPos pos : maze.keySet()) {
            BlockState now = level.getBlockState(pos);
            // Refills only positions that lost their brick, are replaceable now and hold no
            // entity; a non-replaceable block placed there is left alone.
            if (now.is(Blocks.MUD_BRICKS)
                    || !now.canBeReplaced() || !level.getEntities(null, new AABB(pos)).isEmpty()) continue;
            level.setBlock(pos, wall, 3);
        }
    }

    /** Restore the replaced blocks wherever mud bricks still stand. */
    private void collapseLabyrinth() {
        if (maze.isEmpty() || !(level() instanceof ServerLevel level)) return;
        for (Map.Entry<BlockPos, BlockState> entry : maze.entrySet()) {
            // Only positions still holding mud bricks are restored, so a wall block broken or
            // replaced since is left as found.
            if (!level.getBlockState(entry.getKey()).is(Blocks.MUD_BRICKS)) continue;
            level.setBlock(entry.getKey(), entry.getValue(), 3);
        }
        // Clearing the map ends tendLabyrinth's upkeep and lets a new maze be raised.
        maze.clear();
        sound(SoundEvents.WARDEN_DIG, 2.0F, 0.9F);
    }

    // ── the sane punishment ───────────────────────────────────────────────────

    /**
     * Called when a living entity heals. A heal of at least
     * {@code patienceThreshold} of max health within {@code patienceRadius} of a
     * living Drole is cancelled and banked against the healed entity; the Drole
     * later deals it back as damage plus stacking fragility.
     */
    public static void onHeal(LivingEntity healer, float amount, Runnable cancel) {
        // Server only; his own kind, golems, and zero or negative heals are never touched.
        if (!(healer.level() instanceof ServerLevel level) || healer instanceof DroleEntity
                || healer instanceof DroleGolemEntity || amount <= 0) return;
        DroleConfig cfg = DroleConfig.get();
        // The threshold is a fraction of the healer's max health with a floor of 0.5: 20 max
        // health at 0.25 needs a heal of 5 or more.
        if (amount < Math.max(0.5, healer.getMaxHealth() * cfg.patienceThreshold)) return;
        // Spectators are always spared, creative players only when the config says so.
        if (healer instanceof Player player
                && (player.isSpectator()
                || (player.getAbilities().instabuild && cfg.patienceSparesCreative))) {
            return;
        }
        double r = cfg.patienceRadius;
        DroleEntity drole = null;
        // The first living Drole within the radius takes the bank; with several nearby, the choice
        // follows query order.
        for (DroleEntity candidate : level.getEntitiesOfClass(DroleEntity.class,
                healer.getBoundingBox().inflate(r))) {
            if (candidate.isAlive() && candidate.distanceTo(healer) <= r) {
                drole = candidate;
                break;
            }
        }
        if (drole == null) return;
        // The caller's cancel callback runs before banking, so every cancelled heal also lands in
        // a Drole's pain map.
        cancel.run();
        // Heals add up per entity until the next 10-tick pain pass: two cancelled heals of 6 bank
        // 12.
        drole.pain.merge(healer.getUUID(), amount, Float::sum);
    }

    /** Whether a heal of {@code amount} on {@code healer} is forbidden; a forbidden heal is banked as in {@link #onHeal}. */
    public static boolean forbidsHeal(LivingEntity healer, float amount) {
        // A one-element array captures the cancel callback, giving a yes/no answer to callers
        // without their own cancel hook; banking still happens as a side effect.
        boolean[] cancelled = {false};
        onHeal(healer, amount, () -> cancelled[0] = true);
        return cancelled[0];
    }

    /** Deliver banked pain: the cancelled heal as magic damage scaled by
     *  {@code patiencePainMultiplier}, plus fragility that escalates with each
     *  landing. */
    private void inflictPain(ServerLevel level, DroleConfig cfg) {
        net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> fragility =
                TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY);
        boolean spoke = false;
        for (Map.Entry<UUID, Float> entry : pain.entrySet()) {
            // Missing or dead victims are skipped, and their banked amount is dropped by the clear
            // at the end.
            if (!(level.getEntity(entry.getKey()) instanceof LivingEntity victim) || !victim.isAlive()) continue;
            victim.invulnerableTime = 0;
            // Example: 12 banked at patiencePainMultiplier 2 deals 24 magic damage;
            // invulnerableTime is cleared first so it lands despite recent hits.
            victim.hurt(damageSources().indirectMagic(this, this),
                    (float) (entry.getValue() * cfg.patiencePainMultiplier));
            // Fragility rises one level per landing, up to the configured cap.
            net.minecraft.world.effect.MobEffectInstance current = victim.getEffect(fragility);
            // The amplifier rises from 0 by one per landing, capped at patienceMaxFragility - 1:
            // with cap 3, successive landings give 0, 1, 2, 2.
            int amp = Math.min(Math.max(1, cfg.patienceMaxFragility) - 1,
                    current == null ? 0 : current.getAmplifier() + 1);
            victim.addEffect(new net.minecraft.world.effect.MobEffectInstance(fragility,
                    Math.max(20, cfg.patienceFragilityTicks), amp, false, true, true), this);
            // Sync the punished entity for the client effect.
            entityData.set(PUNISHED, victim.getId());
            entityData.set(PUNISH_AT, (int) level.getGameTime());
            level.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                    SoundEvents.PLAYER_HURT_SWEET_BERRY_BUSH, SoundSource.HOSTILE, 1.5F, 0.6F);
            // At most one line per pass, sharing the eye-line timer with a 160-tick reset.
            if (!spoke && eyeLine <= 0) {
                spoke = true;
                eyeLine = 160;
                say(net.minecraft.network.chat.Component.translatable(
                        "trnightmare.drole.patience", victim.getDisplayName()));
            }
        }
        // The map empties after every pass, so each banked amount is paid back once.
        pain.clear();
    }

    // ── death ─────────────────────────────────────────────────────────────────

    @Override
    public void die(@NotNull DamageSource source) {
        // Death clears the bar, speaks, restores the terrain under any maze, then crumbles every
        // golem he owns within 96 blocks.
        super.die(source);
        if (level().isClientSide()) return;
        bossEvent.removeAllPlayers();
        say("trnightmare.drole.death");
        collapseLabyrinth();
        // His golems crumble with him.
        for (DroleGolemEntity golem : level().getEntitiesOfClass(DroleGolemEntity.class,
                getBoundingBox().inflate(96.0), g -> getUUID().equals(g.owner()))) {
            golem.crumble();
        }
    }

    @Override
    public void remove(@NotNull RemovalReason reason) {
        // Unloading keeps the maze; it is saved and lowered after reload.
        if (!level().isClientSide() && reason != RemovalReason.UNLOADED_TO_CHUNK
                && reason != RemovalReason.UNLOADED_WITH_PLAYER) {
            collapseLabyrinth();
        }
        super.remove(reason);
        // The bar is emptied on every removal, including unloads.
        bossEvent.removeAllPlayers();
    }

    // — never despawns; spawns alone.

    @Override
    public boolean removeWhenFarAway(double distance) { return false; }

    @Override
    public int getMaxSpawnClusterSize() { return 1; }

    // ── presentation ──────────────────────────────────────────────────────────

    @Nullable
    @Override
    protected SoundEvent getAmbientSound() { return null; }

    @Override
    protected SoundEvent getHurtSound(@NotNull DamageSource source) { return SoundEvents.RAVAGER_HURT; }

    @Override
    protected SoundEvent getDeathSound() { return SoundEvents.RAVAGER_DEATH; }

    @Override
    protected void playStepSound(@NotNull BlockPos pos, @NotNull BlockState state) {
        playSound(SoundEvents.RAVAGER_STEP, 1.4F, 0.5F);
    }

    /** A deep voice. */
    public float getVoicePitch() {
        // Pitch between 0.5 and 0.58.
        return 0.5F + random.nextFloat() * 0.08F;
    }

    // ── persistence ───────────────────────────────────────────────────────────

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        // Stacks, cooldowns and the running action are not written here; readAdditionalSaveData
        // rebuilds stacks from the stage flag.
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Earthbound", earthbound());
        tag.putBoolean("UsedEarthbound", usedEarthbound);
        tag.putBoolean("Greeted", greeted);
        // Save the maze so it can still be lowered after a reload.
        ListTag walls = new ListTag();
        for (Map.Entry<BlockPos, BlockState> entry : maze.entrySet()) {
            CompoundTag wall = new CompoundTag();
            // Each wall stores its position and the state to put back.
            wall.put("Pos", NbtUtils.writeBlockPos(entry.getKey()));
            wall.put("Was", NbtUtils.writeBlockState(entry.getValue()));
            walls.add(wall);
        }
        tag.put("Maze", walls);
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Stacks follow the saved stage: the cap when Earthbound, otherwise 0, so a dance buff
        // held at save time is gone after reload.
        entityData.set(EARTHBOUND_ON, tag.getBoolean("Earthbound"));
        entityData.set(STACKS, earthbound() ? Math.max(1, DroleConfig.get().danceMaxStacks) : 0);
        // A saved Earthbound stage marks the trigger as spent even if the UsedEarthbound flag is
        // absent.
        usedEarthbound = tag.getBoolean("UsedEarthbound") || earthbound();
        greeted = tag.getBoolean("Greeted");
        maze.clear();
        // With mazeUntil reset below, the next tick lowers the saved maze.
        for (Tag raw : tag.getList("Maze", Tag.TAG_COMPOUND)) {
            CompoundTag wall = (CompoundTag) raw;
            // Entries whose position cannot be read are skipped; each state is resolved against
            // the level's block registry.
            NbtUtils.readBlockPos(wall, "Pos").ifPresent(pos ->
                    maze.put(pos, NbtUtils.readBlockState(
                            level().holderLookup(net.minecraft.core.registries.Registries.BLOCK),
                            wall.getCompound("Was"))));
        }
        mazeUntil = 0L;
        // Any action is cleared so a reload never resumes mid-move.
        entityData.set(ACTION, 0);
        // Refreshes the bar title for a saved Earthbound stage.
        bossEvent.setName(getDisplayName());
    }

    // ── combat ai ─────────────────────────────────────────────────────────────

    /**
     * Movement and timing only; action choice lives on the entity. Drole closes
     * in until a move is committed, and stands still while one runs.
     */
    private static final class CombatGoal extends Goal {

        private final DroleEntity drole;
        private int repath;

        CombatGoal(DroleEntity drole) {
            this.drole = drole;
            // Taking MOVE and LOOK keeps lower goals from walking or turning him while this goal
            // runs.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Stays active while an action runs even if the target is gone, so the move finishes
            // with him standing still.
            return drole.acting() || (drole.getTarget() != null && drole.getTarget().isAlive());
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void start() {
            repath = 0;
        }

        @Override
        public void stop() {
            // Ending the goal drops any leftover path.
            drole.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Ticks every game tick so decisions and repathing keep full pace.
            return true;
        }

        @Override
        public void tick() {
            // While acting, pathing is stopped each tick; perform() in customServerAiStep drives
            // the move itself.
            if (drole.acting()) {
                drole.getNavigation().stop();
                return;
            }
            LivingEntity target = drole.getTarget();
            if (target == null || !target.isAlive()) return;
            drole.getLookControl().setLookAt(target, 30.0F, 30.0F);

            // think() gets the edge-to-edge gap and line of sight; a committed move ends this
            // tick's movement logic.
            if (drole.think(target, drole.gapTo(target), drole.getSensing().hasLineOfSight(target))) return;

            // Nothing cast — close in and wait for the next trigger.
            if (--repath <= 0) {
                repath = 4 + drole.getRandom().nextInt(7);
                if (!drole.getNavigation().moveTo(target, 1.0)) repath += 10;
            }
        }

    }
}
