package com.github.ixrotro.trnightmare.ability.skill.unique.vanity;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.NightmareTools;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Registry of Vanity's passives, keyed by id. Each {@link Handler} can cancel or reduce incoming damage
 * through its hooks while it is the equipped, usable passive of a slotted Vanity skill.
 */
public final class VanityPassives {

	/** Id of the Absolute Guard passive. */
	public static final String ABSOLUTE_GUARD = "absolute_guard";

	private VanityPassives() {
	}

	/**
	 * One passive. {@link #id()} is the stored and registered id; {@link #sources()} lists the skill ids
	 * that teach it. Hooks not overridden let the damage through.
	 */
	public interface Handler {

		/** Registry id of this passive. */
		String id();

		/** Skill ids that teach this passive. */
		List<String> sources();

		/** Lang base; {@code <key>} holds the name, {@code <key>.desc} the description. */
		default String key() { return "trnightmare.vanity.passive." + id(); }

		default String descKey() { return key() + ".desc"; }

		default MutableComponent name() { return Component.translatable(key()); }

		/** Damage about to be received. {@code true} = let it land. */
		default boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity owner,
		                               DamageSource source, float amount) {
			return true;
		}

		/** Damage taken, mutable. {@code true} = let it land
		 *  (the passive may have reduced {@code amount} in place). */
		default boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner,
		                              DamageSource source, Changeable<Float> amount) {
			return true;
		}
	}

	// -------------------------------------------------------------------------------------------
	// Registry
	// -------------------------------------------------------------------------------------------

	private static final Map<String, Handler> HANDLERS = new LinkedHashMap<>();

	static {
		register(new AbsoluteGuard());
	}

	/** Registers a passive under its id, replacing any with the same id. */
	public static void register(Handler handler) {
		// The LinkedHashMap keeps first-registration order for all() and taughtBy().
		// Re-registering an id swaps the handler but keeps its original position.
		HANDLERS.put(handler.id(), handler);
	}

	public static Collection<Handler> all() {
		// This is a live view of the registry, not a copy.
		return HANDLERS.values();
	}

	@Nullable
	public static Handler get(@Nullable String id) {
		return id == null ? null : HANDLERS.get(id);
	}

	/** All passives taught by a given skill id (order of registration). */
	public static List<Handler> taughtBy(String skillId) {
		List<Handler> out = new ArrayList<>();
		for (Handler handler : HANDLERS.values()) {
			if (handler.sources().contains(skillId)) out.add(handler);
		}
		return out;
	}

	/**
	 * The passive that currently applies, or {@code null} if mastery is negative, none is equipped, the
	 * equipped one isn't usable, or the skill isn't in a slot.
	 */
	@Nullable
	public static Handler active(AbstractVanitySkill skill, ManasSkillInstance instance, LivingEntity entity) {
		// A negative mastery turns every passive off, whatever is equipped.
		if (instance.getMastery() < 0) return null;
		VanityData data = VanityData.of(instance);
		String id = data.equippedPassive();
		// An empty id means nothing is equipped. Usability is checked against the skill's current
		// Vainglory state, so the same passive can be on in one state and off in the other.
		if (id.isEmpty() || !data.passiveUsable(id, skill.vainglory())) return null;
		if (!skill.isInSlot(entity, instance)) return null;
		// Still null if the stored id was never registered.
		return get(id);
	}

	// -------------------------------------------------------------------------------------------
	// Absolute Guard
	// -------------------------------------------------------------------------------------------

	/**
	 * <b>Absolute Guard</b> — absorbs damage from living attackers by paying magicule per point of damage.
	 *
	 * <ul>
	 *   <li>Attacker with enough EP relative to ours ({@code absoluteGuardEpRatio}): full damage lands.</li>
	 *   <li>Otherwise the blow is absorbed at {@code costPerDamage} magicule per point, which grows with
	 *       the attacker's EP share ({@code absoluteGuardEpStrain}).</li>
	 * </ul>
	 *
	 * <p>Vainglory uses its own ratio and cost settings.
	 */
	private static final class AbsoluteGuard implements Handler {

		@Override
		public String id() { return ABSOLUTE_GUARD; }

		@Override
		public List<String> sources() { return VanityConfig.get().passives.absoluteGuardSources; }

		/** Damage the guard never absorbs. */
		private static boolean bypassed(DamageSource source) {
			if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
			if (source.is(TensuraTags.DamageTypes.BYPASS_DISTORTION_FIELD)) return true;
			// Barrier bypass level 2.0 and above gets through. Lower levels are still guarded.
			if (source instanceof TensuraDamageSource tensura && tensura.tensura$getBarrierBypassLevel() >= 2.0F) {
				return true;
			}
			// Attackers with the Magical Eye in a slot, or holding the World Sword in either hand.
			if (source.getEntity() instanceof Player player
					&& (TensuraSkillCompat.isSkillInSlot(player, IntrinsicSkills.MAGICAL_EYE.get())
						|| player.getMainHandItem().getItem() == NightmareTools.THE_WORLD_SWORD.get()
						|| player.getOffhandItem().getItem() == NightmareTools.THE_WORLD_SWORD.get())) return true;
			return false;
		}

		/** Whether the instance's skill is a Vanity skill in Vainglory. */
		private static boolean vainglory(ManasSkillInstance instance) {
			return instance.getSkill() instanceof AbstractVanitySkill skill && skill.vainglory();
		}

		/** Whether the attacker's EP is high enough for the guard to let the damage through. */
		private static boolean overpowered(ManasSkillInstance instance, LivingEntity attacker,
		                                   IExistence existence) {
			VanityConfig.PassiveSettings cfg = VanityConfig.get().passives;
			double ratio = vainglory(instance) ? cfg.absoluteGuardEpRatioVainglory
					: cfg.absoluteGuardEpRatio;
			// Owner EP 1000 with ratio 0.5 means any attacker with 500 EP or more is not guarded
			// against.
			return TensuraStorages.getExistenceFrom(attacker).getEP() >= existence.getEP() * ratio;
		}

		/** Magicule per point of damage — base cost, raised by the attacker's EP share. */
		private static double costPerDamage(ManasSkillInstance instance, LivingEntity attacker,
		                                    IExistence existence) {
			VanityConfig.PassiveSettings cfg = VanityConfig.get().passives;
			double base = vainglory(instance) ? cfg.absoluteGuardCostVainglory : cfg.absoluteGuardCost;
			double share = TensuraStorages.getExistenceFrom(attacker).getEP()
					/ Math.max(1.0, existence.getEP());
			// Negative base or strain settings count as 0, so the cost never goes negative. Base
			// 2, strain 0.5, attacker EP 500, owner EP 1000: share 0.5, cost 2 × 1.25 = 2.5 per
			// point.
			return Math.max(0.0, base) * (1.0 + Math.max(0.0, cfg.absoluteGuardEpStrain) * share);
		}

		@Override
		public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity owner,
		                              DamageSource source, float amount) {
			// Only damage from a living attacker is guarded.
			if (bypassed(source)) return true;
			Entity entity = source.getEntity();
			if (!(entity instanceof LivingEntity attacker)) return true;
			IExistence existence = TensuraStorages.getExistenceFrom(owner);
			if (overpowered(instance, attacker, existence)) return true;
			double cost = amount * costPerDamage(instance, attacker, existence);
			// All or nothing here. If the pool can't pay the whole cost, the full hit lands,
			// unlike the partial block in onTakenDamage.
			if (existence.getMagicule() < cost) return true;
			// Pay the full cost and cancel the hit.
			EnergyHelper.isOutOfEnergy(owner, 0, cost);
			return false;
		}

		/**
		 * Absorbs as much of the damage as the magicule pool can pay for; the unpaid part still lands.
		 */
		@Override
		public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner,
		                             DamageSource source, Changeable<Float> amount) {
			if (bypassed(source)) return true;
			Entity entity = source.getEntity();
			if (!(entity instanceof LivingEntity attacker)) return true;
			IExistence existence = TensuraStorages.getExistenceFrom(owner);
			if (overpowered(instance, attacker, existence)) return true;
			double ratio = costPerDamage(instance, attacker, existence);
			float full = amount.get();
			float blocked = full;
			// The shortfall comes back in magicule; convert it to damage that could not be blocked.
			double lacked = EnergyHelper.isOutOfMagiculeConsuming(owner, (int) (blocked * ratio));
			// Full 10 at ratio 2 costs 20. If 6 is lacking, 3 points go unblocked, so blocked is
			// 7. The ratio > 0 check avoids dividing by zero when the cost is free.
			if (lacked > 0 && ratio > 0) blocked -= lacked / ratio;
			// If nothing was lacking, the whole hit is absorbed and cancelled.
			if (!(blocked < full)) return false;
			// Only the unpaid remainder lands: 10 − 7 = 3 in the example above.
			amount.set(full - blocked);
			return true;
		}
	}
}
