package com.github.ixrotro.trnightmare.client.render.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

/**
 * Layer definitions for the sun-wheel projectile models: a crescent blade of ember
 * segments with flame planes, and a burst of a cube core ringed by flame planes.
 */
public final class SunWheelModels {

    /** Crescent blade: an arc of tapering ember segments with flame planes. */
    public static final ModelLayerLocation CRESCENT = layer("crescent");
    /** Burst: a cube core ringed by a flame corona. */
    public static final ModelLayerLocation BURST = layer("burst");

    /**
     * Texture width and height passed to both layer definitions.
     */
    private static final int TEX = 64;

    private SunWheelModels() {}

    private static ModelLayerLocation layer(String model) {
        return new ModelLayerLocation(
                ResourceLocation.fromNamespaceAndPath("trnightmare", "sun_wheel_" + model), "main");
    }

    /**
     * A flat 32x32 flame plane with no depth, standing upright above its origin.
     */
    private static CubeListBuilder flamePlane() {
        // Zero depth, spanning x -16..16 and y -32..0, so the plane rises upward from its origin.
        return CubeListBuilder.create()
                .texOffs(0, 0).addBox(-16F, -32F, 0F, 32F, 32F, 0F);
    }

    /**
     * An ember segment: a cube textured from the lower part of the texture.
     */
    private static CubeListBuilder ember(float ox, float oy, float oz, float dx, float dy, float dz) {
        // UV offset 0,48 keeps embers below the 32-pixel-tall flame region at 0,0.
        return CubeListBuilder.create().texOffs(0, 48).addBox(ox, oy, oz, dx, dy, dz);
    }

    public static LayerDefinition createCrescent() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        PartDefinition blade = root.addOrReplaceChild("blade", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition flames = root.addOrReplaceChild("flames", CubeListBuilder.create(), PartPose.ZERO);

        // 13 segments spanning -72..72 degrees along an arc, tapering toward the tips;
        // every other segment also carries a flame plane.
        final float arc = 26F;
        for (int i = 0; i < 13; i++) {
            // Angles step 12 degrees: i=0 gives -72, i=6 gives 0, i=12 gives 72.
            float angle = (float) Math.toRadians(-72.0 + i * 12.0);
            float x = (float) Math.sin(angle) * arc;
            // Shifted so the middle segment sits at z=8 and the tips curve back to about z=-10.
            float z = (float) Math.cos(angle) * arc - arc + 8F;
            // Taper is 1 at the middle segment and 0.25 at each tip.
            float taper = 1F - Math.abs(i - 6) / 8F;
            blade.addOrReplaceChild("seg" + i, ember(-3F, -1F * taper, -1.5F, 6F, 2F * taper, 3F * taper),
                    PartPose.offsetAndRotation(x, 0F, z, 0F, angle, 0F));
            // Even indices only, giving seven flames.
            if (i % 2 == 0) {
                flames.addOrReplaceChild("flame" + i, flamePlane(),
                        PartPose.offsetAndRotation(x, 0F, z, 0F, angle, 0F));
            }
        }
        return LayerDefinition.create(mesh, TEX, TEX);
    }

    public static LayerDefinition createBurst() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Core: three overlapping cubes at different 45-degree rotations.
        PartDefinition core = root.addOrReplaceChild("core", CubeListBuilder.create(), PartPose.ZERO);
        core.addOrReplaceChild("c0", ember(-4F, -4F, -4F, 8F, 8F, 8F), PartPose.ZERO);
        core.addOrReplaceChild("c1", ember(-4F, -4F, -4F, 8F, 8F, 8F),
                PartPose.rotation(0.7853982F, 0.7853982F, 0F));
        core.addOrReplaceChild("c2", ember(-4F, -4F, -4F, 8F, 8F, 8F),
                PartPose.rotation(0F, 0.7853982F, 0.7853982F));

        PartDefinition corona = root.addOrReplaceChild("corona", CubeListBuilder.create(), PartPose.ZERO);
        for (int i = 0; i < 12; i++) {
            float theta = (float) (2 * Math.PI * i / 12.0);
            // The extra 90 degrees turns each plane's upward side outward along its ring angle, 30
            // degrees apart at radius 5.
            corona.addOrReplaceChild("flame" + i, flamePlane(),
                    PartPose.offsetAndRotation((float) Math.cos(theta) * 5F, (float) Math.sin(theta) * 5F, 0F,
                            0F, 0F, theta + 1.5707964F));
        }
        return LayerDefinition.create(mesh, TEX, TEX);
    }

}
