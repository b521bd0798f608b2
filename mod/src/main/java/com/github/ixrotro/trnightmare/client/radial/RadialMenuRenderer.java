package com.github.ixrotro.trnightmare.client.radial;

import com.github.ixrotro.trnightmare.client.dev.UIBuilder;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

/**
 * Draws the radial menu: a cell-quantized field of the inner ring and the hovered entry's
 * fan, then the icons, the title and focus labels, and the cursor.
 */
public final class RadialMenuRenderer {

	private RadialMenuRenderer() {
	}

	/** Size of one field cell in GUI pixels. */
	public static final int CELL = 4;

	/** Sector fill. */
	private static final int PANEL = 0xE00B0F18;
	/** Sector fill for locked entries. */
	private static final int PANEL_LOCKED = 0xE0080A10;
	/** Colour of the sector edges. */
	private static final int FRAME = 0xFF2A3550;
	private static final int TEXT = 0xFFE8F2FF;
	private static final int MUTED = 0xFF9FB4CC;

	/** Lerps the RGB of {@code a} toward {@code b}, keeping the alpha of {@code a}. */
	private static int mix(int a, int b, float t) {
		int alpha = FastColor.ARGB32.alpha(a);
		int r = Mth.lerpInt(t, FastColor.ARGB32.red(a), b >> 16 & 0xFF);
		int g = Mth.lerpInt(t, FastColor.ARGB32.green(a), b >> 8 & 0xFF);
		int blue = Mth.lerpInt(t, FastColor.ARGB32.blue(a), b & 0xFF);
		return FastColor.ARGB32.color(alpha, r, g, blue);
	}

	/**
	 * Scales each RGB channel by f, clamps it to 0..255 and forces full alpha. For example,
	 * 0x40808080 at f 0.5 gives 0xFF404040, and f above 1 brightens until a channel clips.
	 */
	private static int opaque(int color, float f) {
		int r = Mth.clamp(Math.round((color >> 16 & 0xFF) * f), 0, 255);
		int g = Mth.clamp(Math.round((color >> 8 & 0xFF) * f), 0, 255);
		int b = Mth.clamp(Math.round((color & 0xFF) * f), 0, 255);
		return 0xFF000000 | r << 16 | g << 8 | b;
	}

	/**
	 * Cursor coordinates are offsets from the screen centre. A hover index outside its list counts
	 * as no hover.
	 */
	public static void render(GuiGraphics graphics, Font font, RadialMenu menu, int hoverInner, int hoverOuter,
			float cursorX, float cursorY, float age) {
		int cx = graphics.guiWidth() / 2;
		int cy = graphics.guiHeight() / 2;
		// Cubic ease-out over the first three ticks.
		float progress = 1 - (float) Math.pow(1 - Mth.clamp(age / 3.0F, 0, 1), 3.0);

		List<RadialEntry> ring = menu.ring();
		RadialRing inner = RadialRing.full(20, 58, ring.size());
		RadialEntry elementHover = hoverInner >= 0 && hoverInner < ring.size() ? ring.get(hoverInner) : null;
		RadialRing outer = elementHover != null && !elementHover.children().isEmpty()
				? RadialMenuController.outerRing(inner, hoverInner, elementHover.children().size())
				: null;

		// At full progress this reaches 108, one cell past the 105 cutoff below. At progress 0 the
		// loops still visit a 2x2 block of cells.
		int extent = (int) Math.ceil(108.0F * progress);

		// The wedge frame comes from the cell field itself (see #cell), not a hand-drawn overlay.
		int hover = menu.accent();
		graphics.drawManaged(() -> {
			graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0x30000000);
			// Every cell is decided on its own centre; dividing the distance by the open
			// progress scales the whole field while it grows.
			for (int y = -extent - CELL; y <= extent; y += CELL) {
				for (int x = -extent - CELL; x <= extent; x += CELL) {
					// The 0.05 floor keeps the division finite at age 0. It makes the first frame
					// twenty times smaller.
					float dr = Mth.sqrt((x + CELL * 0.5f) * (x + CELL * 0.5f) + (y + CELL * 0.5f) * (y + CELL * 0.5f)) / Math.max(0.05f, progress);
					if (dr > 105.0F) continue;
					float dAngle = (float) (Mth.atan2(y + CELL * 0.5f, x + CELL * 0.5f) * Mth.RAD_TO_DEG);
					int color = cell(dr, dAngle, inner, outer, ring, elementHover, hoverInner, hoverOuter, hover, age);
					if (color != 0) graphics.fill(cx + x, cy + y, cx + x + CELL, cy + y + CELL, color);
				}
			}
		});

