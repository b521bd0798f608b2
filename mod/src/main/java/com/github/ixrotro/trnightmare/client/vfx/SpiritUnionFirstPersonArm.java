/*
 * Draws the spirit-union form over the first-person arm whenever the player has a union element on
 * the client. On each RenderArmEvent it takes the player renderer's model and resets it to a
 * neutral pose. It then passes the chosen arm part to SpiritUnionForms together with the player's
 * colors, cosmetics, skin shape and timing, and the colors must be set before the draw call.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import io.github.manasmods.tensura.ability.magic.Element;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderArmEvent;

/**
 * Côté <em>client</em> : trace la forme de la fusion-esprit sur le bras vu en première
 * personne, posée sur le vrai bras du modèle ({@code PlayerModel.rightArm} ou
 * {@code leftArm}).
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class SpiritUnionFirstPersonArm {

    private SpiritUnionFirstPersonArm() {
    }

    @SubscribeEvent
    public static void onRenderArm(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        Element element = SpiritUnionClientState.element(player);
        // A null element means there is no form to draw, so the arm renders as usual.
        if (element == null) {
            return;
        }
        // Only a PlayerRenderer exposes the PlayerModel whose arm parts the form follows.
        if (!(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer)) {
            return;
        }
        boolean right = event.getArm() == HumanoidArm.RIGHT;
        float partialTick = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
        PlayerModel<AbstractClientPlayer> model = renderer.getModel();
        // Pose neutre : ni coup, ni accroupi, ni nage.
        model.attackTime = 0.0F;
        model.crouching = false;
        model.swimAmount = 0.0F;
        // The model is shared with third-person rendering, so its flags are reset and it is
        // re-animated with zero swing, age, yaw and pitch.
        model.setupAnim(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        ModelPart arm = right ? model.rightArm : model.leftArm;
        // This comes after setupAnim, which would otherwise overwrite it, so the form hangs
        // straight down.
        arm.xRot = 0.0F;
        // Mêmes couleurs que sur le corps.
        SpiritUnionForms.useColors(SpiritUnionClientState.colors(player));
        SpiritUnionForms.renderFirstPersonArm(element, event.getPoseStack(), event.getMultiBufferSource(),
            arm, right, SpiritUnionClientState.cosmetics(player),
            player.getSkin().model() == PlayerSkin.Model.SLIM, player.getId(),
            player.tickCount + partialTick, SpiritUnionClientState.activeTicks(player, partialTick));
    }
}
