/*
 * Renders a shadow clone as a translucent, dark-tinted player model using the skin from skin(),
 * picking the slim or wide model to match that skin. render() poses the model from interpolated
 * body and head rotation and the walk animation, draws it, then gathers per-part rim shells,
 * head-frame eyes and entity-frame wisps into one VFXHelper.Layers that is emitted once at the
 * end. A reveal factor rises from 0 to 1 over the first 12 ticks and scales the body alpha and all
 * three effects.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.shadow.ShadowCloneEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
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

import org.joml.Matrix4f;

/**
 * Ghost render of a shadow clone: the owner's skin on a player model,
 * tinted and translucent, with per-part rim shells, glowing eyes and
 * wisps drawn through {@link VFXHelper.Firing}.
 */
public class ShadowCloneRenderer extends EntityRenderer<ShadowCloneEntity> {

    /**
     * Passed as the growth amount to every rim shell, so all six parts use the same value.
     */
    private static final float RIM_GROW = 0.75F;

    /**
     * Both models are baked once; render() picks one per frame, so the arm width follows whichever
     * skin model resolves.
     */
    private final PlayerModel<ShadowCloneEntity> wide;
    private final PlayerModel<ShadowCloneEntity> slim;

    public ShadowCloneRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.wide = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false);
        this.slim = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        this.shadowRadius = 0.45f;
    }

    /** The owner's skin (or the clone's own UUID without an owner), falling
     *  back to the default skin when no player info is known. */
    private static PlayerSkin skin(ShadowCloneEntity mob) {
        // A clone with no owner looks itself up by its own UUID, which usually has no player info
        // and so falls to the default skin.
        UUID owner = mob.getOwnerUUID();
        UUID id = owner != null ? owner : mob.getUUID();
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        // With no connection, info stays null and the default skin is used.
        PlayerInfo info = conn == null ? null : conn.getPlayerInfo(id);
        // The default skin is chosen from the id, so the same id keeps the same fallback skin
        // across frames.
        return info != null ? info.getSkin() : DefaultPlayerSkin.get(id);
    }

    @Override
    public ResourceLocation getTextureLocation(ShadowCloneEntity mob) {
        return skin(mob).texture();
    }

    /** One rim shell around a part box, given in part-local corners. */
    private static void rim(VFXHelper.Layers layers, PoseStack pose,
                            ModelPart part,
                            double x0, double y0, double z0,
                            double x1, double y1, double z1, float alpha) {
        // Push and pop keep one part's transform from leaking into the next rim call.
        pose.pushPose();
        part.translateAndRotate(pose);
        VFXHelper.Firing.shadowCloneRim(layers,
                new Matrix4f(pose.last().pose()),
                new Vec3(x0, y0, z0), new Vec3(x1, y1, z1), RIM_GROW, alpha);
        pose.popPose();
    }

    @Override
    public void render(ShadowCloneEntity mob, float yaw, float partial,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        var skin = skin(mob);
        boolean slimArms = skin.model() == PlayerSkin.Model.SLIM;
        PlayerModel<ShadowCloneEntity> model = slimArms ? slim : wide;

        // rotLerp interpolates along the shorter arc, so a yaw crossing ±180 does not spin the
        // long way round.
        float bodyRot = Mth.rotLerp(partial, mob.yBodyRotO, mob.yBodyRot);
        float headRot = Mth.rotLerp(partial, mob.yHeadRotO, mob.yHeadRot);
        float headPitch = Mth.lerp(partial, mob.xRotO, mob.getXRot());
        float t = mob.tickCount + partial;
        float walk = mob.walkAnimation.position(partial);
        float walkSpeed = Math.min(1f, mob.walkAnimation.speed(partial));
        // Fades in over the first 12 ticks.
        float reveal = Mth.clamp(t / 12f, 0f, 1f);

        // A modelHeight of 1.8 gives 0.9375, the usual player scale; 3.6 doubles it to 1.875.
        float scale = mob.modelHeight() / 1.8f * 0.9375f;

        // The two models are shared by every clone this renderer draws, so all pose state is reset
        // before each clone is set up.
        model.attackTime = mob.getAttackAnim(partial);
        model.riding = false;
        model.young = false;
        model.crouching = false;
        model.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        model.rightArmPose = HumanoidModel.ArmPose.EMPTY;
        model.setAllVisible(true);
        model.prepareMobModel(mob, walk, walkSpeed, partial);
        // Head yaw is passed relative to the body, wrapped into -180..180.
        model.setupAnim(mob, walk, walkSpeed, t, Mth.wrapDegrees(headRot - bodyRot), headPitch);

        var layers = new VFXHelper.Layers();

        // ── the body in the usual player model frame ──
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(180f - bodyRot));
        pose.scale(-scale, -scale, scale);
        pose.translate(0, -1.501f, 0);

        // A white-overlay progress of 0 leaves only the overlay derived from the mob's own hurt or
        // death state.
        int overlay = LivingEntityRenderer
                .getOverlayCoords(mob, 0f);
        // A translucent render type is needed for the alpha in the tint to take effect.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(skin.texture()));
        // Dark purple tint; alpha follows the fade-in.
        model.renderToBuffer(pose, vc, light, overlay,
                FastColor.ARGB32.color(Math.round(reveal * 220f), 42, 26, 60));

        // Rim shells follow each model part's transform.
        rim(layers, pose, model.head, -4, -8, -4, 4, 0, 4, reveal);
        rim(layers, pose, model.body, -4, 0, -2, 4, 12, 2, reveal);
        // Slim arms are one pixel narrower, so the outer edge moves from -3 to -2; the left arm
        // mirrors this at +2.
        rim(layers, pose, model.rightArm, slimArms ? -2 : -3, -2, -2, 1, 10, 2, reveal);
        rim(layers, pose, model.leftArm, -1, -2, -2, slimArms ? 2 : 3, 10, 2, reveal);
        rim(layers, pose, model.rightLeg, -2, 0, -2, 2, 12, 2, reveal);
        rim(layers, pose, model.leftLeg, -2, 0, -2, 2, 12, 2, reveal);

        // ── eyes in the head's frame ──
        pose.pushPose();
        // Applied on top of the body frame, so the eyes follow both body rotation and head pose.
        model.head.translateAndRotate(pose);
        VFXHelper.Firing.shadowCloneEyes(layers,
                new Matrix4f(pose.last().pose()), t, reveal, mob.getId());
        pose.popPose();

        // Restores the entity frame before the wisps are placed.
        pose.popPose();

        // Wisps in the entity's frame.
        VFXHelper.Firing.shadowCloneWisps(layers, new Matrix4f(pose.last().pose()), Vec3.ZERO,
                mob.getBbWidth(), mob.modelHeight(), t, reveal, mob.getId());

        // One emit flushes the rims, eyes and wisps together.
        layers.emit(buffers, pose.last().pose());
        super.render(mob, yaw, partial, pose, buffers, light);
    }
}
