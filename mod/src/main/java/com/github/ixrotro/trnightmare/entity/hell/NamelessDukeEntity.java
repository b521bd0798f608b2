/*
 * Runs a three-stage boss whose server tick picks one timed action at a time and fires its effect
 * on a set tick of that action. In stage 1 a separate shell pool soaks up damage, and the stage
 * advances when that pool runs out, not when health drops. From stage 2 onward hits carry the
 * element and status effect of a lineage index that rotates on a timer. In stage 3 he grows, acts
 * faster, opens daemon gates, and takes a name from each named victim he kills, which raises his
 * damage and heals him. Shell fraction, lineage, lineage start tick, name count and last name are
 * synced entity data so the client can draw them; the shell pool and the cooldowns live only on
 * the server.
 */
package com.github.ixrotro.trnightmare.entity.hell;

import com.github.ixrotro.trnightmare.config.mob.HellBossConfig;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.MonsterEntityTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Nameless Duke, a boss fought in three stages.
 * <p>
 * Stage 1, the shell: damage is absorbed by a separate shell pool; when it
 * is spent the shell shatters.<br>
 * Stage 2, the lineage: his attacks take the element and effect of one of
 * seven lineages, which he shifts through over time.<br>
 * Stage 3, the true form: he grows, acts faster, opens gates for daemons and
 * takes the names of named foes he kills, healing and growing stronger.
 */
public class NamelessDukeEntity extends HellBossEntity {
	/**
	 * Stage keys returned by bossStages; stage n here is phase() == n.
	 */
	public static final List<String> STAGES = List.of("shell", "lineage", "true_form");

	/**
	 * Action ids passed to begin() and read back through action(); 0 is left for no action, and
	 * customServerAiStep ends any id it does not know.
	 */
	public static final int SWEEP = 1, SLAM = 2, LANCES = 3, WAVE = 4, SHIFT = 5, GATE = 6, SHATTER = 7, REVEAL = 8;
	// total length and the tick the effect lands, in ticks
	public static final int SWEEP_TICKS = 28, SWEEP_HIT = 14;
	/**
	 * For each action, age() reaching the first value ends it, and the effect fires when age()
	 * equals the second value.
	 */
	public static final int SLAM_TICKS = 40, SLAM_HIT = 22;
	public static final int LANCES_TICKS = 36, LANCES_AT = 12;
	public static final int WAVE_TICKS = 30, WAVE_AT = 14;
	public static final int SHIFT_TICKS = 20, SHIFT_AT = 10;
	public static final int GATE_TICKS = 60, GATE_AT = 10;
	/**
	 * Shatter and reveal only play out for their length; checkPhase holds off phase changes until
	 * they end.
	 */
	public static final int SHATTER_TICKS = 50;
	public static final int REVEAL_TICKS = 50;

	// the seven lineages, in the order he cycles them
	public static final int LINEAGES = 7;

	/**
	 * Id of the stage 3 size modifier, checked so the modifier is only added once.
	 */
	private static final ResourceLocation TRUE_FORM_ID =
			ResourceLocation.fromNamespaceAndPath("trnightmare", "duke_true_form");
	/**
	 * Shell remaining as a 0..1 fraction of shellMax(), for display.
	 */
	private static final EntityDataAccessor<Float> SHELL =
			SynchedEntityData.defineId(NamelessDukeEntity.class, EntityDataSerializers.FLOAT);
	/**
	 * Current lineage index, kept in 0..6 by setLineage.
	 */
	private static final EntityDataAccessor<Integer> LINEAGE =
			SynchedEntityData.defineId(NamelessDukeEntity.class, EntityDataSerializers.INT);
	/**
	 * Game time, cast to int, at which the current lineage began; lineageAge measures from it.
	 */
	private static final EntityDataAccessor<Integer> LINEAGE_START =
			SynchedEntityData.defineId(NamelessDukeEntity.class, EntityDataSerializers.INT);
	/**
	 * How many names he has taken; nameBonus multiplies damage by it.
	 */
	private static final EntityDataAccessor<Integer> NAMES =
			SynchedEntityData.defineId(NamelessDukeEntity.class, EntityDataSerializers.INT);
	/**
	 * Most recent name taken, used by getDisplayName; empty until the first name.
	 */
	private static final EntityDataAccessor<String> LAST_NAME =
			SynchedEntityData.defineId(NamelessDukeEntity.class, EntityDataSerializers.STRING);

