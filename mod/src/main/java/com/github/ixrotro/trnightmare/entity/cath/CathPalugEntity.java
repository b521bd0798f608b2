/*
 * Runs a boss mob that fights in three growing phases, and can instead live as a small helper
 * bound to an owner that reuses the same attack code. Each server tick, customServerAiStep
 * resolves queued delayed hits and counts down cooldowns. While an action runs, it drives perform
 * with the ticks since that action began; otherwise it checks health against the phase thresholds
 * to start a transformation. CombatGoal steers through moveTick and, when the cat is idle with a
 * live target, lets think pick and begin the next action. The action, its start tick, the phase,
 * aimed points and the helper flag live in synced entity data, so the client sizes and animates
 * the model from the same values.
 */
package com.github.ixrotro.trnightmare.entity.cath;

import com.github.ixrotro.trnightmare.ability.skill.unique.ChaosSkill;
import com.github.ixrotro.trnightmare.config.mob.CathPalugConfig;
import com.github.ixrotro.trnightmare.entity.StagedBoss;
import com.github.ixrotro.trnightmare.registry.entity.CathPalugRegistration;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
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
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Cath Palug, a three-stage boss (cath, chaos beast, king of chaos) that can also be called
 * as a small familiar bound to an owner. Actions are scripted by tick and chosen with
 * cooldowns from {@link CathPalugConfig}.
 */
public class CathPalugEntity extends Monster implements StagedBoss, OwnableEntity {

    /**
     * Indexed by bossStage(), which is phase minus one, so phase 1 maps to the first entry and
     * phase 3 to the last.
     */
    public static final List<String> STAGES = List.of("cath", "chaos_beast", "king_of_chaos");

    /**
     * Action ids stored in the synced ACTION value; 0 is kept for idle, which acting() and end()
     * rely on, and perform ends any id it does not know at once.
     */
    public static final int EMERGE = 1, TRANSFORM = 2, SWIPE = 3, POUNCE = 4, TAIL = 5,
        ORBS = 6, DEVOUR = 7, RIFT = 8, STARFALL = 9, NOVA = 10;

    /** Action timings, in ticks. */
    public static final int EMERGE_TICKS = 70, EMERGE_GROW = 50;
    /**
     * Transformation lasts 60 ticks and switches the phase at tick 30, which visualSize also uses
     * to pick the size it grows from.
     */
    public static final int TRANSFORM_TICKS = 60, TRANSFORM_AT = 30;
    public static final int SWIPE_TICKS = 20, SWIPE_HIT = 10;
    /**
     * Pounce winds up until tick 10, leaps at tick 10 with a speed of distance over POUNCE_FLIGHT
     * minus 6 (8 ticks), and forces its landing hit by tick 30 at the latest.
     */
    public static final int POUNCE_TICKS = 38, POUNCE_LEAP = 10, POUNCE_FLIGHT = 14;
    public static final int TAIL_TICKS = 28, TAIL_HIT = 14;
    /**
     * Orbs fire at ticks 10, 17 and 24 (first shot plus multiples of the gap, three in all), and
     * each lands 10 ticks after launch.
     */
    public static final int ORBS_TICKS = 40, ORB_FIRST = 10, ORB_GAP = 7, ORB_FLIGHT = 10, ORB_COUNT = 3;
    /**
     * Devour pulls and deals a damage pulse every 8 ticks from tick 14 until the bite at 66, which
     * gives pulses at 14, 22, 30, 38, 46, 54 and 62.
     */
    public static final int DEVOUR_TICKS = 80, DEVOUR_OPEN = 14, DEVOUR_PULSE = 8, DEVOUR_BITE = 66;
    public static final int RIFT_TICKS = 52, RIFT_MARK = 10, RIFT_ERUPT = 32;
    /**
     * Star i launches at tick 14 + 4i and lands 12 ticks later; with the cap of 16 stars the last
     * launches at tick 74, inside the 76-tick action.
     */
    public static final int STARFALL_TICKS = 76, STAR_FIRST = 14, STAR_GAP = 4, STAR_FALL = 12;
    /**
     * Nova charges until the blast at tick 58 and then idles until 84.
     */
    public static final int NOVA_TICKS = 84, NOVA_BLAST = 58;
    /**
     * Length of the boss's own death sequence in tickDeath, after which it removes itself.
     */
    public static final int DEATH_TICKS = 80;

    /**
     * Upper bound for the configured star count; planStarfall clamps the count into 1 to 16.
     */
    private static final int MAX_STARS = 16;
    /**
     * Chat lines from say reach players within this distance; it is compared squared, so 64
     * becomes 4096.
     */
    private static final double SPEAK_RADIUS = 64.0;
    /**
     * Number of taunt translation keys; customServerAiStep picks a suffix from 1 to 5.
     */
    private static final int TAUNTS = 5;
    /**
     * Boolean key in a player's persisted data, set once they have killed the boss; die reads it
     * to hold back rewards on later kills.
     */
    private static final String TAG_SLAIN = "trnightmare_cath_palug_slain";

