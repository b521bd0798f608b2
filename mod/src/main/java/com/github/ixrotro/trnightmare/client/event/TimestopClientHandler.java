/*
 * Drives a client-side time-stop look. Pulses from sync packets are kept by pulse id, counted down
 * each client tick, and combined with the local player's stasis effect into one strength value.
 * When that strength is positive and no other post effect is running, the tick handler loads the
 * timestop post shader and feeds it uniforms. It unloads the shader only if the chain still in
 * place is the one it loaded. The two fog listeners recheck the same state and use the strength
 * cached by the last tick to tint and pull in the fog; register must be called to hook all three.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.blackhole.api.IPostChain;
import com.github.ixrotro.trnightmare.network.play2client.TimestopSyncPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.mojang.blaze3d.shaders.FogShape;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

public final class TimestopClientHandler {

    private static final ResourceLocation POST = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "shaders/post/timestop.json");

    /**
     * Keyed by pulse id, so a resent packet for the same pulse replaces the entry and refreshes
     * its tick count instead of adding a second one.
     */
    private static final Map<UUID, ActivePulse> ACTIVE_PULSES = new LinkedHashMap<>();

    /**
     * postActive and ownChain record whether the renderer's current post effect is the one loaded
     * here; every path that changes one also sets or clears the other.
     */
    private static boolean postActive;
    @Nullable
    private static PostChain ownChain;
    /**
     * Strength from the latest tick, read by the fog listeners between ticks; zeroed on shutdown.
     */
    private static float currentStrength;

    private record EffectState(boolean active, float strength) {
        private static final EffectState NONE = new EffectState(false, 0f);
    }

    private static final class ActivePulse {
        final UUID pulseId;
        final UUID casterId;
        final ResourceLocation dimensionId;
        final AABB box;
        int remainingTicks;

        private ActivePulse(UUID pulseId, UUID casterId, ResourceLocation dimensionId, AABB box, int remainingTicks) {
            this.pulseId = pulseId;
            this.casterId = casterId;
            this.dimensionId = dimensionId;
            this.box = box;
            this.remainingTicks = remainingTicks;
        }
    }

    private TimestopClientHandler() {
    }

    /**
     * The fog listeners go on the bus passed in, while the tick listener always goes on
     * NeoForge.EVENT_BUS.
     */
    public static void register(IEventBus neoForgeBus) {
        neoForgeBus.addListener(TimestopClientHandler::onComputeFogColor);
        neoForgeBus.addListener(TimestopClientHandler::onRenderFog);
        NeoForge.EVENT_BUS.addListener(TimestopClientHandler::onClientTick);
    }

    public static void syncPulse(TimestopSyncPacket packet) {
        ACTIVE_PULSES.put(packet.pulseId(), new ActivePulse(
                packet.pulseId(),
                packet.casterId(),
                packet.dimensionId(),
                packet.box(),
                packet.remainingTicks()));
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        // With no player or level, for example after leaving a world, all pulses are dropped and
        // the shader is removed.
        if (player == null || mc.level == null) {
            ACTIVE_PULSES.clear();
            shutdownEffect(mc);
            return;
        }

        Iterator<Map.Entry<UUID, ActivePulse>> it = ACTIVE_PULSES.entrySet().iterator();
        while (it.hasNext()) {
            ActivePulse pulse = it.next().getValue();
            // Decrementing before the check means a pulse synced with remainingTicks 1 is removed
            // on the next tick, as is one synced with 0 or less.
            pulse.remainingTicks--;
            if (pulse.remainingTicks <= 0) {
                it.remove();
            }
        }

        EffectState state = computeEffectState(player);
        boolean wantEffect = state.active();
        currentStrength = state.strength();

        if (wantEffect) {
            PostChain current = mc.gameRenderer.currentEffect();
            // Something else replaced or unloaded our chain, so ownership is forgotten without
            // shutting down the foreign effect.
            if (postActive && current != ownChain) {
                postActive = false;
                ownChain = null;
            }
            // Loads only when no post effect at all is active, so an existing effect is never
            // replaced; if loading yields nothing, current stays null and the load is retried next
            // tick.
            if (!postActive && current == null) {
                mc.gameRenderer.loadEffect(POST);
                current = mc.gameRenderer.currentEffect();
                if (current != null) {
                    postActive = true;
                    ownChain = current;
                }
            }
            if (postActive && current != null) {
                applyUniforms(mc, current, state);
            }
        } else if (postActive) {
            shutdownEffect(mc);
        }
    }

    public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        Minecraft mc = Minecraft.getInstance();
        if (!shouldShowEffect(mc.player)) return;

        float strength = currentStrength;
        // Each channel moves from its value toward a brightened, bluish target by strength; for
        // example, red 0.2 at strength 1 becomes 0.2 * 0.5 + 0.30 = 0.40.
        event.setRed(Mth.lerp(strength, event.getRed(), event.getRed() * 0.5f + 0.30f));
        event.setGreen(Mth.lerp(strength, event.getGreen(), event.getGreen() * 0.56f + 0.34f));
        event.setBlue(Mth.lerp(strength, event.getBlue(), event.getBlue() * 0.78f + 0.48f));
    }

    public static void onRenderFog(ViewportEvent.RenderFog event) {
        Minecraft mc = Minecraft.getInstance();
        if (!shouldShowEffect(mc.player)) return;
        // Only sky and terrain fog are changed.
        if (event.getMode() != FogRenderer.FogMode.FOG_SKY && event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) return;

        event.setNearPlaneDistance(0f);
        // Far distance shrinks from 72 at strength 0 to 34 at strength 1; strength 0.5 gives 53.
        // Cancelling the event makes the changed values take effect.
        event.setFarPlaneDistance(Mth.lerp(currentStrength, 72f, 34f));
        event.setFogShape(FogShape.SPHERE);
        event.setCanceled(true);
    }

    private static boolean shouldShowEffect(Player player) {
        return computeEffectState(player).active();
    }

    /**
     * The result is the highest of 0.58 from the stasis effect and the strength of each pulse in
     * the player's dimension that the player either cast or overlaps; the maximum is not summed.
     */
    private static EffectState computeEffectState(Player player) {
        if (player == null) return EffectState.NONE;

        float bestStrength = 0f;
        if (player.hasEffect(NightmareMobEffects.STASIS_FIXED_STATE)) {
            bestStrength = Math.max(bestStrength, 0.58f);
        }

        for (ActivePulse pulse : ACTIVE_PULSES.values()) {
            if (!player.level().dimension().location().equals(pulse.dimensionId)) continue;

            boolean caster = player.getUUID().equals(pulse.casterId);
            boolean inside = pulse.box.intersects(player.getBoundingBox());
            if (!inside && !caster) continue;

            float strength = computePulseStrength(player, pulse, caster, inside);
            if (strength > bestStrength) {
                bestStrength = strength;
            }
        }

        // NONE when nothing contributed; otherwise the maximum, clamped to 0..1.
        if (bestStrength <= 0f) return EffectState.NONE;
        return new EffectState(true, Mth.clamp(bestStrength, 0f, 1f));
    }

    private static void shutdownEffect(Minecraft mc) {
        // The renderer's effect is shut down only if it is still our chain; the flags are reset
        // either way.
        if (postActive && ownChain != null && mc.gameRenderer.currentEffect() == ownChain) {
            mc.gameRenderer.shutdownEffect();
        }
        postActive = false;
        ownChain = null;
        currentStrength = 0f;
    }

    /**
     * The caster gets a base of 0.92 even from outside the box. Being inside gives 0.45 at the box
     * edge, rising to 1.0 at its center, and the larger of the two is kept.
     */
    private static float computePulseStrength(Player player, ActivePulse pulse, boolean caster, boolean inside) {
        float strength = caster ? 0.92f : 0f;
        if (inside) {
            Vec3 center = pulse.box.getCenter();
            // Half extents are floored at 1 block so a thin box cannot blow up the normalized
            // distance.
            double halfX = Math.max(1.0, (pulse.box.maxX - pulse.box.minX) * 0.5);
            double halfY = Math.max(1.0, (pulse.box.maxY - pulse.box.minY) * 0.5);
            double halfZ = Math.max(1.0, (pulse.box.maxZ - pulse.box.minZ) * 0.5);
            double nx = Math.abs(player.getX() - center.x) / halfX;
            double ny = Math.abs(player.getY() - center.y) / halfY;
            double nz = Math.abs(player.getZ() - center.z) / halfZ;
            // Closeness uses the largest normalized axis offset; for example, in a box 10 wide
            // centered at x = 0, a player at x = 2.5 (centered on the other axes) gets nx = 0.5,
            // so closeness is 0.5 and strength is 0.45 + 0.275 = 0.725.
            float closeness = (float) (1.0 - Mth.clamp(Math.max(nx, Math.max(ny, nz)), 0.0, 1.0));
            strength = Math.max(strength, 0.45f + closeness * 0.55f);
        }

        // The last 8 ticks fade linearly; at remainingTicks 4 the strength is halved.
        if (pulse.remainingTicks < 8) {
            strength *= pulse.remainingTicks / 8f;
        }

        return strength;
    }

    private static void applyUniforms(Minecraft mc, PostChain postChain, EffectState state) {
        IPostChain access = IPostChain.fromPostChain(postChain);

        // Time is game ticks plus the partial tick, slowed by a factor of 0.4; it stays 0 without
        // a level.
        float time = 0f;
        if (mc.level != null) {
            time = (float) mc.level.getGameTime() + mc.getTimer().getGameTimeDeltaPartialTick(false);
        }
        time *= 0.4f;

        float strength = state.strength();
        // Every uniform is written to pass 0 of the chain.
        access.setUniformInPass(0, "Time", time);
        access.setUniformInPass(0, "Strength", strength);
        access.setUniformInPass(0, "Distortion", 0.0125f + strength * 0.024f);
        access.setUniformInPass(0, "Aberration", 0.0012f + strength * 0.0028f);
        access.setUniformInPass(0, "VignetteStrength", 0.28f + strength * 0.4f);
        access.setUniformInPass(0, "FreezeTint", 0.74f, 0.82f, 1.0f);
    }
}