	/**
	 * Server-side shell pool in raw points, which may go below zero; checkPhase treats any value
	 * at or below zero as broken.
	 */
	private float shellHealth = 12000f;
	private int sweepCooldown;
	/**
	 * Starting values keep slam, lances, wave and gate from all being ready on the first idle
	 * tick; sweep starts ready.
	 */
	private int slamCooldown = 60;
	private int lanceCooldown = 60;
	private int waveCooldown = 100;
	private int gateCooldown = 80;

	public NamelessDukeEntity(EntityType<? extends NamelessDukeEntity> type, Level level) {
		super(type, level, BossEvent.BossBarColor.PURPLE);
		// Experience given on death.
		this.xpReward = 4000;
	}

	/**
	 * Base stats; applyStats later passes config values into setCoreStats.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return Monster.createMonsterAttributes()
				.add(Attributes.MAX_HEALTH, 24000D)
				.add(Attributes.ATTACK_DAMAGE, 450D)
				.add(Attributes.ATTACK_KNOCKBACK, 1.5D)
				.add(Attributes.MOVEMENT_SPEED, 0.30D)
				.add(Attributes.FOLLOW_RANGE, 64D)
				.add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
				.add(Attributes.ARMOR, 95D)
				.add(Attributes.ARMOR_TOUGHNESS, 30D)
				.add(Attributes.STEP_HEIGHT, 1.1D)
				.add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 34000D)
				.add(TensuraAttributes.MAX_MAGICULE, 2_000_000D)
				.add(TensuraAttributes.MAX_AURA, 1_000_000D);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SHELL, 1f);
		builder.define(LINEAGE, 0);
		builder.define(LINEAGE_START, 0);
		builder.define(NAMES, 0);
		builder.define(LAST_NAME, "");
	}

	@Override
	protected void applyStats(HellBossConfig cfg) {
		setCoreStats(cfg.dukeHealth, cfg.dukeSpiritualHealth, cfg.dukeAttack, cfg.dukeArmor);
		// Floored at 1, since a zero or negative config value would leave checkPhase to break the
		// shell on the first check.
		this.shellHealth = (float) Math.max(1D, cfg.dukeShellHealth);
	}

	/** The shell's pool, read from config each time it is needed. */
	private float shellMax() {
		HellBossConfig cfg = HellBossConfig.get();
		// Falls back to 12000 when no config is loaded, the same as the field's starting value.
		return (float) Math.max(1D, cfg == null ? 12000D : cfg.dukeShellHealth);
	}

	@Override
	public List<String> bossStages() {
		return STAGES;
	}

	@Override
	protected String langKey() {
		return "trnightmare.nameless_duke";
	}

	@Override
	protected double phaseThreshold(int phase) {
		// Stage 1 has a threshold of -1 because leaving it depends on the shell pool, not on
		// health.
		if (phase == 1) return -1D;
		HellBossConfig cfg = HellBossConfig.get();
		// Health fraction for entering the true form, 0.5 without a config.
		return cfg == null ? 0.5D : cfg.dukeTrueFormHealth;
	}

	@Override
	protected void checkPhase() {
		// The shell has its own pool so it's driven there, not by HP.
		if (phase() == 1 && shellHealth <= 0f && action() != SHATTER) {
			advance(2);
		} else if (action() == SHATTER || action() == REVEAL) {
			// No phase change while the shatter or reveal is playing out.
		} else {
			// Once the shell is gone, the normal health thresholds decide later phases.
			super.checkPhase();
		}
	}

