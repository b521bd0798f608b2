package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.netherboss.MoltenPlatformEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Renders a {@link MoltenPlatformEntity}.
 *
 * <p>Geometry delegates entirely to {@code VFXHelper.Firing.moltenPlatform}; the warning glow
 * follows the entity's warn age. No model pipeline and no generated texture.
 */
public class MoltenPlatformRenderer extends EntityRenderer<MoltenPlatformEntity> {

    public MoltenPlatformRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The platform casts no shadow.
        this.shadowRadius = 0.0f;
    }

    @Override
    public boolean shouldRender(MoltenPlatformEntity entity, Frustum camera, double camX, double camY, double camZ) {
        // The entity's own distance check runs first; the frustum test then allows a 1-block
        // margin.
        return entity.shouldRender(camX, camY, camZ)
                && camera.isVisible(entity.getBoundingBox().inflate(1.0));
    }

    @Override
    public ResourceLocation getTextureLocation(MoltenPlatformEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(MoltenPlatformEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        float t = entity.tickCount + partialTick;

        // Camera position relative to the platform.
        Vec3 camPos = this.entityRenderDispatcher.camera.getPosition();
        Vec3 origin = camPos.subtract(entity.getPosition(partialTick));

        // Warning glow ramps up over the first 10 ticks of a 60-tick window; outside it, none.
        float w = entity.warnAge(partialTick);
        // Negative or 60-and-up warn ages mean no warning. Examples: w=5 gives 0.5; w=10 through
        // 59 gives 1; w=60 gives 0.
        float warn = (w >= 0f && w < 60f) ? Mth.clamp(w / 10f, 0f, 1f) : 0f;

        // Brightness from the brighter packed-light channel, floored at 0.55 so it never reads dark.
        float glow = Math.max(LightTexture.block(packedLight), LightTexture.sky(packedLight));
        // Light channels run 0..15, so a glow of 0 gives 0.55, 7.5 gives 0.775 and 15 gives 1.0.
        float bright = 0.55f + 0.45f * glow / 15f;

        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.moltenPlatform(layers, null, origin, Vec3.ZERO,
                entity.width(), entity.height(), entity.skin(),
                warn, t, bright, entity.getId());

        // super.render is not called here, so the vanilla extras such as the name tag are never
        // drawn for a platform.
        layers.emit(buffer, poseStack.last().pose());
    }
}
