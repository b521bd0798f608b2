package com.github.ixrotro.trnightmare.client.render.model;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

/**
 * The demon mark: a thin 8x8 plate laid just in front of the face, in head space. The mark
 * texture (16x16) is drawn on its front face; DemonMarkRenderLayer positions and scales it.
 */
public final class DemonMarkModel {
    private DemonMarkModel() {}

    public static final ModelLayerLocation LAYER_LOCATION =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("trnightmare", "demon_mark"), "main");

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // 8x8 face, 0.01 deep, centred on the forehead, a hair in front of the head's front face.
        root.addOrReplaceChild("mark", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-4.0F, -8.0F, -4.26F, 8.0F, 8.0F, 0.01F), PartPose.ZERO);
        return LayerDefinition.create(mesh, 16, 16);
    }

    /** The plate part of a baked model root. */
    public static ModelPart mark(ModelPart root) {
        return root.getChild("mark");
    }
}
