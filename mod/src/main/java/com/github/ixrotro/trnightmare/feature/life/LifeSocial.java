/*
 * Runs the periodic social update for a servant that is not a beast. Once enough ticks have built
 * up, it expires a stale match proposal and visits the nearest living peers that share the owner.
 * For each peer it changes affection, respect and romance points, then trims the peers and crushes
 * and passes on to the couple logic. NONE moves to CRUSH on its own, but DATING and MARRIED go
 * through request, which applies the stage at once or stores a mirrored MATCH tag on both servants
 * and asks the owner. The owner's answer comes back through resolve. All state lives in each
 * servant's custom CompoundTag.
 */
package com.github.ixrotro.trnightmare.feature.life;

import com.github.ixrotro.trnightmare.config.mechanic.SubordinateLifeConfig;
import com.github.ixrotro.trnightmare.feature.leader.SubordinateRoles;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Subordinate social life: peer compatibility from {@link Personality} + traits,
 * bonds, rivalries / best friends, and the romance lifecycle ({@link RomanceStage}).
 *
 * <p>Compatible adult pairs accrue {@code romancePoints}; families cannot couple,
 * a crush only one side feels is dropped, and each servant keeps at most one crush.
 *
 * <p>Where permission is enabled, entering a {@code DATING} or {@code MARRIED}
 * stage is gated by an owner prompt ({@code /sublife match approve} or
 * {@code deny}), with a denial cooldown.
 */
public final class LifeSocial {
	/**
	 * Key of the peer map in custom data, which maps a UUID string to the last seen display name.
	 * A bond only counts as a social peer for crush, prune and relations logic while its UUID is
	 * in this map.
	 */
	static final String PEERS = "Peers";
	private static final String TICKS = "SocialTicks";
	/**
	 * Pending proposal compound. Both servants get a copy, and each copy's With points at the
	 * other servant.
	 */
	private static final String MATCH = "Match";
	private static final String MATCH_WITH = "With";
	private static final String MATCH_KIND = "Kind";
	private static final String MATCH_TIME = "Time";
	private static final String MATCH_PROMPT = "Prompt";
	/**
	 * Absolute game time until which a denied pair cannot be asked again. It is written to both
	 * servants.
	 */
	private static final String MATCH_COOLDOWN = "MatchCooldown";

	private LifeSocial() {
	}

	private static SubordinateLifeConfig.Social cfg() {
		return SubordinateLife.config().social;
	}

	/**
	 * Adds the elapsed ticks and only does work once the total reaches intervalTicks, which is
	 * floored at 20. Example: interval 100 with 40 ticks per call runs on the third call (40, 80,
	 * 120) and resets to 0, so the overshoot of 20 is dropped.
	 */
	static void tick(LivingEntity entity, LifeData data, int ticks) {
		SubordinateLifeConfig.Social cfg = cfg();
		if (!cfg.enabled || data.beast()) {
			return;
		}
		CompoundTag s = data.custom();
		int acc = s.getInt(TICKS) + ticks;
		if (acc < Math.max(20, cfg.intervalTicks)) {
			s.putInt(TICKS, acc);
			return;
		}
		s.putInt(TICKS, 0);
		// A servant with no owner still resets its counter but does nothing else.
		UUID owner = SubordinateLife.ownerId(entity);
		if (owner == null) {
			return;
		}
		long gameTime = entity.level().getGameTime();
		// Expiring first means a stale proposal is removed before socializing, so request can
		// store a new one in this same pass.
		expire(entity, data, gameTime);

		// Only living non-player entities in range that share the owner are candidates.
		List<LivingEntity> near = entity.level().getEntitiesOfClass(LivingEntity.class,
				entity.getBoundingBox().inflate(cfg.range),
				c -> c != entity && c.isAlive() && !(c instanceof Player)
						&& owner.equals(SubordinateLife.ownerId(c)));
		// Sorting by squared distance makes the nearest peers the ones visited when maxPeers cuts
		// the list short.
		near.sort(Comparator.comparingDouble(entity::distanceToSqr));
		int done = 0;
		for (LivingEntity o : near) {
			// maxPeers is floored at 1. Entries with no life data, or that are beasts, are skipped
			// and do not count toward the limit.
			if (done >= Math.max(1, cfg.maxPeers)) {
				break;
			}
			LifeData od = SubordinateLife.get(o);
			if (od == null || od.beast()) {
				continue;
			}
			done++;
			socialize(entity, data, o, od, gameTime);
		}
		// The order matters: prune caps the peer count first, settleCrushes then cuts crushes down
		// to at most one, and the couple logic sees the settled state.
		prune(data);
		settleCrushes(data);
		LifeFamily.tickCouple(entity, data, gameTime);
	}

