/*
 * Static helpers that turn a Primordial daemon's PrimordialWardrobe into the data its renderers
 * draw. piece maps an armor slot to an armor model id built from the outfit name and a slot
 * suffix. It then fills that model's option values from the defaults, applying the wardrobe's look
 * style and its skin tone when the model has a skin option. busts packs the bust settings into one
 * int and returns the right-side shapes followed by the left-side shapes.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.render.ArmorModels;
import com.github.ixrotro.trnightmare.client.vfx.BustRig;
import com.github.ixrotro.trnightmare.entity.sentientboss.PrimordialWardrobe;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossPrimordialDaemonEntity;
import com.github.ixrotro.trnightmare.feature.cosmetic.CosmeticColor;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Dressing state of the Primordial daemon: its wardrobe, the wardrobe armor piece for a slot and the
 * bust shapes.
 */
public final class PrimordialDressing {
	/**
	 * Combined by OR into the packed settings word passed to BustRig.shapes.
	 */
	private static final int FEMININE = 1;
	private static final int MID_LIFT = 16;
	private static final int FULL_SCALE = 64;
	private static final int SLIGHT_CLEAVAGE = 256;

	/**
	 * A resolved wardrobe armor piece: the model id, its definition and the option values to
	 * render it with.
	 */
	public record Piece(ResourceLocation id, CosmeticDef def, int[] values) {}

	private PrimordialDressing() {
	}

	@Nullable
	public static PrimordialWardrobe wardrobe(LivingEntity entity) {
		return entity instanceof TrSentientBossPrimordialDaemonEntity daemon ? daemon.wardrobe() : null;
	}

	@Nullable
	public static Piece piece(LivingEntity entity, EquipmentSlot slot) {
		if (!(entity instanceof TrSentientBossPrimordialDaemonEntity daemon) || daemon.wardrobe() == null)
			return null;
		PrimordialWardrobe wardrobe = daemon.wardrobe();
		String look = wardrobe.look(daemon.wardrobeVariant());
		// Slots other than the four armor slots get no piece.
		String name = switch (slot) {
			case HEAD -> "helmet";
			case CHEST -> "chestplate";
			case LEGS -> "leggings";
			case FEET -> "boots";
			default -> null;
		};
		if (look == null || name == null) return null;
		// An outfit named robe in the chest slot, for example, resolves to
		// trnightmare:robe_chestplate.
		ResourceLocation id = ResourceLocation.fromNamespaceAndPath("trnightmare",
				wardrobe.outfit() + "_" + name);
		CosmeticDef def = ArmorModels.get(id);
		if (def == null) return null;
		int[] values = def.defaults();
		OgreCosmeticLayer.choose(def, values, "look_style", look);
		int skin = def.optionIndex("skin");
		// The skin color is written only when the definition declares a skin option, since
		// optionIndex returns a negative value otherwise.
		if (skin >= 0) values[skin] = CosmeticColor.of(wardrobe.skinTone());
		return new Piece(id, def, values);
	}

	@Nullable
	public static BustRig.Bust[] busts(LivingEntity entity, float partialTick, float ageInTicks, float grow) {
		PrimordialWardrobe wardrobe = wardrobe(entity);
		if (wardrobe == null || wardrobe.bustSize() < 0) return null;
		// bust size sits above the feminine flag bit
		int packed = FEMININE | wardrobe.bustSize() << 1 | MID_LIFT
				| FULL_SCALE | SLIGHT_CLEAVAGE;
		// The right shapes come first; PrimordialBodyLayer relies on this order to mark the second
		// half of the array as left.
		BustRig.Bust[] right = BustRig.shapes(entity, packed, false, partialTick, ageInTicks, grow);
		BustRig.Bust[] left = BustRig.shapes(entity, packed, true, partialTick, ageInTicks, grow);
		BustRig.Bust[] out = new BustRig.Bust[right.length + left.length];
		System.arraycopy(right, 0, out, 0, right.length);
		System.arraycopy(left, 0, out, right.length, left.length);
		return out;
	}
}
