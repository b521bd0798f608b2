/*
 * Runs a two-stage boss through timed actions: begin() stores an action id and its start tick in
 * synced data, and perform() advances that action once per server tick from customServerAiStep
 * until it calls stopAction(). While no action runs, the inner CombatGoal asks think() (or
 * thinkArmored() in the second stage) for the next action, using cooldowns, health fractions, the
 * gap to the target and line of sight. When nothing is picked, it moves toward the target, away
 * from it, or holds still. The stage moves from normal to Yggdra only through the ASCEND action,
 * and damage taken, attack power and the shown name all read that stage. On the client, the same
 * synced action id and start tick drive the GeckoLib controller, which restarts an action
 * animation whenever either value changes.
 */
package com.github.ixrotro.trnightmare.entity.demon;

import com.github.ixrotro.trnightmare.ability.skill.unique.commandment.ReposeDomain;
import com.github.ixrotro.trnightmare.config.mob.GloxiniaConfig;
import com.github.ixrotro.trnightmare.entity.BossPhaseHeal;
import com.github.ixrotro.trnightmare.entity.StagedBoss;
import com.github.ixrotro.trnightmare.entity.basquias.BasquiasEntity;
import com.github.ixrotro.trnightmare.entity.basquias.BasquiasForm;
import com.github.ixrotro.trnightmare.event.SpawnLogHandler;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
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
 * Gloxinia, a two-stage boss (normal and Yggdra) that fights through Basquias.
 * The normal stage keeps its distance and uses strikes, beams, the Guardian and the
 * Death Thorn; the Yggdra stage wears the Yggdra Armor and adds the Moon Rose, a leap
 * and claws. Repose can be used in both stages.
 */
public class GloxiniaEntity extends Monster implements StagedBoss, GeoEntity {

    /**
     * The list index matches STAGE_NORMAL and STAGE_YGGDRA; getName builds its key from it, so
     * stage 1 gives "entity.trnightmare.gloxinia.yggdra".
     */
    public static final List<String> STAGES = List.of("normal", "yggdra");
    public static final int STAGE_NORMAL = 0;
    public static final int STAGE_YGGDRA = 1;

    /* ---------- Action ids ---------- */

    public static final int COMMAND = 1;
    /**
     * Action ids are stored in the ACTION synced value, and 0 means no action: the synced default,
     * stopAction and acting() all treat 0 as idle.
     */
    public static final int CHANNEL = 2;
    public static final int SUMMON = 3;
    public static final int THORN = 4;
    public static final int CLAW = 5;
    public static final int LEAP = 6;
    public static final int REPOSE = 7;
    public static final int ASCEND = 8;
    public static final int ARMOR = 9;

    /* ---------- Action timings (ticks) ---------- */

    public static final int COMMAND_TICKS = 24;
    /**
     * Each *_TICKS is the action age at which perform() ends the action, and each *_AT is the
     * single age at which its effect fires. For example, COMMAND strikes at age 8 and ends at age
     * 24.
     */
    public static final int COMMAND_AT = 8;
    public static final int CHANNEL_TICKS = 70;
    /**
     * The beam fires at age 14, and she then holds the channel for another 56 ticks until age 70.
     */
    public static final int CHANNEL_AT = 14;
    public static final int SUMMON_TICKS = 30;
    /**
     * The ARMOR action reuses these two timings and the summon animation.
     */
    public static final int SUMMON_AT = 12;
    public static final int THORN_TICKS = 28;
    public static final int THORN_AT = 13;
    public static final int CLAW_TICKS = 14;
    public static final int CLAW_AT = 4;
    public static final int LEAP_TICKS = 20;
    /**
     * Velocity is applied at age LEAP_GO. LEAP_TICKS is only the shortest length: the leap can run
     * up to age 41 while it waits for a landing.
     */
    public static final int LEAP_GO = 5;
    public static final int ASCEND_TICKS = 50;
    /**
     * The stage switches halfway through the 50-tick ascend, and hurt() refuses non-bypassing
     * damage for the whole action.
     */
    public static final int ASCEND_AT = 25;

    /**
     * say() compares squared distances, so the limit it checks against is 64 * 64 = 4096.
     */
    private static final double SPEAK_RADIUS = 64.0;

    /* ---------- Animations: idle / walk / run only outside an action ---------- */

    private static final RawAnimation ANIM_IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation ANIM_WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation ANIM_RUN = RawAnimation.begin().thenLoop("run");
    private static final RawAnimation ANIM_COMMAND = RawAnimation.begin().thenPlay("command");
    private static final RawAnimation ANIM_CHANNEL = RawAnimation.begin().thenPlay("channel");
    private static final RawAnimation ANIM_SUMMON = RawAnimation.begin().thenPlay("summon");
    private static final RawAnimation ANIM_THORN = RawAnimation.begin().thenPlay("thorn");
    private static final RawAnimation ANIM_CLAW_RIGHT = RawAnimation.begin().thenPlay("claw_right");
    private static final RawAnimation ANIM_CLAW_LEFT = RawAnimation.begin().thenPlay("claw_left");
    private static final RawAnimation ANIM_LEAP = RawAnimation.begin().thenPlay("leap");
    /**
     * Repose loops because its length comes from the config, while every other action animation
     * plays once.
     */
    private static final RawAnimation ANIM_REPOSE = RawAnimation.begin().thenLoop("repose");
    private static final RawAnimation ANIM_ASCEND = RawAnimation.begin().thenPlay("ascend");

    /** Horizontal movement above this counts as running. */
    private static final double RUN_SPEED_SQR = 0.2 * 0.2;

