package com.github.ixrotro.trnightmare.client.vfx;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Every dragon effect's skin scales on NON-player humanoids at once — the mob counterpart of
 * {@link DragonSlayerLayer}'s player scales. Each effect publishes its scales into a shared
 * {@link DragonScaleSkins.Sink} and this layer draws them.
 */
public class DragonScaleMobLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    public DragonScaleMobLayer(RenderLayerParent<T, M> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
            T entity, float limbSwing, float limbSwingAmount, float partialTick,
            float ageInTicks, float netHeadYaw, float headPitch) {
        // Players are skipped because DragonSlayerLayer draws their scales already, and drawing
        // here as well would draw them twice.
        if (entity instanceof Player || entity.isInvisible()) {
            return;
        }
        M model = this.getParentModel();
        // Uses the same overlay coordinates the body gets, so the scales take on the hurt tint
        // along with it.
        int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0.0F);
        // Slim is always false here, so mobs always get the wide-arm geometry.
        DragonScaleSkins.Sink sink = (look, alpha, glow)
                -> DragonScaleSkins.render(poseStack, bufferSource, packedLight, overlay,
                        model, entity, false, look, alpha, glow);
        // Same order as the first-person arm.
        SteelMagicLayer.scales(entity, partialTick, sink);
        DragonSlayerLayer.scales(entity, partialTick, sink);
        ShadowDragonMagicLayer.scales(entity, partialTick, sink);
        WhiteDragonMagicLayer.scales(entity, partialTick, sink);
    }
}
