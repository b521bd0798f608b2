/*
 * Base behaviour for owned construct mobs that run on a charge store, obey commands and can be
 * steered directly by their owner. State the client renders (charge, tier, mode, dormancy,
 * overcharge, stall, split) lives in synced entity data; server-only state such as home, guard
 * point, command target, shard list and puppet input lives in plain fields. The server tick counts
 * down assembly, overcharge and stall timers, and every 20 ticks `second` drains charge, keeps
 * roster and work assignment in step and moves between modes. Command methods and entity events
 * tell the client when to play effects. Stats are applied in `assemble`, or on the first server
 * tick after loading from save.
 */
package com.github.ixrotro.trnightmare.feature.golemancy;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;
import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossSkillBootstrap;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobAssignmentHelper;
import com.github.ixrotro.trnightmare.util.SummonExistenceHelper;

import dev.shadowako.nightmareutils.api.otherworlder.OtherworlderProfile;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.entity.template.subclass.INameEvolution;
import io.github.manasmods.tensura.network.c2s.RequestNamingMenuPacket;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractConstructEntity extends PathfinderMob implements INameEvolution {

    /**
     * No experience reward, and marked persistent. Attribute bases are not set here; `assemble`,
     * or the first server tick after a load, applies the scaled stats.
     */
    protected AbstractConstructEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    /**
     * Default attribute set for constructs. `applyStats` overwrites the base values of max health,
     * attack damage and armor, so only the other attributes keep these numbers once a construct is
     * live.
     */
    public static AttributeSupplier.Builder createConstructAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 100.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.ATTACK_DAMAGE, 10.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.ARMOR_TOUGHNESS, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8)
                .add(Attributes.ATTACK_KNOCKBACK, 0.5)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    /**
     * Skill id that `awaken` always appends to the subclass's `awakenedSkills` list.
     */
    public static final String SENTIENT_SKILL = "nightmareutils:sentient";
    /**
     * Ticks the construct stays immobile after `assemble`; `endSplit` uses half of this (20
     * ticks).
     */
    public static final int ASSEMBLE_TICKS = 40;

    /**
     * Entity event bytes. The server broadcasts them, and `handleEntityEvent` turns them into
     * client-side timers that drive the visual effects. `EVENT_ATTACK` is consumed here and never
     * reaches the superclass handler.
     */
    public static final byte EVENT_ATTACK = 4;
    public static final byte EVENT_PULSE = 70;
    public static final byte EVENT_WAKE = 71;
    public static final byte EVENT_COMMAND = 72;
    public static final byte EVENT_OVERCHARGE = 76;
    public static final byte EVENT_REPAIR = 77;
    /**
     * Length, in ticks, of the client attack countdown; `attackProgress` divides by it.
     */
    public static final int ATTACK_TICKS = 10;

    /**
     * Fixed modifier ids, so `applyBoost` can remove and re-add the same overcharge modifier
     * without stacking copies.
     */
    private static final ResourceLocation OVERCHARGE_SPEED =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "golem_overcharge_speed");
    private static final ResourceLocation OVERCHARGE_DAMAGE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "golem_overcharge_damage");

    /**
     * Per-type stat bases; `applyStats` multiplies each by the tier scale.
     */
    protected abstract double baseHealth();

    protected abstract double baseDamage();

    protected abstract double baseArmor();

    /**
     * Per-type factor applied in `drainPerSecond` after the idle, active or combat base rate is
     * chosen.
     */
    protected abstract double typeDrainMultiplier();

    public abstract int bodyRgb();

    /**
     * When a subclass returns true, `canAwaken` is false and the construct cannot be named.
     */
    public boolean isPossessed() {
        return false;
    }

    /**
     * Called from `second` once a second. It is skipped while split, dormant or stalled.
     */
    protected void onSecond(ServerLevel level) {
    }


    /**
     * Called from `mobInteract`, only for the owner, after the crystal check. Any result other
     * than PASS ends the interaction with that result.
     */
    protected InteractionResult interactWithItem(Player player, InteractionHand hand, ItemStack held) {
        return InteractionResult.PASS;
    }


    /**
     * Called after `doHurtTarget` reports a hit on a living target.
     */
    protected void onHitTarget(LivingEntity target) {
    }

    /**
     * Current and maximum charge. `maxCharge()` never reports a maximum below 1.
     */
    private static final EntityDataAccessor<Float> CHARGE =
            SynchedEntityData.defineId(AbstractConstructEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> MAX_CHARGE =
            SynchedEntityData.defineId(AbstractConstructEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Core tier number, read back through `GolemCoreTier.byTier`. Save data is clamped to the
     * valid tier range when loaded.
     */
    private static final EntityDataAccessor<Integer> TIER =
            SynchedEntityData.defineId(AbstractConstructEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.defineId(AbstractConstructEntity.class, EntityDataSerializers.INT);
    /**
     * Mode stored as its enum ordinal for syncing. Save data uses the mode's id string instead.
     */
    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.defineId(AbstractConstructEntity.class, EntityDataSerializers.INT);
    /**
     * Assembly countdown in ticks, decremented each server tick. While it is above zero the
     * construct is immobile and cannot work.
     */
    private static final EntityDataAccessor<Integer> ASSEMBLE =
            SynchedEntityData.defineId(AbstractConstructEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DORMANT =
            SynchedEntityData.defineId(AbstractConstructEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> AWAKENED =
            SynchedEntityData.defineId(AbstractConstructEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced copy of the owner. On the server, `ownerId` prefers the owner held in existence
     * storage, and `second` copies that value back here.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(AbstractConstructEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Overcharge and stall countdowns in ticks, both decremented in `tickOvercharge`.
     */
    private static final EntityDataAccessor<Integer> OVERCHARGE =
            SynchedEntityData.defineId(AbstractConstructEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STALL =
            SynchedEntityData.defineId(AbstractConstructEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> SPLIT =
            SynchedEntityData.defineId(AbstractConstructEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Target position for RETURN mode. It is set by `assemble`, `setHome`, or the current block
     * the first time RETURN finds it null.
     */
    @org.jetbrains.annotations.Nullable
    private net.minecraft.core.BlockPos homePos;

    /**
     * Anchor for `withinGuard`. Null means no range limit.
     */
    @org.jetbrains.annotations.Nullable
    private net.minecraft.core.BlockPos guardPos;

    /**
     * Stored as a UUID and looked up again on each use, so an unloaded or removed target reads as
     * null.
     */
    @org.jetbrains.annotations.Nullable
    private java.util.UUID commandedTarget;
    /**
     * Mode restored by `second` once an ATTACK target is gone.
     */
    private GolemMode resumeMode = GolemMode.FOLLOW;

    /**
     * Whether existence setup has already run; saved with the entity. `statsApplied` is not saved,
     * and loading resets it so stats and transient modifiers are rebuilt.
     */
    private boolean initialized;
    private boolean statsApplied;
    /**
     * Client-only animation state. `clientAttack` counts down; the others hold the `tickCount` at
     * which their event arrived. The -1000 start makes every `since*` value large before any
     * event, so effects begin already finished.
     */
    private int clientAttack;
    private int clientPulse = -1000;
    private int clientCommand = -1000;
    private int clientWake = -1000;
    private int clientOvercharge = -1000;
    private int clientRepair = -1000;

    /**
     * Last job-assignment time seen by `syncWork`; 0 means no job.
     */
    private long workStamp;

    /**
     * Split state that is not saved. After a load the split is ended on the next tick.
     */
    private int splitTicks;
    private float splitPool;
    private final List<UUID> shards = new ArrayList<>();
    @org.jetbrains.annotations.Nullable
    private UUID swarmTarget;

    /**
     * Puppet control state that is not saved. `puppetSilence` counts server ticks since the last
     * `steer` call.
     */
    @org.jetbrains.annotations.Nullable
    private UUID puppeteer;
    private float puppetForward;
    private float puppetStrafe;
    private float puppetYaw;
    private float puppetPitch;
    private boolean puppetJump;

    private int puppetSilence;

    /**
     * Defaults before assembly: tier 1, FOLLOW mode, no owner. Maximum charge starts at 1,
     * matching the lower bound that `maxCharge()` enforces.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(CHARGE, 0.0f);
        builder.define(MAX_CHARGE, 1.0f);
        builder.define(TIER, 1);
        builder.define(VARIANT, 0);
        builder.define(MODE, GolemMode.FOLLOW.ordinal());
        builder.define(ASSEMBLE, 0);
        builder.define(DORMANT, false);
        builder.define(AWAKENED, false);
        builder.define(OWNER, Optional.empty());
        builder.define(OVERCHARGE, 0);
        builder.define(STALL, 0);
        builder.define(SPLIT, false);
    }

    /**
     * When true, `second` adds the construct to its owner's roster if it is missing.
     */
    public boolean usesSlot() {
        return true;
    }

    public boolean canSplit() {
        return true;
    }

    public double repairValue(ItemStack item) {
        return 0.0;
    }

    /**
     * When false, neither the attack goal nor the four target goals below the puppet goal are
     * registered.
     */
    protected boolean fights() {
        return true;
    }

    /**
     * Subclasses may return null to register no attack goal.
     */
    @org.jetbrains.annotations.Nullable
    protected Goal attackGoal() {
        return new MeleeAttackGoal(this, 1.0, true);
    }

    protected void addExtraGoals() {
    }

    /**
     * The puppet goals sit at priorities -1 and 0, ahead of every other goal. One holds the MOVE,
     * LOOK and JUMP flags and the other holds TARGET, so goals that need those flags wait while
     * steering is active. The target goals run in this order: commanded target, defend owner,
     * retaliate, then hostiles inside the guard area.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(-1, new ConstructGoals.PuppetGoal(this,
                EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP)));
        this.targetSelector.addGoal(0, new ConstructGoals.PuppetGoal(this, EnumSet.of(Goal.Flag.TARGET)));
        this.goalSelector.addGoal(0, new FloatGoal(this));
        if (fights()) {
            Goal attack = attackGoal();
            if (attack != null) {
                this.goalSelector.addGoal(1, attack);
            }
        }
        this.goalSelector.addGoal(2, new ConstructGoals.FollowOwnerGoal(this, 1.0));
        this.goalSelector.addGoal(3, new ConstructGoals.HoldPointGoal(this, 1.0));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        addExtraGoals();
        if (fights()) {
            this.targetSelector.addGoal(1, new ConstructGoals.CommandedTargetGoal(this));
            this.targetSelector.addGoal(2, new ConstructGoals.DefendOwnerGoal(this));
            this.targetSelector.addGoal(3, new HurtByTargetGoal(this));
            this.targetSelector.addGoal(4, new ConstructGoals.GuardHostilesGoal(this));
        }
    }

    /**
     * Fills charge to the tier capacity, starts the 40-tick assembly lock, and sets home and guard
     * to the current block. `setHealth` runs after `applyStats` so it uses the new maximum.
     * Setting `statsApplied` stops `tick` from applying stats again.
     */
    public void assemble(LivingEntity owner, GolemCoreTier tier, int variant) {
        this.entityData.set(TIER, tier.tier());
        this.entityData.set(VARIANT, variant);
        float capacity = (float) tier.chargeCapacity();
        this.entityData.set(MAX_CHARGE, capacity);
        this.entityData.set(CHARGE, capacity);
        this.entityData.set(ASSEMBLE, ASSEMBLE_TICKS);
        this.homePos = blockPosition();
        this.guardPos = this.homePos;
        setMode(GolemMode.FOLLOW);
        setOwner(owner.getUUID());
        applyStats();
        setHealth(getMaxHealth());
        this.statsApplied = true;
    }

    public GolemCoreTier tier() {
        return GolemCoreTier.byTier(this.entityData.get(TIER));
    }

    public int variant() {
        return this.entityData.get(VARIANT);
    }

    public GolemMode mode() {
        return GolemMode.byOrdinal(this.entityData.get(MODE));
    }

    protected void setMode(GolemMode mode) {
        this.entityData.set(MODE, mode.ordinal());
    }

    public float charge() {
        return this.entityData.get(CHARGE);
    }

    /**
     * A stored maximum of 0 reads as 1, so `chargeFraction` never divides by zero.
     */
    public float maxCharge() {
        return Math.max(1.0f, this.entityData.get(MAX_CHARGE));
    }

    /**
     * Example: charge 150 and maximum 200 give 0.75. Charge above the maximum still reads as 1.
     */
    public float chargeFraction() {
        return Mth.clamp(charge() / maxCharge(), 0.0f, 1.0f);
    }

    public boolean isDormant() {
        return this.entityData.get(DORMANT);
    }

    public boolean isAwakened() {
        return this.entityData.get(AWAKENED);
    }

    public int assembleTicks() {
        return this.entityData.get(ASSEMBLE);
    }

    @org.jetbrains.annotations.Nullable
    public net.minecraft.core.BlockPos homePos() {
        return this.homePos;
    }

    @org.jetbrains.annotations.Nullable
    public net.minecraft.core.BlockPos guardPos() {
        return this.guardPos;
    }


    /**
     * On the client only the synced value is available. The result is null when neither source
     * holds an owner.
     */
    @org.jetbrains.annotations.Nullable
    public UUID ownerId() {
        // On the server the persisted existence owner wins over the synced value.
        if (!level().isClientSide()) {
            UUID existenceOwner = TensuraStorages.getExistenceFrom(this).getPermanentOwner();
            if (existenceOwner != null) return existenceOwner;
        }
        return this.entityData.get(OWNER).orElse(null);
    }

    /**
     * False for a null entity and for an unowned construct.
     */
    public boolean isOwnedBy(@org.jetbrains.annotations.Nullable net.minecraft.world.entity.Entity entity) {
        UUID id = ownerId();
        return entity != null && id != null && id.equals(entity.getUUID());
    }


    /**
     * Writes the owner to both the synced value and existence storage, then marks storage dirty so
     * the change is kept.
     */
    public void setOwner(UUID owner) {
        this.entityData.set(OWNER, Optional.of(owner));
        io.github.manasmods.tensura.storage.ep.IExistence ex = TensuraStorages.getExistenceFrom(this);
        ex.setPermanentOwner(owner);
        ex.setSkippingEPDrop(true);
        ex.markDirty();
    }

    /**
     * Players are looked up first, which works on both sides. Non-player owners are found only on
     * the server, and only while loaded; otherwise the result is null.
     */
    @org.jetbrains.annotations.Nullable
    public LivingEntity owner() {
        UUID id = ownerId();
        if (id == null) return null;
        var player = level().getPlayerByUUID(id);
        if (player != null) return player;
        if (level() instanceof ServerLevel server
                && server.getEntity(id) instanceof LivingEntity living) {
            return living;
        }
        return null;
    }

    /**
     * Always null on the client, and null when the target is unloaded or not living.
     */
    @org.jetbrains.annotations.Nullable
    public LivingEntity commandedTarget() {
        if (this.commandedTarget == null || !(level() instanceof ServerLevel server)) return null;
        return server.getEntity(this.commandedTarget) instanceof LivingEntity living ? living : null;
    }

    /**
     * The allowed radius is 1.5 times the configured guard radius, measured from the anchor
     * block's centre at its base height. Example: guardRadius 16 gives 24 blocks, compared as 576
     * against the squared distance.
     */
    public boolean withinGuard(Entity entity) {
        var anchor = this.guardPos;
        if (anchor == null) return true;
        double radius = GolemancyConfig.get().guardRadius * 1.5;
        return entity.distanceToSqr(anchor.getX() + 0.5,
                anchor.getY(), anchor.getZ() + 0.5) <= radius * radius;
    }

    /**
     * Friendly means itself, its owner, constructs with the same owner, or living entities whose
     * existence storage names the same permanent owner. An unowned construct is friendly only to
     * itself.
     */
    public boolean isFriendlyTo(Entity other) {
        if (other == this) return true;
        UUID ownerId = ownerId();
        if (ownerId == null) return false;
        if (ownerId.equals(other.getUUID())) return true;
        if (other instanceof AbstractConstructEntity construct) {
            return ownerId.equals(construct.ownerId());
        }
        if (other instanceof LivingEntity living) {
            return ownerId.equals(
                    TensuraStorages.getExistenceFrom(living).getPermanentOwner());
        }
        return false;
    }

    /**
     * Rules out dead targets, allies, and players in creative or spectator mode.
     */
    public boolean wantsToAttack(LivingEntity entity) {
        if (!entity.isAlive() || isFriendlyTo(entity)) return false;
        if (entity instanceof Player player
                && (player.isCreative() || player.isSpectator())) return false;
        return true;
    }

    /**
     * Vanilla team checks also consult `isFriendlyTo`, so the owner's other summons count as
     * allies.
     */
    @Override
    public boolean isAlliedTo(Entity other) {
        return isFriendlyTo(other) || super.isAlliedTo(other);
    }

    /**
     * Vetoes attacks on friendly entities before the vanilla rules are checked.
     */
    @Override
    public boolean canAttack(LivingEntity target) {
        return !isFriendlyTo(target) && super.canAttack(target);
    }

    /**
     * Each command clears the explicit target, sets the mode and broadcasts EVENT_COMMAND so the
     * client can play its acknowledgement effect.
     */
    public void commandFollow() {
        this.commandedTarget = null;
        setTarget(null);
        setMode(GolemMode.FOLLOW);
        acknowledge();
    }

    /**
     * The position is copied with `immutable()` so a mutable BlockPos changed later by the caller
     * cannot move the guard point.
     */
    public void commandGuard(net.minecraft.core.BlockPos pos) {
        this.commandedTarget = null;
        setTarget(null);
        this.guardPos = pos.immutable();
        setMode(GolemMode.GUARD);
        getNavigation().stop();
        acknowledge();
    }

    /**
     * The current mode is saved as the resume mode only when it is not ATTACK or RETURN. Example:
     * GUARD, then attack A, then attack B still resumes GUARD once B is gone. The command target
     * stays until `second` finds it dead or missing.
     */
    public void commandAttack(LivingEntity target) {
        if (mode() != GolemMode.ATTACK && mode() != GolemMode.RETURN) {
            this.resumeMode = mode();
        }
        this.commandedTarget = target.getUUID();
        setMode(GolemMode.ATTACK);
        setTarget(target);
        acknowledge();
    }

    /**
     * `second` switches to GUARD once the construct is near `homePos`.
     */
    public void commandReturn() {
        this.commandedTarget = null;
        setTarget(null);
        setMode(GolemMode.RETURN);
        acknowledge();
    }

    public void commandWork() {
        this.commandedTarget = null;
        setTarget(null);
        setMode(GolemMode.WORK);
        getNavigation().stop();
        acknowledge();
    }

    /**
     * True when the leader job helper holds a stored job for this entity.
     */
    public boolean hasWork() {
        return LeaderJobAssignmentHelper.hasStoredJob(this);
    }

    /**
     * Work needs WORK mode and excludes dormancy, stall, split, puppet control and the assembly
     * lock.
     */
    public boolean canWork() {
        return mode() == GolemMode.WORK && !isDormant() && !isStalled() && !isSplit()
                && !isPuppet() && assembleTicks() <= 0;
    }

    public boolean isPuppet() {
        return this.puppeteer != null;
    }

    @org.jetbrains.annotations.Nullable
    public UUID puppeteer() {
        return this.puppeteer;
    }

    /**
     * Puppet rotation starts from the current rotation so the body does not snap. Input is zeroed
     * and targets are dropped so steering begins from rest.
     */
    public void takeStrings(LivingEntity owner) {
        this.puppeteer = owner.getUUID();
        this.puppetYaw = getYRot();
        this.puppetPitch = getXRot();
        this.puppetForward = 0.0f;
        this.puppetStrafe = 0.0f;
        this.puppetJump = false;
        this.puppetSilence = 0;
        this.commandedTarget = null;
        setTarget(null);
        getNavigation().stop();
        acknowledge();
    }

    /**
     * Does nothing when not puppeted. Rotation is left as it was; only the movement input is
     * cleared.
     */
    public void releaseStrings() {
        if (this.puppeteer == null) return;
        this.puppeteer = null;
        this.puppetForward = 0.0f;
        this.puppetStrafe = 0.0f;
        this.puppetJump = false;
        getNavigation().stop();
        acknowledge();
    }

    /**
     * Ignored unless puppeted. Input is clamped to -1..1, pitch to ±90 and yaw wrapped. Resetting
     * `puppetSilence` keeps the input live for the next 10 ticks.
     */
    public void steer(float forward, float strafe, boolean jump, float yaw, float pitch) {
        if (this.puppeteer == null) return;
        this.puppetForward = Mth.clamp(forward, -1.0f, 1.0f);
        this.puppetStrafe = Mth.clamp(strafe, -1.0f, 1.0f);
        this.puppetJump = jump;
        this.puppetYaw = Mth.wrapDegrees(yaw);
        this.puppetPitch = Mth.clamp(pitch, -90.0f, 90.0f);
        this.puppetSilence = 0;
    }

    /**
     * Steering applies only on the server while alive. Rotation is forced from the puppet values
     * every tick. When immobile, travel still runs with zero input so gravity and friction apply.
     * The input vector is (strafe, 0, forward) in the mob's local frame, with speed taken from the
     * current movement attribute, so overcharge speed counts.
     */
    @Override
    public void travel(Vec3 input) {
        if (this.puppeteer == null || !isAlive() || level().isClientSide()) {
            super.travel(input);
            return;
        }
        setYRot(this.puppetYaw);
        setXRot(this.puppetPitch);
        setYHeadRot(this.puppetYaw);
        this.yBodyRot = this.puppetYaw;
        if (isImmobile()) {
            super.travel(Vec3.ZERO);
            return;
        }
        setSpeed((float) getAttributeValue(Attributes.MOVEMENT_SPEED));
        if (this.puppetJump && onGround()) {
            jumpFromGround();
        }
        super.travel(new Vec3(this.puppetStrafe, 0.0, this.puppetForward));
    }

    public void setHome(net.minecraft.core.BlockPos pos) {
        this.homePos = pos.immutable();
    }

    public int overchargeTicks() {
        return this.entityData.get(OVERCHARGE);
    }

    public int stallTicks() {
        return this.entityData.get(STALL);
    }

    public boolean isOvercharged() {
        return overchargeTicks() > 0;
    }

    public boolean isStalled() {
        return stallTicks() > 0;
    }

    /**
     * Fails when ticks ≤ 0, when dormant, or on the client. It can only lengthen the stall: with
     * 100 ticks left, `stall(60)` keeps 100, though it still clears the target and plays the
     * sound.
     */
    public boolean stall(int ticks) {
        if (ticks <= 0 || isDormant() || level().isClientSide()) return false;
        if (stallTicks() < ticks) this.entityData.set(STALL, ticks);
        setTarget(null);
        getNavigation().stop();
        playSound(SoundEvents.FIRE_EXTINGUISH, 1.0f, 0.6f);
        return true;
    }

    /**
     * Refused while dormant, stalled, split or already overcharged, so a running overcharge cannot
     * be extended. The counter is set before `refreshOvercharge` so `isOvercharged` already reads
     * true.
     */
    public boolean overcharge(int ticks) {
        if (ticks <= 0 || isDormant() || isStalled()
                || isSplit() || isOvercharged()) return false;
        this.entityData.set(OVERCHARGE, ticks);
        refreshOvercharge();
        level().broadcastEntityEvent(this, EVENT_OVERCHARGE);
        playSound(SoundEvents.BEACON_POWER_SELECT, 1.0f, 1.4f);
        return true;
    }

    /**
     * Adds the configured bonuses while the overcharge counter is above zero and removes them
     * otherwise. It runs at the start and end of an overcharge and after a load.
     */
    private void refreshOvercharge() {
        GolemancyConfig cfg = GolemancyConfig.get();
        boolean active = isOvercharged();
        applyBoost(getAttribute(Attributes.MOVEMENT_SPEED), OVERCHARGE_SPEED,
                active ? cfg.overchargeSpeedBonus : 0.0);
        applyBoost(getAttribute(Attributes.ATTACK_DAMAGE), OVERCHARGE_DAMAGE,
                active ? cfg.overchargeDamageBonus : 0.0);
    }


    /**
     * Removes the modifier, then adds it again, so repeated calls never stack it.
     * ADD_MULTIPLIED_BASE adds amount × base: a 0.5 bonus on base speed 0.25 adds 0.125. Transient
     * modifiers are not saved, which is why stats are rebuilt after loading.
     */
    private static void applyBoost(@org.jetbrains.annotations.Nullable AttributeInstance attribute,
                                   ResourceLocation id, double amount) {
        if (attribute == null) return;
        attribute.removeModifier(id);
        if (amount > 0.0) {
            attribute.addTransientModifier(new AttributeModifier(id, amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    /**
     * Runs every server tick. On the last overcharge tick the counter is written as 0 before
     * `refreshOvercharge`, so the boost is removed.
     */
    private void tickOvercharge() {
        int overcharge = this.entityData.get(OVERCHARGE);
        if (overcharge > 0) {
            this.entityData.set(OVERCHARGE, overcharge - 1);
            if (overcharge == 1) {
                // Overcharge ran out: drop the boost and stall for a while.
                refreshOvercharge();
                GolemancyConfig cfg = GolemancyConfig.get();
                // Stall ticks = configured seconds × 20 × hook multiplier, rounded. Example: 3 s
                // with multiplier 1.0 gives 60, which replaces any stall in progress and is
                // counted down to 59 later in this same call.
                int stall = (int) Math.round(Math.max(0.0, cfg.overchargeStallSeconds) * 20.0
                        * GolemancyHooks.stallMultiplier(this));
                if (stall > 0) {
                    this.entityData.set(STALL, stall);
                    setTarget(null);
                    getNavigation().stop();
                    playSound(SoundEvents.FIRE_EXTINGUISH, 1.0f, 0.6f);
                }
            }
        }
        int stall = this.entityData.get(STALL);
        if (stall > 0) {
            this.entityData.set(STALL, stall - 1);
            if (stall == 1) playSound(SoundEvents.BEACON_ACTIVATE, 0.8f, 1.2f);
        }
    }

    /**
     * Only broadcasts the event; the client stores the tick for `sinceRepair`.
     */
    public void repairPulse() {
        level().broadcastEntityEvent(this, EVENT_REPAIR);
    }

    public boolean isSplit() {
        return this.entityData.get(SPLIT);
    }

    /**
     * Null on the client, or when the target is gone or dead.
     */
    @org.jetbrains.annotations.Nullable
    public LivingEntity swarmTarget() {
        if (this.swarmTarget == null || !(level() instanceof ServerLevel server)) return null;
        return server.getEntity(this.swarmTarget) instanceof LivingEntity living
                && living.isAlive() ? living : null;
    }

    /**
     * Tick count and health pool are floored at 1. SPLIT makes the body invisible, unhittable and
     * immobile. `noPhysics` and no gravity let `tickSplit` place it freely at the shards' centre.
     */
    public void beginSplit(List<UUID> shardIds, LivingEntity target, int ticks, float pool) {
        this.shards.clear();
        this.shards.addAll(shardIds);
        this.swarmTarget = target.getUUID();
        this.splitTicks = Math.max(1, ticks);
        this.splitPool = Math.max(1.0f, pool);
        this.commandedTarget = null;
        setTarget(null);
        getNavigation().stop();
        this.entityData.set(SPLIT, true);
        this.noPhysics = true;
        setNoGravity(true);
        setDeltaMovement(Vec3.ZERO);
    }

    /**
     * The split ends when no shard is alive, when the timer runs out, or when the swarm target is
     * gone or dead.
     */
    private void tickSplit(ServerLevel level) {
        List<LivingEntity> live = new ArrayList<>();
        for (UUID id : this.shards) {
            if (level.getEntity(id) instanceof LivingEntity shard && shard.isAlive()) {
                live.add(shard);
            }
        }
        LivingEntity target = swarmTarget();

        if (live.isEmpty()) {
            endSplit(level, live, target);
            return;
        }

        // The hidden body follows the centre of its live shards.
        Vec3 center = Vec3.ZERO;
        for (LivingEntity shard : live) center = center.add(shard.position());
        // Example: shards at x = 0 and x = 4 put the body at x = 2.
        center = center.scale(1.0 / live.size());
        setPos(center.x, center.y, center.z);
        setDeltaMovement(Vec3.ZERO);

        this.splitTicks--;
        if (this.splitTicks <= 0 || target == null) {
            endSplit(level, live, target);
        }
    }

    private void endSplit(ServerLevel level, List<LivingEntity> live,
                          @org.jetbrains.annotations.Nullable LivingEntity target) {
        // Rebuilt health: unchanged without a pool, a configured fraction if every shard died,
        // otherwise the shards' remaining health capped at the current health.
        float rebuiltHealth;
        // Shards are empty after a load, because loading clears them and zeroes the pool. When
        // every shard died the result is a clamped fraction of max health: max 200 × 0.25 gives
        // 50. With live shards at 30 and 20, health 80 becomes 50, while health 40 stays 40.
        if (this.shards.isEmpty() || this.splitPool <= 0.0f) {
            rebuiltHealth = getHealth();
        } else if (live.isEmpty()) {
            rebuiltHealth = (float) (getMaxHealth()
                    * Mth.clamp(GolemancyConfig.get().swarmDeathHealth, 0.01, 1.0));
        } else {
            float sum = 0.0f;
            for (LivingEntity shard : live) sum += shard.getHealth();
            rebuiltHealth = Math.min(getHealth(), sum);
        }

        // Read before the shards are discarded; the body was at their centre.
        Vec3 from = position();
        for (LivingEntity shard : live) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                    shard.getX(), shard.getY() + 0.4, shard.getZ(), 4, 0.2, 0.2, 0.2, 0.02);
            shard.discard();
        }
        this.shards.clear();
        this.splitPool = 0.0f;
        this.splitTicks = 0;
        this.entityData.set(SPLIT, false);
        this.noPhysics = false;
        setNoGravity(false);

        // The body reappears on the far side of the target from where the shards were gathered,
        // one block beyond both half-widths. If the two are horizontally level, it uses the spot
        // opposite the target's look direction. When that spot collides, `teleportNear` searches
        // around the target.
        if (target != null) {
            Vec3 away = target.position().subtract(from).multiply(1.0, 0.0, 1.0);
            Vec3 dir = away.lengthSqr() < 1.0e-4
                    ? target.getLookAngle().multiply(-1.0, 0.0, -1.0) : away.normalize();
            Vec3 spot = target.position().add(dir.scale(
                    target.getBbWidth() * 0.5 + getBbWidth() * 0.5 + 1.0));
            AABB box = getBoundingBox().move(
                    spot.x - getX(), spot.y - getY(), spot.z - getZ());
            if (level.noCollision(this, box)) {
                moveTo(spot.x, spot.y, spot.z, getYRot(), getXRot());
            } else {
                teleportNear(target.blockPosition());
            }
        }
        // Health is floored at 1 so the rebuild never kills the body. A 20-tick assembly lock
        // follows, and the target is attacked again only if it is still hostile.
        setHealth(Math.max(1.0f, rebuiltHealth));
        this.entityData.set(ASSEMBLE, ASSEMBLE_TICKS / 2);
        this.swarmTarget = null;
        playSound(SoundEvents.IRON_GOLEM_REPAIR, 1.2f, 0.8f);
        if (target != null && wantsToAttack(target)) {
            commandAttack(target);
        }
    }

    /**
     * The overrides below hide the split body: it is invisible, cannot be picked, pushed or
     * targeted, and ignores all damage.
     */
    @Override
    public boolean isInvisible() {
        return isSplit() || super.isInvisible();
    }

    @Override
    public boolean isPickable() {
        return !isSplit() && super.isPickable();
    }

    @Override
    public boolean isPushable() {
        return !isSplit() && super.isPushable();
    }

    @Override
    public boolean isAttackable() {
        return !isSplit() && super.isAttackable();
    }

    @Override
    public boolean canBeSeenAsEnemy() {
        return !isSplit() && super.canBeSeenAsEnemy();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isSplit()) return false;
        return super.hurt(source, amount);
    }

    private void acknowledge() {
        level().broadcastEntityEvent(this, EVENT_COMMAND);
    }

    /**
     * On the client only the attack animation counter runs. The server steps assembly, stats,
     * existence, overcharge, puppet timeout, split and the once-a-second routine in that order.
     */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            if (this.clientAttack > 0) this.clientAttack--;
            return;
        }
        int assembleLeft = this.entityData.get(ASSEMBLE);
        if (assembleLeft > 0) this.entityData.set(ASSEMBLE, assembleLeft - 1);
        // This runs after `assemble` was skipped or after a load. Stats are reapplied, and current
        // health is then clamped to the new maximum: health 150 with a new maximum of 120 becomes
        // 120.
        if (!this.statsApplied) {
            this.statsApplied = true;
            float before = getHealth();
            applyStats();
            refreshOvercharge();
            setHealth(Math.min(before, getMaxHealth()));
        }
        if (!this.initialized && isAlive()) {
            this.initialized = true;
            initializeExistence();
        }
        tickOvercharge();
        // Without fresh steering input the puppet stops moving.
        if (this.puppeteer != null && ++this.puppetSilence > 10) {
            this.puppetForward = 0.0f;
            this.puppetStrafe = 0.0f;
            this.puppetJump = false;
        }
        if (isSplit() && level() instanceof ServerLevel splitLevel && isAlive()) {
            tickSplit(splitLevel);
        }
        // `tickCount` steps every 20 ticks, which gives once a second at the normal server tick
        // rate.
        if (tickCount % 20 == 0 && level() instanceof ServerLevel server && isAlive()) {
            second(server);
        }
    }

    /**
     * Re-sets the owner so existence storage agrees with the synced or saved owner. EP is the tier
     * maximum, multiplied again when awakened.
     */
    private void initializeExistence() {
        UUID ownerId = ownerId();
        if (ownerId != null) setOwner(ownerId);
        double ep = tier().maxEp()
                * (isAwakened() ? GolemancyConfig.get().awakenedStatMultiplier : 1.0);
        SummonExistenceHelper.applySummonExistence(this, ep);
    }

    /**
     * Copies the existence owner into the synced value and registers the construct in the roster.
     * It drains charge unless dormant and syncs work. While split it stops there; otherwise it
     * handles mode changes and then the subclass hook.
     */
    private void second(ServerLevel level) {
        UUID ownerId = ownerId();
        if (ownerId != null) {
            if (!this.entityData.get(OWNER).map(ownerId::equals).orElse(false)) {
                this.entityData.set(OWNER, Optional.of(ownerId));
            }
            GolemRoster roster = GolemRoster.get(level.getServer());
            if (usesSlot() && !roster.contains(ownerId, getUUID())) {
                roster.add(ownerId, getUUID());
            }
        }
        if (!isDormant()) drainCharge(drainPerSecond());
        syncWork();
        if (isSplit()) return;

        GolemMode current = mode();
        if (current == GolemMode.ATTACK) {
            LivingEntity wanted = commandedTarget();
            if (wanted == null || !wanted.isAlive()) {
                this.commandedTarget = null;
                setTarget(null);
                setMode(this.resumeMode);
            }
        } else if (current == GolemMode.RETURN) {
            if (this.homePos == null) this.homePos = blockPosition();
            // A squared block distance of 6 or less means within about 2.45 blocks of home.
            if (blockPosition().distSqr(this.homePos) <= 6.0) {
                this.guardPos = this.homePos;
                setMode(GolemMode.GUARD);
            }
        } else if (current == GolemMode.GUARD) {
            LivingEntity target = getTarget();
            if (target != null && !withinGuard(target)) this.setTarget(null);
        }

        if (!isDormant() && !isStalled()) onSecond(level);
    }

    /**
     * Only a change of stamp matters, so a mode the player picks by hand holds until a new job is
     * assigned. Once the job is gone, a construct still in WORK guards its current spot.
     */
    private void syncWork() {
        long stamp = hasWork() ? LeaderJobAssignmentHelper.getAssignedTime(this) : 0L;
        if (stamp != 0L && stamp != this.workStamp) {
            this.workStamp = stamp;
            if (mode() != GolemMode.WORK && !isSplit()) commandWork();
        } else if (stamp == 0L && this.workStamp != 0L) {
            this.workStamp = 0L;
            if (mode() == GolemMode.WORK) commandGuard(blockPosition());
        }
    }

    /**
     * A target means the combat rate. Movement, an unfinished path, or WORK mode with a job means
     * the active rate. Otherwise the idle rate applies. Example: idle 0.5 × type 1.5 × awakened 2
     * × hook 1 gives 1.5 per second, and the result is never negative.
     */
    public double drainPerSecond() {
        GolemancyConfig cfg = GolemancyConfig.get();
        double base;
        if (getTarget() != null) {
            base = cfg.drainCombatPerSecond;
        } else if (getDeltaMovement().horizontalDistanceSqr() > 1.0E-4
                || !getNavigation().isDone()
                || (mode() == GolemMode.WORK && hasWork())) {
            base = cfg.drainActivePerSecond;
        } else {
            base = cfg.drainIdlePerSecond;
        }
        base *= typeDrainMultiplier();
        if (isAwakened()) base *= cfg.awakenedDrainMultiplier;
        return Math.max(0.0, base * GolemancyHooks.drainMultiplier(this));
    }


    /**
     * An amount of 0 or less succeeds without change. It fails only when already empty. Charge is
     * floored at 0, and reaching 0 makes the construct dormant: charge 0.8 with a drain of 1.5
     * gives 0.
     */
    public boolean drainCharge(double amount) {
        if (amount <= 0.0) return true;
        float current = charge();
        if (current <= 0.0f) return false;
        float next = (float) Math.max(0.0, current - amount);
        this.entityData.set(CHARGE, next);
        if (next <= 0.0f && !isDormant()) goDormant();
        return true;
    }


    /**
     * Negative amounts count as 0 and the total is capped at the maximum. The return value is what
     * was actually added: charge 190, maximum 200, add 50 gives 200 and returns 10. Any positive
     * charge wakes a dormant construct.
     */
    public double addCharge(double amount) {
        float current = charge();
        float next = (float) Math.min(maxCharge(), current + Math.max(0.0, amount));
        this.entityData.set(CHARGE, next);
        if (next > 0.0f && isDormant()) wake();
        return next - current;
    }

    /**
     * No entity event is sent here; only `wake` broadcasts one.
     */
    private void goDormant() {
        this.entityData.set(DORMANT, true);
        setTarget(null);
        getNavigation().stop();
        playSound(SoundEvents.BEACON_DEACTIVATE, 1.0f, 0.6f);
    }

    private void wake() {
        this.entityData.set(DORMANT, false);
        level().broadcastEntityEvent(this, EVENT_WAKE);
        playSound(SoundEvents.BEACON_ACTIVATE, 1.0f, 0.8f);
    }

    public void pulse() {
        level().broadcastEntityEvent(this, EVENT_PULSE);
    }

    @Override
    protected boolean isImmobile() {
        return super.isImmobile() || isDormant() || isStalled() || isSplit()
                || this.entityData.get(ASSEMBLE) > 0;
    }

    /**
     * Scale = tier stat scale × awakened multiplier. Health is at least 1 and damage at least 0.
     * Armor scales by the square root and is capped at 30: scale 4 multiplies health by 4 but
     * armor by 2. Current health is left to the caller.
     */
    public void applyStats() {
        double scale = tier().statScale()
                * (isAwakened() ? GolemancyConfig.get().awakenedStatMultiplier : 1.0);
        setBase(getAttribute(Attributes.MAX_HEALTH), Math.max(1.0, baseHealth() * scale));
        setBase(getAttribute(Attributes.ATTACK_DAMAGE), Math.max(0.0, baseDamage() * scale));
        setBase(getAttribute(Attributes.ARMOR),
                Mth.clamp(baseArmor() * Math.sqrt(scale), 0.0, 30.0));
    }

    private static void setBase(@org.jetbrains.annotations.Nullable AttributeInstance attribute,
                                double value) {
        if (attribute != null) attribute.setBaseValue(value);
    }

    /**
     * Makes 16 random tries within ±3 blocks horizontally and ±1 vertically, skipping the inner
     * 3×3 around the anchor. A spot needs a sturdy top face below and room for the bounding box.
     * If every try fails, the construct stays where it is.
     */
    public void teleportNear(net.minecraft.core.BlockPos anchor) {
        var level = level();
        for (int attempt = 0; attempt < 16; ++attempt) {
            int dx = this.random.nextIntBetweenInclusive(-3, 3);
            int dz = this.random.nextIntBetweenInclusive(-3, 3);
            if (Math.abs(dx) < 2 && Math.abs(dz) < 2) continue;
            var pos = anchor.offset(dx, this.random.nextIntBetweenInclusive(-1, 1), dz);
            if (!level.getBlockState(pos.below())
                    .isFaceSturdy(level, pos.below(), net.minecraft.core.Direction.UP)) continue;
            var box = getBoundingBox().move(
                    pos.getX() + 0.5 - getX(), pos.getY() - getY(), pos.getZ() + 0.5 - getZ());
            if (!level.noCollision(this, box)) continue;
            moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, getYRot(), getXRot());
            getNavigation().stop();
            return;
        }
    }

    /**
     * The attack event is broadcast before the hit resolves, so the swing plays even when the hit
     * fails.
     */
    @Override
    public boolean doHurtTarget(Entity target) {
        level().broadcastEntityEvent(this, EVENT_ATTACK);
        boolean hit = super.doHurtTarget(target);
        if (hit && target instanceof LivingEntity living) onHitTarget(living);
        return hit;
    }

    @Override
    public void handleEntityEvent(byte event) {
        switch (event) {
            case EVENT_ATTACK -> this.clientAttack = ATTACK_TICKS;
            case EVENT_PULSE -> this.clientPulse = this.tickCount;
            case EVENT_WAKE -> this.clientWake = this.tickCount;
            case EVENT_COMMAND -> this.clientCommand = this.tickCount;
            case EVENT_OVERCHARGE -> this.clientOvercharge = this.tickCount;
            case EVENT_REPAIR -> this.clientRepair = this.tickCount;
            default -> super.handleEntityEvent(event);
        }
    }


    /**
     * Returns -1 when no swing is running, otherwise 0..1 through the swing. Example: counter 5
     * with partial 0.5 gives 1 - 4.5/10 = 0.55.
     */
    public float attackProgress(float partial) {
        if (this.clientAttack <= 0) return -1.0f;
        return Mth.clamp(1.0f - (this.clientAttack - partial) / ATTACK_TICKS, 0.0f, 1.0f);
    }


    /**
     * Ticks since the last pulse, with partial tick. The `since*` methods below all follow the
     * same pattern.
     */
    public float sincePulse(float partial) {
        return this.tickCount - this.clientPulse + partial;
    }


    public float sinceCommand(float partial) {
        return this.tickCount - this.clientCommand + partial;
    }


    public float sinceWake(float partial) {
        return this.tickCount - this.clientWake + partial;
    }


    public float sinceOvercharge(float partial) {
        return this.tickCount - this.clientOvercharge + partial;
    }


    public float sinceRepair(float partial) {
        return this.tickCount - this.clientRepair + partial;
    }

    /**
     * Non-owners get vanilla behaviour. A crystal refuels unless charge is within 0.5 of the
     * maximum, and it is used up unless the player is in creative. The client changes nothing but
     * reports success. Next comes the subclass hook, and then an empty main hand opens the status
     * readout.
     */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!isOwnedBy(player)) return super.mobInteract(player, hand);
        ItemStack stack = player.getItemInHand(hand);

        double offered = Golemancy.crystalCharge(stack);
        boolean offersCrystal = offered > 0.0;
        if (offersCrystal) {
            if (!level().isClientSide()) {
                if (charge() >= maxCharge() - 0.5f) {
                    player.displayClientMessage(Component.translatable("trnightmare.golemancy.msg.full")
                            .withStyle(net.minecraft.ChatFormatting.GRAY), true);
                    return InteractionResult.CONSUME;
                }
                addCharge(offered);
                if (!player.getAbilities().instabuild) stack.shrink(1);
                pulse();
                level().playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                        net.minecraft.sounds.SoundSource.NEUTRAL, 1.0f, 1.1f);
                player.displayClientMessage(Component.translatable("trnightmare.golemancy.msg.refuel",
                                String.format(java.util.Locale.ROOT, "%.0f", charge()),
                                String.format(java.util.Locale.ROOT, "%.0f", maxCharge()))
                        .withStyle(net.minecraft.ChatFormatting.AQUA), true);
            }
            return InteractionResult.sidedSuccess(level().isClientSide());
        }

        InteractionResult product = interactWithItem(player, hand, stack);
        if (product != InteractionResult.PASS) return product;

        if (stack.isEmpty() && hand == InteractionHand.MAIN_HAND) {
            if (player instanceof ServerPlayer serverPlayer) inspect(serverPlayer);
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        return super.mobInteract(player, hand);
    }

    /**
     * Shows name, tier, health, charge and either the mode or the dormant state as an action-bar
     * message.
     */
    public void inspect(ServerPlayer player) {
        var state = isDormant()
                ? Component.translatable("trnightmare.golemancy.state.dormant")
                        .withStyle(net.minecraft.ChatFormatting.DARK_GRAY)
                : mode().displayName().copy().withStyle(net.minecraft.ChatFormatting.YELLOW);
        player.displayClientMessage(Component.translatable("trnightmare.golemancy.msg.inspect",
                        getName(), tier().displayName(),
                        String.format(Locale.ROOT, "%.0f", getHealth()),
                        String.format(Locale.ROOT, "%.0f", getMaxHealth()),
                        String.format(Locale.ROOT, "%.0f", charge()),
                        String.format(Locale.ROOT, "%.0f", maxCharge()), state)
                .withStyle(net.minecraft.ChatFormatting.AQUA), true);
    }

    /**
     * Rejects effects that `Golemancy.isMentalEffect` flags; all other effects follow vanilla
     * rules.
     */
    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        if (Golemancy.isMentalEffect(effect.getEffect())) return false;
        return super.canBeAffected(effect);
    }

    @Override
    public boolean causeFallDamage(float distance, float damageMultiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    public boolean shouldDropExperience() {
        return false;
    }

    /**
     * The roster slot is released only for removals that destroy the entity, not for unloading.
     * This happens before the superclass removes the entity.
     */
    @Override
    public void remove(net.minecraft.world.entity.Entity.RemovalReason reason) {
        if (!level().isClientSide() && reason.shouldDestroy()
                && level() instanceof ServerLevel server) {
            UUID ownerId = ownerId();
            if (ownerId != null) {
                GolemSlots.release(server.getServer(), ownerId, getUUID());
            }
        }
        super.remove(reason);
    }

    /**
     * Requires a tier that allows awakening, no possession, and not already awakened.
     */
    public final boolean canAwaken() {
        return tier().canAwaken() && !isPossessed() && !isAwakened();
    }

    @Override
    public boolean canBeNamed(Player player) {
        return canAwaken() && isOwnedBy(player);
    }

    /**
     * Stores the chosen name in existence storage and awakens the construct. The EP gain, cost and
     * naming type arguments are not used here.
     */
    public void onPreNamed(IExistence existence, @org.jetbrains.annotations.Nullable Player owner,
                           Changeable<Double> epGain, Changeable<Double> cost,
                           RequestNamingMenuPacket.NamingType namingType, String name) {
        existence.setName(name);
        existence.markDirty();
        awaken(name);
    }

    public boolean shouldDropCrystal() {
        return false;
    }

    /**
     * Server only, and only once. AWAKENED is set before `applyStats` so the awakened multiplier
     * applies, and then health is refilled to the new maximum. The EP and skill grants follow, and
     * EVENT_WAKE is reused for the visual effect.
     */
    public boolean awaken(String name) {
        if (!canAwaken() || level().isClientSide()) return false;
        this.entityData.set(AWAKENED, true);
        setCustomName(Component.literal(name));
        setCustomNameVisible(true);
        applyStats();
        setHealth(getMaxHealth());
        SummonExistenceHelper.applySummonExistence(this,
                tier().maxEp() * GolemancyConfig.get().awakenedStatMultiplier);
        List<String> skills = new ArrayList<>(awakenedSkills());
        skills.add(SENTIENT_SKILL);
        OtherworlderProfile profile = new OtherworlderProfile();
        profile.testEntity = false;
        profile.behavior = "subordinate";
        profile.skillIds = skills;
        profile.skillNameTokens = List.of();
        SentientBossSkillBootstrap.grantAndToggleAll(this, profile);
        level().broadcastEntityEvent(this, EVENT_WAKE);
        playSound(SoundEvents.TOTEM_USE, 0.8f, 1.2f);
        return true;
    }

    protected List<String> awakenedSkills() {
        return List.of();
    }

    /**
     * The owner saved here is the synced copy. Shards, swarm target and puppet state are not
     * written; only the split flag is.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("CoreTier", this.entityData.get(TIER));
        tag.putInt("Variant", variant());
        tag.putFloat("Charge", charge());
        tag.putFloat("MaxCharge", maxCharge());
        tag.putString("Mode", mode().id());
        tag.putString("ResumeMode", this.resumeMode.id());
        tag.putBoolean("Dormant", isDormant());
        tag.putBoolean("Awakened", isAwakened());
        tag.putBoolean("Initialized", this.initialized);
        if (this.homePos != null) {
            tag.putLong("Home", this.homePos.asLong());
        }
        if (this.guardPos != null) {
            tag.putLong("Guard", this.guardPos.asLong());
        }
        if (this.commandedTarget != null) {
            tag.putUUID("CommandedTarget", this.commandedTarget);
        }
        this.entityData.get(OWNER).ifPresent(id -> tag.putUUID("ConstructOwner", id));
        tag.putInt("Overcharge", overchargeTicks());
        tag.putInt("Stall", stallTicks());
        tag.putBoolean("Split", isSplit());
        tag.putLong("WorkStamp", this.workStamp);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Tier is clamped to 1..number of tiers and set first, so the MaxCharge fallback below
        // uses the loaded tier. Negative timers in the save are floored at 0.
        this.entityData.set(TIER, Mth.clamp(tag.getInt("CoreTier"), 1, GolemCoreTier.values().length));
        this.entityData.set(VARIANT, tag.getInt("Variant"));
        this.entityData.set(MAX_CHARGE, tag.contains("MaxCharge")
                ? tag.getFloat("MaxCharge") : (float) tier().chargeCapacity());
        this.entityData.set(CHARGE, tag.getFloat("Charge"));
        setMode(GolemMode.byId(tag.getString("Mode")));
        this.resumeMode = GolemMode.byId(tag.getString("ResumeMode"));
        this.entityData.set(DORMANT, tag.getBoolean("Dormant"));
        this.entityData.set(AWAKENED, tag.getBoolean("Awakened"));
        this.initialized = tag.getBoolean("Initialized");
        this.homePos = tag.contains("Home") ? net.minecraft.core.BlockPos.of(tag.getLong("Home")) : null;
        this.guardPos = tag.contains("Guard") ? net.minecraft.core.BlockPos.of(tag.getLong("Guard")) : null;
        this.commandedTarget = tag.hasUUID("CommandedTarget") ? tag.getUUID("CommandedTarget") : null;
        if (tag.hasUUID("ConstructOwner")) {
            this.entityData.set(OWNER, Optional.of(tag.getUUID("ConstructOwner")));
        }
        this.entityData.set(OVERCHARGE, Math.max(0, tag.getInt("Overcharge")));
        this.entityData.set(STALL, Math.max(0, tag.getInt("Stall")));
        this.workStamp = tag.getLong("WorkStamp");
        boolean split = tag.getBoolean("Split");
        this.entityData.set(SPLIT, split);
        // The body stays hidden and free of physics until `tickSplit` finds no shards and ends the
        // split.
        if (split) {
            // Shards are not saved; the split ends on the next tick.
            this.shards.clear();
            this.splitPool = 0.0f;
            this.splitTicks = 1;
            this.noPhysics = true;
            setNoGravity(true);
        }
        // Forces `tick` to reapply stats and overcharge modifiers, since transient modifiers are
        // not saved.
        this.statsApplied = false;
    }
}
