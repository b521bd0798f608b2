package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * Client-side feedback for the Invisible Barrier: a cloud of twinkling star sparkles
 * drawn around any entity carrying the effect.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class InvisibleBarrierClient {

    static final int LILAC = 0xC8A2FF;
    static final int LAVENDER = 0xB497FF;
    static final int PALE_LAVENDER = 0xE6D9FF;
    // Colours cycled across the sparkles.
    static final int[] STAR_PALETTE = {
            LILAC, LAVENDER, PALE_LAVENDER,
            LILAC, 0xFFC6F2, LAVENDER
    };
    /**
     * The palette is indexed with star % 6, so the colour sequence repeats every six stars.
     */
    private static final int SPARKLES = 30;    // number of star sparkles

    private InvisibleBarrierClient() {
    }

    /**
     * Draws the star cloud around an entity under the Invisible Barrier effect, in entity-relative
     * space after the entity itself has been rendered.
     */
    @SubscribeEvent
    public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity living = event.getEntity();
        // The effect holder must be bound before getEffect can look it up.
        if (!NightmareMobEffects.INVISIBLE_BARRIER.isBound()) {
            return;
        }
        MobEffectInstance barrier = living.getEffect(NightmareMobEffects.INVISIBLE_BARRIER);
        if (barrier == null) {
            return;
        }

        float partialTick = event.getPartialTick();
        float time = living.tickCount + partialTick;
        // An amplified barrier flares (bigger, brighter stars) until its last six ticks; the base
        // barrier has no flare and fades out over its last three ticks instead. An infinite
        // barrier has no last ticks.
        float left = barrier.isInfiniteDuration() ? Float.MAX_VALUE
                : barrier.getDuration() - partialTick;
        float eightfoldFlash = barrier.getAmplifier() > 0
                ? Mth.clamp(left / 6.0F, 0.0F, 1.0F)
                : 0.0F;
        float presence = barrier.getAmplifier() > 0
                ? 1.0F
                : Mth.clamp(left / 3.0F, 0.0F, 1.0F);

        // The stars sit on an ellipsoid slightly larger than the hitbox: radius in XZ, semi-axis in Y.
        float radiusX = living.getBbWidth() * 0.5F + 0.45F;
        float radiusY = living.getBbHeight() * 0.5F + 0.35F;
        Vec3 feet = living.getPosition(partialTick);
        // Positions are relative to the entity's feet, which matches the pose stack given by the
        // render event.
        Vec3 centre = new Vec3(0.0D, living.getBbHeight() * 0.5F, 0.0D);
        // Camera position relative to the entity's feet.
        Vec3 glowCamera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().subtract(feet);

        var layers = new VFXHelper.Layers();
        // Seeded per entity, so every star keeps its place, drift speed and rhythm from frame to frame.
        RandomSource cloudRandom = RandomSource.create((long) living.getId() * 7919L);
        // Each star takes five random draws in a fixed order. Adding, removing or reordering a
        // draw reshuffles every star.
        for (int star = 0; star < SPARKLES; star++) {
            // Each star drifts at 0.004 to 0.01 radians per tick.
            double longitude = cloudRandom.nextDouble() * (Math.PI * 2.0D) + time * (0.004D + cloudRandom.nextDouble() * 0.006D);
            // Latitude is capped at ±0.92, which keeps stars off the poles.
            double latitude = (cloudRandom.nextDouble() * 2.0D - 1.0D) * 0.92D;
            // Radius of the ring at that latitude on the unit sphere. Example: latitude 0.6 gives
            // 0.8.
            double ring = Math.sqrt(Math.max(0.0D, 1.0D - latitude * latitude));
            Vec3 position = centre.add(Math.cos(longitude) * ring * radiusX,
                    latitude * radiusY,
                    Math.sin(longitude) * ring * radiusX);
            // Each star's own twinkle rate, plus its own phase offset.
            float twinkle = 0.5F + 0.5F * Mth.sin(time * (0.18F + cloudRandom.nextFloat() * 0.25F) + star * 2.3F);
            // Squaring stays within 0 to 1 and sharpens the bright peaks.
            twinkle *= twinkle;
            int color = STAR_PALETTE[star % STAR_PALETTE.length];
            float size = (0.10F + 0.08F * cloudRandom.nextFloat()) * (1.0F + 0.6F * eightfoldFlash);
            // Brightness has a floor of 0.25 before the fade-out and is raised by the flare.
            float alpha = Mth.clamp(0.25F + 0.75F * twinkle + 0.6F * eightfoldFlash, 0.0F, 1.0F) * presence;
            VFXHelper.Billboards.star(layers.glow, null, position, glowCamera, size, size * 0.4F, 0.02F, color, alpha, time * 0.03D + star);
        }

        // Emitted with the entity-relative pose, so the stars follow the rendered entity.
        layers.emit(event.getMultiBufferSource(), event.getPoseStack().last().pose());
    }
}
