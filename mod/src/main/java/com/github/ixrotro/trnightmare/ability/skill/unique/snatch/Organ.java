/*
 * Lists five organs, each with a string id that langKey turns into a translation key; count and
 * byIndex expose the declaration order as indices.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.snatch;

import org.jetbrains.annotations.Nullable;

public enum Organ {
	HEART("heart"),
	STOMACH("stomach"),
	LUNGS("lungs"),
	LIVER("liver"),
	EYES("eyes");

	private static final Organ[] VALUES = values();

	public final String id;

	Organ(String id) { this.id = id; }

	/** How many organs there are. */
	public static int count() { return VALUES.length; }

	@Nullable
	public static Organ byIndex(int index) {
		// An out-of-range index, such as -1 or 5, gives null instead of throwing.
		return index >= 0 && index < VALUES.length ? VALUES[index] : null;
	}

	public String langKey() { return "trnightmare.skill.snatch.organ." + id; }
}
