package com.github.ixrotro.trnightmare.entity.models;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * The glowing eyes of the End Portal avatar: a thin plate just in front of the face (head
 * space), textured with the eye texture by EndPortalEyesRenderLayer. Its layer definition
 * ({@link #LAYER_LOCATION} / {@link #createBodyLayer}) must be registered with the other layers.
 */
public class EndPortalEyesModel<T extends Entity> extends EntityModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("trnightmare", "end_portal_eyes"), "main");

    private final ModelPart eyes;

    public EndPortalEyesModel(ModelPart root) {
        this.eyes = root.getChild("eyes");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // 8 wide, 3 tall at eye height (rows 3-5 of the 8-pixel face), 0.01 deep, just in front of the face.
        mesh.getRoot().addOrReplaceChild("eyes", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-4.0F, -5.0F, -4.27F, 8.0F, 3.0F, 0.01F), PartPose.ZERO);
        return LayerDefinition.create(mesh, 16, 16);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // The eyes follow the head through the layer's head transform; nothing to animate here.
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        this.eyes.render(pose, consumer, light, overlay, color);
    }
}
