package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.CosmeticPartRenderer;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.github.ixrotro.trnightmare.gear.LegendWeaponItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Item renderer for legendary weapons: draws the cosmetic model bound to the item when
 * there is one, otherwise the weapon's VFX icon.
 */
public class LegendWeaponRenderer extends BlockEntityWithoutLevelRenderer {

    /** Held-pose grip offset for pole and great weapons. */
    private static final float POLE_GRIP = 0.20f;
    private static final float GREAT_GRIP = 0.10f;

    /** Model's held-pose grip point, px. */
    private static final float MODEL_GRIP_PX = 3f;

    /** Non-held scale and hover lift; gun models use their own. */
    private static final float ICON_SCALE = 0.26f;
    private static final float ICON_LIFT = 0.42f;
    private static final float GUN_ICON_SCALE = 0.5f;
    private static final float GUN_ICON_LIFT = 0.16f;

    /** Per-legend held size in third person. */
    private static float thirdPersonScale(LegendWeaponItem.Legend l) {
        return switch (l) {
            // Legends not listed keep their model's native size of 1.0.
            case DAWN_MAKER, MOMON_GREATSWORD, MOMON_CRESCENT_GREATSWORD -> 0.50f;
            case BIJOU_KATANA -> 0.60f;
            case DIVINE_AXE_RHITTA -> 0.40f;
            case WAR_HAMMER_GIDEON -> 0.45f;
            case COURECHOUSE -> 0.45f;
            case LOSTVAYNE_SWORD -> 0.70f;
            case DOUBLE_BOW_HERRITT -> 0.65f;
            case MORNING_STAR_ALDAN -> 0.60f;
            default -> 1.0f;
        };
    }

    /** Per-legend held size in first person. */
    private static float firstPersonScale(LegendWeaponItem.Legend l) {
        return switch (l) {
            case DIVINE_AXE_RHITTA -> 0.60f;
            case WAR_HAMMER_GIDEON -> 0.65f;
            case COURECHOUSE -> 0.70f;
            case LOSTVAYNE_SWORD -> 0.85f;
            case DOUBLE_BOW_HERRITT -> 0.80f;
            case MORNING_STAR_ALDAN -> 0.80f;
            default -> 1.0f;
        };
    }

    /** Extra px offset in first person, on top of the grip. */
    private static float firstPersonDrop(LegendWeaponItem.Legend l) {
        // Only this legend sits lower in first person, by 9 px.
        return l == LegendWeaponItem.Legend.MORNING_STAR_ALDAN ? 9f : 0f;
    }

    /** Mirror the model 180° about Y for these weapons. */
    private static boolean flipped(LegendWeaponItem.Legend l) {
        return switch (l) {
            case DAWN_MAKER, DIVINE_AXE_RHITTA, WAR_HAMMER_GIDEON, COURECHOUSE, LOSTVAYNE_SWORD -> true;
            default -> false;
        };
    }

