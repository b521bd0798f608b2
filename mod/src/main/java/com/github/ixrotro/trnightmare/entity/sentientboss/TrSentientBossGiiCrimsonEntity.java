/*
 * Runs a staged boss with two phases, crimson and rogue, and keeps the phase as a boolean flag in
 * the entity's persistent data. The rogue phase can start in four ways: health falls below fifteen
 * percent of max (checked in hurt and tick), the first non-command lethal hit in die, a name tag
 * from a qualifying player in mobInteract, or enterBossStage. Each way funnels into
 * awakenRoguePhase, which heals the boss and grants it a skill. Every server tick also counts down
 * two cooldowns. One paces a repeated pride skill press once rogue. The other paces waves of
 * allied arch daemons.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.entity.StagedBoss;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.entity.monster.ArchDaemonEntity;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.MonsterEntityTypes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

public class TrSentientBossGiiCrimsonEntity extends AbstractTrNightmareSentientBossEntity
		implements software.bernie.geckolib.animatable.GeoAnimatable, StagedBoss {
	/**
	 * Indexed by bossStage, so position 0 must stay the crimson phase and position 1 the rogue
	 * phase.
	 */
	public static final List<String> STAGES = List.of("crimson", "rogue");

	/**
	 * Tick counters that tick decrements once per server tick while they are above zero.
	 */
	private int daemonSummonCooldown = 0;
	private int prideCooldown = 0;

	/**
	 * Read by isRoguePhase; once awakenRoguePhase sets it, nothing shown clears it, so the phase
	 * change is one-way.
	 */
	private static final String PHASE_ROGUE_KEY = "trnightmare_rouge_phase_three";
	private static final String ROGUE_NAME = "Primordial Rogue, The Lord of Darkness";
	/**
	 * Example: with a max health of 1000, the rogue check in hurt and tick fires once health is
	 * below 150.
	 */
	private static final float ROGUE_PHASE_HEALTH_RATIO = 0.15F;

	private static final List<String> BASE_SKILL_IDS = DaemonBossData.primordialDaemonSkillIds();

	private static final String NAPALM_BURST = "trnightmare:napalm_burst";

	/**
	 * Shared by definition() and createAttributes, so attribute values and the base definition
	 * come from one place.
	 */
	private static final SentientBossDefinition DEF = new SentientBossDefinition(
			"Primordial Rogue", "demonic",
			850.0, 5500.0, 40.0,
			1_500_000, 6_666_666,
			BASE_SKILL_IDS,
			List.of("resistance"), false, null,
			15.0, 0.28, 96.0
	);

	public TrSentientBossGiiCrimsonEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
		super(type, level);
		TRNightmare.LOGGER.debug("Spawned sentient boss: Gii Crimson");
	}

	/**
	 * Starts from the definition's base stats, then adds Tensura dodge, regeneration, chant and
	 * sensing attributes that the shared base does not set.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(),
				DEF.movementSpeed(), DEF.followRange())
				.add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0)
				.add(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, 50.0)
				.add(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, 50.0)
				.add(TensuraAttributes.DODGE_NEGATE_CHANCE, 75.0)
				.add(TensuraAttributes.CHANT_SPEED, 5.0)
				.add(TensuraAttributes.PRESENCE_SENSE, 155.0);
	}

	@Override
	protected SentientBossDefinition definition() {
		return DEF;
	}

	@Override
	protected String texturePathUnderHumanoids() {
		return "textures/humanoids/guy_crimson.png";
	}

	@Override
	protected boolean usesTensuraMobilityAssist() {
		return false;
	}

	@Override
	protected void grantSignatureSkills() {
		grantMasteredSkills(List.of(NAPALM_BURST));
	}

	/**
	 * Lists a single signature spell, so napalm burst is the only signature choice for this boss.
	 */
	@Override
	protected List<SentientBossSpellCaster.Spell> signatureSpells() {
		return List.of(
				SentientBossSpellCaster.Spell.chant(NAPALM_BURST, 0)
						.range(0, 40).cooldown(500).weight(10)
		);
	}

	@Override
	protected boolean shouldTraceSentientAi() {
		return true;
	}

	@Override
	protected boolean useSentientSkillFallbackAutocast() {
		return true;
	}

	@Override
	protected int fallbackSentientAutocastCooldownTicks() {
		return 30;
	}

	/**
	 * Builds the state string logged when AI tracing is on. It covers the phase flag, the health
	 * threshold test, both cooldowns and whether an owner is set.
	 */
	@Override
	protected String sentientAiDebugState() {
		return "rogue=" + isRoguePhase()
				+ " belowThreshold=" + isBelowRogueThreshold()
				+ " prideCd=" + prideCooldown
				+ " summonCd=" + daemonSummonCooldown
				+ " owner=" + (getOwnerUUID() != null);
	}

	@Override
	public InteractionResult mobInteract(Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// Name tag use is handled only on the server; any other item, or any client-side call,
		// falls through to the parent interaction.
		if (!this.level().isClientSide() && stack.is(Items.NAME_TAG)) {
			if (isRoguePhase()) {
				player.sendSystemMessage(Component.literal("Primordial Rogue has already awakened.")
						.withStyle(ChatFormatting.RED));
				return InteractionResult.FAIL;
			}
			// Players with instabuild (creative mode) skip both the True Demon Lord check and the
			// EP check.
			if (!player.getAbilities().instabuild) {
				if (!TensuraPlayerCapability.isTrueDemonLord(player)) {
					player.sendSystemMessage(Component.literal("A True Demon Lord is required.").withStyle(ChatFormatting.RED));
					return InteractionResult.FAIL;
				}
				// Awakening requires ten times this boss's maximum EP.
				double required = EnergyHelper.getMaxEP(this) * 10.0;
				if (TensuraPlayerCapability.getBaseEP(player) < required) {
					player.sendSystemMessage(Component.literal("Not enough EP to awaken Primordial Rogue.").withStyle(ChatFormatting.RED));
					return InteractionResult.FAIL;
				}
			}
			// The tag is consumed only outside instabuild, but the item-used stat is awarded in
			// both cases.
			if (!player.getAbilities().instabuild) {
				stack.shrink(1);
			}
			player.awardStat(Stats.ITEM_USED.get(stack.getItem()));
			// Passing the player makes them the trigger, so they become the target and take the
			// knockback and damage described in awakenRoguePhase.
			awakenRoguePhase(player);
			return InteractionResult.SUCCESS;
		}
		return super.mobInteract(player, hand);
	}

	private boolean isRoguePhase() {
		return this.getPersistentData().getBoolean(PHASE_ROGUE_KEY);
	}

	@Override
	public List<String> bossStages() {
		return STAGES;
	}

	/**
	 * Returns 0 or 1, matching the positions in STAGES.
	 */
	@Override
	public int bossStage() {
		return isRoguePhase() ? 1 : 0;
	}

	/**
	 * Any stage of 1 or more awakens the rogue phase with no trigger entity; stage 0 does nothing,
	 * so the boss cannot be moved back to crimson.
	 */
	@Override
	public void enterBossStage(int stage) {
		if (stage >= 1) {
			awakenRoguePhase(null);
		}
	}

	private boolean isBelowRogueThreshold() {
		return this.getHealth() < this.getMaxHealth() * ROGUE_PHASE_HEALTH_RATIO;
	}

	/**
	 * Does nothing on the client or when the flag is already set, so repeated calls from hurt,
	 * tick and die cause only one awakening. Setting health to max here also undoes the 1.0 health
	 * that die sets just before this call.
	 */
	private void awakenRoguePhase(@Nullable LivingEntity trigger) {
		if (this.level().isClientSide() || isRoguePhase()) return;
		this.getPersistentData().putBoolean(PHASE_ROGUE_KEY, true);
		this.setCustomName(Component.literal(ROGUE_NAME));
		this.setCustomNameVisible(true);
		this.setHealth(this.getMaxHealth());
		// The name is also written to the Tensura existence storage and marked dirty, so it is
		// stored there as well as in the custom name.
		io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(this).setName(ROGUE_NAME);
		io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(this).markDirty();

		// The pride skill is learned only if the registry has it; when it is missing, the
		// awakening still completes without it.
		ManasSkill pride = SkillAPI.getSkillRegistry()
				.get(ResourceLocation.fromNamespaceAndPath("tensura", "pride"));
		if (pride != null) {
			SkillHelper.learnSkill(this, pride);
		}

		if (this.level() instanceof ServerLevel server) {
			// The announcement reaches server players whose positions fall inside the boss's
			// bounding box grown by 48 blocks on each side.
			server.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(48)).forEach(p ->
					p.sendSystemMessage(Component.literal(ROGUE_NAME + " has awakened.")
							.withStyle(ChatFormatting.DARK_RED)));
		}
		if (trigger != null && trigger.isAlive()) {
			this.setTarget(trigger);
			// The knockback is a horizontal unit vector from boss to trigger, scaled by 4.5, plus
			// 0.8 upward. Example: dx 3 and dz 4 give len 5 and a push of (2.7, 0.8, 3.6). The len
			// check avoids division by zero when the trigger is directly above or below.
			double dx = trigger.getX() - this.getX();
			double dz = trigger.getZ() - this.getZ();
			double len = Math.sqrt(dx * dx + dz * dz);
			if (len > 0) {
				trigger.push((dx / len) * 4.5, 0.8D, (dz / len) * 4.5);
			}
			trigger.hurt(this.bossHeavyPierceDamage(), 24.0F);
		}
	}

	@Nullable
	private static LivingEntity livingAttacker(DamageSource source) {
		return source.getEntity() instanceof LivingEntity living ? living : null;
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// The parent's result is applied first, so the threshold check sees health after this hit;
		// the parent's return value is passed through unchanged.
		boolean hurt = super.hurt(source, amount);
		if (hurt && !this.level().isClientSide() && this.isAlive() && !isRoguePhase() && isBelowRogueThreshold()) {
			awakenRoguePhase(livingAttacker(source));
		}
		return hurt;
	}

	@Override
	public void die(DamageSource source) {
		// The first lethal hit (other than kill commands or the void) triggers the rogue phase instead of death.
		if (!this.level().isClientSide() && !isRoguePhase() && !source.is(DamageTypes.GENERIC_KILL)
				&& !source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
			// Returning before super.die skips normal death handling for this hit. The flag is set
			// during awakening, so the next lethal hit reaches super.die.
			this.setHealth(1.0F);
			awakenRoguePhase(livingAttacker(source));
			return;
		}
		super.die(source);
	}

	private final software.bernie.geckolib.animatable.instance.AnimatableInstanceCache cache = software.bernie.geckolib.util.GeckoLibUtil.createInstanceCache(this);

	@Override
	public void registerControllers(software.bernie.geckolib.animation.AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(
				new software.bernie.geckolib.animation.AnimationController<>(
						this, "main", 0, state -> {
							// Checked in priority order: a swing plays attack even while moving,
							// then movement loops walk, otherwise idle loops.
							if (swinging) {
								state.setAnimation(RawAnimation.begin().thenPlay("attack"));
								return PlayState.CONTINUE;
							}
							if (state.isMoving()) {
								state.setAnimation(RawAnimation.begin().thenLoop("walk"));
								return PlayState.CONTINUE;
							}
							state.setAnimation(RawAnimation.begin().thenLoop("idle"));
							return PlayState.CONTINUE;
						}
				)
		);
	}

	@Override
	public software.bernie.geckolib.animatable.instance.AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	@Override
	public double getTick(Object o) {
		return this.tickCount;
	}

	/**
	 * Shuffles a copy so the shared pool is left untouched. It returns a view of the first count
	 * entries, or fewer if the pool is smaller. Example: a pool of 2 with count 3 yields 2
	 * entries.
	 */
	private static List<String> pickRandomSkills(List<String> pool, int count) {
		List<String> copy = new java.util.ArrayList<>(pool);
		java.util.Collections.shuffle(copy);
		return copy.subList(0, Math.min(count, copy.size()));
	}

	@org.jetbrains.annotations.NotNull
	@Override
	public net.minecraft.world.entity.SpawnGroupData finalizeSpawn(net.minecraft.world.level.ServerLevelAccessor level,
																   net.minecraft.world.DifficultyInstance difficulty,
																   net.minecraft.world.entity.MobSpawnType reason,
																   @org.jetbrains.annotations.Nullable net.minecraft.world.entity.SpawnGroupData data) {
		net.minecraft.world.entity.SpawnGroupData result = super.finalizeSpawn(level, difficulty, reason, data);
		// The chosen IDs are stored as extra_skill_count plus extra_skill_0, extra_skill_1 and so
		// on in persistent data, after the parent spawn setup has run.
		List<String> randomSkills = pickRandomSkills(BASE_SKILL_IDS, 3);
		this.getPersistentData().putInt("extra_skill_count", randomSkills.size());
		for (int i = 0; i < randomSkills.size(); i++) {
			this.getPersistentData().putString("extra_skill_" + i, randomSkills.get(i));
		}
		return result;
	}

	@Override
	public void tick() {
		super.tick();
		if (!this.level().isClientSide) {
			// Health that fell by means other than hurt is still caught here. The last mob that
			// hurt the boss becomes the trigger, which may be null.
			if (this.isAlive() && !isRoguePhase() && isBelowRogueThreshold()) {
				awakenRoguePhase(this.getLastHurtByMob());
			}
			if (prideCooldown > 0) prideCooldown--;
			// The cooldown resets to 80 ticks only when the press reports success, so a failed
			// press is retried on the next tick.
			if (isRoguePhase() && prideCooldown <= 0 && !isCommandedToStay() && triggerSkillPress("tensura:pride", 0)) {
				TRNightmare.LOGGER.debug("Gii Crimson used skill {} mode {}", "tensura:pride", 0);
				prideCooldown = 80;
			}
			// When the counter reaches zero, a wave is attempted and the counter restarts at 2400.
			// This happens even when summonDaemonWave returns early for an owned boss.
			if (daemonSummonCooldown > 0) {
				daemonSummonCooldown--;
			} else if (!isCommandedToStay()) {
				summonDaemonWave();
				daemonSummonCooldown = 2400;
			}
		}
	}

	private void summonDaemonWave() {
		if (this.level() instanceof ServerLevel server) {
			if (this.getOwnerUUID() != null) return;
			server.playSound(null, this.getX(), this.getY(), this.getZ(),
					TensuraSoundEvents.CAST_DARK.get(), this.getSoundSource(), 1.0F, 1.0F);
			// Spawns between 5 and 7 daemons, since nextInt(3) gives 0 to 2. Each one lands within
			// 3 blocks of the boss on each horizontal axis, at the boss's height.
			int count = 5 + this.random.nextInt(3);
			for (int i = 0; i < count; i++) {
				ArchDaemonEntity daemon = MonsterEntityTypes.ARCH_DAEMON.get().create(server);
				if (daemon != null) {
					double dx = this.getX() + (this.random.nextDouble() - 0.5) * 6.0;
					double dz = this.getZ() + (this.random.nextDouble() - 0.5) * 6.0;
					daemon.moveTo(dx, this.getY(), dz, this.getYRot(), 0.0F);
					// Daemons are owned by this boss and receive an Inspiration effect at
					// amplifier 4 with an effectively unlimited duration. Its ambient and visible
					// flags are both false.
					daemon.setOwnerUUID(this.getUUID());
					daemon.addEffect(new MobEffectInstance(
							TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION),
							Integer.MAX_VALUE, 4, false, false));
					if (this.getTarget() != null) {
						daemon.setTarget(this.getTarget());
					}
					server.addFreshEntity(daemon);
					// The red lineage variant is applied after the daemon has been added to the
					// level.
					daemon.setVariant(io.github.manasmods.tensura.entity.variant.DaemonVariant.Linage.RED);
				}
			}
			daemonSummonCooldown = 1200;
		}
	}
}
