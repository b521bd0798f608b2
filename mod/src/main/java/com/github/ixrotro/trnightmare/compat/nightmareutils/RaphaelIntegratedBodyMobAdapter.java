/*
 * Decides which skills an ego body mob may autocast by wrapping a reflective adapter that accepts
 * every mob and filters out the two Sentient skill ids. knownSkills and canUse add a second
 * restriction when the mob is an ego body tied to an online owner who has neither the MANAS stage
 * nor an ego name. In that case only skills the mob holds that are tagged battlewill or magic
 * pass. preAutocast, use and cooldownTicks pass straight through, so the restriction acts only on
 * which skills are offered and allowed.
 */
package com.github.ixrotro.trnightmare.compat.nightmareutils;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.RaphaelProgress;

import dev.shadowako.nightmareutils.api.MobSkillAdapter;
import dev.shadowako.nightmareutils.integration.ReflectiveManascoreMobSkillAdapter;
import dev.shadowako.nightmareutils.service.SentientSkillService;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.data.TensuraSkillTags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Integrated Raphael body adapter: delegates to {@link ReflectiveManascoreMobSkillAdapter} with every skill
 * except the {@link SentientSkillService} Sentient and Sentient Disintegrate skills. Until the owner reaches
 * full stage (ego named or <b>MANAS</b>), only battlewill and magic skills are allowed.
 */
public final class RaphaelIntegratedBodyMobAdapter implements MobSkillAdapter {

	/**
	 * Persistent-data UUID key naming the owning player; a body without it is never restricted.
	 */
	public static final String TAG_INTEGRATION_OWNER = "trnightmare_raphael_integration_owner";

	private final ReflectiveManascoreMobSkillAdapter reflective =
			new ReflectiveManascoreMobSkillAdapter(
					living -> true,
					RaphaelIntegratedBodyMobAdapter::sentientLikeSkillFilter);

	/**
	 * Rejects a null id as well as the two Sentient ids.
	 */
	private static boolean sentientLikeSkillFilter(ResourceLocation id) {
		return id != null
				&& !SentientSkillService.SENTIENT_ID.equals(id)
				&& !SentientSkillService.SENTIENT_DISINTEGRATE_ID.equals(id);
	}

	@Override
	public void preAutocast(LivingEntity mob, LivingEntity target) {
		reflective.preAutocast(mob, target);
	}

	@Override
	public Collection<ResourceLocation> knownSkills(LivingEntity mob) {
		Collection<ResourceLocation> base = reflective.knownSkills(mob);
		if (!restrictUnnamedEgo(mob)) {
			return base;
		}
		List<ResourceLocation> out = new ArrayList<>();
		for (ResourceLocation id : base) {
			if (isBattlewillOrMagic(mob, id)) {
				out.add(id);
			}
		}
		return out;
	}

	@Override
	public boolean canUse(LivingEntity mob, LivingEntity target, ResourceLocation skillId) {
		// The restriction is checked first, so a disallowed skill never reaches the reflective
		// adapter's own checks.
		if (restrictUnnamedEgo(mob) && !isBattlewillOrMagic(mob, skillId)) {
			return false;
		}
		return reflective.canUse(mob, target, skillId);
	}

	@Override
	public void use(LivingEntity mob, LivingEntity target, ResourceLocation skillId) {
		reflective.use(mob, target, skillId);
	}

	@Override
	public int cooldownTicks(LivingEntity mob, LivingEntity target, ResourceLocation skillId, int defaultCooldownTicks) {
		return reflective.cooldownTicks(mob, target, skillId, defaultCooldownTicks);
	}

	/**
	 * Restricts only when every lookup succeeds: a non-Mob, a mob without ego_body or the owner
	 * tag, a client level, or an offline owner all mean no restriction. For example, an ego body
	 * whose online owner has an empty ego name and is not MANAS returns true.
	 */
	private static boolean restrictUnnamedEgo(LivingEntity mob) {
		if (!(mob instanceof Mob m) || !m.getPersistentData().getBoolean("ego_body")) {
			return false;
		}
		if (!m.getPersistentData().hasUUID(TAG_INTEGRATION_OWNER)) {
			return false;
		}
		UUID ownerId = m.getPersistentData().getUUID(TAG_INTEGRATION_OWNER);
		if (!(m.level() instanceof ServerLevel sl)) {
			return false;
		}
		ServerPlayer owner = sl.getServer().getPlayerList().getPlayer(ownerId);
		if (owner == null) {
			return false;
		}
		boolean fullSpread = RaphaelProgress.isManas(owner) || !RaphaelProgress.getEgoName(owner).isEmpty();
		return !fullSpread;
	}

	/**
	 * A skill id missing from the registry, or a skill the mob does not hold, counts as neither,
	 * so while the restriction applies it is filtered out.
	 */
	private static boolean isBattlewillOrMagic(LivingEntity mob, ResourceLocation skillId) {
		ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
		if (skill == null) {
			return false;
		}
		return SkillAPI.getSkillsFrom(mob).getSkill(skill)
				.map(si -> si.is(TensuraSkillTags.BATTLEWILL) || si.is(TensuraSkillTags.MAGIC))
				.orElse(false);
	}
}
