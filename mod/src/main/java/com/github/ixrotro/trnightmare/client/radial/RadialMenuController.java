package com.github.ixrotro.trnightmare.client.radial;

import com.github.ixrotro.trnightmare.network.play2server.RadialSelectPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * State machine + server bridge for the HUD-drawn radial menu. A skill key held past the
 * provider's hold window opens that skill's menu; releasing the key sends the hovered selection.
 * The cursor is tracked off raw mouse deltas.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class RadialMenuController {

	/** Hub (dead-zone) radius, inner-ring radius, inner↔outer gap and outer radius, in GUI px. */
	public static final int HUB = 20, INNER = 58, GAP = 6, OUTER = 104;
	/** Arc each outer wedge covers, in degrees. */
	public static final float FAN_STEP = 34;

	/** A pending hold: which skill's key is down, and for how long. */
	@Nullable
	private static ResourceLocation heldSkill;
	/**
	 * -1 means no key is being held.
	 */
	private static int heldKey = -1;
	private static int heldTicks;
	/** The skill mode the held key was pressed in. */
	private static int heldMode;

	private static boolean open;
	@Nullable
	private static RadialMenu menu;
	private static double cursorX, cursorY;
	private static double lastMouseX, lastMouseY;
	private static int hoverInner = -1, hoverOuter = -1, lastHoverOuter = -1;
	/**
	 * Game time at open; render time counts ticks from here for the menu's animation.
	 */
	private static long openedAt;

	private RadialMenuController() {
	}

	/** Whether a menu is open. */
	public static boolean isOpen() {
		return open && menu != null;
	}

	/** The open menu's skill, or null. */
	@Nullable
	public static ResourceLocation openMenu() {
		return isOpen() ? menu.id() : null;
	}

	/** A skill key went down: start timing a hold (no-op for skills without a provider). */
	public static void keyDown(ResourceLocation skillId, int keyNumber, int mode) {
		// A key without a provider returns before touching state, so any hold already in progress
		// continues.
		if (!RadialMenus.has(skillId)) return;
		heldSkill = skillId;
		heldKey = keyNumber;
		heldMode = mode;
		heldTicks = 0;
		// A new press discards an open menu without sending a selection.
		open = false;
		menu = null;
	}

	/** The mode of the skill whose key is held (the providers build their menu for it). */
	public static int heldMode() {
		return heldMode;
	}

	/** The key came up: select if it was an open menu for this key, or abandon a plain tap. */
	public static void keyUp(ResourceLocation skillId, int keyNumber) {
		// Releasing any other key or skill is ignored, so the menu stays open.
		if (heldSkill == null || !heldSkill.equals(skillId) || heldKey != keyNumber) return;
		if (open && menu != null) {
			RadialEntry inner = hoverInner >= 0 && hoverInner < menu.ring().size() ? menu.ring().get(hoverInner) : null;
			RadialEntry child = inner != null && hoverOuter >= 0 && hoverOuter < inner.children().size() ? inner.children().get(hoverOuter) : null;
			// A selection commits only when both an inner type and an outer child are hovered;
			// otherwise a cancel with empty ids is still sent.
			boolean commit = inner != null && child != null;
			PacketDistributor.sendToServer(new RadialSelectPacket(menu.id(), commit ? inner.id() : "", commit ? child.id() : "", commit));
			Minecraft mc = Minecraft.getInstance();
			if (mc.player != null) mc.player.playSound(commit ? SoundEvents.UI_BUTTON_CLICK.value() : SoundEvents.UI_TOAST_OUT, 0.5F, commit ? 1.4F : 1.0F);
		}
		// Also clears state after a plain tap that never opened a menu.
		reset();
	}

	private static void reset() {
		heldSkill = null;
		heldKey = -1;
		heldTicks = 0;
		open = false;
		menu = null;
		hoverInner = hoverOuter = lastHoverOuter = -1;
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		// Only track a hold when some skill has a provider (heldSkill nulls out otherwise).
		if (heldSkill == null) return;
		// Leaving the world drops the hold.
		if (player == null || mc.level == null) {
			reset();
			return;
		}
		RadialMenus.Provider provider = RadialMenus.get(heldSkill);
		if (provider == null) {
			reset();
			return;
		}

		heldTicks++;
		// The hold window is at least one tick, and the menu won't open over a screen; a null or
		// empty build keeps counting and retries next tick.
		if (!open && heldTicks >= Math.max(1, provider.holdTicks()) && mc.screen == null) {
			RadialMenu built = provider.build(player);
			if (built != null && !built.ring().isEmpty()) {
				open = true;
				menu = built;
				cursorX = cursorY = 0;
				// The raw mouse position at open becomes the baseline, so the first cursor delta
				// starts from zero.
				lastMouseX = mc.mouseHandler.xpos();
				lastMouseY = mc.mouseHandler.ypos();
				openedAt = mc.level.getGameTime();
				// The configured type starts hovered so its fan is already shown.
				hoverInner = built.armedInner(); // bias toward the configured type
				hoverOuter = -1;
				player.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.6F, 1.8F);
			}
		} else if (open) {
			// Refresh the menu each tick while keeping the current hover where still valid.
			RadialMenu rebuilt = provider.build(player);
			if (rebuilt != null && !rebuilt.ring().isEmpty()) {
				menu = rebuilt;
				// Only the inner index is range-checked here; keyUp bounds-checks the outer index
				// before use.
				if (hoverInner >= rebuilt.ring().size()) {
					hoverInner = -1;
					hoverOuter = -1;
				}
			}
		}
	}

	/**
	 * A menu is open: freeze the camera by setting the sensitivity that makes the look factor zero,
	 * and disable the cinematic camera.
	 */
	@SubscribeEvent
	public static void onTurn(CalculatePlayerTurnEvent event) {
		if (isOpen()) {
			// Vanilla's look factor is (s × 0.6 + 0.2)³; s = -1/3 gives -0.2 + 0.2 = 0, so the
			// camera doesn't turn.
			event.setMouseSensitivity(-0.3333333333333333);
			event.setCinematicCameraEnabled(false);
		}
	}

	/** Integrate raw mouse motion into the wheel cursor and resolve the hovered wedges. */
	private static void track() {
		Minecraft mc = Minecraft.getInstance();
		double mx = mc.mouseHandler.xpos();
		double my = mc.mouseHandler.ypos();
		// Deltas are divided by the GUI scale to get GUI pixels; the floor of 1 avoids dividing by
		// zero.
		double scale = Math.max(1, mc.getWindow().getGuiScale());
		cursorX += (mx - lastMouseX) / scale;
		cursorY += (my - lastMouseY) / scale;
		lastMouseX = mx;
		lastMouseY = my;
		double len = Math.sqrt(cursorX * cursorX + cursorY * cursorY);
		// The cursor is clamped onto the outer radius: (208, 0) becomes (104, 0).
		if (len > OUTER) {
			cursorX *= OUTER / len;
			cursorY *= OUTER / len;
		}
		if (menu == null) return;
		float angle = (float) (Mth.atan2(cursorY, cursorX) * Mth.RAD_TO_DEG);
		// Length recomputed after clamping.
		len = Math.sqrt(cursorX * cursorX + cursorY * cursorY);
		RadialRing inner = RadialRing.full(HUB, INNER, menu.ring().size());
		// In the hub the inner hover is kept, so releasing there still names the last type but
		// commits nothing.
		if (len < HUB) {
			hoverOuter = -1; // no type hovered: hub detail, no fan
		} else if (len < INNER) {
			hoverInner = inner.pick(angle);
			hoverOuter = -1; // entering a new type restarts its outer hover
		} else if (hoverInner >= 0 && hoverInner < menu.ring().size()) {
			// Outer hover tracks the angle regardless across the gap (no dead slivers while aiming).
			RadialEntry type = menu.ring().get(hoverInner);
			RadialRing outer = outerRing(inner, hoverInner, type.children().size());
			hoverOuter = type.children().isEmpty() ? -1 : outer.pick(angle);
		} else {
			hoverInner = inner.pick(angle);
		}
		// The tick sound plays only when the hover moves onto a real outer wedge.
		if (hoverOuter != lastHoverOuter && hoverOuter >= 0 && mc.player != null) {
			mc.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.15F, 1.9F);
		}
		lastHoverOuter = hoverOuter;
	}

	/** The outer-ring layout for an expanded inner type. */
	public static RadialRing outerRing(RadialRing inner, int innerIndex, int childCount) {
		// The outer ring starts at INNER + GAP = 64 px, fanned from the inner wedge's angle at
		// FAN_STEP degrees per child.
		return RadialRing.fan(INNER + GAP, OUTER, inner.angle(innerIndex), childCount, FAN_STEP);
	}

	@SubscribeEvent
	public static void onRenderGui(RenderGuiEvent.Post event) {
		if (!isOpen()) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.screen != null || mc.level == null) return; // yield to chat & other screens
		// The cursor is tracked per rendered frame, and only while no screen is open.
		track();
		float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		// Ticks since the menu opened, plus the frame's partial tick.
		float time = (mc.level.getGameTime() - openedAt) + partial;
		RadialMenuRenderer.render(event.getGuiGraphics(), mc.font, menu, hoverInner, hoverOuter, (float) cursorX, (float) cursorY, time);
	}
}
