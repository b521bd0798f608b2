/*
 * Records the poses of six humanoid bones while GeckoLib renders Gloxinia's model, then draws
 * wings and armor pieces on those poses. The renderer has to call beginFrame before the model
 * render so that renderForBone fills the parts array as each named bone goes by, and call draw
 * after it to read those matrices. A bone not reached in the frame stays null, and its armor piece
 * is skipped. The wings hang off the Body matrix. The armor comes from the BasquiasEntity that is
 * looked up by the owner's id. It fades in over its first 16 ticks and fades out as it dissolves.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.basquias.BasquiasEntity;
import com.github.ixrotro.trnightmare.entity.demon.GloxiniaEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * The client layer drawing Gloxinia's wings and her temporary armor.
 */
public class GloxiniaCosmeticLayer extends GeoRenderLayer<GloxiniaEntity> {
    /**
     * BONES and PIVOTS are parallel arrays. Index i ties a bone name to its pivot in model pixels,
     * and it is also the part index passed to yggdraArmorPart, so reordering either array breaks
     * the mapping.
     */
    private static final String[] BONES = {"Head", "Body", "Right Arm", "Left Arm", "Right Leg", "Left Leg"};
    private static final float[][] PIVOTS = {
            {0, 24, 0}, {0, 24, 0}, {-5, 22, 0}, {5, 22, 0}, {-1.9f, 12, 0}, {1.9f, 12, 0}
    };
    private static final int WING_STYLE = 4;
    private static final int[] MEMBRANE = VFXHelper.Colors.FAIRY_MEMBRANES[5];
    private static final int[] ACCENT = VFXHelper.Colors.FAIRY_MEMBRANES[4];
    /**
     * Holds one pose per bone for the current frame and is cleared by beginFrame.
     */
    private final Matrix4f[] parts = new Matrix4f[BONES.length];

    public GloxiniaCosmeticLayer(GeoRenderer<GloxiniaEntity> renderer) {
        super(renderer);
    }

    public void beginFrame() {
        Arrays.fill(parts, null);
    }

    @Override
    public void renderForBone(PoseStack poseStack, GloxiniaEntity animatable, GeoBone bone, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        for (int i = 0; i < BONES.length; i++) {
            if (!BONES[i].equals(bone.getName())) {
                continue;
            }
            float[] p = PIVOTS[i];
            // Each pivot goes from pixels to blocks at 16 per block, so Right Arm {-5, 22, 0}
            // becomes (-0.3125, 1.375, 0). The scale then flips X and Y before the armor is drawn.
            parts[i] = new Matrix4f(poseStack.last().pose())
                    .translate(p[0] / 16f, p[1] / 16f, p[2] / 16f)
                    .scale(-1f, -1f, 1f);
            return;
        }
    }

    /**
     * {@code openness} is the wing spread, computed by {@code wingSpread()} in
     * {@link com.github.ixrotro.trnightmare.client.render.entity.GloxiniaRenderer}.
     */
    public void draw(GloxiniaEntity owner, MultiBufferSource buffers, float time, float partialTick, float openness,
                     float brightness, float alpha) {
        Matrix4f body = parts[1];
        // A null body means the Body bone was not rendered this frame. An alpha at or below 0.01
        // also skips the wings.
        if (body != null && alpha > 0.01f) {
            VFXHelper.Layers layers = new VFXHelper.Layers();
            VFXHelper.Firing.fairyWings(layers, null, time, WING_STYLE, openness, alpha, MEMBRANE, ACCENT, true);
            layers.emit(buffers, body);
        }

        BasquiasEntity armor = BasquiasEntity.clientArmor(owner.getId());
        if (armor == null) {
            return;
        }
        // A 0 to 1 build-in over 16 ticks: an age of 8 gives 0.5, and from 16 on it stays at 1.
        // While the armor dissolves, form is capped at 1 - dissolve, so a dissolve of 0.25 limits
        // it to 0.75.
        float form = Mth.clamp(armor.age(partialTick) / 16f, 0f, 1f);
        if (armor.dissolving()) {
            form = Math.min(form, 1f - armor.dissolve(partialTick));
        }
        // The armor's own fade is multiplied by the entity's death fade, so the armor vanishes
        // along with her.
        float armorAlpha = armor.alpha(partialTick) * alpha;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] == null) {
                continue;
            }
            VFXHelper.Layers layers = new VFXHelper.Layers();
            VFXHelper.Firing.yggdraArmorPart(layers, new Matrix4f(), i, true, time, form, brightness, armorAlpha,
                    owner.getId());
            layers.emit(buffers, parts[i]);
        }
    }
}
