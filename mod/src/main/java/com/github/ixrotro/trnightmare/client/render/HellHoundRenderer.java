package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.hellhound.HellHoundEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * The Hell Hound. The body art is the shared VFXHelper.Firing.evilHound creature; this renderer
 * feeds the entity's animation clock into its pose and draws the optional summon ring.
 * No geometry and no model of its own.
 */
public class HellHoundRenderer extends EntityRenderer<HellHoundEntity> {

    public HellHoundRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /** never culled. */
    @Override
    public boolean shouldRender(HellHoundEntity entity, net.minecraft.client.renderer.culling.Frustum frustum,
                                double camX, double camY, double camZ) {
        // Drawn regardless of frustum and distance, because neither check is made.
        return true;
    }

    @Override
    public ResourceLocation getTextureLocation(HellHoundEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;   /* immediate-mode renderer: nothing binds */
    }

    @Override
    public void render(HellHoundEntity entity, float yaw, float partial, PoseStack pose,
                       MultiBufferSource bufferSource, int packedLight) {
        float age = entity.age(partial);
        float size = entity.size();
        // The pose is a pure function of age and charge ticks.
        HellHoundEntity.Pose q = HellHoundEntity.pose(age, entity.chargeTicks());
        Vec3 move = entity.dir();                 /* heading */
        Vec3 camRel = entityRenderDispatcher.camera.getPosition()
                .subtract(entity.getPosition(partial));
        /* the body is sunk below the origin until it has fully risen */
        Vec3 rootCam = new Vec3(0, -(1f - q.rise()) * 2.2 * size, 0);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.evilHound(layers, null, camRel, rootCam, move,
                age, size, q.rear(), q.run(), q.jaw(), q.alpha(), q.dissolve(), entity.getId());
        // Near-zero summon strength skips the ring layer.
        if (q.summon() > 0.01f) {
            /* the summon ring sits behind the hound, raised off the ground */
            Vec3 ringCam = move.scale(-size * 0.9).add(0, 1.1, 0);
            VFXHelper.Firing.evilHoundSummon(layers, null, camRel, ringCam, age, size * 0.5f, q.summon());
        }
        layers.emit(bufferSource, pose.last().pose());
        super.render(entity, yaw, partial, pose, bufferSource, packedLight);
    }
}
