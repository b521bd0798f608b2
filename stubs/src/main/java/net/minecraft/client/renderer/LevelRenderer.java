// Stand-in for Minecraft's LevelRenderer: light lookups, and one frame of the level: the fog, the render stages NeoForge
// fires and the client level's entities through their renderers; nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

public class LevelRenderer {
    /**
     * Ignores the block's own light emission and emissive rendering, which the game folds in.
     */
    public static int getLightColor(Level level, BlockPos pos) {
        return LightTexture.pack(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos));
    }

    public void renderLevel(DeltaTracker delta, Camera camera, GameRenderer renderer, Matrix4f modelView, Matrix4f projection) {
        Minecraft mc = Minecraft.getInstance();
        float partial = delta.getGameTimeDeltaPartialTick(false);
        Vec3 cam = camera.getPosition();
        Frustum frustum = new Frustum();
        frustum.prepare(cam.x, cam.y, cam.z);
        PoseStack pose = new PoseStack();
        // Fixed fog colour and a 192 fog distance, where the game takes them from sky, biome,
        // weather and render distance.
        NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(renderer, camera, partial, 0.5f, 0.7f, 1f));
        NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(renderer, camera, partial, FogRenderer.FogMode.FOG_TERRAIN, camera.getFluidInCamera(), 192f, 0f, FogShape.SPHERE));
        int tick = (int) mc.level.getGameTime();
        for (Stage stage : new Stage[]{Stage.AFTER_SKY, Stage.AFTER_SOLID_BLOCKS, Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS, Stage.AFTER_CUTOUT_BLOCKS})
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, this, pose, modelView, projection, tick, delta, camera, frustum));
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        dispatcher.camera = camera;
        for (Entity entity : mc.level.entitiesForRendering()) {
            // No exception for a sleeping camera entity, which the game still draws in first
            // person.
            if (entity == camera.getEntity() && !camera.isDetached() || !dispatcher.shouldRender(entity, frustum, cam.x, cam.y, cam.z)) continue;
            dispatcher.render(entity, Mth.lerp(partial, entity.xOld, entity.getX()) - cam.x, Mth.lerp(partial, entity.yOld, entity.getY()) - cam.y,
                    Mth.lerp(partial, entity.zOld, entity.getZ()) - cam.z, Mth.lerp(partial, entity.yRotO, entity.getYRot()), partial, pose,
                    mc.renderBuffers().bufferSource(), dispatcher.getPackedLightCoords(entity, partial));
        }
        for (Stage stage : new Stage[]{Stage.AFTER_ENTITIES, Stage.AFTER_BLOCK_ENTITIES, Stage.AFTER_TRANSLUCENT_BLOCKS, Stage.AFTER_TRIPWIRE_BLOCKS,
                Stage.AFTER_PARTICLES, Stage.AFTER_WEATHER, Stage.AFTER_LEVEL})
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, this, pose, modelView, projection, tick, delta, camera, frustum));
    }
}
