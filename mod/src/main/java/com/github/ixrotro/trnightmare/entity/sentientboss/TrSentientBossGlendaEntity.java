/*
 * Defines the sentient boss Glenda purely through a fixed definition, with a humanoid texture and
 * its boss bar hidden; all behaviour comes from the shared sentient boss base.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class TrSentientBossGlendaEntity extends AbstractTrNightmareSentientBossEntity {
	private static final SentientBossDefinition DEF = new SentientBossDefinition(
			"Glenda", "neutral",
			500.0, 650.0, 0.0,
			150_000, 150_000,
			List.of("tensura:sniper", "tensura:spatial_domination",
					"tensura:spatial_manipulation", "tensura:danger_sense",
					"tensura:magic_bullet"),
			List.of(), false, null,
			14.0, 0.24, 56.0
	);

	public TrSentientBossGlendaEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
		super(type, level);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Armor is raised to at least 2.0 when the definition's value is lower.
		return baseAttributes(DEF.maxHealth(), Math.max(2.0, DEF.armor()), DEF.attackDamage(),
				DEF.movementSpeed(), DEF.followRange());
	}

	@Override
	protected SentientBossDefinition definition() {
		return DEF;
	}

	@Override
	protected String texturePathUnderHumanoids() {
		return "textures/humanoids/glenda.png";
	}

	/**
	 * Returning false keeps this boss from showing a boss bar.
	 */
	@Override
	protected boolean isBossBarVisible() {
		return false;
	}
}
