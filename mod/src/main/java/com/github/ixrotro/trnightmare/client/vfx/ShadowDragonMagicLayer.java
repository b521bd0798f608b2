package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.client.event.ShadowDragonMagicClient;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.LivingEntity;

/**
 * Renders the shadow-dragon magic scale skin (see {@link DragonScaleSkins}) on a player while
 * their synced state carries the transform flag (bit 1).
 */
public class ShadowDragonMagicLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public ShadowDragonMagicLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                       AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        // Invisible players get no scale skin.
        if (player.isInvisible()) return;

        PlayerModel<AbstractClientPlayer> model = this.getParentModel();
        // Slim-armed skins need the matching arm geometry.
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        // Hurt flash matches the body, taken with a partial of 0.
        int overlay = LivingEntityRenderer.getOverlayCoords(player, 0f);

        // Shares the decision in scales() so other renderers can reuse it with their own sink.
        scales(player, partialTick, (look, alpha, glow) ->
                DragonScaleSkins.render(poseStack, buffers, packedLight, overlay,
                        model, player, slim, look, alpha, glow));
    }

    /** Scales decision for any living entity: when the transform flag is set, hands the magic
     *  scale skin to the sink at full alpha with its time-based glow. */
    public static void scales(LivingEntity player, float partialTick,
                              DragonScaleSkins.Sink sink) {
        // bit 1 = transform flag
        if ((ShadowDragonMagicClient.state(player.getId()) & 2) == 0) return;
        DragonScaleSkins.Look look = VFXHelper.Firing.shadowDragonScaleSkin();
        // Glow is driven by ticks plus the partial tick so it animates smoothly between ticks;
        // alpha is always 1.
        sink.accept(look, 1f, DragonScaleSkins.glow(look, player.tickCount + partialTick));
    }
}