		// All at full opacity, and the pulse acts on the colour — never on the alpha.
		int hubColor = opaque(hover, 0.85f + 0.15f * Mth.sin(age * 0.3f));
		PixelGlyph.CIRCLE.draw(graphics, cx, cy, CELL / 2, hubColor, 0xFF05070C);

		for (int i = 0; i < ring.size(); i++) {
			RadialEntry entry = ring.get(i);
			float angle = inner.angle(i) * Mth.DEG_TO_RAD;
			int ex = cx + Math.round(Mth.cos(angle) * inner.mid() * progress);
			int ey = cy + Math.round(Mth.sin(angle) * inner.mid() * progress);
			icon(graphics, entry, ex, ey, i == hoverInner);
		}

		// Fan icons wait until the field has nearly finished growing, because they are placed at
		// the full mid-radius rather than one scaled by progress.
		if (outer != null && progress >= 0.99f) {
			for (int i = 0; i < elementHover.children().size(); i++) {
				RadialEntry child = elementHover.children().get(i);
				float angle = outer.angle(i) * Mth.DEG_TO_RAD;
				int ex = cx + Math.round(Mth.cos(angle) * outer.mid());
				int ey = cy + Math.round(Mth.sin(angle) * outer.mid());
				icon(graphics, child, ex, ey, i == hoverOuter);
			}
		}

		// This is the hovered child when the outer index is valid, otherwise the hovered inner
		// entry. It is null when no inner entry is hovered.
		RadialEntry treasury = elementHover == null ? null : hoverOuter >= 0 && hoverOuter < elementHover.children().size()
				? elementHover.children().get(hoverOuter) : elementHover;
		// 104 puts the title 120 px above the centre and the labels 112 px below it, outside the
		// 105 px field.
		int tileHalf = 104;
		graphics.drawCenteredString(font, menu.title(), cx, cy - tileHalf - 16, opaque(hover, 1f));
		if (treasury != null) {
			int ly = cy + tileHalf + 8;
			Component label = treasury.label();
			graphics.drawCenteredString(font, label, cx, ly, treasury.locked() ? MUTED : TEXT);
			if (treasury.detail() != null)
				graphics.drawCenteredString(font, treasury.detail(), cx, ly + 11, MUTED);
		}

