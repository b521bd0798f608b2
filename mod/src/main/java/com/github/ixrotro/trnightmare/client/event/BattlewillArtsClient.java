/*
 * Draws the battle-will art effects the server sends, and turns a fresh jump-key press in mid-air
 * into a sky-walk jump request. add queues each packet as-is in a capped list. The render pass
 * ages every packet against the level's game time and drops expired ones and those timed too far
 * ahead. It then dispatches each packet by kind to a VFXHelper.Firing recipe, and several kinds
 * follow their owner entity while it is loaded. The client tick watches the jump key's rising edge
 * under a set of airborne checks. Logging out empties the queue.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.battlewill.ArtServerTicker;
import com.github.ixrotro.trnightmare.ability.battlewill.SkyWalkSkill;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.BattlewillArtFxPacket;
import com.github.ixrotro.trnightmare.network.play2server.SkyWalkJumpPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client renderer for the battle-will arts' FX replicated via {@link BattlewillArtFxPacket}, and the
 * sky-walk jump key handler. Kind dispatch lives here; each draw primitive is a {@link VFXHelper.Firing}
 * recipe.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class BattlewillArtsClient {

    /**
     * Packets in arrival order. Their start() is compared directly with level.getGameTime(), so it
     * is a game tick on the same clock.
     */
    private static final List<BattlewillArtFxPacket> FX = new ArrayList<>();

    /** Edge state for the sky-walk jump handler. */
    private static boolean jumpWasDown;
    /** Per-session jump nonce sent with each sky-walk jump. */
    private static int jumpNonce;

    private BattlewillArtsClient() {
    }

    public static void add(BattlewillArtFxPacket p) {
        Minecraft mc = Minecraft.getInstance();
        // Packets that arrive while no level is loaded are dropped.
        if (mc.level == null) {
            return;
        }
        // The oldest entry is dropped only once the list holds 257, so the list never grows past
        // 257.
        if (FX.size() > 256) {
            FX.remove(0);
        }
        FX.add(p);
    }

    /** The client-side lifetime of each effect kind, in ticks. */
    private static float life(BattlewillArtFxPacket p) {
        // Lifetimes in ticks by kind. Kind 4 lasts its flight ticks plus a 2-tick tail, so i0=10
        // gives 12.
        return switch (p.kind()) {
            case 0 -> 6;
            case 1 -> 16;
            case 2 -> 22;
            case 3 -> 7;
            case 4 -> p.i0() + 2;       // flight + tail
            case 5 -> 10;
            case 6 -> 14;
            case 7 -> 30;
            case 8 -> 14;
            default -> 20;
        };
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || FX.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            FX.clear();
            return;
        }
        long now = level.getGameTime();
        // A kind 1 packet that started at tick 100 survives until now passes 118 (life 16 + 2).
        // Packets more than 40 ticks ahead are dropped; nearer future ones stay and get a negative
        // age.
        FX.removeIf(p -> now - p.start() > life(p) + 2 || p.start() - now > 40);
        if (FX.isEmpty()) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate((float) -camera.x, (float) -camera.y, (float) -camera.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();

        for (BattlewillArtFxPacket p : FX) {
            float age = now - p.start() + partial;
            // Null when the owner isn't loaded; each kind then falls back to the packet's stored
            // positions.
            Entity owner = level.getEntity(p.entityId());
            draw(layers, world, camera, p, age, owner, partial);
        }

        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }

    private static void draw(VFXHelper.Layers layers, Matrix4f m, Vec3 camera, BattlewillArtFxPacket p,
                             float age, Entity owner, float partial) {
        switch (p.kind()) {
            case 0 -> {
                // aura at the caster, re-anchored on the owner while it is present
                Vec3 anchor = owner != null ? owner.getPosition(partial) : p.a();
                double h = owner != null ? owner.getBbHeight() : 1.8;
                Vec3 fwd = owner != null ? owner.getViewVector(partial) : p.b();
                // A horizontal vector perpendicular to the view direction, used to shift the aura
                // 0.3 blocks sideways.
                Vec3 frontRight = new Vec3(fwd.z, 0, -fwd.x);
                // When the view is nearly straight up or down, the perpendicular degenerates, so
                // the sideways shift is dropped.
                frontRight = frontRight.lengthSqr() < 1e-4 ? Vec3.ZERO : frontRight.normalize();
                VFXHelper.Firing.bwAuraCharge(layers, m, camera,
                    anchor.add(0, h * 0.45, 0).add(frontRight.scale(0.3)),
                    age, p.v0(), p.seed());
            }
            case 1 -> VFXHelper.Firing.bwDrawSlash(layers, m, camera,
                p.a(), p.b(), age, p.v0(), p.seed());
            case 2 -> VFXHelper.Firing.bwDragonRise(layers, m, camera,
                p.a(), p.b(), age, p.v0(), p.seed());
            case 3 -> {
                // the arc re-anchors on the owner while it is present
                Vec3 o = owner != null ? owner.getPosition(partial).add(0, owner.getBbHeight() * 0.55, 0) : p.a();
                VFXHelper.Firing.bwSlashArc(layers, m, camera, o, p.b(), p.v0(),
                    age, 2.6);
            }
            case 4 -> drawBlade(layers, m, camera, p, age, owner, partial);
            case 5 -> {
                // the catch flash follows the owner while it is present
                Vec3 at = owner != null ? owner.getPosition(partial).add(0, owner.getBbHeight() * 0.7, 0) : p.a();
                VFXHelper.Firing.bwCatchFlash(layers, m, camera, at, age);
            }
            // The packet's float v0 is cast to an int for this recipe.
            case 6 -> VFXHelper.Firing.bwSkyPlatform(layers, m,
                camera, p.a(), age, (int) p.v0());
            case 7 -> VFXHelper.Firing.bwPresenceWave(layers, m,
                camera, p.a(), age, p.v0(), p.seed());
            case 8 -> {
                Vec3 feet = owner != null ? owner.getPosition(partial) : p.a();
                VFXHelper.Firing.bwStanceBurst(layers, m, camera, feet, age, p.v0(), p.i0());
            }
            default -> {
            }
        }
    }

    /** Draws the flying blade and its trail along the swallow route, homed on the owner's eyes while the
     *  owner is present. */
    private static void drawBlade(VFXHelper.Layers layers, Matrix4f m, Vec3 camera, BattlewillArtFxPacket p,
                                  float age, Entity owner, float partial) {
        // The flight is at least 4 ticks. Progress s runs one tick ahead of age: flight 10 at age
        // 4 gives s = 0.5.
        int flight = Math.max(4, p.i0());
        double s = Math.min(1.0, (age + 1.0) / flight);
        // Nothing is drawn before the start or once the route is done and more than one tick past
        // the flight.
        if (age < 0 || s >= 1.0 && age > flight + 1) {
            return;
        }
        // The route's home follows the owner live; `p.a()` is the fallback when the owner is gone.
        Vec3 home = owner != null ? owner.getEyePosition(partial).add(0, -0.3, 0) : p.a();
        Vec3 pos = ArtServerTicker.swallowPoint(
                p.a(), p.b(), p.c(), p.v0(), p.v1(), s, home);
        // Eight samples, oldest first, each 0.012 further back along the route and clamped at 0.
        // At s = 0.5 the oldest sits at 0.416.
        Vec3[] trail = new Vec3[8];
        for (int i = 0; i < trail.length; i++) {
            double ts = Math.max(0, s - (trail.length - 1 - i) * 0.012);
            trail[i] = ArtServerTicker.swallowPoint(
                    p.a(), p.b(), p.c(), p.v0(), p.v1(), ts, home);
        }
        // Over the last 3% of the route the blade fades linearly: s = 0.985 gives 0.5 and s = 1
        // gives 0.
        float fade = s >= 0.97 ? (float) ((1 - s) / 0.03) : 1f;
        VFXHelper.Firing.bwBladeTrail(layers, m, camera, trail,
            0.6f, fade);
        VFXHelper.Firing.bwSwallowBlade(layers, m, camera, pos,
                new Vec3(0, 1, 0).add(p.b().scale(0.25)), age * 0.9, 0.9, Math.max(0, fade));
    }

    /**
     * Watches the jump key for a fresh press while the player is airborne and sky walk is on, and then
     * sends the server a {@link SkyWalkJumpPacket}.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            jumpWasDown = false;
            return;
        }
        boolean down = mc.options.keyJump.isDown();
        // Fires only on the tick the key goes down. Holding the key never repeats the jump.
        if (down && !jumpWasDown
                && mc.screen == null // never while a screen is open
            && !player.onGround() && !player.getAbilities().flying
            && !player.isFallFlying() && !player.isInWater() && !player.isInLava()
            && !player.onClimbable() && !player.isPassenger()
            && SkyWalkSkill.isOn(player)) {
            // Post-increment, so each jump request carries a different nonce from the one before.
            NightmareNetwork.sendToServer(new SkyWalkJumpPacket(jumpNonce++));
        }
        // Updated every tick even when the checks fail, so a press started on the ground and held
        // into the air never fires.
        jumpWasDown = down;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Only the queue is cleared here. The jump edge state resets through the tick's no-player
        // branch.
        FX.clear();
    }
}
