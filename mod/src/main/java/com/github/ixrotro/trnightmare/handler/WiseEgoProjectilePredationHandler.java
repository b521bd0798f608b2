/*
 * Lets an entity eat a projectile that hits it. On incoming damage whose direct entity is a
 * projectile, it checks the Wisdom ego stage and the predation skills, then a cooldown kept as a
 * game-time deadline in the entity's persistent data. When all pass, it cancels the hit and
 * discards the projectile. It runs at highest priority, so it handles the hit before
 * normal-priority listeners of the same event.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Projectile predation: an entity with the Wisdom ego at stage 3 or 4 and a predation skill cancels an incoming
 * projectile hit and removes the projectile, then waits out a cooldown.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class WiseEgoProjectilePredationHandler {

	/**
	 * Absolute game tick until which predation is on cooldown; a missing tag reads as 0, so the
	 * first qualifying hit is never held back.
	 */
	private static final String TAG_PROJECTILE_PREDATION_UNTIL = "trnightmare_wise_projectile_predate_until";
	/**
	 * 80 ticks, four seconds at the standard 20 ticks per second.
	 */
	private static final int PROJECTILE_PREDATION_COOLDOWN_TICKS = 80;

	private WiseEgoProjectilePredationHandler() {
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		LivingEntity target = event.getEntity();
		if (target.level().isClientSide()) {
			return;
		}
		DamageSource source = event.getSource();
		// Only hits whose direct entity is a projectile are considered; melee and other damage
		// pass through.
		if (!(source.getDirectEntity() instanceof Projectile projectile)) {
			return;
		}
		// Only the Wisdom ego at stage 3 or 4 enables projectile predation.
		if (!hasWiseEgoStageThreeOrFour(target)) {
			return;
		}
		if (!hasPredationSkill(target)) {
			return;
		}
		long now = target.level().getGameTime();
		long until = target.getPersistentData().getLong(TAG_PROJECTILE_PREDATION_UNTIL);
		// For example, predation at tick 1000 stores 1080; a hit at tick 1079 lands normally, and
		// one at 1080 is eaten again.
		if (until > now) {
			return;
		}
		// The deadline is written before cancelling, so a second projectile in the same tick meets
		// the cooldown.
		target.getPersistentData().putLong(TAG_PROJECTILE_PREDATION_UNTIL, now + PROJECTILE_PREDATION_COOLDOWN_TICKS);
		// Cancel the hit and remove the projectile.
		event.setCanceled(true);
		projectile.discard();
	}

	private static boolean hasWiseEgoStageThreeOrFour(LivingEntity entity) {
		// Only the first Wisdom ego found decides; if it is at another stage the method returns
		// false without looking further.
		for (EgoInstance ego : EgoAPI.getFrom(entity).getEgos()) {
			if (ego.getEgo() == PersonalityRegistry.WISDOM.get()) {
				int stage = ego.getEgo().egoStage(ego);
				return stage == 3 || stage == 4;
			}
		}
		return false;
	}

	private static boolean hasPredationSkill(LivingEntity entity) {
		// Any one of the four skills is enough.
		return SkillUtils.hasSkill(entity, (ManasSkill) UniqueSkills.PREDATOR.get())
				|| SkillUtils.hasSkill(entity, (ManasSkill) UniqueSkills.GLUTTONY.get())
				|| SkillUtils.hasSkill(entity, (ManasSkill) UltimateSkills.BEELZEBUTH.get())
				|| SkillUtils.hasSkill(entity, (ManasSkill) UltimateSkills.AZATHOTH.get());
	}
}
