package com.github.ixrotro.trnightmare.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Item renderer of Baal's Holy Sword (registered by DivineLightningClientSetup).
 * The summoned weapon is drawn with the netherite sword model, scaled up slightly, so it stays
 * visible in hand and in the GUI.
 */
public class BaalSwordRenderer extends BlockEntityWithoutLevelRenderer {
    private final ItemStack base = new ItemStack(Items.NETHERITE_SWORD);

    public BaalSwordRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        pose.pushPose();
        pose.translate(0.5F, 0.5F, 0.5F);
        if (context != ItemDisplayContext.GUI) pose.scale(1.15F, 1.15F, 1.15F);
        Minecraft.getInstance().getItemRenderer().renderStatic(this.base, context, light, overlay, pose, buffers,
                Minecraft.getInstance().level, 0);
        pose.popPose();
    }
}
