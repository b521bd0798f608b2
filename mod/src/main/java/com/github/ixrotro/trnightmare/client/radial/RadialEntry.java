package com.github.ixrotro.trnightmare.client.radial;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * One item in a radial menu. Entries are built by a skill-specific provider, so the menu UI itself
 * stays generic: the provider fills whichever fields it has (icon vs glyph, colour, lock/armed
 * state, child wedges) and the renderer draws it.
 *
 * @param id        key among siblings; sent to the server via {@code RadialSelectPacket}
 * @param label     display text
 * @param icon      an item icon, or {@link ItemStack#EMPTY}
 * @param glyph     a pixel icon, or null
 * @param color     accent rgb
 * @param locked    locked state
 * @param cooldown  cooldown progress
 * @param armed     currently configured; an inner entry with an armed child is hovered on open
 * @param detail    optional extra line, or null
 * @param children  sub-wedges shown in the outer ring for this inner entry
 */
public record RadialEntry(String id, Component label, ItemStack icon, @Nullable PixelGlyph glyph, int color,
						  boolean locked, float cooldown, boolean armed, @Nullable Component detail,
						  List<RadialEntry> children) {

	/**
	 * Starts a builder with only id and label set; every other field keeps the builder's default.
	 */
	public static Builder builder(String id, Component label) {
		return new Builder(id, label);
	}

	/**
	 * Defaults: empty icon, no glyph, light-blue accent, unlocked, zero cooldown, unarmed, no
	 * detail, no children.
	 */
	public static final class Builder {
		private final String id;
		private final Component label;
		private ItemStack icon = ItemStack.EMPTY;
		private PixelGlyph glyph;
		/**
		 * Accent used when the provider sets no colour.
		 */
		private int color = 0x7FD4FF;
		private boolean locked;
		private float cooldown;
		private boolean armed;
		private Component detail;
		/**
		 * Immutable empty list, so an entry without children never holds null.
		 */
		private List<RadialEntry> children = java.util.List.of();

		private Builder(String id, Component label) {
			this.id = id;
			this.label = label;
		}

		public Builder icon(ItemStack stack) {
			this.icon = stack;
			return this;
		}

		public Builder glyph(PixelGlyph glyph) {
			this.glyph = glyph;
			return this;
		}

		public Builder color(int rgb) {
			this.color = rgb;
			return this;
		}

		public Builder locked(boolean locked) {
			this.locked = locked;
			return this;
		}

		public Builder cooldown(float cooldown) {
			this.cooldown = cooldown;
			return this;
		}

		public Builder armed(boolean armed) {
			this.armed = armed;
			return this;
		}

		public Builder detail(Component detail) {
			this.detail = detail;
			return this;
		}

		public Builder children(List<RadialEntry> children) {
			// Copied into an immutable list; later changes to the caller's list don't reach the
			// entry, and null elements are rejected.
			this.children = java.util.List.copyOf(children);
			return this;
		}

		public RadialEntry build() {
			return new RadialEntry(id, label, icon, glyph, color, locked, cooldown, armed, detail, children);
		}
	}
}
