/*
 * Renders the plant golem each frame by choosing a wide or slim player model from the owner's
 * skin, posing it as vanilla living entities are posed, and drawing it with a fixed green tint. It
 * then adds one growth mesh per body part and, near a regrow, a burst in world space, both built
 * through VFXHelper. Regrow progress, eased by easeProgress, drives the vertical squash, and
 * brightness turns the packed light into a factor for the growth meshes. render swaps the model
 * field before any of it is read, so the pose and draw calls use the model that matches the skin.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.disaster.PlantGolemEntity;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders the plant golem as a tinted player model wearing its owner's skin (wide or slim arms to match), with a plant
 * growth mesh drawn on each body part. While regrowing the model is flattened and grows upward, and a regrow burst is
 * drawn in world space.
 */
public class PlantGolemRenderer extends LivingEntityRenderer<PlantGolemEntity, PlayerModel<PlantGolemEntity>> {
    /**
     * Packed ARGB colour with full alpha, passed as the colour when the model is drawn.
     */
    private static final int TINT = 0xFFA9D88C;
    /**
     * The model baked by the constructor; the inherited model field points at this or at slim,
     * chosen again every frame.
     */
    private final PlayerModel<PlantGolemEntity> wide;
    private final PlayerModel<PlantGolemEntity> slim;

