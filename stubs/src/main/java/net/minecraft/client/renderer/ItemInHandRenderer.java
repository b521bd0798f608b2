// Stand-in for Minecraft's ItemInHandRenderer: the first-person hands with NeoForge's RenderHandEvent and RenderArmEvent;
// held-item drawing does nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ItemInHandRenderer {
    /**
     * Draws nothing, where the game draws the held item through the item renderer.
     */
    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext ctx, boolean leftHand, PoseStack pose, MultiBufferSource buffers, int light) {}

    /** Each hand holding something (the main hand always): its RenderHandEvent, then the item, or the bare arm. */
    public void renderHandsWithItems(float partialTick, PoseStack pose, MultiBufferSource.BufferSource buffers, LocalPlayer player, int light) {
        float pitch = player.getViewXRot(partialTick), swing = player.getAttackAnim(partialTick);
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (hand == InteractionHand.OFF_HAND && stack.isEmpty()) continue;
            // Equip progress is always 0 here, where the game passes how far the hand has lowered
            // for an item change.
            if (NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, pose, buffers, light, partialTick, pitch, hand == InteractionHand.MAIN_HAND ? swing : 0f, 0f, stack)).isCanceled()) continue;
            boolean main = hand == InteractionHand.MAIN_HAND;
            if (!stack.isEmpty()) renderItem(player, stack, main ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, !main, pose, buffers, light);
            else if (!player.isInvisible()) NeoForge.EVENT_BUS.post(new RenderArmEvent(pose, buffers, light, player, player.getMainArm()));
        }
    }
}
