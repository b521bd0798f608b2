/*
 * Runs a three-phase boss mob as a server-side action state machine. Each AI step updates the boss
 * bar, lands pending stars and counts down cooldowns. It then either advances the running action
 * by its age in ticks, or checks the health thresholds that start a phase transform. When the boss
 * is idle, the combat goal asks think for a new action and otherwise paths toward the target;
 * perform dispatches the running action, whose hits fire on fixed ticks before end returns the
 * boss to idle. Action, start tick, arm side, aim pitch, phase, wing start tick and beam endpoint
 * are synced for client animation, while cooldowns, pending stars and dash hits stay on the
 * server.
 */
package com.github.ixrotro.trnightmare.entity.dragowarden;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AcnologiaSkill;
import com.github.ixrotro.trnightmare.config.mob.DragoWardenConfig;
import com.github.ixrotro.trnightmare.entity.StagedBoss;
import com.github.ixrotro.trnightmare.event.TimestopHandler;
import com.github.ixrotro.trnightmare.network.play2client.AcnologiaFxPacket;
import com.github.ixrotro.trnightmare.registry.entity.DragoWardenRegistration;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Drago Warden: a three-phase boss.
 *
 * <p>Phase two grows wings and unlocks the dash, the giga beam, the eternal stars and devour; phase
 * three adds the triple sonic fan and the time-stop ult. Killing blows before phase three only push
 * the boss into its next phase.</p>
 */
public class DragoWardenEntity extends Monster implements StagedBoss {

    // ---- staged-boss stage = phase - 1 (stage 0 = phase one, 1 = phase two, 2 = phase three) ----
    public static final List<String> STAGES = List.of("phase_one", "phase_two", "phase_three");

    // ---- actions ----
    public static final int EMERGE = 1;
    /**
     * Action ids stored in the synced ACTION slot. 0 means idle, since acting() only tests for
     * non-zero, and perform calls end() for any id it has no case for.
     */
    public static final int TRANSFORM = 2;
    public static final int CLAW = 3;
    public static final int SLAM = 4;
    public static final int SONIC = 5;
    public static final int DARKNESS = 6;
    public static final int PLUNGE = 7;
    public static final int HEGEMONY = 8;
    public static final int GIGA = 9;
    public static final int ETERNAL = 10;
    public static final int DEVOUR = 11;
    public static final int DASH = 12;
    /** The time-stop ult: freezes the area, then strikes the target while the lock holds. */
    public static final int TIMESTOP = 13;

    // ---- action timings ----
    public static final int EMERGE_TICKS = 84;
    /**
     * Emerge plays its rising sound every 12 ticks while the age is below this, so at ages 0, 12,
     * 24, 36 and 48.
     */
    public static final int EMERGE_RISE = 60;
    public static final int TRANSFORM_TICKS = 64;
    /**
     * Age at which the transform actually raises the phase; before it the boss is still in the old
     * phase but already shielded by hurt.
     */
    public static final int TRANSFORM_AT = 30;
    public static final int CLAW_TICKS = 22;
    /**
     * Each *_TICKS value is the action's total length, where perform calls end(); its partner
     * constant is the age at which the hit, shot or pulse happens.
     */
    public static final int CLAW_HIT = 11;
    public static final int SLAM_TICKS = 34;
    public static final int SLAM_HIT = 18;
    public static final int SONIC_TICKS = 46;
    public static final int SONIC_FIRE = 26;
    public static final int SONIC_SHOW = 14;
    public static final int DARKNESS_TICKS = 40;
    public static final int DARKNESS_RELEASE = 16;
    public static final int PLUNGE_TICKS = 28;
    public static final int PLUNGE_FIRE = 12;
    public static final int HEGEMONY_TICKS = 34;
    public static final int HEGEMONY_PULSE = 14;
    public static final int GIGA_TICKS = 84;
    /**
     * The giga beam rises for ages 0 to 13, holds and fires from GIGA_RISE up to GIGA_END, then
     * falls with gravity until GIGA_TICKS.
     */
    public static final int GIGA_RISE = 14;
    public static final int GIGA_END = 68;
    public static final int ETERNAL_TICKS = 34;
    public static final int ETERNAL_CAST = 16;
    public static final int DEVOUR_TICKS = 50;
    public static final int DEVOUR_BITE = 12;
    public static final int DASH_TICKS = 18;
    /**
     * The dash turns toward the target for ages 0 to 3, launches at this age and keeps hitting on
     * contact for ten ticks after.
     */
    public static final int DASH_LAUNCH = 4;
    public static final int TIMESTOP_TICKS = 124;
    /**
     * The lock begins at this age. TIMESTOP_TICKS only serves as the floor for the ult's cooldown,
     * because the time-stop action ends at release plus 14, and release depends on the configured
     * duration.
     */
    public static final int TIMESTOP_CAST = 10;
    /**
     * tickDeath removes the body once deathTime reaches this.
     */
    public static final int DEATH_TICKS = 80;
    /**
     * Ticks wingGrowth takes to go from 0 to 1 after the WINGS_AT tick.
     */
    public static final int WINGS_GROW = 40;
    /**
     * Yaw offset in degrees of each side beam in the phase-three sonic fan; sonicSide is called
     * with plus and minus this.
     */
    public static final float SONIC_SPREAD = 14f;
    /** Model height in pixels; offsets in model pixels are scaled by the hitbox height / this. */
    public static final double HEIGHT_PX = 64.0;

    /**
     * say compares squared distances, so players within 80 blocks (6400 squared) hear the boss.
     */
    private static final double SPEAK_RADIUS = 80.0;
    /**
     * Boolean key in the slayer's PlayerPersisted compound that marks an earlier kill of this
     * boss.
     */
    private static final String TAG_SLAIN = "trnightmare_drago_warden_slain";
    /**
     * Number of taunt translation keys; the taunt picks a suffix from 1 to 5.
     */
    private static final int TAUNTS = 5;

