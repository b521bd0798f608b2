/*
 * Decides on each client tick whether the Unlimited Void sky should show, then draws it at the
 * AFTER_SKY stage and darkens the fog while it is on. The tick handler sets the shared active
 * flag. On activation it records a start time; on deactivation it releases the field cache. When
 * active and both shaders are loaded, rendering takes one of two paths. If shader compat reports
 * shaders on, it draws a layered sky through the VFX layers. Otherwise it updates the cached field
 * texture with the elapsed seconds and samples it on a camera-centred cube. The shaders only
 * arrive through the listener that registerModBus adds, so until then nothing is drawn.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.blackhole.compat.ShaderCompat;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.slf4j.Logger;

/**
 * Client-side rendering for the Unlimited Void.
 *
 * <p>The sky is drawn as a CUBE around the camera rather than the vanilla
 * sky dome, so the starfield surrounds the player entirely.
 *
 * <p>The field is rendered into a {@link SkyFieldCache} and sampled by the
 * sky cube shader. With shaders enabled, a separate layered sky is drawn
 * instead.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class UnlimitedVoidClient {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Half-extent of the sky cube. */
    private static final float SKY_SIZE = 64.0F;

    /**
     * Set by the registration callback; it stays null until shaders load, and rendering is skipped
     * while it is null.
     */
    private static ShaderInstance skyShader;

    /**
     * Renders the starfield into FIELD; the same null rule as skyShader applies.
     */
    private static ShaderInstance fieldShader;

    /** The cached starfield texture, sampled by the sky cube. */
    private static final SkyFieldCache FIELD = new SkyFieldCache(2048, 1024);

    /**
     * Written only by the tick handler and read by the render and fog handlers, so a change takes
     * effect on the next frame after a tick.
     */
    private static boolean active;

    /**
     * Wall-clock time at activation; for example, 2500 ms later the animation time is 2.5 seconds.
     */
    private static long startMillis;

    private UnlimitedVoidClient() {
    }

    /**
     * Must be given the mod event bus, because registerShaders carries no subscribe annotation and
     * is reached only through this listener.
     */
    public static void registerModBus(IEventBus modBus) {
        modBus.addListener(UnlimitedVoidClient::registerShaders);
    }

    private static void registerShaders(RegisterShadersEvent event) {
        // Both registrations share one try block, so an IOException on the sky shader also skips
        // the field shader and leaves both null.
        try {
            event.registerShader(new ShaderInstance(
                    event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "rendertype_unlimited_void_sky"),
                    DefaultVertexFormat.POSITION), shader -> skyShader = shader);
            event.registerShader(new ShaderInstance(
                    event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "rendertype_unlimited_void_field"),
                    DefaultVertexFormat.POSITION), shader -> fieldShader = shader);
        } catch (IOException exception) {
            LOGGER.error("Could not register Unlimited Void sky shader", exception);
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no player present this is false, which deactivates the effect and releases the
        // field.
        boolean want = mc.player != null && shouldShow(mc, mc.player);
        // Acting only on the edge restarts the clock at zero on each activation and releases the
        // cache once per deactivation, not on every tick.
        if (want && !active) {
            startMillis = System.currentTimeMillis();
        } else if (!want && active) {
            FIELD.release();
        }
        active = want;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The stage check limits drawing to the AFTER_SKY pass, so it happens once per frame over
        // the vanilla sky.
        if (!active || skyShader == null || fieldShader == null
                || event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        // With shaders enabled, draw the layered sky instead of the field cube.
        if (ShaderCompat.shadersEnabledCached()) {
            // The same seed and colours are passed every frame, so the layered sky receives
            // identical input from frame to frame.
            final long seed = 19L;
            drawShaderSky(event.getModelViewMatrix(),
                    0x5060C, // sky top
                    0x4, // below-horizon
                    0xBFD8FF, // star tint
                    420, seed);
            return;
        }
        // Elapsed seconds since activation, for example 1500 ms giving 1.5F; this drives both the
        // field update and the cube's VoidTime uniform.
        float seconds = (System.currentTimeMillis() - startMillis) / 1000.0F;
        // The returned texture id is bound as the cube shader's Field sampler.
        int fieldTexture = FIELD.update(fieldShader, seconds);
        drawSkyCube(skyShader, fieldTexture,
                event.getModelViewMatrix(), seconds);
    }

    /**
     * Draws the shaders-on sky through the VFX layers, sized just beyond the
     * render distance.
     */
    public static void drawShaderSky(Matrix4f viewMatrix, int topRgb, int bottomRgb, int starRgb, int stars,
            long seed) {
        // Loads the event's view matrix onto the model-view stack so the geometry is placed
        // relative to the camera; the pop at the end restores the caller's matrix.
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.set(viewMatrix);
        RenderSystem.applyModelViewMatrix();

        // At least 128 blocks, otherwise just past the render distance.
        double size = Math.max(128.0, Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0 + 48.0);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.shaderSky(layers, null, size, topRgb, bottomRgb, starRgb, stars, seed);
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        // An identity matrix is passed because the view transform is already on the model-view
        // stack.
        layers.emit(buffers, new Matrix4f());
        VFXHelper.Layers.endBatch(buffers);

        modelView.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    /**
     * Draws the cube through the sky shader: one quad per face, no index
     * buffer.
     */
    static void drawSkyCube(ShaderInstance shader, int fieldTexture,
            Matrix4f viewMatrix, float seconds) {
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.set(viewMatrix);
        RenderSystem.applyModelViewMatrix();

        // With depth writes and the depth test off, the 64-block cube never hides terrain drawn
        // afterwards. With blending off, the field fully replaces what lies behind it.
        RenderSystem.depthMask(false);
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.disableBlend();

        // safeGetUniform is used for VoidTime, so the call does not fail if the shader lacks that
        // uniform.
        shader.safeGetUniform("VoidTime").set(seconds);
        shader.setSampler("Field", fieldTexture);
        RenderSystem.setShader(() -> shader);

        // The POSITION format matches the format both shaders were registered with.
        BufferBuilder buffer = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
        float s = SKY_SIZE;
        // Inside-facing faces; winding is irrelevant with cull disabled.
        quad(buffer, -s, s, -s, s, s, -s, s, s, s, -s, s, s); // top
        quad(buffer, -s, -s, -s, -s, -s, s, s, -s, s, s, -s, -s); // bottom
        quad(buffer, s, -s, -s, s, -s, s, s, s, s, s, s, -s); // +X
        quad(buffer, -s, -s, -s, -s, s, -s, -s, s, s, -s, -s, s); // -X
        quad(buffer, -s, -s, s, -s, s, s, s, s, s, s, -s, s); // +Z
        quad(buffer, -s, -s, -s, s, -s, -s, s, s, -s, -s, s, -s); // -Z
        BufferUploader.drawWithShader(buffer.buildOrThrow());

        // Restores the cull and depth state changed above, then pops the model-view matrix.
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        modelView.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    @SubscribeEvent
    public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        if (!active) {
            return;
        }
        // While active, the fog is replaced by a near-black blue-tinted colour so distant fog
        // matches the void.
        event.setRed(0.01F);
        event.setGreen(0.012F);
        event.setBlue(0.03F);
    }

    /**
     * Appends four vertices in the given order; QUADS mode consumes them in groups of four, so a
     * quad must never get fewer.
     */
    private static void quad(BufferBuilder buffer,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float x2, float y2, float z2, float x3, float y3, float z3) {
        buffer.addVertex(x0, y0, z0);
        buffer.addVertex(x1, y1, z1);
        buffer.addVertex(x2, y2, z2);
        buffer.addVertex(x3, y3, z3);
    }

    private static boolean shouldShow(Minecraft mc, Player player) {
        // The effect alone is enough, in any dimension.
        if (player.hasEffect(NightmareMobEffects.UNLIMITED_VOID)) {
            return true;
        }
        if (mc.level == null || !NightmareDimensions.isInnerWorld(mc.level)) {
            return false;
        }
        // Inner-world dimension paths carry the owner's UUID after the inner_world_ prefix; text
        // that is not a UUID makes fromString throw, and the method returns false.
        String path = mc.level.dimension().location().getPath();
        UUID ownerId;
        try {
            ownerId = UUID.fromString(path.substring("inner_world_".length()));
        } catch (IllegalArgumentException e) {
            return false;
        }
        // The owner is looked up among the level's players. If that misses and the UUID is the
        // local player's, the local player is used as the owner.
        Player owner = mc.level.getPlayerByUUID(ownerId);
        if (owner == null && player.getUUID().equals(ownerId)) {
            owner = player;
        }
        // The sky shows only if the owner has the BOUNDLESS skill.
        return owner != null
                && SkillAPI.getSkillsFrom(owner).getSkill((ManasSkill) UniqueSkills.BOUNDLESS.get()).isPresent();
    }
}
