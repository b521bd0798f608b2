/*
 * A two-mode skill whose active mode is read from the instance through SkillInstanceCompat, not
 * from the mode argument. While toggled on the server, the skill boosts spiritual damage in either
 * mode. In mode 2 it also adds soul drain to hit targets while the skill is in a slot. Held in
 * mode 1, it pays magicule, gains mastery, and every 15 ticks pulses around the user. Each pulse
 * kills weakened or frightened enemies and restores spiritual health per kill.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class SoulDominationSkill extends Skill {

	public SoulDominationSkill() {
		super(SkillType.EXTRA);
	}

	public double getObtainingEpCost() {
		return 10000.0;
	}

	public double learningCost() {
		return 2500.0;
	}

	@Override
	public int getModes(ManasSkillInstance instance) {
		return 2;
	}

	@Override
	public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
		// The passed mode and entity are ignored. An active mode of 1 flips to 2, and any other
		// value, 2 included, goes to 1.
		return SkillInstanceCompat.getActiveMode(null, instance) == 1 ? 2 : 1;
	}

	@Override
	public Component getModeName(ManasSkillInstance instance, int mode) {
		MutableComponent component;
		switch (mode) {
		case 2:
			component = Component.translatable("trnightmare.skill.mode.souldomination.steal");
			break;
		case 1:
			component = Component.translatable("trnightmare.skill.mode.souldomination.consume");
			break;
		default:
			// Unknown modes get an empty name.
			component = Component.empty();
		}
		return component;
	}

	@Override
	public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
		return 100.0;
	}

	@Override
	public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target, DamageSource source, Changeable<Float> amount) {
		Level level = attacker.level();
		// Only toggled instances act, and only on the server.
		if (instance.isToggled() && !level.isClientSide) {
			if (SkillInstanceCompat.getActiveMode(null, instance) == 2 && isInSlot(attacker)) {
				// Soul drain lasts 100 ticks (5 seconds) at amplifier 2. The ambient and visible
				// flags are both false.
				MobEffectInstance effect = new MobEffectInstance(
						TensuraMobEffects.getReference(TensuraMobEffects.SOUL_DRAIN), 100, 2, false, false);
				target.addEffect(effect, attacker);
			}
			if (TensuraDamageHelper.isSpiritual(source)) {
				// Applies in both modes. For example, 10 spiritual damage becomes 25, or 40 once
				// mastered, and each boosted hit adds mastery.
				float multiplier = instance.isMastered(attacker) ? 4.0F : 2.5F;
				amount.set(amount.get() * multiplier);
				this.addMasteryPoint(instance, attacker);
			}
		}
		// Always returns true, whether or not anything changed.
		return true;
	}

	@Override
	public boolean onHeld(ManasSkillInstance instance, LivingEntity living, int heldTicks, int mode) {
		double cost = 100.0;
		if (SkillInstanceCompat.getActiveMode(null, instance) == 1) {
			// Checked once a second, including tick 0. A positive result from EnergyHelper ends
			// the hold by returning false.
			if (heldTicks % 20 == 0 && EnergyHelper.isOutOfMagiculeConsuming(living, cost) > 0.0)
				return false;
			// Mastery comes every 60 ticks, skipping tick 0.
			if (heldTicks % 60 == 0 && heldTicks > 0)
				this.addMasteryPoint(instance, living);
			// Pulses fall on ticks 0, 15, 30 and so on. On tick 60 the cost check, mastery and a
			// pulse all happen.
			if (heldTicks % 15 != 0)
				return true;
			living.level().playSound(null, living.getX(), living.getY(), living.getZ(), SoundEvents.SOUL_ESCAPE,
					SoundSource.PLAYERS, 1.0F, 1.0F);
			TensuraParticleHelper.addServerParticlesAroundSelf(living,
					(ParticleOptions) TensuraParticleTypes.SOUL.get(), 1.0);
			// inflate(15.0) widens the box by 15 blocks on every side. The user, allies, dead
			// entities and spectators are excluded.
			List<LivingEntity> targets = living.level().getEntitiesOfClass(
					LivingEntity.class, living.getBoundingBox().inflate(15.0),
					e -> e != living && !e.isAlliedTo(living) && e.isAlive() && !e.isSpectator());
			// The owner's EP is read once per pulse and compared against every target.
			double ownerEP = TensuraEPCapability.getEP(living);
			int killCount = 0;
			for (LivingEntity target : targets) {
				if (target instanceof Player) {
					Player player = (Player) target;
					// Creative-mode players are never affected.
					if (player.isCreative())
						continue;
				}
				MobEffectInstance fear = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
				// A target dies if any one condition holds. Health under 10% of max counts, such
				// as below 2 for a max of 20. EP under 10% of the owner's counts, such as below
				// 5000 when the owner has 50000. Fear at amplifier 4 or higher also counts.
				boolean kill = target.getHealth() < target.getMaxHealth() * 0.1
						|| TensuraEPCapability.getEP(target) < ownerEP * 0.1
						|| fear != null && fear.getAmplifier() >= 4;
				if (kill) {
					// Ten times max health, so the hit is meant to exceed any remaining health.
					float damage = target.getMaxHealth() * 10.0F;
					DamageSource soul = TensuraDamageTypes.getEntityDamageSource(living.level(),
							TensuraDamageTypes.SOUL_CONSUMED, living);
					// The skill instance is attached only when both the source and the instance
					// have the Tensura types.
					if (soul instanceof TensuraDamageSource tensuraSoul
							&& instance instanceof TensuraSkillInstance tsi) {
						tensuraSoul.tensura$setAbilityInstance(tsi);
					}
					target.hurt(soul, damage);
					TensuraParticleHelper.addServerParticlesAroundSelf(target,
							(ParticleOptions) TensuraParticleTypes.SOUL.get(), 1.0);
					// Counts targets that were hurt, not confirmed deaths.
					killCount++;
				}
			}
			if (killCount > 0) {
				// Restores 100 spiritual health per counted kill, for example 300 for three.
				TensuraEPCapability.healSpiritualHealth(living, 100 * killCount);
			}
			return true;
		}
		// Holding the skill in mode 2 returns false at once.
		return false;
	}

}
