/*
 * Draws dragon scale overlays on the first-person arm after the hand has been drawn. afterHand
 * returns early for invisible players or for a part that is neither model arm. Otherwise it builds
 * one sink bound to this arm's pose, light, side and skin model, and hands it to four magic layers
 * in turn; each may call it with a look, alpha and glow. An arcane-slayer pass runs last.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.client.event.ArcaneSlayerClient;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.PlayerSkin;

/**
 * Draws the dragon scale overlays on the first-person arm after the hand is rendered.
 */
public final class DragonScaleFirstPersonArm {

    private DragonScaleFirstPersonArm() {}

    public static void afterHand(PlayerModel<AbstractClientPlayer> model, PoseStack poseStack,
                                 MultiBufferSource buffers, int light,
                                 AbstractClientPlayer player, ModelPart arm) {
        if (player.isInvisible()) return;
        boolean right = arm == model.rightArm;
        // The arms are matched by identity, so any other part passed in is skipped.
        if (!right && arm != model.leftArm) return;

        float partialTick = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;

        // The sink captures everything but look, alpha and glow, so each layer supplies only those
        // three.
        DragonScaleSkins.Sink sink = (look, alpha, glow) -> DragonScaleSkins.renderArm(
                poseStack, buffers, light, arm, player, right, slim, look, alpha, glow);

        SteelMagicLayer.scales(player, partialTick, sink);
        DragonSlayerLayer.scales(player, partialTick, sink);
        ShadowDragonMagicLayer.scales(player, partialTick, sink);
        WhiteDragonMagicLayer.scales(player, partialTick, sink);
        ArcaneSlayerClient.renderFirstPersonArm(poseStack, buffers, model, player, arm);
    }
}
