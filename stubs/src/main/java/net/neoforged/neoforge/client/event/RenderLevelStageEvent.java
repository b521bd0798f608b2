// Stand-in for NeoForge's RenderLevelStageEvent: a client event with the fields its handlers read; plain state.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;
import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final net.minecraft.client.renderer.LevelRenderer levelRenderer;
    private final PoseStack poseStack;
    private final Matrix4f modelViewMatrix;
    private final Matrix4f projectionMatrix;
    private final int renderTick;
    private final DeltaTracker partialTick;
    private final Camera camera;
    private final net.minecraft.client.renderer.culling.Frustum frustum;
    public RenderLevelStageEvent(Stage stage, net.minecraft.client.renderer.LevelRenderer levelRenderer, PoseStack poseStack, Matrix4f modelViewMatrix, Matrix4f projectionMatrix, int renderTick, DeltaTracker partialTick, Camera camera, net.minecraft.client.renderer.culling.Frustum frustum) { this.stage = stage; this.levelRenderer = levelRenderer; this.poseStack = poseStack; this.modelViewMatrix = modelViewMatrix; this.projectionMatrix = projectionMatrix; this.renderTick = renderTick; this.partialTick = partialTick; this.camera = camera; this.frustum = frustum; }
    /**
     * levelRenderer and renderTick are stored but have no getters here, unlike NeoForge, which
     * offers getLevelRenderer and getRenderTick.
     */
    public Stage getStage() { return stage; }
    public PoseStack getPoseStack() { return poseStack; }
    public Matrix4f getModelViewMatrix() { return modelViewMatrix; }
    public Matrix4f getProjectionMatrix() { return projectionMatrix; }
    public DeltaTracker getPartialTick() { return partialTick; }
    public Camera getCamera() { return camera; }
    public net.minecraft.client.renderer.culling.Frustum getFrustum() { return frustum; }
    public static final class Stage {
    public static final Stage AFTER_SKY = new Stage("after_sky");
    public static final Stage AFTER_SOLID_BLOCKS = new Stage("after_solid_blocks");
    public static final Stage AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS = new Stage("after_cutout_mipped_blocks");
    public static final Stage AFTER_CUTOUT_BLOCKS = new Stage("after_cutout_blocks");
    public static final Stage AFTER_ENTITIES = new Stage("after_entities");
    public static final Stage AFTER_BLOCK_ENTITIES = new Stage("after_block_entities");
    public static final Stage AFTER_TRANSLUCENT_BLOCKS = new Stage("after_translucent_blocks");
    public static final Stage AFTER_TRIPWIRE_BLOCKS = new Stage("after_tripwire_blocks");
    public static final Stage AFTER_PARTICLES = new Stage("after_particles");
    public static final Stage AFTER_WEATHER = new Stage("after_weather");
    public static final Stage AFTER_LEVEL = new Stage("after_level");
    private final String name;
    private Stage(String name) { this.name = name; }
    @Override public String toString() { return name; }
    }
}
