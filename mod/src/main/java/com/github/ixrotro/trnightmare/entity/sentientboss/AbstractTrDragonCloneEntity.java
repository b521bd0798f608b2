/*
 * A dragon clone entity that keeps its role flags, spawn EP and summoner UUID in persistent NBT
 * under the keys below. Spawning and skill bootstrap both mark it as no-plunder and as skipping
 * its EP drop. Bootstrap then applies the stored EP, permanent effects, the Tensura owner and bond
 * skill changes. A clone with a summoner that is not a trial clone counts as player-owned. Each
 * server tick it checks bond expiry, defends its owner and follows the owner. The hurt, targeting
 * and interaction overrides shield the summoner and its subordinates.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import com.github.ixrotro.trnightmare.feature.dragon.DragonCloneSpawnHelper;
import com.github.ixrotro.trnightmare.feature.dragon.DragonType;
import com.github.ixrotro.trnightmare.feature.friendship.DragonBondData;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jetbrains.annotations.Nullable;

/** Tensura {@link PlayerLikeEntity} dragon subordinate clone. */
public abstract class AbstractTrDragonCloneEntity extends AbstractTrFlyingSentientBossEntity implements ISubordinate {
	/**
	 * Persistent-data keys. SPAWN_EP_KEY is read by applySpawnEpFromTag, and the presence of a
	 * UUID under SUMMONER_KEY decides whether the clone is player-owned.
	 */
	public static final String SPAWN_EP_KEY = "trnightmare_dragon_clone_spawn_ep";
	public static final String NO_PLUNDER_KEY = "trnightmare_dragon_clone_no_plunder";
	public static final String TRIAL_KEY = "trnightmare_dragon_clone_trial";
	public static final String SUMMONER_KEY = "trnightmare_dragon_clone_summoner";
	public static final String ALLY_BODY_DOUBLE_KEY = "trnightmare_dragon_clone_ally";
	public static final String DRAGON_BOND_SUMMON_KEY = "trnightmare_dragon_bond_summon";
	public static final String DRAGON_BOND_EXPIRE_AT_KEY = "trnightmare_dragon_bond_expire_at";

	protected AbstractTrDragonCloneEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
		super(type, level);
	}

	public abstract DragonType dragonType();

	@Override
	protected SentientBossDefinition definition() {
		return dragonType().definition();
	}

	@Override
	protected String texturePathUnderHumanoids() {
		return "textures/humanoids/" + dragonType().id() + ".png";
	}

	/** Only clones with a summoner keep Tensura ownership. */
	@Override
	protected boolean preservesTensuraOwnership() {
		return getSummonerId() != null;
	}

	@Override
	public SpawnGroupData finalizeSpawn(
			ServerLevelAccessor level,
			DifficultyInstance difficulty,
			MobSpawnType reason,
			@Nullable SpawnGroupData spawnData
	) {
		SpawnGroupData data = super.finalizeSpawn(level, difficulty, reason, spawnData);
		// These two flags are set again in afterSkillBootstrap.
		TensuraStorages.getExistenceFrom(this).setSkippingEPDrop(true);
		getPersistentData().putBoolean(NO_PLUNDER_KEY, true);
		return data;
	}

	@Override
	protected boolean appliesDefinitionEpOnBootstrap() {
		return false;
	}

	@Override
	protected boolean keepAirborneByDefault() {
		return false;
	}

	@Override
	protected boolean shouldUseOwnerFollowGoal() {
		return false;
	}

	@Override
	protected void afterSkillBootstrap() {
		// super runs first, so every value written below is applied after the parent's bootstrap
		// work.
		super.afterSkillBootstrap();
		TensuraStorages.getExistenceFrom(this).setSkippingEPDrop(true);
		getPersistentData().putBoolean(NO_PLUNDER_KEY, true);
		applySpawnEpFromTag();
		applyCloneImmunities();
		syncSubordinateOwnerFromSummoner();
		applyBondedSkillChanges();
	}

	private void applyBondedSkillChanges() {
		UUID summoner = getSummonerId();
		// Skipped for trial clones, clones with no summoner and the client side. Changes are
		// applied only when the summoner is found as a player in this server level.
		if (isTrialClone() || summoner == null || !(level() instanceof ServerLevel server)) {
			return;
		}
		if (server.getPlayerByUUID(summoner) instanceof ServerPlayer owner) {
			DragonBondData.applySkillChanges(owner, dragonType(), this);
		}
	}

	public void applySpawnEpFromTag() {
		double ep = getPersistentData().getDouble(SPAWN_EP_KEY);
		// A missing key reads as 0.0, so nothing is applied. For example, 1000 sets max EP and EP
		// to 1000, with aura and magicule at 500 each.
		if (ep > 0.0) {
			applyExistencePoints(ep, ep);
		}
	}

	protected void applyCloneImmunities() {
		// Duration -1 makes the effect infinite, with amplifier 0, not ambient, no particles and a
		// visible icon.
		addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY), -1, 0, false, false, true));
		addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON), -1, 0, false, false, true));
	}

	protected void applyExistencePoints(double ep, double maxEp) {
		// Each Tensura call is looked up by reflection and run in order. Any failure stops the
		// remaining steps silently, so the values written before the failure stay.
		try {
			Class<?> helper = Class.forName("io.github.manasmods.tensura.util.EnergyHelper");
			helper.getMethod("setBaseMaxEP", LivingEntity.class, double.class).invoke(null, this, maxEp);
			helper.getMethod("setMaxAura", LivingEntity.class, double.class).invoke(null, this, maxEp / 2.0);
			helper.getMethod("setMaxMagicule", LivingEntity.class, double.class).invoke(null, this, maxEp / 2.0);
			Class<?> storages = Class.forName("io.github.manasmods.tensura.storage.TensuraStorages");
			Object existence = storages.getMethod("getExistenceFrom", LivingEntity.class).invoke(null, this);
			existence.getClass().getMethod("setEP", double.class).invoke(existence, ep);
			existence.getClass().getMethod("setAura", double.class).invoke(existence, ep / 2.0);
			existence.getClass().getMethod("setMagicule", double.class).invoke(existence, ep / 2.0);
			existence.getClass().getMethod("markDirty").invoke(existence);
		} catch (Throwable ignored) {
			// Tensura stats are applied best-effort.
		}
	}

	public boolean isTrialClone() {
		return getPersistentData().getBoolean(TRIAL_KEY);
	}

	public void markTrialClone() {
		getPersistentData().putBoolean(TRIAL_KEY, true);
	}

	public boolean isAllyBodyDoubleClone() {
		return getPersistentData().getBoolean(ALLY_BODY_DOUBLE_KEY);
	}

	public void markAllyBodyDoubleClone() {
		getPersistentData().putBoolean(ALLY_BODY_DOUBLE_KEY, true);
	}

	@Nullable
	public UUID getSummonerId() {
		CompoundTag data = getPersistentData();
		// Returns null when no UUID is stored, which makes the clone not player-owned.
		return data.hasUUID(SUMMONER_KEY) ? data.getUUID(SUMMONER_KEY) : null;
	}

	/**
	 * A static form that writes the flag into a tag the caller holds. isNoPlunder reads the same
	 * key from any living entity.
	 */
	public static void markNoPlunder(CompoundTag tag) {
		tag.putBoolean(NO_PLUNDER_KEY, true);
	}

	public static boolean isNoPlunder(LivingEntity entity) {
		return entity.getPersistentData().getBoolean(NO_PLUNDER_KEY);
	}

	private boolean isPlayerOwnedClone() {
		// This check gates the tick behaviour, the damage filtering, the player targeting and
		// owner interaction.
		return !isTrialClone() && getSummonerId() != null;
	}

	/** Keeps Tensura ownership aligned with the summoner. */
	private void syncSubordinateOwnerFromSummoner() {
		if (!isPlayerOwnedClone() || !(level() instanceof ServerLevel server)) {
			return;
		}
		Player owner = server.getPlayerByUUID(getSummonerId());
		if (owner != null) {
			// If the summoner is not in this level, nothing is synced on this bootstrap.
			DragonCloneSpawnHelper.applyTensuraSubordinateOwner(owner, this);
			SubordinateHelper.removeTarget(this);
		}
	}

	@Override
	public void tick() {
		super.tick();
		// Client side and non-owned clones only run the parent tick.
		if (level().isClientSide() || !isPlayerOwnedClone()) {
			return;
		}
		tickDragonBondLifetime();
		tickProtectOwner();
		tickSubordinateMovement();
	}

	/** Bond-summoned clones disappear when their bond window lapses. */
	private void tickDragonBondLifetime() {
		CompoundTag tag = getPersistentData();
		if (!tag.getBoolean(DRAGON_BOND_SUMMON_KEY)) {
			return;
		}
		long expireAt = tag.getLong(DRAGON_BOND_EXPIRE_AT_KEY);
		// An expiry of 0 (unset) never expires. With expireAt 12000, the clone is discarded on the
		// first tick where game time is at least 12000.
		if (expireAt > 0L && level().getGameTime() >= expireAt) {
			discard();
		}
	}

	private void tickSubordinateMovement() {
		if (isOrderedToSit()) {
			getNavigation().stop();
			setTarget(null);
			// While sitting, horizontal motion is zeroed and vertical motion is damped each tick,
			// for example -1.0, then -0.85, then about -0.72.
			setDeltaMovement(0.0, getDeltaMovement().y * 0.85, 0.0);
			return;
		}
		LivingEntity owner = SubordinateHelper.getSubordinateOwner(this);
		if (owner == null || isWandering()) {
			return;
		}
		double dist = distanceTo(owner);
		// Beyond 14 blocks the clone paths to its owner, and under 6 it stops. Between those
		// distances any current path continues, which avoids stop-start jitter at one threshold.
		if (dist > 14.0) {
			getNavigation().moveTo(owner, 1.0);
		} else if (dist < 6.0) {
			getNavigation().stop();
		}
	}

	/**
	 * Targets whoever last hurt the owner, unless they are allied with or subordinate to the owner.
	 */
	private void tickProtectOwner() {
		if (isOrderedToSit()) {
			return;
		}
		LivingEntity owner = SubordinateHelper.getSubordinateOwner(this);
		if (owner == null || !owner.isAlive()) {
			return;
		}
		LivingEntity aggressor = owner.getLastHurtByMob();
		// Falls back to the entity behind the owner's last damage source when no last-hurt-by mob
		// is recorded.
		if (aggressor == null && owner.getLastDamageSource() != null && owner.getLastDamageSource().getEntity() instanceof LivingEntity attacker) {
			aggressor = attacker;
		}
		if (aggressor == null || !aggressor.isAlive() || aggressor == this || aggressor == owner || aggressor.isAlliedTo(owner)) {
			return;
		}
		if (SubordinateHelper.isSubordinate(owner, aggressor) || SubordinateHelper.isSubordinate(aggressor, owner)) {
			return;
		}
		// Retargets only when the current target is missing, dead, the owner or allied to the
		// owner, so an ongoing fight with a valid enemy is not interrupted.
		if (getTarget() == null || !getTarget().isAlive() || getTarget() == owner || getTarget().isAlliedTo(owner)) {
			setTarget(aggressor);
		}
	}

	@Override
	public InteractionResult mobInteract(Player player, InteractionHand hand) {
		// A right-click from a player this clone is subordinate to cycles its commands and
		// consumes the interaction on both sides.
		if (isPlayerOwnedClone() && SubordinateHelper.isSubordinate(player, this)) {
			cycleCommands(this, player);
			return InteractionResult.sidedSuccess(level().isClientSide());
		}
		return super.mobInteract(player, hand);
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Damage from the summoner or from an entity this clone is subordinate to is rejected
		// before the parent handles it.
		if (isPlayerOwnedClone() && source.getEntity() instanceof LivingEntity attacker) {
			UUID summoner = getSummonerId();
			if (summoner != null && summoner.equals(attacker.getUUID())) {
				return false;
			}
			if (SubordinateHelper.isSubordinate(attacker, this)) {
				return false;
			}
		}
		boolean hurt = super.hurt(source, amount);
		if (hurt && isPlayerOwnedClone() && source.getEntity() instanceof LivingEntity attacker) {
			UUID summoner = getSummonerId();
			if (summoner != null && summoner.equals(attacker.getUUID())) {
				setTarget(null);
			} else if (SubordinateHelper.isSubordinate(attacker, this)) {
				setTarget(null);
			}
		}
		return hurt;
	}

	@Override
	protected boolean shouldTargetPlayer(Player player) {
		// The summoner and players this clone is subordinate to are never chosen as player
		// targets. Everyone else falls through to the parent's rule.
		if (isPlayerOwnedClone()) {
			UUID summoner = getSummonerId();
			if (summoner != null && summoner.equals(player.getUUID())) {
				return false;
			}
			if (SubordinateHelper.isSubordinate(player, this)) {
				return false;
			}
		}
		return super.shouldTargetPlayer(player);
	}

	@Override
	protected boolean usesTensuraMobilityAssist() {
		// Mobility assist is off while the clone is ordered to sit.
		return !isOrderedToSit() && super.usesTensuraMobilityAssist();
	}
}
