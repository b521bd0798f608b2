/*
 * Client screen for a labyrinth sigil that lets the player pick a floor from a two-column grid of
 * buttons. `open` builds it from an opaque key, a bitmask of unlocked floors, the current floor, a
 * cooldown in seconds, and per-floor modifier masks and theme ordinals, then shows it. `init` lays
 * out one button per floor and records each button's floor in a parallel list. `tick` re-checks
 * which buttons are active as the cooldown runs down from the moment the screen opened. Clicking
 * an eligible floor sends the key and floor number to the server and closes the screen.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2server.LabyrinthSigilSelectPacket;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthModifier;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthTheme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

public class LabyrinthSigilScreen extends Screen {
	private static final int BUTTON_W = 170;
	private static final int BUTTON_H = 20;
	private static final int GAP = 4;

	/**
	 * Passed back to the server unchanged in the select packet.
	 */
	private final long key;
	/**
	 * Unlock bitmask: floor n is unlocked when bit n is set, so floor 3 needs the bit worth 8.
	 */
	private final int floors;
	private final int current;
	/**
	 * Seconds still to wait, counted from openedAt rather than from the server's clock.
	 */
	private final int cooldown;
	private final long openedAt;
	/**
	 * Both arrays are indexed by floor number; the grid starts at floor 1, so index 0 is never
	 * used for a button.
	 */
	private final int[] modifiers;
	private final int[] themes;

	private final List<Button> buttons = new ArrayList<>();
	/**
	 * Runs parallel to buttons: entry i is the floor number of button i, which is what tick and
	 * render use to map a button back to its floor.
	 */
	private final List<Integer> floorOf = new ArrayList<>();

	private LabyrinthSigilScreen(long key, int floors, int current, int cooldown, int[] modifiers, int[] themes) {
		super(Component.translatable("trnightmare.labyrinth.sigil.title"));
		this.key = key;
		this.floors = floors;
		this.current = current;
		this.cooldown = cooldown;
		// Null arrays become empty, so every later bounds check simply fails and the fallbacks
		// apply (10 floors, tier-based themes, no modifiers).
		this.modifiers = modifiers == null ? new int[0] : modifiers;
		this.themes = themes == null ? new int[0] : themes;
		this.openedAt = System.currentTimeMillis();
	}

	public static void open(long key, int floors, int current, int cooldown, int[] modifiers, int[] themes) {
		Minecraft.getInstance().setScreen(new LabyrinthSigilScreen(key, floors, current, cooldown, modifiers, themes));
	}

	/** Number of floor buttons to lay out: one per floor when themes are present, otherwise 10. */
	private int floorCount() {
		// Index 0 is not a floor, so a themes array of length 13 yields 12 buttons; a length of 0
		// or 1 falls back to 10.
		return themes.length > 1 ? themes.length - 1 : 10;
	}

	/** Shrink the buttons when there are more than 10 floors. */
	private int buttonHeight() {
		return floorCount() > 10 ? 18 : BUTTON_H;
	}

	private int gap() {
		return floorCount() > 10 ? 2 : GAP;
	}

	private LabyrinthTheme themeOf(int floor) {
		if (floor >= 0 && floor < themes.length) {
			return LabyrinthTheme.byOrdinal(themes[floor]);
		}
		// Fallback when no theme is sent: floors pair up into tiers, e.g. floors 1–2 map to tier 1
		// and floor 5 maps to (4 / 2) + 1 = 3.
		return LabyrinthTheme.forTier((floor - 1) / 2 + 1);
	}

	private int modifiersOf(int floor) {
		return floor >= 0 && floor < modifiers.length ? modifiers[floor] : 0;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	private boolean unlocked(int floor) {
		return (floors & 1 << floor) != 0;
	}

	private int remaining() {
		// Whole seconds, truncated: with cooldown 5 and 2.7 s elapsed, elapsed is 2 and 3 remains;
		// the result never drops below 0.
		long elapsed = (System.currentTimeMillis() - openedAt) / 1000;
		return (int) Math.max(0, cooldown - elapsed);
	}

	@Override
	protected void init() {
		this.buttons.clear();
		this.floorOf.clear();
		int floors = floorCount();
		int h = buttonHeight();
		int g = gap();
		// Two columns filled top to bottom: 10 floors give 5 rows, and floor 6 (i = 5) lands in
		// column 1, row 0.
		int rows = (floors + 1) / 2;
		// Centres two 170-wide columns with a 4-pixel gap between them.
		int left = this.width / 2 - BUTTON_W - 2;
		// Centres the grid vertically, then moves it 6 pixels down; render recomputes the same top
		// to place the title, hint and cooldown.
		int top = this.height / 2 - (rows * (h + g)) / 2 + 6;
		for (int floor = 1; floor <= floors; floor++) {
			int i = floor - 1;
			int x = left + (i / rows) * (BUTTON_W + 4);
			int y = top + (i % rows) * (h + g);
			// Copied into a final local so the click lambda captures this floor and not the loop
			// variable.
			final int chosen = floor;
			Button button = Button.builder(label(floor), b -> choose(chosen))
					.bounds(x, y, BUTTON_W, h)
					.build();
			// Locked floors, the current floor and any floor during the cooldown stay disabled;
			// tick re-applies the same rule every tick.
			button.active = unlocked(floor) && floor != this.current && remaining() == 0;
			this.buttons.add(this.addRenderableWidget(button));
			this.floorOf.add(floor);
		}
	}

	private Component label(int floor) {
		if (!unlocked(floor)) {
			return Component.translatable("trnightmare.labyrinth.sigil.locked", floor)
					.withStyle(ChatFormatting.DARK_GRAY);
		}
		LabyrinthTheme theme = themeOf(floor);
		MutableComponent text = Component.translatable("trnightmare.labyrinth.sigil.floor",
						floor, Component.translatable("trnightmare.labyrinth.theme." + theme.id()))
				.withStyle(theme.color());
		if (floor == this.current) {
			text.append(Component.translatable("trnightmare.labyrinth.sigil.here").withStyle(ChatFormatting.WHITE));
		}
		// One marker per active modifier on this floor.
		int count = Integer.bitCount(modifiersOf(floor));
		if (count > 0) {
			// For example, a mask with three set bits appends three red diamonds after the floor
			// name.
			text.append(Component.literal(" " + "\u25c6".repeat(count)).withStyle(ChatFormatting.RED));
		}
		return text;
	}

	/** Tooltip for a floor button: the heading plus one wrapped entry per modifier. */
	private List<FormattedCharSequence> tooltip(int floor) {
		List<FormattedCharSequence> lines = new ArrayList<>();
		int mask = modifiersOf(floor);
		if (mask == 0) {
			lines.add(Component.translatable("trnightmare.labyrinth.sigil.no_modifiers")
					.withStyle(ChatFormatting.GRAY).getVisualOrderText());
			return lines;
		}
		lines.add(Component.translatable("trnightmare.labyrinth.sigil.modifiers", floor)
				.withStyle(ChatFormatting.RED, ChatFormatting.BOLD).getVisualOrderText());
		// For each modifier in the mask: its title line, then its description wrapped to 200
		// pixels.
		for (LabyrinthModifier modifier : LabyrinthModifier.of(mask)) {
			lines.add(modifier.title().getVisualOrderText());
			lines.addAll(this.font.split(modifier.description(), 200));
		}
		return lines;
	}

	private void choose(int floor) {
		// Checks the unlock and the cooldown again at click time, independently of the button's
		// active flag.
		if (unlocked(floor) && remaining() <= 0) {
			NightmareNetwork.sendToServer(new LabyrinthSigilSelectPacket(this.key, floor));
			this.onClose();
		}
	}

	@Override
	public void tick() {
		super.tick();
		// Keep the buttons in step with the live cooldown countdown.
		boolean ready = remaining() == 0;
		for (int i = 0; i < this.buttons.size(); i++) {
			int floor = this.floorOf.get(i);
			this.buttons.get(i).active = ready && unlocked(floor) && floor != this.current;
		}
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
		int rows = (floorCount() + 1) / 2;
		int top = this.height / 2 - (rows * (buttonHeight() + gap())) / 2 + 6;
		// Title 26 pixels above the grid, hint 14 above it, and the countdown 6 pixels below the
		// last row.
		graphics.drawCenteredString(this.font, this.title.copy().withStyle(ChatFormatting.LIGHT_PURPLE),
				this.width / 2, top - 26, 0xFFFFFFFF);
		graphics.drawCenteredString(this.font,
				Component.translatable("trnightmare.labyrinth.sigil.hint").withStyle(ChatFormatting.GRAY),
				this.width / 2, top - 14, 0xFFFFFFFF);
		int wait = remaining();
		if (wait > 0) {
			graphics.drawCenteredString(this.font,
					Component.translatable("trnightmare.labyrinth.sigil.cooldown", wait).withStyle(ChatFormatting.RED),
					this.width / 2, top + rows * (buttonHeight() + gap()) + 6, 0xFFFFFFFF);
		}

		// Show the modifier tooltip for the unlocked floor button under the cursor.
		for (int i = 0; i < this.buttons.size(); i++) {
			Button button = this.buttons.get(i);
			int floor = this.floorOf.get(i);
			// Locked floors get no tooltip; the hit test includes the left and top edges and
			// excludes the right and bottom, and the first match ends the loop.
			if (unlocked(floor) && mouseX >= button.getX() && mouseX < button.getX() + button.getWidth()
					&& mouseY >= button.getY() && mouseY < button.getY() + button.getHeight()) {
				graphics.renderTooltip(this.font, tooltip(floor), mouseX, mouseY);
				break;
			}
		}
	}
}
