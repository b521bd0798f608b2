/*
 * Runs a three-stage boss mob: the server tick (customServerAiStep) updates the boss bar,
 * regeneration and the Piety domain, counts down cooldowns, and then either advances the current
 * action through perform or checks whether a health threshold calls for a stage change. CombatGoal
 * chases the target and calls think, which picks and starts at most one action per tick. An action
 * is stored as a synched id plus the game tick it began, so perform on the server and the GeckoLib
 * controller on the client time their steps from the same start. A stage change is itself an
 * action: ascend queues pendingStage and starts ASCEND, and applyStage commits the stage partway
 * through. Cooldown fields, calm, struck and pendingStage are plain server fields shared by these
 * methods; only stage and greeted are written to NBT.
 */
package com.github.ixrotro.trnightmare.entity.demon;

import com.github.ixrotro.trnightmare.ability.skill.extra.MysticAuraSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.PietyHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.PietyConfig;
import com.github.ixrotro.trnightmare.config.mob.ZeldrisConfig;
import com.github.ixrotro.trnightmare.entity.BossPhaseHeal;
import com.github.ixrotro.trnightmare.entity.StagedBoss;
import com.github.ixrotro.trnightmare.event.SpawnLogHandler;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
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
 * Zeldris, a three-stage boss: sword slashes, a cross combo and a lunge, then
 * Hellblaze, Nebula and Dies Irae in the later stages. Keeps the Piety skill
 * toggled and its domain open while the domain option is on. Spawns naturally
 * only in Hell, behind a config option.
 */
public class ZeldrisEntity extends Monster implements StagedBoss, GeoEntity {

    /** Stage names; also the suffix of the translated name key per stage. */
    public static final List<String> STAGES = List.of("normal", "hellblaze", "god");
    /**
     * Indexes into STAGES; every clamp on a stage value uses STAGE_NORMAL..STAGE_GOD as its range.
     */
    public static final int STAGE_NORMAL = 0;
    public static final int STAGE_HELLBLAZE = 1;
    public static final int STAGE_GOD = 2;

    /**
     * Action ids kept in the synched ACTION value; 0 means idle, since acting() tests for non-zero
     * and end() writes 0. perform ends any id it does not know.
     */
    public static final int SLASH = 1, CROSS = 2, LUNGE = 3, PROCLAIM = 4, HELLBLAZE = 5,
            NEBULA = 6, DIES_IRAE = 7, ASCEND = 8;

    /** Action timings in ticks since the action started. */
    public static final int SLASH_TICKS = 14;
    /**
     * The cut lands on tick 6 of the 14; perform turns him toward the target only before that
     * tick.
     */
    public static final int SLASH_HIT = 6;
    public static final int CROSS_TICKS = 28;
    /**
     * Three cuts on ticks 6, 13 and 20 of a 28 tick action, so each cut is 7 ticks after the one
     * before it.
     */
    public static final int[] CROSS_HITS = {6, 13, 20};
    public static final int LUNGE_TICKS = 18;
    /**
     * The dash starts on tick 5, contact is checked on ticks 5 through 12, and on tick 13
     * horizontal speed is cut to a fifth.
     */
    public static final int LUNGE_GO = 5;
    public static final int LUNGE_UNTIL = 12;
    public static final int PROCLAIM_TICKS = 30;
    /**
     * Piety's proclaim fires on tick 14 of 30.
     */
    public static final int PROCLAIM_AT = 14;
    public static final int HELLBLAZE_TICKS = 30;
    /**
     * The fire line fires on tick 14; its warm-up sound plays 12 ticks earlier, on tick 2.
     */
    public static final int HELLBLAZE_AT = 14;
    public static final int NEBULA_TICKS = 62;
    /**
     * Pull runs on ticks 10 to 49; with (t - 10) % 8 == 0 the pulses land on ticks 10, 18, 26, 34
     * and 42. Tick 50 is excluded from the pull and is the burst instead.
     */
    public static final int NEBULA_FROM = 10;
    public static final int NEBULA_BURST = 50;
    public static final int NEBULA_EVERY = 8;
    public static final int DIES_IRAE_TICKS = 44;
    /**
     * The blast lands on tick 28; facing stops at tick 22, six ticks before.
     */
    public static final int DIES_IRAE_AT = 28;
    /**
     * Blocks ahead of his position along forward() where the Dies Irae blast is centred.
     */
    public static final double DIES_IRAE_AHEAD = 6.0;
    public static final double DIES_IRAE_RIFT_HEIGHT = 18.0;
    public static final int ASCEND_TICKS = 50;
    /**
     * The new stage is applied on tick 25 of 50; hurt() turns away non-bypassing damage for the
     * whole ASCEND action, not just until this tick.
     */
    public static final int ASCEND_AT = 25;

    /** Players within this distance receive his chat lines. */
    private static final double SPEAK_RADIUS = 64.0;

    /**
     * Id of the god-stage speed modifier; applyStage checks hasModifier on this id so the modifier
     * is added at most once.
     */
    private static final ResourceLocation GOD_SPEED = ResourceLocation.fromNamespaceAndPath("trnightmare", "zeldris_god_speed");

    /**
     * Idle, walk and run loop; the action animations below use thenPlay and play once per start.
     */
    private static final RawAnimation ANIM_IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation ANIM_WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation ANIM_RUN = RawAnimation.begin().thenLoop("run");
    private static final RawAnimation ANIM_SLASH = RawAnimation.begin().thenPlay("slash");
    private static final RawAnimation ANIM_CROSS = RawAnimation.begin().thenPlay("cross");
    private static final RawAnimation ANIM_LUNGE = RawAnimation.begin().thenPlay("lunge");
    private static final RawAnimation ANIM_PROCLAIM = RawAnimation.begin().thenPlay("proclaim");
    private static final RawAnimation ANIM_HELLBLAZE = RawAnimation.begin().thenPlay("hellblaze");
    private static final RawAnimation ANIM_NEBULA = RawAnimation.begin().thenPlay("nebula");
    private static final RawAnimation ANIM_DIES_IRAE = RawAnimation.begin().thenPlay("dies_irae");
    private static final RawAnimation ANIM_ASCEND = RawAnimation.begin().thenPlay("ascend");
    /**
     * Squared horizontal speed of 0.04 (0.2 blocks per tick), compared against
     * horizontalDistanceSqr to choose run over walk.
     */
    private static final double RUN_SPEED_SQR = 0.2 * 0.2;

