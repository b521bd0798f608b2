package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

import org.joml.Matrix4f;

/**
 * Client-side body aura for {@link NightmareMobEffects#STARDUST_PRODUCTION}:
 * while the effect is active the mob is wrapped in a power aura that charges up
 * over {@link #RAMP_TICKS}, fades out as the effect expires, and is dimmed and
 * drawn without its halo in the passive state (amplifier above 0).
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class StardustProductionClient {

    private StardustProductionClient() {}

    /** ticks to reach full charge */
    private static final float RAMP_TICKS = 20.0f;

    /** tick at which each entity's aura started charging */
    private static final Map<Integer, Float> STARTED = new HashMap<>();

    @SubscribeEvent
    public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity entity = event.getEntity();
        // Returns before looking up the effect, so nothing is read while the effect holder is
        // unbound.
        if (!NightmareMobEffects.STARDUST_PRODUCTION.isBound()) return;
        MobEffectInstance production = entity.getEffect(NightmareMobEffects.STARDUST_PRODUCTION);

        float partial = event.getPartialTick();
        // Uses the entity's tickCount rather than the level's game time, so start and t share the
        // same clock.
        float t = entity.tickCount + partial;
        if (production == null) {
            STARTED.remove(entity.getId());
            return;
        }
        float start = STARTED.computeIfAbsent(entity.getId(), id -> t);
        if (start > t) { // tick count went backwards: restart the charge
            STARTED.put(entity.getId(), t);
            start = t;
        }

        // Amplifier 0 is the active state; any amplifier above 0 is passive.
        boolean passive = production.getAmplifier() > 0;
        // Eased charge-up, a quick fade as the remaining duration runs out,
        // dimmed in the passive state.
        float ramp = VFXHelper.MathHelper.easeOutCubic(Mth.clamp((t - start) / RAMP_TICKS, 0f, 1f));
        // Fades over the last 4 ticks of remaining duration. With 2 ticks left and partial 0, fade
        // is 0.5.
        float fade = production.isInfiniteDuration() ? 1f
                : Mth.clamp((production.getDuration() - partial) / 4.0f, 0f, 1f);
        float intensity = ramp * fade * (passive ? 0.4f : 1.0f);
        // Skips drawing when the aura would be all but invisible.
        if (intensity <= 0.01f) return;

        // The camera is expressed relative to the entity, because the pose stack is already at the
        // entity's origin.
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                .subtract(entity.getPosition(partial));
        VFXHelper.Layers layers = new VFXHelper.Layers();
        int energy = 0x1E78FF, deep = 0xE81CFF, bright = 0xFFC6F2, halo = 0x38E0FF;
        float bodyRadius = entity.getBbWidth() * 0.5f + 0.25f;
        Matrix4f pose = event.getPoseStack().last().pose();
        // The passive state draws without a halo: both the halo flag and the halo colour are
        // turned off.
        VFXHelper.Firing.powerAura(layers, pose, cam, t, entity.getBbHeight(), bodyRadius,
                intensity, !passive, energy, deep, bright, passive ? 0 : halo, InvisibleBarrierClient.STAR_PALETTE,
                entity.getId());
        layers.emit(event.getMultiBufferSource(), pose);
    }
}
