package com.github.ixrotro.trnightmare.entity.hell;

import com.github.ixrotro.trnightmare.config.mob.HellBossConfig;
import com.github.ixrotro.trnightmare.entity.BossPhaseHeal;
import com.github.ixrotro.trnightmare.entity.StagedBoss;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared base for the hell bosses. Handles the boss bar, synced action and phase state, HP-driven
 * phases, minions and damage immunities.
 */
public abstract class HellBossEntity extends Monster implements StagedBoss {
	/** Persistent-data key holding the owning boss's UUID on summoned minions. */
	public static final String MINION_TAG = "trnightmare_hell_minion";

	private static final EntityDataAccessor<Integer> ACTION =
			SynchedEntityData.defineId(HellBossEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> ACTION_START =
			SynchedEntityData.defineId(HellBossEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> PHASE =
			SynchedEntityData.defineId(HellBossEntity.class, EntityDataSerializers.INT);

	protected final ServerBossEvent bossEvent;

	protected HellBossEntity(EntityType<? extends HellBossEntity> type, Level level, BossEvent.BossBarColor color) {
		super(type, level);
		this.bossEvent = new ServerBossEvent(this.getDisplayName(), color, BossEvent.BossBarOverlay.NOTCHED_10);
		this.xpReward = 1500;
		this.setPersistenceRequired();
	}

	// ---- Per-boss tuning -----------------------------------------------------------------

	/** Applies tuned stats from the config. */
	protected abstract void applyStats(HellBossConfig cfg);

	/** HP fraction below which phase {@code phase} ends, or {@code <= 0} for no transition. */
	protected abstract double phaseThreshold(int phase);

	/** Fires when a phase begins - set per-phase behaviour here. */
	protected abstract void onPhase(int phase);

	/** Translation-key root for boss chat lines. */
	protected abstract String langKey();

	// ---- Synced state + action stages ----------------------------------------------------

	@Override
	protected void defineSynchedData(SynchedEntityData.@NotNull Builder builder) {
		super.defineSynchedData(builder);
		builder.define(ACTION, 0);
		builder.define(ACTION_START, 0);
		builder.define(PHASE, 1);
	}

	@Override
	public SpawnGroupData finalizeSpawn(@NotNull ServerLevelAccessor level, @NotNull DifficultyInstance difficulty,
										@NotNull MobSpawnType reason, @Nullable SpawnGroupData data) {
		HellBossConfig cfg = HellBossConfig.get();
		if (cfg != null) {
			this.applyStats(cfg);
		}
		// Fills health to the maximum that applyStats may just have changed. This runs even when
		// there is no config.
		this.setHealth(this.getMaxHealth());
		return super.finalizeSpawn(level, difficulty, reason, data);
	}

	/** Sets an attribute's base value (at least 1) if the attribute is present. */
	protected void setBase(Holder<Attribute> attribute, double value) {
		AttributeInstance inst = this.getAttribute(attribute);
		if (inst != null) {
			// Values below 1 are raised to 1, so a configured armor of 0 still gives 1.
			inst.setBaseValue(Math.max(1.0, value));
		}
	}

	/** Sets the base health, spiritual health, attack damage and armor. */
	protected void setCoreStats(double hp, double spiritual, double damage, double armor) {
		this.setBase(Attributes.MAX_HEALTH, hp);
		this.setBase(TensuraAttributes.MAX_SPIRITUAL_HEALTH, spiritual);
		this.setBase(Attributes.ATTACK_DAMAGE, damage);
		this.setBase(Attributes.ARMOR, armor);
	}

	public int action() {
		return this.entityData.get(ACTION);
	}

	public boolean acting() {
		return this.action() != 0;
	}

	/** Sub-tick age of the current action, from the synced start time. */
	public float actionAge(float partialTick) {
		// Elapsed ticks are now minus the start stored by begin(). For example, started at 1000,
		// now 1012, partial 0.5 gives 12.5.
		return (this.level().getGameTime() - this.entityData.get(ACTION_START)) + partialTick;
	}

	/** Whole-tick form of {@link #actionAge} for AI state machines. */
	protected int age() {
		// The cast truncates toward zero, so 12.9 becomes 12.
		return (int) this.actionAge(0.0F);
	}

	/** Current phase, 1-based. */
	public int phase() {
		return this.entityData.get(PHASE);
	}

	protected void begin(int actionId) {
		this.entityData.set(ACTION, actionId);
		// Storing the start time restarts actionAge() from 0 for the new action.
		this.entityData.set(ACTION_START, (int) this.level().getGameTime());
		this.getNavigation().stop();
	}

	protected void end() {
		// Only ACTION is cleared. ACTION_START keeps its old value until the next begin().
		this.entityData.set(ACTION, 0);
	}

	// ---- Stage harness: phases are the tracked stages ------------------------------------

	@Override
	public int bossStage() {
		// Stages are 0-based and phases are 1-based, so phase 1 is stage 0.
		return this.phase() - 1;
	}

	/**
	 * The stage is clamped so the phase stays within 1..bossStages().size().
	 */
	@Override
	public void statueStage(int stage) {
		// Sets the phase directly, without advance()'s heal or onPhase().
		this.entityData.set(PHASE, Mth.clamp(stage + 1, 1, this.bossStages().size()));
	}

	@Override
	public void enterBossStage(int stage) {
		// Steps through every phase up to the requested stage, so each one's heal and onPhase() run.
		int target = Mth.clamp(stage + 1, 1, this.bossStages().size());
		// Runs on the server only and only moves forward. A target at or below the current phase
		// leaves it unchanged.
		if (!this.level().isClientSide() && target > this.phase()) {
			while (this.phase() < target) {
				this.advance(this.phase() + 1);
			}
		}
	}

	/** Advances to {@code next}, restoring health and firing onPhase. */
	protected void advance(int next) {
		// The phase is set before the heal and onPhase(), so onPhase() already sees phase() ==
		// next.
		this.entityData.set(PHASE, next);
		BossPhaseHeal.restore(this);
		this.onPhase(next);
	}

	/** Whether a pending phase crossing may fire now. */
	protected boolean canAdvance() {
		return true;
	}

	/** Advances one phase once HP falls below the current phase's threshold. */
	protected void checkPhase() {
		int p = this.phase();
		// The last phase never advances. canAdvance() can hold a crossing back, and because this
		// runs every server tick, the check is retried later.
		if (p >= this.bossStages().size() || !this.canAdvance()) {
			return;
		}
		double t = this.phaseThreshold(p);
		// A threshold of 0 or less never fires. With 0.5 and max health 1000, the phase advances
		// once health drops below 500. At most one phase advances per call.
		if (t > 0.0 && this.getHealth() < this.getMaxHealth() * t) {
			this.advance(p + 1);
		}
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		// Clamped because the bar only takes 0..1, while health can exceed the maximum briefly.
		this.bossEvent.setProgress(Mth.clamp(this.getHealth() / this.getMaxHealth(), 0.0F, 1.0F));
		this.checkPhase();
		// Runs once every 20 ticks.
		if (this.tickCount % 20 == 0) {
			this.rallyMinions();
		}
	}

	// ---- Shared combat helpers -----------------------------------------------------------

	protected float damage(double multiplier) {
		return (float) (this.getAttributeValue(Attributes.ATTACK_DAMAGE) * multiplier);
	}

	protected DamageSource element(ResourceKey<DamageType> type) {
		return TensuraDamageTypes.getEntityDamageSource(this.level(), type, this);
	}

	/** Horizontal unit heading from body yaw. */
	public Vec3 fwd() {
		return Vec3.directionFromRotation(0.0F, this.getYRot());
	}

	/** Body + head turn toward {@code target} at {@code degPerTick}. */
	protected void face(@Nullable Entity target, float degPerTick) {
		if (target == null) return;
		double dx = target.getX() - this.getX();
		double dz = target.getZ() - this.getZ();
		// Skips targets almost straight above or below, where the horizontal angle is undefined.
		if (dx * dx + dz * dz < 1e-4) return;
		// atan2 measures the angle from +X. Subtracting 90 turns it into yaw, where 0 faces +Z. A
		// target due +Z gives atan2(1, 0) = 90°, so yaw 0.
		float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
		float yaw = Mth.approachDegrees(this.getYRot(), want, degPerTick);
		this.setYRot(yaw);
		this.setYBodyRot(yaw);
		this.setYHeadRot(yaw);
	}

	@Nullable
	protected ServerLevel server() {
		return this.level() instanceof ServerLevel sl ? sl : null;
	}

	// ---- Minions -------------------------------------------------------------------------

	/** True if {@code e} is a minion summoned by this boss. */
	public boolean isMinion(Entity e) {
		// Entities without the tag never match, because the tag has to equal this boss's UUID
		// string.
		return e != null && e.getPersistentData().getString(MINION_TAG).equals(this.getStringUUID());
	}

	/** True if {@code e} is a minion of any hell boss. */
	public static boolean isHellMinion(Entity e) {
		// Any owner counts, including minions whose boss is another one or is gone.
		return e != null && !e.getPersistentData().getString(MINION_TAG).isEmpty();
	}

	/**
	 * Whether this boss may strike {@code other}: living, non-spectator entities other than hell
	 * bosses, hell minions and moth husks; players unless in creative, owned entities, and mobs
	 * targeting this boss or a player.
	 */
	public boolean hostileTo(Entity other) {
		// The exclusions run first, so allies and spectators are rejected before the player and
		// owner rules apply.
		if (!(other instanceof LivingEntity living) || other == this || !living.isAlive() || other.isSpectator()
				|| other instanceof HellBossEntity || isHellMinion(other) || other instanceof MothHuskEntity) {
			return false;
		}
		if (other instanceof Player p) return !p.isCreative();
		// Any entity with an owner is fair game, whatever it is doing.
		if (other instanceof OwnableEntity o && o.getOwnerUUID() != null) return true;
		if (other instanceof Mob mob) {
			// Other mobs count only while they target this boss or any player.
			return mob.getTarget() == this || mob.getTarget() instanceof Player;
		}
		return false;
	}

	/** Spawns a minion of {@code type} at {@code pos}, tagged owned by this boss. */
	@Nullable
	protected <T extends Mob> T spawnMinion(EntityType<T> type, Vec3 pos) {
		ServerLevel level = this.server();
		if (level == null) {
			return null;
		}
		T minion = type.create(level);
		if (minion == null) {
			return null;
		}
		minion.moveTo(pos.x, pos.y, pos.z, this.random.nextFloat() * 360.0F, 0.0F);
		minion.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(pos)),
				MobSpawnType.MOB_SUMMONED, null);
		// The tag and persistence are set before addFreshEntity, so isMinion() holds from the
		// minion's first tick.
		minion.getPersistentData().putString(MINION_TAG, this.getStringUUID());
		minion.setPersistenceRequired();
		if (this.getTarget() != null) {
			minion.setTarget(this.getTarget());
		}
		level.addFreshEntity(minion);
		return minion;
	}

