/*
 * Draws an illusion entity in one of two ways, then overlays a shimmer. If the entity copies a
 * player, a wide or slim player model is posed from the illusion's own rotations and walk cycle.
 * That model is drawn translucent with the source player's skin, with alpha built from an 8-tick
 * fade-in, a 20-tick fade-out and a flicker. Otherwise the live source entity, found by id, is
 * drawn with its own renderer while its rotation fields temporarily hold the illusion's values.
 * The shimmer uses the alpha without the flicker.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.invasion.HerrittIllusionEntity;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the illusion either as a translucent copy of a player (using that player's
 * skin) or by delegating to the renderer of a living source entity, plus a shimmer
 * effect on top.
 */
public class HerrittIllusionRenderer extends EntityRenderer<HerrittIllusionEntity> {
    // One wide and one slim player model, chosen per frame from the skin.
    private final PlayerModel<HerrittIllusionEntity> wide;
    private final PlayerModel<HerrittIllusionEntity> slim;

    public HerrittIllusionRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        wide = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false);
        slim = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        shadowRadius = 0.3F;
    }

    private static PlayerSkin skin(HerrittIllusionEntity entity) {
        UUID source = entity.sourceId();
        // The source player's id is used when present. Otherwise the illusion's own UUID is looked
        // up, so a skin can be found even without a source.
        UUID id = source != null ? source : entity.getUUID();
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        PlayerInfo info = connection == null ? null : connection.getPlayerInfo(id);
        // Unknown players fall back to the default skin for the id.
        return info != null ? info.getSkin() : DefaultPlayerSkin.get(id);
    }

    @Override
    public ResourceLocation getTextureLocation(HerrittIllusionEntity entity) {
        // The texture comes from the same skin lookup as copyPlayer, so both agree on which skin
        // is used.
        return skin(entity).texture();
    }

    @Override
    public void render(HerrittIllusionEntity entity, float entityYaw, float partialTicks, PoseStack pose,
            MultiBufferSource buffers, int packedLight) {
        float age = entity.tickCount + partialTicks;
        // The illusion fades in from 0 to 1 over its first 8 ticks.
        float appear = Mth.clamp(age / 8.0F, 0.0F, 1.0F);
        // Fade out over the last 20 ticks of its life.
        float fadeOut = Mth.clamp((entity.life() - age) / 20.0F, 0.0F, 1.0F);
        float alpha = appear * fadeOut;
        // The flicker stays between 0.7 and 1.0. It is 0.85 plus or minus 0.15 times the product
        // of two sines at different rates.
        float phase = 0.85F + 0.15F * Mth.sin(age * 0.9F) * Mth.sin(age * 0.31F);

        if (entity.copiesPlayer()) {
            // Only the player copy takes the flickering alpha. A source copy is drawn by its own
            // renderer without this alpha.
            copyPlayer(entity, partialTicks, age, alpha * phase, pose, buffers, packedLight);
        } else {
            copySource(entity, partialTicks, pose, buffers, packedLight);
        }
        VFXHelper.Layers layers = new VFXHelper.Layers();
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition().subtract(entity.getPosition(partialTicks));
        // The shimmer is sized to the illusion's box and fades with the same appear and fade-out
        // curves.
        VFXHelper.Firing.herrittIllusionShimmer(layers, null, cam, Vec3.ZERO, entity.getBbWidth(),
                entity.getBbHeight(), age, alpha, entity.getId());
        layers.emit(buffers, pose.last().pose());
        super.render(entity, entityYaw, partialTicks, pose, buffers, packedLight);
    }

    /**
     * Draws a player model with the source player's skin and the illusion's own pose,
     * tinted and translucent.
     */
    private void copyPlayer(HerrittIllusionEntity entity, float partialTicks, float age, float alpha, PoseStack pose,
            MultiBufferSource buffers, int packedLight) {
        PlayerSkin skin = skin(entity);
        // The arm model is picked per frame from the skin, so the slim model is used whenever the
        // skin reports SLIM.
        PlayerModel<HerrittIllusionEntity> model = skin.model() == PlayerSkin.Model.SLIM
                ? slim : wide;

        float bodyYaw = Mth.rotLerp(partialTicks, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTicks, entity.yHeadRotO, entity.yHeadRot);
        float headPitch = Mth.lerp(partialTicks, entity.xRotO, entity.getXRot());
        float walkAnimationSpeed = Math.min(1.0F, entity.walkAnimation.speed(partialTicks));
        float walkAnimationPos = entity.walkAnimation.position(partialTicks);
        // Scale the player model to the illusion's height.
        float scale = entity.getBbHeight() / 1.8F * 0.9375F;

        // Reset model state so nothing carries over from other renders.
        model.attackTime = 0.0F;
        model.riding = false;
        model.young = false;
        model.crouching = false;
        model.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        model.rightArmPose = HumanoidModel.ArmPose.EMPTY;
        model.setAllVisible(true);
        // prepareMobModel runs before setupAnim, and setupAnim takes the head yaw relative to the
        // body, wrapped into -180 to 180 degrees.
        model.prepareMobModel(entity, walkAnimationPos, walkAnimationSpeed, partialTicks);
        model.setupAnim(entity, walkAnimationPos, walkAnimationSpeed, age,
                Mth.wrapDegrees(headYaw - bodyYaw), headPitch);

        pose.pushPose();
        // This is the usual living-entity transform: rotate to the body yaw, flip X and Y into
        // model space, then shift down 1.501 so the feet land at the entity origin.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
        pose.scale(-scale, -scale, scale);
        pose.translate(0.0F, -1.501F, 0.0F);
        // The overlay comes from the illusion's own state, with no white flash.
        int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0.0F);
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(skin.texture()));
        // Alpha is capped at 175 of 255, so even a fully faded-in copy stays see-through. For
        // example, an alpha of 0.5 gives 88. The RGB values give it a fixed tint.
        int color = FastColor.ARGB32.color(Math.round(Mth.clamp(alpha, 0.0F, 1.0F) * 175.0F), 255, 200, 242);
        model.renderToBuffer(pose, vc, packedLight, overlay, color);
        pose.popPose();
    }

    /**
     * Renders the living source entity with its own renderer, posed with the
     * illusion's rotations.
     */
    private void copySource(HerrittIllusionEntity entity, float partialTicks, PoseStack pose,
            MultiBufferSource buffers, int packedLight) {
        Entity source = entity.level().getEntity(entity.sourceEntityId());
        // Rendering is skipped when the source is missing, not a living entity, not alive, or
        // itself an illusion. That last case keeps one illusion from drawing another through this
        // path.
        if (!(source instanceof LivingEntity living) || source instanceof HerrittIllusionEntity || !source.isAlive()) return;
        EntityRenderer<? super LivingEntity> renderer = this.entityRenderDispatcher.getRenderer(living);
        // Swap in the illusion's rotations while delegating, then restore.
        float savedBodyRotO = living.yBodyRotO;
        float savedBodyRot = living.yBodyRot;
        float savedHeadRotO = living.yHeadRotO;
        float savedHeadRot = living.yHeadRot;
        float savedXRotO = living.xRotO;
        float savedXRot = living.getXRot();
        float savedYRotO = living.yRotO;
        float savedYRot = living.getYRot();

        // The source is temporarily given the illusion's current and previous rotations, so its
        // own renderer interpolates the illusion's facing.
        living.yBodyRotO = entity.yBodyRotO;
        living.yBodyRot = entity.yBodyRot;
        living.yHeadRotO = entity.yHeadRotO;
        living.yHeadRot = entity.yHeadRot;
        living.xRotO = entity.xRotO;
        living.setXRot(entity.getXRot());
        living.yRotO = entity.yRotO;
        living.setYRot(entity.getYRot());
        // The finally block puts the saved rotations back even if the delegated render throws, so
        // the real entity keeps its own facing.
        try {
            // The yaw passed to the source renderer is interpolated from the illusion, not from
            // the source.
            float yaw = Mth.lerp(partialTicks, entity.yRotO, entity.getYRot());
            renderer.render(living, yaw, partialTicks, pose, buffers, packedLight);
        } finally {
            living.yBodyRotO = savedBodyRotO;
            living.yBodyRot = savedBodyRot;
            living.yHeadRotO = savedHeadRotO;
            living.yHeadRot = savedHeadRot;
            living.xRotO = savedXRotO;
            living.setXRot(savedXRot);
            living.yRotO = savedYRotO;
            living.setYRot(savedYRot);
        }
    }
}