    /**
     * The action id is synced so the client animation controller can read it.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(
            GloxiniaEntity.class, EntityDataSerializers.INT);
    /**
     * The game time at begin(), cast to int; actionAge() subtracts it from the current game time.
     */
    private static final EntityDataAccessor<Integer> ACTION_START = SynchedEntityData.defineId(
            GloxiniaEntity.class, EntityDataSerializers.INT);
    /**
     * Synced so getName() on the client also returns the Yggdra name after the ascend.
     */
    private static final EntityDataAccessor<Integer> STAGE = SynchedEntityData.defineId(
            GloxiniaEntity.class, EntityDataSerializers.INT);
    /**
     * Flipped by thinkArmored before every claw, so the claw animations alternate between right
     * and left.
     */
    private static final EntityDataAccessor<Boolean> LEFT_CLAW = SynchedEntityData.defineId(
            GloxiniaEntity.class, EntityDataSerializers.BOOLEAN);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * The bar is created with the name at construction time and renamed by setCustomName, by
     * readAdditionalSaveData and at the ascend; players join and leave it as they start and stop
     * tracking her.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(getDisplayName(),
            BossEvent.BossBarColor.GREEN, BossEvent.BossBarOverlay.NOTCHED_10);

    /**
     * The starting values are the ticks before each move's first use after spawn. None of the
     * cooldowns are saved, so a reload restarts them from these values. Each is reset from the
     * config when its move is chosen.
     */
    private int strikeCooldown = 30;
    private int beamCooldown = 120;
    private int guardianCooldown = 200;
    private int thornCooldown = 160;
    private int roseCooldown = 200;
    /**
     * Starts at 0, so a claw is available at once, and unlike the others it counts down during
     * actions too.
     */
    private int clawCooldown;
    private int leapCooldown = 60;
    private int reposeCooldown = 400;
    /** Tick until which the manifested Basquias form keeps her from starting new attacks. */
    private long formUntil;
    /** Ticks since the last damage taken; after 100 of them she regenerates twice as fast. */
    private int calm;
    /**
     * Client-side memory of the action id and start tick last shown, used to detect a new action;
     * -1 means nothing shown.
     */
    private int shownAction = -1;
    private int shownStart = -1;
    /**
     * Saved with the entity, so the greeting is sent at most once per boss, even across reloads.
     */
    private boolean greeted;
    /**
     * Cleared at leap takeoff and set by the first landing, so the landing slam runs once per
     * leap.
     */
    private boolean landed;

    /**
     * The constructor only sets the experience reward; health comes from createAttributes and is
     * overridden by finalizeSpawn.
     */
    public GloxiniaEntity(EntityType<? extends GloxiniaEntity> type, Level level) {
        super(type, level);
        this.xpReward = 1100;
    }

    /* ---------- Attributes ---------- */

