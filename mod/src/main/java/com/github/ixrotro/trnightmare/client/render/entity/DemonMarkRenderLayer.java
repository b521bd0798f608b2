/*
 * Adds a layer that draws a mark on the head of demon-clan entities. For each entity it checks
 * visibility and clan, reads the chosen mark and size indices from WingCosmetics, maps them to a
 * texture and a scale factor, and renders the baked mark part under the parent model's head
 * transform at full brightness. The pose is pushed and popped around that transform so later
 * layers are unaffected.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.render.model.DemonMarkModel;
import com.github.ixrotro.trnightmare.feature.cosmetic.WingCosmetics;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws the demon clan's forehead mark (WingCosmetics.DEMON_MARKS) on demon players: a glowing
 * plate following the head, sized by the chosen mark size. Marks live under
 * {@code textures/entity/demon_mark/<name>.png}.
 */
public class DemonMarkRenderLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    /**
     * Scale factor by size index; indices outside the array are clamped, so 7 uses 0.4 and -1 uses
     * 1.0.
     */
    private static final float[] SIZES = {1.0F, 0.8F, 0.6F, 0.4F};
    private final ModelPart mark;

    public DemonMarkRenderLayer(RenderLayerParent<T, M> parent, EntityModelSet models) {
        super(parent);
        this.mark = DemonMarkModel.mark(models.bakeLayer(DemonMarkModel.LAYER_LOCATION));
    }

    /**
     * Clamps the index into DEMON_MARKS and lowercases the name with the root locale, so the path
     * does not depend on the system locale.
     */
    private static ResourceLocation texture(int mark) {
        String name = WingCosmetics.DEMON_MARKS[Math.max(0, Math.min(WingCosmetics.DEMON_MARKS.length - 1, mark))];
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/demon_mark/" + name.toLowerCase(Locale.ROOT) + ".png");
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (entity.isInvisible() || WingCosmetics.clan(entity) != WingCosmetics.CLAN_DEMON) return;
        int mark = WingCosmetics.demonMark(entity);
        // Zero or below means no mark, so only indices from 1 upward reach texture().
        if (mark <= 0) return;
        float size = SIZES[Math.max(0, Math.min(SIZES.length - 1, WingCosmetics.demonMarkSize(entity)))];
        pose.pushPose();
        // Takes on the head's pivot and rotation, so the mark turns and tilts with the head.
        this.getParentModel().head.translateAndRotate(pose);
        // Scale about the forehead centre.
        pose.translate(0.0F, -0.25F, 0.0F);
        // Z stays 1, so only the plate's face is resized.
        pose.scale(size, size, 1.0F);
        pose.translate(0.0F, 0.25F, 0.0F);
        // Marks glow: full-bright, emissive.
        this.mark.render(pose, buffers.getBuffer(RenderType.eyes(texture(mark))), 0xF000F0, OverlayTexture.NO_OVERLAY);
        // Pairs with pushPose above; without it the head transform would leak into later layers.
        pose.popPose();
    }
}
