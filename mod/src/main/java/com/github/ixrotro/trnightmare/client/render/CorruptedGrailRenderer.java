package com.github.ixrotro.trnightmare.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Item renderer of the Corrupted Grail (registered by DracoClientSetup).
 * The summoned weapon is drawn with the golden sword model, scaled up slightly, so it stays
 * visible in hand and in the GUI.
 */
public class CorruptedGrailRenderer extends BlockEntityWithoutLevelRenderer {
    private final ItemStack base = new ItemStack(Items.GOLDEN_SWORD);

    public CorruptedGrailRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        pose.pushPose();
        pose.translate(0.5F, 0.5F, 0.5F);
        if (context != ItemDisplayContext.GUI) pose.scale(1.1F, 1.1F, 1.1F);
        Minecraft.getInstance().getItemRenderer().renderStatic(this.base, context, light, overlay, pose, buffers,
                Minecraft.getInstance().level, 0);
        pose.popPose();
    }
}
