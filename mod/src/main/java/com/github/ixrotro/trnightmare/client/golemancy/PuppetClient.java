package com.github.ixrotro.trnightmare.client.golemancy;

import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2server.PuppetInputPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client half of puppet possession. While a puppet is controlled the camera
 * is slaved to it and the player's view rotation is copied onto it every
 * frame (including previous-frame and body/head state). Movement input,
 * view angles and queued attacks are sent to the server each tick.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class PuppetClient {
	/** Puppet entity id being controlled, or -1 when not controlling. */
	private static int controlled = -1;
	/** A swing the player requested this tick, relayed once to the server. */
	private static boolean attackQueued;

	private PuppetClient() {
	}

	/** Begins (or, with a negative id, ends) possession. */
	public static void control(int entityId) {
		Minecraft mc = Minecraft.getInstance();
		// Any negative id ends possession, the same as the -1 sentinel.
		if (entityId < 0) {
			stop(mc);
			return;
		}
		controlled = entityId;
		// Drops a swing left over from an earlier possession.
		attackQueued = false;
		Entity puppet = puppet(mc);
		// If the puppet is not loaded yet, the tick handler switches the camera once it appears.
		if (puppet != null) mc.setCameraEntity(puppet);
	}

	/** True while local input/camera is driving a puppet. */
	public static boolean active() {
		return controlled >= 0;
	}

	private static void stop(Minecraft mc) {
		controlled = -1;
		attackQueued = false;
		// The camera is only reset when it points somewhere other than the player.
		if (mc.player != null && mc.getCameraEntity() != mc.player) {
			mc.setCameraEntity(mc.player);
		}
	}

	private static @Nullable Entity puppet(Minecraft mc) {
		return (mc.level == null || controlled < 0) ? null : mc.level.getEntity(controlled);
	}

	/** Claim attack/use inputs before gameplay consumes them. */
	@SubscribeEvent
	public static void onClientTickPre(ClientTickEvent.Pre event) {
		if (controlled < 0) return;
		Minecraft mc = Minecraft.getInstance();
		// A swing records an intent (relayed once after the tick); use is dropped.
		while (mc.options.keyAttack.consumeClick()) attackQueued = true;
		while (mc.options.keyUse.consumeClick()) mc.options.keyUse.setDown(false);
		// Releases held keys as well, so the player's own gameplay tick does not attack or use.
		mc.options.keyAttack.setDown(false);
		mc.options.keyUse.setDown(false);
	}

	/** After gameplay this tick, send the puppet input packet. */
	@SubscribeEvent
	public static void onClientTickPost(ClientTickEvent.Post event) {
		if (controlled < 0) return;
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		Entity puppet = puppet(mc);
		// A missing or dead puppet only skips sending. Possession ends only when the player or
		// level is gone.
		if (player == null || puppet == null || !puppet.isAlive()) {
			if (player == null || mc.level == null) stop(mc);
			return;
		}
		// Re-attaches the camera each tick, in case it was reset or the puppet loaded after
		// control().
		if (mc.getCameraEntity() != puppet) mc.setCameraEntity(puppet);

		// Movement only while no screen (chat/inventory) is open.
		boolean open = mc.screen == null;
		float forward = open ? player.input.forwardImpulse : 0f;
		float strafe = open ? player.input.leftImpulse : 0f;
		boolean jump = open && player.input.jumping;
		NightmareNetwork.sendToServer(new PuppetInputPacket(forward, strafe, jump,
				player.getYRot(), player.getXRot(), attackQueued));
		attackQueued = false;
	}

	/** Slave the puppet's whole orientation to the player's view each frame. */
	@SubscribeEvent
	public static void onRenderFrame(RenderFrameEvent.Pre event) {
		if (controlled < 0) return;
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		Entity entity = puppet(mc);
		if (player == null || !(entity instanceof LivingEntity puppet)) return;

		// The previous-frame values are copied too, so the puppet interpolates exactly like the
		// player's view.
		float yaw = player.getYRot();
		float pitch = player.getXRot();
		puppet.setYRot(yaw);
		puppet.yRotO = player.yRotO;
		puppet.setXRot(pitch);
		puppet.xRotO = player.xRotO;
		puppet.setYHeadRot(yaw);
		// Head and body both take the player's yaw, so the puppet has no separate body lag.
		puppet.yHeadRotO = player.yRotO;
		puppet.yBodyRot = yaw;
		puppet.yBodyRotO = player.yRotO;
	}

	/** Reset possession state on disconnect. */
	@SubscribeEvent
	public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		// Unlike stop(), the camera entity is not reset here.
		controlled = -1;
		attackQueued = false;
	}
}