	/** Compatibility in {@code [-1, 1]} from personality, traits and species. */
	static float compatibility(LivingEntity a, LifeData da, LivingEntity b, LifeData db) {
		// Each of a's traits adds sharedTrait once if b has it too, plus clashingTrait for every
		// trait of b it clashes with. Example: KIND with CHEERFUL gives 0.1 + 0.1 = 0.2, and one
		// shared trait with sharedTrait 0.1 raises it to 0.3.
		SubordinateLifeConfig.Social cfg = cfg();
		float score = personalityMatch(da.personality(), db.personality());
		for (LifeTrait t : da.traits()) {
			if (db.has(t)) {
				score += (float) cfg.sharedTrait;
			}
			for (LifeTrait other : db.traits()) {
				if (t.clashes(other)) {
					score += (float) cfg.clashingTrait;
				}
			}
		}
		if (da.has(LifeTrait.SOCIAL) && db.has(LifeTrait.SOCIAL)) {
			score += (float) cfg.bothSocial;
		}
		if (da.has(LifeTrait.LONER) || db.has(LifeTrait.LONER)) {
			score += (float) cfg.loner;
		}
		if (sameSpecies(a, b)) {
			score += (float) cfg.sameSpecies;
		}
		// The clamp comes after all modifiers, so large config weights saturate at plus or minus
		// 1.
		return Math.max(-1f, Math.min(1f, score));
	}

