/*
 * Renders a player's client-side Basquias armor over six model parts, and poses the aiming arm.
 * render finds the armor entity by player id and snapshots a matrix for each bone of the parent
 * model. It then computes a formation factor that grows over 16 ticks and shrinks while
 * dissolving, and passes each bone to VFXHelper.Firing.yggdraArmorPart before emitting all layers
 * at once. pose is a separate static hook that points the main arm along the head's direction
 * while the player's aim entity reports aiming.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.entity.basquias.BasquiasEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.dimension.DimensionType;

import org.joml.Matrix4f;

public class BasquiasLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public BasquiasLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        if (player.isInvisible()) return;
        BasquiasEntity armor = BasquiasEntity.clientArmor(player.getId());
        if (armor == null) return;
        PlayerModel<AbstractClientPlayer> model = getParentModel();
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        float bright = brightness(player, partialTick, packedLight);
        VFXHelper.Layers layers = new VFXHelper.Layers();

        // Each bone's index is passed on as its part index, so the order matters: head 0, body 1,
        // right arm 2, left arm 3, right leg 4, left leg 5.
        ModelPart[] bones = {model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg};
        Matrix4f[] spaces = new Matrix4f[bones.length];
        for (int i = 0; i < bones.length; i++) {
            poseStack.pushPose();
            bones[i].translateAndRotate(poseStack);
            // The matrix is copied because the entry is popped straight after, and each bone needs
            // its own snapshot that outlives the push/pop.
            spaces[i] = new Matrix4f(poseStack.last().pose());
            poseStack.popPose();
        }
        float alpha = armor.alpha(partialTick);
        float form = Mth.clamp(armor.age(partialTick) / 16f, 0f, 1f); // fully formed after 16 ticks
        // While dissolving, form is capped by 1 - dissolve. For example, an age of 20 ticks gives
        // form 1, and a dissolve of 0.3 then lowers it to 0.7.
        if (armor.dissolving()) form = Math.min(form, 1f - armor.dissolve(partialTick));
        for (int i = 0; i < bones.length; i++) {
            VFXHelper.Firing.yggdraArmorPart(layers, spaces[i], i, slim, ageInTicks, form, bright, alpha, player.getId());
        }
        // The layers are emitted once, after all six parts have been added.
        layers.emit(buffers, poseStack.last().pose());
    }

    public static void pose(HumanoidModel<?> model, LivingEntity entity) {
        if (!(entity instanceof Player player)) return;
        BasquiasEntity aim = BasquiasEntity.clientAim(player.getId());
        if (aim == null || !aim.aiming()) return;
        ModelPart arm = player.getMainArm() == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        // Subtracting half pi from the head pitch swings the arm from hanging down to pointing
        // forward, so it follows where the head looks.
        arm.xRot = model.head.xRot - Mth.HALF_PI;
        arm.yRot = model.head.yRot;
        arm.zRot = 0f;
    }

    // Brighter of block light and darkened sky light, never below 0.25.
    private static float brightness(AbstractClientPlayer player, float partial, int packed) {
        // Levels that are not ClientLevel get full brightness.
        if (!(player.level() instanceof ClientLevel level)) return 1f;
        DimensionType dimension = level.dimensionType();
        float block = LightTexture.getBrightness(dimension, LightTexture.block(packed));
        float sky = LightTexture.getBrightness(dimension, LightTexture.sky(packed)) * level.getSkyDarken(partial);
        // The result lies in 0.25..1. For example, block brightness 0.4 and darkened sky 0.2 give
        // 0.25 + 0.75·0.4 = 0.55.
        return 0.25f + 0.75f * Mth.clamp(Math.max(block, sky), 0f, 1f);
    }
}
