// Stand-in for Tensura's GeoHumanoidLayerRenderer: draws a GeckoLib layer over a humanoid (drawing does nothing here).
package io.github.manasmods.tensura.client.layer.template;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class GeoHumanoidLayerRenderer<T extends GeoAnimatable> {
    protected final GeoModel<T> model;

    public GeoHumanoidLayerRenderer(GeoModel<T> model) { this.model = model; }

    public GeoModel<T> getGeoModel() { return model; }
    public ResourceLocation getTextureLocation(T animatable) { return model.getTextureResource(animatable); }

    /** The entity being drawn, set by {@link #prepForRender}; null outside a render pass. */
    protected net.minecraft.world.entity.@org.jetbrains.annotations.Nullable LivingEntity currentEntity;
    public net.minecraft.world.entity.@org.jetbrains.annotations.Nullable LivingEntity getCurrentEntity() { return currentEntity; }
    /** Takes the pose of the humanoid the layer is drawn over (the pose itself is not kept here). */
    public void prepForRender(net.minecraft.world.entity.LivingEntity entity, GeoAnimatable animatable, net.minecraft.client.model.HumanoidModel<?> baseModel,
                              net.minecraft.client.renderer.MultiBufferSource buffer, float partialTick, float limbSwing, float limbSwingAmount, float netHeadYaw, float headPitch) {
        this.currentEntity = entity;
    }
    /** Draws the layer; drawing does nothing here. */
    public void renderToBuffer(com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffer,
                               com.mojang.blaze3d.vertex.@org.jetbrains.annotations.Nullable VertexConsumer consumer, int packedLight) {}
}
