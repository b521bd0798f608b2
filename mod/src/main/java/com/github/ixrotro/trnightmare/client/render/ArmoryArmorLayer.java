package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.render.entity.PrimordialDressing;
import com.github.ixrotro.trnightmare.client.vfx.BustRig;
import com.github.ixrotro.trnightmare.client.vfx.CosmeticPartRenderer;
import com.github.ixrotro.trnightmare.client.vfx.RaceCosmeticsClient;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.github.ixrotro.trnightmare.gear.ArmoryArmorItem;
import com.github.ixrotro.trnightmare.gear.RegaliaArmorItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Draws the data-driven {@link CosmeticDef} of each worn {@link ArmoryArmorItem}
 * or {@link RegaliaArmorItem} (or a {@link PrimordialDressing} piece when the
 * slot is empty) over the wearer. A player gets its context from
 * {@link RaceCosmeticsClient}, other entities a neutral one. One batched
 * {@link VFXHelper.Layers} serves every slot and part.
 *
 * <p>Chest pieces with a {@code "bust"} spec also get a shell over each bust
 * from {@link BustRig}, painted in the spec's resolved color, and their narrow
 * body parts are pushed forward to clear it.
 */
public class ArmoryArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    public ArmoryArmorLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // An invisible wearer gets no pieces, not even wardrobe costumes.
        if (entity.isInvisible()) return;
        M model = getParentModel();
        // Index order must match part.bone values: 0 head, 1 body, 2 right arm, 3 left arm, 4
        // right leg, 5 left leg.
        ModelPart[] bones = {model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg};
        // Bone transforms are captured at most once per frame and shared by every slot.
        Matrix4f[] spaces = new Matrix4f[bones.length];
        // Created lazily on the first piece that draws, then shared by all of them.
        VFXHelper.Layers layers = null;
        CosmeticPartRenderer.Context ctx = null;
        for (EquipmentSlot slot : SLOTS) {
            ItemStack stack = entity.getItemBySlot(slot);
            boolean worn = stack.getItem() instanceof ArmoryArmorItem || stack.getItem() instanceof RegaliaArmorItem;
            // Without a worn piece, the slot may still be dressed from the wardrobe.
            PrimordialDressing.Piece costume = worn ? null : PrimordialDressing.piece(entity, slot);
            if (!worn && costume == null) continue;
            // costume is non-null on this path, because the worn-or-costume check above continues
            // otherwise.
            ResourceLocation id = worn ? BuiltInRegistries.ITEM.getKey(stack.getItem()) : costume.id();
            CosmeticDef def = ArmorModels.get(id);
            if (def == null) continue;
            // No head piece while the head is hidden.
            if (slot == EquipmentSlot.HEAD && !model.head.visible) continue;
            if (RaceCosmeticsClient.hidesArmor(entity, slot)) continue;
            if (RaceCosmeticsClient.hidesWornArmor(entity)) continue;

            // ctx and layers are created together, so ctx is set whenever layers is. A frame with
            // nothing to draw creates neither and emits nothing.
            if (layers == null) {
                ctx = context(entity, partialTick, limbSwing, limbSwingAmount, packedLight);
                layers = new VFXHelper.Layers();
                layers.outlines = false;
            }
            int[] values = worn ? ArmorTint.values(def, stack) : costume.values();
            // Only the chest slot gets busts, and only when its model has a "bust" spec.
            BustRig.Bust[] busts = slot == EquipmentSlot.CHEST ? busts(entity, model, id, partialTick, ageInTicks) : null;
            for (CosmeticDef.PartDef part : def.parts()) {
                int bone = Math.min(part.bone(), 5);
                if (spaces[bone] == null) {
                    poseStack.pushPose();
                    // Push and pop keep the shared pose stack unchanged after each bone capture.
                    bones[bone].translateAndRotate(poseStack);
                    spaces[bone] = new Matrix4f(poseStack.last().pose());
                    poseStack.popPose();
                }
                Matrix4f space = spaces[bone];
                if (busts != null && bone == 1 && narrow(part)) {
                    // Push narrow body parts forward by the bust depth.
                    float push = BustRig.push(busts, part);
                    // push is in model units, and dividing by 16 converts it to blocks along the
                    // body's z.
                    if (push != 0f) space = new Matrix4f(space).translate(0, 0, push / 16f);
                }
                CosmeticPartRenderer.render(layers, space, def, values, part, ctx);
            }
            // One shell per bust on the body bone, in the bust spec's color.
            if (busts != null) {
                // The body space may still be missing when none of the piece's parts sit on the
                // body bone.
                if (spaces[1] == null) {
                    poseStack.pushPose();
                    model.body.translateAndRotate(poseStack);
                    spaces[1] = new Matrix4f(poseStack.last().pose());
                    poseStack.popPose();
                }
                String spec = ArmorModels.bust(id);
                int rgb = ArmorTint.resolve(def, values, spec == null ? "#FFFFFF" : spec);
                // ctx is set here, because layers was created on this slot or an earlier one.
                for (BustRig.Bust bust : busts) shell(layers, spaces[1], bust, rgb, ctx.bright());
            }
        }
        // Everything is emitted once, after all slots, as one batch.
        if (layers != null) layers.emit(buffer, poseStack.last().pose());
    }

    /**
     * The busts to shell for a piece, or null when the piece has no {@code "bust"}
     * spec. Players use their live {@link BustRig}; other entities get theirs
     * from {@link PrimordialDressing}.
     */
    private static BustRig.Bust @Nullable [] busts(LivingEntity entity, HumanoidModel<?> model, ResourceLocation id,
                                                    float partialTick, float ageInTicks) {
        if (ArmorModels.bust(id) == null) return null;
        if (entity instanceof AbstractClientPlayer player && model instanceof PlayerModel<?> playerModel) {
            // PlayerModel is generic, so this unchecked cast relies on the wearer being an
            // AbstractClientPlayer.
            return BustRig.busts(player, (PlayerModel<AbstractClientPlayer>) playerModel, partialTick, ageInTicks);
        }
        return PrimordialDressing.busts(entity, partialTick, ageInTicks, 0f);
    }

    /** Whether a part is a sized box narrower than 5 model units. */
    public static boolean narrow(CosmeticDef.PartDef part) {
        // Only the x extent counts. A part from x = -2 to 2 is 4 wide and narrow; a 6-wide part is
        // not.
        return part.from() != null && part.to() != null && Math.abs(part.to()[0] - part.from()[0]) < 5f;
    }

    /** Paint one bust's shell, darkened by the brightness and shaded per face. */
    public static void shell(VFXHelper.Layers layers, Matrix4f m, BustRig.Bust b, int rgb, float bright) {
        // The clamp keeps brightness within 0..1 before blending.
        int lit = VFXHelper.Colors.lerpRgb(Mth.clamp(bright, 0f, 1f), 0, rgb);
        int front = VFXHelper.Colors.pack(1f, lit);
        int side = VFXHelper.Colors.pack(1f, VFXHelper.Colors.shade(lit, -0.22f));
        int under = VFXHelper.Colors.pack(1f, VFXHelper.Colors.shade(lit, -0.4f));
        // Faces are shaded relative to the lit color: the top is 0.08 lighter, the sides 0.22
        // darker and the underside 0.4 darker.
        int top = VFXHelper.Colors.pack(1f, VFXHelper.Colors.shade(lit, 0.08f));
        quad(layers, m, b.front(), front);
        quad(layers, m, b.under(), under);
        quad(layers, m, b.upper(), top);
        quad(layers, m, b.sideLow(), side);
        quad(layers, m, b.sideHigh(), side);
    }

    private static void quad(VFXHelper.Layers layers, Matrix4f m, Vec3[] p, int color) {
        // 0.0625 is 1/16, converting the bust's model-unit points to blocks.
        double s = 0.0625;
        VFXHelper.Shapes.drawTwoSidedQuad(layers.dark, m, p[0].scale(s), p[1].scale(s),
                p[3].scale(s), p[2].scale(s), color, color, color, color);
    }

    private static CosmeticPartRenderer.Context context(LivingEntity entity, float partialTick,
                                                        float limbSwing, float limbSwingAmount, int packedLight) {
        if (entity instanceof Player player) {
            return RaceCosmeticsClient.context(player, partialTick, limbSwing, limbSwingAmount, packedLight);
        }
        float t = entity.tickCount + partialTick;
        float block = LightTexture.block(packedLight);
        float sky = LightTexture.sky(packedLight);
        // Lit by the light level the entity stands in, with a small floor.
        float bright = 0.25f + 0.75f * Mth.clamp(Math.max(block, sky) / 15f, 0f, 1f);
        // A non-player gets a context built from its own movement flags, with the wardrobe flag
        // set when it has one.
        return new CosmeticPartRenderer.Context(t, limbSwing, limbSwingAmount, entity.isSwimming(),
                entity.isFallFlying(), entity.isCrouching(), entity.isInWater(), entity.isSprinting(),
                entity.onGround(), PrimordialDressing.wardrobe(entity) != null, bright, 0f, entity.getId(), false, t);
    }
}
