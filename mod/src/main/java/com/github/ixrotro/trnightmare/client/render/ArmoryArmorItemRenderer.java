package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.CosmeticPartRenderer;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.github.ixrotro.trnightmare.gear.RegaliaArmorItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Item presentation of armor pieces that ship an {@link ArmorModels} model: the
 * JSON model is painted through the same {@link CosmeticPartRenderer} used for
 * worn pieces.
 */
public class ArmoryArmorItemRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * One pivot per bone the parts address: head, body, right arm, left arm,
     * right leg, left leg.
     */
    private static final float[][] PIVOTS = {
            {0, 0}, {0, 0}, {-5, 2}, {5, 2}, {-1.9f, 12}, {1.9f, 12},
    };

    /**
     * Cached bounds per model, keyed by identity:
     * {min-y, max-y, horizontal span} in model units.
     */
    private static final Map<CosmeticDef, float[]> BOUNDS =
            Collections.synchronizedMap(new IdentityHashMap<>());

    public ArmoryArmorItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
                             MultiBufferSource buffer, int packedLight, int packedOverlay) {
        if (!(stack.getItem() instanceof ArmorItem armor)) return;
        CosmeticDef def = ArmorModels.get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        if (def == null) return;

        Minecraft mc = Minecraft.getInstance();
        // Without a level, as on a menu screen, time starts from 0 plus the partial tick.
        float t = (mc.level != null ? mc.level.getGameTime() : 0L) + mc.getTimer().getGameTimeDeltaPartialTick(false);
        // Scale and vertical center (in model units) per armor slot.
        float scale;
        float centerY;
        switch (armor.getType()) {
            case HELMET -> {
                scale = 1.05f;
                centerY = -6f;
            }
            case CHESTPLATE -> {
                scale = 0.68f;
                centerY = 6.5f;
            }
            case LEGGINGS -> {
                scale = 0.78f;
                centerY = 16f;
            }
            default -> {
                scale = 1.2f;
                centerY = 22.5f;
            }
        }
        // Keys are compared by identity, and each reload builds new model instances, so stale
        // entries pile up. This cap clears them once the cache holds more than 256.
        if (BOUNDS.size() > 256) BOUNDS.clear();
        float[] bounds = BOUNDS.computeIfAbsent(def, ArmoryArmorItemRenderer::bounds);
        // Fit scales the larger of height and span to 17 model units. Bounds -4..20 with span 10
        // give 17 / 24 ≈ 0.71. The max(1) keeps an empty model from dividing by zero.
        float fit = 17f / Math.max(1f, Math.max(bounds[1] - bounds[0], bounds[2]));
        // Regalia pieces shrink to fit their bounds and recenter on them.
        if (armor instanceof RegaliaArmorItem && fit < scale) {
            scale = fit;
            centerY = (bounds[0] + bounds[1]) * 0.5f;
        }

        poseStack.pushPose();
        // Center in the item's unit cube and show the piece slightly turned.
        poseStack.translate(0.5f, 0.5f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(20f));
        poseStack.mulPose(Axis.XP.rotationDegrees(12f));
        poseStack.mulPose(Axis.XP.rotationDegrees(180f)); // model space has +Y down
        poseStack.scale(scale, scale, scale);
        // Model units are 1/16 block, so centerY / 16 moves the slot's center onto the origin.
        poseStack.translate(0, -centerY / 16f, 0);

        Matrix4f base = new Matrix4f(poseStack.last().pose());
        CosmeticPartRenderer.Context ctx = new CosmeticPartRenderer.Context(
                t, 0f, 0f, false, false, false, false, false, true, false, 1f, 0f, 0L, false, t);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Outlines are switched off for item icons.
        layers.outlines = false;
        int[] values = ArmorTint.values(def, stack);
        for (CosmeticDef.PartDef part : def.parts()) {
            // Any bone index above 5 uses the left-leg pivot.
            int bone = Math.min(part.bone(), 5);
            Matrix4f space = new Matrix4f(base).translate(PIVOTS[bone][0] / 16f, PIVOTS[bone][1] / 16f, 0);
            CosmeticPartRenderer.render(layers, space, def, values, part, ctx);
        }
        layers.emit(buffer, poseStack.last().pose());
        poseStack.popPose();
    }

    /** The model's {min-y, max-y, horizontal span} over all parts and their children. */
    private static float[] bounds(CosmeticDef def) {
        // Starting min at MAX and max at -MAX lets the first sized part set both. The span starts
        // at zero.
        float[] bounds = {Float.MAX_VALUE, -Float.MAX_VALUE, 0f};
        for (CosmeticDef.PartDef part : def.parts()) {
            int bone = Math.min(part.bone(), 5);
            include(bounds, part, PIVOTS[bone][0], PIVOTS[bone][1]);
        }
        // If no part has both corners, the height collapses to zero. Fit then falls back to
        // dividing by 1.
        if (bounds[0] > bounds[1]) { // no sized parts
            bounds[0] = 0f;
            bounds[1] = 0f;
        }
        return bounds;
    }

    private static void include(float[] bounds, CosmeticDef.PartDef part, float px, float py) {
        if (part.from() != null && part.to() != null) {
            bounds[0] = Math.min(bounds[0], py + Math.min(part.from()[1], part.to()[1]));
            bounds[1] = Math.max(bounds[1], py + Math.max(part.from()[1], part.to()[1]));
            // The span is twice the farthest x from the center, so it stays symmetric. With pivot
            // -5 and x from -3 to 1, the extremes are |-8| and |-4|, giving a span of 16.
            bounds[2] = Math.max(bounds[2], 2f * Math.max(Math.abs(px + part.from()[0]), Math.abs(px + part.to()[0])));
        }
        for (CosmeticDef.PartDef child : part.children()) {
            // Children use the parent's bone pivot, not the parent's box position.
            include(bounds, child, px, py);
        }
    }
}