    /**
     * ACTION and ACTION_START are synced so the client can compute the same actionAge as the
     * server; the start is the game time cast to int.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(CathPalugEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION_START = SynchedEntityData.defineId(CathPalugEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(CathPalugEntity.class, EntityDataSerializers.INT);
    /**
     * MARK holds one aimed point at float precision; MARKS carries a list of any length encoded as
     * an NBT compound, which onSyncedDataUpdated decodes into the marks array.
     */
    private static final EntityDataAccessor<Vector3f> MARK = SynchedEntityData.defineId(CathPalugEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<CompoundTag> MARKS = SynchedEntityData.defineId(CathPalugEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * FAMILIAR and OWNER are set before the entity is added in callFamiliar, so boss behaviour is
     * off from its first tick.
     */
    private static final EntityDataAccessor<Boolean> FAMILIAR = SynchedEntityData.defineId(CathPalugEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(
        CathPalugEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    /**
     * A delayed hit that lands once {@code when} passes, on entity {@code target} if it is still
     * close to {@code at} (-1 for a fixed point).
     */
    private record Impact(Vec3 at, long when, int target, int kind) {}

    /**
     * Boss bar shown to tracking players only when this is not a familiar; customServerAiStep
     * updates its progress, and death and removal clear its players.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(getDisplayName(),
        BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);
    /**
     * Delayed hits from orbs and stars; tickImpacts resolves them each server tick whatever the
     * current action is, so hits can still land after the action that queued them has ended.
     */
    private final List<Impact> impacts = new ArrayList<>();
    /**
     * Local copy of the MARKS points: set directly by setMarks on the server and rebuilt from
     * synced data on the client; Starfall and Rift read it.
     */
    private Vec3[] marks = new Vec3[0];
    /**
     * Ticks until each ability may be chosen again; the nonzero start values delay those abilities
     * after spawn, e.g. Nova needs at least 120 idle ticks. Only the swipe counts down during
     * actions.
     */
    private int swipeCooldown, pounceCooldown = 60, tailCooldown = 80, orbCooldown = 40,
        devourCooldown = 100, riftCooldown = 60, starfallCooldown = 80, novaCooldown = 120, tauntTimer;
    /**
     * Whether the current pounce has dealt its landing hit; begin clears it so each pounce lands
     * once.
     */
    private boolean landed;
    /**
     * Set when a familiar is loaded from save; the next server AI step discards it, so familiars
     * do not survive a reload.
     */
    private boolean orphaned;

    public CathPalugEntity(EntityType<? extends CathPalugEntity> type, Level level) {
        super(type, level);
        this.xpReward = 1400;
        // Persistence together with removeWhenFarAway returning false keeps the boss from
        // despawning when players move away.
        setPersistenceRequired();
    }

    /**
     * Base stats set when the type is registered; finalizeSpawn overwrites max and spiritual
     * health from config, and callFamiliar overwrites health, armor and speed for familiars.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, 18000.0).add(Attributes.ATTACK_DAMAGE, 200.0)
            .add(Attributes.ATTACK_KNOCKBACK, 1.5).add(Attributes.MOVEMENT_SPEED, 0.32)
            .add(Attributes.FOLLOW_RANGE, 64.0).add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
            .add(Attributes.ARMOR, 80.0).add(Attributes.ARMOR_TOUGHNESS, 20.0).add(Attributes.STEP_HEIGHT, 2.0)
            .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 45000.0)
            .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 40.0)
            .add(TensuraAttributes.PRESENCE_SENSE, 12.0)
            .add(TensuraAttributes.MAX_MAGICULE, 5_000_000.0)
            .add(TensuraAttributes.MAX_AURA, 1_500_000.0);
    }

    /** Summons the cat to {@code at}, already in the world and begun with {@link #EMERGE}. */
    public static CathPalugEntity summon(ServerLevel level, Vec3 at, float yaw) {
        CathPalugEntity cath = CathPalugRegistration.CATH_PALUG.get().create(level);
        // Returns null if the entity type yields no instance, so callers must handle null.
        if (cath == null) return null;
        cath.moveTo(at.x, at.y, at.z, yaw, 0.0f);
        cath.setYBodyRot(yaw);
        cath.setYHeadRot(yaw);
        // Spawn finalization calls finalizeSpawn, which applies the configured health before the
        // entity enters the level.
        EventHooks.finalizeMobSpawn(cath, level, level.getCurrentDifficultyAt(cath.blockPosition()),
            MobSpawnType.EVENT, null);
        level.addFreshEntity(cath);
        // EMERGE starts once the entity is in the level; while it runs, hurt rejects damage that
        // does not bypass invulnerability.
        cath.begin(EMERGE);
        return cath;
    }

    /** The living familiar bonded to {@code owner}, if one waits nearby. */
    @Nullable
    public static CathPalugEntity familiarOf(LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel level)) return null;
        // Searches 96 blocks around the owner, the same distance past which tickFamiliar discards
        // a familiar, and returns the first match if several exist; on the client it returns null.
        return level.getEntitiesOfClass(CathPalugEntity.class, owner.getBoundingBox().inflate(96.0),
            e -> e.isAlive() && e.familiar() && owner.getUUID().equals(e.getOwnerUUID())).stream()
            .findFirst().orElse(null);
    }

    /** Summons a familiar bound to {@code owner} just in front of them. */
    @Nullable
    public static CathPalugEntity callFamiliar(LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel level)) return null;
        CathPalugEntity cath = CathPalugRegistration.CATH_PALUG.get().create(level);
        if (cath == null) return null;
        // The spot is 1.6 blocks ahead of the owner on the horizontal plane; looking straight up
        // or down flattens the look vector to near zero, which normalizes to zero, so the cat then
        // appears at the owner's feet.
        Vec3 at = owner.position().add(owner.getLookAngle().multiply(1.0, 0.0, 1.0)
            .normalize().scale(1.6));
        // Flags are set before addFreshEntity so the spawn already carries familiar state, and
        // refreshDimensions below uses the 0.42 familiar scale.
        cath.entityData.set(FAMILIAR, true);
        cath.entityData.set(OWNER, Optional.of(owner.getUUID()));
        cath.xpReward = 0;
        cath.moveTo(at.x, owner.getY(), at.z, owner.getYRot(), 0.0f);
        cath.setYBodyRot(owner.getYRot());
        cath.setYHeadRot(owner.getYRot());
        CathPalugConfig cfg = CathPalugConfig.get();
        // Familiars skip finalizeSpawn, so their stats come from here; health and spiritual health
        // are floored at 1, and spiritual health is twice the configured value.
        cath.setBase(Attributes.MAX_HEALTH, Math.max(1.0, cfg.familiarHealth));
        cath.setBase(TensuraAttributes.MAX_SPIRITUAL_HEALTH, Math.max(1.0, cfg.familiarHealth * 2.0));
        cath.setBase(Attributes.ARMOR, 20.0);
        cath.setBase(Attributes.MOVEMENT_SPEED, 0.36);
        cath.setHealth(cath.getMaxHealth());
        cath.refreshDimensions();
        level.addFreshEntity(cath);
        ChaosSpellEntity.burst(level, owner, cath.position().add(0.0, 0.5, 0.0), 1.6f);
        level.playSound(null, cath.getX(), cath.getY(), cath.getZ(),
            SoundEvents.CAT_PURREOW, SoundSource.NEUTRAL, 1.2f, 1.0f);
        return cath;
    }

