package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.client.event.DragonSlayerMagicClient;
import com.github.ixrotro.trnightmare.client.event.SteelMagicClient;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Côté <em>client</em> : les magies d'acier tenues au bras principal — massue, lame divine,
 * tronçonneuse ou lame de force du dragon de fer —, le gantelet au poignet, et les écailles
 * d'acier sur la peau.
 */
public class SteelMagicLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final float PX = 1F / 16F;
    /** Direction de la lumière des reflets. */
    private static final Vec3 LIGHT = new Vec3(0.30, -0.80, -0.50).normalize();
    private static final Vec3 DOWN_ARM = new Vec3(0, 1, 0);
    private static final Vec3 FLAT = new Vec3(0, 0, 1);

    public SteelMagicLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (player.isInvisible()) {
            return;
        }
        int id = player.getId();
        int state = SteelMagicClient.state(id);
        float club = SteelMagicClient.clubAge(id, partialTick);
        float blade = SteelMagicClient.swingAge(id, partialTick);
        // Nothing is drawn without state bits or a club in progress. A negative club age means
        // there is no club.
        if (state == 0 && club < 0) {
            return;
        }
        PlayerModel<AbstractClientPlayer> model = getParentModel();
        // True for the slim skin model, where the wrist sits 0.5 unit in instead of 1.
        boolean steve = player.getSkin().model() == PlayerSkin.Model.SLIM;
        boolean rightArm = player.getMainArm() == HumanoidArm.RIGHT;
        ModelPart arm = rightArm ? model.rightArm : model.leftArm;
        float time = player.tickCount + partialTick;

        VFXHelper.Layers layers = new VFXHelper.Layers();

        // Les armes partent de la main, dans l'espace du bras principal.
        Matrix4f armSpace = space(poseStack, arm);
        // Mirrors X for the right arm. For example, a right arm on the wide model gives wristX =
        // −1/16 block.
        double sign = rightArm ? -1.0 : 1.0;
        double wristX = sign * (steve ? 0.5 : 1.0) * PX;
        Vec3 cuff = new Vec3(wristX, 4.0 * PX, 0.0);
        Vec3 point = new Vec3(wristX, 9.5 * PX, 0.0);
        boolean wielded = false;
        // Only one weapon is drawn, in priority order: club, then divine blade outside a swing,
        // then chainsaw, then force blade.
        if (club >= 0) {
            // La massue : sa longueur vient du paquet, étirée par clubExtend.
            var timed = SteelMagicClient.club(id);
            // With no packet the reach is 0, so the pillar has no length.
            float reach = timed == null ? 0.0F : timed.packet().value();
            VFXHelper.Firing.steelPillar(layers, armSpace, point, DOWN_ARM, FLAT,
                reach * SteelMagicClient.clubExtend(club), 1.0F, LIGHT);
            wielded = true;
        } else if ((state & 8) != 0 && blade < 0) {
            // La lame divine, hors coup : elle croît de 0,6 à 8 blocs.
            float grow = VFXHelper.MathHelper.easeOutCubic(SteelMagicClient.godGrow(id, partialTick));
            // For example, grow 0.5 gives 0.6 + 3.7 = 4.3 blocks.
            VFXHelper.Firing.steelGodBlade(layers, armSpace, point, DOWN_ARM, FLAT,
                0.6 + 7.4 * grow, 1.0F, LIGHT, grow);
            wielded = true;
        } else if ((state & 1) != 0 && player.getMainHandItem().isEmpty()) {
            // La tronçonneuse et ses étincelles, main vide seulement.
            VFXHelper.Firing.steelChainsaw(layers, armSpace, point, DOWN_ARM, FLAT, 1.05,
                time, 1.0F, LIGHT);
            VFXHelper.Firing.steelChainsawSparks(layers, armSpace, point, DOWN_ARM, FLAT, 1.05,
                time, 1.0F);
            wielded = true;
        } else if (isSteelForce(id) && player.getMainHandItem().isEmpty()) {
            // La lame de force du dragon de fer, main vide seulement.
            VFXHelper.Firing.ironDragonForceBlade(layers, armSpace, point, DOWN_ARM, FLAT, 0.6, 1.0F, LIGHT);
            wielded = true;
        }
        // Le gantelet accompagne toute arme, et la lame divine même en plein coup.
        if (wielded || (state & 8) != 0) {
            VFXHelper.Firing.steelGauntlet(layers, armSpace, cuff, DOWN_ARM, FLAT, 0.3875, 1.0F, LIGHT, 0.0F);
        }

        int overlay = LivingEntityRenderer.getOverlayCoords(player, 0.0F);
        scales(player, partialTick, (look, alpha, glow) ->
            DragonScaleSkins.render(poseStack, buffers, packedLight, overlay,
                model, player, steve, look, alpha, glow));

        // Everything collected is emitted at once in the layer's base pose. Each weapon already
        // carries its own copied arm matrix.
        layers.emit(buffers, poseStack.last().pose());
    }

    /**
     * Les écailles d'acier sur la peau : présentes si le bit 2 est levé et que la force du
     * dragon de fer est inactive ; leur chaleur suit {@code heat} quand le bit 4 est levé.
     */
    public static void scales(LivingEntity entity, float partialTick, DragonScaleSkins.Sink render) {
        int id = entity.getId();
        int state = SteelMagicClient.state(id);
        if ((state & 2) != 0 && !isSteelForce(id)) {
            float rush = (state & 4) != 0 ? SteelMagicClient.heat(id, partialTick) : 0.0F;
            render.accept(VFXHelper.Firing.ironDragonScaleSkin(), 1.0F, rush);
        }
    }

    /** Force du dragon de fer active, d'après l'état de {@link DragonSlayerMagicClient}. */
    private static boolean isSteelForce(int id) {
        // Bit 0x04000000 of the dragon-slayer state marks the iron dragon force.
        return (DragonSlayerMagicClient.state(id) & 0x04000000) != 0;
    }

    /** Copie de la matrice de {@code bone}, sans laisser de trace sur la pile. */
    private static Matrix4f space(PoseStack poseStack, ModelPart bone) {
        poseStack.pushPose();
        bone.translateAndRotate(poseStack);
        // Copied so that later pushes and pops on the stack cannot change the returned matrix.
        Matrix4f matrix = new Matrix4f(poseStack.last().pose());
        poseStack.popPose();
        return matrix;
    }
}
