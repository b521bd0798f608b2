package com.github.ixrotro.trnightmare.client.radial;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * A ready-to-render menu: a titled inner ring of type wedges. Built by the skill's
 * {@link RadialMenus.Provider}; the inner ring's {@link RadialEntry#children()} are the outer ring.
 */
public record RadialMenu(ResourceLocation id, Component title, int accent, List<RadialEntry> ring) {

	/** Index of the inner type that has an armed child, or -1 if none. */
	public int armedInner() {
		// Scans in ring order, so the first inner entry with an armed child wins; an empty ring
		// gives -1.
		for (int i = 0; i < ring.size(); i++) {
			for (RadialEntry child : ring.get(i).children()) {
				if (child.armed()) return i;
			}
		}
		return -1;
	}
}
