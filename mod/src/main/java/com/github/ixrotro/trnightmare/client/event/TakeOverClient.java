package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.magic.misc.takeover.TakeOverTier;
import com.github.ixrotro.trnightmare.client.vfx.TakeOverLookState;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.TakeOverFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client half of the take-over effects. Each effect is timestamped on arrival and
 * replayed until its kind's length runs out; a transform (kind 1) also starts a
 * short fade-in of the caster's transformed look.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class TakeOverClient {

    /** Ticks before the transformed look starts fading in, then the fade-in length. */
    private static final float FADE_DELAY = 4.0f;
    /**
     * Full fade spans ticks 4 to 10 after arrival: age 4 gives 0, age 7 gives 0.5, age 10 or more
     * gives 1.
     */
    private static final float FADE_TICKS = 6.0f;

    private static final List<Timed> EFFECTS = new ArrayList<>();
    /** Caster entity id → the game time its transform effect arrived. */
    private static final Map<Integer, Long> TRANSFORMED = new HashMap<>();

    private record Timed(TakeOverFxPacket packet, long born) {
    }

    private TakeOverClient() {
    }

    /** Queues a received effect; only kind 1 (the transform) starts a fade. */
    public static void handle(TakeOverFxPacket packet) {
        // Effects that arrive with no level loaded are dropped, not queued.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        // Overwrites any earlier timestamp, so a repeated transform restarts the fade from 0.
        if (packet.kind() == 1) {
            TRANSFORMED.put(packet.casterId(), now);
        }
        EFFECTS.add(new Timed(packet, now));
    }

    /**
     * How far {@code e}'s transformed look is faded in this frame, in [0, 1];
     * 1 when no recent transform is tracked for it.
     */
    public static float fade(Entity e, float pt) {
        Long born = TRANSFORMED.get(e.getId());
        if (born == null) {
            return 1f;
        }
        float age = e.level().getGameTime() - born + pt;
        // Entries are dropped only here, when the fade is asked for, once past 4 + 6 + 2 = 12
        // ticks; untracked entities read as fully faded in.
        if (age > FADE_DELAY + FADE_TICKS + 2f) {
            TRANSFORMED.remove(e.getId());    // long faded
            return 1f;
        }
        // Negative during the delay, so it clamps to 0 and the look stays hidden until tick 4.
        return Mth.clamp((age - FADE_DELAY) / FADE_TICKS, 0f, 1f);
    }

    /** Ticks an effect of the given kind is drawn for. */
    private static float life(int kind) {
        return switch (kind) {
            case 0 -> 26;
            case 1 -> 24;
            case 2 -> 14;
            case 3 -> 28;
            case 4 -> 18;
            case 5 -> 12;
            default -> 9;
        };
    }

    /**
     * Wall climbing for the local player while the take-over look carries trait
     * bit 0x20: pressing into a wall rises, sneaking holds position, and fall
     * distance is reset.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Only bit 0x20 of the traits matters here; other trait bits have no effect on climbing.
        if (player == null || (TakeOverLookState.traits(player) & 0x20) == 0) {
            return;
        }
        // Climbing needs a wall contact this tick, and flying players keep their normal movement.
        if (!player.horizontalCollision || player.getAbilities().flying) {
            return;     // no wall to climb
        }
        Vec3 m = player.getDeltaMovement();
        // Sneaking only cancels a fall and keeps any upward speed; otherwise the player rises at
        // least 0.2 per tick.
        double up = player.isShiftKeyDown() ? Math.max(0.0, m.y) : Math.max(0.2, m.y);
        player.setDeltaMovement(m.x, up, m.z);
        // Cleared every climbing tick so stepping off after a climb does not count the climb as a
        // fall.
        player.fallDistance = 0f;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Without a level, retained effects and fade times are discarded, since their timestamps
        // belong to that level's clock.
        if (level == null) {
            EFFECTS.clear();
            TRANSFORMED.clear();
            return;
        }
        long now = level.getGameTime();
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 view = event.getCamera().getPosition();

        VFXHelper.Layers layers = new VFXHelper.Layers();
        boolean drew = false;
        // Drops effects stamped in the future, as after the game clock goes back, and those past
        // their life plus one tick; a kind 1 effect is last drawn at age 24.
        EFFECTS.removeIf(e -> now < e.born() || now - e.born() > life(e.packet().kind()) + 1);
        for (Timed timed : EFFECTS) {
            TakeOverFxPacket p = timed.packet();
            // Adding the partial tick keeps the animation smooth between game ticks.
            float t = (now - timed.born()) + pt;
            Entity caster = level.getEntity(p.casterId());
            int rgb = TakeOverTier.of(p.tier()).color();
            // An unloaded caster falls back to the packet's start point and a 1.8 block height.
            Vec3 feet = caster != null ? caster.getPosition(pt) : p.start();
            float h = caster != null ? caster.getBbHeight() : 1.8f;
            switch (p.kind()) {
                case 0 -> {
                    Vec3 end = caster != null ? feet.add(0, h * 0.55, 0) : p.end();
                    VFXHelper.Firing.takeOverWisp(layers, null, view, p.start(), end, t,
                            p.value(), rgb, p.primary(), p.accent(), p.seed());
                }
                case 1 ->
                        VFXHelper.Firing.takeOverBurst(layers, null, view, feet, h, t,
                                rgb, p.primary(), p.accent(),
                                p.tier() == TakeOverTier.SATAN.ordinal(), p.seed());
                case 2 ->
                        VFXHelper.Firing.takeOverRevert(layers, null, view, feet, h, t, rgb, p.primary());
                case 3 ->
                        VFXHelper.Firing.takeOverEvilExplosion(layers, null, view, feet, p.value(),
                                t, p.primary(), p.accent(), p.seed());
                case 4 ->
                        VFXHelper.Firing.takeOverBlast(layers, null, view, feet, p.value(), t, p.seed());
                case 5 ->
                        VFXHelper.Firing.takeOverBlink(layers, null, view, p.start(), p.end(), t, p.accent());
                default ->
                        VFXHelper.Firing.takeOverBreath(layers, null, view, p.start(), p.end(), t,
                                0xFF8A2A);
            }
            drew = true;
        }
        // Satan-tier looks carry an aura; the local player's is skipped in first person.
        for (Player op : level.players()) {
            if (!TakeOverLookState.active(op) || op.isInvisible()) {
                continue;
            }
            // The local player's aura would surround the camera in first person, so it is skipped
            // there.
            if (op == mc.player && mc.options.getCameraType().isFirstPerson()) {
                continue;
            }
            TakeOverLookState.View viewOp = TakeOverLookState.view(op);
            if (viewOp == null || !viewOp.satan()) {
                continue;
            }
            Vec3 feet = op.getPosition(pt);
            VFXHelper.Firing.takeOverAura(layers, null, view, feet, op.getBbHeight(),
                    op.tickCount + pt, viewOp.primary(), viewOp.accent(), fade(op, pt), op.getId());
            drew = true;
        }
        // With nothing queued, the buffers are neither filled nor flushed.
        if (!drew) {
            return;     // nothing to draw
        }

        MultiBufferSource.BufferSource bufs = mc.renderBuffers().bufferSource();
        // Geometry is built in world space and shifted by the camera position, making it
        // camera-relative.
        layers.emit(bufs, new Matrix4f().translate((float) -view.x, (float) -view.y, (float) -view.z));
        VFXHelper.Layers.endBatch(bufs);
    }

    /** Drop retained effects and fade state at logout. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        EFFECTS.clear();
        TRANSFORMED.clear();
    }
}
