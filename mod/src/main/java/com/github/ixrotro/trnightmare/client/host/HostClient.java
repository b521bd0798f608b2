/*
 * Mirrors what the server pushes about the Host skill into static client state and acts on it
 * through NeoForge client events. A state packet fills `state` and `LINKED`, and is treated as
 * expired three seconds after it arrives; hidden packets fill `HIDDEN`, which stops those players
 * from rendering. When this client drives a puppet (`controlling`), `onInput` and `onTickPre`
 * capture and suppress the local movement and clicks, and `onTickPost` sends them every tick as a
 * `HostInputPacket`. When this client is driven (`controlled`), the server's control packets
 * replace keyboard and mouse input until an inactive packet arrives or 20 ticks pass without one.
 * Logging out resets all of it.
 */
package com.github.ixrotro.trnightmare.client.host;

import com.github.ixrotro.trnightmare.client.dev.UIBuilder;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.HostControlPacket;
import com.github.ixrotro.trnightmare.network.play2client.HostControllerPacket;
import com.github.ixrotro.trnightmare.network.play2client.HostHiddenPacket;
import com.github.ixrotro.trnightmare.network.play2client.HostStatePacket;
import com.github.ixrotro.trnightmare.network.play2server.HostInputPacket;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.mojang.blaze3d.platform.InputConstants;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Host client: hidden players, the biomass HUD, driving a puppet, and being
 * driven by someone else.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class HostClient {

    /** How long the last {@link HostStatePacket} stays valid, in milliseconds. */
    private static final long STATE_LIFE = 3_000L;

    // ---- the picture the server pushed, for rendering/HUD ----

    private static final Set<UUID> HIDDEN = new HashSet<>();
    /**
     * UUIDs of the members in the latest state packet; rebuilt whole on each packet and only
     * consulted while `current()` is non-null.
     */
    private static final Set<UUID> LINKED = new HashSet<>();
    @Nullable
    private static HostStatePacket state;
    /**
     * Wall-clock arrival time in milliseconds, so the expiry keeps counting whether or not game
     * ticks advance.
     */
    private static long stateAt;

    @Nullable
    public static HostStatePacket current() {
        // The packet is not cleared on expiry, only hidden: one received at 1000 ms is returned up
        // to 3999 ms and null from 4000 ms until a new packet refreshes `stateAt`.
        if (state == null || System.currentTimeMillis() - stateAt >= STATE_LIFE) return null;
        return state;
    }

    public static boolean linked(Entity e) {
        // Checking `current()` first means a stale `LINKED` set stops matching without anyone
        // clearing it.
        return current() != null && LINKED.contains(e.getUUID());
    }

    // ---- puppet mode state ----

    /** The target id this client drives, or -1. */
    private static int controlling = -1;
    /**
     * Written by `onInput` while driving or hidden and read by `onTickPost`. Flag bits: 1 jump, 2
     * sneak, 4 sprint; `onTickPost` adds 8 and 16 for held mouse buttons.
     */
    private static float capturedForward;
    private static float capturedStrafe;
    private static int capturedFlags;
    /**
     * Clicks gathered in `onTickPre`, each capped at 3, then sent and zeroed in `onTickPost`.
     */
    private static int attackClicks;
    private static int useClicks;

    /** The last control packet from the server while this player is being driven. */
    @Nullable
    private static HostControlPacket controlled;
    /**
     * Ticks since the last control packet; `control` zeroes it and `onTickPre` frees the player
     * once it passes 20.
     */
    private static int controlledTicks;
    /**
     * Clicks from the controller waiting to be replayed by the next `onTickPre`, each kind capped
     * at 3.
     */
    private static int pendingAttacks;
    private static int pendingUses;
    /**
     * Last tick's held state, so a key is forced up only on the held-to-released transition and is
     * otherwise left to the player.
     */
    private static boolean wasHoldingAttack;
    private static boolean wasHoldingUse;

    private HostClient() {
    }

    // ---- server mirrors ----

    public static void state(HostStatePacket packet) {
        // Every packet refreshes the timestamp, and `LINKED` is cleared first so members the
        // server dropped disappear.
        state = packet;
        stateAt = System.currentTimeMillis();
        LINKED.clear();
        packet.members().forEach(m -> LINKED.add(m.id()));
        // A non-zero screen value opens `HostScreen` with it; zero opens nothing.
        if (packet.screen() != 0) {
            Minecraft.getInstance().setScreen(new HostScreen(packet.screen()));
        }
    }

    /**
     * Applies to any player's UUID, not just ours; `onRenderPlayer` skips everyone in `HIDDEN`.
     */
    public static void hidden(HostHiddenPacket packet) {
        if (packet.hidden()) {
            HIDDEN.add(packet.player());
        } else {
            HIDDEN.remove(packet.player());
            // No longer hidden: put the camera back on ourselves.
            Minecraft mc = Minecraft.getInstance();
            // The camera is restored only when the unhidden player is the local one and the camera
            // is currently on another entity.
            if (mc.player != null && mc.player.getUUID().equals(packet.player())
                    && mc.getCameraEntity() != mc.player) {
                mc.setCameraEntity(mc.player);
            }
        }
    }

    public static void controller(HostControllerPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // Click counters are reset so clicks gathered before this change are not sent with the
        // first input packet.
        controlling = packet.control() ? packet.targetId() : -1;
        attackClicks = 0;
        useClicks = 0;
        // Take the puppet's heading so the first driven frame does not snap.
        if (packet.control() && mc.player != null && mc.level != null) {
            // If the puppet is not loaded on this client, the heading is not copied.
            Entity t = mc.level.getEntity(packet.targetId());
            if (t != null) {
                mc.player.setYRot(t.getYRot());
                mc.player.setXRot(t.getXRot());
            }
        }
        // Close the host screen once control starts or the server asks for it.
        if ((packet.control() || packet.closeScreen()) && mc.screen instanceof HostScreen) {
            mc.setScreen(null);
        }
    }

    public static void control(HostControlPacket packet) {
        // An inactive packet ends being driven at once, releasing keys and dropping queued clicks.
        if (!packet.active()) {
            free();
            return;
        }
        controlled = packet;
        // Each packet restarts the 20-tick watchdog in `onTickPre`.
        controlledTicks = 0;
        // Queue at most three clicks of each kind.
        pendingAttacks = Math.min(3, pendingAttacks + packet.attacks());
        pendingUses = Math.min(3, pendingUses + packet.uses());
    }

    /** Give the body back: release buttons and drop queued clicks. */
    private static void free() {
        // Keys are forced up only if we were actually driven, so calling `free` otherwise (as
        // logout does) leaves the player's own held buttons alone.
        if (controlled != null) {
            Minecraft mc = Minecraft.getInstance();
            mc.options.keyAttack.setDown(false);
            mc.options.keyUse.setDown(false);
        }
        controlled = null;
        pendingAttacks = 0;
        pendingUses = 0;
        wasHoldingAttack = false;
        wasHoldingUse = false;
    }

    // =====================  hidden: invisible while it lasts  =====================

    private static boolean away(Minecraft mc) {
        // True only when the local player's own UUID is in `HIDDEN`.
        return mc.player != null && HIDDEN.contains(mc.player.getUUID());
    }

    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // The event also fires for other entities' input; only the local player's is changed.
        if (event.getEntity() != mc.player) return;
        Input input = event.getInput();

        // ---- being driven: the server's packet stands in for the keyboard ----
        if (controlled != null) {
            HostControlPacket c = controlled;
            // The direction booleans follow the sign of the impulses, e.g. forward 0.8 sets `up`
            // and strafe -1 sets `right`. Sprint needs bit 4 and a positive forward. Returning
            // here gives being driven priority over driving or hidden.
            input.forwardImpulse = c.forward();
            input.leftImpulse = c.strafe();
            input.up = c.forward() > 0f;
            input.down = c.forward() < 0f;
            input.left = c.strafe() > 0f;
            input.right = c.strafe() < 0f;
            input.jumping = (c.flags() & 1) != 0;
            input.shiftKeyDown = (c.flags() & 2) != 0;
            mc.player.setSprinting((c.flags() & 4) != 0 && c.forward() > 0f);
            return;
        }

        // ---- driving or hidden: capture the keys to send, then keep our own body still ----
        // With a screen open the keys belong to the UI, not movement.
        if (controlling >= 0 || away(mc)) {
            // `open` means no screen; with a screen open the captured values stay zero but the
            // input is still cleared below.
            boolean open = mc.screen == null;
            capturedForward = open ? input.forwardImpulse : 0f;
            capturedStrafe = open ? input.leftImpulse : 0f;
            capturedFlags = 0;
            if (open) {
                capturedFlags |= input.jumping ? 1 : 0;
                capturedFlags |= input.shiftKeyDown ? 2 : 0;
                capturedFlags |= mc.options.keySprint.isDown() ? 4 : 0;
            }
            // Zeroing every input keeps the local body still while its keys go to the puppet or
            // are withheld.
            input.forwardImpulse = 0f;
            input.leftImpulse = 0f;
            input.up = false;
            input.down = false;
            input.left = false;
            input.right = false;
            input.jumping = false;
            input.shiftKeyDown = false;
        }
    }

    @SubscribeEvent
    public static void onTickPre(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;

        if (controlled != null) {
            // 20 client ticks, about a second, without a fresh control packet ends control.
            if (++controlledTicks > 20) { // control packets stopped arriving
                free();
                return;
            }
            // No dropping or offhand swapping while driven.
            while (mc.options.keyDrop.consumeClick()) mc.options.keyDrop.setDown(false);
            while (mc.options.keySwapOffhand.consumeClick()) mc.options.keySwapOffhand.setDown(false);

            // Mirror the controller's hotbar slot and heading.
            player.getInventory().selected = controlled.slot();
            player.setYRot(controlled.yaw());
            player.setXRot(controlled.pitch());

            InputConstants.Key atk = mc.options.keyAttack.getKey();
            InputConstants.Key use = mc.options.keyUse.getKey();
            // Replay the queued clicks.
            while (pendingAttacks > 0) {
                // Each `click` registers a press on the mapping bound to that key, so the game's
                // own tick handling acts on the replayed clicks.
                KeyMapping.click(atk);
                pendingAttacks--;
            }
            while (pendingUses > 0) {
                KeyMapping.click(use);
                pendingUses--;
            }
            // Mirror held buttons; release only when a hold ends.
            boolean ha = (controlled.flags() & 8) != 0;
            boolean hu = (controlled.flags() & 0x10) != 0;
            // Example: held last tick but not now sets the key up once; neither held last tick nor
            // now leaves it untouched.
            if (ha || wasHoldingAttack) mc.options.keyAttack.setDown(ha);
            if (hu || wasHoldingUse) mc.options.keyUse.setDown(hu);
            wasHoldingAttack = ha;
            wasHoldingUse = hu;
            return;
        }

        // ---- driving or hidden: collect clicks to send instead of acting on them ----
        if (controlling >= 0 || away(mc)) {
            while (mc.options.keyAttack.consumeClick()) attackClicks = Math.min(3, attackClicks + 1);
            while (mc.options.keyUse.consumeClick()) useClicks = Math.min(3, useClicks + 1);
            mc.options.keyAttack.setDown(false);
            mc.options.keyUse.setDown(false);
            // No dropping items while away.
            while (mc.options.keyDrop.consumeClick()) mc.options.keyDrop.setDown(false);
        }
    }

    @SubscribeEvent
    public static void onTickPost(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Runs only while this client drives a puppet.
        if (player == null || mc.level == null || controlling < 0) return;

        // Keep the camera on the puppet.
        Entity target = mc.level.getEntity(controlling);
        // Re-set every tick so the camera stays on the puppet; if the puppet is not loaded, the
        // camera is left where it is.
        if (target != null && mc.getCameraEntity() != target) mc.setCameraEntity(target);

        // Held mouse buttons only count while no screen is open.
        int flags = capturedFlags;
        if (mc.screen == null) {
            flags |= mc.mouseHandler.isLeftPressed() ? 8 : 0;
            flags |= mc.mouseHandler.isRightPressed() ? 16 : 0;
        }
        // Sent every tick while driving, even with no movement, carrying the local heading and
        // hotbar slot for the server to apply.
        NightmareNetwork.sendToServer(new HostInputPacket(
                capturedForward, capturedStrafe, flags,
                player.getYRot(), player.getXRot(),
                attackClicks, useClicks, player.getInventory().selected));
        attackClicks = 0;
        useClicks = 0;
    }

    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Pre event) {
        // Reapply the controlled heading every frame, or turn the driven puppet with our own look.
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) return;
        // Per frame, not per tick, so mouse look cannot move the driven player's view between
        // control packets.
        if (controlled != null) {
            player.setYRot(controlled.yaw());
            player.setXRot(controlled.pitch());
        } else if (controlling >= 0) {
            // Current and previous rotations are both copied so the puppet's interpolated yaw,
            // head and body match the local view without jitter.
            if (mc.level.getEntity(controlling) instanceof LivingEntity puppet) {
                puppet.setYRot(player.getYRot());
                puppet.yRotO = player.yRotO;
                puppet.setXRot(player.getXRot());
                puppet.xRotO = player.xRotO;
                puppet.setYHeadRot(player.getYRot());
                puppet.yHeadRotO = player.yRotO;
                puppet.yBodyRot = player.getYRot();
                puppet.yBodyRotO = player.yRotO;
            }
        }
    }

    /**
     * Scrolling is cancelled so it cannot change the slot `onTickPre` sets from the packet.
     */
    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        // The hotbar selection comes from the controller.
        if (controlled != null) event.setCanceled(true);
    }

    /**
     * Only world clicks are cancelled; with a screen open the mouse still works in the UI.
     */
    @SubscribeEvent
    public static void onMouse(InputEvent.MouseButton.Pre event) {
        // Mouse clicks on the world are ignored while driven.
        if (controlled != null && Minecraft.getInstance().screen == null) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        // Hides any player in `HIDDEN`, other players included.
        if (HIDDEN.contains(event.getEntity().getUUID())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        // Only the local player's first-person hand is hidden, and only while it is hidden itself.
        if (away(Minecraft.getInstance())) event.setCanceled(true);
    }

    // =====================  HUD  =====================

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;
        GuiGraphics g = event.getGuiGraphics();

        // Tell the player why their body is not theirs.
        if (controlled != null) {
            g.drawCenteredString(mc.font,
                    Component.translatable("trnightmare.hud.host.controlled"),
                    g.guiWidth() / 2, 18, 0xFFE0A0FF);
        }

        HostStatePacket s = current();
        // The controlled notice above is drawn even when no state is current.
        if (s == null || mc.screen != null) return; // no HUD under a screen
        // The biomass panel also requires that the local player has the Host unique skill.
        if (SkillAPI.getSkillsFrom(mc.player).getSkill(UniqueSkills.HOST.get()).isEmpty()) return;

        // Biomass panel to the left of the hotbar.
        int w = 104, gap = 34;
        // 91 is half the vanilla hotbar's 182-pixel width, so `right` sits `gap` pixels left of
        // the hotbar: on a 480-wide GUI, right = 240 - 91 - 34 = 115 and left = 11.
        int right = g.guiWidth() / 2 - 91 - gap;
        int left = right - w;
        int bottom = g.guiHeight() - 34;
        int top = bottom - 24;
        // A cap of zero or less gives an empty bar instead of dividing; otherwise the ratio is
        // clamped to 0..1, so biomass above the cap shows a full bar.
        float fill = s.cap() <= 0 ? 0f : (float) Math.max(0, Math.min(1, s.biomass() / s.cap()));

        UIBuilder.panel(g, left, top, right, bottom,
                0xFF9C4A8C, 0xC00F1524);
        UIBuilder.label(g, mc.font, Component.translatable("trnightmare.hud.host.biomass"),
                left + 4, top + 3, 0xFFE59AD2);
        // Biomass is truncated to a whole number and grouped with the default locale's separator.
        UIBuilder.label(g, mc.font, Component.literal(String.format("%,d", (long) s.biomass())),
                left + 4, top + 12, 0xFFE8F2FF);
        UIBuilder.progressBar(g, left + 4, bottom - 3, right - 4, bottom - 1,
                fill, 0xFFC4559E);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logout drops all mirrored state; `free` also releases attack and use if we were being
        // driven.
        state = null;
        controlling = -1;
        HIDDEN.clear();
        LINKED.clear();
        free();
    }
}
