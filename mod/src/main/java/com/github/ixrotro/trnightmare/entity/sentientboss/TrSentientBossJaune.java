/*
 * Specializes the primordial daemon boss as Jaune. It adds extra combat skills on top of the
 * parent's grant list and four signature spells with a 70-tick gap between them. After the
 * parent's skill bootstrap, it records the Jaune primordial aspect and learns that aspect's unique
 * skill. Every player interaction is refused with PASS.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class TrSentientBossJaune extends TrSentientBossPrimordialDaemonEntity {
	/**
	 * Appended to the parent's grant list in skillIdsForGrant, so these skills are granted along
	 * with the inherited ones.
	 */
	private static final List<String> JAUNE_COMBAT_SKILLS = List.of(
			"trnightmare:breaker",
			"trnightmare:nuclear_flame",
			"tensura:formhide",
			"tensura:magic_bullet",
			"tensura:spatial_domination"
	);

	/**
	 * Uses the shared primordial daemon skill IDs and adds a trailing 6 that the other definitions
	 * shown here do not pass.
	 */
	private static final SentientBossDefinition DEF = new SentientBossDefinition(
			"Primordial Jaune", "demonic",
			850.0, 5500.0, 40.0,
			1_500_000, 6_666_666,
			DaemonBossData.primordialDaemonSkillIds(),
			List.of("daemon"), false, null,
			15.0, 0.28, 96.0, 6
	);

	public TrSentientBossJaune(EntityType<? extends PlayerLikeEntity> type, Level level) {
		super(type, level);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(),
				DEF.movementSpeed(), DEF.followRange())
				.add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0)
				.add(TensuraAttributes.CHANT_SPEED, 5.0)
				.add(TensuraAttributes.PRESENCE_SENSE, 128.0)
				.add(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, 15.0);
	}

	@Override
	protected SentientBossDefinition definition() {
		return DEF;
	}

	@Override
	protected String texturePathUnderHumanoids() {
		return "textures/humanoids/jaune.png";
	}

	@Override
	protected void afterSkillBootstrap() {
		super.afterSkillBootstrap();
		bindAspectSkill(DaemonBossData.PrimordialAspect.JAUNE);
	}

	@Override
	protected java.util.ArrayList<String> skillIdsForGrant() {
		java.util.ArrayList<String> ids = super.skillIdsForGrant();
		ids.addAll(JAUNE_COMBAT_SKILLS);
		return ids;
	}

	@Override
	protected List<SentientBossSpellCaster.Spell> signatureSpells() {
		return List.of(
				SentientBossSpellCaster.Spell.press("trnightmare:breaker", 0).range(0, 24).cooldown(160).weight(8),
				SentientBossSpellCaster.Spell.chant("trnightmare:nuclear_flame", 0).range(0, 40).cooldown(400).weight(6),
				SentientBossSpellCaster.Spell.chant("tensura:magic_bullet", 0).range(0, 32).cooldown(100).weight(8),
				SentientBossSpellCaster.Spell.press("tensura:spatial_domination", 0).range(0, 24).cooldown(300).weight(5)
		);
	}

	@Override
	protected int signatureSpellGapTicks() {
		return 70;
	}

	@Override
	public net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
		return net.minecraft.world.InteractionResult.PASS;
	}

	/**
	 * The aspect key is written on every call. The unique skill is learned only when the boss does
	 * not already have it and the registry has an entry for it, so repeated calls do not learn it
	 * twice.
	 */
	private void bindAspectSkill(DaemonBossData.PrimordialAspect aspect) {
		this.getPersistentData().putString("trnightmare_primordial_aspect", aspect.key());
		if (SkillAPI.getSkillsFrom(this).getSkill(aspect.uniqueSkillId()).isPresent()) {
			return;
		}
		ManasSkill skill = SkillAPI.getSkillRegistry().get(aspect.uniqueSkillId());
		if (skill != null) {
			SkillHelper.learnSkill(this, skill);
		}
	}
}