    // ---- synced ----
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(DragoWardenEntity.class, EntityDataSerializers.INT);
    /**
     * Game tick the current action began, cast to int. actionAge subtracts it from the live game
     * time, so server and clients derive the same age without syncing a counter every tick.
     */
    private static final EntityDataAccessor<Integer> ACTION_START =
            SynchedEntityData.defineId(DragoWardenEntity.class, EntityDataSerializers.INT);
    /**
     * Arm used by the claw; think flips it before each claw so consecutive claws alternate sides.
     */
    private static final EntityDataAccessor<Boolean> LEFT =
            SynchedEntityData.defineId(DragoWardenEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Aim pitch in degrees, eased by aimFrom; aimAt uses it with body yaw when there is no target.
     */
    private static final EntityDataAccessor<Float> AIM =
            SynchedEntityData.defineId(DragoWardenEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Phase from 1 to 3; bossStage exposes it as 0 to 2.
     */
    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(DragoWardenEntity.class, EntityDataSerializers.INT);
    /**
     * Game tick the wings began growing. The value -100000 puts it far in the past, so wingGrowth
     * is already 1 for a boss restored or jumped into a later phase.
     */
    private static final EntityDataAccessor<Integer> WINGS_AT =
            SynchedEntityData.defineId(DragoWardenEntity.class, EntityDataSerializers.INT);
    /**
     * Beam endpoint for clients: sonic writes where its main beam stops, and the time-stop writes
     * the boss's own position at cast.
     */
    private static final EntityDataAccessor<Vector3f> BEAM_END =
            SynchedEntityData.defineId(DragoWardenEntity.class, EntityDataSerializers.VECTOR3);

    /**
     * One bar for this boss. Players join and leave it through the tracking callbacks, and
     * customServerAiStep refreshes its progress each step.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(getDisplayName(),
            BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_10);
    /**
     * Pending eternal stars, added by eternal and removed by tickStars when their impact tick
     * arrives; die clears them.
     */
    private final List<Star> stars = new ArrayList<>();
    /**
     * UUIDs already hit by the current dash, so each victim is struck once per dash; think clears
     * it when a dash is chosen.
     */
    private final Set<UUID> struck = new HashSet<>();

    // ---- cooldowns ----
    private int clawCooldown;
    /**
     * Cooldowns in ticks. Non-zero starting values hold back the first use of each attack after
     * spawn. Only the claw's cooldown counts down during actions; tickCooldowns pauses the rest
     * while acting.
     */
    private int slamCooldown = 40;
    private int sonicCooldown = 60;
    private int darknessCooldown = 100;
    private int plungeCooldown = 50;
    private int hegemonyCooldown = 120;
    private int gigaCooldown = 60;
    private int eternalCooldown = 80;
    private int devourCooldown = 100;
    private int dashCooldown = 40;
    /**
     * Also set to 60 whenever the boss reaches phase three, so the ult arrives soon after.
     */
    private int timeStopCooldown = 80;
    /**
     * Counts idle steps with a target toward the next taunt; it keeps its count while the target
     * is gone.
     */
    private int tauntTimer;
    /**
     * Y position when the giga beam began; the rise stops 3.5 blocks above it.
     */
    private double hoverFrom;

    /** A pending eternal star: where it lands, the tick it lands and the entity id it follows (-1 for none). */
    private record Star(Vec3 ground, long impact, int target) {}

    /**
     * Persistence keeps the boss from despawning; removeWhenFarAway also returns false.
     */
    public DragoWardenEntity(EntityType<? extends DragoWardenEntity> type, Level level) {
        super(type, level);
        this.xpReward = 1500;
        this.setPersistenceRequired();
    }

    /**
     * Defaults for the type. finalizeSpawn replaces max health and max spiritual health with
     * configured values.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 24000.0)
                .add(Attributes.ATTACK_DAMAGE, 300.0)
                .add(Attributes.ATTACK_KNOCKBACK, 2.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR, 20.0)
                .add(Attributes.ARMOR_TOUGHNESS, 12.0)
                .add(Attributes.STEP_HEIGHT, 2.0)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 60000.0)
                .add(TensuraAttributes.MAX_MAGICULE, 1.2e7)
                .add(TensuraAttributes.MAX_AURA, 1.2e7);
    }

    /**
     * Returns null when the entity type cannot create an instance, so callers must check. Position
     * and rotations are set before finalizeMobSpawn, and the boss is added to the level before
     * begin(EMERGE) stamps the start tick from the level's game time.
     */
    public static DragoWardenEntity summon(ServerLevel level, Vec3 at, float yaw) {
        DragoWardenEntity warden = DragoWardenRegistration.DRAGO_WARDEN.get().create(level);
        if (warden == null) return null;
        warden.moveTo(at.x, at.y, at.z, yaw, 0f);
        warden.setYBodyRot(yaw);
        warden.setYHeadRot(yaw);
        EventHooks.finalizeMobSpawn(warden, level, level.getCurrentDifficultyAt(warden.blockPosition()),
                MobSpawnType.EVENT, null);
        level.addFreshEntity(warden);
        warden.begin(EMERGE);
        return warden;
    }

    /**
     * Defaults give an idle boss in phase one with wings fully grown (unused before phase two) and
     * a beam endpoint at the origin.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        builder.define(LEFT, false);
        builder.define(AIM, 0f);
        builder.define(PHASE, 1);
        builder.define(WINGS_AT, -100000);
        builder.define(BEAM_END, new Vector3f());
    }

    /**
     * CombatGoal outranks the look goals and holds the MOVE and LOOK flags, so those goals only
     * run while it is inactive. The hurt-by goal passes DragoWardenEntity as a class whose damage
     * causes no retaliation, and players are targeted without needing line of sight.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new CombatGoal(this));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 32.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, DragoWardenEntity.class));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    /**
     * Configured health values are floored at 1, and health is filled to the new maximum before
     * the superclass finishes the spawn.
     */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType reason, @Nullable SpawnGroupData data) {
        DragoWardenConfig cfg = DragoWardenConfig.get();
        setBase(Attributes.MAX_HEALTH, Math.max(1, cfg.maxHealth));
        setBase(TensuraAttributes.MAX_SPIRITUAL_HEALTH, Math.max(1, cfg.spiritualHealth));
        setHealth(getMaxHealth());
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    /**
     * An attribute this entity lacks is skipped without error.
     */
    private void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    // ---- synced accessors ----
    public int action() { return entityData.get(ACTION); }
    public boolean acting() { return action() != 0; }
    /**
     * Age in ticks plus the partial tick; the server passes 0 and truncates to an int for perform.
     */
    public float actionAge(float partial) {
        return level().getGameTime() - entityData.get(ACTION_START) + partial;
    }
    public boolean leftArm() { return entityData.get(LEFT); }
    public float aimPitch() { return entityData.get(AIM); }
    public int phase() { return entityData.get(PHASE); }

    // ---- staged boss ----
    @Override public List<String> bossStages() { return STAGES; }
    /**
     * Stage index is the phase minus one, matching the order of STAGES.
     */
    @Override public int bossStage() { return phase() - 1; }
    /**
     * Sets the phase directly, clamped to 1..3, with wings grown. Unlike enterBossStage, it has no
     * side check, no health change and may move the phase down.
     */
    @Override public void statueStage(int stage) {
        entityData.set(PHASE, Mth.clamp(stage + 1, 1, 3));
        entityData.set(WINGS_AT, -100000);
    }

    /** Jumps straight to a later phase without playing the transform; never moves back a phase. */
    @Override public void enterBossStage(int stage) {
        // Stage 1 maps to phase 2. The client and any request at or below the current phase are
        // ignored.
        int to = Mth.clamp(stage + 1, 1, 3);
        if (level().isClientSide() || to <= phase()) return;
        entityData.set(PHASE, to);
        entityData.set(WINGS_AT, -100000);
        DragoWardenConfig cfg = DragoWardenConfig.get();
        double share = to == 2 ? cfg.phaseTwoHealth : cfg.phaseThreeHealth;
        // Health is only lowered, never raised. For example, with max health 24000 and a phase-two
        // share of 0.5, a full-health boss drops to 12000, while one already at 9000 stays at
        // 9000.
        setHealth((float) Math.min(getHealth(), getMaxHealth() * share));
        if (to == 3) timeStopCooldown = 60;
    }

    /** 0..1 wing unfurl from phase two on. */
    public float wingGrowth(float partial) {
        // Before phase two the wings are hidden. After WINGS_AT the value grows linearly: 20 ticks
        // in, it is 20 / 40 = 0.5, and from 40 ticks on it is clamped to 1.
        if (phase() < 2) return 0f;
        return Mth.clamp((level().getGameTime() - entityData.get(WINGS_AT) + partial) / (float) WINGS_GROW, 0f, 1f);
    }
    /**
     * Rebuilds a Vec3 from the synced float vector, so precision is limited to float.
     */
    public Vec3 beamEnd() {
        Vector3f v = entityData.get(BEAM_END);
        return new Vec3(v.x(), v.y(), v.z());
    }

    /**
     * Stops navigation so the action plays in place. The start tick is cast to int to fit the
     * synced slot.
     */
    private void begin(int action) {
        entityData.set(ACTION, action);
        entityData.set(ACTION_START, (int) level().getGameTime());
        getNavigation().stop();
    }

    /**
     * Also turns gravity back on, which undoes the giga beam's hover if an action ends early.
     */
    private void end() {
        entityData.set(ACTION, 0);
        setNoGravity(false);
    }

    // ---- geometry ----
    /** Size of one model pixel in blocks at this entity's scale. */
    private double px() { return getBbHeight() / HEIGHT_PX; }

    /**
     * Horizontal unit vector from body yaw with pitch 0; at yaw 0 it is (0, 0, 1).
     */
    public Vec3 forward() {
        return Vec3.directionFromRotation(0f, yBodyRot);
    }

    /**
     * Rotates forward a quarter turn about the vertical axis: forward (0, 0, 1) gives (1, 0, 0).
     */
    public Vec3 left() {
        Vec3 f = forward();
        return new Vec3(f.z, 0, -f.x);
    }

    /** Where the sonic beam leaves the mouth, in model pixels ahead of and above the feet. */
    public Vec3 mouth() {
        // For example, a 6.4-block-tall hitbox gives px = 0.1, placing the mouth 2.3 blocks ahead
        // and 5.1 blocks up.
        double s = px();
        return position().add(forward().scale(23 * s)).add(0, 51 * s, 0);
    }

    /** Where the plunge spear leaves the hand. */
    public Vec3 palm() {
        double s = px();
        return position()
                .add(left().scale(12 * s))
                .add(forward().scale(24 * s))
                .add(0, 45 * s, 0);
    }

    // ---- boss bar ----
    @Override public void startSeenByPlayer(ServerPlayer player) { super.startSeenByPlayer(player); bossEvent.addPlayer(player); }
    /**
     * Tracking callbacks keep the bar's audience equal to the players the entity is sent to; a
     * rename updates the bar title.
     */
    @Override public void stopSeenByPlayer(ServerPlayer player) { super.stopSeenByPlayer(player); bossEvent.removePlayer(player); }
    @Override public void setCustomName(@Nullable Component name) { super.setCustomName(name); bossEvent.setName(getDisplayName()); }

    // ---- speech ----
    private void say(String key) {
        // Server only. It sends the speaker prefix followed by the translated line to every player
        // in this level within SPEAK_RADIUS.
        if (!(level() instanceof ServerLevel server)) return;
        Component line = Component.translatable("trnightmare.drago_warden.speaker")
                .withStyle(net.minecraft.ChatFormatting.DARK_AQUA, net.minecraft.ChatFormatting.BOLD)
                .append(Component.translatable(key).withStyle(net.minecraft.ChatFormatting.AQUA));
        for (ServerPlayer player : server.players()) {
            if (player.distanceToSqr(this) <= SPEAK_RADIUS * SPEAK_RADIUS) player.sendSystemMessage(line);
        }
    }

    /**
     * A null player means every nearby client hears it, including any player who caused the
     * action.
     */
    private void sound(SoundEvent sound, float volume, float pitch) {
        level().playSound(null, getX(), getY(), getZ(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    /**
     * Sent only to players tracking this boss. Callers pass a kind number, an optional target id
     * (-1 for none), two points, a value and a seed for the client effect.
     */
    private void fx(int kind, int target, Vec3 a, Vec3 b, float value, long seed) {
        PacketDistributor.sendToPlayersTrackingEntity(this,
                new AcnologiaFxPacket(kind, getId(), target, a, b, value, seed));
    }

    // =====================================================================
    //  Combat helpers
    // =====================================================================

    public boolean hostileTo(Entity other) {
        // Filter used by every hit query in this class. It accepts only living entities that are
        // alive and not spectators, and rejects the boss itself, any Drago Warden, creative or
        // spectator players, allies by isAlliedTo, and ownable entities whose owner UUID is this
        // boss's.
        if (!(other instanceof LivingEntity living)) return false;
        if (other == this || !living.isAlive() || living.isSpectator()) return false;
        if (other instanceof DragoWardenEntity) return false;
        if (living instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        if (isAlliedTo(living)) return false;
        return !(living instanceof OwnableEntity ownable) || !getUUID().equals(ownable.getOwnerUUID());
    }

    /**
     * Clears the target's hurt cooldown first, so several hits in one tick or on consecutive ticks
     * all land instead of being absorbed by the invulnerability window.
     */
    private static void strike(LivingEntity target, DamageSource source, float amount) {
        target.invulnerableTime = 0;
        target.hurt(source, amount);
    }

    /**
     * Magic damage attributed to this boss as its entity; isInvulnerableTo makes the boss itself
     * immune to it.
     */
    private DamageSource magic(ServerLevel level) {
        return TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.MAGIC_GENERIC, this);
    }

    /**
     * Direction goes toward the target's box centre, or with no target follows the synced pitch
     * and body yaw. A near-zero vector falls back to forward. The ray is clipped against block
     * colliders, ignoring fluids, so the result is the first block hit or the full-range point.
     */
    private Vec3 aimAt(Vec3 from, @Nullable LivingEntity target, double range) {
        Vec3 dir = target != null ? target.getBoundingBox().getCenter().subtract(from)
                : Vec3.directionFromRotation(aimPitch(), yBodyRot);
        dir = dir.lengthSqr() < 1.0e-6 ? forward() : dir.normalize();
        Vec3 far = from.add(dir.scale(range));
        HitResult hit = level().clip(new ClipContext(from, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.MISS ? far : hit.getLocation();
    }

    /**
     * Broad phase: a box around the segment, inflated by radius plus one. Narrow phase: each
     * entity's box inflated by radius must contain the start or be crossed by the segment. The
     * contains test covers a beam that begins inside the inflated box.
     */
    private List<LivingEntity> alongBeam(Vec3 start, Vec3 end, double radius) {
        List<LivingEntity> out = new ArrayList<>();
        for (Entity entity : level().getEntities(this, new AABB(start, end).inflate(radius + 1.0), this::hostileTo)) {
            AABB box = entity.getBoundingBox().inflate(radius);
            if (box.contains(start) || box.clip(start, end).isPresent()) out.add((LivingEntity) entity);
        }
        return out;
    }

    /**
     * Box query first, then a true distance check from this entity, so candidates in the box's
     * corners beyond radius are dropped.
     */
    private List<LivingEntity> around(double radius) {
        List<LivingEntity> out = new ArrayList<>();
        for (Entity entity : level().getEntities(this, getBoundingBox().inflate(radius), this::hostileTo)) {
            if (entity.distanceTo(this) <= radius) out.add((LivingEntity) entity);
        }
        return out;
    }

    /**
     * atan2 gives the world angle of the offset, and subtracting 90 converts it to Minecraft yaw:
     * a target due +Z gives 90 - 90 = 0, matching forward. The turn is limited to maxTurn per
     * call, and a target almost directly overhead leaves the yaw unchanged.
     */
    private void face(@Nullable LivingEntity target, float maxTurn) {
        if (target == null) return;
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        if (dx * dx + dz * dz < 1.0e-4) return;
        float want = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90f;
        float yaw = Mth.approachDegrees(getYRot(), want, maxTurn);
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    /**
     * Pitch is negative when the target is above: 10 blocks up and 10 out gives -45 degrees. The
     * value is clamped to -60..70 and eased by maxTurn per call.
     */
    private void aimFrom(Vec3 from, @Nullable LivingEntity target, float maxTurn) {
        if (target == null) return;
        Vec3 to = target.getBoundingBox().getCenter().subtract(from);
        float want = Mth.clamp((float) (-Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)) * (180.0 / Math.PI)), -60f, 70f);
        entityData.set(AIM, Mth.approach(aimPitch(), want, maxTurn));
    }

    /**
     * Horizontal edge-to-edge gap, floored at 0. For example, centres 5 apart with widths 4 and
     * 0.6 give 5 - 2.3 = 2.7.
     */
    private double gapTo(LivingEntity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        return Math.max(0.0, Math.sqrt(dx * dx + dz * dz) - (getBbWidth() + target.getBbWidth()) * 0.5);
    }

    // ---- defense ----
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Untouchable while emerging and transforming.
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && (action() == EMERGE || action() == TRANSFORM)) return false;
        // Outside EMERGE and TRANSFORM, and for damage that bypasses invulnerability, damage takes
        // the normal path, which can lead into the staged handling in die.
        return super.hurt(source, amount);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Suffocation, fall, drowning and any damage whose source entity is this boss never apply.
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL)
                || source.is(DamageTypes.DROWN) || source.getEntity() == this) return true;
        return super.isInvulnerableTo(source);
    }

    // Immune to darkness, blindness and fear.
    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Fear is matched by holder equality against Tensura's registry reference, while darkness
        // and blindness use holder tag checks.
        Holder<MobEffect> holder = effect.getEffect();
        if (holder.is(MobEffects.DARKNESS) || holder.is(MobEffects.BLINDNESS)
                || holder.equals(TensuraMobEffects.getReference(TensuraMobEffects.FEAR))) return false;
        return super.canBeAffected(effect);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // No fall damage, which matters when gravity returns after the giga beam hover.
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Distance never despawns the boss.
        return false;
    }

    // =====================================================================
    //  Brain
    // =====================================================================

    @Override
    protected void customServerAiStep() {
        // Stars land and cooldowns tick before the action check, so both keep running during
        // actions. A running action returns early, so a health threshold crossed mid-attack only
        // starts the transform once the boss is idle.
        super.customServerAiStep();
        if (!(level() instanceof ServerLevel server)) return;
        // Bar progress is the health fraction, clamped to 0..1.
        bossEvent.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0.0F, 1.0F));
        tickStars(server);
        tickCooldowns();

