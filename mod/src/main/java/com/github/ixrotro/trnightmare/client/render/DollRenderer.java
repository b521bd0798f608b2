package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.CosmeticPartRenderer;
import com.github.ixrotro.trnightmare.client.vfx.RaceCosmeticsClient;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticAdjust;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.github.ixrotro.trnightmare.feature.golemancy.AbstractDollEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.CasterDollEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Doll renderer.
 *
 * <p>The base is the baked humanoid model, which draws nothing itself: the body and wardrobe cosmetics bind to its six parts and
 * render through {@link CosmeticPartRenderer} into shared {@link VFXHelper.Layers}, alongside the doll's effects.</p>
 */
public class DollRenderer extends HumanoidMobRenderer<AbstractDollEntity, HumanoidModel<AbstractDollEntity>> {

    /**
     * One model pixel in blocks (1/16), so a SHIFT of 1 moves a bone 0.0625 blocks.
     */
    private static final float PX = 0.0625f;

    /**
     * Cosmetic model id per bone index: head, body, rightArm, leftArm, rightLeg, leftLeg. The body entry is empty; the body model is
     * chosen per doll type.
     */
    private static final String[] PARTS = {"doll_head", "", "doll_arm", "doll_arm", "doll_leg", "doll_leg"};

    /** Per-bone lateral shift in pixels. */
    private static final float[] SHIFT = {0, 0, -1, 1, 0, 0};