	@Override
	protected void onPhase(int phase) {
		ServerLevel level = server();
		if (phase == 2) {
			// The pool and its synced fraction are both zeroed so the shell bar empties even if
			// the phase was forced by other means.
			shellHealth = 0f;
			entityData.set(SHELL, 0f);
			begin(SHATTER);
			// Each stage 2 starts on lineage 0 with a fresh lineage clock.
			setLineage(0);
			if (level != null) {
				HellFxEntity.visual(level, 13,
						position().add(0D, getBbHeight() * 0.55D, 0D),
						fwd(), getBbHeight(), 40, 0);
			}
			say("trnightmare.nameless_duke.shatter");
			playSound(SoundEvents.ANVIL_DESTROY, 3f, 0.5f);
		} else if (phase == 3) {
			begin(REVEAL);
			AttributeInstance scale = getAttribute(Attributes.SCALE);
			// ADD_MULTIPLIED_BASE 0.30 turns a base scale of 1.0 into 1.3; the hasModifier check
			// stops a second stage 3 entry from adding it again.
			if (scale != null && !scale.hasModifier(TRUE_FORM_ID)) {
				scale.addPermanentModifier(new AttributeModifier(TRUE_FORM_ID, 0.30D,
						AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
			}
			if (level != null) {
				HellFxEntity.visual(level, 16,
						position().add(0D, getBbHeight() * 0.55D, 0D),
						Vec3.ZERO, getBbHeight() * 1.5f, 30, -1);
			}
			say("trnightmare.nameless_duke.true_form");
			playSound(SoundEvents.WITHER_SPAWN, 3f, 0.6f);
		}
	}

	@Override
	public void statueStage(int stage) {
		super.statueStage(stage);
		if (stage > 0) {
			// Any statue stage past the first shows the shell as already gone.
			entityData.set(SHELL, 0f);
		}
	}

	public float shell() {
		return entityData.get(SHELL);
	}

	public int lineage() {
		return entityData.get(LINEAGE);
	}

	public float lineageAge(float partial) {
		// Ticks since the lineage began, plus the partial tick for smooth rendering; started at
		// 1000 with game time 1240 and partial 0.5, this gives 240.5.
		return level().getGameTime() - entityData.get(LINEAGE_START) + partial;
	}

	public int names() {
		return entityData.get(NAMES);
	}

	public String lastName() {
		return entityData.get(LAST_NAME);
	}

	private void setLineage(int lineage) {
		// floorMod wraps both ways, so 7 becomes 0 and -1 becomes 6; setting the index also
		// restarts the lineage clock.
		entityData.set(LINEAGE, Math.floorMod(lineage, LINEAGES));
		entityData.set(LINEAGE_START, (int) level().getGameTime());
	}

	private int lineageTicks() {
		HellBossConfig cfg = HellBossConfig.get();
		// With config the duration is floored at 60 ticks; in stage 3 it is halved, so the default
		// 240 becomes 120.
		int base = cfg == null ? 240 : Math.max(60, cfg.dukeLineageTicks);
		return phase() >= 3 ? base / 2 : base;
	}

	@Override
	protected void registerGoals() {
		goalSelector.addGoal(0, new FloatGoal(this));
		goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 24f));
		targetSelector.addGoal(1, new HurtByTargetGoal(this));
		targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
	}

	private float nameBonus() {
		HellBossConfig cfg = HellBossConfig.get();
		// Adds 0.15 per name by default, so three names multiply damage by 1.45.
		return 1F + (float) (cfg == null ? 0.15D : cfg.dukeNameAttack) * names();
	}