	/** Living minions owned by this boss within {@code radius}, of the given class. */
	protected <T extends Entity> List<T> minions(Class<T> cls, double radius) {
		return this.level().getEntitiesOfClass(cls, this.getBoundingBox().inflate(radius),
				e -> e.isAlive() && this.isMinion(e));
	}

	/** Points owned minions without a valid target back at the boss's target. */
	protected void rallyMinions() {
		LivingEntity target = this.getTarget();
		if (target == null) {
			return;
		}
		// inflate gives a 64-block box, not a sphere. Minions with no target, a dead target, or an
		// allied target are pointed back at the boss's target.
		for (Mob minion : this.minions(Mob.class, 64.0)) {
			LivingEntity cur = minion.getTarget();
			if (cur == null || cur == this || !cur.isAlive() || isHellMinion(cur) || cur instanceof HellBossEntity) {
				minion.setTarget(target);
			}
		}
	}

	// ---- Presentation --------------------------------------------------------------------

	/** Localized boss line, sent to every player within 64 blocks. */
	protected void say(String key, Object... args) {
		ServerLevel level = this.server();
		if (level == null) {
			return;
		}
		Component msg = Component.translatable(key, args).withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC);
		for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(64.0))) {
			p.sendSystemMessage(msg);
		}
	}

	/** The standing-surface Y at/under a column, scanning down up to 24 blocks from a start Y. */
	protected double floorBelow(double x, double startY, double z) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
				Mth.floor(x), Mth.floor(startY), Mth.floor(z));
		for (int i = 0; i < 24; i++) {
			if (!this.level().getBlockState(pos).getCollisionShape(this.level(), pos).isEmpty()) {
				// Returns the top of the first colliding block; a solid block at y=63 gives 64.0.
				return pos.getY() + 1.0;
			}
			pos.move(0, -1, 0);
		}
		// If no floor is found within 24 blocks, this returns 24 below the start, which need not
		// be a block surface.
		return startY - 24;
	}

	/** A position resolved to the floor under it. */
	protected Vec3 onFloor(Vec3 pos) {
		// Starting 1.5 above lets a point slightly inside a floor block resolve to that block's
		// top.
		return new Vec3(pos.x, this.floorBelow(pos.x, pos.y + 1.5, pos.z), pos.z);
	}

	// ---- Immunity frame ------------------------------------------------------------------

	@Override
	public boolean isInvulnerableTo(@NotNull DamageSource source) {
		if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL) || source.is(DamageTypes.CRAMMING)
				|| source.is(DamageTypes.DROWN)) {
			return true;
		}
		Entity attacker = source.getEntity();
		if (attacker != null && (this.isMinion(attacker) || attacker instanceof MothHuskEntity)) {
			// Own minions and moth husks cannot hurt the boss.
			return true;
		}
		return super.isInvulnerableTo(source);
	}

	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}

	// ---- Boss bar ------------------------------------------------------------------------

	@Override
	public void startSeenByPlayer(@NotNull ServerPlayer player) {
		super.startSeenByPlayer(player);
		this.bossEvent.addPlayer(player);
	}

	@Override
	public void stopSeenByPlayer(@NotNull ServerPlayer player) {
		super.stopSeenByPlayer(player);
		this.bossEvent.removePlayer(player);
	}

	@Override
	public void die(@NotNull DamageSource source) {
		super.die(source);
		this.bossEvent.removeAllPlayers();
		if (!this.level().isClientSide()) {
			// Only minions inside a 96-block box around the boss are killed, and only on the
			// server.
			for (Mob minion : this.minions(Mob.class, 96.0)) {
				minion.kill();
			}
			this.say(this.langKey() + ".death");
		}
	}

	@Override
	public void remove(@NotNull RemovalReason reason) {
		super.remove(reason);
		this.bossEvent.removeAllPlayers();
	}

	@Override
	public void setCustomName(@Nullable Component name) {
		super.setCustomName(name);
		this.bossEvent.setName(this.getDisplayName());
	}

	// ---- Persistence ---------------------------------------------------------------------

	@Override
	public void addAdditionalSaveData(@NotNull CompoundTag compound) {
		super.addAdditionalSaveData(compound);
		compound.putInt("Phase", this.phase());
	}

	@Override
	public void readAdditionalSaveData(@NotNull CompoundTag compound) {
		super.readAdditionalSaveData(compound);
		// Clamped, so a missing tag, which reads as 0, loads as phase 1.
		this.entityData.set(PHASE, Mth.clamp(compound.getInt("Phase"), 1, this.bossStages().size()));
		this.entityData.set(ACTION, 0); // an in-progress action is not resumed after loading
		// super may have loaded a custom name, so the bar name is refreshed to match.
		this.bossEvent.setName(this.getDisplayName());
	}

	protected static boolean sameOwner(Entity e, UUID owner) {
		// Same check as isMinion, but against any owner UUID, so it works without the boss entity.
		return e.getPersistentData().getString(MINION_TAG).equals(owner.toString());
	}
}
