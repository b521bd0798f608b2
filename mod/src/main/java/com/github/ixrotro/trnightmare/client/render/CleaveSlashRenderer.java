package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.beam.CleaveSlashEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Renderer for the Flying Slash ({@link CleaveSlashEntity}): a curved energy
 * slash drawn in gold with a bright rim through {@link VFXHelper.Firing#flyingSlash},
 * recomputed from the projectile's state every frame.
 */
public class CleaveSlashRenderer extends EntityRenderer<CleaveSlashEntity> {

    private static final int GOLD_BLADE = 0xFFC83A; // the blade
    private static final int GOLD_EDGE = 0xFFF6D0;  // the bright rim

    /** The arc every slash is drawn at. */
    private static final float ARC_DEGREES = 120f;
    /**
     * Half of 120 degrees is 60, so this is sin 60°, about 0.866.
     */
    private static final float ARC_HALF_SIN = (float) Math.sin(Math.toRadians(ARC_DEGREES / 2));

    public CleaveSlashRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public boolean shouldRender(CleaveSlashEntity entity, Frustum frustum,
                                 double camX, double camY, double camZ) {
        return true; // the slash travels; never cull it
    }

    @Override
    public ResourceLocation getTextureLocation(CleaveSlashEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(CleaveSlashEntity entity, float yaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // Continuous time in ticks, used both to animate the slash and to place its origin.
        float t = entity.tickCount + partialTick;
        Vec3 camera = entityRenderDispatcher.camera.getPosition().subtract(entity.getPosition(partialTick));

        VFXHelper.Layers L = new VFXHelper.Layers();
        Vec3 facing = entity.getFacing();
        float travel = entity.getSpeed();
        // Arc radius sized so the chord matches the slash's width.
        float radius = entity.getWidth() / (2f * ARC_HALF_SIN);
        // The emitter origin is placed back along the flown distance, so the
        // effect's own travel lines up with the entity's position.
        Vec3 origin = facing.scale(-t * travel);
        // The chord of an arc is 2r·sin(arc/2), so a width of 2 gives a radius of about 1.155. The
        // origin sits t·speed back along facing, so t = 10 at speed 0.5 puts it 5 blocks behind.
        VFXHelper.Firing.flyingSlash(L, null, camera, origin, facing, t, travel, entity.getLife(),
                5f, radius, ARC_DEGREES, 0f, radius * 0.35f, GOLD_BLADE, GOLD_EDGE);
        L.emit(buffers, poseStack.last().pose());

        super.render(entity, yaw, partialTick, poseStack, buffers, packedLight);
    }
}
