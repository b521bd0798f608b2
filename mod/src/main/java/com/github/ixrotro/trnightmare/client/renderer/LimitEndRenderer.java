/*
 * Draws effects anchored to a target creature rather than to the entity itself. Synced core data
 * is turned into positions on the host each frame. Glowing cores, then vines and a flower after
 * the bloom flag, are drawn until 6 ticks after detonation. The detonation effect is drawn from
 * its first tick, so the two overlap for those 6 ticks. Nothing is drawn while the host is unknown
 * on the client or no cores are synced.
 */
package com.github.ixrotro.trnightmare.client.renderer;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.beam.LimitEndEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class LimitEndRenderer extends EntityRenderer<LimitEndEntity> {

    public LimitEndRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean shouldRender(LimitEndEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Always renders, skipping frustum culling, because the visuals follow the host, not this
        // entity's box.
        return true;
    }

    @Override
    public ResourceLocation getTextureLocation(LimitEndEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(LimitEndEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        LivingEntity host = entity.getTargetClient();
        List<float[]> cores = entity.getSyncedCores();
        if (host == null || cores.isEmpty()) return;

        float age = entity.tickCount + partialTicks;
        Vec3 pos = entity.getPosition(partialTicks);
        Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(pos);
        VFXHelper.Layers l = new VFXHelper.Layers();
        // Host width is floored at 0.6 so small hosts still get visible quads.
        float scale = Math.max(0.6F, host.getBbWidth()); // quads size to the host

        // Resolve the synced cores to positions relative to this entity.
        Vec3[] coreRel = new Vec3[cores.size()];
        for (int i = 0; i < cores.size(); i++) {
            // Each synced float array is resolved against the host's interpolated pose, so the
            // cores move with the host.
            coreRel[i] = LimitEndEntity.corePosition(host, partialTicks, cores.get(i)).subtract(pos);
        }
        Vec3 heart = LimitEndEntity.heartPosition(host, partialTicks).subtract(pos);
        Vec3 forward = LimitEndEntity.bodyForward(host, partialTicks);

        // -1 marks the not-detonated case; the 0 and 6 tick thresholds below both read this one
        // value.
        float detonatedAge = entity.isDetonated() ? age - entity.getDetonatedAt() : -1F;
        boolean blasting = detonatedAge >= 6.0F;

        // Cores and bloom until the blast takes over.
        if (!blasting) {
            for (int i = 0; i < coreRel.length; i++) {
                // Element 3 of each core array is its brightness; with scale 0.6 and brightness 1
                // the core size is 0.6 * 0.165 = 0.099.
                float bright = cores.get(i)[3];
                float coreScale = scale * (0.035F + 0.13F * bright);
                // Each core is offset 7 ticks in time and gets its own seed, entity id * 31 +
                // index, so cores animate differently.
                VFXHelper.Firing.abyssCore(l, null, cam, coreRel[i], age + i * 7F,
                        coreScale, bright, 1F, false, entity.getId() * 31L + i);
            }
            if (entity.isBloomed()) {
                float bloomAge = age - entity.getBloomedAt();
                float vineGrow = VFXHelper.MathHelper.grow(bloomAge, 30F);
                VFXHelper.Firing.blackVines(l, null, cam, coreRel, heart, age, vineGrow, scale * 0.05F, entity.getId());
                // The flower's grow input runs 15 ticks behind the vines'.
                float flowerGrow = VFXHelper.MathHelper.grow(bloomAge - 15F, 35F);
                VFXHelper.Firing.abyssFlower(l, null, cam, heart, forward, age, flowerGrow, scale * 0.55F, entity.getId());
            }
        }
        if (detonatedAge >= 0F) {
            VFXHelper.Firing.limitEndDetonation(l, null, cam, coreRel, heart, detonatedAge, scale, entity.getId());
        }

        l.emit(bufferSource, poseStack.last().pose());
        super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
    }
}