    /**
     * Needs the client instance's block entity dispatcher and entity models at construction.
     */
    public LegendWeaponRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
              Minecraft.getInstance().getEntityModels());
    }

    /**
     * Render a weapon model through the shared ArmorTint + CosmeticPartRenderer path,
     * posed diagonally for the hand or as a hovering icon otherwise.
     */
    private static void renderModel(CosmeticDef def,
                                    ItemStack stack,
                                    PoseStack poseStack, MultiBufferSource buffers,
                                    boolean held, float grip, float iconScale, float iconLift, float t,
                                    float heldScale, boolean flip, float drop) {
        poseStack.pushPose();
        if (held) {
            // Move to the grip, tilt 45° about Z, turn over about X, scale, then shift by the grip point.
            poseStack.translate(grip, grip, 0.5f);
            poseStack.mulPose(Axis.ZP.rotationDegrees(-45f));
            poseStack.mulPose(Axis.XP.rotationDegrees(180f));
            poseStack.scale(heldScale, heldScale, heldScale);
            // Applied after the scale, so the offset shrinks with heldScale. The grip point is 3
            // px. MORNING_STAR_ALDAN in first person gets (9 - 3) / 16 = 0.375. Every other case
            // gets -3 / 16 = -0.1875.
            poseStack.translate(0, (drop - MODEL_GRIP_PX) / 16f, 0);   // grip offset, per legend
        } else {
            // Hovering: center, turn over about X, tilt 45° about Z, lift, scale.
            poseStack.translate(0.5f, 0.5f, 0.5f);
            poseStack.mulPose(Axis.XP.rotationDegrees(180f));
            poseStack.mulPose(Axis.ZP.rotationDegrees(-45f));
            poseStack.translate(0, iconLift, 0);
            poseStack.scale(iconScale, iconScale, iconScale);
        }
        // The flip comes after both poses and before base is captured, so every part sees the
        // mirrored pose.
        if (flip) poseStack.mulPose(Axis.YP.rotationDegrees(180f));   // mirror the model about Y inside the pose

        // Each part below starts from its own fresh copy of this base pose.
        org.joml.Matrix4f base = new org.joml.Matrix4f(poseStack.last().pose());
        CosmeticPartRenderer.Context ctx = new CosmeticPartRenderer.Context(
                t, 0f, 0f, false, false, false, false,
                false, true, false, 1f, 0f, 0L, false, t);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        // No outlines for item models.
        layers.outlines = false;
        // Paint with the same dye values as the worn model.
        int[] tint = ArmorTint.values(def, stack);
        for (var part : def.parts()) {
            CosmeticPartRenderer.render(layers, new org.joml.Matrix4f(base), def,
                tint, part, ctx);
        }
        // Emitted before popPose, with the pose still pushed for this item.
        layers.emit(buffers, poseStack.last().pose());

        poseStack.popPose();
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext display,
                             PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        // Any other item draws nothing.
        if (!(stack.getItem() instanceof LegendWeaponItem weapon)) return;

        Minecraft mc = Minecraft.getInstance();
        // Without a level, time starts at 0 plus the partial tick, so effects still advance
        // smoothly between frames.
        float t = (mc.level != null ? mc.level.getGameTime() : 0L)
                + mc.getTimer().getGameTimeDeltaPartialTick(false);
        // Held pose for every hand-based view; GUI / ground / frames use the hovering pose.
        boolean handDisplay = display.firstPerson()
                || display == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || display == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        LegendWeaponItem.Legend legend = weapon.legend();

        // Model pieces only if a model is bound to the item (ArmorModels);
        // otherwise fall through to the VFX icon.
        CosmeticDef def = ArmorModels.get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        // Without a bound model, the VFX icon path below is used.
        if (def != null) {
            boolean gunModel = legend.display == LegendWeaponItem.Display.GUN;
            boolean thirdPerson = display == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                    || display == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
            renderModel(def, stack, poseStack, buffers, handDisplay,
                    legend.display == LegendWeaponItem.Display.GREAT ? GREAT_GRIP : POLE_GRIP,
                    gunModel ? GUN_ICON_SCALE : ICON_SCALE,
                    gunModel ? GUN_ICON_LIFT : ICON_LIFT,
                    t, thirdPerson ? thirdPersonScale(legend) : firstPersonScale(legend), flipped(legend),
                    display.firstPerson() ? firstPersonDrop(legend) : 0f);
            return;
        }

        // Stays 0 unless a held SKYRIDER_LANCE or EMBERHEART_HAMMER sets it.
        double pole = 0.0;

        // Push and pop keep the held scale-up from leaking into later item rendering.
        poseStack.pushPose();
        if (handDisplay) {
            // Some weapons are scaled up around their grip when held.
            switch (legend) {
                case SKYRIDER_LANCE -> {
                    // The pivot matches the model path's grip translation: POLE_GRIP on x and y,
                    // and 0.5 on z.
                    VFXBuilder.scaleAround(poseStack, 0.2f, 0.2f, 0.5f, 1.8f);
                    pole = 0.35;
                }
                case EMBERHEART_HAMMER -> {
                    VFXBuilder.scaleAround(poseStack, 0.2f, 0.2f, 0.5f, 1.5f);
                    pole = 0.3;
                }
                // Uses GREAT_GRIP, 0.1, as its pivot, like GREAT models.
                case DREADMAW_GREATBLADE -> VFXBuilder.scaleAround(poseStack, 0.1f, 0.1f, 0.5f, 1.3f);
                default -> { }
            }
        }
        VFXBuilder.create()
                .time(t)
                .items()
                .legend(legend.ordinal(), pole)
                .done()
                .emit(poseStack, buffers);
        poseStack.popPose();
    }
}