    /**
     * Current action id, synched so the client controller can pick the animation.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(ZeldrisEntity.class, EntityDataSerializers.INT);
    /**
     * Game tick the current action began, cast to int; actionAge subtracts it from the level's
     * game time.
     */
    private static final EntityDataAccessor<Integer> ACTION_START = SynchedEntityData.defineId(ZeldrisEntity.class, EntityDataSerializers.INT);
    /**
     * Synched stage, so getName and the stage suffix resolve the same on client and server.
     */
    private static final EntityDataAccessor<Integer> STAGE = SynchedEntityData.defineId(ZeldrisEntity.class, EntityDataSerializers.INT);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Notched red boss bar; its name is refreshed by hand wherever the display name can change
     * (stage change, custom name, load).
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(getDisplayName(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
    /**
     * Entity ids hit by the current action; begin() clears it. Only lungeHit reads it, and perform
     * stops calling lungeHit once it is non-empty, so a lunge deals its hit on the first contact
     * tick only.
     */
    private final Set<Integer> struck = new HashSet<>();

    /**
     * slashCooldown counts down every tick; the others below only count while he is idle. Their
     * starting values hold each move back after spawn, e.g. proclaim waits 200 idle ticks.
     */
    private int slashCooldown;
    private int crossCooldown = 40;
    private int lungeCooldown = 30;
    private int proclaimCooldown = 200;
    private int hellblazeCooldown = 40;
    private int nebulaCooldown = 100;
    private int diesIraeCooldown = 60;
    /**
     * Ticks since a hit was last accepted; above 100 (five seconds) the per-second regeneration is
     * doubled.
     */
    private int calm;
    /**
     * Stage queued by ascend() and read when ASCEND reaches ASCEND_AT; not saved.
     */
    private int pendingStage;
    /**
     * Client-side record of which action start the controller last restarted for; -1 means none.
     */
    private int shownAction = -1;
    private int shownStart = -1;
    /**
     * Saved in NBT, so the greeting is spoken once per entity, across reloads too.
     */
    private boolean greeted;

    public ZeldrisEntity(EntityType<? extends ZeldrisEntity> type, Level level) {
        super(type, level);
        // Experience dropped on death.
        this.xpReward = 1200;
    }

    /**
     * Defaults; finalizeSpawn replaces max health, attack damage and spiritual health with config
     * values.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 24000.0)
                .add(Attributes.ATTACK_DAMAGE, 600.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.9)
                .add(Attributes.ARMOR, 26.0)
                .add(Attributes.ARMOR_TOUGHNESS, 14.0)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 34000.0)
                .add(TensuraAttributes.MAX_MAGICULE, 1000000.0)
                .add(TensuraAttributes.MAX_AURA, 1000000.0);
    }

    /** Zeldris is Hell-only and gated behind the option, like the other demons. */
    public static boolean checkZeldrisSpawnRules(EntityType<ZeldrisEntity> type, ServerLevelAccessor level,
                                                 MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Only natural and chunk-generation spawns face the Hell, chance and spacing checks; every
        // other reason goes straight to the shared demon rules.
        if (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION) {
            ZeldrisConfig cfg = ZeldrisConfig.get();
            if (!RedDemonEntity.inHell(level) || !cfg.hellSpawn) {
                SpawnLogHandler.reason(type, level, "he only spawns in Hell, and only with Hell spawning on");
                return false;
            }
            // nextDouble is in [0, 1), so a chance of 0.25 passes a quarter of the time, 1.0 or
            // more always passes and 0 never does.
            if (random.nextDouble() >= cfg.hellSpawnChance) {
                SpawnLogHandler.reason(type, level, "lost the " + RedDemonEntity.percent(cfg.hellSpawnChance) + " spawn chance roll");
                return false;
            }
            // The search area is a box grown by the spacing on every side, so it reaches further
            // along the diagonals than a sphere would. A spacing of zero or less turns this check
            // off.
            if (cfg.spawnSpacing > 0 && !level.getEntitiesOfClass(ZeldrisEntity.class,
                    new AABB(pos).inflate(cfg.spawnSpacing)).isEmpty()) {
                SpawnLogHandler.reason(type, level, "another Zeldris within " + cfg.spawnSpacing + " blocks");
                return false;
            }
        }
        // Reached by non-natural spawns and by natural ones that passed the checks above.
        return RedDemonEntity.demonBaseRules(type, level, reason, pos, random);
    }

    @Override
    public boolean checkSpawnRules(@NotNull LevelAccessor level, @NotNull MobSpawnType reason) {
        // Always accepts, so spawn filtering rests only on the static rules above.
        return true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A new entity starts idle at the normal stage.
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        builder.define(STAGE, 0);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win; CombatGoal holds the MOVE and LOOK flags, so while it runs the stroll
        // and look goals below are blocked.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new CombatGoal(this));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // Targets only seen players (mustSee true) that are not his Piety servants.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                entity -> !isServant(entity)));
    }

    @Override
    public SpawnGroupData finalizeSpawn(@NotNull ServerLevelAccessor level, @NotNull DifficultyInstance difficulty,
                                        @NotNull MobSpawnType reason, @Nullable SpawnGroupData data) {
        ZeldrisConfig cfg = ZeldrisConfig.get();
        // Health is clamped to at least 1 and damage to at least 0; setHealth runs after the base
        // change so he spawns at the configured maximum, not the attribute default.
        setBase(Attributes.MAX_HEALTH, Math.max(1.0, cfg.health));
        setBase(Attributes.ATTACK_DAMAGE, Math.max(0.0, cfg.slashDamage));
        setBase(TensuraAttributes.MAX_SPIRITUAL_HEALTH, Math.max(1.0, cfg.spiritualHealth));
        setHealth(getMaxHealth());
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    private void setBase(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, double value) {
        AttributeInstance instance = getAttribute(attribute);
        // Does nothing if the entity lacks that attribute.
        if (instance != null) instance.setBaseValue(value);
    }

    // --- Synched state ---

    public int action() {
        // Read on both sides; the animation controller relies on the client copy.
        return entityData.get(ACTION);
    }

    public boolean acting() {
        return action() != 0;
    }

    public float actionAge(float partial) {
        // Ticks since the action began plus the render fraction; the server passes 0 and truncates
        // to an int, e.g. started at tick 1000, now 1014 gives 14.
        return (level().getGameTime() - entityData.get(ACTION_START)) + partial;
    }

    public int stage() {
        return entityData.get(STAGE);
    }

    public Vec3 forward() {
        // Horizontal unit vector from body yaw with zero pitch; every attack aims along it.
        return Vec3.directionFromRotation(0.0F, yBodyRot);
    }

    // --- Stage ladder ---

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
        // Only raises the stage and only on the server. A request for the current or a lower
        // stage, e.g. 1 while already at 1, does nothing; otherwise any running action is dropped
        // and ASCEND starts.
        int next = Mth.clamp(stage, STAGE_NORMAL, STAGE_GOD);
        if (next <= stage() || !(level() instanceof ServerLevel)) return;
        end();
        ascend(next);
    }

    private static double stageHealth(int stage) {
        ZeldrisConfig cfg = ZeldrisConfig.get();
        // Fraction of max health at or below which that stage begins, e.g. 0.3 of 24000 means 7200
        // or less; any stage other than the two later ones gives 1.0.
        return stage == STAGE_GOD ? cfg.godStageHealth
                : stage == STAGE_HELLBLAZE ? cfg.hellblazeStageHealth : 1.0;
    }

    private void ascend(int stage) {
        // The stage itself only changes ASCEND_AT ticks later, inside perform.
        pendingStage = stage;
        begin(ASCEND);
    }

    private void applyStage(int stage) {
        // The bar name is refreshed because getName depends on the stage just written.
        entityData.set(STAGE, stage);
        bossEvent.setName(getDisplayName());
        if (stage == STAGE_GOD) {
            AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
            // ADD_MULTIPLIED_TOTAL with value multiplier - 1.0 scales the final speed by the
            // multiplier, e.g. 1.5 adds 0.5 and 0.3 becomes 0.45.
            if (speed != null && !speed.hasModifier(GOD_SPEED)) {
                speed.addPermanentModifier(new AttributeModifier(GOD_SPEED,
                        ZeldrisConfig.get().godSpeedMultiplier - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
    }

    @Override
    public @NotNull Component getName() {
        // A custom name always wins; otherwise later stages use the translation key with the stage
        // suffix, e.g. entity.trnightmare.zeldris.god.
        if (!hasCustomName() && stage() > STAGE_NORMAL) {
            return Component.translatable("entity.trnightmare.zeldris." + STAGES.get(stage()));
        }
        return super.getName();
    }

    // --- Action lifecycle ---

    private void begin(int action) {
        // Every start writes both synched values, clears the struck set and halts pathing, so each
        // action begins with no targets recorded and from a standstill.
        entityData.set(ACTION, action);
        entityData.set(ACTION_START, (int) level().getGameTime());
        struck.clear();
        getNavigation().stop();
    }

    private void end() {
        // Only the id is cleared; ACTION_START keeps the old tick, which is harmless because it is
        // read only while an action runs.
        entityData.set(ACTION, 0);
    }

    private double scaled(double damage) {
        ZeldrisConfig cfg = ZeldrisConfig.get();
        // Damage scaled by stage, e.g. a 600 slash with a god multiplier of 2 deals 1200.
        return damage * (stage() == STAGE_GOD ? cfg.godDamageMultiplier
                : stage() == STAGE_HELLBLAZE ? cfg.hellblazeDamageMultiplier : 1.0);
    }

    private int cooldown(int ticks) {
        // Only the god stage changes cooldowns, and the cast truncates, e.g. 100 × 0.75 gives 75
        // and 10 × 0.15 gives 1.
        return stage() == STAGE_GOD ? (int) (ticks * ZeldrisConfig.get().godCooldownMultiplier) : ticks;
    }

    // --- Boss bar ---

    @Override
    public void startSeenByPlayer(@NotNull ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Players get the boss bar while the entity is tracked for them and lose it when tracking
        // stops.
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
        // Keeps the bar name in step with a renamed boss.
        bossEvent.setName(getDisplayName());
    }

    // --- Speech ---

    private void say(String key) {
        // Chat lines come only from the server.
        if (!(level() instanceof ServerLevel level)) return;
        // Builds "<name> " in bold dark red followed by the line in red.
        Component line = Component.literal("<").append(Component.translatable("entity.trnightmare.zeldris"))
                .append("> ").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD)
                .append(Component.translatable(key).withStyle(ChatFormatting.RED));
        for (ServerPlayer player : level.players()) {
            // Compares squared distances: 64 × 64 = 4096.
            if (player.distanceToSqr(this) <= SPEAK_RADIUS * SPEAK_RADIUS) {
                player.sendSystemMessage(line);
            }
        }
    }

    private void sound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        // Passing null as the player sends the sound to every nearby player.
        level().playSound(null, getX(), getY(), getZ(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    // --- Combat and targeting ---

    private boolean isServant(@Nullable LivingEntity entity) {
        // A servant carries this boss's own UUID under the piety master key in its persistent
        // data; such entities are never targeted or hit.
        return entity != null && entity.getPersistentData().hasUUID("trnightmare_piety_master")
                && getUUID().equals(entity.getPersistentData().getUUID("trnightmare_piety_master"));
    }

    private boolean hostileTo(Entity other) {
        // Filter used by every area attack: excludes himself, dead entities, spectators, allies,
        // his servants and creative or spectator players.
        return other instanceof LivingEntity living
                && other != this && living.isAlive() && !living.isSpectator()
                && !isAlliedTo(living) && !isServant(living)
                && !(living instanceof Player player && (player.getAbilities().instabuild || player.isSpectator()));
    }

    private void face(@Nullable LivingEntity target, float maxTurn) {
        if (target == null) return;
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // When the target stands almost on top of him (less than 0.01 horizontal squared distance)
        // the direction is meaningless, so the yaw is left as it is.
        if (dx * dx + dz * dz < 1.0E-4) return;
        // atan2 minus 90 gives Minecraft yaw, where 0 faces +Z: a target due +Z (dx 0, dz 1) gives
        // 90 − 90 = 0.
        float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        // Turns at most maxTurn degrees per call, so a 30 degree limit needs six ticks to turn
        // around fully; yaw, body and head are all set so forward() follows.
        float yaw = Mth.approachDegrees(getYRot(), want, maxTurn);
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    private double gapTo(LivingEntity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // Horizontal gap between the two hitboxes, not between centres, floored at 0; e.g. centres
        // 3 apart with widths 0.6 and 1.0 leave 3 − 0.8 = 2.2.
        return Math.max(0.0, Math.sqrt(dx * dx + dz * dz) - (getBbWidth() + target.getBbWidth()) * 0.5);
    }

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        // While ascending he takes no damage except from sources tagged to bypass invulnerability.
        if (action() == ASCEND && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        float taken = amount;
        // Multipliers stack in the god stage: 1000 damage with 0.5 taken and 0.5 for magic leaves
        // 250.
        if (stage() == STAGE_GOD) {
            taken *= (float) ZeldrisConfig.get().godDamageTaken;
            if (isUnmysticMagic(source)) {
                taken *= (float) ZeldrisConfig.get().godMagicDamageTaken;
            }
        }
        boolean hurt = super.hurt(source, taken);
        // Only an accepted hit resets calm, so blocked or zero hits do not stop the faster
        // regeneration.
        if (hurt) calm = 0;
        return hurt;
    }

    /** Magic that has not been made mystic: the source carries a magic type or an ability built on Magic. */
    private static boolean isUnmysticMagic(DamageSource source) {
        // Needs a Tensura damage source that is not mystic and that carries either a magic type or
        // an ability instance whose skill is a Magic.
        return source instanceof TensuraDamageSource tensura
                && !MysticAuraSkill.isMystic(source)
                && (tensura.tensura$getMagicType() != null
                || (tensura.tensura$getAbilityInstance() != null
                && tensura.tensura$getAbilityInstance().getSkill() instanceof Magic));
    }

    @Override
    public boolean isInvulnerableTo(@NotNull DamageSource source) {
        // Ignores suffocation, fall damage and any source whose attacker is himself, which covers
        // his own area attacks.
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL)
                || source.getEntity() == this) return true;
        return super.isInvulnerableTo(source);
    }

    @Override
    public boolean canBeAffected(@NotNull MobEffectInstance effect) {
        // Never takes petrification, fear or black burn, the last being the effect his own attacks
        // apply.
        if (effect.getEffect().equals(TensuraMobEffects.getReference(TensuraMobEffects.PETRIFICATION))
                || effect.getEffect().equals(TensuraMobEffects.getReference(TensuraMobEffects.FEAR))
                || effect.getEffect().equals(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN))) {
            return false;
        }
        return super.canBeAffected(effect);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, @NotNull DamageSource source) {
        // Lunges and knockback can never cause him fall damage.
        return false;
    }

    // --- Tick ---

    /** While the domain option is on, keeps Piety learned and toggled and its domain open. */
    private void keepPiety(ZeldrisConfig cfg) {
        // Learns Piety if missing, then reads the storage again so the freshly learned instance is
        // toggled on in the same call; storage is marked dirty only when the toggle changed.
        if (!cfg.domain) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(this);
        if (storage.getSkill(UniqueSkills.PIETY.get()).isEmpty()) {
            SkillHelper.learnSkill(this, UniqueSkills.PIETY.get());
        }
        storage.getSkill(UniqueSkills.PIETY.get()).ifPresent(instance -> {
            if (!instance.isToggled()) {
                instance.setToggled(true);
                instance.markDirty();
                storage.markDirty();
            }
        });
        PietyHelper.openDomain(this);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (!(level() instanceof ServerLevel level)) return;
        ZeldrisConfig cfg = ZeldrisConfig.get();

        // Progress is clamped to [0, 1] in case health exceeds max.
        bossEvent.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0.0F, 1.0F));
        calm++;

        // Once a second: Piety upkeep and regeneration, e.g. 50 per second, or 100 once calm
        // passes 100 ticks.
        if (tickCount % 20 == 0) {
            keepPiety(cfg);
            if (getHealth() < getMaxHealth()) {
                heal((float) (cfg.regenPerSecond * (calm > 100 ? 2.0 : 1.0)));
            }
        }

        // Move cooldowns other than slash freeze during an action, so time spent acting does not
        // shorten them.
        if (slashCooldown > 0) slashCooldown--;
        if (!acting()) {
            if (crossCooldown > 0) crossCooldown--;
            if (lungeCooldown > 0) lungeCooldown--;
            if (proclaimCooldown > 0) proclaimCooldown--;
            if (hellblazeCooldown > 0) hellblazeCooldown--;
            if (nebulaCooldown > 0) nebulaCooldown--;
            if (diesIraeCooldown > 0) diesIraeCooldown--;
        }

        LivingEntity target = getTarget();
        // Drops a servant target even if another goal set it.
        if (isServant(target)) {
            setTarget(null);
            target = null;
        }
        // Greets the first time his target is a player, whether or not it is in speaking range.
        if (!greeted && target instanceof Player) {
            greeted = true;
            say("trnightmare.zeldris.greet");
        }

        // An action runs to its end before anything else is checked, so a crossed health threshold
        // waits until the action finishes.
        if (acting()) {
            perform(level, cfg, action(), (int) actionAge(0.0F), target);
            return;
        }
        // Idle check for the next stage; it runs even with no target, so regenerating or being hit
        // out of combat can still trigger ascend.
        int next = stage() + 1;
        if (next <= STAGE_GOD && getHealth() <= getMaxHealth() * stageHealth(next)) {
            ascend(next);
        }
    }

    /** Picks the next action for the current gap and sight. Returns true when one was started. */
    private boolean think(LivingEntity target, double gap, boolean sees) {
        ZeldrisConfig cfg = ZeldrisConfig.get();
        RandomSource random = getRandom();

        // A passed stage threshold is checked here too, so an ascend starts before another action.
        int next = stage() + 1;
        // Returning true here also stops CombatGoal from pathing on this tick.
        if (next <= STAGE_GOD && getHealth() <= getMaxHealth() * stageHealth(next)) {
            ascend(next);
            return true;
        }

        // Checks go in a fixed order (Dies Irae, Nebula, Hellblaze, Proclaim, Lunge, Cross, Slash)
        // and the first that passes its stage, range, sight, cooldown and random roll wins. Each
        // cooldown is set before begin(), and rolls repeat every idle tick, so a one in four roll
        // usually succeeds within a few ticks.
        if (stage() >= STAGE_GOD && gap < 12.0 && sees
                && diesIraeCooldown <= 0 && random.nextInt(4) == 0) {
            diesIraeCooldown = cooldown(cfg.diesIraeCooldown);
            begin(DIES_IRAE);
            say("trnightmare.zeldris.dies_irae");
            return true;
        }
        // Nebula needs no line of sight; the gap must be below the pull radius.
        if (stage() >= STAGE_HELLBLAZE && gap < cfg.nebulaRadius
                && nebulaCooldown <= 0 && random.nextInt(5) == 0) {
            nebulaCooldown = cooldown(cfg.nebulaCooldown);
            begin(NEBULA);
            say("trnightmare.zeldris.nebula");
            return true;
        }
        // Hellblaze needs sight and a gap over 3 but shorter than the fire line.
        if (stage() >= STAGE_HELLBLAZE && sees && gap > 3.0 && gap < cfg.hellblazeLength
                && hellblazeCooldown <= 0 && random.nextInt(4) == 0) {
            hellblazeCooldown = cooldown(cfg.hellblazeCooldown);
            begin(HELLBLAZE);
            return true;
        }
        // Proclaim needs the domain option and a gap inside Piety's proclaim radius.
        if (cfg.domain && gap < PietyConfig.get().proclaimRadius
                && proclaimCooldown <= 0 && random.nextInt(6) == 0) {
            proclaimCooldown = cooldown(cfg.proclaimCooldown);
            begin(PROCLAIM);
            return true;
        }
        // Lunge covers middle range, gaps between 4 and 14 blocks.
        if (sees && gap > 4.0 && gap < 14.0
                && lungeCooldown <= 0 && random.nextInt(5) == 0) {
            lungeCooldown = cooldown(cfg.lungeCooldown);
            begin(LUNGE);
            return true;
        }
        if (gap < cfg.slashReach && crossCooldown <= 0 && random.nextInt(4) == 0) {
            crossCooldown = cooldown(cfg.crossCooldown);
            begin(CROSS);
            return true;
        }
        // Slash has no random roll and uses slightly less reach; its cooldown is never shorter
        // than the 14 tick action, e.g. a configured 10 becomes 14.
        if (gap < cfg.slashReach - 0.4 && slashCooldown <= 0) {
            slashCooldown = Math.max(SLASH_TICKS, cooldown(cfg.slashCooldown));
            begin(SLASH);
            return true;
        }
        // Nothing started; CombatGoal keeps closing in.
        return false;
    }

    /** Runs the current action one tick at a time (t = ticks since the action started). */
    private void perform(ServerLevel level, ZeldrisConfig cfg, int action, int t, @Nullable LivingEntity target) {
        switch (action) {
            case SLASH -> {
                // Turns until the cut lands, then holds the facing through the swing.
                if (t < SLASH_HIT) face(target, 30.0F);
                if (t == SLASH_HIT) cut(cfg, cfg.slashDamage, 0.5);
                if (t >= SLASH_TICKS) end();
            }
            case CROSS -> {
                face(target, 12.0F);
                // Steps in at 0.16 blocks per tick while the gap is over 1.5, keeping vertical
                // speed so gravity still applies.
                if (target != null && gapTo(target) > 1.5) {
                    Vec3 dir = target.position().subtract(position()).multiply(1, 0, 1).normalize();
                    setDeltaMovement(dir.x * 0.16, getDeltaMovement().y, dir.z * 0.16);
                }
                for (int hit : CROSS_HITS) {
                    if (t == hit) cut(cfg, cfg.crossDamage, 0.25);
                }
                if (t >= CROSS_TICKS) end();
            }
            case LUNGE -> {
                if (t < LUNGE_GO) face(target, 30.0F);
                if (t == LUNGE_GO) {
                    // Dashes along the flat line to the target, or straight ahead with no target;
                    // 1.6 horizontal plus a small lift, with hasImpulse set so the new velocity is
                    // applied.
                    Vec3 dir = target != null ? target.position().subtract(position()).multiply(1, 0, 1).normalize() : forward();
                    setDeltaMovement(dir.scale(1.6).add(0.0, 0.06, 0.0));
                    hasImpulse = true;
                    sound(SoundEvents.BREEZE_CHARGE, 1.5F, 0.7F);
                }
                // Contact is tested each tick of the window until something has been struck.
                if (t >= LUNGE_GO && t <= LUNGE_UNTIL && struck.isEmpty()) lungeHit(cfg);
                // The brake on tick 13 leaves 20% of horizontal speed so he does not slide on.
                if (t == LUNGE_UNTIL + 1) setDeltaMovement(getDeltaMovement().multiply(0.2, 1.0, 0.2));
                if (t >= LUNGE_TICKS) end();
            }
            case PROCLAIM -> {
                face(target, 15.0F);
                if (t == PROCLAIM_AT) PietyHelper.proclaim(this);
                if (t >= PROCLAIM_TICKS) end();
            }
            case HELLBLAZE -> {
                if (t < HELLBLAZE_AT) face(target, 15.0F);
                // Warm-up sound on tick 2.
                if (t == HELLBLAZE_AT - 12) sound(SoundEvents.BLAZE_SHOOT, 2.0F, 0.5F);
                if (t == HELLBLAZE_AT) wave(level, cfg);
                if (t >= HELLBLAZE_TICKS) end();
            }
            case NEBULA -> {
                // Charge sound on tick 2, pull and pulses from tick 10, burst at 50, end at 62.
                if (t == 2) sound(SoundEvents.WARDEN_SONIC_CHARGE, 2.0F, 0.6F);
                if (t >= NEBULA_FROM && t < NEBULA_BURST) nebulaTick(level, cfg, t);
                if (t == NEBULA_BURST) nebulaBurst(level, cfg);
                if (t >= NEBULA_TICKS) end();
            }
            case DIES_IRAE -> {
                // Stops turning toward the target from tick 22, six ticks before the blast.
                if (t < DIES_IRAE_AT - 6) face(target, 12.0F);
                if (t == 2) sound(SoundEvents.BEACON_ACTIVATE, 2.5F, 0.5F);
                if (t == DIES_IRAE_AT) diesIrae(level, cfg);
                if (t >= DIES_IRAE_TICKS) end();
            }
            case ASCEND -> {
                if (t == 1) {
                    say(pendingStage == STAGE_GOD ? "trnightmare.zeldris.god" : "trnightmare.zeldris.hellblaze");
                    sound(SoundEvents.WARDEN_EMERGE, 2.0F, 0.8F);
                }
                if (t == ASCEND_AT) {
                    // The stage rises by at least one step and jumps to pendingStage if that is
                    // higher, e.g. pending 2 at stage 0 applies 2.
                    applyStage(Math.max(stage() + 1, pendingStage));
                    // Restored through BossPhaseHeal before the burst, on the same tick the stage
                    // changes.
                    BossPhaseHeal.restore(this);
                    ascendBurst(level, cfg);
                }
                if (t >= ASCEND_TICKS) end();
            }
            // Unknown ids end at once.
            default -> end();
        }
    }

    /** Applies Black Burn for the configured number of ticks. */
    private void burn(LivingEntity target, ZeldrisConfig cfg) {
        // No effect when the configured duration is zero or less; amplifier 0, with particles and
        // icon shown.
        if (cfg.blackBurnTicks > 0) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN),
                    cfg.blackBurnTicks, 0, false, true, true), this);
        }
    }

    private DamageSource flames(ServerLevel level) {
        // Darkness-elemental source with him as attacker; his own invulnerability rule ignores it
        // if it ever reaches him.
        return TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.DARKNESS_ELEMENTAL, this);
    }

    /** Sword cut hitting everything in a wide cone in front. */
    private void cut(ZeldrisConfig cfg, double damage, double push) {
        Vec3 fwd = forward();
        // Reach is measured from his hitbox edge; candidates then pass a flat distance test and a
        // cone test with a dot of at least 0.1, about 84 degrees either side of forward.
        double reach = getBbWidth() * 0.5 + cfg.slashReach;
        boolean hit = false;
        for (Entity e : level().getEntities(this, getBoundingBox().inflate(reach, 1.0, reach), this::hostileTo)) {
            LivingEntity target = (LivingEntity) e;
            Vec3 flat = new Vec3(target.getX() - getX(), 0.0, target.getZ() - getZ());
            if (flat.length() > reach + target.getBbWidth() * 0.5) continue;
            // A target at his centre has no direction and is hit without the cone test.
            if (flat.lengthSqr() > 1.0E-4 && flat.normalize().dot(fwd) < 0.1) continue;
            // Cleared so hits closer together than the target's invulnerability window still land,
            // e.g. cross cuts 7 ticks apart.
            target.invulnerableTime = 0;
            if (target.hurt(damageSources().mobAttack(this), (float) scaled(damage))) {
                // Knockback only follows accepted damage: forward by push and up by 0.4 × push, so
                // a slash with push 0.5 lifts by 0.2.
                target.setDeltaMovement(target.getDeltaMovement().add(fwd.scale(push)).add(0.0, push * 0.4, 0.0));
                // Marks the velocity change so it is sent to the client.
                target.hurtMarked = true;
                if (stage() >= STAGE_HELLBLAZE) burn(target, cfg);
                hit = true;
            }
        }
        // Crit sound if anything was hit, sweep sound on a miss.
        sound(hit ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_SWEEP, 1.4F, 0.7F);
    }

    /** Lunge contact hit in a narrower cone ahead; each target is struck at most once. */
    private void lungeHit(ZeldrisConfig cfg) {
        Vec3 fwd = forward();
        // Fixed 2.2 reach past his edge and a tighter cone, a dot of at least 0.3 (about 72
        // degrees either side).
        double reach = getBbWidth() * 0.5 + 2.2;
        for (Entity e : level().getEntities(this, getBoundingBox().inflate(reach, 0.8, reach), this::hostileTo)) {
            LivingEntity target = (LivingEntity) e;
            Vec3 flat = new Vec3(target.getX() - getX(), 0.0, target.getZ() - getZ());
            if (flat.length() > reach + target.getBbWidth() * 0.5) continue;
            if (flat.lengthSqr() > 1.0E-4 && flat.normalize().dot(fwd) < 0.3) continue;
            // Recorded before damage, so a target that refuses the hit still counts as struck.
            if (!struck.add(e.getId())) continue;
            target.invulnerableTime = 0;
            if (target.hurt(damageSources().mobAttack(this), (float) scaled(cfg.lungeDamage))) {
                target.setDeltaMovement(target.getDeltaMovement().add(fwd.scale(0.8)).add(0.0, 0.3, 0.0));
                target.hurtMarked = true;
                if (stage() >= STAGE_HELLBLAZE) burn(target, cfg);
            }
        }
    }

    /** Hellblaze: a line of fire ahead that hits and burns everything it crosses. */
    private void wave(ServerLevel level, ZeldrisConfig cfg) {
        // The line starts at mid height and runs hellblazeLength blocks along forward().
        Vec3 from = position().add(0.0, getBbHeight() * 0.5, 0.0);
        Vec3 to = from.add(forward().scale(cfg.hellblazeLength));
        DamageSource source = flames(level);
        // The broad box around the segment only gathers candidates; each one's box, grown by 1.2,
        // must be crossed by the segment or hold its start point.
        for (Entity e : level.getEntities(this, new AABB(from, to).inflate(3.0), this::hostileTo)) {
            LivingEntity target = (LivingEntity) e;
            AABB box = target.getBoundingBox().inflate(1.2);
            if (box.clip(from, to).isEmpty() && !box.contains(from)) continue;
            target.invulnerableTime = 0;
            // Burn is applied on accepted damage in every stage, unlike the sword cuts.
            if (target.hurt(source, (float) scaled(cfg.hellblazeDamage))) burn(target, cfg);
        }
        sound(SoundEvents.FIRECHARGE_USE, 2.5F, 0.5F);
    }

    /** Nebula: pulls targets toward the centre and deals a damage pulse every few ticks. */
    private void nebulaTick(ServerLevel level, ZeldrisConfig cfg, int t) {
        Vec3 center = position().add(0.0, getBbHeight() * 0.5, 0.0);
        double r = cfg.nebulaRadius;
        // Pulse ticks are every 8 from tick 10, e.g. t = 26 gives 16 % 8 == 0.
        boolean pulse = (t - NEBULA_FROM) % NEBULA_EVERY == 0;
        DamageSource source = flames(level);
        for (Entity e : level.getEntities(this, new AABB(center, center).inflate(r), this::hostileTo)) {
            LivingEntity target = (LivingEntity) e;
            Vec3 to = center.subtract(target.getBoundingBox().getCenter());
            double d = to.length();
            // Range is a sphere of the pull radius around his mid height; targets at the exact
            // centre are skipped because the pull direction would be undefined.
            if (d > r || d < 1.0E-3) continue;
            // The pull is added every tick in range, so it adds up over the 40 ticks.
            target.setDeltaMovement(target.getDeltaMovement().add(to.normalize().scale(cfg.nebulaPull)));
            target.hurtMarked = true;
            if (pulse) {
                target.invulnerableTime = 0;
                target.hurt(source, (float) scaled(cfg.nebulaPulseDamage));
            }
        }
        if (pulse) sound(SoundEvents.SCULK_CLICKING, 2.0F, 0.5F);
    }

    private void nebulaBurst(ServerLevel level, ZeldrisConfig cfg) {
        // Burst around his feet with push 1.6 and lift 0.5.
        radial(level, cfg, position(), cfg.nebulaBurstRadius, cfg.nebulaBurstDamage, 1.6, 0.5,
                flames(level));
        sound(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 2.5F, 0.7F);
    }

    /** Dies Irae: a radial blast centred a few blocks ahead. */
    private void diesIrae(ServerLevel level, ZeldrisConfig cfg) {
        // Centred six blocks along forward(), at his feet height.
        Vec3 at = position().add(forward().scale(DIES_IRAE_AHEAD));
        radial(level, cfg, at, cfg.diesIraeRadius, cfg.diesIraeDamage, 2.0, 0.7,
                flames(level));
        sound(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 3.0F, 0.5F);
        sound(SoundEvents.WARDEN_SONIC_BOOM, 2.5F, 0.7F);
    }

    private void ascendBurst(ServerLevel level, ZeldrisConfig cfg) {
        // Shockwave at his own position when the stage changes.
        radial(level, cfg, position(), cfg.ascendRadius, cfg.ascendDamage, 2.0, 0.5,
                flames(level));
        sound(SoundEvents.WARDEN_SONIC_BOOM, 2.5F, 0.9F);
    }

    /** Damage and shove in every direction, falloff toward the edge. */
    private void radial(ServerLevel level, ZeldrisConfig cfg, Vec3 at, double radius, double damage, double push, double lift, DamageSource source) {
        // Candidates come from a box 3 blocks up and down; the reach test is horizontal only and
        // counts half the target's width.
        for (Entity e : level.getEntities(this, new AABB(at, at).inflate(radius, 3.0, radius), this::hostileTo)) {
            LivingEntity target = (LivingEntity) e;
            double dx = target.getX() - at.x;
            double dz = target.getZ() - at.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > radius + target.getBbWidth() * 0.5) continue;
            target.invulnerableTime = 0;
            // Falloff from full damage at the centre to half at the radius, e.g. radius 10 and
            // distance 5 gives 0.75 of the damage; beyond the radius the factor stays at 0.5.
            if (target.hurt(source, (float) scaled(damage * (1.0 - 0.5 * Math.min(1.0, d / radius))))) {
                // Every stage burns on radial hits.
                burn(target, cfg);
            }
            // Shoves straight out from the centre, or along forward() for a target at the centre;
            // the shove applies even if the hit was refused.
            Vec3 away = d < 1.0E-3 ? forward() : new Vec3(dx / d, 0.0, dz / d);
            target.setDeltaMovement(target.getDeltaMovement().add(away.scale(push)).add(0.0, lift, 0.0));
            target.hurtMarked = true;
        }
    }

    @Override
    public void die(@NotNull DamageSource source) {
        // On the server his death clears the bar, closes the domain and sends his last line.
        super.die(source);
        if (!level().isClientSide()) {
            bossEvent.removeAllPlayers();
            PietyHelper.closeDomain(this);
            say("trnightmare.zeldris.death");
        }
    }

    @Override
    public void remove(@NotNull RemovalReason reason) {
        super.remove(reason);
        // Also runs on unload and discard, so the bar and domain never outlive the entity.
        bossEvent.removeAllPlayers();
        PietyHelper.closeDomain(this);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Never despawns because players are far away.
        return false;
    }

    @Override
    public int getMaxSpawnClusterSize() {
        // Natural spawns place a single Zeldris per group.
        return 1;
    }

    // --- Sounds ---

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        // No idle sound; hurt and death use the player sounds.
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

    // --- NBT ---

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only stage and the greeting flag persist; cooldowns, calm and the running action do not.
        tag.putInt("Stage", stage());
        tag.putBoolean("Greeted", greeted);
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Stage is clamped on load; ACTION is cleared so a half-run action or ascend does not
        // resume, and pendingStage starts fresh.
        entityData.set(STAGE, Mth.clamp(tag.getInt("Stage"), STAGE_NORMAL, STAGE_GOD));
        greeted = tag.getBoolean("Greeted");
        entityData.set(ACTION, 0);
        // Refreshed because the loaded stage and name change the display name.
        bossEvent.setName(getDisplayName());
    }

    // --- GeckoLib ---

    @Nullable
    private static RawAnimation actionAnimation(int action) {
        // Null for 0 and any unknown id, which sends the controller to movement animations.
        return switch (action) {
            case SLASH -> ANIM_SLASH;
            case CROSS -> ANIM_CROSS;
            case LUNGE -> ANIM_LUNGE;
            case PROCLAIM -> ANIM_PROCLAIM;
            case HELLBLAZE -> ANIM_HELLBLAZE;
            case NEBULA -> ANIM_NEBULA;
            case DIES_IRAE -> ANIM_DIES_IRAE;
            case ASCEND -> ANIM_ASCEND;
            default -> null;
        };
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller with a 2 tick transition; an action animation overrides movement.
        controllers.add(new AnimationController<>(this, "main", 2, state -> {
            int action = action();
            RawAnimation animation = actionAnimation(action);
            if (animation != null) {
                int start = entityData.get(ACTION_START);
                // Restarts on a new id or a new start tick, so two slashes back to back each play
                // from the beginning.
                if (action != shownAction || start != shownStart) {
                    shownAction = action;
                    shownStart = start;
                    state.getController().forceAnimationReset();
                }
                state.setAnimation(animation);
                return PlayState.CONTINUE;
            }
            // Cleared while idle so the next action always counts as new.
            shownAction = -1;
            if (state.isMoving()) {
                // Runs above 0.2 blocks per tick horizontally, otherwise walks.
                state.setAnimation(getDeltaMovement().horizontalDistanceSqr() > RUN_SPEED_SQR ? ANIM_RUN : ANIM_WALK);
                return PlayState.CONTINUE;
            }
            state.setAnimation(ANIM_IDLE);
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * Chases the live target, lets {@link ZeldrisEntity#think} start actions,
     * and keeps navigation stopped during actions that do not move on their own.
     */
    private static final class CombatGoal extends Goal {
        /**
         * Ticks left before the next path request.
         */
        private final ZeldrisEntity zeldris;
        private int repath;

        CombatGoal(ZeldrisEntity zeldris) {
            this.zeldris = zeldris;
            // Holding MOVE and LOOK keeps lower-priority movement and look goals from running
            // alongside.
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Stays active while an action runs even if the target is gone, so the action can
            // still finish.
            return zeldris.acting() || (zeldris.getTarget() != null && zeldris.getTarget().isAlive());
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
            // Drops any path when the goal ends.
            zeldris.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Ticked every game tick so movement and pathing keep pace with the tick-timed
            // actions.
            return true;
        }

        @Override
        public void tick() {
            if (zeldris.acting()) {
                // Lunge and cross set their own movement; every other action holds its ground.
                if (zeldris.action() != LUNGE && zeldris.action() != CROSS) {
                    zeldris.getNavigation().stop();
                }
                return;
            }
            LivingEntity target = zeldris.getTarget();
            // Nothing to chase; a running action was already handled above.
            if (target == null || !target.isAlive()) return;
            zeldris.getLookControl().setLookAt(target, 30.0F, 30.0F);
            // Starting an action skips pathing for that tick.
            if (zeldris.think(target, zeldris.gapTo(target), zeldris.getSensing().hasLineOfSight(target))) return;
            if (--repath <= 0) {
                // Paths again every 3 to 7 ticks at 1.15 speed; a failed request adds 10, giving
                // 13 to 17 ticks before the next try.
                repath = 3 + zeldris.getRandom().nextInt(5);
                if (!zeldris.getNavigation().moveTo(target, 1.15)) repath += 10;
            }
        }
    }
}
