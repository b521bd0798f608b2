/*
 * Hides the player model's outer skin layers (jacket, sleeves, pants) on each limb that worn
 * cosmetic armor geometry covers well enough. Each apply gathers cosmetic definitions with their
 * option values, mark turns each one into per-bone coverage flags and ORs them into one array, and
 * hide then switches off the matching overlay parts. Coverage comes from measure, which walks a
 * definition's part tree, keeps unrotated boxes wide enough to wrap a limb, and checks how much of
 * the limb's height their vertical spans reach. Results are cached per definition and per
 * combination of non-color option values.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.ability.magic.misc.requip.RequipForms;
import com.github.ixrotro.trnightmare.client.render.ArmorModels;
import com.github.ixrotro.trnightmare.client.render.ArmorTint;
import com.github.ixrotro.trnightmare.client.render.entity.PrimordialDressing;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.github.ixrotro.trnightmare.gear.ArmoryArmorItem;
import com.github.ixrotro.trnightmare.gear.RegaliaArmorItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ArmorSkinLayers {

	/**
	 * Fraction of a limb's height that qualifying boxes must cover before its overlay is hidden;
	 * for the body's 12-unit span that means at least 5.4 units.
	 */
	private static final float COVERED_SHARE = 0.45F;

	/**
	 * A box counts toward a bone only if its X size reaches 60% of the limb's width or its Z size
	 * reaches 60% of its depth, e.g. 4.8 or 2.4 for the body.
	 */
	private static final float WRAP_SHARE = 0.6F;

	private static final int MAX_CACHED = 1024;

	/**
	 * Indexed by bone as used by hide: 1 body, 2 right arm, 3 left arm, 4 right leg, 5 left leg;
	 * each row is width, depth, lowest Y, highest Y. Index 0 has no row and is skipped by measure
	 * and walk.
	 */
	private static final float[][] LIMBS = {
			null,
			{ 8, 4, 0, 12 },
			{ 3.5F, 4, -2, 10 },
			{ 3.5F, 4, -2, 10 },
			{ 4, 4, 0, 12 },
			{ 4, 4, 0, 12 },
	};

	private static final EquipmentSlot[] SLOTS = { EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };

	/**
	 * Keyed by definition identity, then by the style hash from mark; the outer map is cleared
	 * whole once it holds more than MAX_CACHED definitions.
	 */
	private static final Map<CosmeticDef, Map<Integer, boolean[]>> CACHE = new IdentityHashMap<>();

	private ArmorSkinLayers() {
	}

	/**
	 * Only clears visibility flags; layers not covered keep whatever visibility they already had.
	 */
	public static void apply(PlayerModel<AbstractClientPlayer> model, Player player,
			List<RaceCosmeticsClient.Active> actives) {
		boolean[] covered = new boolean[LIMBS.length];

		for (RaceCosmeticsClient.Active active : actives)
			if (RequipForms.isFormCosmetic(active.def().id()))
				mark(covered, active.def(), active.values());

		// Worn armor is skipped entirely when the player hides worn armor, and per slot when that
		// slot is hidden, but form cosmetics above still count.
		if (!RaceCosmeticsClient.hidesWornArmor(player))
			for (EquipmentSlot slot : SLOTS) {
				ItemStack stack = player.getItemBySlot(slot);
				if (!(stack.getItem() instanceof ArmoryArmorItem) && !(stack.getItem() instanceof RegaliaArmorItem))
					continue;
				if (RaceCosmeticsClient.hidesArmor(player, slot))
					continue;
				CosmeticDef def = ArmorModels.get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
				if (def != null)
					mark(covered, def, ArmorTint.values(def, stack));
			}

		hide(model, covered);
	}

	public static void apply(PlayerModel<?> model, LivingEntity entity) {
		// Visibility is reset first because hide only ever turns layers off.
		model.jacket.visible = true;
		model.rightSleeve.visible = true;
		model.leftSleeve.visible = true;
		model.rightPants.visible = true;
		model.leftPants.visible = true;

		boolean[] covered = new boolean[LIMBS.length];
		for (EquipmentSlot slot : SLOTS) {
			ItemStack stack = entity.getItemBySlot(slot);
			if (stack.getItem() instanceof ArmoryArmorItem || stack.getItem() instanceof RegaliaArmorItem) {
				CosmeticDef def = ArmorModels.get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
				if (def != null)
					mark(covered, def, ArmorTint.values(def, stack));
			} else {
				// Slots without mod armor fall back to the entity's dressing piece, if any.
				PrimordialDressing.Piece piece = PrimordialDressing.piece(entity, slot);
				if (piece != null)
					mark(covered, piece.def(), piece.values());
			}
		}
		hide(model, covered);
	}

	private static void hide(PlayerModel<?> model, boolean[] covered) {
		if (covered[1])
			model.jacket.visible = false;
		if (covered[2])
			model.rightSleeve.visible = false;
		if (covered[3])
			model.leftSleeve.visible = false;
		if (covered[4])
			model.rightPants.visible = false;
		if (covered[5])
			model.leftPants.visible = false;
	}

	private static void mark(boolean[] covered, CosmeticDef def, int[] values) {
		if (CACHE.size() > MAX_CACHED)
			CACHE.clear();

		// Only options without colors feed the key, so recolors share one measurement; e.g. shape
		// values {2, 5} give 31*(31*1+2)+5 = 1028.
		int styles = 1;
		for (int i = 0; i < def.options().size() && i < values.length; i++)
			if (def.options().get(i).colors() == null)
				styles = 31 * styles + values[i];

		boolean[] bones = CACHE.computeIfAbsent(def, key -> new HashMap<>())
				.computeIfAbsent(styles, key -> measure(def, values));

		for (int i = 0; i < covered.length; i++)
			covered[i] |= bones[i];
	}

	private static boolean[] measure(CosmeticDef def, int[] values) {
		List<List<float[]>> spans = new ArrayList<>();
		for (int i = 0; i < LIMBS.length; i++)
			spans.add(new ArrayList<>());

		for (CosmeticDef.PartDef part : def.parts())
			walk(part, part.bone(), values, spans);

		boolean[] out = new boolean[LIMBS.length];
		for (int bone = 1; bone < LIMBS.length; bone++) {
			float[] limb = LIMBS[bone];
			// The arm rows span -2 to 10, so an arm needs 5.4 of its 12 units covered, the same
			// share as the body.
			out[bone] = union(spans.get(bone), limb[2], limb[3]) / (limb[3] - limb[2]) >= COVERED_SHARE;
		}
		return out;
	}

	private static boolean shown(CosmeticDef.PartDef part, int[] values) {
		for (CosmeticDef.Only only : part.only()) {
			// A missing value reads as 0; values outside 0..63 cannot index the 64-bit mask and
			// skip that constraint. E.g. mask 0b101 with value 1 tests bit 1, which is clear, so
			// the part is hidden.
			int value = only.option() < values.length ? values[only.option()] : 0;
			if (value < 0 || value >= 64)
				continue;
			if ((only.mask() >> value & 1) == 0)
				return false;
		}
		return true;
	}

	private static void walk(CosmeticDef.PartDef part, int bone, int[] values, List<List<float[]>> spans) {
		// A rejected part also drops its whole subtree, since its children are never visited.
		if (bone < 1 || bone >= LIMBS.length || !unrotated(part.rotation()) || !shown(part, values))
			return;

		float[] from = part.from(), to = part.to();
		if (from != null && to != null) {
			float[] limb = LIMBS[bone];
			if (Math.abs(to[0] - from[0]) >= limb[0] * WRAP_SHARE
					|| Math.abs(to[2] - from[2]) >= limb[1] * WRAP_SHARE)
				spans.get(bone).add(new float[] { Math.min(from[1], to[1]), Math.max(from[1], to[1]) });
		}

		// Children are measured against the parent's bone, not their own.
		for (CosmeticDef.PartDef child : part.children())
			walk(child, bone, values, spans);
	}

	private static boolean unrotated(float[] rotation) {
		for (float r : rotation)
			if (r != 0)
				return false;
		return true;
	}

	/**
	 * Sorts spans by start and sweeps once, counting only the part past the furthest end reached
	 * so far, clipped to [min, max]. E.g. [0,4] and [2,8] on 0..12 give 4 + 4 = 8.
	 */
	private static float union(List<float[]> spans, float min, float max) {
		float[][] sorted = spans.toArray(new float[0][]);
		Arrays.sort(sorted, (a, b) -> Float.compare(a[0], b[0]));
		float total = 0, reached = min;
		for (float[] span : sorted) {
			float start = Math.max(span[0], reached), end = Math.min(span[1], max);
			if (end > start) {
				total += end - start;
				reached = end;
			}
		}
		return total;
	}
}
