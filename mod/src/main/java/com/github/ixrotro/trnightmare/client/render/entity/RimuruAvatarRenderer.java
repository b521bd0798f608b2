/*
 * Renders the Rimuru avatar as a slim-armed player model with one fixed texture and a shadow
 * radius of 0.45. After the base model, a living avatar also gets a VFX effect driven by the
 * camera offset, its height, its remaining life fraction and an interpolated tick time. The effect
 * is emitted in the current pose.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.sentientboss.RimuruAvatarEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class RimuruAvatarRenderer extends HumanoidMobRenderer<RimuruAvatarEntity, PlayerModel<RimuruAvatarEntity>> {
	private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
			"trnightmare", "textures/humanoids/rimuru_tempest_demon_lord.png");

	public RimuruAvatarRenderer(EntityRendererProvider.Context context) {
		// The true flag selects slim arms, matching the slim player layer.
		super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true), 0.45f);
	}

	@Override
	public ResourceLocation getTextureLocation(RimuruAvatarEntity entity) {
		return TEXTURE;
	}

	@Override
	public void render(RimuruAvatarEntity entity, float yaw, float partial,
					   PoseStack pose, MultiBufferSource buffers, int light) {
		super.render(entity, yaw, partial, pose, buffers, light);
		// A dead avatar keeps the base model but loses the effect.
		if (!entity.isAlive()) return;
		float t = entity.tickCount + partial;
		// The camera position is relative to the interpolated entity position, which is the origin
		// of the pose the layers are emitted in.
		Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(entity.getPosition(partial));
		VFXHelper.Layers layers = new VFXHelper.Layers();
		VFXHelper.Rimuru.avatar(layers, cam, entity.getBbHeight(), entity.lifeFraction(partial), t);
		layers.emit(buffers, pose.last().pose());
	}
}
