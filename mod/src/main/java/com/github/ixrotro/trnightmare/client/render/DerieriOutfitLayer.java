package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.client.vfx.CosmeticPartRenderer;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.mob.DerieriConfig;
import com.github.ixrotro.trnightmare.entity.demon.DerieriEntity;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.Reader;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.dimension.DimensionType;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Draws Derieri's outfit and shadow arm over her humanoid model.
 *
 * <p>Parts attach to the bones of the parent model through their
 * {@link ModelPart} references, so they follow the model's animation.
 *
 * <p>The outfit is loaded once from a cosmetic JSON resource.
 */
public class DerieriOutfitLayer extends RenderLayer<DerieriEntity, DerieriModel> {
    public static final ResourceLocation OUTFIT =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "outfits/derieri.json");

    /** Model scale used to convert the swipe reach into model pixels. */
    public static final float MODEL_SCALE = 1.05F;

    @Nullable
    private static CosmeticDef outfit;

    /**
     * Nothing in this class clears it, so the first result, loaded or null, is kept from then on.
     */
    private static boolean loaded;

    public DerieriOutfitLayer(RenderLayerParent<DerieriEntity, DerieriModel> parent) {
        super(parent);
    }

    @Nullable
    private static CosmeticDef outfit() {
        if (!loaded) {
            // Set before loading, so a missing or broken file is tried once rather than every
            // frame.
            loaded = true;
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(OUTFIT);
            if (resource.isPresent()) {
                try (Reader reader = resource.get().openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    outfit = CosmeticDef.parse(OUTFIT, json);
                } catch (Exception e) {
                    TRNightmare.LOGGER.error("Could not load Derieri's outfit {}", OUTFIT, e);
                }
            }
        }
        return outfit;
    }

    /**
     * How far the shadow arm stretches this instant, in model pixels.
     *
     * <p>Follows the same timing as the swipe pose of the model arm and scales
     * with the configured swipe reach.
     */
    public static float stretch(DerieriEntity entity, float partialTick) {
        // Only action 3, the swipe, stretches the arm.
        if (entity.action() != 3) return 0.0F;
        DerieriConfig cfg = DerieriConfig.get();
        // Same 24-tick span and 0.45 / 0.62 breakpoints as case 3 in DerieriModel.
        float t = Mth.clamp(entity.actionAge(partialTick) / 24.0F, 0.0F, 1.0F);
        double extension;
        if (t < 0.45F) {
            extension = 0.0;
        } else if (t < 0.62F) {
            // Rises during the sweep and peaks at about 56% of it.
            extension = Math.sin((t - 0.45F) / 0.17F * Math.PI * 0.9);
        } else {
            // Falls linearly from the value at the end of the sweep to 0 over the return.
            extension = Math.sin(Math.PI * 0.9) * (1.0 - (t - 0.62F) / 0.38F);
        }
        double reach = cfg.swipeReach * (entity.unbound() ? cfg.unboundReach : 1.0);
        // Blocks to model pixels at 16 per block, divided by the model scale. A reach of 3 gives 3
        // * 16 / 1.05 - 10 ≈ 35.7 pixels. Short reaches clamp to 0 below.
        double pixels = reach * 16.0 / MODEL_SCALE - 10.0;
        return (float) (Math.max(0.0, pixels) * Math.max(0.0, extension));
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                       DerieriEntity entity, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        float t = entity.tickCount + partialTick;
        float brightness = brightness(entity, partialTick, packedLight);
        // 1 while alive, falling to 0 over 20 death ticks.
        float fade = entity.deathTime > 0
                ? 1.0F - Mth.clamp((entity.deathTime + partialTick) / 20.0F, 0.0F, 1.0F) : 1.0F;

        DerieriModel model = getParentModel();
        ModelPart[] bones = {model.head, model.body, model.rightArm, model.leftArm, model.rightLeg,
                model.leftLeg};
        // Six bones plus slot 6 for the root space; each slot is filled at most once per frame.
        Matrix4f[] spaces = new Matrix4f[7];
        VFXHelper.Layers L = new VFXHelper.Layers();

        CosmeticDef def = outfit();
        if (def != null) {
            CosmeticPartRenderer.Context ctx = new CosmeticPartRenderer.Context(t, limbSwing, limbSwingAmount,
                    false, false, false, entity.isInWater(), false, entity.onGround(), true, brightness, 0.0F,
                    entity.getId(), false, t);
            int[] values = def.defaults();
            for (CosmeticDef.PartDef part : def.parts()) {
                // Bone indices past the limbs share the unrotated root space.
                int bone = Math.min(part.bone(), 6);
                // Built lazily, so bones without parts cost nothing.
                if (spaces[bone] == null) {
                    spaces[bone] = space(poseStack, bone < bones.length ? bones[bone] : null);
                }
                CosmeticPartRenderer.render(L, spaces[bone], def, values, part, ctx);
            }
        }

        // The shadow arm is drawn on the left arm whether or not the outfit loaded.
        if (spaces[3] == null) spaces[3] = space(poseStack, model.leftArm);
        VFXHelper.Firing.derieriShadowArm(L, spaces[3], stretch(entity, partialTick),
                entity.unbound() ? 1.0F : 0.0F, brightness, fade);

        L.emit(buffers, poseStack.last().pose());
    }

    /** The pose matrix of the bone, or the current one when there is no bone. */
    private static Matrix4f space(PoseStack poseStack, @Nullable ModelPart bone) {
        // Push and pop keep the bone transform out of the shared stack. The copy survives later
        // changes to the stack.
        poseStack.pushPose();
        if (bone != null) bone.translateAndRotate(poseStack);
        Matrix4f out = new Matrix4f(poseStack.last().pose());
        poseStack.popPose();
        return out;
    }

    private static float brightness(DerieriEntity entity, float partialTick, int packedLight) {
        if (entity.level() instanceof ClientLevel clientLevel) {
            DimensionType dim = clientLevel.dimensionType();
            float block = LightTexture.getBrightness(dim, LightTexture.block(packedLight));
            float sky = LightTexture.getBrightness(dim, LightTexture.sky(packedLight))
                    * clientLevel.getSkyDarken(partialTick);
            // Ranges from 0.42 in darkness to 1.0 at full light. Sky light is scaled by the
            // current sky darkening.
            return 0.42F + 0.58F * Mth.clamp(Math.max(block, sky), 0.0F, 1.0F);
        }
        // Outside a client level the outfit is drawn at full brightness.
        return 1.0F;
    }
}
