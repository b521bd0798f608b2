package com.github.ixrotro.trnightmare.feature.spellcraft;

import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Two hostile offensive beams passing close to each other become a tug of war: a contested
 * point slides between the casters toward the stronger side (power times opposite-element
 * bonus) until one side wins, runs out of energy, or time runs out.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SpellClash {
	/** How long a cast beam stays available to be met, in ticks. */
	private static final int BEAM_MEMORY = 16;
	/**
	 * Two beams meet when any sampled point of one lies within 2.5 blocks of the other.
	 */
	private static final double REACH = 2.5;
	private static final int MAX_TICKS = 100;
	/** Max contest movement per tick when one caster fully outdraws the other. */
	private static final float PUSH = 0.03F;
	private static final float OPPOSITE_BONUS = 1.25F;
	private static final float DRAIN_SHARE = 0.15F;
	/** Strength of the winner's strike on the loser. */
	private static final float WIN_POWER = 1.5F;

	private record Shot(SpellContext ctx, Vec3 start, Vec3 end, long until) {
	}

	private static final class Clash {
		final SpellContext a, b;
		/**
		 * Powers are fixed when the clash starts.
		 */
		final float powerA, powerB;
		final long started;
		/**
		 * This is the contest position from a's chest (0) to b's chest (1). Reaching 1 means a has
		 * pushed all the way to b and wins.
		 */
		float point = 0.5F;

		Clash(SpellContext a, SpellContext b, long started) {
			this.a = a;
			this.b = b;
			this.powerA = weight(a, b);
			this.powerB = weight(b, a);
			this.started = started;
		}
	}

	private static final List<Shot> SHOTS = new ArrayList<>();
	private static final List<Clash> CLASHES = new ArrayList<>();
	private static long clock;

	private SpellClash() {
	}

	/** Draw strength of self in the tug against other. */
	public static float weight(SpellContext self, SpellContext other) {
		float bonus = self.design.element.opposite() == other.design.element ? OPPOSITE_BONUS : 1F;
		// The floor of 1 keeps powerA + powerB above zero for the push division. For example,
		// power 8 against the opposite element gives 10.
		return Math.max(1F, self.spell.power * bonus);
	}

	public static boolean locked(LivingEntity entity) {
		for (Clash clash : CLASHES) {
			if (clash.a.caster == entity || clash.b.caster == entity) return true;
		}
		return false;
	}

	/**
	 * Places this offensive beam. True when the caster is already clashing or the beam met
	 * a standing hostile beam and started a clash; otherwise the beam is remembered for a
	 * while and false is returned. Non-offensive and secondary beams never clash.
	 */
	public static boolean tryBeam(SpellContext ctx, Vec3 start, Vec3 end) {
		if (ctx.secondary || ctx.design.type != SpellType.OFFENSIVE) return false;
		// A beam from a caster already clashing is swallowed, and true is returned as for a new
		// clash.
		if (locked(ctx.caster)) return true;
		for (Shot shot : SHOTS) {
			if (shot.ctx.caster == ctx.caster || shot.ctx.level != ctx.level) continue;
			if (ctx.friendly(shot.ctx.caster) || locked(shot.ctx.caster) || !shot.ctx.caster.isAlive()) continue;
			if (segmentGap(start, end, shot.start, shot.end) <= REACH) {
				// The first matching standing shot in list order is the one that gets met.
				begin(ctx, shot.ctx);
				return true;
			}
		}
		// The shot lives 16 ticks, because the tick drops it once clock reaches until.
		SHOTS.add(new Shot(ctx, start, end, clock + BEAM_MEMORY));
		return false;
	}

	private static void begin(SpellContext a, SpellContext b) {
		CLASHES.add(new Clash(a, b, clock));
		Vec3 mid = chest(a.caster).lerp(chest(b.caster), 0.5);
		a.level.playSound(null, mid.x, mid.y, mid.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 3F, 1.4F);
		for (SpellContext side : List.of(a, b)) {
			if (side.caster instanceof Player p) {
				p.displayClientMessage(Component.translatable("trnightmare.spellcraft.clash.begin")
					.withStyle(ChatFormatting.GOLD), true);
			}
		}
		// Either caster's earlier standing shot is part of this clash now, not a second one.
		SHOTS.removeIf(shot -> shot.ctx.caster == a.caster || shot.ctx.caster == b.caster);
	}

	private static Vec3 chest(LivingEntity entity) {
		return entity.getEyePosition().add(0, -0.2, 0);
	}

	/**
	 * This is an approximation. Only 17 evenly spaced points of the first segment are measured, so
	 * the true closest gap can be smaller.
	 */
	private static double segmentGap(Vec3 a1, Vec3 a2, Vec3 b1, Vec3 b2) {
		int steps = 16;
		double best = Double.MAX_VALUE;
		for (int i = 0; i <= steps; i++) {
			best = Math.min(best, SpellExecutor.distanceToSegment(a1.lerp(a2, (double) i / steps), b1, b2));
		}
		return best;
	}

	/** @return false when the clash is over (decided, expired, or a caster fell). */
	private static boolean tickClash(Clash clash) {
		LivingEntity ca = clash.a.caster, cb = clash.b.caster;
		// Leaving the clash's level counts the same as dying.
		boolean aLive = ca.isAlive() && ca.level() == clash.a.level;
		boolean bLive = cb.isAlive() && cb.level() == clash.b.level;
		if (!aLive || !bLive) {
			// won strikes only a loser that is still alive and in the winner's level.
			if (aLive) won(clash.a, cb);
			else if (bLive) won(clash.b, ca);
			// Both down mid-clash: nobody wins.
			return false;
		}
		float total = clash.powerA + clash.powerB;
		// If powerA is 10 and powerB is 5, the point moves 0.03 × 5 / 15 = 0.01 per tick toward b,
		// so 50 ticks from the centre. Equal powers never move it, which leaves it at exactly 0.5
		// for the timeout check.
		clash.point = Mth.clamp(clash.point + PUSH * (clash.powerA - clash.powerB) / total, 0F, 1F);
		long age = clock - clash.started;
		if (age % 20 == 0) {
			// Once a second each side's energy is checked against a share of its spell cost; a side that can't keep up loses.
			boolean aOut = EnergyHelper.isOutOfEnergy(ca, 0, clash.a.spell.cost * DRAIN_SHARE);
			boolean bOut = EnergyHelper.isOutOfEnergy(cb, 0, clash.b.spell.cost * DRAIN_SHARE);
			if (aOut || bOut) {
				// If exactly one side runs dry the other wins, and if both do the clash fizzles.
				if (aOut != bOut) won(aOut ? clash.b : clash.a, aOut ? ca : cb);
				else fizzle(clash);
				return false;
			}
			// Both casters are held nearly in place while the clash lasts.
			for (LivingEntity side : List.of(ca, cb)) {
				// The 24-tick effect is refreshed every 20 ticks so it never lapses. It is hidden,
				// with no particles and no icon.
				side.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 24, 4, false, false, false));
			}
		}
		Vec3 from = chest(ca), to = chest(cb);
		Vec3 at = from.lerp(to, clash.point);
		// Beam and impact visuals are only sent every fourth tick.
		if (age % 4 == 0) {
			SpellExecutor.send(clash.a, 1, from, at, Math.max(0.3F, clash.a.spell.width), 6);
			SpellExecutor.send(clash.b, 1, to, at, Math.max(0.3F, clash.b.spell.width), 6);
			SpellExecutor.send(clash.a, 2, at, at, 1F + 0.2F * clash.a.design.level, 8);
			SpellExecutor.send(clash.b, 2, at, at, 1F + 0.2F * clash.b.design.level, 8);
			clash.a.level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 2F, 1.4F);
		}
		if (clash.point >= 1F) {
			won(clash.a, cb);
			return false;
		}
		if (clash.point <= 0F) {
			won(clash.b, ca);
			return false;
		}
		// After 100 ticks the side the point leans away from wins, and a dead centre fizzles.
		if (age >= MAX_TICKS) {
			if (clash.point == 0.5F) fizzle(clash);
			else if (clash.point > 0.5F) won(clash.a, cb);
			else won(clash.b, ca);
			return false;
		}
		return true;
	}

	private static void won(SpellContext winner, LivingEntity loser) {
		if (!loser.isAlive() || loser.level() != winner.level) return;
		Vec3 to = chest(loser);
		SpellExecutor.send(winner, 1, chest(winner.caster), to, Math.max(0.5F, winner.spell.width * 1.5F), 14);
		SpellExecutor.send(winner, 2, to, to, 2F + 0.3F * winner.design.level, 18);
		SpellExecutor.affect(winner, loser, WIN_POWER);
		SpellExecutor.sound(winner, to, 1F);
	}

	private static void fizzle(Clash clash) {
		Vec3 at = chest(clash.a.caster).lerp(chest(clash.b.caster), clash.point);
		SpellExecutor.send(clash.a, 2, at, at, 2.5F, 16);
		clash.a.level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 3F, 1F);
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		clock++;
		SHOTS.removeIf(shot -> clock >= shot.until);
		Iterator<Clash> it = CLASHES.iterator();
		// Finished clashes are collected and removed after the pass, not during the iteration.
		List<Clash> done = new ArrayList<>();
		while (it.hasNext()) {
			Clash clash = it.next();
			if (!tickClash(clash)) done.add(clash);
		}
		CLASHES.removeAll(done);
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		SHOTS.clear();
		CLASHES.clear();
		// Shot expiry is measured against clock, so the clock resets together with the lists.
		clock = 0;
	}
}