    public PlantGolemRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        this.wide = this.model;
        this.slim = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
    }

    /**
     * Tries the sources in order: an ownerless golem gets a default skin keyed on its own UUID, so
     * it stays the same from frame to frame. An owner loaded in the client level gives their live
     * skin. Any other owner falls back to a profile lookup built from the owner UUID and stored
     * name.
     */
    private static PlayerSkin skin(PlantGolemEntity golem) {
        UUID owner = golem.getOwnerUUID();
        if (owner == null) return DefaultPlayerSkin.get(golem.getUUID());
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) { // the owner's loaded skin, if they are in the client's level
            Player player = mc.level.getPlayerByUUID(owner);
            if (player instanceof AbstractClientPlayer acp) return acp.getSkin();
        }
        // otherwise look the skin up by profile
        return mc.getSkinManager().getInsecureSkin(new GameProfile(owner, golem.ownerName()));
    }

    @Override
    public ResourceLocation getTextureLocation(PlantGolemEntity golem) {
        return skin(golem).texture();
    }

    @Override
    protected boolean shouldShowName(PlantGolemEntity golem) {
        return false;
    }

    @Override
    public void render(PlantGolemEntity golem, float entityYaw, float partialTicks, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        PlayerSkin skin = skin(golem);
        boolean slimArms = skin.model() == PlayerSkin.Model.SLIM;
        // Must happen before the pose and draw calls below, which all read this.model.
        this.model = slimArms ? slim : wide;
        float morph = easeProgress(golem.regrowProgress(partialTicks));
        float time = golem.tickCount + partialTicks;
        // Derived from the UUID so the growth and burst effects keep the same layout on every
        // frame.
        long seed = golem.getUUID().getLeastSignificantBits();

        pose.pushPose();
        this.model.attackTime = this.getAttackAnim(golem, partialTicks);
        this.model.riding = false;
        this.model.young = false;

        float bodyYaw = Mth.rotLerp(partialTicks, golem.yBodyRotO, golem.yBodyRot);
        float headYaw = Mth.rotLerp(partialTicks, golem.yHeadRotO, golem.yHeadRot);
        float headYawDelta = Mth.wrapDegrees(headYaw - bodyYaw);
        float headPitch = Mth.lerp(partialTicks, golem.xRotO, golem.getXRot());
        float scale = golem.getScale();
        pose.scale(scale, scale, scale);

        float ageInTicks = this.getBob(golem, partialTicks);
        this.setupRotations(golem, pose, ageInTicks, bodyYaw, partialTicks, scale);
        // Flips into the model's Y-down space, as the vanilla living renderer does.
        pose.scale(-1.0f, -1.0f, 1.0f);
        // while regrowing the model is squashed flat and grows back to full height
        float grow = 0.6f + 0.4f * morph;
        // Width runs from 0.6 to 1 and height from 0.05 to 1. For example, morph 0 gives (0.6,
        // 0.05, 0.6), morph 0.5 gives (0.8, 0.5, 0.8), and morph 1 leaves full size. The 0.05
        // floor keeps the matrix from collapsing to zero height.
        pose.scale(grow, Math.max(0.05f, morph), grow);
        pose.translate(0.0f, -1.501f, 0.0f);

        float walkPos = 0.0f;
        float walkSpeed = 0.0f;
        if (golem.isAlive()) {
            // Limb swing speed is capped at 1 so fast movement does not overswing the limbs.
            walkSpeed = Math.min(1.0f, golem.walkAnimation.speed(partialTicks));
            walkPos = golem.walkAnimation.position(partialTicks);
        }
        this.model.prepareMobModel(golem, walkPos, walkSpeed, partialTicks);
        this.model.setupAnim(golem, walkPos, walkSpeed, ageInTicks, headYawDelta, headPitch);

        Minecraft mc = Minecraft.getInstance();
        boolean body = this.isBodyVisible(golem);
        // Ghost means the body is hidden but the local player is still allowed to see it.
        boolean ghost = !body && mc.player != null && !golem.isInvisibleTo(mc.player);
        RenderType renderType = this.getRenderType(golem, body, ghost, mc.shouldEntityAppearGlowing(golem));
        if (renderType != null) {
            VertexConsumer vertexConsumer = buffer.getBuffer(renderType);
            // In ghost mode, masking with TINT keeps the tint's RGB but drops alpha to 0x26,
            // giving 0x26A9D88C.
            int overlay = LivingEntityRenderer.getOverlayCoords(golem,
                this.getWhiteOverlayProgress(golem, partialTicks));
            // green tint; translucent when only visible as a ghost
            this.model.renderToBuffer(pose, vertexConsumer, light, overlay,
                ghost ? 0x26FFFFFF & TINT : TINT);
        }
        if (body) {
            float brightness = brightness(golem, partialTicks, light);
            VFXHelper.Layers delta = new VFXHelper.Layers();
            // The array index is passed on as the part id: 0 head, 1 body, 2 right arm, 3 left
            // arm, 4 right leg, 5 left leg.
            ModelPart[] parts = {this.model.head, this.model.body, this.model.rightArm, this.model.leftArm, this.model.rightLeg, this.model.leftLeg};
            for (int i = 0; i < parts.length; i++) { // one growth mesh per part, on the part's animated pose
                pose.pushPose();
                parts[i].translateAndRotate(pose);
                // The matrix is copied because the pose entry is popped and reused right after the
                // call.
                VFXHelper.Firing.plantGolemPart(delta, new Matrix4f(pose.last().pose()), i, slimArms, time,
                    brightness, 1f, seed);
                pose.popPose();
            }
            delta.emit(buffer, pose.last().pose());
        }
        pose.popPose();

        float since = golem.sinceRegrow(partialTicks);
        // The burst lasts for the regrow plus 14 ticks. For example, with regrowTicks 40 it is
        // drawn while since is below 54.
        if (since < golem.regrowTicks() + 14f) { // the regrow burst, in world space
            Vec3 camDelta = this.entityRenderDispatcher.camera.getPosition().subtract(golem.getPosition(partialTicks));
            VFXHelper.Layers event = new VFXHelper.Layers();
            VFXHelper.Firing.plantGolemRegrow(event, null, camDelta, Vec3.ZERO, since,
                golem.regrowTicks(), golem.getBbHeight(), 1f, seed);
            // Emitted after the model's popPose, so it uses the unscaled entity-origin frame that
            // camDelta is measured from.
            event.emit(buffer, pose.last().pose());
        }
    }

    /** Brightness from the packed block/sky light, kept at 0.25 or above; 1 outside a client level. */
    private static float brightness(PlantGolemEntity golem, float partialTicks, int light) {
        // Outside a client level there is no sky darkening to read, so full brightness is used.
        if (!(golem.level() instanceof ClientLevel level)) return 1f;
        DimensionType type = level.dimensionType();
        float block = LightTexture.getBrightness(type, LightTexture.block(light));
        float sky = LightTexture.getBrightness(type, LightTexture.sky(light)) * level.getSkyDarken(partialTicks);
        // Maps light 0 to 1 onto 0.25 to 1. For example, with block 0.4 and sky 0.8 at a darken of
        // 0.5, max is 0.4, giving 0.55.
        return 0.25f + 0.75f * Mth.clamp(Math.max(block, sky), 0f, 1f);
    }

    private static float easeProgress(float t) {
        // A smoothstep on t clamped to 0 to 1. For example, 0.5 maps to 0.5 and 0.25 maps to
        // 0.15625, so motion eases at both ends.
        float c = Mth.clamp(t, 0f, 1f);
        return c * c * (3.0f - 2.0f * c);
    }
}