    public static AttributeSupplier.Builder createAttributes() {
        // These are defaults: finalizeSpawn replaces max health and max spiritual health with the
        // config values on each spawn.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 18000.0)
                .add(Attributes.ATTACK_DAMAGE, 300.0)
                .add(Attributes.ATTACK_KNOCKBACK, 0.6)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8)
                .add(Attributes.ARMOR, 22.0)
                .add(Attributes.ARMOR_TOUGHNESS, 12.0)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 30000.0)
                .add(TensuraAttributes.MAX_MAGICULE, 1_000_000.0)
                .add(TensuraAttributes.MAX_AURA, 1_000_000.0);
    }

    /**
     * Only NATURAL and CHUNK_GENERATION spawns face the Hell, chance and spacing checks, and each
     * rejection logs its reason. Every spawn reason, these included once they pass, then goes
     * through RedDemonEntity.demonBaseRules.
     */
    public static boolean checkGloxiniaSpawnRules(EntityType<GloxiniaEntity> type,
                                                  ServerLevelAccessor level,
                                                  MobSpawnType reason, BlockPos pos, RandomSource random) {
        if (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION) {
            GloxiniaConfig cfg = GloxiniaConfig.get();
            // Both conditions must hold: the position must be in Hell and Hell spawning must be
            // enabled in the config.
            if (!RedDemonEntity.inHell(level) || !cfg.hellSpawn) {
                SpawnLogHandler.reason(type, level, "he only spawns in Hell, and only with Hell spawning on");
                return false;
            }
            // nextDouble() returns a value in [0, 1), so a chance of 0.05 passes about 5% of the
            // time, a chance of 1 or more always passes and a chance of 0 or less never does.
            if (random.nextDouble() >= cfg.hellSpawnChance) {
                SpawnLogHandler.reason(type, level, "lost the "
                        + RedDemonEntity.percent(cfg.hellSpawnChance) + " spawn chance roll");
                return false;
            }
            // A spacing of 0 or less turns the check off. Otherwise the block box is grown by the
            // spacing on every axis, so the search is a cube, not a sphere.
            if (cfg.spawnSpacing > 0 && !level.getEntitiesOfClass(GloxiniaEntity.class,
                    new AABB(pos).inflate(cfg.spawnSpacing)).isEmpty()) {
                SpawnLogHandler.reason(type, level, "another Gloxinia within " + cfg.spawnSpacing + " blocks");
                return false;
            }
        }
        return RedDemonEntity.demonBaseRules(type, level, reason, pos, random);
    }

    /** The config chance roll happens in {@link #checkGloxiniaSpawnRules}; summons skip this. */
    @Override
    public boolean checkSpawnRules(@NotNull LevelAccessor level, @NotNull MobSpawnType reason) {
        // Always allows the spawn, so spawns that do not go through checkGloxiniaSpawnRules are
        // never refused here.
        return true;
    }

    /* ---------- Synced data ---------- */

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Action 0 is idle, so a freshly created entity starts in the normal stage with no action
        // and the right claw next in line.
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        builder.define(STAGE, STAGE_NORMAL);
        builder.define(LEFT_CLAW, false);
    }

    /* ---------- Goals ---------- */

    @Override
    protected void registerGoals() {
        // CombatGoal holds MOVE and LOOK at priority 1, so the stroll and look goals below it run
        // only while CombatGoal is inactive, that is, with no action and no living target.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new CombatGoal(this));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16.0f));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // Checks for the nearest player every 10 ticks and requires sight of them;
        // HurtByTargetGoal at priority 1 takes precedence.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false, null));
    }

    /** Applies the config health values on every spawn. */
    @Override
    public SpawnGroupData finalizeSpawn(@NotNull ServerLevelAccessor level, @NotNull DifficultyInstance difficulty,
                                        @NotNull MobSpawnType reason, @Nullable SpawnGroupData data) {
        // The Math.max floor keeps both maximums at least 1 even if the config holds 0 or a
        // negative value. setHealth comes after the attribute change so she starts at the new full
        // value rather than at a clamped old one.
        GloxiniaConfig cfg = GloxiniaConfig.get();
        setBase(Attributes.MAX_HEALTH, Math.max(1.0, cfg.health));
        setBase(TensuraAttributes.MAX_SPIRITUAL_HEALTH, Math.max(1.0, cfg.spiritualHealth));
        setHealth(getMaxHealth());
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    /**
     * Attributes the entity does not have are skipped rather than failing.
     */
    private void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /* ---------- Public state ---------- */

    public int action() {
        return entityData.get(ACTION);
    }

    public boolean acting() {
        return action() != 0;
    }

    /** Ticks into the current action (fractional with client partial ticks). */
    public float actionAge(float partial) {
        // For example, an action begun at game time 1000 and read at 1012 with a partial tick of
        // 0.5 gives 12.5. The server passes 0 and truncates the result to an int tick count.
        return level().getGameTime() - entityData.get(ACTION_START) + partial;
    }

    public int stage() {
        return entityData.get(STAGE);
    }

    /** Horizontal forward vector from the body yaw. */
    public Vec3 forward() {
        // A pitch of 0 gives a unit vector in the horizontal plane along the body yaw.
        return Vec3.directionFromRotation(0, yBodyRot);
    }

    /* ---------- Boss stages ---------- */

    @Override
    public List<String> bossStages() {
        return STAGES;
    }

    @Override
    public int bossStage() {
        return stage();
    }

    /** Stage only moves forward; a higher stage starts the ascend action. */
    @Override
    public void enterBossStage(int stage) {
        // The clamp maps out-of-range requests to the ends, so a request for stage 5 means stage
        // 1. Requests for the same or a lower stage do nothing. The STAGE value itself changes
        // only at ASCEND_AT, and stopAction runs first so a running Repose releases its domain.
        int next = Mth.clamp(stage, STAGE_NORMAL, STAGE_YGGDRA);
        if (next > stage() && level() instanceof ServerLevel) {
            stopAction();
            begin(ASCEND);
            return;
        }
    }

    @Override
    public @NotNull Component getName() {
        // Custom names always win; otherwise the Yggdra stage uses its own translation key.
        if (!hasCustomName() && stage() > STAGE_NORMAL) {
            return Component.translatable("entity.trnightmare.gloxinia." + STAGES.get(stage()));
        }
        return super.getName();
    }

    /* ---------- Actions ---------- */

    private void begin(int action) {
        // Cooldowns are the caller's job; begin() only records the action and its start tick and
        // stops pathing. It does not end a running Repose, which is why callers that can interrupt
        // one call stopAction() first.
        entityData.set(ACTION, action);
        entityData.set(ACTION_START, (int) level().getGameTime());
        getNavigation().stop();
    }

    private void stopAction() {
        // Repose is the only action with an outside effect that must be ended, so it is released
        // here before the id is cleared.
        if (action() == REPOSE) {
            ReposeDomain.end(this);
        }
        entityData.set(ACTION, 0);
    }

    /** Basquias power, scaled by the damage multiplier in the Yggdra stage. */
    private float power() {
        // For example, a Basquias power of 100 with an armor multiplier of 1.5 gives 150 in the
        // Yggdra stage and 100 in the normal stage.
        GloxiniaConfig cfg = GloxiniaConfig.get();
        return (float) (cfg.basquiasPower * (stage() == STAGE_YGGDRA ? cfg.armorDamageMultiplier : 1.0));
    }

    /* ---------- Every watching player sees the boss bar ---------- */

    @Override
    public void startSeenByPlayer(@NotNull ServerPlayer player) {
        // Boss bar membership follows entity tracking: players are added when their client starts
        // tracking her.
        super.startSeenByPlayer(player);
        bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(@NotNull ServerPlayer player) {
        // Players leave the bar when they stop tracking her, so out-of-range players do not keep
        // the bar.
        super.stopSeenByPlayer(player);
        bossEvent.removePlayer(player);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // Keeps the bar title in step with a renamed boss.
        bossEvent.setName(getDisplayName());
    }

    private void say(String key) {
        // Lines are sent only on the server, to players in the same level within SPEAK_RADIUS.
        // Each line reads "<name> " in bold dark green, followed by the translated text in green.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        Component line = Component.literal("<").append(Component.translatable("entity.trnightmare.gloxinia"))
                .append("> ").withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD)
                .append(Component.translatable(key).withStyle(ChatFormatting.GREEN));
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(this) <= SPEAK_RADIUS * SPEAK_RADIUS) {
                player.sendSystemMessage(line);
            }
        }
    }

    private void sound(SoundEvent sound, float volume, float pitch) {
        // A null player argument means no nearby listener is excluded from the sound.
        level().playSound(null, getX(), getY(), getZ(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    private boolean hostileTo(Entity other) {
        // This filter is shared by radial damage and the Repose break check. It excludes herself,
        // dead entities, spectators, allies, and players in creative mode.
        return other instanceof LivingEntity living && other != this && living.isAlive()
                && !living.isSpectator() && !isAlliedTo(living)
                && !(living instanceof Player player
                && (player.getAbilities().instabuild || player.isSpectator()));
    }

    /* ---------- Aim & geometry ---------- */

    private void face(@Nullable LivingEntity target, float maxTurn) {
        // Turns toward the target by at most maxTurn degrees per call. Targets closer than 0.01
        // blocks horizontally are ignored, since the angle there is unstable.
        if (target == null) {
            return;
        }
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        if (dx * dx + dz * dz < 1.0E-4) {
            return;
        }
        // Subtracting 90 converts atan2's angle to Minecraft yaw, where 0 faces +Z: a target due
        // +Z gives atan2(1, 0) = 90 degrees, and 90 - 90 = 0.
        float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
        // The step is capped, so from yaw 0 toward 90 with maxTurn 30 the result is 30.
        float yaw = Mth.approachDegrees(getYRot(), want, maxTurn);
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    /** A full aim (pitch included) toward the center of the target's bounding box. */
    private void aimAt(@Nullable LivingEntity target) {
        if (target == null) {
            return;
        }
        // Unlike face(), this snaps at once and sets pitch too; pitch is negated because Minecraft
        // pitch is negative when looking up.
        Vec3 to = target.getBoundingBox().getCenter().subtract(getEyePosition());
        double flat = Math.sqrt(to.x * to.x + to.z * to.z);
        float yaw = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90.0f;
        float pitch = (float) -(Mth.atan2(to.y, flat) * Mth.RAD_TO_DEG);
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
        setXRot(pitch);
    }

    /** Horizontal gap between the two silhouettes. */
    private double gapTo(LivingEntity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // Center distance minus both half widths, floored at 0. For example, centers 5 blocks
        // apart with widths 1.2 and 0.6 give 5 - 0.9 = 4.1, and overlapping boxes give 0.
        return Math.max(0.0, Math.sqrt(dx * dx + dz * dz) - (getBbWidth() + target.getBbWidth()) * 0.5);
    }

    @Nullable
    private BasquiasEntity basquias() {
        return BasquiasEntity.active(this);
    }

    private boolean armored() {
        // A Yggdra Armor that is dissolving counts as unarmored, so thinkArmored starts the ARMOR
        // action again.
        BasquiasEntity active = basquias();
        return active != null && active.form() == BasquiasForm.YGGDRA_ARMOR && !active.dissolving();
    }

    private boolean formHeld() {
        // formUntil starts at 0 and is not saved, so no hold is in effect after spawn or reload;
        // only SUMMON and THORN set it.
        return level().getGameTime() < formUntil;
    }

    /* ---------- Damage ---------- */

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        // During the ascend, only damage tagged to bypass invulnerability gets through. In the
        // Yggdra stage the amount is scaled first: with armorDamageTaken at 0.5, a 100-point hit
        // becomes 50. calm resets only when the hit actually lands.
        if (action() == ASCEND && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        float taken = stage() == STAGE_YGGDRA ? amount * (float) GloxiniaConfig.get().armorDamageTaken : amount;
        boolean hurt = super.hurt(source, taken);
        if (hurt) {
            calm = 0;
        }
        return hurt;
    }

    @Override
    public boolean isInvulnerableTo(@NotNull DamageSource source) {
        // Suffocation, falls and any damage whose causing entity is herself are all ignored.
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL)
                || source.getEntity() == this) {
            return true;
        }
        return super.isInvulnerableTo(source);
    }

    /** Exhaustion, Petrification and Fear cannot be applied to her. */
    @Override
    public boolean canBeAffected(@NotNull MobEffectInstance effect) {
        // Exhaustion is matched by its registry key, while Petrification and Fear are matched by
        // comparing holders.
        Holder<MobEffect> holder = effect.getEffect();
        if (holder.is(NightmareMobEffects.EXHAUSTION.getKey())
                || holder.equals(TensuraMobEffects.getReference(TensuraMobEffects.PETRIFICATION))
                || holder.equals(TensuraMobEffects.getReference(TensuraMobEffects.FEAR))) {
            return false;
        }
        return super.canBeAffected(effect);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, @NotNull DamageSource source) {
        // Together with the FALL immunity above, this means a leap landing never hurts her.
        return false;
    }

    /* ---------- Combat AI ---------- */

    /**
     * When the config allows the domain, keeps the Repose skill learned and toggled on
     * and keeps its domain open.
     */
    private void keepRepose(GloxiniaConfig cfg) {
        // Called once per second from customServerAiStep. It learns the skill if missing, marks
        // the instance and the storage dirty only when toggling changes, and calls openDomain on
        // every call.
        if (!cfg.domain) {
            return;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(this);
        if (storage.getSkill(UniqueSkills.REPOSE.get()).isEmpty()) {
            SkillHelper.learnSkill(this, UniqueSkills.REPOSE.get());
        }
        storage.getSkill(UniqueSkills.REPOSE.get()).ifPresent(instance -> {
            if (!instance.isToggled()) {
                instance.setToggled(true);
                instance.markDirty();
                storage.markDirty();
            }
        });
        ReposeDomain.openDomain(this);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        GloxiniaConfig cfg = GloxiniaConfig.get();
        // The clamp keeps the bar in [0, 1] even if health exceeds a lowered maximum.
        bossEvent.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0.0f, 1.0f));
        // calm counts every server tick, and hurt() resets it whenever a hit lands.
        calm++;
        if (tickCount % 20 == 0) {
            keepRepose(cfg);
            /* Regeneration doubles once she has gone 100 ticks without damage. */
            if (getHealth() < getMaxHealth()) {
                // For example, with regenPerSecond 50 she heals 50 each second, or 100 once calm
                // is above 100.
                heal((float) (cfg.regenPerSecond * (calm > 100 ? 2.0 : 1.0)));
            }
        }
        // Claw cooldown runs even during actions, so a claw can follow a leap right away.
        if (clawCooldown > 0) {
            clawCooldown--;
        }
        // The other cooldowns pause while an action runs, so a 70-tick channel does not use up
        // their waiting time.
        if (!acting()) {
            if (strikeCooldown > 0) {
                strikeCooldown--;
            }
            if (beamCooldown > 0) {
                beamCooldown--;
            }
            if (guardianCooldown > 0) {
                guardianCooldown--;
            }
            if (thornCooldown > 0) {
                thornCooldown--;
            }
            if (roseCooldown > 0) {
                roseCooldown--;
            }
            if (leapCooldown > 0) {
                leapCooldown--;
            }
            if (reposeCooldown > 0) {
                reposeCooldown--;
            }
        }
        LivingEntity target = getTarget();
        // The greeting needs a player target; mob targets do not trigger it.
        if (!greeted && target instanceof Player) {
            greeted = true;
            say("trnightmare.gloxinia.greet");
        }
        // While an action runs, only perform() runs here, so the ascend threshold and the hover
        // call wait until the action ends.
        if (acting()) {
            perform(level, cfg, action(), (int) actionAge(0.0f), target);
            return;
        }
        /* At the armor-stage health threshold she ascends to the Yggdra stage. */
        if (stage() == STAGE_NORMAL && getHealth() <= getMaxHealth() * cfg.armorStageHealth) {
            // For example, with 18000 max health and armorStageHealth 0.5, the ascend begins at
            // 9000 health or less. Because this check only runs while idle, begin() without
            // stopAction() is enough here.
            begin(ASCEND);
            return;
        }
        /* Without a target in the normal stage, Basquias is called to hover once a second. */
        if (target == null && stage() == STAGE_NORMAL && basquias() == null && tickCount % 20 == 0) {
            // The hover call only happens while no Basquias is active for her, and at most once a
            // second.
            BasquiasEntity.hover(this);
        }
    }

    /**
     * Picks the next action; returns true when one was started. Repose is checked first
     * in both stages. Normal stage, in order: guardian, death thorn, beam, strike.
     * The Yggdra stage has its own menu in {@link #thinkArmored}.
     */
    private boolean think(LivingEntity target, double gap, boolean sees) {
        // think() runs every tick from CombatGoal while idle, so each random roll repeats per
        // tick: a 1-in-5 roll is usually won within a few ticks once its cooldown is ready.
        GloxiniaConfig cfg = GloxiniaConfig.get();
        RandomSource random = getRandom();
        /* The Repose check comes before either stage's menu. */
        if (reposeCooldown <= 0 && getHealth() < getMaxHealth() * cfg.reposeHealth
                && gap > cfg.reposeBreakRange + 4.0 && random.nextInt(8) == 0) {
            reposeCooldown = cfg.reposeCooldown;
            begin(REPOSE);
            say("trnightmare.gloxinia.repose");
            return true;
        }
        if (stage() == STAGE_YGGDRA) {
            return thinkArmored(cfg, target, gap, sees, random);
        }
        // After a Guardian or Death Thorn, she starts nothing new in the normal stage until the
        // hold passes; Repose can still begin, since it is checked first.
        if (formHeld()) {
            return false;
        }
        // Each later move is tried only if the earlier ones failed their cooldown, range, sight or
        // roll this tick.
        if (guardianCooldown <= 0 && sees && gap < 20.0 && random.nextInt(5) == 0) {
            guardianCooldown = cfg.guardianCooldown;
            begin(SUMMON);
            say("trnightmare.gloxinia.guardian");
            return true;
        }
        if (thornCooldown <= 0 && sees && gap < cfg.thornRange && random.nextInt(4) == 0) {
            thornCooldown = cfg.thornCooldown;
            begin(THORN);
            say("trnightmare.gloxinia.thorn");
            return true;
        }
        if (beamCooldown <= 0 && sees && gap < cfg.beamRange && random.nextInt(3) == 0) {
            beamCooldown = cfg.beamCooldown;
            begin(CHANNEL);
            say("trnightmare.gloxinia.beam");
            return true;
        }
        // The strike has no random roll, so it fires as soon as it is off cooldown with sight and
        // a gap under 40.
        if (strikeCooldown <= 0 && sees && gap < 40.0) {
            strikeCooldown = cfg.strikeCooldown;
            begin(COMMAND);
            return true;
        }
        return false;
    }

    /** The Yggdra-stage menu: re-arm first, then moon rose, death thorn, leap and claw. */
    private boolean thinkArmored(GloxiniaConfig cfg, LivingEntity target, double gap, boolean sees,
                                 RandomSource random) {
        // A Moon Rose or Death Thorn hold blocks the whole Yggdra menu, re-arming included.
        if (formHeld()) {
            return false;
        }
        // Re-arming has no cooldown or roll, so it is chosen on the first idle tick without active
        // armor, ahead of every other Yggdra move.
        if (!armored()) {
            begin(ARMOR);
            return true;
        }
        // The Moon Rose needs neither sight nor range, only health below the roseHealth fraction.
        if (roseCooldown <= 0 && getHealth() < getMaxHealth() * cfg.roseHealth && random.nextInt(4) == 0) {
            roseCooldown = cfg.roseCooldown;
            begin(SUMMON);
            say("trnightmare.gloxinia.rose");
            return true;
        }
        // In this stage the Death Thorn needs a gap above 5, which leaves close range to leaps and
        // claws.
        if (thornCooldown <= 0 && sees && gap > 5.0 && gap < cfg.thornRange && random.nextInt(5) == 0) {
            thornCooldown = cfg.thornCooldown;
            begin(THORN);
            say("trnightmare.gloxinia.thorn");
            return true;
        }
        // The leap covers gaps between 4 and 12; perform() caps the jump distance at 12.
        if (leapCooldown <= 0 && sees && gap > 4.0 && gap < 12.0 && random.nextInt(4) == 0) {
            leapCooldown = cfg.leapCooldown;
            begin(LEAP);
            return true;
        }
        // The claw needs no sight or roll. Its cooldown is never shorter than the 14-tick
        // animation, so claws cannot overlap.
        if (gap < 2.6 && clawCooldown <= 0) {
            clawCooldown = Math.max(CLAW_TICKS, cfg.clawCooldown);
            entityData.set(LEFT_CLAW, !entityData.get(LEFT_CLAW));
            begin(CLAW);
            return true;
        }
        return false;
    }

    /** The ticked effect of the current action (server side). */
    private void perform(ServerLevel level, GloxiniaConfig cfg, int action, int t,
                         @Nullable LivingEntity target) {
        // The action age t rises by one per tick from begin(). Each effect fires only on an exact
        // age, so if there is no target at that tick, the effect is skipped for the rest of the
        // action.
        switch (action) {
            case COMMAND -> {
                face(target, 30.0f);
                if (t == COMMAND_AT && target != null) {
                    aimAt(target);
                    BasquiasEntity.strike(this, power());
                }
                if (t >= COMMAND_TICKS) {
                    stopAction();
                }
            }
            case CHANNEL -> {
                /* The channel barely turns: the beam points where she locked. */
                face(target, 10.0f);
                // A windup sound plays near the start of the channel, well before the beam fires
                // at CHANNEL_AT.
                if (t == 2) {
                    sound(SoundEvents.BEACON_POWER_SELECT, 2.0f, 0.6f);
                }
                if (t == CHANNEL_AT && target != null) {
                    aimAt(target);
                    BasquiasEntity.beam(this, 1.0f, power());
                }
                if (t >= CHANNEL_TICKS) {
                    stopAction();
                }
            }
            case SUMMON -> {
                face(target, 20.0f);
                if (t == SUMMON_AT) {
                    if (target != null) {
                        aimAt(target);
                    }
                    // The same SUMMON action produces the Guardian in the normal stage and the
                    // Moon Rose in the Yggdra stage, chosen by the stage at the moment it fires.
                    // For example, at game time 5000 with guardianHold 100, new attacks wait until
                    // 5100.
                    boolean rose = stage() == STAGE_YGGDRA;
                    BasquiasEntity.manifest(this, rose ? BasquiasForm.MOON_ROSE : BasquiasForm.GUARDIAN,
                            power(), true);
                    formUntil = level.getGameTime() + (rose ? cfg.roseHold : cfg.guardianHold);
                }
                if (t >= SUMMON_TICKS) {
                    stopAction();
                }
            }
            case THORN -> {
                face(target, 25.0f);
                if (t == THORN_AT && target != null) {
                    aimAt(target);
                    // Unlike SUMMON, the Death Thorn needs a target at its firing tick, or nothing
                    // is manifested and no hold is set.
                    BasquiasEntity.manifest(this, BasquiasForm.DEATH_THORN, power(), true);
                    formUntil = level.getGameTime() + 50L; // the Death Thorn form holds for 50 ticks
                }
                if (t >= THORN_TICKS) {
                    stopAction();
                }
            }
            case CLAW -> {
                face(target, 35.0f);
                if (t == CLAW_AT && target != null) {
                    // The hit needs active Yggdra Armor and a gap under 3.4 at age 4. This is
                    // wider than the 2.6 start gap, so a target that steps back a little is still
                    // hit.
                    BasquiasEntity active = basquias();
                    if (active != null && active.form() == BasquiasForm.YGGDRA_ARMOR
                            && gapTo(target) < 3.4) {
                        active.claw(target);
                    }
                }
                if (t >= CLAW_TICKS) {
                    stopAction();
                }
            }
            case LEAP -> {
                // She turns only before takeoff, so the jump direction is fixed at LEAP_GO.
                if (t < LEAP_GO) {
                    face(target, 30.0f);
                }
                if (t == LEAP_GO) {
                    // The direction is horizontal only; with no target she jumps 6 blocks forward.
                    Vec3 dir = target != null
                            ? target.position().subtract(position()).multiply(1.0, 0.0, 1.0)
                            : forward().scale(6.0);
                    double dist = Math.min(12.0, dir.length());
                    Vec3 flat = dir.lengthSqr() < 1.0E-4 ? forward() : dir.normalize();
                    // The jump distance is capped at 12. For example, a target 10 blocks away
                    // gives a horizontal speed of 10 * 0.13 = 1.3 plus 0.75 upward. hasImpulse
                    // makes the new velocity take effect.
                    setDeltaMovement(flat.scale(dist * 0.13).add(0.0, 0.75, 0.0));
                    hasImpulse = true;
                    landed = false;
                    sound(SoundEvents.RAVAGER_ROAR, 1.2f, 1.4f);
                }
                /* Landing detection needs a window so the takeoff frames cannot pop it early. */
                if (t > LEAP_GO + 3 && !landed && onGround()) {
                    landed = true;
                    land(level, cfg);
                }
                // The leap ends at age 20 once landed, or is forced to end after age 40. A leap
                // that never touched ground still calls land(), so each leap slams exactly once.
                if (t >= LEAP_TICKS && (landed || t > 40)) {
                    if (!landed) {
                        land(level, cfg);
                    }
                    stopAction();
                }
            }
            case REPOSE -> {
                // The domain is held each tick. The action ends at reposeTicks or as soon as any
                // hostile entity is inside the break range of her box, and stopAction then ends
                // the domain hold.
                ReposeDomain.hold(this, t);
                if (t >= cfg.reposeTicks
                        || !level.getEntities(this, getBoundingBox().inflate(cfg.reposeBreakRange),
                        this::hostileTo).isEmpty()) {
                    stopAction();
                }
            }
            case ASCEND -> {
                // Age 1 is when the speech and emerge sound play; the actual change waits for
                // ASCEND_AT.
                if (t == 1) {
                    say("trnightmare.gloxinia.yggdra");
                    sound(SoundEvents.WARDEN_EMERGE, 2.0f, 1.2f);
                }
                if (t == ASCEND_AT) {
                    // STAGE is set before power() and the name refresh, so the armor manifest
                    // already uses the Yggdra multiplier and the bar shows the Yggdra name.
                    entityData.set(STAGE, STAGE_YGGDRA);
                    bossEvent.setName(getDisplayName());
                    /* The new stage opens with the phase heal. */
                    BossPhaseHeal.restore(this);
                    BasquiasEntity.manifest(this, BasquiasForm.YGGDRA_ARMOR, power(), true);
                    // ascendRadius and ascendDamage go straight to radial(), with a stronger push
                    // and lift than the leap landing.
                    radial(level, position(), cfg.ascendRadius, cfg.ascendDamage, 1.8, 0.5);
                    sound(SoundEvents.WARDEN_SONIC_BOOM, 2.5f, 1.1f);
                }
                if (t >= ASCEND_TICKS) {
                    stopAction();
                }
            }
            case ARMOR -> {
                if (t == SUMMON_AT) {
                    // If the armor manifest at age 12 fails, thinkArmored simply chooses ARMOR
                    // again once this action ends.
                    BasquiasEntity.manifest(this, BasquiasForm.YGGDRA_ARMOR, power(), true);
                }
                if (t >= SUMMON_TICKS) {
                    stopAction();
                }
            }
            // Any unknown id ends at once, so the entity never stays stuck in an unhandled action.
            default -> stopAction();
        }
    }

    private void land(ServerLevel level, GloxiniaConfig cfg) {
        // In the Yggdra stage, leap damage is scaled by the same armor multiplier used in power().
        radial(level, position(), cfg.leapRadius, cfg.leapDamage * (stage() == STAGE_YGGDRA
                ? cfg.armorDamageMultiplier : 1.0), 1.2, 0.4);
        sound(SoundEvents.GENERIC_EXPLODE.value(), 1.6f, 1.1f);
        sound(SoundEvents.MOSS_PLACE, 2.0f, 0.6f);
    }

    /** Hostile entities in a cylinder around {@code at}, falloff by distance. */
    private void radial(ServerLevel level, Vec3 at, double radius, double damage, double push, double lift) {
        // The box spans the radius horizontally and 3 blocks vertically, and a circle test then
        // trims its corners, allowing half the target's width. Clearing invulnerableTime lets the
        // hit land even right after another one. For example, with radius 8 and damage 200, a
        // target 4 blocks out takes 200 * (1 - 0.25) = 150, and one at the edge takes 100. The
        // push is horizontal and away from the center, using her forward vector when a target is
        // exactly at the center. hurtMarked sends the new velocity to clients.
        DamageSource source = damageSources().mobAttack(this);
        for (Entity e : level.getEntities(this, new AABB(at, at).inflate(radius, 3.0, radius), this::hostileTo)) {
            LivingEntity target = (LivingEntity) e;
            double dx = target.getX() - at.x;
            double dz = target.getZ() - at.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > radius + target.getBbWidth() * 0.5) {
                continue;
            }
            target.invulnerableTime = 0;
            target.hurt(source, (float) (damage * (1.0 - 0.5 * Math.min(1.0, d / radius))));
            Vec3 away = d < 1.0E-3 ? forward() : new Vec3(dx / d, 0.0, dz / d);
            target.setDeltaMovement(target.getDeltaMovement().add(away.scale(push)).add(0.0, lift, 0.0));
            target.hurtMarked = true;
        }
    }

    /* ---------- Death and removal: nothing of her lives on without her ---------- */

    private void cleanup() {
        // Used on both death and removal. It empties the bar, closes and ends the Repose domain,
        // then settles Basquias and dismisses any active one.
        bossEvent.removeAllPlayers();
        ReposeDomain.closeDomain(this);
        ReposeDomain.end(this);
        BasquiasEntity.settle(this);
        BasquiasEntity active = basquias();
        if (active != null) {
            active.dismiss();
        }
    }

    @Override
    public void die(@NotNull DamageSource source) {
        // Only a real death sends the death line; plain removal cleans up silently.
        super.die(source);
        if (!level().isClientSide()) {
            cleanup();
            say("trnightmare.gloxinia.death");
        }
    }

    @Override
    public void remove(@NotNull RemovalReason reason) {
        super.remove(reason);
        if (!level().isClientSide()) {
            cleanup();
        }
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // She never despawns for being far from players.
        return false;
    }

    @Override
    public int getMaxSpawnClusterSize() {
        // Natural spawning places at most one per group.
        return 1;
    }

    /* ---------- Sounds: no ambient sound ---------- */

    @Nullable
    @Override
    protected SoundEvent getAmbientSound() {
        // No ambient sound; she only makes sounds when hurt, on death and through her actions.
        return null;
    }

    @Override
    protected SoundEvent getHurtSound(@NotNull DamageSource source) {
        // The hurt and death sounds reuse the vanilla player sounds.
        return SoundEvents.PLAYER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.PLAYER_DEATH;
    }

    /* ---------- Save data ---------- */

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the stage and the greeting flag are saved; cooldowns, calm and formUntil return to
        // their starting values after a load.
        tag.putInt("Stage", stage());
        tag.putBoolean("Greeted", greeted);
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // An out-of-range saved stage is clamped to 0 or 1. The action is cleared, so a loaded
        // boss always starts idle.
        entityData.set(STAGE, Mth.clamp(tag.getInt("Stage"), STAGE_NORMAL, STAGE_YGGDRA));
        greeted = tag.getBoolean("Greeted");
        entityData.set(ACTION, 0);
        // A loaded Yggdra-stage boss gets the Yggdra name on its bar at once.
        bossEvent.setName(getDisplayName());
    }

    /* ---------- Animation ---------- */

    @Nullable
    private RawAnimation actionAnimation(int action) {
        // ARMOR shares the summon animation, and the left/right claw choice comes from the synced
        // flag. Id 0 and unknown ids return null, which falls back to idle, walk or run.
        return switch (action) {
            case COMMAND -> ANIM_COMMAND;
            case CHANNEL -> ANIM_CHANNEL;
            case SUMMON, ARMOR -> ANIM_SUMMON;
            case THORN -> ANIM_THORN;
            case CLAW -> entityData.get(LEFT_CLAW) ? ANIM_CLAW_LEFT : ANIM_CLAW_RIGHT;
            case LEAP -> ANIM_LEAP;
            case REPOSE -> ANIM_REPOSE;
            case ASCEND -> ANIM_ASCEND;
            default -> null;
        };
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // An action animation is restarted whenever the id or the start tick changes, so two
        // strikes in a row each play from the start. shownAction returns to -1 while idle, so any
        // action after movement restarts too. Walking and running are split at a horizontal speed
        // of 0.2 blocks per tick, that is, 0.04 squared.
        controllers.add(new AnimationController<>(this, "main", 2, state -> {
            int action = action();
            RawAnimation animation = actionAnimation(action);
            if (animation != null) {
                int start = entityData.get(ACTION_START);
                if (action != shownAction || start != shownStart) {
                    shownAction = action;
                    shownStart = start;
                    state.getController().forceAnimationReset();
                }
                state.setAnimation(animation);
                return PlayState.CONTINUE;
            }
            shownAction = -1;
            if (state.isMoving()) {
                state.setAnimation(getDeltaMovement().horizontalDistanceSqr() > RUN_SPEED_SQR
                        ? ANIM_RUN : ANIM_WALK);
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

    /* ---------- The brain ---------- */

    /**
     * Asks {@link GloxiniaEntity#think} for an action every tick; otherwise chases when
     * armored or far away, backs off when close, and holds position in between.
     */
    private static final class CombatGoal extends Goal {

        private final GloxiniaEntity gloxinia;
        /**
         * Ticks left before the next movement decision; think() is still asked every tick.
         */
        private int repath;

        CombatGoal(GloxiniaEntity gloxinia) {
            this.gloxinia = gloxinia;
            // Holding MOVE and LOOK keeps the lower-priority stroll and look goals idle while this
            // goal runs.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // The goal also stays active during an action with no target, so it can keep stopping
            // navigation and keep the other goals out.
            return gloxinia.acting() || gloxinia.getTarget() != null && gloxinia.getTarget().isAlive();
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
            gloxinia.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Without this, the goal selector would tick the goal only every other tick, halving
            // how often think() is asked.
            return true;
        }

        @Override
        public void tick() {
            // During actions she stands still, except during a leap.
            if (gloxinia.acting()) {
                if (gloxinia.action() != LEAP) {
                    gloxinia.getNavigation().stop();
                }
                return;
            }
            LivingEntity target = gloxinia.getTarget();
            if (target == null || !target.isAlive()) {
                return;
            }
            // The body already turns toward the target here, before any action starts.
            gloxinia.getLookControl().setLookAt(target, 30.0f, 30.0f);
            double gap = gloxinia.gapTo(target);
            // When think() starts an action, no movement is issued this tick.
            if (gloxinia.think(target, gap, gloxinia.getSensing().hasLineOfSight(target))) {
                return;
            }
            if (--repath > 0) {
                return;
            }
            // Movement is decided every 4 to 8 ticks; a failed path adds 10 more, giving 14 to 18.
            repath = 4 + gloxinia.getRandom().nextInt(5);
            // Here the Yggdra stage alone counts as armored, not whether the armor form is
            // actually active.
            boolean armored = gloxinia.stage() == STAGE_YGGDRA;
            /* Armored, or farther than 14 blocks: chase. Otherwise back off or hold. */
            if (armored || gap > 14.0) {
                // Chase speed is 1.2 when armored and 1.0 otherwise.
                if (!gloxinia.getNavigation().moveTo(target, armored ? 1.2 : 1.0)) {
                    repath += 10;
                }
            } else if (gap < 6.0) {
                /* Too close: step six blocks away from the target. */
                Vec3 away = gloxinia.position().subtract(target.position()).multiply(1, 0, 1);
                // When she stands exactly on the target's position, she backs off along her own
                // facing instead.
                Vec3 spot = gloxinia.position().add(away.lengthSqr() < 1.0E-4
                        ? gloxinia.forward().scale(-6.0) : away.normalize().scale(6.0));
                gloxinia.getNavigation().moveTo(spot.x, spot.y, spot.z, 1.1);
            } else {
                // Between 6 and 14 blocks in the normal stage, she stops and keeps her distance.
                gloxinia.getNavigation().stop();
            }
        }
    }
}