    /** Sends this familiar away with a burst and removes it. */
    public void dismiss() {
        // The burst and sound play only on the server; discard runs on either side.
        if (level() instanceof ServerLevel level) {
            ChaosSpellEntity.burst(level, getOwner(), position().add(0.0, getBbHeight() * 0.5, 0.0), 1.4f);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.CAT_AMBIENT,
                SoundSource.NEUTRAL, 1.0f, 1.2f);
        }
        discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults describe an idle phase-one boss with no marks, not a familiar and with no
        // owner.
        super.defineSynchedData(builder);
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        builder.define(PHASE, 1);
        builder.define(MARK, new Vector3f());
        builder.define(MARKS, new CompoundTag());
        builder.define(FAMILIAR, false);
        builder.define(OWNER, Optional.empty());
    }

    @Override
    public void onSyncedDataUpdated(@NotNull EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Keeps the client's marks array in step with the synced tag, and resizes the hitbox
        // whenever phase or familiar status changes on either side.
        if (MARKS.equals(key)) marks = readMarks(entityData.get(MARKS));
        if (PHASE.equals(key) || FAMILIAR.equals(key)) refreshDimensions();
    }

    private static Vec3[] readMarks(CompoundTag tag) {
        // Reads entries of NBT type 10 (compound); a missing key yields an empty list and so an
        // empty array.
        ListTag list = tag.getList("Marks", 10);
        Vec3[] out = new Vec3[list.size()];
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            out[i] = new Vec3(e.getDouble("X"), e.getDouble("Y"), e.getDouble("Z"));
        }
        return out;
    }

    /**
     * Writes both the synced tag and the local array, so the server can read the points at once
     * without waiting for a sync callback.
     */
    private void setMarks(List<Vec3> points) {
        ListTag list = new ListTag();
        for (Vec3 p : points) {
            CompoundTag e = new CompoundTag();
            e.putDouble("X", p.x);
            e.putDouble("Y", p.y);
            e.putDouble("Z", p.z);
            list.add(e);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Marks", list);
        entityData.set(MARKS, tag);
        marks = points.toArray(new Vec3[0]);
    }

    // --- goals ---

    @Override
    protected void registerGoals() {
        // Movement and attacks run through CombatGoal; the familiar skips the looking and
        // targeting goals.
        goalSelector.addGoal(1, new CombatGoal(this));
        // Starts only for a boss with no target and yields as soon as a target is set, leaving the
        // look control to the setLookAt call in CombatGoal.
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 32.0f) {
            @Override public boolean canUse() { return !familiar() && getTarget() == null && super.canUse(); }
            @Override public boolean canContinueToUse() { return getTarget() == null && super.canContinueToUse(); }
        });
        // The class argument keeps hits from other Cath Palug entities from causing retaliation;
        // familiars never start this goal.
        targetSelector.addGoal(1, new HurtByTargetGoal(this, CathPalugEntity.class) {
            @Override public boolean canUse() { return !familiar() && super.canUse(); }
        });
        // Looks for the nearest player at a random interval of 10 without needing sight or a path;
        // the predicate rejects every candidate for a familiar.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, false, false,
            p -> !familiar()));
    }

    @Override
    public SpawnGroupData finalizeSpawn(@NotNull ServerLevelAccessor level, @NotNull DifficultyInstance difficulty,
                                        @NotNull MobSpawnType reason, @Nullable SpawnGroupData data) {
        // Config health replaces the attribute defaults, and health is filled to the new maximum
        // before the parent runs.
        CathPalugConfig cfg = CathPalugConfig.get();
        setBase(Attributes.MAX_HEALTH, Math.max(1.0, cfg.maxHealth));
        setBase(TensuraAttributes.MAX_SPIRITUAL_HEALTH, Math.max(1.0, cfg.spiritualHealth));
        setHealth(getMaxHealth());
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    /**
     * Skips attributes this entity lacks without complaint.
     */
    private void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    // --- state ---

    public int action() { return entityData.get(ACTION); }
    public boolean acting() { return action() != 0; }
    /** Ticks into the current action, with partial-tick precision for rendering. */
    public float actionAge(float partial) { return level().getGameTime() - entityData.get(ACTION_START) + partial; }
    /**
     * Ranges from 1 to 3; every writer in this class clamps into that range.
     */
    public int phase() { return entityData.get(PHASE); }
    public boolean familiar() { return entityData.get(FAMILIAR); }
    /** The single aimed point of the current attack: pounce landing, devour or orb target. */
    public Vec3 mark() { Vector3f v = entityData.get(MARK); return new Vec3(v.x, v.y, v.z); }
    /** Ground points marked for Starfall or Rift. */
    public Vec3[] marks() { return marks; }
    /**
     * Narrowed to floats to fit the VECTOR3 serializer.
     */
    private void setMark(Vec3 at) { entityData.set(MARK, new Vector3f((float) at.x, (float) at.y, (float) at.z)); }

    /** The scale for a phase; the familiar is always the smallest. */
    public static float sizeFor(int phase, boolean familiar) {
        // Phase 1 gives 1.0, phase 2 gives 1.55, and phase 3 or above gives 1.75; a familiar is
        // 0.42 in any phase.
        if (familiar) return 0.42f;
        return phase >= 3 ? 1.75f : phase == 2 ? 1.55f : 1.0f;
    }

    /** The scale of the current phase. */
    public float size() { return sizeFor(phase(), familiar()); }

    /** The size the model is mid-animation at, smooth through emergence and transformation. */
    public float visualSize(float partial) {
        // Uses the synced start tick, so client and server agree on age. During EMERGE the scale
        // eases from 0.3 to full over 50 ticks; at age 25 with size 1 the eased factor is 0.5,
        // giving 0.65.
        float age = actionAge(partial);
        if (action() == EMERGE) {
            return Mth.lerp(ease(age / EMERGE_GROW), 0.3f, size());
        }
        if (action() == TRANSFORM && phase() > 1) {
            // k rises from 0 at age 18 to 1 at age 42, centred on TRANSFORM_AT. Before tick 30 the
            // old phase is still current, so both ends of the lerp are that phase's size; from
            // tick 30 perform has raised PHASE, so the start size comes from the phase below.
            float k = ease((age - TRANSFORM_AT + 12.0f) / 24.0f);
            return Mth.lerp(k, sizeFor(age < TRANSFORM_AT ? phase() : phase() - 1, false), size());
        }
        return size();
    }

    /**
     * Clamped smoothstep, 0 and 1 at the ends with flat slopes there; x = 0.25 gives 0.0625 × 2.5
     * = 0.15625.
     */
    private static float ease(float x) {
        x = Mth.clamp(x, 0.0f, 1.0f);
        return x * x * (3.0f - 2.0f * x);
    }

    @Override
    public @NotNull EntityDimensions getDefaultDimensions(@NotNull Pose pose) {
        // The hitbox scales with size(), so larger phases and the small familiar change collision
        // and melee reach; refreshDimensions recomputes it when PHASE or FAMILIAR syncs.
        return super.getDefaultDimensions(pose).scale(size());
    }

    @Override public List<String> bossStages() { return STAGES; }
    @Override public int bossStage() { return phase() - 1; }

    @Override
    public void statueStage(int stage) {
        // Sets the phase directly, up or down, without touching health; the stage is zero-based
        // and clamped.
        entityData.set(PHASE, Mth.clamp(stage + 1, 1, 3));
    }

    @Override
    public void enterBossStage(int stage) {
        int phase = Mth.clamp(stage + 1, 1, 3);
        // Only moves forward: a client call, a familiar, or a stage at or below the current phase
        // is ignored.
        if (level().isClientSide() || familiar() || phase <= phase()) return;
        entityData.set(PHASE, phase);
        CathPalugConfig cfg = CathPalugConfig.get();
        double share = phase == 2 ? cfg.phaseTwoHealth : cfg.phaseThreeHealth;
        // Health is capped at the new phase's share of max; with an 18000 max and a 0.5 share,
        // health above 9000 drops to 9000 and lower health stays.
        setHealth((float) Math.min(getHealth(), getMaxHealth() * share));
    }

    @Override
    @Nullable
    public UUID getOwnerUUID() {
        return entityData.get(OWNER).orElse(null);
    }

    @Override
    @Nullable
    public LivingEntity getOwner() {
        UUID id = getOwnerUUID();
        if (id == null) return null;
        // On the server any loaded living entity with that UUID counts; on the client only players
        // are searched, so a non-player owner resolves to null there.
        if (level() instanceof ServerLevel level) {
            return level.getEntity(id) instanceof LivingEntity living ? living : null;
        }
        return level().getPlayerByUUID(id);
    }

    /** The horizontal direction the cat is facing. */
    public Vec3 forward() { return Vec3.directionFromRotation(0.0f, yBodyRot); }

    /** The maw, for Devour. */
    public Vec3 mouth() { float s = size(); return position().add(forward().scale(1.78 * s)).add(0.0, 1.64 * s, 0.0); }

    /** The top of the first solid block within 24 blocks below, or 24 below {@code y} if none. */
    public double floorBelow(double x, double y, double z) {
        // Probes the block at floor(y) and the 23 below it; the first with a non-empty collision
        // shape gives its top face. Starting at y 70.3 above ground in block 64, it returns 65.0.
        net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos(
            Mth.floor(x), Mth.floor(y), Mth.floor(z));
        for (int i = 0; i < 24; i++) {
            if (!level().getBlockState(pos).getCollisionShape(level(), pos).isEmpty()) {
                return pos.getY() + 1.0;
            }
            pos.move(0, -1, 0);
        }
        return y - 24.0;
    }

    // --- presentation ---

    @Override
    public void startSeenByPlayer(@NotNull ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Familiars never show a boss bar; stopSeenByPlayer removes the player for both kinds.
        if (!familiar()) bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(@NotNull ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossEvent.removePlayer(player);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // Keeps the bar title in step with a renamed boss.
        bossEvent.setName(getDisplayName());
    }

    void say(String key) {
        // Silent for familiars; otherwise sends a bold speaker prefix plus the translated line to
        // each player in this level within 64 blocks.
        if (familiar() || !(level() instanceof ServerLevel level)) return;
        Component line = Component.translatable("trnightmare.cath_palug.speaker")
            .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD)
            .append(Component.translatable(key).withStyle(ChatFormatting.GOLD));
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(this) <= SPEAK_RADIUS * SPEAK_RADIUS) player.sendSystemMessage(line);
        }
    }

    private void sound(SoundEvent sound, float volume, float pitch) {
        // The bigger the boss, the deeper its sounds.
        float scale = familiar() ? 1.0f : 1.0f / (0.6f + 0.4f * size());
        level().playSound(null, getX(), getY(), getZ(), sound,
            familiar() ? SoundSource.NEUTRAL : SoundSource.HOSTILE, volume, pitch * scale);
    }

    // --- combat rules ---

    @Override
    public boolean isAlliedTo(@NotNull Entity other) {
        if (familiar()) {
            LivingEntity owner = getOwner();
            // A familiar also counts its owner, the owner's allies, and any entity owned by the
            // same UUID as allies; with no owner found only the normal team rules apply.
            if (owner != null && (other == owner || owner.isAlliedTo(other) || other instanceof OwnableEntity ownable
                && owner.getUUID().equals(ownable.getOwnerUUID()))) return true;
        }
        return super.isAlliedTo(other);
    }

    /**
     * Whether {@code other} may be hit: a living, non-allied entity that is not a creative or
     * spectating player, not another boss cat, and not owned by this cat.
     */
    public boolean hostileTo(Entity other) {
        // Non-living entities, itself, dead entities and spectators are never hit.
        if (!(other instanceof LivingEntity living) || other == this || !living.isAlive() || living.isSpectator()) return false;
        if (living instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        if (isAlliedTo(living)) return false;
        // Boss cats ignore each other, but a familiar may target a boss cat and a boss may target
        // a familiar.
        if (!familiar() && other instanceof CathPalugEntity cath && !cath.familiar()) return false;
        // Finally spares any entity whose owner UUID is this cat's own.
        return !(living instanceof OwnableEntity ownable) || !getUUID().equals(ownable.getOwnerUUID());
    }

    /** Hits the target regardless of its invulnerability frames. */
    private static void strike(LivingEntity target, DamageSource source, float amount) {
        // Clearing invulnerableTime lets hits in quick succession register, such as each devour
        // pulse or overlapping star blasts.
        target.invulnerableTime = 0;
        target.hurt(source, amount);
    }

    /** A Tensura damage source of the given type, caused by this cat. */
    private DamageSource tensura(ServerLevel level, net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> type) {
        // Damage types come from the Tensura library and name this cat as the causing entity.
        return io.github.manasmods.tensura.damage.TensuraDamageTypes.getEntityDamageSource(level, type, this);
    }

    private List<LivingEntity> around(Vec3 center, double radius) {
        List<LivingEntity> out = new ArrayList<>();
        // Gathers candidates in a cube of the radius, filtered by hostileTo, then keeps those
        // whose position is within the radius plus half their width, so a 2-wide target counts up
        // to one block beyond the radius.
        for (Entity e : level().getEntities(this, new AABB(center, center).inflate(radius), this::hostileTo)) {
            if (e.position().distanceTo(center) <= radius + e.getBbWidth() * 0.5) out.add((LivingEntity) e);
        }
        return out;
    }

    /** Turns toward the target by at most {@code maxTurn} degrees. */
    private void face(@Nullable LivingEntity target, float maxTurn) {
        if (target == null) return;
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // Skips when the target is almost on top of the cat, where the angle has no meaning.
        if (dx * dx + dz * dz < 1.0e-4) return;
        // Minecraft yaw 0 faces +Z, hence atan2 minus 90: a target straight along +Z gives 90 − 90
        // = 0. Body, head and entity yaw are set together so the model turns as one.
        float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
        float yaw = Mth.approachDegrees(getYRot(), want, maxTurn);
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    private double gapTo(LivingEntity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // Horizontal edge-to-edge distance: centre distance minus both half widths, floored at 0.
        // Centres 6 apart with widths 2 and 0.6 give 6 − 1.3 = 4.7.
        return Math.max(0.0, Math.sqrt(dx * dx + dz * dz) - (getBbWidth() + target.getBbWidth()) * 0.5);
    }

    private void begin(int action) {
        // Records the start tick that perform and actionAge count from, clears the pounce landing
        // flag and halts pathing so the action starts from a standstill.
        entityData.set(ACTION, action);
        entityData.set(ACTION_START, (int) level().getGameTime());
        landed = false;
        getNavigation().stop();
    }

    private void end() {
        // Only clears the action; its cooldown was already set when think began it.
        entityData.set(ACTION, 0);
    }

    private float meleeDamage(double boss) {
        // Familiars use one configured melee value for all their melee moves; the boss uses the
        // value of the move.
        return (float) (familiar() ? CathPalugConfig.get().familiarDamage : boss);
    }

    // --- immunities ---

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        // Invulnerable while emerging and while transforming.
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && (action() == EMERGE || action() == TRANSFORM)) {
            return false;
        }
        // The familiar takes no damage from its owner or the owner's allies.
        if (familiar() && source.getEntity() != null
            && (source.getEntity() == getOwner() || isAlliedTo(source.getEntity()))) {
            return false;
        }
        // Familiars reach here for hits from others; the boss reaches here for any hit while it is
        // not emerging or transforming.
        return super.hurt(source, amount);
    }

    @Override
    public boolean isInvulnerableTo(@NotNull DamageSource source) {
        // Never suffocated, drowned, burned, hurt by falling or by itself.
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL)
            || source.is(DamageTypes.DROWN) || source.is(DamageTypeTags.IS_FIRE)
            || source.getEntity() == this) return true;
        return super.isInvulnerableTo(source);
    }

    @Override
    public boolean canBeAffected(@NotNull MobEffectInstance effect) {
        // The boss shrugs off wither, poison, levitation and Fear.
        Holder<MobEffect> holder = effect.getEffect();
        if (!familiar() && (holder.is(MobEffects.WITHER) || holder.is(MobEffects.POISON)
            || holder.is(MobEffects.LEVITATION)
            || holder.equals(TensuraMobEffects.getReference(TensuraMobEffects.FEAR)))) return false;
        // Familiars reach this line with no exemptions.
        return super.canBeAffected(effect);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, @NotNull DamageSource source) {
        // Falls never hurt it, matching the FALL immunity above, so pounce landings cost nothing.
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    // --- AI ---

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (!(level() instanceof ServerLevel level)) return;
        // A familiar restored from save is removed before anything else runs.
        if (orphaned) { discard(); return; }
        // Queued hits resolve first, even during transformation or with no target.
        tickImpacts(level);
        tickCooldowns();
        if (familiar()) {
            tickFamiliar();
        } else {
            // Progress is health over max health, clamped to 0..1.
            bossEvent.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0.0f, 1.0f));
        }

        if (acting()) {
            // Passes whole ticks since the action began; with no target the aiming actions still
            // run, with face doing nothing and orb shots falling back to a point ahead.
            perform(level, action(), (int) actionAge(0.0f), getTarget());
            return;
        }
        // Familiars have no phase changes or taunts; they pick attacks only through CombatGoal.
        if (familiar()) return;

        CathPalugConfig cfg = CathPalugConfig.get();
        float health = getHealth() / getMaxHealth();
        // Checked only while idle, so a phase change waits for the current action to finish. &&
        // binds tighter than ||, so this reads: phase 1 at or below the second threshold, or phase
        // 2 at or below the third.
        if (phase() == 1 && health <= cfg.phaseTwoHealth
            || phase() == 2 && health <= cfg.phaseThreeHealth) {
            begin(TRANSFORM);
            return;
        }
        // The counter advances only with a target and fires no more often than every 100 ticks,
        // whatever the config says.
        if (getTarget() != null && ++tauntTimer >= Math.max(100, cfg.tauntInterval)) {
            tauntTimer = 0;
            say("trnightmare.cath_palug.taunt." + (1 + getRandom().nextInt(TAUNTS)));
        }
    }

    /** Keeps the familiar with its owner and fighting the owner's enemies; gone without an owner. */
    private void tickFamiliar() {
        LivingEntity owner = getOwner();
        // The familiar is discarded if its owner is missing, dead, in another level, or beyond 96
        // blocks.
        if (owner == null || !owner.isAlive() || owner.level() != level()
            || owner.distanceToSqr(this) > 96.0 * 96.0) {
            discard();
            return;
        }
        // Drop stale targets, then take whatever hurt the owner or what the owner hit recently.
        LivingEntity target = getTarget();
        // A target is also dropped once it is more than 32 blocks from the owner, keeping the
        // familiar near its owner's fight.
        if (target != null && (!target.isAlive() || !hostileTo(target)
            || target.distanceToSqr(owner) > 32.0 * 32.0)) {
            setTarget(null);
            target = null;
        }
        if (target == null) {
            // Prefers whatever last hurt the owner; failing that, whatever the owner last hurt,
            // but only if the owner hit it within the last 200 ticks.
            LivingEntity threat = owner.getLastHurtByMob();
            if (threat == null || !hostileTo(threat)) {
                threat = owner.getLastHurtMob();
                if (threat != null && owner.tickCount - owner.getLastHurtMobTimestamp() > 200) {
                    threat = null;
                }
            }
            if (threat != null && threat.isAlive() && hostileTo(threat)
                && threat.distanceToSqr(owner) <= 32.0 * 32.0) {
                setTarget(threat);
            }
        }
        // Too far behind: teleport to just behind the owner.
        if (owner.distanceToSqr(this) > 24.0 * 24.0 && !acting()) {
            // Lands 1.5 blocks behind the owner's horizontal facing at the owner's height; it
            // waits while an action runs so the move is not cut off.
            Vec3 at = owner.position().subtract(owner.getLookAngle().multiply(1.0, 0.0, 1.0).scale(1.5));
            teleportTo(at.x, owner.getY(), at.z);
            getNavigation().stop();
        }
    }

    private void tickCooldowns() {
        // Swipe recovers even during actions; every other ability counts down only while idle, so
        // a pounce cooldown of 60 takes 60 idle ticks however long the actions in between are.
        if (swipeCooldown > 0) swipeCooldown--;
        if (acting()) return;
        if (pounceCooldown > 0) pounceCooldown--;
        if (tailCooldown > 0) tailCooldown--;
        if (orbCooldown > 0) orbCooldown--;
        if (devourCooldown > 0) devourCooldown--;
        if (riftCooldown > 0) riftCooldown--;
        if (starfallCooldown > 0) starfallCooldown--;
        if (novaCooldown > 0) novaCooldown--;
    }

    /**
     * Picks an ability that is off cooldown and fits the distance to the target, partly at
     * random. Returns whether one was started.
     */
    private boolean think(ServerLevel level, LivingEntity target, double gap, boolean sees) {
        CathPalugConfig cfg = CathPalugConfig.get();
        RandomSource random = getRandom();
        // Familiars are treated as phase one whatever PHASE holds, so only swipe, pounce and orbs
        // are open to them.
        int phase = familiar() ? 1 : phase();
        float s = size();

        // Phase three abilities.
        if (phase >= 3) {
            // Each random roll is a per-tick chance while the ability is ready, e.g. 1 in 6 for
            // Nova, about 6 idle ticks on average; every cooldown here is at least as long as its
            // action.
            if (novaCooldown <= 0 && gap < cfg.novaRadius * 0.8 && random.nextInt(6) == 0) {
                novaCooldown = Math.max(NOVA_TICKS, cfg.novaCooldown);
                begin(NOVA);
                sound(SoundEvents.ENDER_DRAGON_GROWL, 5.0f, 0.6f);
                say("trnightmare.cath_palug.nova");
                return true;
            }
            if (starfallCooldown <= 0 && random.nextInt(6) == 0) {
                starfallCooldown = Math.max(STARFALL_TICKS, cfg.starfallCooldown);
                planStarfall(cfg, target);
                begin(STARFALL);
                sound(SoundEvents.CAT_PURREOW, 4.0f, 0.5f);
                say("trnightmare.cath_palug.starfall");
                return true;
            }
        }
        // Swipe has no random roll: it fires whenever it is ready and the target is within 2.6 ×
        // size edge to edge, e.g. 4.55 blocks in phase three.
        if (gap < 2.6 * s && swipeCooldown <= 0) {
            swipeCooldown = Math.max(SWIPE_TICKS, cfg.swipeCooldown);
            begin(SWIPE);
            sound(SoundEvents.CAT_HISS, 2.5f, 0.8f);
            return true;
        }
        if (phase >= 2) {
            // Devour needs line of sight and a target inside 80% of its pull range; the mark
            // records the target's centre.
            if (sees && gap < cfg.devourRange * 0.8 && devourCooldown <= 0 && random.nextInt(6) == 0) {
                devourCooldown = Math.max(DEVOUR_TICKS, cfg.devourCooldown);
                setMark(target.getBoundingBox().getCenter());
                begin(DEVOUR);
                sound(SoundEvents.CAT_HISS, 4.0f, 0.4f);
                say("trnightmare.cath_palug.devour");
                return true;
            }
            if (riftCooldown <= 0 && random.nextInt(7) == 0) {
                riftCooldown = Math.max(RIFT_TICKS, cfg.riftCooldown);
                // Rift marks are cleared now and chosen at tick 10 of the action from whoever is
                // near then.
                setMarks(List.of());
                begin(RIFT);
                sound(SoundEvents.EVOKER_PREPARE_ATTACK, 3.0f, 0.7f);
                return true;
            }
        }
        // Tail is for the boss only, and its range scales with size.
        if (!familiar() && gap < cfg.tailRadius * s * 0.8 && tailCooldown <= 0 && random.nextInt(5) == 0) {
            tailCooldown = Math.max(TAIL_TICKS, cfg.tailCooldown);
            begin(TAIL);
            sound(SoundEvents.CAT_HISS, 3.0f, 0.6f);
            return true;
        }
        // Pounce needs a gap above 5 blocks, or 5 × size for the smaller familiar (2.1 blocks),
        // and below 22.
        if (gap > 5.0 * Math.min(1.0, s) && gap < 22.0 && pounceCooldown <= 0 && random.nextInt(5) == 0) {
            pounceCooldown = Math.max(POUNCE_TICKS, cfg.pounceCooldown);
            setMark(target.position());
            begin(POUNCE);
            sound(SoundEvents.CAT_PURREOW, 2.5f, 0.7f);
            return true;
        }
        // Orbs need sight and a gap between 3 and 32 blocks.
        if (sees && gap > 3.0 && gap < 32.0 && orbCooldown <= 0 && random.nextInt(5) == 0) {
            orbCooldown = Math.max(ORBS_TICKS, cfg.orbCooldown);
            setMark(target.getBoundingBox().getCenter());
            begin(ORBS);
            sound(SoundEvents.CAT_AMBIENT, 2.5f, 0.6f);
            return true;
        }
        return false;
    }

    // --- abilities: the payloads ---

    private void planStarfall(CathPalugConfig cfg, LivingEntity target) {
        RandomSource random = getRandom();
        int count = Mth.clamp(cfg.starCount, 1, MAX_STARS);
        // One star right on each nearby foe, the rest scattered around them.
        List<LivingEntity> victims = around(position(), 36.0);
        List<Vec3> points = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Stars cycle through the victims by index; the first pass lands exactly on each
            // victim and later stars scatter 2 to 9 blocks around them. With 3 victims and 8
            // stars, stars 0 to 2 are direct and 3 to 7 scatter around victims 0, 1, 2, 0, 1; with
            // no victims every star scatters around the target.
            LivingEntity aim = victims.isEmpty() ? target : victims.get(i % victims.size());
            double spread = i < victims.size() ? 0.0 : 2.0 + random.nextDouble() * 7.0;
            double a = random.nextDouble() * Mth.TWO_PI;
            double x = aim.getX() + Math.cos(a) * spread;
            double z = aim.getZ() + Math.sin(a) * spread;
            // Each point drops to the floor below a spot 2 blocks above the victim's feet, so
            // stars land on the ground even if the victim is in the air.
            points.add(new Vec3(x, floorBelow(x, aim.getY() + 2.0, z), z));
        }
        setMarks(points);
    }

    private void perform(ServerLevel level, int action, int t, @Nullable LivingEntity target) {
        CathPalugConfig cfg = CathPalugConfig.get();
        // Dispatches by action id; each branch ends itself at its own tick limit by calling end.
        switch (action) {
            case EMERGE -> {
                // Purrs while growing, turned toward the nearest player.
                Player nearest = level.getNearestPlayer(this, 48.0);
                if (nearest != null) face(nearest, 5.0f);
                // Purrs at ticks 0, 10, 20, 30 and 40, with pitch falling 0.01 per tick.
                if (t % 10 == 0 && t < EMERGE_GROW) {
                    sound(SoundEvents.CAT_PURR, 3.0f, 1.2f - t * 0.01f);
                }
                if (t == 12) say("trnightmare.cath_palug.spawn.1");
                if (t == 52) {
                    sound(SoundEvents.ENDER_DRAGON_GROWL, 3.0f, 1.1f);
                    say("trnightmare.cath_palug.spawn.2");
                }
                if (t >= EMERGE_TICKS) end();
            }
            case TRANSFORM -> {
                // Horizontal motion is damped each tick while vertical motion is left alone, so
                // the cat still falls.
                setDeltaMovement(getDeltaMovement().multiply(0.4, 1.0, 0.4));
                if (t == 0) sound(SoundEvents.CAT_HISS, 4.0f, 0.4f);
                if (t == TRANSFORM_AT) {
                    // The phase changes here at tick 30, not at the start; visualSize and the
                    // hitbox follow the synced change.
                    int next = Math.min(3, phase() + 1);
                    entityData.set(PHASE, next);
                    sound(SoundEvents.ENDER_DRAGON_GROWL, 4.0f, 0.7f);
                    say("trnightmare.cath_palug.phase" + next + ".1");
                    say("trnightmare.cath_palug.phase" + next + ".2");
                    // A blast around him as the new phase takes hold.
                    for (LivingEntity victim : around(position(), 10.0)) {
                        // The blast deals 60% of orb damage and knocks victims away.
                        strike(victim, tensura(level, io.github.manasmods.tensura.damage.TensuraDamageTypes.SPACE_ELEMENTAL), (float) (cfg.orbDamage * 0.6));
                        push(victim, position(), 1.6, 0.5);
                    }
                }
                if (t >= TRANSFORM_TICKS) end();
            }
            case SWIPE -> {
                face(target, 25.0f);
                if (t == SWIPE_HIT) swipe(level, cfg);
                if (t >= SWIPE_TICKS) end();
            }
            case POUNCE -> pounce(level, cfg, t, target);
            case TAIL -> {
                if (t == TAIL_HIT) tail(level, cfg);
                if (t >= TAIL_TICKS) end();
            }
            case ORBS -> {
                face(target, 12.0f);
                int shot = t - ORB_FIRST;
                if (shot >= 0 && shot % ORB_GAP == 0 && shot / ORB_GAP < ORB_COUNT) {
                    // Without a living target the orb aims 10 blocks ahead and stores no entity
                    // id, so it cannot follow anyone.
                    Vec3 aim = target != null && target.isAlive() ? target.getBoundingBox().getCenter()
                        : position().add(forward().scale(10.0));
                    setMark(aim);
                    // The impact keeps the target id so tickImpacts can follow the target if it
                    // stays within 6 blocks of the aimed point.
                    impacts.add(new Impact(aim, level.getGameTime() + ORB_FLIGHT, target == null ? -1 : target.getId(), ORBS));
                    sound(SoundEvents.SHULKER_SHOOT, 2.5f, 0.7f);
                }
                if (t >= ORBS_TICKS) end();
            }
            case DEVOUR -> devour(level, cfg, t, target);
            case RIFT -> {
                if (t == RIFT_MARK) {
                    List<Vec3> points = new ArrayList<>();
                    // Marks up to 8 hostiles within 32 blocks at their feet, snapped to the floor
                    // from half a block above.
                    for (LivingEntity victim : around(position(), 32.0)) {
                        if (points.size() >= 8) break;
                        points.add(new Vec3(victim.getX(),
                            floorBelow(victim.getX(), victim.getY() + 0.5, victim.getZ()), victim.getZ()));
                    }
                    // Falls back to the target's exact position when no hostile was in range.
                    if (points.isEmpty() && target != null) points.add(target.position());
                    setMarks(points);
                    sound(SoundEvents.ILLUSIONER_PREPARE_MIRROR, 3.0f, 0.6f);
                }
                if (t == RIFT_ERUPT) rift(level, cfg);
                if (t >= RIFT_TICKS) end();
            }
            case STARFALL -> {
                setDeltaMovement(getDeltaMovement().multiply(0.5, 1.0, 0.5));
                for (int i = 0; i < marks.length; i++) {
                    // Star i is released only on its exact tick, so this relies on perform running
                    // every tick of the action.
                    if (t == STAR_FIRST + i * STAR_GAP) {
                        impacts.add(new Impact(marks[i], level.getGameTime() + STAR_FALL, -1, STARFALL));
                        sound(SoundEvents.FIREWORK_ROCKET_LAUNCH, 3.0f, 0.6f);
                    }
                }
                if (t >= STARFALL_TICKS) end();
            }
            case NOVA -> {
                setDeltaMovement(getDeltaMovement().multiply(0.3, 1.0, 0.3));
                // Charge sounds at ticks 14, 28, 42 and 56 rise in pitch before the blast at 58.
                if (t > 0 && t < NOVA_BLAST && t % 14 == 0) {
                    sound(SoundEvents.BEACON_POWER_SELECT, 5.0f, 0.5f + t * 0.008f);
                }
                if (t == NOVA_BLAST) nova(level, cfg);
                if (t >= NOVA_TICKS) end();
            }
            // An unknown id ends at once, so it cannot hold the AI in an action.
            default -> end();
        }
    }

    /** Knocks a victim horizontally away from {@code from} and lifts it. */
    private static void push(LivingEntity victim, Vec3 from, double strength, double lift) {
        Vec3 away = victim.position().subtract(from);
        // The push is horizontal only; a victim at the same spot gets only the lift.
        Vec3 dir = away.lengthSqr() < 1.0e-4 ? Vec3.ZERO : new Vec3(away.x, 0.0, away.z).normalize();
        victim.setDeltaMovement(victim.getDeltaMovement().add(dir.scale(strength)).add(0.0, lift, 0.0));
        // hurtMarked makes the server send the new velocity to the client, which players need in
        // order to be knocked back.
        victim.hurtMarked = true;
    }

    private void swipe(ServerLevel level, CathPalugConfig cfg) {
        Vec3 fwd = forward();
        // Reach is half the body width plus 2.8 × size; the search adds one more block.
        double reach = getBbWidth() * 0.5 + 2.8 * size();
        boolean hit = false;
        for (LivingEntity target : around(position(), reach + 1.0)) {
            // Skips anything behind; the front and the flanks are hit.
            Vec3 flat = new Vec3(target.getX() - getX(), 0.0, target.getZ() - getZ());
            // Skips targets whose direction has a dot product with facing below -0.1, i.e. more
            // than about 96 degrees off facing.
            if (flat.lengthSqr() > 1.0e-4 && flat.normalize().dot(fwd) < -0.1) continue;
            strike(target, damageSources().mobAttack(this), meleeDamage(cfg.swipeDamage));
            target.setDeltaMovement(target.getDeltaMovement().add(fwd.scale(1.1)).add(0.0, 0.3, 0.0));
            target.hurtMarked = true;
            hit = true;
        }
        sound(hit ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_SWEEP, 2.5f, 0.6f);
    }

    private void pounce(ServerLevel level, CathPalugConfig cfg, int t, @Nullable LivingEntity target) {
        if (t < POUNCE_LEAP) {
            // Wind-up: keep marking where the victim stands.
            face(target, 20.0f);
            // During the wind-up the mark tracks the target each tick, so the leap aims where it
            // stood at tick 10.
            if (target != null && target.isAlive()) setMark(target.position());
            setDeltaMovement(getDeltaMovement().multiply(0.3, 1.0, 0.3));
            return;
        }
        if (t == POUNCE_LEAP) {
            Vec3 to = mark().subtract(position());
            double flat = Math.sqrt(to.x * to.x + to.z * to.z);
            // Aims 40% of the body width short of the mark. Speed is the distance over 8 ticks,
            // capped at 2.6, so a reach of 16 gives 2.0 per tick; vertical speed is 0.62 plus the
            // height difference over 14, clamped to -0.2..0.5.
            double reach = Math.max(0.0, flat - getBbWidth() * 0.4);
            Vec3 dir = flat < 1.0e-3 ? forward() : new Vec3(to.x / flat, 0.0, to.z / flat);
            double speed = Math.min(2.6, reach / (POUNCE_FLIGHT - 6.0));
            setDeltaMovement(dir.x * speed, 0.62 + Mth.clamp(to.y / 14.0, -0.2, 0.5), dir.z * speed);
            hasImpulse = true;
            sound(SoundEvents.CAT_HISS, 3.0f, 0.9f);
            return;
        }
        // Landing counts only after 3 ticks of flight, so being on the ground at the leap tick
        // does not end it; by tick 30 the hit happens anyway.
        boolean down = t > POUNCE_LEAP + 3 && onGround();
        if (!landed && (down || t >= 30)) {
            landed = true;
            // The radius scales with size but not below half, so the familiar's 0.42 becomes 0.5.
            double radius = cfg.pounceRadius * Math.max(0.5, size());
            for (LivingEntity victim : around(position(), radius)) {
                strike(victim, damageSources().mobAttack(this), meleeDamage(cfg.pounceDamage));
                push(victim, position(), 0.9, 0.6);
            }
            sound(SoundEvents.GENERIC_EXPLODE.value(), familiar() ? 0.8f : 2.5f, 0.8f);
            // Only the boss leaves a burst.
            if (!familiar()) ChaosSpellEntity.burst(level, this, position().add(0.0, 0.2, 0.0), (float) radius);
            setDeltaMovement(getDeltaMovement().multiply(0.2, 1.0, 0.2));
        }
        if (t >= POUNCE_TICKS) end();
    }

    private void tail(ServerLevel level, CathPalugConfig cfg) {
        // Hits all around with no facing check and pushes harder than the swipe.
        double radius = cfg.tailRadius * size();
        boolean hit = false;
        for (LivingEntity victim : around(position(), radius)) {
            strike(victim, damageSources().mobAttack(this), meleeDamage(cfg.tailDamage));
            push(victim, position(), 1.6, 0.45);
            hit = true;
        }
        sound(hit ? SoundEvents.PLAYER_ATTACK_KNOCKBACK : SoundEvents.PLAYER_ATTACK_SWEEP, 3.0f, 0.5f);
    }

    private void tickImpacts(ServerLevel level) {
        if (impacts.isEmpty()) return;
        long now = level.getGameTime();
        CathPalugConfig cfg = CathPalugConfig.get();
        Iterator<Impact> it = impacts.iterator();
        while (it.hasNext()) {
            Impact impact = it.next();
            // The explicit iterator allows resolved entries to be removed in place, so each impact
            // fires once.
            if (now < impact.when()) continue;
            it.remove();
            Entity aimed = impact.target() >= 0 ? level.getEntity(impact.target()) : null;
            // An aimed impact follows its entity if that entity is still alive within 6 blocks of
            // the recorded point (36 is 6 squared); otherwise it lands on the point.
            Vec3 at = aimed instanceof LivingEntity living && living.isAlive()
                && living.distanceToSqr(impact.at()) < 36.0
                ? living.getBoundingBox().getCenter() : impact.at();
            if (impact.kind() == STARFALL) {
                DamageSource source = tensura(level, io.github.manasmods.tensura.damage.TensuraDamageTypes.SPACE_ELEMENTAL);
                // Stars strike from 0.8 above the point, with the orb radius plus half a block,
                // and knock victims outward.
                for (LivingEntity victim : around(at.add(0.0, 0.8, 0.0), cfg.orbRadius + 0.5)) {
                    strike(victim, source, (float) cfg.starDamage);
                    push(victim, at, 0.6, 0.5);
                }
                level.playSound(null, at.x, at.y, at.z, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST,
                    SoundSource.HOSTILE, 2.0f, 0.6f);
            } else {
                DamageSource source = tensura(level, io.github.manasmods.tensura.damage.TensuraDamageTypes.SPACE_ELEMENTAL);
                // Familiar orbs use their own damage value and 60% of the radius.
                float damage = (float) (familiar() ? cfg.familiarOrbDamage : cfg.orbDamage);
                for (LivingEntity victim : around(at, cfg.orbRadius * (familiar() ? 0.6 : 1.0))) {
                    strike(victim, source, damage);
                }
                level.playSound(null, at.x, at.y, at.z, SoundEvents.FIREWORK_ROCKET_BLAST,
                    familiar() ? SoundSource.NEUTRAL : SoundSource.HOSTILE, 1.6f, 0.7f);
            }
        }
    }

    private void devour(ServerLevel level, CathPalugConfig cfg, int t, @Nullable LivingEntity target) {
        setDeltaMovement(getDeltaMovement().multiply(0.3, 1.0, 0.3));
        face(target, 4.0f);
        Vec3 mouth = mouth();
        if (t >= DEVOUR_OPEN && t < DEVOUR_BITE) {
            Vec3 fwd = forward();
            boolean pulse = (t - DEVOUR_OPEN) % DEVOUR_PULSE == 0;
            DamageSource source = tensura(level, io.github.manasmods.tensura.damage.TensuraDamageTypes.DEVOURED);
            for (LivingEntity victim : around(mouth, cfg.devourRange)) {
                Vec3 to = victim.getBoundingBox().getCenter().subtract(mouth);
                double dist = to.length();
                // Only victims in a cone in front of the mouth are drawn, those with a dot product
                // of at least 0.25, about 75 degrees off facing; one at the mouth point itself is
                // always included.
                if (dist > 1.0e-3 && to.scale(1.0 / dist).dot(fwd) < 0.25) continue;
                Vec3 pull = dist < 1.0e-3 ? Vec3.ZERO
                    : to.scale(-1.0 / dist).scale(0.12 + 0.18 * (1.0 - dist / cfg.devourRange));
                victim.setDeltaMovement(victim.getDeltaMovement().scale(0.7).add(pull));
                victim.hurtMarked = true;
                // Resetting fall distance keeps the lift from turning into fall damage.
                victim.fallDistance = 0.0f;
                if (pulse) {
                    strike(victim, source, (float) cfg.devourDamage);
                    // Each pulse heals the cat by the configured percent of max health once per
                    // victim hit, so several victims multiply the healing.
                    heal((float) (getMaxHealth() * cfg.devourHealPercent / 100.0));
                    TensuraStorages.getExistenceFrom(victim).markDirty();
                }
            }
            if (pulse) sound(SoundEvents.ENDERMAN_TELEPORT, 2.0f, 0.4f);
        }
        if (t == DEVOUR_BITE) {
            DamageSource source = tensura(level, io.github.manasmods.tensura.damage.TensuraDamageTypes.DEVOURED);
            // The final bite uses a fixed radius of 3 × size around the mouth with no cone check.
            for (LivingEntity victim : around(mouth, 3.0 * size())) {
                strike(victim, source, (float) cfg.devourBiteDamage);
                push(victim, position(), 1.4, 0.6);
            }
            sound(SoundEvents.EVOKER_FANGS_ATTACK, 4.0f, 0.5f);
            sound(SoundEvents.CAT_HISS, 4.0f, 0.5f);
        }
        if (t >= DEVOUR_TICKS) end();
    }

    private void rift(ServerLevel level, CathPalugConfig cfg) {
        DamageSource source = tensura(level, io.github.manasmods.tensura.damage.TensuraDamageTypes.DISINTEGRATION);
        Holder<MobEffect> interference = TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE);
        // Each marked point erupts once; a victim near two points is hit twice.
        for (Vec3 at : marks) {
            for (LivingEntity victim : around(at.add(0.0, 1.5, 0.0), cfg.riftRadius + 0.5)) {
                // Victims more than 6 blocks above or below the mark are skipped.
                if (Math.abs(victim.getY() - at.y) > 6.0) continue;
                strike(victim, source, (float) cfg.riftDamage);
                stripBlessings(victim);
                // Magic interference lasts 120 ticks at the first level and names this cat as its
                // source.
                victim.addEffect(new MobEffectInstance(interference, 120, 0, false, true, true), this);
                victim.setDeltaMovement(victim.getDeltaMovement().add(0.0, 1.0, 0.0));
                victim.hurtMarked = true;
            }
            level.playSound(null, at.x, at.y, at.z, SoundEvents.ILLUSIONER_CAST_SPELL,
                SoundSource.HOSTILE, 2.5f, 0.5f);
        }
    }

    /** Removes every beneficial effect from the victim. */
    public static void stripBlessings(LivingEntity victim) {
        // Effects are collected first so the active effect map is not changed while it is being
        // iterated.
        List<Holder<MobEffect>> remove = new ArrayList<>();
        for (MobEffectInstance effect : victim.getActiveEffects()) {
            if (effect.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL) {
                remove.add(effect.getEffect());
            }
        }
        remove.forEach(victim::removeEffect);
    }

    private void nova(ServerLevel level, CathPalugConfig cfg) {
        DamageSource source = tensura(level, io.github.manasmods.tensura.damage.TensuraDamageTypes.SOUL_SCATTER);
        for (LivingEntity victim : around(position(), cfg.novaRadius)) {
            double dist = victim.distanceTo(this);
            // Damage falls linearly to 60% at the radius: with a radius of 20, a victim 10 blocks
            // away takes 80%.
            strike(victim, source, (float) (cfg.novaDamage * (1.0 - 0.4 * dist / cfg.novaRadius)));
            stripBlessings(victim);
            // Blinds each victim for 40 ticks after stripping its beneficial effects.
            victim.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0, false, true, true), this);
            push(victim, position(), 1.8, 0.7);
        }
        sound(SoundEvents.GENERIC_EXPLODE.value(), 6.0f, 0.5f);
        sound(SoundEvents.BEACON_DEACTIVATE, 6.0f, 0.5f);
    }

    @Override
    public boolean killedEntity(@NotNull ServerLevel level, @NotNull LivingEntity victim) {
        // Only player kills trigger the line; say keeps familiars silent.
        if (victim instanceof Player) say("trnightmare.cath_palug.kill");
        return super.killedEntity(level, victim);
    }

    // --- death ---

    @Nullable
    private static ServerPlayer slayer(DamageSource source) {
        Entity killer = source.getEntity();
        // Credits a player directly, or the player owner of an owned killer.
        if (killer instanceof ServerPlayer player) return player;
        if (killer instanceof OwnableEntity ownable && ownable.getOwner() instanceof ServerPlayer owner) return owner;
        return null;
    }

    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        // Creates the sub-tag on first use so later reads and writes go to the same compound.
        if (!data.contains("PlayerPersisted")) data.put("PlayerPersisted", new CompoundTag());
        return data.getCompound("PlayerPersisted");
    }

    public static boolean slain(Player player) {
        return persisted(player).getBoolean(TAG_SLAIN);
    }

    @Override
    public void die(@NotNull DamageSource source) {
        // The client just runs the normal death.
        if (level().isClientSide()) { super.die(source); return; }
        if (familiar()) {
            // Familiars drop no EP and report their fall to the owner's skill before the normal
            // death.
            TensuraStorages.getExistenceFrom(this).setSkippingEPDrop(true);
            LivingEntity owner = getOwner();
            if (owner != null) ChaosSkill.familiarFell(owner);
            super.die(source);
            return;
        }

        CathPalugConfig cfg = CathPalugConfig.get();
        // Below the final phase a killing blow only drops health just under the next phase
        // threshold, so the transformation follows instead of death.
        boolean forced = source.is(DamageTypes.FELL_OUT_OF_WORLD) || source.is(DamageTypes.GENERIC_KILL);
        if (!forced && phase() < 3) {
            // Setting health above zero and returning without super.die keeps the entity alive;
            // with an 18000 max and a 0.5 threshold the boss is left at 8820, and the next idle AI
            // step begins TRANSFORM.
            setHealth((float) (getMaxHealth() * (phase() == 1 ? cfg.phaseTwoHealth : cfg.phaseThreeHealth) * 0.98));
            return;
        }

        ServerPlayer slayer = slayer(source);
        boolean repeat = slayer != null && slain(slayer);
        // Set before super.die, so the drop logic already sees the skip on a repeat kill.
        if (repeat) TensuraStorages.getExistenceFrom(this).setSkippingEPDrop(true);
        super.die(source);
        impacts.clear();
        bossEvent.removeAllPlayers();
        if (slayer != null) {
            // Written on every credited kill, so only a player's first kill can grant the chaos
            // choice.
            persisted(slayer).putBoolean(TAG_SLAIN, true);
            if (repeat) {
                // A repeat kill grants nothing.
                slayer.displayClientMessage(Component.translatable("trnightmare.cath_palug.no_ep")
                    .withStyle(ChatFormatting.GRAY), false);
            } else if (cfg.grantsChaos) {
                ChaosSkill.choose(slayer);
            }
        }
        say("trnightmare.cath_palug.death.1");
        sound(SoundEvents.CAT_DEATH, 4.0f, 0.5f);
    }

    @Override
    protected void tickDeath() {
        // The familiar dies like an ordinary mob; the boss has its own longer death.
        if (familiar()) { super.tickDeath(); return; }
        // deathTime advances on both sides so the client can animate; only the server speaks,
        // purrs and removes the entity.
        deathTime++;
        // Holds still horizontally, only falling.
        setDeltaMovement(0.0, Math.min(0.0, getDeltaMovement().y), 0.0);
        if (level().isClientSide()) return;
        if (deathTime == 34) say("trnightmare.cath_palug.death.2");
        // Purrs every 16 ticks with pitch rising by 0.006 per tick.
        if (deathTime % 16 == 0) sound(SoundEvents.CAT_PURR, 3.0f, 0.5f + deathTime * 0.006f);
        if (deathTime >= DEATH_TICKS && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void remove(@NotNull RemovalReason reason) {
        super.remove(reason);
        // Clears the bar for any removal reason, including familiar discards and dismissal.
        bossEvent.removeAllPlayers();
    }

    // --- sound ---

    @Override
    protected SoundEvent getAmbientSound() {
        // Familiars purr while idle; the boss uses the ordinary cat sound, deepened by its voice
        // pitch.
        return familiar() ? SoundEvents.CAT_PURR : SoundEvents.CAT_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(@NotNull DamageSource source) {
        return SoundEvents.CAT_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.CAT_DEATH;
    }

    @Override
    protected float getSoundVolume() {
        // Louder for the boss so it carries further.
        return familiar() ? 1.0f : 2.5f;
    }

    /** The boss's voice is deeper the larger it is. */
    public float getVoicePitch() {
        // Boss pitch is 0.55 / (0.6 + 0.4 × size) plus up to 0.08 at random: about 0.55 in phase
        // one and 0.42 in phase three.
        return (familiar() ? 1.0f : 0.55f / (0.6f + 0.4f * size())) + getRandom().nextFloat() * 0.08f;
    }

    // --- persistence ---

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only phase and familiar status are stored; actions, cooldowns, marks, impacts and the
        // owner are not.
        tag.putInt("Phase", phase());
        tag.putBoolean("Familiar", familiar());
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Phase is clamped on load, and any running action is dropped, so a reloaded boss starts
        // idle and out of emergence invulnerability.
        entityData.set(PHASE, Mth.clamp(tag.getInt("Phase"), 1, 3));
        entityData.set(ACTION, 0);
        // Familiars are flagged for removal, since the owner link is not saved.
        if (tag.getBoolean("Familiar")) orphaned = true;
        // Restores the bar title for custom-named bosses.
        if (hasCustomName()) bossEvent.setName(getDisplayName());
    }

    // --- movement ---

    private void moveTick() {
        LivingEntity target = getTarget();
        // While acting, pathing stays stopped so actions control their own motion.
        if (acting()) {
            getNavigation().stop();
            return;
        }
        if (target != null && target.isAlive()) {
            double gap = gapTo(target);
            // Approaches until within 1.6 × size edge to edge, then stops and turns in place;
            // familiars path faster.
            if (gap > 1.6 * size()) {
                getNavigation().moveTo(target, familiar() ? 1.3 : 1.0);
            } else {
                getNavigation().stop();
                face(target, 18.0f);
            }
        } else if (familiar()) {
            LivingEntity owner = getOwner();
            // Without a target, a familiar follows its owner once it is more than 5 blocks away
            // (25 is 5 squared).
            if (owner != null && owner.distanceToSqr(this) > 25.0) {
                getNavigation().moveTo(owner, 1.2);
            } else {
                getNavigation().stop();
            }
        }
    }

    /**
     * Goal that stays active and, each tick, drives movement and then attack choice for this cat.
     */
    private static final class CombatGoal extends Goal {
        private final CathPalugEntity cath;

        CombatGoal(CathPalugEntity cath) {
            this.cath = cath;
            // The goal always runs and holds movement, so all steering goes through moveTick and
            // think. Looking stays free for the look-at-player goal while there is no target.
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override public boolean canUse() { return true; }
        @Override public boolean canContinueToUse() { return true; }
        /**
         * Runs every game tick so steering and attack checks do not fall to the goal selector's
         * reduced rate.
         */
        @Override public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void tick() {
            cath.moveTick();
            // No new attack is chosen while one runs; perform in customServerAiStep drives it
            // instead.
            if (cath.acting()) return;
            if (!(cath.level() instanceof ServerLevel level)) return;
            LivingEntity target = cath.getTarget();
            if (target == null || !target.isAlive()) return;
            cath.getLookControl().setLookAt(target, 30.0f, 30.0f);
            // Line of sight gates Devour and Orbs in think.
            cath.think(level, target, cath.gapTo(target), cath.getSensing().hasLineOfSight(target));
        }
    }
}
