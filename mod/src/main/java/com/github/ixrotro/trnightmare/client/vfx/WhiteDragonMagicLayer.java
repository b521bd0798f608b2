package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.client.event.WhiteDragonMagicClient;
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
 * Layers a white dragon scale skin over players whose
 * {@linkplain WhiteDragonMagicClient client state} marks them as glowing.
 */
public class WhiteDragonMagicLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public WhiteDragonMagicLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Invisible players get no scale skin.
        if (player.isInvisible()) return;
        PlayerModel<AbstractClientPlayer> model = getParentModel();
        // The slim flag is passed on so the skin matches the player's arm model.
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        // The white-flash progress is 0, but hurt tinting still applies as on the body.
        int overlay = LivingEntityRenderer.getOverlayCoords(player, 0f);
        scales(player, partialTick, (look, alpha, t) -> DragonScaleSkins.render(
                poseStack, buffers, packedLight, overlay, model, player, slim, look, alpha, t));
    }

    /**
     * Emits the dragon scale skin for an entity the client knows is glowing -
     * no-op for anyone else (so it is safe to call from any render path).
     */
    public static void scales(LivingEntity player, float partialTick, DragonScaleSkins.Sink sink) {
        // Only bit 2 of the client state matters here; the other bits are ignored.
        if ((WhiteDragonMagicClient.state(player.getId()) & 2) == 0) return;
        var look = VFXHelper.Firing.whiteDragonScaleSkin();
        // Alpha is always full. The glow time includes the partial tick so it animates smoothly
        // between ticks.
        sink.accept(look, 1f, DragonScaleSkins.glow(look, player.tickCount + partialTick));
    }
}