	/**
	 * Two servants count as the same species if they have the same entity type or share any role
	 * trait from SubordinateRoles.
	 */
	private static boolean sameSpecies(LivingEntity a, LivingEntity b) {
		if (a.getType() == b.getType()) {
			return true;
		}
		for (SubordinateRoles.Trait t : SubordinateRoles.of(a).traits()) {
			if (SubordinateRoles.of(b).traits().contains(t)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Identical personalities skip the table: PROUD, HOT_HEADED and SCHEMING repel their own kind
	 * (-0.25), and every other personality gets 0.2. Otherwise both directions are added: GRUMPY
	 * with CHEERFUL gives -0.2 + -0.05 = -0.25, and GRUMPY with STOIC gives 0.1 + 0 = 0.1.
	 */
	private static float personalityMatch(Personality a, Personality b) {
		if (a == b) {
			return switch (a) {
				case PROUD, HOT_HEADED, SCHEMING -> -0.25f;
				default -> 0.2f;
			};
		}
		float s = 0f;
		s += affinity(a, b);
		s += affinity(b, a);
		return s;
	}

	/**
	 * Gives the affinity in one direction only. The switch expression has no default, so it must
	 * list every Personality constant to compile.
	 */
	private static float affinity(Personality self, Personality other) {
		return switch (self) {
			case KIND -> (other == Personality.GRUMPY ? -0.05f : 0.1f);
			case CHEERFUL -> (other == Personality.GRUMPY ? -0.05f : 0.1f);
			case GRUMPY -> (other == Personality.CHEERFUL || other == Personality.HOT_HEADED ? -0.2f
					: (other == Personality.STOIC ? 0.1f : -0.05f));
			case STOIC -> (other == Personality.STOIC || other == Personality.LOYAL ? 0.1f : 0f);
			case LAZY -> (other == Personality.LAZY || other == Personality.STOIC ? 0.1f : 0f);
			case HOT_HEADED -> (other == Personality.PROUD || other == Personality.STOIC ? -0.15f
					: (other == Personality.CHEERFUL ? 0.05f : 0f));
			case PROUD -> (other == Personality.LOYAL || other == Personality.SHY ? 0.1f
					: (other == Personality.SCHEMING ? -0.15f : 0f));
			case COWARDLY -> (other == Personality.KIND || other == Personality.LOYAL ? 0.1f
					: (other == Personality.HOT_HEADED ? -0.1f : 0f));
			case SHY -> (other == Personality.KIND || other == Personality.FLIRTATIOUS ? 0.1f
					: (other == Personality.HOT_HEADED ? -0.1f : 0f));
			case FLIRTATIOUS -> (other == Personality.SHY || other == Personality.CHEERFUL ? 0.1f : 0f);
			case LOYAL -> (other == Personality.SCHEMING ? -0.2f : 0.05f);
			case SCHEMING -> (other == Personality.LAZY ? 0.05f : -0.05f);
		};
	}

	/** Personality/trait weighting for how prone a servant is to pair up. */
	private static float romantic(LifeData data) {
		// The multipliers stack. A ROMANTIC FLIRTATIOUS servant weighs 1.5 × 1.4 = 2.1, and a
		// LONER STOIC one weighs 0.6 × 0.7 = 0.42.
		float w = 1f;
		if (data.has(LifeTrait.ROMANTIC)) {
			w *= 1.5f;
		}
		if (data.has(LifeTrait.LONER)) {
			w *= 0.6f;
		}
		w *= switch (data.personality()) {
			case FLIRTATIOUS -> 1.4f;
			case SHY -> 0.8f;
			case STOIC -> 0.7f;
			default -> 1f;
		};
		return w;
	}

	private static void socialize(LivingEntity entity, LifeData data, LivingEntity other, LifeData otherData, long gameTime) {
		SubordinateLifeConfig.Social cfg = cfg();
		UUID otherId = other.getUUID();
		// Adds a uniform random offset in [-compatibilityJitter, compatibilityJitter) after the
		// clamp, so the value used here can fall outside [-1, 1].
		float compat = compatibility(entity, data, other, otherData)
				+ (float) ((entity.getRandom().nextDouble() * 2 - 1) * cfg.compatibilityJitter);

		CompoundTag s = data.custom();
		// Creates the peer map if it is missing, then records or refreshes the other servant's
		// current display name.
		if (!s.contains(PEERS)) {
			s.put(PEERS, new CompoundTag());
		}
		s.getCompound(PEERS).putString(otherId.toString(), other.getDisplayName().getString());

		// Positive compatibility scales affectionRate by compat + 0.25, so even near-zero
		// compatibility gains affection; for example rate 2 and compat 0.5 give 1.5. Negative
		// compatibility scales rivalryRate instead, so compat -0.4 with rate 2 gives -0.8.
		float affection = compat >= 0 ? (float) (cfg.affectionRate * (0.25 + compat))
				: (float) (cfg.rivalryRate * compat);
		// A mood of -40 or lower takes away 30% of affectionRate, and a visit to the partner adds
		// 50%.
		if (data.mood() <= -40f) {
			affection -= (float) cfg.affectionRate * 0.3f;
		}
		if (otherId.equals(data.partner())) {
			affection += (float) cfg.affectionRate * 0.5f;
		}

		// Respect only rises when both servants are BATTLE_HUNGRY.
		float respect = data.has(LifeTrait.BATTLE_HUNGRY) && otherData.has(LifeTrait.BATTLE_HUNGRY) ? 0.5f : 0f;

		SubordinateLife.bond(entity, otherId);
		SubordinateLife.modifyBond(entity, otherId, affection, respect, "social");

		// Only the servant with the lower UUID drives romance. So a pair that visits each other in
		// the same interval adds to its shared romance points once, while affection still changes
		// from each side.
		if (cfg.romanceEnabled && entity.getUUID().compareTo(otherId) < 0) {
			romance(entity, data, other, otherData, compat, gameTime);
		}

		// Gossip is shared with every visited peer, whatever happened with romance.
		LifeGossip.share(entity, data, other, otherData, compat, gameTime);
	}

	// --- couple helpers (family here means parent/child) ---

	private static boolean adult(LivingEntity e) {
		// Entities that are not AgeableMob always count as adults.
		return !(e instanceof AgeableMob a) || !a.isBaby();
	}

	/** True when this servant can take {@code other} as a partner now (single or already with them). */
	private static boolean free(LifeData data, UUID other) {
		return data.partner() == null || other.equals(data.partner());
	}

	private static boolean family(LifeData data, UUID other) {
		// Checks only the direct parent and child links stored in this servant's own data.
		return data.parents().contains(other) || data.children().contains(other);
	}

	/** Drives the romance lifecycle for an adult, unrelated pair. */
	private static void romance(LivingEntity a, LifeData da, LivingEntity b, LifeData db,
			float compat, long gameTime) {
		SubordinateLifeConfig.Social cfg = cfg();
		UUID idA = a.getUUID();
		UUID idB = b.getUUID();

		// A crush only one side feels is dropped.
		endOneSidedCrush(da, idB, db, idA);

		// Runs after the one-sided crush check, so even a pair that fails these checks loses a
		// crush only one side feels.
		if (!adult(a) || !adult(b) || !free(da, idB) || !free(db, idA) || family(da, idB) || family(db, idA)) {
			return;
		}
		// If either side has no bond, the pass stops.
		LifeData.Bond ab = SubordinateLife.bond(a, idB);
		LifeData.Bond ba = SubordinateLife.bond(b, idA);
		if (ab == null || ba == null) {
			return;
		}

		// The stage is read from a's bond only.
		RomanceStage stage = ab.romance();
		if (stage == RomanceStage.NONE || stage == RomanceStage.CRUSH) {
			if (compat < cfg.romanceCompatibility) {
				return;
			}
			if (ab.affection() < cfg.crushAffection || ba.affection() < cfg.crushAffection) {
				return;
			}
			// A servant already nursing a crush elsewhere will not take another yet.
			if (stage == RomanceStage.NONE && (crushElsewhere(da, idB) || crushElsewhere(db, idA))) {
				return;
			}
			// Points build on a's bond value and are written to both sides, so the pair shares one
			// total. Example: 5 + rate 1 × 2.1 × 1.0 = 7.1.
			float points = ab.romancePoints() + (float) cfg.romanceRate * romantic(da) * romantic(db);
			ab.setRomancePoints(points);
			ba.setRomancePoints(points);
			// Reaching crushRomance from NONE sets CRUSH on both sides and returns, so a DATING
			// request can only come on a later pass.
			if (stage == RomanceStage.NONE && points >= SubordinateLife.config().bonds.crushRomance) {
				SubordinateLife.setRomance(a, idB, RomanceStage.CRUSH, "social");
				SubordinateLife.setRomance(b, idA, RomanceStage.CRUSH, "social");
				LifeConsequences.emote(a, 0);
				LifeConsequences.emote(b, 0);
				return;
			}
			// Both servants must have no partner here, which is stricter than free, since free
			// also accepts being each other's partner.
			if (stage == RomanceStage.CRUSH && da.partner() == null && db.partner() == null
					&& points >= cfg.partnerRomance && ab.affection() >= cfg.partnerAffection
					&& ba.affection() >= cfg.partnerAffection) {
				request(a, da, b, db, RomanceStage.DATING, gameTime);
			}
			return;
		}
		// Marriage needs a mutual partner link. RomanceSince is read from a's data, and the
		// gameTime >= since check stops a stamp in the future from producing a negative wait.
		if (stage == RomanceStage.DATING && idB.equals(da.partner()) && idA.equals(db.partner())) {
			long since = da.custom().getLong("RomanceSince");
			if (gameTime >= since && gameTime - since >= cfg.marryDelayTicks
					&& ab.affection() >= cfg.marryAffection && ba.affection() >= cfg.marryAffection) {
				request(a, da, b, db, RomanceStage.MARRIED, gameTime);
			}
		}
	}

	/**
	 * Returns true if any other peer bond is at CRUSH. Bonds no longer in the peer map are
	 * ignored.
	 */
	private static boolean crushElsewhere(LifeData data, UUID other) {
		CompoundTag peers = data.custom().getCompound(PEERS);
		for (Map.Entry<UUID, LifeData.Bond> e : data.bonds().entrySet()) {
			if (!e.getKey().equals(other) && peers.contains(e.getKey().toString())
					&& e.getValue().romance() == RomanceStage.CRUSH) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Picks the peer crush with the most romance points among bonds with non-negative affection.
	 * On a tie it keeps the first one met in map order, and it returns null when there is none.
	 */
	@Nullable private static UUID strongestCrush(LifeData data) {
		CompoundTag peers = data.custom().getCompound(PEERS);
		UUID best = null;
		float points = Float.NEGATIVE_INFINITY;
		for (Map.Entry<UUID, LifeData.Bond> e : data.bonds().entrySet()) {
			LifeData.Bond b = e.getValue();
			if (peers.contains(e.getKey().toString()) && b.romance() == RomanceStage.CRUSH
					&& b.affection() >= 0 && b.romancePoints() > points) {
				points = b.romancePoints();
				best = e.getKey();
			}
		}
		return best;
	}

	/**
	 * Cap crushes at one: keep the strongest, or the partner when paired, and reset
	 * the rest to {@code NONE}, which lets the {@link LifeSocial#prune} pass reclaim them.
	 */
	private static void settleCrushes(LifeData data) {
		CompoundTag peers = data.custom().getCompound(PEERS);
		UUID partner = data.partner();
		// When the servant has a partner, no crush is kept apart from the partner's bond, so every
		// other peer crush is reset.
		UUID keep = partner == null ? strongestCrush(data) : null;
		for (Map.Entry<UUID, LifeData.Bond> e : data.bonds().entrySet()) {
			UUID id = e.getKey();
			if (id.equals(keep) || id.equals(partner) || !peers.contains(id.toString())) {
				continue;
			}
			if (e.getValue().romance() == RomanceStage.CRUSH) {
				e.getValue().setRomance(RomanceStage.NONE);
			}
		}
	}

	/**
	 * Looks at each side's own bond without creating one. If both sides or neither side has a
	 * crush, nothing changes.
	 */
	private static void endOneSidedCrush(LifeData da, UUID idB, LifeData db, UUID idA) {
		LifeData.Bond ab = da.bondIfPresent(idB);
		LifeData.Bond ba = db.bondIfPresent(idA);
		boolean ca = ab != null && ab.romance() == RomanceStage.CRUSH;
		boolean cb = ba != null && ba.romance() == RomanceStage.CRUSH;
		if (ca && !cb) {
			ab.setRomance(RomanceStage.NONE);
		} else if (cb && !ca) {
			ba.setRomance(RomanceStage.NONE);
		}
	}

	// --- owner permission ---

	private static void request(LivingEntity a, LifeData da, LivingEntity b, LifeData db,
			RomanceStage stage, long gameTime) {
		SubordinateLifeConfig.Social cfg = cfg();
		CompoundTag s = da.custom();
		// The cooldown is an absolute end time, and -1 means none. It only blocks while the end
		// lies ahead and within denyCooldownTicks of now.
		long denied = s.contains(MATCH_COOLDOWN) ? s.getLong(MATCH_COOLDOWN) : -1;
		if (denied >= 0 && gameTime < denied && denied - gameTime <= cfg.denyCooldownTicks) {
			return;
		}
		// Without the permission setting, the stage is applied at once.
		if (!cfg.needsPermission) {
			apply(a, da, b, db, stage, gameTime);
			return;
		}
		// Any stored proposal blocks a new one, even one for another stage or partner. It only
		// asks the owner again once promptCooldownTicks have passed; with 600, a prompt at 1000
		// next repeats at 1600 or later.
		if (s.contains(MATCH)) {
			CompoundTag m = s.getCompound(MATCH);
			if (gameTime - m.getLong(MATCH_PROMPT) >= cfg.promptCooldownTicks) {
				m.putLong(MATCH_PROMPT, gameTime);
				prompt(a, b, stage);
			}
			return;
		}
		CompoundTag m = new CompoundTag();
		m.putUUID(MATCH_WITH, b.getUUID());
		m.putInt(MATCH_KIND, stage.ordinal());
		m.putLong(MATCH_TIME, gameTime);
		m.putLong(MATCH_PROMPT, gameTime);
		// The partner's copy keeps the same kind and times but points With back at a, so either
		// servant can be resolved from its own data.
		CompoundTag other = m.copy();
		other.putUUID(MATCH_WITH, a.getUUID());
		s.put(MATCH, m);
		db.custom().put(MATCH, other);
		prompt(a, b, stage);
	}

	/**
	 * With no online owner, no message is sent, but the proposal stays stored until it expires.
	 * The buttons send a's UUID, so resolution starts from a.
	 */
	private static void prompt(LivingEntity a, LivingEntity b, RomanceStage stage) {
		ServerPlayer owner = LifeConsequences.onlineOwner(a);
		if (owner == null) {
			return;
		}
		String id = a.getUUID().toString();
		MutableComponent approve = Component.translatable("trnightmare.sublife.match.approve")
				.withStyle(Style.EMPTY.withColor(ChatFormatting.GREEN)
						.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/sublife match approve " + id))
						.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
								Component.translatable("trnightmare.sublife.match.approve.tip"))));
		MutableComponent deny = Component.translatable("trnightmare.sublife.match.deny")
				.withStyle(Style.EMPTY.withColor(ChatFormatting.RED)
						.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/sublife match deny " + id))
						.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
								Component.translatable("trnightmare.sublife.match.deny.tip"))));
		// The question's translation key depends on the stage's key.
		owner.sendSystemMessage(Component.translatable("trnightmare.sublife.match.ask." + stage.key(),
				a.getDisplayName(), b.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE)
				.append(" ").append(approve).append(" ").append(deny));
	}

	/**
	 * Removes this servant's proposal once it is older than pendingTicks or stamped in the future.
	 * The partner's copy expires on the partner's own tick.
	 */
	private static void expire(LivingEntity entity, LifeData data, long gameTime) {
		CompoundTag s = data.custom();
		if (!s.contains(MATCH)) {
			return;
		}
		long time = s.getCompound(MATCH).getLong(MATCH_TIME);
		if (gameTime < time || gameTime - time > cfg().pendingTicks) {
			s.remove(MATCH);
		}
	}

	/** Pending match proposal kind index, or {@code -1}. */
	static int pendingKind(LifeData data) {
		// Returns the RomanceStage ordinal stored when the proposal was made.
		return data.custom().contains(MATCH) ? data.custom().getCompound(MATCH).getInt(MATCH_KIND) : -1;
	}

	/**
	 * Returns empty when there is no proposal or no With UUID. Otherwise it returns the peer map's
	 * name, which is empty if the target is not in this servant's peer map.
	 */
	static String pendingName(LifeData data) {
		if (!data.custom().contains(MATCH)) {
			return "";
		}
		CompoundTag m = data.custom().getCompound(MATCH);
		if (!m.hasUUID(MATCH_WITH)) {
			return "";
		}
		return data.custom().getCompound(PEERS).getString(m.getUUID(MATCH_WITH).toString());
	}

	@Nullable
	static LifeRomance.Act answer(ServerPlayer player, LivingEntity entity, LifeData data, boolean approve) {
		return resolve(player, entity, data, approve)
				? new LifeRomance.Act(approve, approve ? "approve" : "deny", approve ? 3f : -2f,
						approve ? 1f : 0f, approve ? 8f : 0f, 1f, approve ? 0 : 3,
						approve ? "approved" : "")
				: null;
	}

	/** Resolve a pending match by servant UUID. */
	public static boolean resolve(ServerPlayer player, UUID entityId, boolean approve) {
		// An unknown servant, or a player who is not its owner, gets the same "gone" message as a
		// missing proposal.
		LivingEntity entity = LifeRomance.find(player.getServer(), entityId);
		LifeData data = entity == null ? null : SubordinateLife.get(entity);
		if (data == null || !player.getUUID().equals(SubordinateLife.ownerId(entity))) {
			player.sendSystemMessage(Component.translatable("trnightmare.sublife.match.gone")
					.withStyle(ChatFormatting.GRAY));
			return false;
		}
		return resolve(player, entity, data, approve);
	}

	/**
	 * A's proposal is removed before b is checked, so a vanished or re-owned partner still clears
	 * a's pending state. B's copy is only removed once b is found.
	 */
	private static boolean resolve(ServerPlayer player, LivingEntity a, LifeData da, boolean approve) {
		CompoundTag s = da.custom();
		if (!s.contains(MATCH)) {
			player.sendSystemMessage(Component.translatable("trnightmare.sublife.match.gone")
					.withStyle(ChatFormatting.GRAY));
			return false;
		}
		CompoundTag m = s.getCompound(MATCH);
		RomanceStage stage = RomanceStage.byId(m.getInt(MATCH_KIND));
		LivingEntity b = m.hasUUID(MATCH_WITH) ? LifeRomance.find(player.getServer(), m.getUUID(MATCH_WITH)) : null;
		LifeData db = b == null ? null : SubordinateLife.get(b);
		s.remove(MATCH);
		if (b == null || db == null || !SubordinateLife.sameOwner(a, b)) {
			player.sendSystemMessage(Component.translatable("trnightmare.sublife.match.gone")
					.withStyle(ChatFormatting.GRAY));
			return false;
		}
		db.custom().remove(MATCH);
		long gameTime = a.level().getGameTime();
		if (approve) {
			apply(a, da, b, db, stage, gameTime);
			return true;
		}
		// A denial sets the same cooldown end on both servants, halves each side's romance points
		// (40 becomes 20), lowers both moods by denyMood and returns true because the answer was
		// handled.
		long until = gameTime + cfg().denyCooldownTicks;
		s.putLong(MATCH_COOLDOWN, until);
		db.custom().putLong(MATCH_COOLDOWN, until);
		// A refusal halves the romance points on both sides.
		LifeData.Bond ab = SubordinateLife.bond(a, b.getUUID());
		LifeData.Bond ba = SubordinateLife.bond(b, a.getUUID());
		if (ab != null && ba != null) {
			ab.setRomancePoints(ab.romancePoints() * 0.5f);
			ba.setRomancePoints(ba.romancePoints() * 0.5f);
		}
		SubordinateLife.modifyMood(a, (float) cfg().denyMood, "match_denied");
		SubordinateLife.modifyMood(b, (float) cfg().denyMood, "match_denied");
		LifeConsequences.emote(a, 3);
		LifeConsequences.emote(b, 3);
		player.sendSystemMessage(Component.translatable("trnightmare.sublife.match.denied",
				a.getDisplayName(), b.getDisplayName()).withStyle(ChatFormatting.GRAY));
		return true;
	}

	/**
	 * Sets the stage and partner on both sides and adds CONTENT. A MARRIED stage also brings a
	 * celebration, wedding memories and gossip; otherwise the owner is told about the new
	 * partners.
	 */
	private static void apply(LivingEntity a, LifeData da, LivingEntity b, LifeData db,
			RomanceStage stage, long gameTime) {
		UUID idA = a.getUUID();
		UUID idB = b.getUUID();
		SubordinateLife.setRomance(a, idB, stage, "social");
		SubordinateLife.setRomance(b, idA, stage, "social");
		da.setPartner(idB, stage);
		db.setPartner(idA, stage);
		// RomanceSince restarts on every apply, so the marriage delay counts from the DATING start
		// and the stamp is set again on marriage.
		da.custom().putLong("RomanceSince", gameTime);
		db.custom().putLong("RomanceSince", gameTime);
		LifeFamily.remember(da, idB, b.getDisplayName().getString());
		LifeFamily.remember(db, idA, a.getDisplayName().getString());
		SubordinateLife.addCondition(a, Condition.CONTENT, 0.6f);
		SubordinateLife.addCondition(b, Condition.CONTENT, 0.6f);
		if (stage == RomanceStage.MARRIED) {
			LifeRomance.celebrate(a, b, a.getDisplayName(), b.getDisplayName(), SubordinateLife.ownerId(a));
			LifeMemories.add(a, da, LifeMemories.Kind.WEDDING, b.getDisplayName().getString(), false);
			LifeMemories.add(b, db, LifeMemories.Kind.WEDDING, a.getDisplayName().getString(), false);
			LifeGossip.seed(a, SubordinateLife.ownerId(a), LifeGossip.Kind.WEDDING,
					a.getDisplayName().getString(), idA, b.getDisplayName().getString(), false, false);
			LifeConsequences.emote(b, 0);
		} else {
			LifeConsequences.emote(a, 0);
			LifeConsequences.emote(b, 0);
			ServerPlayer owner = LifeConsequences.onlineOwner(a);
			if (owner != null) {
				owner.sendSystemMessage(Component.translatable("trnightmare.sublife.match.partners",
						a.getDisplayName(), b.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
			}
		}
	}

	/** Bonus mood while the partner is within {@code partnerNearRange}, else 0. */
	static float partnerPull(LivingEntity entity, LifeData data, UUID partnerId) {
		// Only a partner loaded in the same server level counts. Squared distances are compared,
		// so range 8 means a squared distance of 64 or less.
		SubordinateLifeConfig.Social cfg = cfg();
		if (!cfg.enabled || !(entity.level() instanceof ServerLevel level)) {
			return 0f;
		}
		Entity p = level.getEntity(partnerId);
		return p != null && p.distanceToSqr(entity) <= cfg.partnerNearRange * cfg.partnerNearRange
				? (float) cfg.partnerNearMood : 0f;
	}

	/**
	 * Runs only when the peer map is larger than maxBonds, which is floored at 1.
	 */
	private static void prune(LifeData data) {
		CompoundTag s = data.custom();
		CompoundTag peers = s.getCompound(PEERS);
		int max = Math.max(1, cfg().maxBonds);
		if (peers.size() <= max) {
			return;
		}
		List<Map.Entry<UUID, LifeData.Bond>> low = new ArrayList<>();
		for (Map.Entry<UUID, LifeData.Bond> e : data.bonds().entrySet()) {
			UUID id = e.getKey();
			// Candidates are peers that are not the partner, not family and whose romance is NONE,
			// so peers with any romance stage are never dropped here.
			if (peers.contains(id.toString()) && !id.equals(data.partner()) && !family(data, id)
					&& e.getValue().romance() == RomanceStage.NONE) {
				low.add(e);
			}
		}
		// Sorting by absolute affection drops the weakest feelings first, whether positive or
		// negative, so strong rivals survive like strong friends.
		low.sort(Comparator.comparingDouble(e -> Math.abs(e.getValue().affection())));
		int excess = peers.size() - max;
		// Removes at most the excess. Example: max 10 with 13 peers drops the 3 weakest
		// candidates. With fewer candidates than the excess, the map stays above max.
		for (int i = 0; i < Math.min(excess, low.size()); i++) {
			UUID id = low.get(i).getKey();
			data.dropBond(id);
			peers.remove(id.toString());
		}
	}

	/**
	 * Builds the list in order: partner, parents, children, crush, best friend, rival. Beasts get
	 * an empty list.
	 */
	static ListTag relations(LivingEntity entity, LifeData data) {
		ListTag out = new ListTag();
		if (data.beast()) {
			return out;
		}
		MinecraftServer server = entity.getServer();
		CompoundTag peers = data.custom().getCompound(PEERS);
		UUID partner = data.partner();
		if (partner != null) {
			out.add(entry("partner", LifeFamily.nameOf(server, data, partner), data.partnerStage().ordinal()));
		}
		for (UUID parent : data.parents()) {
			out.add(entry("parent", LifeFamily.nameOf(server, data, parent), 0));
		}
		for (UUID child : data.children()) {
			out.add(entry("child", LifeFamily.nameOf(server, data, child), 0));
		}
		UUID best = null;
		UUID rival = null;
		// The starting thresholds are friendAffection and rivalAffection, so a best friend must
		// reach at least the first and a rival at most the second. On equal values, the later
		// entry wins because the checks use >= and <=.
		float bestValue = (float) SubordinateLife.config().bonds.friendAffection;
		float rivalValue = (float) cfg().rivalAffection;
		for (Map.Entry<UUID, LifeData.Bond> e : data.bonds().entrySet()) {
			UUID id = e.getKey();
			if (!peers.contains(id.toString()) || id.equals(partner)) {
				continue;
			}
			float v = e.getValue().affection();
			if (v >= bestValue) {
				bestValue = v;
				best = id;
			}
			if (v <= rivalValue) {
				rivalValue = v;
				rival = id;
			}
		}
		// The standing crush is only listed while the servant has no partner.
		UUID crush = partner == null ? strongestCrush(data) : null;
		if (crush != null) {
			CompoundTag row = entry("crush", peers.getString(crush.toString()), RomanceStage.CRUSH.ordinal());
			// When the crush is also the best friend, the crush row is flagged and carries the
			// affection, and the separate best_friend row is skipped.
			if (crush.equals(best)) {
				row.putBoolean("BestFriend", true);
				row.putInt("Affection", Math.round(bestValue));
			}
			out.add(row);
		}
		if (best != null && !best.equals(crush)) {
			out.add(entry("best_friend", peers.getString(best.toString()), Math.round(bestValue)));
		}
		if (rival != null) {
			out.add(entry("rival", peers.getString(rival.toString()), Math.round(rivalValue)));
		}
		return out;
	}

	/**
	 * An empty name is shown as "?".
	 */
	private static CompoundTag entry(String kind, String name, int value) {
		CompoundTag tag = new CompoundTag();
		tag.putString("Kind", kind);
		tag.putString("Name", name.isEmpty() ? "?" : name);
		tag.putInt("Value", value);
		return tag;
	}
}