	@Override
	protected float damage(double scale) {
		// Every attack's damage passes through this, so taken names strengthen sweep, slam, lances
		// and wave alike.
		return super.damage(scale) * nameBonus();
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		if (phase() == 1) {
			// Resends the shell fraction each stage 1 tick so a changed config shellMax shows up
			// without a hit.
			entityData.set(SHELL, Mth.clamp(shellHealth / shellMax(), 0f, 1f));
		}
		// Sweep recovers even during other actions, while the other cooldowns only count down when
		// he is idle.
		if (sweepCooldown > 0) sweepCooldown--;
		if (!acting()) {
			if (slamCooldown > 0) slamCooldown--;
			if (lanceCooldown > 0) lanceCooldown--;
			if (waveCooldown > 0) waveCooldown--;
			if (gateCooldown > 0) gateCooldown--;
		}

		// While the shell holds, the lineage turns over every 120 ticks.
		if (phase() == 1 && tickCount % 120 == 0) {
			// In stage 1 the lineage turns by tickCount; in later stages choose() starts SHIFT
			// once lineageAge reaches lineageTicks().
			setLineage(lineage() + 1);
		}
		// In true form he periodically turns on the nearest named foe.
		if (phase() >= 3 && tickCount % 100 == 0) {
			seekName();
		}

		LivingEntity target = getTarget();
		// A dead target is treated the same as having none.
		if (target != null && !target.isAlive()) target = null;

		if (!acting()) {
			// choose() starts at most one action, and the switch below only runs from the next
			// tick.
			choose(target);
			return;
		}
		int t = age();
		switch (action()) {
			case SWEEP -> {
				face(target, 18f);
				// In stage 3 a second sweep lands 8 ticks after the first, at tick 22, still
				// before the action ends at 28.
				if (t == SWEEP_HIT || (phase() >= 3 && t == SWEEP_HIT + 8)) sweep();
				if (t >= SWEEP_TICKS) end();
			}
			case SLAM -> {
				// Slam turns toward the target for the first 18 ticks, then stays locked so the
				// blow at tick 22 can be dodged.
				face(target, t < 18 ? 12f : 0f);
				if (t == SLAM_HIT) slam();
				if (t >= SLAM_TICKS) end();
			}
			case LANCES -> {
				face(target, 10f);
				// With no target at tick 12 the lances are skipped, but the action still runs to
				// its end.
				if (t == LANCES_AT && target != null) lances(target);
				if (t >= LANCES_TICKS) end();
			}
			case WAVE -> {
				if (t == WAVE_AT) wave();
				if (t >= WAVE_TICKS) end();
			}
			case SHIFT -> {
				if (t == SHIFT_AT) {
					setLineage(lineage() + 1);
					ServerLevel level = server();
					if (level != null) {
						HellFxEntity.visual(level, 16,
								position().add(0D, getBbHeight() * 0.55D, 0D),
								Vec3.ZERO, getBbHeight(), SHIFT_TICKS + 4, lineage());
					}
					// Pitch rises with the new lineage, from 0.5 for lineage 0 up to 1.1 for
					// lineage 6.
					playSound(SoundEvents.BEACON_POWER_SELECT, 3f, 0.5f + lineage() * 0.1f);
				}
				if (t >= SHIFT_TICKS) end();
			}
			case GATE -> {
				if (t == GATE_AT) gates();
				if (t >= GATE_TICKS) end();
			}
			case SHATTER -> {
				if (t >= SHATTER_TICKS) end();
			}
			case REVEAL -> {
				if (t >= REVEAL_TICKS) end();
			}
			default -> end();
		}
	}

