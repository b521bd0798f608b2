/*
 * Paints the bust onto the player model as a render layer. Each frame it reads the player's packed
 * body style and asks BustRig which cover applies, then draws only for SKIN or ARMOR. For each
 * side it builds one or two shapes from that style and paints them in the torso's space. Skin
 * draws a base pass plus an optional jacket grown 0.25 px. Armor grows the surface by 1 px and
 * paints every chestplate layer, then the enchantment glint.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * Draws the bust painted with the player's own skin, or with the worn
 * chestplate's armor texture, on the {@link BustRig} surface. Covers that add
 * nothing here (none, or an outfit) draw nothing.
 */
public class BodyStyleLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public BodyStyleLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        PlayerModel<AbstractClientPlayer> model = getParentModel();

        // The style is read once and passed to both cover and shapes, so the choice of cover and
        // the geometry come from the same value.
        int packed = BodyClientState.packed(player.getId());
        BustRig.Cover cover = BustRig.cover(player, packed, model);
        if (cover == BustRig.Cover.NONE || cover == BustRig.Cover.OUTFIT) return;

        // One pass per side: right first, then left.
        for (int hand = 0; hand < 2; hand++) {
            boolean left = hand == 1;

            // Each side gets its own push and pop, so the body transform never builds up across
            // passes or leaks into later layers.
            poseStack.pushPose();
            // Applies the body part's pivot and rotation, so the bust moves with the torso's
            // animation.
            model.body.translateAndRotate(poseStack);
            PoseStack.Pose pose = poseStack.last();

            // In BustRig.skin, v starts at vBase plus the bust's row, taken from the lift. At lift
            // index 0 the top is 2.4, which rounds to row 2, so the base pass starts at v 22 and
            // the jacket pass at v 38.
            if (cover == BustRig.Cover.SKIN) {
                // The wearer's own skin texture.
                VertexConsumer skin = bufferSource.getBuffer(RenderType.entityTranslucent(player.getSkin().texture()));
                // A white-flash amount of zero gives the same damage overlay the rest of the body
                // gets.
                int overlay = LivingEntityRenderer.getOverlayCoords(player, 0.0F);
                // Base layer from the body's texture rows.
                for (BustRig.Bust bust : BustRig.shapes(player, packed, left, partialTick, ageInTicks, 0.0F))
                    BustRig.skin(pose, skin, bust, left, 20.0F, 64.0F, 0xFFFFFFFF, packedLight, overlay);
                // The jacket is a second skin layer, grown slightly outward.
                if (player.isModelPartShown(PlayerModelPart.JACKET))
                    for (BustRig.Bust bust : BustRig.shapes(player, packed, left, partialTick, ageInTicks, 0.25F))
                        BustRig.skin(pose, skin, bust, left, 36.0F, 64.0F, 0xFFFFFFFF, packedLight, overlay);
            } else {
                // ARMOR: the chestplate's texture on a surface grown past the skin.
                for (BustRig.Bust bust : BustRig.shapes(player, packed, left, partialTick, ageInTicks, 1.0F))
                    armor(pose, bufferSource, player, bust, left, packedLight);
            }

            poseStack.popPose();
        }
    }

    /**
     * Paints the worn chestplate's own armor texture (every layer, honouring its
     * dye) across the bust faces.
     */
    private static void armor(PoseStack.Pose pose, MultiBufferSource bufferSource,
                              AbstractClientPlayer player, BustRig.Bust bust,
                              boolean left, int light) {
        ItemStack stack = player.getItemBySlot(EquipmentSlot.CHEST);
        // Returns early when the chest slot holds no ArmorItem, so nothing is drawn.
        if (!(stack.getItem() instanceof ArmorItem armor)) return;

        IClientItemExtensions extensions = IClientItemExtensions.of(stack);
        List<ArmorMaterial.Layer> layers = armor.getMaterial().value().layers();
        for (int i = 0; i < layers.size(); i++) {
            ArmorMaterial.Layer layer = layers.get(i);
            // Dyeable layers take the stack's dye, or the extension's default, forced to full
            // alpha. Other layers use -1, which is opaque white and so adds no tint.
            int defaultColor = layer.dyeable()
                    ? FastColor.ARGB32.opaque(DyedItemColor.getOrDefault(stack, extensions.getDefaultDyeColor(stack)))
                    : -1;
            int color = extensions.getArmorLayerTintColor(stack, player, layer, i, defaultColor);
            // A zero tint skips that layer entirely.
            if (color == 0) continue;

            // Passing false selects the outer-model texture, the one a chest slot uses.
            ResourceLocation texture = ClientHooks.getArmorTexture(
                    player, stack, layer, false, EquipmentSlot.CHEST);
            VertexConsumer buffer = bufferSource.getBuffer(RenderType.armorCutoutNoCull(texture));
            // Armor textures are 32 px tall, so vBase 20 with texH 32 maps the chest rows. The
            // five-argument overload fixes u at 20 and shifts the left side by 4.
            BustRig.skin(pose, buffer, bust, left, 20.0F, 32.0F,
                    color, light, OverlayTexture.NO_OVERLAY);
        }

        // The worn piece's enchantment shimmer carries onto the bust surface.
        if (stack.hasFoil())
            BustRig.skin(pose, bufferSource.getBuffer(RenderType.armorEntityGlint()),
                    bust, left, 20.0F, 32.0F, 0xFFFFFFFF, light, OverlayTexture.NO_OVERLAY);
    }
}
