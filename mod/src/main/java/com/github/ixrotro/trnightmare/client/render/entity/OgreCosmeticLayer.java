package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.vfx.CosmeticPartRenderer;
import com.github.ixrotro.trnightmare.client.vfx.RaceCosmeticsClient;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.ogre.AbstractOgreEntity;
import com.github.ixrotro.trnightmare.entity.ogre.OniBloodline;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Draws the {@code trnightmare:oni/*} cosmetics (horns, fangs, markings) on an
 * ogre. Each cosmetic's options are picked from the ogre's genes (see
 * {@code OniBloodline}), and every part is rendered in the space of one of the
 * player model's bones.
 */
public class OgreCosmeticLayer extends RenderLayer<PlayerLikeEntity, PlayerModel<PlayerLikeEntity>> {

    private static final ResourceLocation HORNS = ResourceLocation.fromNamespaceAndPath("trnightmare", "oni/horns");
    private static final ResourceLocation FANGS = ResourceLocation.fromNamespaceAndPath("trnightmare", "oni/fangs");
    private static final ResourceLocation MARKINGS = ResourceLocation.fromNamespaceAndPath("trnightmare", "oni/markings");

    public OgreCosmeticLayer(RenderLayerParent<PlayerLikeEntity, PlayerModel<PlayerLikeEntity>> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                       PlayerLikeEntity entity, float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        // Only ogres carry genes, so any other PlayerLikeEntity on this renderer gets no
        // cosmetics.
        if (!(entity instanceof AbstractOgreEntity ogre) || entity.isInvisible()) {
            return;
        }
        CompoundTag genes = ogre.genes();
        // Includes partialTick so part animation runs smoothly between ticks.
        float ticks = entity.tickCount + partialTick;
        float brightness = LightTexture.block(packedLight);
        float sky = LightTexture.sky(packedLight);
        // Takes the brighter of the block and sky levels (0..15) and maps it to 0.25..1. Full sky
        // light gives 1.0, total darkness gives 0.25, block 6 with sky 0 gives 0.25 + 0.75 * 0.4 =
        // 0.55.
        float light = 0.25f + 0.75f * net.minecraft.util.Mth.clamp(Math.max(brightness, sky) / 15f, 0f, 1f);
        CosmeticPartRenderer.Context ctx = new CosmeticPartRenderer.Context(
                ticks, limbSwing, limbSwingAmount, entity.isSwimming(), entity.isFallFlying(),
                entity.isCrouching(), entity.isInWater(), entity.isSprinting(), entity.onGround(),
                true, light, 0f, entity.getId(), false, ticks);

        PlayerModel<PlayerLikeEntity> model = getParentModel();
        // Indexed by PartDef.bone(): 0 head, 1 body, 2 right arm,
        // 3 left arm, 4 right leg, 5 left leg.
        ModelPart[] bones = {model.head, model.body, model.rightArm,
                model.leftArm, model.rightLeg, model.leftLeg};
        // One matrix per bone, plus slot 6 for bone values of 6 and up. Filled lazily and shared
        // across all three cosmetics, so each bone's space is built at most once per frame.
        Matrix4f[] spaces = new Matrix4f[7];
        VFXHelper.Layers layers = new VFXHelper.Layers();
        draw(layers, spaces, poseStack, bones, model.young, ctx, HORNS,
                "style", OniBloodline.Gene.HORNS.choice(genes),
                "color", OniBloodline.Gene.HORN_COLOR.choice(genes));
        // 0 = no fangs.
        if (OniBloodline.Gene.FANGS.get(genes) != 0) {
            draw(layers, spaces, poseStack, bones, model.young, ctx, FANGS,
                    "length", OniBloodline.Gene.FANGS.choice(genes), null, null);
        }
        // 0 = no markings.
        if (OniBloodline.Gene.MARKINGS.get(genes) != 0) {
            draw(layers, spaces, poseStack, bones, model.young, ctx, MARKINGS,
                    "style", OniBloodline.Gene.MARKINGS.choice(genes),
                    "color", OniBloodline.Gene.MARKING_COLOR.choice(genes));
        }
        // Emitted once, after every cosmetic has queued its parts into the shared layers.
        layers.emit(buffers, poseStack.last().pose());
    }

    /**
     * Starts from the cosmetic def's defaults, sets the first option (skipping
     * the cosmetic entirely if that fails) and optionally a second one, then
     * renders every part in its bone's space.
     */
    static void draw(VFXHelper.Layers layers, Matrix4f[] spaces, PoseStack poseStack,
                     ModelPart[] bones, boolean young, CosmeticPartRenderer.Context ctx,
                     ResourceLocation id, String overrideId, String overrideValue,
                     @Nullable String overrideId2, @Nullable String overrideValue2) {
        CosmeticDef def = RaceCosmeticsClient.get(id);
        if (def == null) {
            return;
        }
        int[] values = def.defaults();
        // The first option is required: if it can't be set, the whole cosmetic is skipped. A
        // failing second option just keeps its default.
        if (!choose(def, values, overrideId, overrideValue)) {
            return;
        }
        if (overrideId2 != null) {
            choose(def, values, overrideId2, overrideValue2);
        }
        for (CosmeticDef.PartDef part : def.parts()) {
            // Bone values above 6 share slot 6, which has no ModelPart, so those parts get only
            // the baby transform.
            int index = Math.min(part.bone(), 6);
            if (spaces[index] == null) {
                // Slot 0 is the head, which uses the head's own baby scaling.
                spaces[index] = space(poseStack, index < bones.length ? bones[index] : null, index == 0, young);
            }
            CosmeticPartRenderer.render(layers, spaces[index], def, values, part, ctx);
        }
    }

    /** Sets a cosmetic option to the given choice; returns false, leaving the
     *  value untouched, if the option or the choice doesn't exist. */
    static boolean choose(CosmeticDef def, int[] values, String optionId, @Nullable String value) {
        int option = def.optionIndex(optionId);
        if (option < 0 || value == null) {
            return false;
        }
        // The choice is matched by name, but values stores its index within the option's choices.
        int index = def.options().get(option).choices().indexOf(value);
        if (index < 0) {
            return false;
        }
        values[option] = index;
        return true;
    }

    /**
     * The transform for parts on {@code bone}: the baby scale and offset when
     * {@code young} (the head's differs from the rest), then the bone's own
     * {@link ModelPart#translateAndRotate}.
     */
    static Matrix4f space(PoseStack poseStack, @Nullable ModelPart bone, boolean rootFirst, boolean young) {
        poseStack.pushPose();
        if (young) {
            if (rootFirst) {
                // When young, the head is shrunk less (0.75) than the other bones (0.5), each with
                // its own lift.
                poseStack.scale(0.75F, 0.75F, 0.75F);
                poseStack.translate(0.0F, 1.0F, 0.0F);
            } else {
                poseStack.scale(0.5F, 0.5F, 0.5F);
                poseStack.translate(0.0F, 1.5F, 0.0F);
            }
        }
        if (bone != null) {
            bone.translateAndRotate(poseStack);
        }
        // Copied so the result doesn't depend on the stack after popPose.
        Matrix4f out = new Matrix4f(poseStack.last().pose());
        poseStack.popPose();
        return out;
    }

}
