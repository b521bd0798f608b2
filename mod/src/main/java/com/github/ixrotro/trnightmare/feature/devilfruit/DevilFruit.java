package com.github.ixrotro.trnightmare.feature.devilfruit;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** The devil fruit lineup. */
public enum DevilFruit {
	/**
	 * The id is the save-data key in DevilFruitData and the base of the item and skill ids.
	 * Renaming it orphans stored ownership. Colors are 0xRRGGBB.
	 */
	UO_UO_SEIRYU("uo_uo_seiryu", 0x3A8FD8),
	OPE_OPE("ope_ope", 0xD8506A),
	MERA_MERA("mera_mera", 0xF08A2A),
	GOMU_GOMU("gomu_gomu", 0x8A3AB8),
	BARA_BARA("bara_bara", 0xC83A3A),
	KAGE_KAGE("kage_kage", 0x3A2A4A),
	GURA_GURA("gura_gura", 0xE8E0C8);

	private final String id;
	private final int color;

	DevilFruit(String id, int color) {
		this.id = id;
		this.color = color;
	}

	public String id() {
		return this.id;
	}

	public int color() {
		return this.color;
	}

	/** The fruit's item id within the namespace, e.g. {@code gomu_gomu_no_mi}. */
	public String itemId() {
		return this.id + "_no_mi";
	}

	/** The active fruit skill id, e.g. {@code trnightmare:gomu_gomu_fruit}. */
	public ResourceLocation skillId() {
		return ResourceLocation.fromNamespaceAndPath("trnightmare", this.id + "_fruit");
	}

	/** The awakened skill id, or null when the fruit has no awakening. */
	public @Nullable ResourceLocation awakenedSkillId() {
		// Only GOMU_GOMU has an awakened skill.
		return this == GOMU_GOMU ? ResourceLocation.fromNamespaceAndPath("trnightmare", "nika_fruit") : null;
	}

	public static @Nullable DevilFruit byId(@Nullable String id) {
		if (id == null) {
			return null;
		}
		// The lookup accepts either the base id or the item id, ignoring case and surrounding
		// spaces, without a namespace. For example, " Mera_Mera_No_Mi " gives MERA_MERA.
		String key = id.trim().toLowerCase(Locale.ROOT);
		for (DevilFruit fruit : values()) {
			if (fruit.id.equals(key) || fruit.itemId().equals(key)) {
				return fruit;
			}
		}
		return null;
	}
}