		// Cursor drawn as nested diamonds.
		int px = cx + Math.round(cursorX), py = cy + Math.round(cursorY);
		UIBuilder.diamond(graphics, px, py, 4, 0xFF05070C);
		UIBuilder.diamond(graphics, px, py, 3, opaque(hover, 1f));
		UIBuilder.diamond(graphics, px, py, 1, 0xFFFFFFFF);

	}

	/**
	 * Colour of one field cell at distance {@code d} and angle {@code dAngle} from the centre,
	 * or 0 for no cell.
	 */
	private static int cell(float d, float dAngle, RadialRing inner, RadialRing outer,
			List<RadialEntry> ring, RadialEntry hover, int hoverInner, int hoverOuter, int hub, float age) {
		// The centre disc is filled with the panel colour.
		if (d < 16) return PANEL;
		// Hub ring in the accent colour.
		if (d < 20) return opaque(hub, 0.45f);

		if (d < 58) {
			int i = inner.sector(dAngle);
			if (i < 0 || i >= ring.size()) return 0;
			RadialEntry entry = ring.get(i);
			// Arc length in pixels to the nearest sector edge at this radius.
			float lineDeg = inner.edgeDistance(dAngle) * Mth.DEG_TO_RAD * d;
			// Inner and outer rim bands of the wedge.
			boolean arc = d < 24 || d >= 54;
			// This is checked before the rims so sector edges stay visible through them.
			if (lineDeg < 1.5f) return FRAME;
			if (arc) return opaque(entry.color(), i == hoverInner ? 1 : 0.45f);

			int base = entry.locked() ? PANEL_LOCKED : PANEL;
			return i == hoverInner ? mix(base, entry.color(), 0.38f) : mix(base, entry.color(), 0.08f);
		}

		// Gap between the inner ring and the fan.
		if (outer == null || d < 64 || !outer.covers(dAngle)) return 0;

		int o = outer.sector(dAngle);
		// hover is non-null here because outer is only built when an inner entry with children is
		// hovered.
		if (o < 0 || o >= hover.children().size()) return 0;
		RadialEntry entry = hover.children().get(o);
		float lineDeg = outer.edgeDistance(dAngle) * Mth.DEG_TO_RAD * d;

		// Side rims of the fan, about 4px wide.
		float sideRel = Math.abs(Mth.wrapDegrees(dAngle - outer.center())) - outer.span() * 0.5f;
		// This turns 4 px into degrees at radius d. At d 80 that is about 2.9 degrees.
		boolean side = sideRel > -4.0f / Math.max(1, d) * Mth.RAD_TO_DEG;

		boolean rim = d < 68 || d >= 100 || side;
		if (lineDeg < 1.5f) return FRAME;
		// Armed entries pulse their rim in the accent colour.
		if (entry.armed() && rim) {
			float pulse = 0.75f + 0.25f * Mth.sin(age * 0.4f);
			return opaque(hub, pulse);
		}
		if (rim) return opaque(entry.color(), o == hoverOuter ? 1 : 0.4f);

		int base = entry.locked() ? PANEL_LOCKED : PANEL;
		int filled = o == hoverOuter ? mix(base, entry.color(), entry.locked() ? 0.15f : 0.4f) : mix(base, entry.color(), 0.06f);
		// Cooldown darkens the sector from its inner edge outward.
		if (entry.cooldown() > 0) {
			// With cooldown 0.5, cells below radius 84 are darkened. At 1 the darkening reaches
			// radius 104, past the outer rim.
			float fill = 64 + 40 * entry.cooldown();
			// Mixing toward 0 darkens the RGB and keeps the fill's alpha.
			if (d < fill) return mix(filled, 0, 0.45f);
		}
		return filled;
	}

	private static void icon(GuiGraphics graphics, RadialEntry entry, int cx, int cy, boolean hover) {
		// Item renders are 16 px, so -8 centres them.
		if (!entry.icon().isEmpty()) graphics.renderItem(entry.icon(), cx - 8, cy - 8);
		else if (entry.glyph() != null) entry.glyph().draw(graphics, cx, cy, 2, opaque(entry.color(), 1), 0xFF05070C);

		if (entry.locked()) {
			graphics.pose().pushPose();
			// The overlay is lifted in z so it draws over the rendered item.
			graphics.pose().translate(0, 0, 200);
			graphics.fill(cx - 8, cy - 8, cx + 8, cy + 8, 0x90000000);
			PixelGlyph.LOCK.draw(graphics, cx, cy, 2, hover ? 0xFFFFE45A : 0xFFE0E6F0, 0xFF05070C);
			graphics.pose().popPose();
		} else if (entry.cooldown() > 0) {
			// Cooldown shades the icon from the top, proportional to the time left.
			graphics.pose().pushPose();
			graphics.pose().translate(0, 0, 200);
			// Any remaining cooldown shades at least 1 px. For example, 0.25 shades 4 of the 16
			// px.
			int h = Math.max(1, Math.round(16 * entry.cooldown()));
			graphics.fill(cx - 8, cy - 8, cx + 8, cy - 8 + h, 0x90000000);
			graphics.pose().popPose();
		}

		// Armed marker at the icon's top-right corner.
		if (entry.armed()) {
			graphics.pose().pushPose();
			// This sits above the 200-level lock and cooldown overlays.
			graphics.pose().translate(0, 0, 210);
			UIBuilder.diamond(graphics, cx + 8, cy - 8, 3, 0xFF05070C);
			UIBuilder.diamond(graphics, cx + 8, cy - 8, 2, 0xFFFFE45A);
			graphics.pose().popPose();
		}

	}
}
