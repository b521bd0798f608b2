/*
 * A player render layer that draws the spirit-union form onto the posed third-person model. It
 * skips invisible players and players without a union element. It wraps the parent model's six
 * limbs into a Rig and sets this player's colors through SpiritUnionForms. It then draws with the
 * skin shape, entity id, render age and active ticks.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.manasmods.tensura.ability.magic.Element;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.PlayerSkin;

/**
 * Côté <em>client</em> : trace la forme de la fusion-esprit sur le modèle du joueur.
 */
public class SpiritUnionFormLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public SpiritUnionFormLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Rien sur un joueur invisible : la forme flotterait dans le vide.
        if (player.isInvisible()) {
            return;
        }
        Element element = SpiritUnionClientState.element(player);
        if (element == null) {
            return;
        }
        // The parent model has already been posed for this frame, so the Rig parts carry the
        // current animation.
        PlayerModel<AbstractClientPlayer> model = getParentModel();
        SpiritUnionForms.Rig rig = new SpiritUnionForms.Rig(
            model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg);
        // Couleurs de la forme pour ce joueur.
        SpiritUnionForms.useColors(SpiritUnionClientState.colors(player));
        // Uses ageInTicks as the time base, where the first-person arm passes tickCount plus the
        // partial tick.
        SpiritUnionForms.render(element, poseStack, buffers, rig, SpiritUnionClientState.cosmetics(player),
            player.getSkin().model() == PlayerSkin.Model.SLIM,
            player.getId(), ageInTicks, SpiritUnionClientState.activeTicks(player, partialTick));
    }
}
