/*
 * Client side of the sandstorm weather. handle stores the server's on flag, seed and view
 * distance. Each client tick sets a target from the player's biome and sky access, steps intensity
 * toward it and plays wind sounds. The fog, fog-colour and level-render handlers all read
 * strength, which interpolates between the previous and current tick values. Every piece of this
 * state is static and shared by the handlers.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.feature.weather.Sandstorm;
import com.github.ixrotro.trnightmare.network.play2client.SandstormPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

/**
 * Client half of the sandstorm weather: close fog, dust-tinted sky, wind
 * audio and a particle veil while the player is in an affected biome.
 * Places without sky access get a weaker storm.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class SandstormClient {
    /**
     * At 0.025 per tick, going from calm to a full storm or back takes 40 ticks.
     */
    private static final float FADE_PER_TICK = 0.025F;
    private static final float SHELTERED = 0.3F; // strength where the sky is blocked

    private static boolean active;
    private static long seed;
    /**
     * Used until the first packet arrives.
     */
    private static float viewDistance = 22F;
    /** Blend toward the target: 1 = full blotted-out storm, 0 = calm. */
    private static float intensity;
    private static float previous;
    private static int color = 0xD9B77A;

    private SandstormClient() {}

    public static void handle(final SandstormPacket packet) {
        active = packet.active();
        seed = packet.seed();
        // The view distance never goes below 4 blocks.
        viewDistance = Math.max(4.0F, packet.viewDistance());
    }

    private static float strength(final float partial) {
        // previous is saved at the start of each tick, so frames blend smoothly between the last
        // two tick values.
        return Mth.lerp(partial, previous, intensity);
    }

    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        final LocalPlayer player = mc.player;
        previous = intensity;
        // With no level or player, everything resets so the storm does not carry into the next
        // world.
        if (level == null || player == null) {
            active = false;
            intensity = 0.0F;
            previous = 0.0F;
            return;
        }

        float target = 0.0F;
        if (active) {
            // The biome and sky access are sampled half a block above the eyes.
            final BlockPos pos = BlockPos.containing(
                player.getX(), player.getEyeY() + 0.5, player.getZ());
            final Holder<Biome> biome = level.getBiome(pos);
            if (biome.is(Sandstorm.BIOMES)) {
                target = level.canSeeSky(pos) ? 1.0F : SHELTERED;
                // The colour only changes inside an affected biome, so a storm fading out after
                // the player leaves keeps its last tint.
                color = biome.is(Sandstorm.RED_SAND) ? 0xC2703F : 0xD9B77A;
            }
        }
        // Rolling in and out of the storm takes a couple of seconds either way.
        intensity = intensity < target
            ? Math.min(target, intensity + FADE_PER_TICK)
            : Math.max(target, intensity - FADE_PER_TICK);

        // Wind and grit audio, scaled by how much of the storm reaches you.
        if (intensity > 0.2F && player.tickCount % 30 == 0) {
            level.playLocalSound(
                player.getX(), player.getY(), player.getZ(),
                SoundEvents.WEATHER_RAIN, SoundSource.WEATHER,
                0.3F * intensity, 0.5F, false);
        }
        // An extra gust plays about once per 160 ticks in a strong storm.
        if (intensity > 0.5F && level.random.nextInt(160) == 0) {
            level.playLocalSound(
                player.getX(), player.getEyeY(), player.getZ(),
                SoundEvents.ELYTRA_FLYING, SoundSource.WEATHER,
                0.15F * intensity, 0.6F, false);
        }
    }

    /**
     * Pulls the fog in toward the storm's view distance. Skipped while the
     * camera is in a fluid, whose own fog takes over.
     */
    @SubscribeEvent
    public static void onFog(final ViewportEvent.RenderFog event) {
        final float k = strength((float) event.getPartialTick());
        if (k <= 0.01F
            || event.getCamera().getFluidInCamera() != FogType.NONE) {
            return;
        }
        final float far = event.getFarPlaneDistance();
        final float near = event.getNearPlaneDistance();
        // At k = 1 the far plane becomes the smaller of the current distance and the storm's view
        // distance.
        event.setFarPlaneDistance(Mth.lerp(k, far, Math.min(far, viewDistance)));
        event.setNearPlaneDistance(Mth.lerp(
            k, near, Math.min(near, -viewDistance * 0.15F)));
        // NeoForge only applies the new plane distances when this event is cancelled.
        event.setCanceled(true);
    }

    /** Tints the fog toward the sand colour. */
    @SubscribeEvent
    public static void onFogColor(final ViewportEvent.ComputeFogColor event) {
        final float k = strength((float) event.getPartialTick());
        if (k <= 0.01F
            || event.getCamera().getFluidInCamera() != FogType.NONE) {
            return;
        }
        // At full strength the fog moves 85% of the way toward the sand colour.
        final float mix = k * 0.85F;
        event.setRed(Mth.lerp(mix, event.getRed(), (color >> 16 & 0xFF) / 255F));
        event.setGreen(Mth.lerp(mix, event.getGreen(), (color >> 8 & 0xFF) / 255F));
        event.setBlue(Mth.lerp(mix, event.getBlue(), (color & 0xFF) / 255F));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(final RenderLevelStageEvent event) {
        // The veil is drawn only once per frame, in the stage after particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        final float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        final float k = strength(partial);
        final ClientLevel level = Minecraft.getInstance().level;
        if (k <= 0.01F || level == null
            || event.getCamera().getFluidInCamera() != FogType.NONE) {
            return;
        }

        final Vec3 cam = event.getCamera().getPosition();
        // Translating by minus the camera position turns world-space vertices into camera-relative
        // ones.
        final Matrix4f world = new Matrix4f().translate(
            (float) -cam.x, (float) -cam.y, (float) -cam.z);
        final VFXHelper.Layers layers = new VFXHelper.Layers();
        // Game time plus partial tick keeps the veil's motion smooth between ticks.
        VFXHelper.Weather.sandstorm(layers, null, cam,
            level.getGameTime() + partial, k, color, seed);

        final MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, world);
        // Flushes the level buffers so the veil is actually drawn this frame.
        VFXHelper.Layers.endBatch(buffers);
    }
}
