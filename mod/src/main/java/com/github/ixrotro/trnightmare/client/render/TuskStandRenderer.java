package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.tusk.TuskStandEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the stand at its owner's side, using the act-one or act-two form,
 * with a strike pulse after firing and a summon effect while it appears.
 * Nothing is drawn without a visible owner.
 */
public class TuskStandRenderer extends EntityRenderer<TuskStandEntity> {

    public TuskStandRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.0F;
    }

    @Override
    public boolean shouldRender(TuskStandEntity entity, Frustum camera,
                                double camX, double camY, double camZ) {
        LivingEntity owner = entity.ownerClient();
        // The stand is drawn beside its owner, so the owner's box is culled, not the stand's. An
        // invisible owner hides the stand.
        return owner != null && !owner.isInvisible()
                && camera.isVisible(owner.getBoundingBox().inflate(2.0D));
    }

    @Override
    public ResourceLocation getTextureLocation(TuskStandEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(TuskStandEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        LivingEntity owner = entity.ownerClient();
        // Checked again here because everything below is placed relative to the owner.
        if (owner == null) return;

        int act = entity.act();
        Vec3 pos = entity.getPosition(partialTick);
        // The stand's home point and the camera, relative to this entity.
        Vec3 origin = TuskStandEntity.home(owner, act, partialTick).subtract(pos);
        Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(pos);
        Vec3 fwd = TuskStandEntity.facing(owner, partialTick);
        float age = entity.age(partialTick);
        // Fades in over 5 ticks; at 2.5 ticks alpha is 0.5.
        float alpha = Mth.clamp(age / 5.0F, 0.0F, 1.0F);
        float height = TuskStandEntity.height(owner, act);

        // Strike pulse progress over the first 6 ticks after firing; -1 outside it.
        float since = entity.sinceFired(partialTick);
        // For example, 3 ticks after firing gives 0.5. At 6 ticks or more it is -1 again.
        float fire = (since >= 0.0F && since < 6.0F)
                ? since / 6.0F : -1.0F;

        // The animation clock is the owner's tick count, so the stand moves in step with the
        // owner, not with its own age.
        float vis = owner.tickCount + partialTick;
        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Act 2 selects the act-two form. Any other act value falls back to act one.
        switch (act) {
            case 2 -> VFXHelper.Firing.tuskActTwo(layers, null, cam, origin, fwd,
                    vis, height, fire, entity.arm(), alpha);
            default -> VFXHelper.Firing.tuskActOne(layers, null, cam, origin, fwd,
                    vis, height, fire, entity.arm(), alpha);
        }

        // Summon effect at mid-height during the first 12 ticks.
        if (age < 12.0F) {
            // The summon effect is sized at 0.7 of the stand's height.
            VFXHelper.Firing.tuskSummon(layers, null, cam,
                    origin.add(0.0D, height * 0.5D, 0.0D), age, height * 0.7F, 1.0F,
                    entity.getId());
        }

        layers.emit(buffers, pose.last().pose());
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }
}
