/*
 * Draws the projection as a real player model wearing a skin looked up from a UUID, plus a shimmer
 * emitter. skin() resolves the skin on every call, from the connection's player list or a default
 * skin. render chooses the wide or slim model from that skin, poses it from interpolated yaw and
 * pitch, and draws it translucent and tinted. It then emits the shimmer relative to the entity
 * origin, and both parts share the same lifeAlpha fade.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.merlin.MerlinProjectionEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Merlin's projection: the owner's skin on a translucent, tinted player model, plus a shimmer
 * effect.  The skin is looked up by the owner UUID (or the entity's own UUID without an owner);
 * the fade-in and fade-out share one alpha with the shimmer.
 */
public class MerlinProjectionRenderer extends EntityRenderer<MerlinProjectionEntity> {

    /**
     * This is the same downward shift vanilla living renderers apply after flipping the model, and
     * it puts the feet at the entity origin.
     */
    private static final float SKIN_Y_OFFSET = -1.501f;

    /**
     * Both models are baked once and shared by every projection this renderer draws; render picks
     * one per frame.
     */
    private final PlayerModel<MerlinProjectionEntity> wide, slim;

    public MerlinProjectionRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.wide = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false);
        this.slim = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        this.shadowRadius = 0.0f;
    }

    private static PlayerSkin skin(MerlinProjectionEntity entity) {
        UUID caster = entity.getOwnerUUID();
        UUID lookup = caster != null ? caster : entity.getUUID();
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener connection = mc.getConnection();
        // Player info exists only for players known to the current connection, and without a
        // connection the lookup is skipped.
        PlayerInfo info = connection == null ? null : connection.getPlayerInfo(lookup);
        // The fallback default skin is derived from the UUID, so the same UUID always gets the
        // same default skin.
        return info != null ? info.getSkin() : DefaultPlayerSkin.get(lookup);
    }

    @Override
    public ResourceLocation getTextureLocation(MerlinProjectionEntity entity) {
        return skin(entity).texture();
    }

    @Override
    public void render(MerlinProjectionEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffers, int light) {
        PlayerSkin skin = skin(entity);
        // SLIM skins use the slim-armed model, and any other model type uses the wide one.
        PlayerModel<MerlinProjectionEntity> model = skin.model() == PlayerSkin.Model.SLIM ? slim : wide;
        float bodyYaw = Mth.rotLerp(partialTicks, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTicks, entity.yHeadRotO, entity.yHeadRot);
        float pitch = Mth.lerp(partialTicks, entity.xRotO, entity.getXRot());
        float time = entity.tickCount + partialTicks;
        // ten ticks fading in, twenty fading out; the same value drives the shimmer below
        float lifeAlpha = Mth.clamp(time / 10f, 0f, 1f)
                * Mth.clamp((entity.lifetime() - time) / 20f, 0f, 1f);
        // The product of the two sines stays in [-1, 1], so shimmer wobbles between 0.76 and 1.0
        // at an irregular rate.
        float shimmer = 0.88f + 0.12f * Mth.sin(time * 0.7f) * Mth.sin(time * 0.23f);
        // For example, with a lifetime of 100 at time 90, lifeAlpha is 0.5, so alpha is at most
        // 0.5.
        float alpha = lifeAlpha * shimmer;
        // A modelHeight of 1.8 gives 0.9375, and 3.6 gives 1.875.
        float scale = (entity.modelHeight() / 1.8f) * 0.9375f;  // player models are drawn at 15/16 scale

        // The models are shared, so every pose field is reset each frame to stop state leaking
        // from one projection to another.
        model.attackTime = entity.getAttackAnim(partialTicks);
        model.riding = false;
        model.young = false;
        model.crouching = false;
        model.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        model.rightArmPose = HumanoidModel.ArmPose.EMPTY;
        model.setAllVisible(true);
        model.prepareMobModel(entity, 0f, 0f, partialTicks);
        // Limb swing is 0, so the legs stand still, and head yaw is made relative to the body and
        // wrapped into ±180.
        model.setupAnim(entity, 0f, 0f, time, Mth.wrapDegrees(headYaw - bodyYaw), pitch);

        poseStack.pushPose();
        // The yaw rotation and the negative x/y scale turn world space into the model's flipped
        // space, as vanilla does.
        poseStack.mulPose(Axis.YP.rotationDegrees(180f - bodyYaw));
        poseStack.scale(-scale, -scale, scale);
        poseStack.translate(0f, SKIN_Y_OFFSET, 0f);
        int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0f);
        // The translucent render type is what lets the colour's alpha below blend the model.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(skin.texture()));
        model.renderToBuffer(poseStack, vc, light, overlay,
                FastColor.ARGB32.color(Math.round(alpha * 150f), 216, 196, 255));
        // Popping before the emit returns the pose to the entity origin that the shimmer offsets
        // assume.
        poseStack.popPose();

        VFXHelper.Layers layers = new VFXHelper.Layers();
        Vec3 camPos = entityRenderDispatcher.camera.getPosition()
                .subtract(entity.getPosition(partialTicks));
        // The shimmer gets lifeAlpha without the shimmer factor, so only the fade is shared with
        // the model.
        VFXHelper.Firing.merlinProjectionShimmer(layers, null, camPos, Vec3.ZERO,
                entity.getBbWidth(), entity.modelHeight(), time, lifeAlpha, entity.getId());
        layers.emit(buffers, poseStack.last().pose());
        super.render(entity, entityYaw, partialTicks, poseStack, buffers, light);
    }
}