    public DollRenderer(EntityRendererProvider.Context context) {
        // Bakes the player layer for its six bones; 0.45 is the shadow radius.
        super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)), 0.45f);
        this.addLayer(new BodyLayer(this));
        this.addLayer(new HumanoidArmorLayer<>(
                this,
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()
        ));
        this.addLayer(new ArmoryArmorLayer<>(this));
        this.addLayer(new WardrobeLayer(this));
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractDollEntity entity) {
        // getRenderType returns null, so the base model never samples this texture; it only has to
        // be a valid location.
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    protected @Nullable RenderType getRenderType(AbstractDollEntity entity, boolean visible, boolean translucent, boolean glowing) {
        // Body geometry is emitted by BodyLayer; the base model renders nothing.
        return null;
    }

    @Override
    public boolean shouldRender(AbstractDollEntity entity, net.minecraft.client.renderer.culling.Frustum frustum, double x, double y, double z) {
        // The box grows by 1.5 blocks on every side so effects drawn beyond the hitbox still
        // render while the body itself is just off screen.
        return frustum.isVisible(entity.getBoundingBox().inflate(1.5));
    }

    @Override
    protected void scale(AbstractDollEntity entity, PoseStack pose, float partialTick) {
        // Scaling applies only while assembling; at 0 the pose is left untouched and the doll
        // draws at full size.
        int assemble = entity.assembleTicks();
        if (assemble > 0) {
            // t runs 0 to 40 as assembleTicks counts down from 40, and the scale eases from 0.6 to
            // 1.0. At assemble = 20 and partialTick 0, t / 40 = 0.5.
            float t = 40 - assemble + partialTick;
            float f = VFXHelper.MathHelper.easeOutCubic(Mth.clamp(t / 40f, 0f, 1f));
            pose.scale(0.6f + 0.4f * f, 0.6f + 0.4f * f, 0.6f + 0.4f * f);
        }
    }

    @Override
    public void render(AbstractDollEntity entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffer, int packedLight) {
        HumanoidModel<AbstractDollEntity> model = this.getModel();
        // Arm poses must be set before super.render, which poses the model from them.
        model.rightArmPose = entity.getMainHandItem().isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        model.leftArmPose = entity.getOffhandItem().isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        // A caster keeps the bow pose for 12 ticks after each cast, overriding the held-item pose.
        if (entity instanceof CasterDollEntity caster && caster.sinceCast(partialTick) < 12f) {
            model.rightArmPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
        }
        super.render(entity, entityYaw, partialTick, pose, buffer, packedLight);
        // Effects draw after the body and layers, with the same pose stack state.
        this.renderEffects(entity, partialTick, pose, buffer);
    }

    /**
     * Gates and fires the doll's effects: assembly, dormancy, pulse, command flash, possession, dash, the shared construct effects
     * and the status billboard for the doll under the crosshair.
     */
    private void renderEffects(AbstractDollEntity entity, float partialTick, PoseStack pose, MultiBufferSource buffer) {
        float time = entity.tickCount + partialTick;
        long locSeed = entity.getId();
        int assemble = entity.assembleTicks();
        // -1 marks no assembly, since assembleT >= 0 is the assembly test below.
        float assembleT = assemble > 0 ? 40 - assemble + partialTick : -1f;
        // Awakened dolls swap the tier colour for gold.
        int rune = entity.isAwakened() ? 0xFFD870 : entity.tier().rgb();
        float pulse = entity.sincePulse(partialTick);
        // The flash restarts on a command or a wake, whichever happened more recently.
        float command = Math.min(entity.sinceCommand(partialTick), entity.sinceWake(partialTick));
        float possess = entity.sincePossess(partialTick);
        // The status billboard shows only for the doll under the crosshair, within 24 blocks.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        boolean nameTag = mc.crosshairPickEntity == entity && mc.player != null
                && mc.player.distanceToSqr(entity) < 24 * 24;
        float dash = entity.sinceDash(partialTick);
        // These thresholds must match the windows checked below. When none holds, no layers are
        // built and nothing is emitted.
        boolean needsFx = assembleT >= 0 || entity.isDormant() || pulse < 24f || command < 14f || nameTag
                || possess < 52f || dash < 12f
                || GolemRenderer.hasConstructEffects(entity, partialTick);
        if (!needsFx) {
            return;
        }
        // The effects centre on a point just in front of the body at 1.2 blocks height.
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot) * Mth.DEG_TO_RAD;
        // Unit vector along the body's facing: yaw 0 gives (0, 0, 1).
        Vec3 frontLocal = new Vec3(-Mth.sin(bodyYaw), 0, Mth.cos(bodyYaw));
        Vec3 lanternCenter = frontLocal.scale(0.16).add(0, 1.2, 0);
        // The camera is made relative to the interpolated entity position, which is the origin of
        // the current pose.
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition().subtract(entity.getPosition(partialTick));
        // A copy, so later pushes and pops on the pose stack cannot change the matrix the effects
        // use.
        Matrix4f m = new Matrix4f(pose.last().pose());

        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Bounding-box height for the height-dependent effects.
        float entityHeight = entity.getBbHeight();
        if (assembleT >= 0f) {
            VFXHelper.Firing.golemAssemble(layers, m, cam, Vec3.ZERO, entityHeight, assembleT, entity.bodyRgb(), rune, locSeed);
        }
        if (entity.isDormant()) {
            VFXHelper.Firing.golemDormant(layers, m, cam, lanternCenter, time, rune, locSeed);
        }
        if (pulse < 24f) {
            VFXHelper.Firing.golemCrystalPulse(layers, m, cam, Vec3.ZERO, lanternCenter, pulse, 1.5f,
                    entity.accentRgb(), locSeed + (long) (time - pulse));
        }
        if (command < 14f) {
            VFXHelper.Firing.golemCommandFlash(layers, m, cam, lanternCenter, command, 0.8f, rune);
        }
        if (possess < 52f) {
            VFXHelper.Firing.dollPossess(layers, m, cam, lanternCenter, entityHeight, possess, entity.accentRgb(), locSeed);
        }
        // Dash: a trail along the doll's motion, else along its facing.
        if (dash < 12f) {
            // Below a squared speed of 1e-4 the motion is too small to give a direction, so the
            // facing vector is used.
            Vec3 trail = entity.getDeltaMovement().lengthSqr() > 1.0E-4 ? entity.getDeltaMovement() : frontLocal;
            VFXHelper.Firing.dollDash(layers, m, cam, Vec3.ZERO, trail, entityHeight, dash, entity.accentRgb(), locSeed + (long) (time - dash));
        }
        // Construct status effects shared with the golem renderer.
        GolemRenderer.constructEffects(entity, layers, m, cam, lanternCenter, entityHeight, time, partialTick,
                entity.accentRgb(), entity.bodyRgb(), locSeed);
        if (nameTag) {
            VFXHelper.Firing.golemStatus(layers, m, cam, new Vec3(0, entityHeight + 0.55, 0), 1f,
                    entity.getHealth() / Math.max(1f, entity.getMaxHealth()), entity.chargeFraction(), 1f);
        }
        // All effects are collected first and emitted in one pass.
        layers.emit(buffer, pose.last().pose());
    }

    // ---- Shared cosmetic helpers (used by the body and wardrobe layers) ----

    /** The part renderers' context from one entity sample; brightness tracks packed light. */
    static CosmeticPartRenderer.Context context(AbstractDollEntity entity, float partialTick, float limbSwing, float limbSwingAmount, int light) {
        float time = entity.tickCount + partialTick;
        // Brightness spans 0.25 to 1.0 from the brighter of block and sky light. Light 15 gives
        // 1.0, light 0 gives 0.25.
        float brightness = 0.25f + 0.75f * Mth.clamp(
                Math.max(net.minecraft.client.renderer.LightTexture.block(light), net.minecraft.client.renderer.LightTexture.sky(light)) / 15f, 0f, 1f);
        return new CosmeticPartRenderer.Context(time, limbSwing, limbSwingAmount,
                entity.isSwimming(), false, entity.isCrouching(), entity.isInWater(), entity.isSprinting(),
                entity.onGround(), false, brightness, 0f, entity.getId(), false, time);
    }

    /** Actives parsed from the entity's wardrobe tag. */
    static java.util.List<RaceCosmeticsClient.Active> wardrobe(AbstractDollEntity entity) {
        CompoundTag tag = entity.wardrobe();
        // An empty tag yields an empty immutable list, with no parsing.
        if (tag.isEmpty()) {
            return java.util.List.of();
        }
        net.minecraft.nbt.ListTag list = tag.getList("list", net.minecraft.nbt.Tag.TAG_COMPOUND);
        List<RaceCosmeticsClient.Active> out = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(entry.getString("id"));
            CosmeticDef def = id == null ? null : RaceCosmeticsClient.get(id);
            // Unparsable ids, unknown definitions and form cosmetics are skipped.
            if (def == null || def.form()) {
                continue;
            }
            int[] raw = entry.getIntArray("o");
            int[] values = def.defaults();
            // Slots missing from the tag keep their defaults, and extra tagged values are ignored.
            for (int k = 0; k < values.length && k < raw.length; k++) {
                // Colour slots carry the tagged RGB value through; plain indices wrap to valid choices.
                values[k] = def.options().get(k).colors() != null && raw[k] > 0 && (raw[k] & 0x1000000) != 0
                        ? raw[k] : Math.floorMod(raw[k], def.options().get(k).choices().size());
            }
            // A "flat" entry is drawn without outlines.
            out.add(new RaceCosmeticsClient.Active(def, values, !entry.getBoolean("flat"),
                    CosmeticAdjust.read(entry.getIntArray("t"))));
        }
        return out;
    }

    /** The six bone parts in cosmetic-bone order. */
    private static net.minecraft.client.model.geom.ModelPart[] bones(HumanoidModel<AbstractDollEntity> model) {
        // This order must match the PARTS and SHIFT indices and the bone numbers cosmetics use.
        return new net.minecraft.client.model.geom.ModelPart[] {
                model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg};
    }

    /** Sets a named option slot to a tagged RGB value (only if the definition declares that slot). */
    private static void set(CosmeticDef def, int[] values, String option, int rgb) {
        int index = def.optionIndex(option);
        if (index >= 0 && index < values.length) {
            // Sets the marker bit that wardrobe() checks, e.g. 0xFF0000 becomes 0x1FF0000.
            values[index] = 0x1000000 | (rgb & 0xFFFFFF);
        }
    }

    /**
     * Paints the doll's body from cosmetic parts bound to the baked model's six bones. The body bone uses the per-type body model,
     * the "banner" and "accent" slots take the doll's colours (darkened while dormant), and wardrobe cosmetics may hide bones.
     */
    static final class BodyLayer extends RenderLayer<AbstractDollEntity, HumanoidModel<AbstractDollEntity>> {
        BodyLayer(RenderLayerParent<AbstractDollEntity, HumanoidModel<AbstractDollEntity>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffer, int light, AbstractDollEntity entity,
                           float limbSwing, float limbSwingAmount, float partialTick, float age, float yaw, float pitch) {
            if (entity.isInvisible()) {
                return;
            }
            HumanoidModel<AbstractDollEntity> model = this.getParentModel();
            var bones = DollRenderer.bones(model);
            CosmeticPartRenderer.Context ctx = DollRenderer.context(entity, partialTick, limbSwing, limbSwingAmount, light);
            // Wardrobe cosmetics hide the listed base bones while their hide condition holds.
            boolean[] hidden = new boolean[bones.length];
            for (RaceCosmeticsClient.Active active : DollRenderer.wardrobe(entity)) {
                if (!active.def().hide().isEmpty() && CosmeticPartRenderer.test(active.def().hideWhen(), ctx)) {
                    for (int bone : active.def().hide()) {
                        // Out-of-range bone numbers in a hide list are ignored.
                        if (bone >= 0 && bone < hidden.length) {
                            hidden[bone] = true;
                        }
                    }
                }
            }
            int rune = entity.bodyRgb();
            int accent = entity.accentRgb();
            if (entity.isDormant()) {
                // Dormant dolls draw darker, with the accent shaded more than the body colour.
                rune = VFXHelper.Colors.shade(rune, -0.3f);
                accent = VFXHelper.Colors.shade(accent, -0.4f);
            }
            // The body renders without outlines.
            VFXHelper.Layers layers = new VFXHelper.Layers();
            layers.outlines = false;
            for (int i = 0; i < bones.length; i++) {
                if (hidden[i]) {
                    continue;
                }
                // The body bone uses the per-type body model.
                CosmeticDef def = NationBlockModels.get(i == 1 ? "doll_" + entity.dollType().id() + "_body" : PARTS[i]);
                if (def == null) {
                    continue;
                }
                pose.pushPose();
                // Captures this bone's space, then pops, so every bone starts again from the
                // entity root.
                bones[i].translateAndRotate(pose);
                if (SHIFT[i] != 0) {
                    // Arms shift one pixel sideways: the right arm by -0.0625 and the left by
                    // +0.0625.
                    pose.translate(SHIFT[i] * PX, 0, 0);
                }
                Matrix4f space = new Matrix4f(pose.last().pose());
                pose.popPose();
                int[] values = def.defaults();
                set(def, values, "banner", rune);
                set(def, values, "accent", accent);
                for (CosmeticDef.PartDef part : def.parts()) {
                    CosmeticPartRenderer.render(layers, space, def, values, part, ctx);
                }
            }
            // All bones are collected first and emitted once.
            layers.emit(buffer, pose.last().pose());
        }
    }

    /**
     * Renders every equipped wardrobe cosmetic onto the baked doll bones, split into outlined and flat layers.
     */
    static final class WardrobeLayer extends RenderLayer<AbstractDollEntity, HumanoidModel<AbstractDollEntity>> {
        WardrobeLayer(RenderLayerParent<AbstractDollEntity, HumanoidModel<AbstractDollEntity>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffer, int light, AbstractDollEntity entity,
                           float limbSwing, float limbSwingAmount, float partialTick, float age, float yaw, float pitch) {
            if (entity.isInvisible()) {
                return;
            }
            java.util.List<RaceCosmeticsClient.Active> actives = DollRenderer.wardrobe(entity);
            if (actives.isEmpty()) {
                return;
            }
            CosmeticPartRenderer.Context ctx = DollRenderer.context(entity, partialTick, limbSwing, limbSwingAmount, light);
            var bones = DollRenderer.bones(this.getParentModel());
            // Bone spaces copied on first use; index 6 is the entity root space.
            Matrix4f[] spaces = new Matrix4f[7];

            VFXHelper.Layers outlined = new VFXHelper.Layers();
            VFXHelper.Layers flat = new VFXHelper.Layers();
            flat.outlines = false;
            for (RaceCosmeticsClient.Active active : actives) {
                VFXHelper.Layers into = active.outline() ? outlined : flat;
                // The gel flag is set per cosmetic and cleared after it, so it never carries over
                // to the next cosmetic that shares this layer.
                into.gelBoxes = RaceCosmeticsClient.gel(active.def());
                for (CosmeticDef.PartDef part : active.def().parts()) {
                    // Bone numbers above 6 fall back to the root space.
                    int bone = Math.min(part.bone(), 6);
                    if (spaces[bone] == null) {
                        pose.pushPose();
                        // Root space (6) uses the pose as it stands, with no bone transform.
                        if (bone < bones.length) {
                            bones[bone].translateAndRotate(pose);
                        }
                        spaces[bone] = new Matrix4f(pose.last().pose());
                        pose.popPose();
                    }
                    // Apply the cosmetic's per-bone adjustment.
                    Matrix4f space = CosmeticPartRenderer.adjust(spaces[bone], active.def(), bone, active.adjust());
                    CosmeticPartRenderer.render(into, space, active.def(), active.values(), part, ctx);
                }
                into.gelBoxes = false;
            }
            // Outlined cosmetics are emitted before flat ones.
            outlined.emit(buffer, pose.last().pose());
            flat.emit(buffer, pose.last().pose());
        }
    }
}