        if (acting()) {
            perform(server, action(), (int) actionAge(0f), getTarget());
            return;
        }

        DragoWardenConfig cfg = DragoWardenConfig.get();
        float health = getHealth() / getMaxHealth();
        // && binds tighter than ||, so this reads as phase one at or below the phase-two share, or
        // phase two at or below the phase-three share. It needs no target and takes priority over
        // taunts.
        if (phase() == 1 && health <= cfg.phaseTwoHealth || phase() == 2 && health <= cfg.phaseThreeHealth) {
            begin(TRANSFORM);
            return;
        }

        // The interval is floored at 100 ticks, and the timer only advances while there is a
        // target.
        if (getTarget() != null && ++tauntTimer >= Math.max(100, cfg.tauntInterval)) {
            tauntTimer = 0;
            say("trnightmare.drago_warden.taunt." + (1 + getRandom().nextInt(TAUNTS)));
        }
    }

    /**
     * The claw cooldown ticks even while acting, so claws can chain right after other actions; the
     * early return freezes every other cooldown for the action's length.
     */
    private void tickCooldowns() {
        if (clawCooldown > 0) clawCooldown--;
        if (acting()) return;
        if (slamCooldown > 0) slamCooldown--;
        if (sonicCooldown > 0) sonicCooldown--;
        if (darknessCooldown > 0) darknessCooldown--;
        if (plungeCooldown > 0) plungeCooldown--;
        if (hegemonyCooldown > 0) hegemonyCooldown--;
        if (gigaCooldown > 0) gigaCooldown--;
        if (eternalCooldown > 0) eternalCooldown--;
        if (devourCooldown > 0) devourCooldown--;
        if (dashCooldown > 0) dashCooldown--;
        if (timeStopCooldown > 0) timeStopCooldown--;
    }

    /** Returns true when an action was chosen. */
    private boolean think(LivingEntity target, double gap, boolean sees) {
        // Checks run in a fixed priority order, and the first that passes sets its cooldown,
        // starts the action and returns true. The random rolls make the ranged and burst attacks
        // occasional even when their cooldowns are ready, since this runs every idle tick.
        DragoWardenConfig cfg = DragoWardenConfig.get();
        RandomSource random = getRandom();
        int phase = phase();

        // The ult: phase three only, while the target is in sight and well inside the lock radius.
        if (phase >= 3 && timeStopCooldown <= 0 && sees && gap < cfg.timeStopRadius * 0.8) {
            // The cooldown is floored at TIMESTOP_TICKS, so a small configured value cannot be
            // shorter than 124 ticks.
            timeStopCooldown = Math.max(TIMESTOP_TICKS, cfg.timeStopCooldown);
            begin(TIMESTOP);
            sound(SoundEvents.WARDEN_ROAR, 4, 0.5F);
            return true;
        }

        // Close quarters: claw, alternating arms.
        if (gap < 4.5 && clawCooldown <= 0) {
            // The arm flips before begin, so the synced side is set when the claw animation
            // starts.
            entityData.set(LEFT, !leftArm());
            // Floored at the claw's length, so a claw cannot be re-chosen while its own swing
            // would still be running.
            clawCooldown = Math.max(CLAW_TICKS, cfg.clawCooldown);
            begin(CLAW);
            sound(SoundEvents.WARDEN_ATTACK_IMPACT, 1.8F, 0.6F);
            return true;
        }
        if (gap < 6.0 && slamCooldown <= 0 && random.nextInt(3) == 0) {
            slamCooldown = cfg.slamCooldown;
            begin(SLAM);
            sound(SoundEvents.WARDEN_ANGRY, 3, 0.5F);
            return true;
        }
        // Mid-close: phase-two dash.
        if (phase >= 2 && gap > 8.0 && gap < 28.0 && dashCooldown <= 0 && random.nextInt(4) == 0) {
            dashCooldown = cfg.dashCooldown;
            struck.clear();
            begin(DASH);
            sound(SoundEvents.ENDER_DRAGON_FLAP, 3, 0.6F);
            return true;
        }
        // Mid range: sonic beam / plunge beam.
        if (sees && gap > 5.0 && gap < cfg.sonicRange && sonicCooldown <= 0 && random.nextInt(6) == 0) {
            // The first aim allows a 90-degree turn so the pitch snaps close to the target before
            // fine tracking in perform.
            sonicCooldown = cfg.sonicCooldown;
            begin(SONIC);
            aimFrom(mouth(), target, 90f);
            sound(SoundEvents.WARDEN_SONIC_CHARGE, 4, 0.6F);
            return true;
        }
        // Unlike the sonic beam, the plunge needs a gap over 7 and has its own range.
        if (sees && gap > 7.0 && gap < cfg.plungeRange && plungeCooldown <= 0 && random.nextInt(6) == 0) {
            plungeCooldown = cfg.plungeCooldown;
            begin(PLUNGE);
            sound(SoundEvents.BEACON_POWER_SELECT, 2.5F, 1.4F);
            return true;
        }
        // Self-centred bursts: darkness, hegemony.
        if (gap < cfg.darknessRadius && darknessCooldown <= 0 && random.nextInt(10) == 0) {
            darknessCooldown = cfg.darknessCooldown;
            begin(DARKNESS);
            sound(SoundEvents.WARDEN_NEARBY_CLOSER, 4, 0.5F);
            return true;
        }
        if (gap < cfg.hegemonyRadius && hegemonyCooldown <= 0 && random.nextInt(10) == 0) {
            hegemonyCooldown = cfg.hegemonyCooldown;
            begin(HEGEMONY);
            sound(SoundEvents.ENDER_DRAGON_GROWL, 3, 0.4F);
            return true;
        }

        // Phase two and later: giga beam, eternal stars, devour.
        if (phase >= 2) {
            if (sees && gap > 8.0 && gap < cfg.gigaRange && gigaCooldown <= 0 && random.nextInt(10) == 0) {
                gigaCooldown = cfg.gigaCooldown;
                // Records the start height for the hover cap in giga.
                hoverFrom = getY();
                begin(GIGA);
                sound(SoundEvents.ENDER_DRAGON_GROWL, 4, 0.5F);
                return true;
            }
            // The eternal stars need neither sight nor a range check; eternal itself does nothing
            // without living targets within 40 blocks.
            if (eternalCooldown <= 0 && random.nextInt(10) == 0) {
                eternalCooldown = cfg.eternalCooldown;
                begin(ETERNAL);
                sound(SoundEvents.ENDER_DRAGON_SHOOT, 3, 0.4F);
                return true;
            }
            // Devour is only chosen when the target has magicule to drain.
            if (sees && gap < 16.0 && devourCooldown <= 0
                    && TensuraStorages.getExistenceFrom(target).getMagicule() > 0.0 && random.nextInt(10) == 0) {
                devourCooldown = cfg.devourCooldown;
                begin(DEVOUR);
                return true;
            }
        }
        // False tells the combat goal to keep pathing toward the target.
        return false;
    }

    // =====================================================================
    //  Performance
    // =====================================================================

    private void perform(ServerLevel level, int action, int t, @Nullable LivingEntity target) {
        // Dispatch on the action id. Actions with their own helpers (giga, devour, dash,
        // time-stop) handle their timing and call end themselves.
        DragoWardenConfig cfg = DragoWardenConfig.get();
        switch (action) {
            case EMERGE -> {
                // During emerge the boss turns toward the nearest player within 48 blocks, not
                // toward its target.
                Player nearest = level.getNearestPlayer(this, 48);
                if (nearest != null) face(nearest, 6f);
                if (t % 12 == 0 && t < EMERGE_RISE) sound(SoundEvents.WARDEN_EMERGE, 3, 0.6F);
                if (t == 30) say("trnightmare.drago_warden.spawn.1");
                if (t == 64) {
                    sound(SoundEvents.WARDEN_ROAR, 5, 0.5F);
                    sound(SoundEvents.ENDER_DRAGON_GROWL, 4, 0.5F);
                    say("trnightmare.drago_warden.spawn.2");
                }
                if (t >= EMERGE_TICKS) end();
            }
            case TRANSFORM -> {
                if (t == 0) sound(SoundEvents.WARDEN_ROAR, 5, 0.45F);
                if (t == TRANSFORM_AT) {
                    // Capped at 3, so a transform from phase three keeps phase three and runs the
                    // phase-three branch.
                    int next = Math.min(3, phase() + 1);
                    entityData.set(PHASE, next);
                    if (next == 2) {
                        // Only entering phase two stamps the wing start, so wingGrowth animates
                        // from 0 here.
                        entityData.set(WINGS_AT, (int) level.getGameTime());
                        sound(SoundEvents.ENDER_DRAGON_FLAP, 5, 0.5F);
                        say("trnightmare.drago_warden.phase2.1");
                        say("trnightmare.drago_warden.phase2.2");
                    } else {
                        sound(SoundEvents.BEACON_DEACTIVATE, 5, 0.4F);
                        say("trnightmare.drago_warden.phase3.1");
                        say("trnightmare.drago_warden.phase3.2");
                        timeStopCooldown = 60; // the ult comes early in phase three
                    }
                    // A half-strength hegemony burst on transform.
                    hegemonyBurst(level, cfg, 0.5F);
                    sound(SoundEvents.ENDER_DRAGON_GROWL, 5, 0.4F);
                }
                if (t >= TRANSFORM_TICKS) end();
            }
            case CLAW -> {
                // The claw keeps turning up to 30 degrees per tick for the whole swing; the slam
                // below only turns before its hit.
                face(target, 30f);
                if (t == CLAW_HIT) claw(level, cfg);
                if (t >= CLAW_TICKS) end();
            }
            case SLAM -> {
                if (t < SLAM_HIT) face(target, 12f);
                if (t == SLAM_HIT) slam(level, cfg);
                if (t >= SLAM_TICKS) end();
            }
            case SONIC -> {
                // Until firing, the boss turns and eases its mouth pitch toward the target; after
                // the shot the pose holds until the action ends.
                if (t < SONIC_FIRE) {
                    face(target, 10f);
                    aimFrom(mouth(), target, 6f);
                }
                if (t == SONIC_FIRE) sonic(level, cfg, target);
                if (t >= SONIC_TICKS) end();
            }
            case DARKNESS -> {
                if (t == DARKNESS_RELEASE) darkness(level, cfg);
                if (t >= DARKNESS_TICKS) end();
            }
            case PLUNGE -> {
                face(target, 14f);
                if (t == PLUNGE_FIRE) plunge(level, cfg, target);
                if (t >= PLUNGE_TICKS) end();
            }
            case HEGEMONY -> {
                if (t == HEGEMONY_PULSE) hegemonyBurst(level, cfg, 1f);
                if (t >= HEGEMONY_TICKS) end();
            }
            case GIGA -> giga(level, cfg, t, target);
            case ETERNAL -> {
                if (t == ETERNAL_CAST) eternal(level, cfg, 0);
                if (t >= ETERNAL_TICKS) end();
            }
            case DEVOUR -> devour(level, cfg, t, target);
            case DASH -> dash(level, cfg, t, target);
            case TIMESTOP -> timeStop(level, cfg, t, target);
            // Unknown ids go straight back to idle.
            default -> end();
        }
    }

    /**
     * Hits targets whose horizontal distance is within reach plus half their width and whose
     * direction lies within roughly 81 degrees of forward (dot at least 0.15). For example, half
     * the boss width plus 4.5 gives reach 6, accepting a 0.6-wide player up to 6.3 blocks away. A
     * target exactly at the centre skips the cone test.
     */
    private void claw(ServerLevel level, DragoWardenConfig cfg) {
        Vec3 fwd = forward();
        double reach = getBbWidth() * 0.5 + 4.5;
        boolean hit = false;
        for (LivingEntity target : around(reach + 1.0)) {
            Vec3 flat = new Vec3(target.getX() - getX(), 0, target.getZ() - getZ());
            if (flat.length() > reach + target.getBbWidth() * 0.5) continue;
            if (flat.lengthSqr() > 1.0e-4 && flat.normalize().dot(fwd) < 0.15) continue;
            // Knockback adds 1.6 along the boss's facing plus 0.35 up; hurtMarked makes the server
            // send the new velocity to the client.
            strike(target, damageSources().mobAttack(this), (float) cfg.clawDamage);
            target.setDeltaMovement(target.getDeltaMovement().add(fwd.scale(1.6)).add(0, 0.35, 0));
            target.hurtMarked = true;
            hit = true;
        }
        sound(hit ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_SWEEP, 2.5F, 0.5F);
    }

    private void slam(ServerLevel level, DragoWardenConfig cfg) {
        // The impact point is 3 blocks ahead. around measures from the boss, so it searches 3
        // blocks further to cover the whole circle around that point.
        Vec3 center = position().add(forward().scale(3));
        for (LivingEntity target : around(cfg.slamRadius + 3)) {
            Vec3 away = target.position().subtract(center);
            double dist = new Vec3(away.x, 0, away.z).length();
            if (dist > cfg.slamRadius) continue;
            // Damage falls off linearly to 60 percent at the edge. With radius 8, a target 4
            // blocks from the centre takes 1 - 0.4 * 0.5 = 0.8 of slamDamage.
            strike(target, damageSources().mobAttack(this),
                    (float) (cfg.slamDamage * (1.0 - 0.4 * dist / cfg.slamRadius)));
            // A target right at the centre gets only the upward push.
            Vec3 push = dist < 1.0e-3 ? Vec3.ZERO : new Vec3(away.x, 0, away.z).normalize();
            target.setDeltaMovement(target.getDeltaMovement().add(push.scale(1.2)).add(0, 1.0, 0));
            target.hurtMarked = true;
        }
        sound(SoundEvents.WARDEN_ATTACK_IMPACT, 4, 0.4F);
        sound(SoundEvents.GENERIC_EXPLODE.value(), 3, 0.6F);
    }

    private void sonic(ServerLevel level, DragoWardenConfig cfg, @Nullable LivingEntity target) {
        Vec3 mouth = mouth();
        Vec3 end = aimAt(mouth, target, cfg.sonicRange);
        // The main beam's end is synced so clients draw it where it stopped.
        entityData.set(BEAM_END, new Vector3f((float) end.x, (float) end.y, (float) end.z));

        List<Vec3> ends = new ArrayList<>();
        ends.add(end);
        // Phase three adds two side beams rotated by SONIC_SPREAD, each as long as the main beam's
        // span, with no separate block clip.
        if (phase() >= 3) {
            ends.add(sonicSide(mouth, end, SONIC_SPREAD));
            ends.add(sonicSide(mouth, end, -SONIC_SPREAD));
        }
        Set<LivingEntity> hit = new HashSet<>();
        for (Vec3 to : ends) {
            Vec3 dir = to.subtract(mouth).normalize();
            for (LivingEntity victim : alongBeam(mouth, to, 1.8)) {
                // The shared set means an entity inside overlapping beams is struck once per shot.
                if (!hit.add(victim)) continue;
                strike(victim, damageSources().sonicBoom(this), (float) cfg.sonicDamage);
                victim.setDeltaMovement(victim.getDeltaMovement().add(dir.scale(2.4)).add(0, 0.4, 0));
                victim.hurtMarked = true;
            }
        }
        sound(SoundEvents.WARDEN_SONIC_BOOM, 5, 0.7F);
    }

    /** Rotate a beam endpoint about the up axis around its origin — the phase-three triple beam fan. */
    public static Vec3 sonicSide(Vec3 from, Vec3 to, float degrees) {
        // Rotates the span about the vertical axis and keeps its height. For example, span (0, 0,
        // 10) at 90 degrees becomes (-10, 0, 0).
        Vec3 span = to.subtract(from);
        double rad = Math.toRadians(degrees);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        Vec3 rotated = new Vec3(span.x * cos - span.z * sin, span.y, span.x * sin + span.z * cos);
        return from.add(rotated);
    }

    private void darkness(ServerLevel level, DragoWardenConfig cfg) {
        // Every hostile entity within the radius takes damage, configured-length darkness, fixed
        // 60-tick blindness, and weakness and slowness at amplifier 1 (level II).
        DamageSource source = magic(level);
        for (LivingEntity target : around(cfg.darknessRadius)) {
            strike(target, source, (float) cfg.darknessDamage);
            target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, cfg.darknessDuration, 0, false, true, true), this);
            target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0, false, true, true), this);
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, cfg.darknessDuration, 1, false, true, true), this);
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, cfg.darknessDuration, 1, false, true, true), this);
        }
        sound(SoundEvents.WARDEN_ROAR, 5, 0.4F);
        sound(SoundEvents.SCULK_SHRIEKER_SHRIEK, 4, 0.5F);
    }

    private void plunge(ServerLevel level, DragoWardenConfig cfg, @Nullable LivingEntity target) {
        Vec3 start = palm();
        // The spear stops at the first block or at plunge range, and every entity within 1 block
        // of the segment is hit.
        Vec3 end = aimAt(start, target, cfg.plungeRange);
        DamageSource source = magic(level);
        for (LivingEntity victim : alongBeam(start, end, 1.0)) {
            strike(victim, source, (float) cfg.plungeDamage);
            AcnologiaSkill.spellBreak(this, victim, 40); // the spear breaks their magic
        }
        // The effect is sent even when nothing was hit.
        fx(3, -1, start, end, 0f, getRandom().nextLong());
        sound(SoundEvents.BEACON_DEACTIVATE, 3, 1.8F);
        sound(SoundEvents.WARDEN_SONIC_BOOM, 2, 1.6F);
    }

    private void hegemonyBurst(ServerLevel level, DragoWardenConfig cfg, float scale) {
        Holder<MobEffect> fear = TensuraMobEffects.getReference(TensuraMobEffects.FEAR);
        DamageSource source = magic(level);
        for (LivingEntity target : around(cfg.hegemonyRadius)) {
            strike(target, source, (float) (cfg.hegemonyDamage * scale));
            MobEffectInstance current = target.getEffect(fear);
            // Fear stacks by one amplifier level per burst, up to the configured cap, and
            // refreshes to 120 ticks. With a cap of 3, successive bursts give 0, 1, 2, 3, 3.
            int amp = current == null ? 0 : Math.min(cfg.hegemonyMaxFear, current.getAmplifier() + 1);
            target.addEffect(new MobEffectInstance(fear, 120, amp, false, true, true), this);
            Vec3 away = target.position().subtract(position());
            // The push is horizontal and away from the boss, plus a lift, both scaled by the burst
            // strength.
            Vec3 push = away.lengthSqr() < 1.0e-4 ? Vec3.ZERO : new Vec3(away.x, 0, away.z).normalize();
            target.setDeltaMovement(target.getDeltaMovement().add(push.scale(1.0 * scale))
                    .add(0, 0.3 * scale, 0));
            target.hurtMarked = true;
        }
        fx(5, -1, position(), position(), (float) cfg.hegemonyRadius, getRandom().nextLong());
        sound(SoundEvents.WARDEN_HEARTBEAT, 4, 0.4F);
    }

    private void giga(ServerLevel level, DragoWardenConfig cfg, int t, @Nullable LivingEntity target) {
        // The boss tracks the target throughout, but turns only 4 degrees per tick, so a moving
        // target can outrun the beam.
        if (target != null) {
            getLookControl().setLookAt(target, 360f, 360f);
            face(target, 4f);
        }
        if (t < GIGA_RISE) {
            setNoGravity(true);
            // The boss rises 0.28 per tick while under 3.5 blocks above hoverFrom; over 14 ticks
            // that tops out near 3.9 blocks.
            setDeltaMovement(0.0, getY() < hoverFrom + 3.5 ? 0.28 : 0.0, 0.0);
            return;
        }
        if (t < GIGA_END) {
            setNoGravity(true);
            setDeltaMovement(Vec3.ZERO);
            Vec3 mouth = AcnologiaSkill.mouth(this);
            Vec3 end = aimAt(mouth, target, cfg.gigaRange);
            // The beam effect is resent every other tick, using the boss id as its seed.
            if (t % 2 == 0) fx(1, -1, mouth, end, (float) cfg.gigaRange, getId());
            // Damage pulses start at GIGA_RISE and repeat every gigaInterval ticks, with the
            // interval floored at 1 to avoid a zero modulus. An interval of 5 pulses at ages 14,
            // 19, …, 64, eleven times.
            if ((t - GIGA_RISE) % Math.max(1, cfg.gigaInterval) == 0) {
                DamageSource source = magic(level);
                for (LivingEntity victim : alongBeam(mouth, end, 2.0)) strike(victim, source, (float) cfg.gigaDamage);
                sound(SoundEvents.WARDEN_SONIC_BOOM, 2.5F, 0.6F);
            }
            if (t == GIGA_RISE) sound(SoundEvents.ENDER_DRAGON_GROWL, 5, 0.6F);
            return;
        }
        // From GIGA_END, gravity returns and the boss falls until the action ends at GIGA_TICKS.
        setNoGravity(false);
        if (t >= GIGA_TICKS) end();
    }

    private void eternal(ServerLevel level, DragoWardenConfig cfg, int extraDelay) {
        // Nothing is cast without a hostile target within 40 blocks.
        List<LivingEntity> targets = around(40);
        if (targets.isEmpty()) return;
        Vec3 back = forward().scale(-1);
        Vec3 lateral = left();
        long now = level.getGameTime();
        // Stars cycle through the targets. The first pass lands one on each target and follows it;
        // extra stars scatter 1.5 to 5.5 blocks around a target and follow no one. With 2 targets
        // and 5 stars, stars 0 and 1 follow, and stars 2, 3 and 4 are scattered around targets A,
        // B and A.
        int count = Math.max(1, cfg.eternalStars);
        for (int i = 0; i < count; i++) {
            LivingEntity target = targets.get(i % targets.size());
            Vec3 ground = target.position();
            if (i >= targets.size()) {
                double a = getRandom().nextDouble() * Math.PI * 2;
                double r = 1.5 + getRandom().nextDouble() * 4.0;
                ground = ground.add(Math.cos(a) * r, 0, Math.sin(a) * r);
            }
            // The sky point is only the visual start: 20 to 30 blocks behind the boss's facing, up
            // to 8 to either side, and 24 to 32 blocks up.
            Vec3 sky = ground
                    .add(back.scale(20 + getRandom().nextDouble() * 10))
                    .add(lateral.scale((getRandom().nextDouble() - 0.5) * 16))
                    .add(0, 24 + getRandom().nextDouble() * 8, 0);
            // Stars are staggered 3 ticks apart and land 18 ticks after their delay, so with no
            // extra delay they land at 18, 21, 24 and so on.
            int delay = extraDelay + i * 3;
            stars.add(new Star(ground, now + delay + 18, i < targets.size() ? target.getId() : -1));
            fx(2, i < targets.size() ? target.getId() : -1, sky, ground, (float) delay, getRandom().nextLong());
        }
        sound(SoundEvents.ENDER_DRAGON_SHOOT, 4, 0.4F);
    }

    private void tickStars(ServerLevel level) {
        if (stars.isEmpty()) return;
        long now = level.getGameTime();
        DragoWardenConfig cfg = DragoWardenConfig.get();
        Iterator<Star> iterator = stars.iterator();
        while (iterator.hasNext()) {
            Star star = iterator.next();
            // The list is unordered by impact, so every entry is checked each tick, and each star
            // is removed once it lands.
            if (now < star.impact()) continue;
            iterator.remove();
            Entity aimed = star.target() >= 0 ? level.getEntity(star.target()) : null;
            // A star follows its target only if that target is still alive and within 20 blocks of
            // the original landing spot; otherwise it lands on the recorded ground point.
            Vec3 at = aimed instanceof LivingEntity living && living.isAlive()
                    && living.distanceToSqr(star.ground()) < 20.0 * 20.0 ? living.position() : star.ground();
            DamageSource source = magic(level);
            for (Entity entity : level.getEntities(this, new AABB(at, at).inflate(cfg.eternalRadius + 1.0), this::hostileTo)) {
                // Hits entities whose feet lie within eternalRadius of the impact point, or whose
                // box inflated by the radius contains it, which catches tall or wide entities.
                if (entity.position().distanceTo(at) <= cfg.eternalRadius
                        || entity.getBoundingBox().inflate(cfg.eternalRadius).contains(at)) {
                    strike((LivingEntity) entity, source, (float) cfg.eternalDamage);
                }
            }
            level.playSound(null, at.x, at.y, at.z, SoundEvents.DRAGON_FIREBALL_EXPLODE, SoundSource.HOSTILE, 2, 0.5F);
        }
    }

    private void devour(ServerLevel level, DragoWardenConfig cfg, int t, @Nullable LivingEntity target) {
        if (target != null) {
            getLookControl().setLookAt(target, 360f, 360f);
            face(target, 8f);
        }
        // Without a target, the effect aims at a point 6 blocks ahead of the mouth.
        Vec3 mouth = AcnologiaSkill.mouth(this);
        Vec3 aim = target != null ? target.getBoundingBox().getCenter() : mouth.add(forward().scale(6));
        // Bites land at ages 12, 24, 36 and 48. The effect is sent every even tick and on each
        // bite, with the value 1 marking a bite.
        boolean bite = t > 0 && t % DEVOUR_BITE == 0;
        if (t % 2 == 0 || bite) {
            fx(0, target == null ? -1 : target.getId(), mouth, aim, bite ? 1f : 0f, getId());
        }
        if (bite && target != null && target.distanceTo(this) < 20f) {
            IExistence victim = TensuraStorages.getExistenceFrom(target);
            // Each bite drains the configured percent of the target's max magicule, limited by
            // what the target has left. For example, 5 percent of 1000 drains 50, or only 30 if 30
            // remain.
            double drain = Math.min(victim.getMagicule(),
                    EnergyHelper.getMaxMagicule(target) * cfg.devourDrainPercent / 100.0);
            // The boss heals its configured percent of its own max health only when something was
            // drained.
            if (drain > 0) {
                victim.setMagicule(victim.getMagicule() - drain);
                victim.markDirty();
                heal((float) (getMaxHealth() * cfg.devourHealPercent / 100.0));
            }
            sound(SoundEvents.EVOKER_FANGS_ATTACK, 2, 0.5F);
        }
        if (t >= DEVOUR_TICKS) end();
    }

    private void dash(ServerLevel level, DragoWardenConfig cfg, int t, @Nullable LivingEntity target) {
        // For the first ticks the boss only turns to line up.
        if (t < DASH_LAUNCH) {
            face(target, 30f);
            return;
        }
        if (t == DASH_LAUNCH) {
            // The launch is horizontal toward the target, or straight ahead if there is none or
            // the target is directly above. Speed is 2.4 with a 0.35 lift.
            Vec3 to = target != null ? target.position().subtract(position()) : forward().scale(10);
            Vec3 flat = new Vec3(to.x, 0, to.z);
            flat = flat.lengthSqr() < 1.0e-4 ? forward() : flat.normalize();
            setDeltaMovement(flat.scale(2.4).add(0, 0.35, 0));
            hasImpulse = true;
        }
        // Contact hits run from launch for 10 ticks. The struck set limits each victim to one hit,
        // and knockback carries 0.8 of the boss's velocity plus lift.
        if (t <= DASH_LAUNCH + 10) {
            for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(1.5), this::hostileTo)) {
                if (!struck.add(victim.getUUID())) continue;
                strike(victim, damageSources().mobAttack(this), (float) cfg.dashDamage);
                victim.setDeltaMovement(victim.getDeltaMovement().add(getDeltaMovement().scale(0.8)).add(0, 0.5, 0));
                victim.hurtMarked = true;
                sound(SoundEvents.WARDEN_ATTACK_IMPACT, 2, 0.7F);
            }
        }
        if (t >= DASH_TICKS) end();
    }

    /**
     * The time-stop ult: freezes the area around the boss, then, while the lock holds, blinks behind
     * the target for three slashes, drops eternal stars and fires a late plunge spear before the
     * lock releases.
     */
    private void timeStop(ServerLevel level, DragoWardenConfig cfg, int t, @Nullable LivingEntity target) {
        // The duration is floored at 20 ticks. With a duration of 60, the lock starts at age 10
        // and releases at 70. Steps relative to the cast are 7, 19 and 31 for slashes, 38 for
        // stars and 49 for the spear.
        int duration = Math.max(20, cfg.timeStopDuration);
        int release = TIMESTOP_CAST + duration;

        if (t == TIMESTOP_CAST) {
            double r = cfg.timeStopRadius;
            // The synced beam end holds the cast position, marking where the lock was centred.
            entityData.set(BEAM_END, new Vector3f((float) getX(), (float) getY(), (float) getZ()));
            // The locked box reaches the radius horizontally and upward but only half the radius
            // below the boss; start() is called on the object the pulse returns.
            TimestopHandler.pulse(level, this, new AABB(getX() - r, getY() - r * 0.5, getZ() - r,
                    getX() + r, getY() + r, getZ() + r), duration).start();
            sound(SoundEvents.BELL_RESONATE, 5, 0.5F);
            sound(SoundEvents.BEACON_DEACTIVATE, 5, 0.3F);
            say("trnightmare.drago_warden.timestop." + (1 + getRandom().nextInt(2)));
        }

        // Strike ticks are fractions of the lock's duration.
        if (t > TIMESTOP_CAST && t < release) {
            int step = t - TIMESTOP_CAST;
            int first = Math.max(1, Math.round(duration * 0.12F));
            int second = Math.round(duration * 0.32F);
            int third = Math.round(duration * 0.52F);
            int stars = Math.round(duration * 0.64F);
            int lance = Math.round(duration * 0.82F);
            // Each slash needs the target alive; a dead or missing target just skips it while the
            // rest of the sequence continues.
            if ((step == first || step == second || step == third)
                    && target != null && target.isAlive()) {
                blinkBehind(target);
                face(target, 360f);
                Vec3 fwd = forward();
                strike(target, damageSources().mobAttack(this), (float) cfg.clawDamage);
                target.setDeltaMovement(target.getDeltaMovement().add(fwd.scale(1.2)));
                sound(SoundEvents.PLAYER_ATTACK_SWEEP, 2.5F, 0.4F);
            }
            if (step == lance && target != null && target.isAlive()) {
                face(target, 360f);
                plunge(level, cfg, target);
            }
            // The eternal stars are delayed to land around the release.
            if (step == stars) eternal(level, cfg, Math.max(0, release - t - 18));
        }

        // The lock releases.
        if (t == release) {
            sound(SoundEvents.BELL_BLOCK, 5, 0.5F);
            sound(SoundEvents.WARDEN_SONIC_BOOM, 3, 0.5F);
        }
        // The action ends 14 ticks after release, not at TIMESTOP_TICKS.
        if (t >= release + 14) end();
    }

    /** Action tick at which the time-stop lock releases. */
    public int timeStopRelease() {
        // Uses the same formula as timeStop, reading the config at call time.
        return TIMESTOP_CAST + Math.max(20, DragoWardenConfig.get().timeStopDuration);
    }

    /** Teleports behind the target, falling back to other spots if that one is blocked. */
    private void blinkBehind(LivingEntity target) {
        // The target's look is flattened to the ground plane; if it points nearly straight up or
        // down, +Z is used instead.
        Vec3 look = target.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        flat = flat.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : flat.normalize();
        // Try just behind, then in front, then closer behind.
        for (double back : new double[] {3.0, -3.0, 2.0}) {
            Vec3 to = target.position().subtract(flat.scale(back));
            // Each candidate is tested with this boss's current pose dimensions. If all three
            // collide, the boss does not move and the slash still happens from where it stands.
            AABB box = getDimensions(getPose()).makeBoundingBox(to);
            if (level().noCollision(this, box)) {
                teleportTo(to.x, to.y, to.z);
                sound(SoundEvents.ENDERMAN_TELEPORT, 2.0F, 0.4F);
                return;
            }
        }
    }

    @Override
    public boolean killedEntity(ServerLevel level, LivingEntity victim) {
        // The kill line is spoken only for players.
        if (victim instanceof Player) say("trnightmare.drago_warden.kill");
        return super.killedEntity(level, victim);
    }

    // =====================================================================
    //  Death & persistence
    // =====================================================================

    @Nullable
    private static ServerPlayer slayer(DamageSource source) {
        // Credit goes to a player killer directly or to the player owner of an ownable killer;
        // anything else gives no slayer.
        Entity killer = source.getEntity();
        if (killer instanceof ServerPlayer player) return player;
        if (killer instanceof OwnableEntity ownable && ownable.getOwner() instanceof ServerPlayer owner) return owner;
        return null;
    }

    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        // Creates the compound on first use, so later reads and writes go to the stored tag.
        if (!data.contains("PlayerPersisted")) data.put("PlayerPersisted", new CompoundTag());
        return data.getCompound("PlayerPersisted");
    }

    @Override
    public void die(DamageSource source) {
        // The client takes the normal death path with none of the staging below.
        if (level().isClientSide()) {
            super.die(source);
            return;
        }
        DragoWardenConfig cfg = DragoWardenConfig.get();
        // Only out-of-world and generic-kill damage can end the fight before phase three.
        boolean forced = source.is(DamageTypes.FELL_OUT_OF_WORLD) || source.is(DamageTypes.GENERIC_KILL);
        if (!forced && phase() < 3) {
            // Health is set to 98 percent of the next threshold, so the boss stays alive and the
            // idle check in customServerAiStep starts the transform. With max 24000 and a share of
            // 0.5, health becomes 11760, below the 12000 threshold.
            setHealth((float) (getMaxHealth()
                    * (phase() == 1 ? cfg.phaseTwoHealth : cfg.phaseThreeHealth) * 0.98));
            return;
        }
        ServerPlayer slayer = slayer(source);
        // The earlier-kill flag is read before super.die so the skip flag is set before EP drops
        // happen. The flag is then written for the slayer afterwards, so a first kill still drops
        // EP.
        boolean repeat = slayer != null && persisted(slayer).getBoolean(TAG_SLAIN);
        // Repeat kills by the same player drop no EP.
        if (repeat) TensuraStorages.getExistenceFrom(this).setSkippingEPDrop(true);
        super.die(source);
        // Pending stars are dropped and gravity restored, so nothing from a running action carries
        // into the death animation.
        stars.clear();
        setNoGravity(false);
        bossEvent.removeAllPlayers();
        if (slayer != null) {
            persisted(slayer).putBoolean(TAG_SLAIN, true);
            if (repeat) {
                slayer.displayClientMessage(Component.translatable("trnightmare.drago_warden.no_ep")
                        .withStyle(net.minecraft.ChatFormatting.GRAY), false);
            }
        }
        say("trnightmare.drago_warden.death.1");
        sound(SoundEvents.WARDEN_DEATH, 5, 0.5F);
    }

    @Override
    protected void tickDeath() {
        // Replaces the base death tick. Both sides count deathTime, but only the server speaks,
        // plays sounds and removes the body.
        this.deathTime++;
        if (level().isClientSide()) return;
        if (deathTime == 30) say("trnightmare.drago_warden.death.2");
        if (deathTime == 60) {
            say("trnightmare.drago_warden.death.3");
            sound(SoundEvents.ENDER_DRAGON_DEATH, 3, 0.6F);
        }
        // The heartbeat pitch drops with time: at deathTime 72 it is 0.6 - 0.288 = 0.312.
        if (deathTime % 12 == 0) sound(SoundEvents.WARDEN_HEARTBEAT, 3, 0.6F - deathTime * 0.004F);
        // The isRemoved check keeps removal from repeating if the entity ticks again.
        if (deathTime >= DEATH_TICKS && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // The bar is cleared on every removal reason, not only death.
        super.remove(reason);
        bossEvent.removeAllPlayers();
    }

    // ---- sound ----
    @Override protected SoundEvent getAmbientSound() { return SoundEvents.WARDEN_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.WARDEN_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.WARDEN_DEATH; }
    @Override protected float getSoundVolume() { return 3.0F; }
    /**
     * Pitch varies between 0.55 and 0.63.
     */
    public float getVoicePitch() { return 0.55F + getRandom().nextFloat() * 0.08F; }

    // ---- save ----
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the phase is saved; cooldowns, pending stars and any running action are rebuilt or
        // dropped on load.
        tag.putInt("Phase", phase());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing tag reads as 0, which the clamp turns into phase 1.
        int phase = Mth.clamp(tag.getInt("Phase"), 1, 3);
        entityData.set(PHASE, phase);
        if (phase >= 2) entityData.set(WINGS_AT, -100000);
        // A save never resumes an action; the boss reloads idle, with gravity back on in case a
        // giga beam was cut short.
        end();
        // Restores a custom name on the bar, since the bar was built with the display name at
        // construction.
        if (hasCustomName()) bossEvent.setName(getDisplayName());
    }

    // =====================================================================
    //  goal
    // =====================================================================

    private static final class CombatGoal extends Goal {
        /**
         * Moves the boss between actions and hands control to think each idle tick.
         */
        private final DragoWardenEntity warden;
        private int repath;

        CombatGoal(DragoWardenEntity warden) {
            this.warden = warden;
            // Holding MOVE and LOOK keeps the look goals from turning the boss while it fights or
            // acts.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // The goal stays active during an action even without a target, so navigation stays
            // stopped until the action ends.
            return warden.acting() || (warden.getTarget() != null && warden.getTarget().isAlive());
        }

        @Override public boolean canContinueToUse() { return canUse(); }
        @Override public void start() { repath = 0; }
        /**
         * Clears any path when the goal ends.
         */
        @Override public void stop() { warden.getNavigation().stop(); }
        /**
         * Ticks every game tick, so cooldowns and action choice are checked each tick.
         */
        @Override public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void tick() {
            if (warden.acting()) {
                // Actions run in place; perform drives any movement during them.
                warden.getNavigation().stop();
                return;
            }
            LivingEntity target = warden.getTarget();
            if (target == null || !target.isAlive()) return;

            warden.getLookControl().setLookAt(target, 30f, 30f);
            // Line of sight gates the sight-based attacks in think.
            boolean sees = warden.getSensing().hasLineOfSight(target);
            double gap = warden.gapTo(target);
            // Choosing an action skips pathing for this tick.
            if (warden.think(target, gap, sees)) return;

            if (--repath <= 0) {
                // Paths are recomputed every 4 to 9 ticks. A failed path adds 10 ticks before the
                // next try, and phase two and later move at 1.25 speed.
                repath = 4 + warden.getRandom().nextInt(6);
                if (!warden.getNavigation().moveTo(target, warden.phase() >= 2 ? 1.25 : 1.0)) repath += 10;
            }
        }
    }
}
