package com.github.ixrotro.trnightmare.ability.skill.unique.trace;

import com.github.ixrotro.trnightmare.ability.skill.unique.reprisal.ReprisalCombat;
import com.github.ixrotro.trnightmare.config.ability.skill.TraceConfig;
import com.github.ixrotro.trnightmare.network.play2client.TraceFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The two ticking passives: Avalon (a blessing after staying at low health) and the heroic arm
 * (triggered at low health against a boss). Persistent state rides the skill's NBT; the low-HP
 * counters and active blessings are kept in memory only.
 *
 * <p>Avalon: after the health stays below the threshold for the configured delay, and the
 * cooldown has passed, the player is blessed — a fraction-of-max heal every tick for the window
 * plus a harmful-effect cleanse every half second.
 */
public final class TracePassives {

	private static final String AVALON_READY = "avalonReady"; // game time from which Avalon may trigger again
	// Ticks spent below the Avalon threshold, per player.
	private static final Map<UUID, int[]> LOW = new java.util.concurrent.ConcurrentHashMap<>();
	/** The live blessing ends at this game-time (absent = none). */
	private static final Map<UUID, Long> BLESSED = new java.util.concurrent.ConcurrentHashMap<>();

	private TracePassives() { }

	/**
	 * Clears memory state only; the Avalon cooldown and heroic flag stay in the skill NBT.
	 */
	public static void forget(UUID player) {
		LOW.remove(player);
		BLESSED.remove(player);
	}

	public static void tick(ManasSkillInstance instance, Player player) {
		avalon(instance, player);
		// The heroic check runs every 10 ticks, twice a second.
		if (player.tickCount % 10 == 0) heroic(instance, player);
		// Projections fade and Reinforcement ends when their time is up.
		long now = player.level().getGameTime();
		for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
			ItemStack stack = player.getInventory().getItem(i);
			if (TraceProjection.expired(stack, now)) stack.setCount(0);
			else if (TraceReinforce.expired(stack, now)) TraceReinforce.strip(stack);
		}
	}

	private static void avalon(ManasSkillInstance instance, Player player) {
		TraceConfig.PassiveSettings config = TraceConfig.get().passives;
		long now = player.level().getGameTime();

		Long blessedUntil = BLESSED.get(player.getUUID());
		if (blessedUntil != null) {
			// A blessing also ends early once health is full.
			if (now >= blessedUntil || player.getHealth() >= player.getMaxHealth()) {
				BLESSED.remove(player.getUUID());
				return;
			}
			// The per-second heal is spread over the 20 ticks of each second.
			player.heal((float) (player.getMaxHealth() * Math.max(0, config.avalonHealPerSecond) / 20.0));
			if (player.tickCount % 10 == 0) cleanse(player);
			// While blessed, the low-health counter neither advances nor resets.
			return;
		}

		int[] dwell = LOW.computeIfAbsent(player.getUUID(), u -> new int[1]);
		if (player.getHealth() >= player.getMaxHealth() * config.avalonThreshold) {
			// Any tick at or above the threshold resets the count, so the delay must be spent
			// continuously below it.
			dwell[0] = 0;
			return;
		}
		dwell[0]++;
		CompoundTag tag = instance.getOrCreateTag();
		// A 3 s delay needs 60 consecutive low ticks. A missing ready time reads 0, so the first
		// trigger is not gated.
		if (dwell[0] < Math.max(1, config.avalonDelaySeconds) * 20 || now < tag.getLong(AVALON_READY)) {
			return;
		}
		dwell[0] = 0;

		int blessingTicks = Math.max(1, config.avalonSeconds) * 20;
		BLESSED.put(player.getUUID(), now + blessingTicks);
		// Cooldown counts from the blessing's end: now 1000, 10 s blessing, 60 s cooldown gives
		// ready at 2400.
		tag.putLong(AVALON_READY, now + blessingTicks + Math.max(0, config.avalonCooldownSeconds) * 20L);
		instance.markDirty();

		cleanse(player);
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0F, 1.4F);
		TraceFxPacket.send(player, 4, blessingTicks, 1.0F);
		player.displayClientMessage(Component.translatable("trnightmare.trace.avalon")
				.withStyle(ChatFormatting.GOLD), true);
	}

	private static void cleanse(LivingEntity player) {
		List<MobEffectInstance> harmful = new ArrayList<>();
		for (MobEffectInstance effect : player.getActiveEffects()) {
			if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
				harmful.add(effect);
			}
		}
		for (MobEffectInstance effect : harmful) player.removeEffect(effect.getEffect());
	}

	private static void heroic(ManasSkillInstance instance, Player player) {
		TraceData data = TraceData.of(instance);
		// Fires once: nothing here clears the flag after it is set.
		if (data.heroicArm() || !instance.isMastered(player)) return;
		TraceConfig.PassiveSettings config = TraceConfig.get().passives;
		if (player.getHealth() >= player.getMaxHealth() * config.heroicThreshold) return;
		if (!fightingBoss(player, config.heroicBossRange)) return;

		data.setHeroicArm(true);
		instance.markDirty();
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.8F, 1.2F);
		TraceFxPacket.send(player, 5, 40, 1.0F);
		player.displayClientMessage(Component.translatable("trnightmare.trace.heroic_arm")
				.withStyle(ChatFormatting.RED, ChatFormatting.BOLD), false);
	}

	/** Whether a living boss within range last hurt the player, was last hurt by it, or targets it. */
	private static boolean fightingBoss(Player player, double range) {
		// Checks the most recent attacker first, then the most recent victim, each within range.
		LivingEntity attacker = player.getLastHurtByMob();
		if (attacker != null && attacker.isAlive() && ReprisalCombat.isBoss(attacker)
				&& attacker.distanceTo(player) <= range) {
			return true;
		}
		LivingEntity target = player.getLastHurtMob();
		if (target != null && target.isAlive() && ReprisalCombat.isBoss(target)
				&& target.distanceTo(player) <= range) {
			return true;
		}
		// A boss nearby that is targeting this player counts too.
		for (Mob mob : player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(range),
				m -> m.isAlive() && m.getTarget() == player)) {
			if (ReprisalCombat.isBoss(mob)) return true;
		}
		return false;
	}
}
