/*
 * Resolves a player's talk request to a subordinate they own, entirely on the server. handle
 * checks the target through target, forms the bond, applies a per-player cooldown, and lets
 * perform roll the action and apply bond and mood changes. The resulting Outcome then passes
 * through the event, romance, consequence, memory, gossip and request hooks, is shown with sounds
 * and emotes, and goes back to the player as a snapshot. chance computes both the roll and the
 * per-action odds in the snapshot, so the shown numbers match the roll. COOLDOWNS is static state
 * keyed by player UUID and is cleared when the server stops.
 */
package com.github.ixrotro.trnightmare.feature.life;

import com.github.ixrotro.trnightmare.config.mechanic.SubordinateLifeConfig;
import com.github.ixrotro.trnightmare.network.play2client.LifeEmoteFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.SubordinateTalkSnapshotPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The talk loop.
 *
 * Each action rolls a configured chance, altered by mood, personality, traits,
 * bond, conditions and repeat fatigue, and is applied as a bounded outcome.
 *
 * The server owns every roll and sends the result back as a snapshot.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LifeTalk {

	/** Client → server: open a talk screen; server sends a snapshot. */
	public static final int OPEN = -1;

	/* --------------------------------------------------------------------- */
	/*  Outcome emotes — the glyph drawn over the subordinate's head.         */
	/* --------------------------------------------------------------------- */

	public static final int EMOTE_NONE = -1;
	/**
	 * These ids travel in Outcome and to LifeEmoteFxPacket; EMOTE_NONE (-1) makes effects skip
	 * both the emote packet and the chime or bass sound.
	 */
	public static final int EMOTE_HEART = 0;
	public static final int EMOTE_SPARK = 1;
	public static final int EMOTE_ANGER = 2;
	public static final int EMOTE_SWEAT = 3;
	public static final int EMOTE_WEDDING = 4;

	/** Cooldown clock: when each player last talked to anyone. */
	private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();

	/** Everything the screen needs to resolve one talk locally. */
	public record Outcome(TalkAction action, String result, boolean success,
			float affection, float respect, float mood, float chance,
			@Nullable LifeGifts.Tier tier, boolean crush, int emote,
			String milestone) {}

	/** Baseline effect sizes, read live from {@link SubordinateLifeConfig}. */
	private record Tuning(double chance, double affection, double respect,
			double mood, double failAffection, double failMood) {}

	/**
	 * All members are static, so the class cannot be instantiated.
	 */
	private LifeTalk() {}

	/* --------------------------------------------------------------------- */
	/*  Entry point                                                          */
	/* --------------------------------------------------------------------- */

	public static void handle(ServerPlayer player, int entityId, int actionId) {
		// target returns null for any failed check and may already have shown the player a
		// message, so handle stops here without sending a snapshot.
		LivingEntity target = target(player, entityId);
		if (target == null) {
			return;
		}
		LifeData data = SubordinateLife.get(target);
		if (data == null) {
			return;
		}
		// Talking to a tame thing is what forms the bond, however briefly.
		SubordinateLife.bond(target, player);
		// Only a Mob has look control, so other living entities simply don't turn toward the
		// player.
		if (target instanceof Mob mob) {
			mob.getLookControl().setLookAt(player, 30.0F, 30.0F);
		}

		// Opening the screen skips the cooldown and the roll; it only sends a snapshot with open
		// set and no Reply.
		if (actionId == OPEN) {
			send(player, target, data, null, true);
			return;
		}

		// Unknown ids, and actions a beast may not receive, are dropped silently with no snapshot.
		TalkAction action = TalkAction.byId(actionId);
		if (action == null || (data.beast() && !action.beastAllowed())) {
			return;
		}

		long now = player.level().getGameTime();
		Long last = COOLDOWNS.get(player.getUUID());
		// A request is refused only when the last talk is not in the future and is within
		// talkCooldownTicks. With a cooldown of 20 and a last talk at 100, a request at 115 is
		// refused and one at 120 passes. If game time is behind the stored value, the request
		// passes. A refused request does not refresh the timestamp.
		if (last != null && now >= last && now - last < SubordinateLife.config().talkCooldownTicks) {
			return;
		}
		// The time is stored before perform, so an action that yields no outcome, such as a gift
		// with an empty hand, still uses up the cooldown.
		COOLDOWNS.put(player.getUUID(), now);

		Outcome outcome = perform(player, target, data, action);
		// A null outcome changed nothing, but a snapshot without a Reply is still sent so the
		// screen refreshes.
		if (outcome == null) {
			send(player, target, data, null, false);
			return;
		}
		SubordinateLife.fireTalk(player, target, data, outcome);
		LifeEvents.afterTalk(player, target, data, outcome);
		LifeRomance.afterTalk(player, target, data, outcome);
		LifeConsequences.considerReturn(player, target, data, outcome);
		// Witnesses are counted only for SCOLD and are 0 otherwise; the same count goes to both
		// memories and gossip.
		int observed = action == TalkAction.SCOLD ? LifeGossip.witnesses(target) : 0;
		LifeMemories.afterTalk(player, target, data, outcome, observed);
		LifeGossip.afterTalk(player, target, data, outcome, observed);
		LifeRequests.afterTalk(player, target, data, outcome);
		effects(player, target, outcome);
		// The snapshot is sent last so that it includes whatever the hooks above changed.
		send(player, target, data, outcome, false);
	}

	@Nullable
	private static LivingEntity target(ServerPlayer player, int entityId) {
		Entity entity = player.level().getEntity(entityId);
		// The target must be a living, alive entity other than the player; these failures show no
		// message.
		if (!(entity instanceof LivingEntity living) || !living.isAlive() || living == player) {
			return null;
		}
		// The range gets two blocks of slack and is compared squared: a talkRange of 4 allows a
		// squared distance up to 36.
		double range = SubordinateLife.config().talkRange + 2.0;
		if (player.distanceToSqr(living) > range * range) {
			return null;
		}
		if (!SubordinateLife.ownedBy(living, player)) {
			// The true argument shows the message on the action bar rather than in chat.
			player.displayClientMessage(Component.translatable(
					"trnightmare.sublife.msg.not_yours", living.getDisplayName())
					.withStyle(net.minecraft.ChatFormatting.GRAY), true);
			return null;
		}
		if (SubordinateLife.ensure(living) == null) {
			player.displayClientMessage(Component.translatable(
					"trnightmare.sublife.msg.cannot_talk", living.getDisplayName())
					.withStyle(net.minecraft.ChatFormatting.GRAY), true);
			return null;
		}
		return living;
	}

	/* --------------------------------------------------------------------- */
	/*  Chance                                                               */
	/* --------------------------------------------------------------------- */

	private static Tuning tuning(TalkAction action) {
		// The config is read on every call, so changed values apply to the next talk. Romance
		// actions carry only a chance here, because LifeRomance.perform supplies their effects.
		SubordinateLifeConfig.Actions a = SubordinateLife.config().actions;
		return switch (action) {
			case CHAT -> new Tuning(a.chatChance, a.chatAffection, a.chatRespect, a.chatMood, a.chatFailAffection, a.chatFailMood);
			case JOKE -> new Tuning(a.jokeChance, a.jokeAffection, a.jokeRespect, a.jokeMood, a.jokeFailAffection, a.jokeFailMood);
			case PRAISE -> new Tuning(a.praiseChance, a.praiseAffection, a.praiseRespect, a.praiseMood, a.praiseFailAffection, a.praiseFailMood);
			case SCOLD -> new Tuning(a.scoldChance, a.scoldAffection, a.scoldRespect, a.scoldMood, a.scoldFailAffection, a.scoldFailMood);
			case TRAIN -> new Tuning(a.trainChance, a.trainAffection, a.trainRespect, a.trainMood, a.trainFailAffection, a.trainFailMood);
			case HUG -> new Tuning(a.hugChance, a.hugAffection, a.hugRespect, a.hugMood, a.hugFailAffection, a.hugFailMood);
			case FLIRT -> new Tuning(a.flirtChance, a.flirtAffection, a.flirtRespect, a.flirtMood, a.flirtFailAffection, a.flirtFailMood);
			case ASK_OUT -> new Tuning(SubordinateLife.config().romance.askOutChance, 0, 0, 0, 0, 0);
			case KISS -> new Tuning(SubordinateLife.config().romance.kissChance, 0, 0, 0, 0, 0);
			case DATE -> new Tuning(SubordinateLife.config().romance.dateChance, 0, 0, 0, 0, 0);
			case PROPOSE -> new Tuning(SubordinateLife.config().romance.proposeChance, 0, 0, 0, 0, 0);
			default -> new Tuning(1.0, 0, 0, 0, 0, 0); // handled in perform()
		};
	}

	/** Flirting needs at least a friendship; on a beast it is never unlocked. */
	public static boolean flirtUnlocked(LifeData data, LifeData.Bond bond) {
		return !data.beast() && bond.stage().atLeast(RelationStage.FRIEND);
	}

	/**
	 * The single formula quoted on every button and used at roll time.
	 */
	public static float chance(ServerPlayer player, LivingEntity entity, LifeData data,
			LifeData.Bond bond, TalkAction action) {
		// Actions that are not rolled always succeed, and the snapshot shows them as 100.
		if (!action.rolled()) {
			return 1.0F;
		}
		SubordinateLifeConfig.Bonds b = SubordinateLife.config().bonds;
		long now = entity.level().getGameTime();

		// Beasts use a neutral affinity of 1. Otherwise the personality affinity is multiplied by
		// every trait's, so 1.2 with a 0.5 trait gives 0.6.
		float affinity = data.beast() ? 1.0F : data.personality().affinity(action);
		if (!data.beast()) {
			for (LifeTrait trait : data.traits()) {
				affinity *= trait.affinity(action);
			}
		}
		// Worked example with a base of 0.6 and affinity 1: mood 50 at weight 0.2 adds 0.1, stage
		// step 1 at 0.05 adds 0.05, two repeats at 0.1 take off 0.2, and fatigue 1 at 0.05 takes
		// off 0.05, giving 0.5 before conditions and romance.
		float c = (float) (tuning(action).chance() * affinity);
		c += (float) (data.mood() / 100.0 * b.moodChanceWeight);
		c += (float) (bond.stage().step() * b.stageChanceStep);
		c -= (float) (bond.repeats(action, now, b.repeatWindowTicks) * b.repeatPenalty);
		c -= (float) (bond.fatigue() * b.fatiguePenalty);

		// Each active condition adds its own signed modifier for this action, scaled by its
		// severity.
		for (LifeData.ActiveCondition cond : data.conditions()) {
			c += cond.type().talkChance(action) * cond.severity();
		}
		c += LifeRomance.chanceBonus(data, bond, action);

		// The external modifier sees the summed value; the result is then clamped into
		// minimumChance..maximumChance.
		c = SubordinateLife.modifyChance(player, entity, data, action, c);
		return (float) Math.max(b.minimumChance, Math.min(b.maximumChance, c));
	}

	/** Repetition returns less, tiredness returns less, and both stack. */
	private static float diminish(LifeData.Bond bond, TalkAction action, long now) {
		SubordinateLifeConfig.Bonds b = SubordinateLife.config().bonds;
		// Each factor is floored at minimumReturn, and so is their product. With a penalty of 0.3,
		// two repeats give 0.4; fatigue 1 at 0.2 gives 0.8; the product is 0.32. With four repeats
		// the repeat factor would be -0.2, floored to a minimumReturn of 0.25, and 0.25 × 0.8 =
		// 0.2 is floored again to 0.25.
		double repeat = 1.0 - bond.repeats(action, now, b.repeatWindowTicks) * b.repeatPenalty;
		double tired = 1.0 - bond.fatigue() * b.fatiguePenalty;
		return (float) Math.max(b.minimumReturn,
				Math.max(b.minimumReturn, repeat) * Math.max(b.minimumReturn, tired));
	}

	/* --------------------------------------------------------------------- */
	/*  Resolve                                                              */
	/* --------------------------------------------------------------------- */

	@Nullable
	private static Outcome perform(ServerPlayer player, LivingEntity entity, LifeData data,
			TalkAction action) {
		SubordinateLifeConfig cfg = SubordinateLife.config();
		// If no bond can be had, the talk aborts before any memory, fatigue or stat change.
		LifeData.Bond bond = SubordinateLife.bond(entity, player);
		if (bond == null) {
			return null;
		}
		long now = entity.level().getGameTime();
		// dim is taken before this talk is remembered and fatigue is raised, so the current action
		// is not counted against itself.
		float dim = diminish(bond, action, now);

		// These defaults hold for branches that do not set them: chance 1.0, success, and a heart
		// emote.
		float affection = 0, respect = 0, mood = 0, chance = 1.0F;
		boolean crush = false;
		int emote = EMOTE_HEART;
		String milestone = "";
		boolean success = true;
		String result = "success";
		LifeGifts.Tier tier = null;

		switch (action) {
			case ASK_OUT, KISS, DATE, PROPOSE, WED, BREAK_UP, FAMILY, ADOPT, APPROVE, DENY, RUMOURS, ACCEPT_REQUEST, DECLINE_REQUEST -> {
				LifeRomance.Act act = LifeRomance.perform(player, entity, data, bond, action);
				if (act == null) {
					return null;
				}
				// Only gains are scaled down by repetition and fatigue; losses and respect apply
				// in full.
				affection = act.affection() * (act.affection() > 0 ? dim : 1.0F);
				respect = act.respect();
				mood = act.mood() * (act.mood() > 0 ? dim : 1.0F);
				chance = act.chance();
				success = act.success();
				result = act.result();
				emote = act.emote();
				milestone = act.milestone();
			}
			case ASK -> {
				affection = (float) cfg.actions.askAffection * dim;
				success = true;
				// ASK always succeeds, and its result is the key of the current mood band.
				result = data.band().key();
				emote = EMOTE_NONE;
			}
			case DISMISS -> {
				// DISMISS is not rolled and succeeds unless mood is -30 or lower; it changes no
				// bond values.
				success = data.mood() > -30;
				result = success ? "success" : "fail";
				emote = EMOTE_NONE;
			}
			case GIFT -> {
				ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
				if (stack.isEmpty()) {
					player.displayClientMessage(Component.translatable(
							"trnightmare.sublife.msg.no_gift")
							.withStyle(net.minecraft.ChatFormatting.GRAY), true);
					// Returning here skips memory and fatigue, but handle has already used up the
					// cooldown.
					return null;
				}
				String id = LifeGifts.id(stack);
				int repeats = bond.giftRepeats(id);
				tier = LifeGifts.evaluate(stack, data, repeats);

				// The reward halves with each remembered repeat of the same item: ×1, then ×0.5,
				// then ×0.25. A disliked gift is not scaled and always costs its full penalty.
				float saturation = (float) Math.pow(0.5, repeats);
				SubordinateLifeConfig.Gifts g = cfg.gifts;
				switch (tier) {
					case LOVED -> {
						affection = (float) g.lovedAffection * saturation;
						mood = (float) g.lovedMood * saturation;
					}
					case LIKED -> {
						affection = (float) g.likedAffection * saturation;
						mood = (float) g.likedMood * saturation;
					}
					case NEUTRAL -> {
						affection = (float) g.neutralAffection * saturation;
						mood = (float) g.neutralMood * saturation;
					}
					case DISLIKED -> {
						affection = (float) g.dislikedAffection;
						mood = (float) g.dislikedMood;
					}
				}
				// Players in creative mode keep the item.
				if (!player.getAbilities().instabuild) {
					stack.shrink(1);
				}
				// The gift is remembered only after evaluation, so it counts toward the repeats of
				// later gifts, not this one.
				bond.rememberGift(id, cfg.gifts.saturationSize);
				success = tier != LifeGifts.Tier.DISLIKED;
				result = tier.key();
				emote = switch (tier) {
					case LOVED -> EMOTE_HEART;
					case LIKED -> EMOTE_SPARK;
					case DISLIKED -> EMOTE_ANGER;
					case NEUTRAL -> EMOTE_NONE;
				};
			}
			default -> {
				// A locked flirt is not rolled, keeps chance at 1.0, and leaves the switch by
				// break, so it still reaches memory, fatigue and the stat changes.
				if (action == TalkAction.FLIRT && !flirtUnlocked(data, bond)) {
					// Flirting before it is unlocked is a small, quiet failure.
					affection = (float) cfg.actions.flirtLockedAffection;
					mood = (float) cfg.actions.flirtLockedMood;
					success = false;
					result = "locked";
					emote = EMOTE_SWEAT;
					break;
				}
				chance = chance(player, entity, data, bond, action);
				// nextFloat lies in [0, 1), so a chance of 1.0 always succeeds and 0 never does.
				success = entity.getRandom().nextFloat() < chance;
				Tuning t = tuning(action);
				if (success) {
					affection = (float) t.affection() * (t.affection() > 0 ? dim : 1.0F);
					respect = (float) t.respect() * (t.respect() > 0 ? dim : 1.0F);
					mood = (float) t.mood() * (t.mood() > 0 ? dim : 1.0F);
					// A successful scold never costs affection from a loyal or stoic subordinate;
					// a positive value is kept.
					if (action == TalkAction.SCOLD
							&& (data.personality() == Personality.LOYAL
									|| data.personality() == Personality.STOIC)) {
						affection = Math.max(affection, 0.0F);
					}
					emote = switch (action) {
						case HUG, FLIRT -> EMOTE_HEART;
						case SCOLD -> EMOTE_SWEAT;
						default -> EMOTE_SPARK;
					};
					if (action == TalkAction.FLIRT) {
						// Romance points are scaled by dim too, so repeated flirting advances
						// romance more slowly.
						crush = advanceRomance(entity, player.getUUID(), bond,
								(float) cfg.bonds.flirtRomance * dim);
					}
				} else {
					// Failure values are applied without diminishing.
					affection = (float) t.failAffection();
					mood = (float) t.failMood();
					boolean fused = !data.beast() && data.personality().shortFused();
					if (fused) {
						// A short-fused subordinate takes 1.5 times the mood penalty, so -4
						// becomes -6.
						mood *= 1.5F;
					}
					// A failed scold, flirt or joke costs a point of respect.
					if (action == TalkAction.SCOLD || action == TalkAction.FLIRT
							|| action == TalkAction.JOKE) {
						respect = -1.0F;
					}
					emote = fused || action == TalkAction.SCOLD ? EMOTE_ANGER : EMOTE_SWEAT;
				}
				result = success ? "success" : "fail";
			}
		}

		// Every action that reaches this point is remembered and adds one fatigue, including
		// locked flirts and romance acts, which raises the repeat and fatigue penalties of later
		// talks.
		bond.remember(new LifeData.Memory(action, success, now), cfg.bonds.memorySize);
		bond.setFatigue(bond.fatigue() + 1.0F);

		String cause = "talk:" + action.key();
		// Both changes go through SubordinateLife with a cause of "talk:" plus the action key.
		SubordinateLife.modifyBond(entity, player.getUUID(), affection, respect, cause);
		SubordinateLife.modifyMood(entity, mood, cause);

		return new Outcome(action, result, success, affection, respect, mood,
				chance, tier, crush, emote, milestone);
	}

	private static boolean advanceRomance(LivingEntity entity, UUID player,
			LifeData.Bond bond, float points) {
		// Points always accumulate, but a crush is set only from NONE; at later stages flirting
		// adds points and returns false.
		bond.setRomancePoints(bond.romancePoints() + points);
		if (bond.romance() == RomanceStage.NONE
				&& bond.romancePoints() >= SubordinateLife.config().bonds.crushRomance) {
			SubordinateLife.setRomance(entity, player, RomanceStage.CRUSH, "flirt");
			// A new crush also adds the LOVESICK condition at severity 0.4.
			SubordinateLife.addCondition(entity, Condition.LOVESICK, 0.4F);
			return true;
		}
		return false;
	}

	/* --------------------------------------------------------------------- */
	/*  The visible consequence                                              */
	/* --------------------------------------------------------------------- */

	private static void effects(ServerPlayer player, LivingEntity entity, Outcome outcome) {
		// TRAIN swings both the player's and the entity's main hand and plays a sweep sound at the
		// entity, whether or not it succeeded.
		if (outcome.action() == TalkAction.TRAIN) {
			player.swing(InteractionHand.MAIN_HAND, true);
			entity.swing(InteractionHand.MAIN_HAND, true);
			entity.level().playSound(null, entity.blockPosition(),
					SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.NEUTRAL, 0.6F, 1.2F);
		}
		if (outcome.emote() != EMOTE_NONE) {
			LifeEmoteFxPacket.send(entity, outcome.emote());
			// Success plays a high-pitched chime and failure a low bass note.
			float pitch = outcome.success() ? 1.4F : 0.7F;
			entity.level().playSound(null, entity.blockPosition(),
					outcome.success() ? SoundEvents.AMETHYST_BLOCK_CHIME
							: SoundEvents.NOTE_BLOCK_BASS.value(),
					SoundSource.NEUTRAL, 0.7F, pitch);
		}
	}

	/* --------------------------------------------------------------------- */
	/*  Snapshot                                                             */
	/* --------------------------------------------------------------------- */

	private static void send(ServerPlayer player, LivingEntity entity,
			LifeData data, @Nullable Outcome outcome, boolean open) {
		// The snapshot is sent only to the player who is talking.
		PacketDistributor.sendToPlayer(player,
				new SubordinateTalkSnapshotPacket(entity.getId(), open,
						snapshot(player, entity, data, outcome)));
	}

	/** Everything the screen draws, computed here where the truth lives. */
	private static CompoundTag snapshot(ServerPlayer player, LivingEntity entity,
			LifeData data, @Nullable Outcome outcome) {
		CompoundTag tag = new CompoundTag();
		// The bond may be null, in which case all bond fields, Odds and Show are left out.
		LifeData.Bond bond = SubordinateLife.bond(entity, player);

		// Enums are sent as ordinals, so the client must use the same enum order.
		tag.putInt("Kind", data.kind().ordinal());
		tag.putString("Name", Component.Serializer.toJson(entity.getDisplayName(),
				player.registryAccess()));
		tag.putString("Species", entity.getType().getDescriptionId());
		tag.putInt("Personality", data.personality().ordinal());
		int[] traitIds = new int[data.traits().size()];
		for (int i = 0; i < traitIds.length; i++) {
			traitIds[i] = data.traits().get(i).ordinal();
		}
		tag.putIntArray("Traits", traitIds);
		tag.putFloat("Mood", data.mood());
		tag.putFloat("Baseline", SubordinateLife.baseline(entity, data));

		if (bond != null) {
			tag.putFloat("Affection", bond.affection());
			tag.putFloat("Respect", bond.respect());
			tag.putInt("Stage", bond.stage().ordinal());
			tag.putInt("Romance", bond.romance().ordinal());
			tag.putBoolean("Flirt", flirtUnlocked(data, bond));

			// Odds is indexed by TalkAction ordinal and holds rounded percentages: 0.473 becomes
			// 47.
			int[] odds = new int[TalkAction.values().length];
			for (TalkAction a : TalkAction.values()) {
				odds[a.ordinal()] = Math.round(chance(player, entity, data, bond, a) * 100.0F);
			}
			tag.putIntArray("Odds", odds);
			tag.putIntArray("Show", LifeRomance.eligible(player, entity, data, bond)
					.stream().mapToInt(Enum::ordinal).toArray());
		}

		tag.put("Relations", LifeSocial.relations(entity, data));
		String pending = LifeSocial.pendingName(data);
		// Pending and PendingKind are written only when a pending name exists.
		if (!pending.isEmpty()) {
			tag.putString("Pending", pending);
			tag.putInt("PendingKind", LifeSocial.pendingKind(data));
		}

		ListTag conditions = new ListTag();
		for (LifeData.ActiveCondition cond : data.conditions()) {
			CompoundTag c = new CompoundTag();
			c.putInt("Type", cond.type().ordinal());
			c.putFloat("Severity", cond.severity());
			c.putInt("Remaining", cond.remaining());
			conditions.add(c);
		}
		tag.put("Conditions", conditions);
		tag.putIntArray("States", LifeConsequences.states(entity, data)
				.stream().mapToInt(Enum::ordinal).toArray());
		tag.put("Gossip", LifeGossip.snapshot(entity, data));
		tag.put("Memories", LifeMemories.snapshot(entity, data));
		CompoundTag request = LifeRequests.snapshot(entity, data);
		if (request != null) {
			tag.put("Request", request);
		}

		if (outcome != null) {
			CompoundTag o = new CompoundTag();
			o.putInt("Action", outcome.action().ordinal());
			o.putString("Result", outcome.result());
			o.putBoolean("Success", outcome.success());
			o.putFloat("Affection", outcome.affection());
			o.putFloat("Respect", outcome.respect());
			o.putFloat("Mood", outcome.mood());
			o.putBoolean("Crush", outcome.crush());
			o.putString("Milestone", outcome.milestone());
			// Each reply carries a fresh random long drawn from the entity's random source.
			o.putLong("Seed", entity.getRandom().nextLong());
			LifeData.ActiveCondition strongest = data.strongestCondition();
			// -1 stands for no active condition.
			o.putInt("Condition", strongest == null ? -1 : strongest.type().ordinal());
			// A RUMOURS reply carries the gossip that was told instead of a recalled memory; other
			// replies carry a memory only when one is recalled.
			if (outcome.action() == TalkAction.RUMOURS) {
				LifeGossip.putTold(data, o);
			} else {
				CompoundTag memory = LifeMemories.recall(entity, data, outcome);
				if (memory != null) {
					o.put("Memory", memory);
				}
			}
			tag.put("Reply", o);
		}
		return tag;
	}

	@SubscribeEvent
	public static void onServerStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
		// The map is static and outlives the server, so it is emptied on stop to keep entries from
		// carrying into the next server in the same process.
		COOLDOWNS.clear();
	}
}
