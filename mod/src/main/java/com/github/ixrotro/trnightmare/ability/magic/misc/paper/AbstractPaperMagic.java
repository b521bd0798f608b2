/*
 * Base for chanted spells of the paper school: it passes "paper" and the id to the parent, reads
 * the paper magic config, scales damage once the spell is mastered and plays chant sounds.
 */
package com.github.ixrotro.trnightmare.ability.magic.misc.paper;

import com.github.ixrotro.trnightmare.ability.magic.misc.ChantedMiscMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmarePaperMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/** 纸系杂项魔法的共同基类：配置入口、熟练伤害增幅与吟唱音效。 */
public abstract class AbstractPaperMagic extends ChantedMiscMagic {
	protected AbstractPaperMagic(String id) {
		super("paper", id);
	}

	protected static NightmarePaperMagicConfig config() {
		return NightmarePaperMagicConfig.get();
	}

	/** 熟练后按配置倍率（不低于0）增幅伤害。 */
	protected static float scaled(ManasSkillInstance instance, LivingEntity caster, float damage) {
		// A negative configured multiplier becomes 0, so mastered damage never drops below zero.
		return instance.isMastered(caster) ? damage * Math.max(0F, config().General.masteredDamageMultiplier) : damage;
	}

	@Override
	protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity caster,
	                       int heldTicks, int castTicks) {
		// 每6 tick 一次翻页声，音高随吟唱进度升高
		if (heldTicks % 6 == 0) {
			level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
					SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS,
					1F, 0.8F + heldTicks / (float) Math.max(1, castTicks * 2));
		}
	}
}