	private void choose(@Nullable LivingEntity target) {
		// Once the current lineage has run its time, shift to the next one.
		if (phase() >= 2 && lineageAge(0f) >= lineageTicks()) {
			begin(SHIFT);
			return;
		}
		if (target == null) return;

		double dist = distanceTo(target);
		int p = phase();
		// Pace shrinks the cooldowns set below; in stage 3 the sweep cooldown is round(40 × 0.65)
		// = 26 and the lance cooldown is round(130 × 0.65) = 85.
		float pace = p >= 3 ? 0.65f : p == 2 ? 0.8f : 1f;
		// One roll per idle tick, and each roll-gated attack wants a different value, so in stage
		// 2 lances start on about one ready tick in nine and in stage 3 on one in six.
		int roll = random.nextInt(p >= 3 ? 6 : 9);
		HellBossConfig cfg = HellBossConfig.get();
		int cap = cfg == null ? 4 : cfg.dukeMaxDaemons;

		// Gates need stage 3, a spent cooldown, a roll of 0, and fewer minions than the cap within
		// 64 blocks.
		if (p >= 3 && gateCooldown <= 0 && minions(Mob.class, 64D).size() < cap && roll == 0) {
			gateCooldown = 600;
			begin(GATE);
			playSound(SoundEvents.END_PORTAL_SPAWN, 2f, 0.6f);
			return;
		}
		// Sweep ignores the roll, so a target within 4.2 blocks is swept as soon as the sweep
		// cooldown allows.
		if (dist < 4.2D && sweepCooldown <= 0) {
			sweepCooldown = Math.round(40f * pace);
			begin(SWEEP);
			return;
		}
		// Slam is only used in stage 1 and has a fixed 140-tick cooldown that pace does not
		// change.
		if (p == 1 && slamCooldown <= 0 && dist < 9D && roll == 1) {
			slamCooldown = 140;
			begin(SLAM);
			return;
		}
		if (p >= 2 && lanceCooldown <= 0 && roll == 1) {
			lanceCooldown = Math.round(130f * pace);
			begin(LANCES);
			return;
		}
		if (p >= 2 && waveCooldown <= 0 && dist < 12D && roll == 2) {
			waveCooldown = Math.round(170f * pace);
			begin(WAVE);
			return;
		}
		// Repaths every fifth idle tick when no attack is chosen, 25% faster in stage 3.
		if (tickCount % 5 == 0) {
			getNavigation().moveTo(target, p >= 3 ? 1.25D : 1.0D);
		}
		getLookControl().setLookAt(target, 30f, 30f);
	}

	// ── attacks ──

