/*
 * Draws the shadow figure only through VFX layers. render reads the walk animation, the slash
 * action, the form-in age, the fade, the death time and the hurt value, turns them into a
 * ShadowPose, and emits the figure at the entity origin. Slim arms are chosen by looking up the
 * copied player's skin through the client's connection.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.endboss.UnmadeShadowEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the Unmade Shadow as a figure that walks, slashes, forms in and fades
 * out, using slim arms when the copied player has a slim skin.
 */
public class UnmadeShadowRenderer extends EntityRenderer<UnmadeShadowEntity> {

    public UnmadeShadowRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.0F;
    }

    @Override
    public boolean shouldRender(UnmadeShadowEntity entity, Frustum camera,
                                double camX, double camY, double camZ) {
        // Both the entity's own distance check and a frustum test on a box widened by 2 blocks
        // must pass.
        return entity.shouldRender(camX, camY, camZ)
                && camera.isVisible(entity.getBoundingBox().inflate(2.0));
    }

    @Override
    public ResourceLocation getTextureLocation(UnmadeShadowEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    /** Whether the copied player uses the slim skin model. */
    private static boolean slim(UnmadeShadowEntity entity) {
        // The result is false when there is no copied id, no connection, or no player info for
        // that id. It is true only for the SLIM skin model.
        UUID id = entity.copied();
        ClientPacketListener net = Minecraft.getInstance().getConnection();
        if (id == null || net == null) return false;
        PlayerInfo info = net.getPlayerInfo(id);
        return info != null && info.getSkin().model() == PlayerSkin.Model.SLIM;
    }

    @Override
    public void render(UnmadeShadowEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        float age = entity.tickCount + partialTick;
        Vec3 camOffset = entityRenderDispatcher.camera.getPosition()
                .subtract(entity.getPosition(partialTick));
        // Forward comes from the interpolated body yaw with pitch 0, so the figure turns with the
        // body.
        Vec3 forward = Vec3.directionFromRotation(0.0F,
                Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot));

        // walk amount from the entity's walk animation, clamped to 0..1
        float walk = Mth.clamp(entity.walkAnimation.speed(partialTick) * 1.6F, 0.0F, 1.0F);
        // stride phase, slowed to 0.66 of the walk animation position
        float walkBeat = entity.walkAnimation.position(partialTick) * 0.66F;

        // slash progress over 22 ticks while slashing; -1 otherwise
        float blade = entity.action() == 1
                ? Mth.clamp(entity.actionAge(partialTick) / 22.0F, 0.0F, 1.0F) : -1.0F;

        // death fade over 20 ticks
        float freeze = entity.deathTime > 0
                ? Mth.clamp((entity.deathTime + partialTick) / 20.0F, 0.0F, 1.0F) : 0.0F;

        // form-in progress over 20 ticks
        float solidify = Mth.clamp(entity.formAge(partialTick) / 20.0F, 0.0F, 1.0F);

        // Walk saturates once the animation speed reaches 0.625; a speed of 0.4 gives 0.64. The
        // slim flag goes in as 1 or 0. The fade input is the larger of the entity's fade and the
        // death freeze, so whichever is further along controls the fade.
        VFXHelper.Firing.ShadowPose p = new VFXHelper.Firing.ShadowPose(
                walk, walkBeat, blade, slim(entity) ? 1.0F : 0.0F,
                solidify, Math.max(entity.fade(partialTick), freeze),
                DeathKnightRenderer.hurt(entity, partialTick), 1.0F);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        // The figure is drawn 1.8 blocks tall, seeded by the entity id.
        VFXHelper.Firing.unmadeShadow(layers, null, camOffset, Vec3.ZERO,
                forward, age, 1.8F, p, 1.0F, entity.getId());
        // The batch is emitted through the current pose matrix.
        layers.emit(buffers, pose.last().pose());
    }
}
