/*
 * Adds gene-chosen plumage and fur cosmetics on top of lineage entities drawn with the player
 * model. render leaves out entities that don't qualify, builds one Context from the entity's
 * movement flags and light level, and wraps the parent model's six limb parts in a Draw record.
 * harpy or fox then call Draw.cosmetic once for each part they show, passing key/value picks read
 * from the genes. Every part queues its geometry into one shared VFXHelper.Layers, which is
 * emitted only after all parts have been queued.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.vfx.CosmeticPartRenderer;
import com.github.ixrotro.trnightmare.client.vfx.RaceCosmeticsClient;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.lineage.LineageEntity;
import com.github.ixrotro.trnightmare.entity.lineage.LineageLook;
import com.github.ixrotro.trnightmare.entity.lineage.LineageTier;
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

import org.joml.Matrix4f;

/**
 * Catalog-rendered plumage and fur for lineage entities — the same parts engine as the race
 * cosmetics, only the styles are picked from the lineage entity's genes.
 *
 * <p>
 * Per family, parts are added with the evolution stage: Harpy always has wings and talons, gains
 * crest and arm feathers at stage 1 and hip wings at stage 2; Mystic Fox always has ears and
 * tails, gains markings at stage 2, foxfire at stage 3 and the mask at stage 4. Giants and
 * invisible entities draw nothing.
 */
public class LineageCosmeticLayer extends RenderLayer<PlayerLikeEntity, PlayerModel<PlayerLikeEntity>> {

    /**
     * Builds the catalog keys that Draw.cosmetic looks up through RaceCosmeticsClient.get.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path);
    }

    private static final ResourceLocation WINGS           = id("harpy/wings");
    private static final ResourceLocation HIP_WINGS       = id("harpy/hip_wings");
    private static final ResourceLocation TALONS          = id("harpy/talons");
    private static final ResourceLocation ARM_FEATHERS    = id("harpy/arm_feathers");
    private static final ResourceLocation CREST           = id("harpy/crest");
    private static final ResourceLocation EARS            = id("mystic_fox/ears");
    private static final ResourceLocation TAILS           = id("mystic_fox/tails");
    private static final ResourceLocation MARKINGS        = id("mystic_fox/markings");
    private static final ResourceLocation MASK            = id("mystic_fox/mask");
    private static final ResourceLocation FOXFIRE         = id("mystic_fox/foxfire");

    /** Stage → tail count (later stages stay at nine). */
    private static final String[] TAIL_COUNTS = {"One", "Three", "Five", "Nine", "Nine", "Nine"};

    public LineageCosmeticLayer(RenderLayerParent<PlayerLikeEntity, PlayerModel<PlayerLikeEntity>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int light, PlayerLikeEntity player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // The pattern match also binds lineage, which the tier, family and genes reads below need.
        if (!(player instanceof LineageEntity lineage) || player.isInvisible()
                || lineage.tier().family() == LineageTier.Family.GIANT) return;

        float time = player.tickCount + partialTick;
        // Light is scaled from 0.25 up to 1 by the brighter of block and sky light. For example,
        // block 6 and sky 12 give 12/15 = 0.8, so bright is 0.25 + 0.6 = 0.85, and full darkness
        // still gives 0.25.
        float bright = 0.25f + 0.75f * Mth.clamp(Math.max(LightTexture.block(light), LightTexture.sky(light)) / 15f, 0f, 1f);
        // Fall flying and no gravity set the same airborne flag.
        CosmeticPartRenderer.Context ctx = new CosmeticPartRenderer.Context(time, limbSwing, limbSwingAmount,
                player.isSwimming(), player.isFallFlying() || player.isNoGravity(), player.isCrouching(),
                player.isInWater(), player.isSprinting(), player.onGround(),
                true,
                bright, 0f, player.getId(), false, time);

        PlayerModel<PlayerLikeEntity> parent = getParentModel();
        // The matrix array has seven slots but only six bones, so slot 6 gets a null model part.
        // Each slot is filled the first time a part needs it.
        Draw draw = new Draw(new VFXHelper.Layers(), new Matrix4f[7], poseStack,
                new ModelPart[]{parent.head, parent.body, parent.rightArm, parent.leftArm, parent.rightLeg, parent.leftLeg},
                parent.young, ctx);
        CompoundTag genes = lineage.genes();
        int stage = lineage.tier().stage();

        // Giants have already returned, so every family other than harpy is drawn as a fox.
        if (lineage.tier().family() == LineageTier.Family.HARPY) harpy(draw, genes, stage);
        else fox(draw, genes, stage);

        // This runs after all cosmetic calls, because the Layers only collects geometry until emit
        // sends it to the buffers with the current pose matrix.
        draw.layers.emit(buffers, poseStack.last().pose());
    }

