/*
 * Runs the client half of a soul death effect. start turns a network payload into one
 * SoulAnimation per entity id, adds that id to the shared CLIENT_SOUL_DEATHS set and plays a
 * positioned sound. Render hooks read each animation's body alpha to cancel the entity's render
 * and the local player's hand, and after particles each animation is drawn through
 * SoulHeartRenderer. Every client tick drops finished animations and their set entries, and
 * logging out clears both, keeping the map and the set in step.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.SoulDeathAnimation;
import com.github.ixrotro.trnightmare.network.play2client.SoulDeathVfxPayload;
import com.github.ixrotro.trnightmare.registry.NightmareSounds;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.manasmods.tensura.client.entity.projectile.magic.MagicSlashRenderer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

import org.joml.Matrix4fStack;

/**
 * Client side of the soul death vfx. Receiving the payload starts an animation for the entity,
 * marks it in {@link SoulDeathAnimation#CLIENT_SOUL_DEATHS} and plays the break or refused sound;
 * while the animation runs the body and first-person hand are hidden as its body alpha dictates.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class SoulDeathVfxClient {

    /** Keyed by entity id — one animation per body. */
    private static final Map<Integer, SoulAnimation> ANIMATIONS = new HashMap<>();

    private SoulDeathVfxClient() {}

    public static void start(SoulDeathVfxPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Without a loaded level the payload is dropped: no animation, no set entry, no sound.
        if (mc.level == null) return;

        Vec3 pos = new Vec3(payload.x(), payload.y(), payload.z());
        // put replaces any running animation for the same id, and the new SoulAnimation reads the
        // clock at construction, so its timing restarts.
        ANIMATIONS.put(payload.entityId(), new SoulAnimation(payload.entityId(), pos, payload.color(), payload.refused()));
        SoulDeathAnimation.CLIENT_SOUL_DEATHS.add(payload.entityId());

        SoundEvent sound = payload.refused() ? NightmareSounds.SOUL_REFUSED.get() : NightmareSounds.SOUL_BREAK.get();
        // The sound is placed at the payload's heart position, not at the entity's current
        // position.
        mc.getSoundManager().play(new SimpleSoundInstance(
                sound, SoundSource.PLAYERS, 1.0f, 1.0f,
                SoundInstance.createUnseededRandom(), pos.x, pos.y, pos.z));
    }

    /** Fade factor for a living entity's body; 1.0 when it has no animation. */
    public static float bodyAlpha(LivingEntity entity) {
        SoulAnimation animation = ANIMATIONS.get(entity.getId());
        return animation == null ? 1.0f : animation.bodyAlpha(entity);
    }

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        // Only zero alpha cancels the body; a refused death at t=7.5s gives 0.5 and the body
        // renders.
        if (bodyAlpha(event.getEntity()) <= 0.0f) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // The hand hides for any alpha below 1, so during a refused death's last-second fade the
        // hand stays hidden while the body already shows.
        if (mc.player != null && bodyAlpha(mc.player) < 1.0f) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage; drawing only at AFTER_PARTICLES keeps the sprites from
        // being drawn several times a frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ANIMATIONS.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        // The sprites draw with a fresh pose stack, so the modelview is set to the event's matrix.
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.set(event.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();

        // The stack starts at identity, so placement comes from the modelview set above plus
        // whatever the heart renderer pushes.
        PoseStack poseStack = new PoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        for (SoulAnimation animation : ANIMATIONS.values()) {
            SoulHeartRenderer.render(animation, poseStack, buffers, event.getCamera(), mc.font);
        }
        // The batch is flushed while the event's matrix is still applied; flushing after the pop
        // would draw with the restored matrix.
        buffers.endBatch();

        // Restoring and reapplying the previous matrix leaves later stages unaffected.
        modelView.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (ANIMATIONS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        Iterator<SoulAnimation> it = ANIMATIONS.values().iterator();
        while (it.hasNext()) {
            SoulAnimation animation = it.next();
            if (!animation.finished()) continue;

            Entity entity = mc.level == null ? null : mc.level.getEntity(animation.entityId);
            // Refused animations end once their 8s are up; a normal one outlives 2.6s while its
            // entity is dead or dying, and ends at once if the entity is no longer in the level.
            boolean bodyStillDead = !animation.refused && entity instanceof LivingEntity living && living.isDeadOrDying();
            if (bodyStillDead) continue; // keep the animation while the body is still dead

            // Removing from the set with the map entry keeps both collections matching.
            SoulDeathAnimation.CLIENT_SOUL_DEATHS.remove(animation.entityId);
            it.remove();
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ANIMATIONS.clear();
        SoulDeathAnimation.CLIENT_SOUL_DEATHS.clear();
    }

    /**
     * Renderer registration is a mod-bus event, so it needs its own subscriber separate from the
     * game-bus handlers above.
     */
    @EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The slash entity is drawn with MagicSlashRenderer, constructed through the method
        // reference as the factory.
        event.registerEntityRenderer((EntityType) NightmareEntityTypes.DETERMINATION_SLASH.get(), MagicSlashRenderer::new);
    }
    }
}
