/*
 * Runs a timed shield whose state is a tick counter under "MagicShieldTicks" in the skill instance
 * tag. A completed cast in onRelease sets the counter, and onTick counts it down while canTick
 * sees it positive. onTakenDamage lowers incoming damage by drawing magicules, but only while that
 * counter is above zero.
 */
package com.github.ixrotro.trnightmare.ability.magic.misc;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageSource;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * 屏障魔法：吟唱完成后激活一段时间，期间以魔素吸收受到的伤害（每点伤害消耗3点魔素），
 * 魔素不足的部分直通。
 * <p>灵属性、心属性（mystic）伤害完全无视（直通）。空虚伤害直通。
 */
public class MagicShieldMagic extends AspectualMagic {
	private static final int CAST_TIME = 40;
	/**
	 * Shield duration in ticks; it is cast to int when stored, giving 200 ticks.
	 */
	private static final double ACTIVATION_TICKS = 200D;

	public MagicShieldMagic() {
		super(AspectualType.BARRIER);
	}

	@Override
	public int getDefaultCastTime() {
		return CAST_TIME;
	}

	@Override
	public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
		// Ticking is requested only while the counter is positive, so it stops once the shield
		// runs out.
		return instance.getOrCreateTag().getInt("MagicShieldTicks") > 0;
	}

	@Override
	public void onTick(ManasSkillInstance instance, LivingEntity entity) {
		int remaining = instance.getOrCreateTag().getInt("MagicShieldTicks");
		if (remaining > 0) {
			instance.getOrCreateTag().putInt("MagicShieldTicks", remaining - 1);
			instance.markDirty();
		}
	}

	@Override
	public void onRelease(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int keyNumber, int castType) {
		// A release before the instance's casting time does nothing: no shield and no mastery
		// point.
		if (ticksHeld < getCastingTime(instance, entity)) {
			return;
		}
		// This overwrites the counter rather than adding to it, so recasting an active shield
		// resets it to the full duration.
		instance.getOrCreateTag().putInt("MagicShieldTicks", (int) ACTIVATION_TICKS);
		instance.addMasteryPoint(entity);
		if (entity instanceof Player player) {
			player.displayClientMessage(Component.translatable("trnightmare.magic.magic_shield.cast").withStyle(ChatFormatting.AQUA), true);
		}
	}

	@Override
	public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<java.lang.Float> amount) {
		int remaining = instance.getOrCreateTag().getInt("MagicShieldTicks");
		// Every path in this method returns true; the shield acts only by lowering amount.
		if (remaining <= 0) {
			return true;
		}
		if (VoidDamageHelper.isVoidDamage(source)) {
			return true;
		}
		String id = source.getMsgId();
		// Any message id that contains one of these substrings passes through at full damage.
		if (id.contains("spiritual") || id.contains("spirit") || id.contains("mystic")) {
			return true;
		}
		if (source instanceof NightmareDamageSource nd && nd.nightmare$isMystic()) {
			return true;
		}
		// 按3倍魔素吸收伤害；魔素不足的部分按比例留作伤害
		double cost = amount.get() * 3D;
		double missing = LegacySkillHelper.outOfMagiculeStillConsume(entity, cost);
		// Example: 10 damage costs 30 magicules. If 12 of them are reported missing, absorbed is
		// 10 − 4 = 6 and 4 damage gets through. If missing reaches the whole cost, absorbed clamps
		// at 0.
		float absorbed = (float) Math.max(0D, amount.get() - missing / 3D);
		amount.set(amount.get() - absorbed);
		return true;
	}
}