    /**
     * One plumage pick colours the wings, crest, arm feathers and hip wings, and one tip pick
     * serves both the crest and the arm feathers, so these parts share colours from the same
     * genes.
     */
    private static void harpy(Draw draw, CompoundTag genes, int stage) {
        String plume = LineageLook.Trait.PLUMAGE.choice(genes);
        String tip = LineageLook.Trait.PLUME_TIP.choice(genes);
        draw.cosmetic(WINGS, "style", LineageLook.Trait.WING_STYLE.choice(genes), "color", plume, "show", "Always");
        // Talon scales are always switched on, and only their colour comes from the genes.
        draw.cosmetic(TALONS, "talon", LineageLook.Trait.TALON.choice(genes), "scales", "On",
                "scale_color", LineageLook.Trait.TALON_SCALES.choice(genes));
        if (stage >= 1) {
            draw.cosmetic(CREST, "plume", plume, "tip", tip);
            draw.cosmetic(ARM_FEATHERS, "plume", plume, "tip", tip);
        }
        if (stage >= 2) draw.cosmetic(HIP_WINGS, "style", LineageLook.Trait.HIP_WING_STYLE.choice(genes), "color", plume, "show", "Always");
    }

    /**
     * One fur pick is shared by the ears and tails so they match.
     */
    private static void fox(Draw draw, CompoundTag genes, int stage) {
        String fur = LineageLook.Trait.FUR.choice(genes);
        draw.cosmetic(EARS, "fur", fur, "inner", LineageLook.Trait.EAR_INNER.choice(genes), "tip", LineageLook.Trait.EAR_TIP.choice(genes));
        // The stage is capped at the last index, so stage 3 gives "Nine" and stage 7 reads index
        // 5, which is also "Nine".
        draw.cosmetic(TAILS, "count", TAIL_COUNTS[Math.min(stage, TAIL_COUNTS.length - 1)], "fur", fur, "tip", LineageLook.Trait.TAIL_TIP.choice(genes));
        if (stage >= 2) draw.cosmetic(MARKINGS, "style", LineageLook.Trait.MARK_STYLE.choice(genes), "color", LineageLook.Trait.MARK_COLOR.choice(genes));
        // Foxfire shows three flames from stage 3 and five from stage 5 on.
        if (stage >= 3) draw.cosmetic(FOXFIRE, "count", stage >= 5 ? "Five" : "Three", "color", LineageLook.Trait.FOXFIRE.choice(genes));
        if (stage >= 4) draw.cosmetic(MASK, "base", LineageLook.Trait.MASK_BASE.choice(genes), "accent", LineageLook.Trait.MASK_ACCENT.choice(genes));
    }

    /** One frame's drawing kit, grouped so the cosmetic routine reads as data. */
    private record Draw(VFXHelper.Layers layers, Matrix4f[] spaces, PoseStack poseStack,
                        ModelPart[] bones, boolean young, CosmeticPartRenderer.Context ctx) {
        /**
         * The picks are read as key/value pairs. A lone trailing key is skipped by the i + 1
         * bound, and an id missing from the catalog draws nothing.
         */
        void cosmetic(ResourceLocation id, String... picks) {
            CosmeticDef def = RaceCosmeticsClient.get(id);
            if (def == null) return;
            int[] values = def.defaults();
            for (int i = 0; i + 1 < picks.length; i += 2) OgreCosmeticLayer.choose(def, values, picks[i], picks[i + 1]);
            for (CosmeticDef.PartDef part : def.parts()) {
                // Bone indices above 6 are clamped onto the seventh slot. Each bone's space is
                // computed once per Draw and reused by every later part on that bone, so all
                // cosmetics in a frame share one space per bone. The bone == 0 flag marks the
                // head.
                int bone = Math.min(part.bone(), 6);
                if (spaces[bone] == null) spaces[bone] = OgreCosmeticLayer.space(poseStack, bone < bones.length ? bones[bone] : null, bone == 0, young);
                CosmeticPartRenderer.render(layers, spaces[bone], def, values, part, ctx);
            }
        }
    }
}