	/** A frontal arc hitting every hostile within 4.5 blocks in front of him. */
	private void sweep() {
		// The victim search is a box; the checks below cut it down to a front half-disc of radius
		// 4.5.
		Vec3 fwd = fwd();
		for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class,
				getBoundingBox().inflate(4.5D, 1.5D, 4.5D), this::hostileTo)) {
			Vec3 rel = victim.position().subtract(position()).multiply(1D, 0D, 1D);
			// The victim's half width is taken off its distance, so wide entities are hit by their
			// edge.
			if (rel.length() - victim.getBbWidth() * 0.5D > 4.5D) continue;
			// A negative dot product means the victim is more than 90° off his facing; a victim
			// standing at his very centre is not skipped.
			if (rel.lengthSqr() > 1e-4 && rel.normalize().dot(fwd) < 0D) continue; // behind
			// Clearing the hurt cooldown keeps a recent hit from blocking this one, which lets the
			// stage 3 double sweep land.
			victim.invulnerableTime = 0;
			if (phase() == 1) {
				if (victim.hurt(damageSources().mobAttack(this), damage(1.0))) {
					// Vanilla knockback pushes opposite to the given x and z, so passing -fwd
					// throws the victim along his facing.
					victim.knockback(1.0D, -fwd.x, -fwd.z);
				}
			} else {
				// After stage 1, sweeps deal lineage damage and effects in place of plain physical
				// damage.
				lineageHit(victim, lineage(), damage(1.0));
			}
		}
		playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 2.5f, 0.5f);
	}

	/** A wide ground blow a little in front of him. */
	private void slam() {
		ServerLevel level = server();
		if (level == null) return;
		// The blow lands 2.2 blocks ahead, moved to the floor, and the damage is handed to the
		// spawned effect entity along with the current lineage.
		Vec3 at = onFloor(position().add(fwd().scale(2.2D)));
		HellFxEntity.spawn(level, 12, at, Vec3.ZERO, 10f, 26, lineage(), this, damage(1.1));
		playSound(SoundEvents.GENERIC_EXPLODE.value(), 2.5f, 0.5f);
		playSound(SoundEvents.ANVIL_LAND, 2.5f, 0.4f);
	}

	/** Lances on the target and scattered around where it is heading. */
	private void lances(LivingEntity target) {
		ServerLevel level = server();
		if (level == null) return;
		int count = phase() >= 3 ? 8 : 5;
		for (int i = 0; i < count; i++) {
			// Lance 0 always lands where the target stands right now.
			Vec3 at = target.position();
			if (i > 0) {
				// The angle steps about 2.4 radians per lance with up to 1 of jitter so the ring
				// spreads out; the radius is 2 to 6 blocks.
				double a = i * 2.4D + random.nextDouble();
				double r = 2D + random.nextDouble() * 4D;
				// The ring is centred on where the target's horizontal velocity would carry it in
				// 12 ticks.
				at = at.add(target.getDeltaMovement().multiply(1D, 0D, 1D).scale(12D))
						.add(Math.cos(a) * r, 0D, Math.sin(a) * r);
			}
			// In stage 3 each lance takes a random lineage from 0..6; before that, all use the
			// current one.
			int kind = phase() >= 3 ? random.nextInt(7) : lineage();
			HellFxEntity.spawn(level, 11, onFloor(at), Vec3.ZERO, 1.8f, 36, kind, this, damage(1.0));
		}
		playSound(SoundEvents.BEACON_ACTIVATE, 2.5f, 1.4f);
	}

	/** A wide wave rolling out from under him. */
	private void wave() {
		ServerLevel level = server();
		if (level == null) return;
		// Centred under him rather than in front, so it also reaches foes behind him.
		HellFxEntity.spawn(level, 12, onFloor(position()), Vec3.ZERO, 14f, 28, lineage(), this, damage(0.9));
		playSound(SoundEvents.WARDEN_SONIC_BOOM, 2.5f, 0.7f);
	}

	/** Two gates, one on each side of him. */
	private void gates() {
		ServerLevel level = server();
		if (level == null) return;
		Vec3 fwd = fwd();
		// fwd turned 90° in the horizontal plane; i = -1 and i = 1 place the two gates 4.5 blocks
		// to either side and 1.5 ahead.
		Vec3 side = new Vec3(-fwd.z, 0D, fwd.x);
		// Below half health the second gate opens with kind 1.
		boolean desperate = getHealth() < getMaxHealth() * 0.5f;
		for (int i = -1; i <= 1; i += 2) {
			Vec3 at = onFloor(position().add(side.scale(i * 4.5D)).add(fwd.scale(1.5D)));
			// The gates carry zero damage; below half health the gate on the i = 1 side is kind 1.
			HellFxEntity.spawn(level, 14, at, fwd, 2.4f, 80, desperate && i > 0 ? 1 : 0, this, 0f);
		}
	}

	/**
	 * Spawns a daemon from a gate, unless the daemon cap is already reached.
	 *
	 * @param kind 0 greater daemon, 1 arch daemon.
	 */
	void gateSpawn(Vec3 at, int kind) {
		HellBossConfig cfg = HellBossConfig.get();
		int cap = cfg == null ? 4 : cfg.dukeMaxDaemons;
		// The cap is checked again at spawn time, because minions may have been added between
		// choose() and the gate opening.
		if (minions(Mob.class, 64D).size() >= cap) return;
		if (kind == 1) {
			spawnMinion(MonsterEntityTypes.ARCH_DAEMON.get(), at);
		} else {
			spawnMinion(MonsterEntityTypes.GREATER_DAEMON.get(), at);
		}
		playSound(SoundEvents.ENDERMAN_TELEPORT, 2f, 0.4f);
	}

	// ── lineages ──

	/**
	 * Hits with the element and status effect of the given lineage; the wind
	 * lineage also throws the victim away from him.
	 */
	void lineageHit(LivingEntity victim, int lineage, float amount) {
		// floorMod lets any int be passed; the default branch covers index 6.
		int l = Math.floorMod(lineage, LINEAGES);
		ResourceKey<DamageType> type;
		Holder<MobEffect> effect;
		int duration;
		int amp = 0;
		switch (l) {
			case 0 -> {
				type = TensuraDamageTypes.LIGHT_ELEMENTAL;
				effect = TensuraMobEffects.getReference(TensuraMobEffects.FLASHED_BLINDNESS);
				duration = 40;
			}
			case 1 -> {
				type = TensuraDamageTypes.ICE_ELEMENTAL;
				effect = TensuraMobEffects.getReference(TensuraMobEffects.CHILL);
				duration = 100;
				amp = 1;
			}
			case 2 -> {
				type = TensuraDamageTypes.LIGHTNING_ELEMENTAL;
				effect = TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS);
				duration = 80;
				amp = 1;
			}
			case 3 -> {
				type = TensuraDamageTypes.DARKNESS_ELEMENTAL;
				effect = TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS);
				duration = 60;
			}
			case 4 -> {
				type = TensuraDamageTypes.FIRE_ELEMENTAL;
				effect = TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN);
				duration = 80;
			}
			case 5 -> {
				type = TensuraDamageTypes.WIND_ELEMENTAL;
				effect = TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE);
				duration = 40;
				amp = 2;
			}
			default -> {
				type = TensuraDamageTypes.CORROSION;
				effect = TensuraMobEffects.getReference(TensuraMobEffects.FATAL_POISON);
				duration = 100;
			}
		}
		// The effect and the wind push are only applied when the hit actually lands.
		if (victim.hurt(element(type), amount)) {
			victim.addEffect(new MobEffectInstance(effect, duration, amp), this);
			if (l == 5) {
				Vec3 push = victim.position().subtract(position()).multiply(1D, 0D, 1D);
				// A victim standing exactly on him is pushed along his facing, since normalizing a
				// zero vector has no direction.
				push = push.lengthSqr() < 1e-4 ? fwd() : push.normalize();
				victim.setDeltaMovement(victim.getDeltaMovement().add(push.scale(1.3D)).add(0D, 0.45D, 0D));
				// Setting hurtMarked makes the changed velocity get sent to the client, so players
				// feel the push.
				victim.hurtMarked = true;
			}
		}
	}

	/** The name a killed thing carries, whether it's a player or a mob. */
	@Nullable
	private static String nameOf(LivingEntity victim) {
		if (victim instanceof Player player) {
			return player.getGameProfile().getName();
		}
		IExistence existence = TensuraStorages.getExistenceFrom(victim);
		String name = existence == null ? null : existence.getName();
		// Blank or missing names count as none, so nameless mobs never give a name.
		return name == null || name.isBlank() ? null : name;
	}

	/** Targets the nearest hostile non-player within 24 blocks that carries a name. */
	private void seekName() {
		LivingEntity best = null;
		double bestD = Double.MAX_VALUE;
		// Players are skipped here and left to the target goals; the search is a 24-block box, and
		// the nearest entity is picked by squared distance.
		for (LivingEntity other : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(24D), this::hostileTo)) {
			if (other instanceof Player) continue; // players are left to normal targeting
			if (nameOf(other) == null) continue;
			double d = distanceToSqr(other);
			if (d < bestD) {
				bestD = d;
				best = other;
			}
		}
		// With no named foe nearby, the current target is kept.
		if (best != null) setTarget(best);
	}

	@Override
	public boolean killedEntity(@NotNull ServerLevel level, @NotNull LivingEntity victim) {
		// The base result is returned whatever happens with the name.
		boolean out = super.killedEntity(level, victim);
		String name = nameOf(victim);
		if (phase() >= 3 && name != null) {
			takeName(level, victim, name);
		}
		return out;
	}

	private void takeName(ServerLevel level, LivingEntity victim, String name) {
		HellBossConfig cfg = HellBossConfig.get();
		int max = cfg == null ? 7 : cfg.dukeMaxNames;
		// Kills past the cap, 7 by default, give nothing: no heal and no name change.
		if (names() >= max) return;
		entityData.set(NAMES, names() + 1);
		entityData.set(LAST_NAME, name);
		// Heals a fraction of max health, 0.08 by default, so 1920 of the base 24000.
		heal(getMaxHealth() * (float) (cfg == null ? 0.08D : cfg.dukeNameHeal));
		// The boss bar is renamed because getDisplayName now uses the new last name.
		bossEvent.setName(getDisplayName());
		HellFxEntity.visual(level, 15,
				victim.position().add(0D, victim.getBbHeight() * 0.5D, 0D),
				position().add(0D, getBbHeight() * 0.85D, 0D), 1f, 30, names());
		say("trnightmare.nameless_duke.name_taken", name);
		playSound(SoundEvents.WITHER_AMBIENT, 3f, 0.5f);
	}

	@Override
	public @NotNull Component getDisplayName() {
		// With no entity data yet, an empty last name, or a custom name, the normal name is shown.
		String name = entityData == null ? "" : lastName();
		if (name == null || name.isEmpty() || hasCustomName()) {
			return super.getDisplayName();
		}
		return Component.translatable("entity.trnightmare.nameless_duke.named", name);
	}

	// ── damage ──

	/** While the shell holds, damage goes to the shell instead of health. */
	@Override
	protected void actuallyHurt(@NotNull DamageSource source, float amount) {
		// Sources that bypass invulnerability skip the shell and go straight to health.
		if (phase() == 1 && shellHealth > 0f && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			HellBossConfig cfg = HellBossConfig.get();
			// The shell takes 0.75 of each hit by default, so a 1000 hit removes 750 and the
			// default 12000 shell lasts through 16000 raw damage.
			shellHealth -= amount * (float) (cfg == null ? 0.75D : cfg.dukeShellDamageTaken);
			entityData.set(SHELL, Mth.clamp(shellHealth / shellMax(), 0f, 1f));
			playSound(SoundEvents.ANVIL_HIT, 1.2f, 0.5f + random.nextFloat() * 0.2f);
			// Returning here means health is untouched while the shell holds.
			return;
		}
		super.actuallyHurt(source, amount);
	}

	@Override
	public void addAdditionalSaveData(@NotNull CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putFloat("Shell", shellHealth);
		tag.putInt("Lineage", lineage());
		tag.putInt("Names", names());
		tag.putString("LastName", lastName());
	}

	@Override
	public void readAdditionalSaveData(@NotNull CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// A save with no shell entry starts with a full shell.
		this.shellHealth = tag.contains("Shell") ? tag.getFloat("Shell") : shellMax();
		// Past stage 1 the shell is forced to zero whatever was saved.
		if (phase() > 1) shellHealth = 0f;
		entityData.set(SHELL, phase() > 1 ? 0f : Mth.clamp(shellHealth / shellMax(), 0f, 1f));
		// The lineage start is not saved, so a loaded lineage starts its time afresh.
		setLineage(tag.getInt("Lineage"));
		entityData.set(NAMES, tag.getInt("Names"));
		entityData.set(LAST_NAME, tag.getString("LastName"));
		// Restores the boss bar title, which would otherwise lose a loaded last name.
		bossEvent.setName(getDisplayName());
	}

	@Override
	protected SoundEvent getAmbientSound() {
		// Armour clatter while shelled, soul sounds after.
		return phase() == 1 ? SoundEvents.ARMOR_EQUIP_IRON.value() : SoundEvents.SOUL_ESCAPE.value();
	}

	@Override
	protected SoundEvent getHurtSound(@NotNull DamageSource source) {
		return phase() == 1 ? SoundEvents.ANVIL_HIT : SoundEvents.WITHER_HURT;
	}

	@Override
	protected SoundEvent getDeathSound() {
		return SoundEvents.WITHER_DEATH;
	}

	@Override
	protected float getSoundVolume() {
		return 2.5f;
	}

	@Override
	public float getVoicePitch() {
		// Pitch falls between 0.5 and 0.6.
		return 0.5f + random.nextFloat() * 0.1f;
	}
}
