/*
 * Gathers the engine's interpolated state each frame and hands it to the firing-visuals library.
 * That state is time, body heading, action charge, gaze toward its aim point, ring attachment,
 * light, hurt and death fade. It is packed into an EnginePose, the library builds layered geometry
 * relative to the engine's origin, and the layers are emitted under the current pose. The camera
 * position is taken relative to the interpolated centre so the geometry can face it.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.endboss.AstrolabeEngineEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/// Draws the astrolabe engine around its position, facing its body yaw, with the aiming eye
/// turned toward its target, via the shared firing-visuals library.
public class AstrolabeEngineRenderer extends EntityRenderer<AstrolabeEngineEntity> {
	/// Full height of the engine, in blocks.
	public static final float HEIGHT = 4.0F;

	public AstrolabeEngineRenderer(EntityRendererProvider.Context context) {
		super(context);
		shadowRadius = 0F;
	}

	@Override
	public boolean shouldRender(AstrolabeEngineEntity entity, Frustum frustum, double camX, double camY, double camZ) {
		// The hitbox is grown by HEIGHT on every side before the frustum test, so the engine stays
		// drawn while any part of that margin is on screen.
		return entity.shouldRender(camX, camY, camZ)
				&& frustum.isVisible(entity.getBoundingBox().inflate(HEIGHT));
	}

	@Override
	public ResourceLocation getTextureLocation(AstrolabeEngineEntity entity) {
		return TextureAtlas.LOCATION_BLOCKS;
	}

	@Override
	public void render(AstrolabeEngineEntity entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
		float t = entity.tickCount + partial;
		Vec3 center = entity.getPosition(partial);
		// camera relative to the engine, and body-forward (not look rotation)
		Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(center);
		float bodyYaw = Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot);
		Vec3 heading = Vec3.directionFromRotation(0f, bodyYaw);
		// charge envelope of the current action
		int action = entity.action();
		float age = entity.actionAge(partial);
		// Actions 1 to 5 each have their own envelope parameters; any other action, including 0,
		// gives no charge.
		float charge = switch (action) {
			case 1 -> HellMothEmpressRenderer.env(age, 12f, 56f);
			case 2 -> HellMothEmpressRenderer.env(age, 14f, 90f);
			case 3 -> HellMothEmpressRenderer.env(age, 14f, 40f);
			case 4 -> HellMothEmpressRenderer.env(age, 8f, 26f);
			case 5 -> HellMothEmpressRenderer.env(age, 24f, 70f);
			default -> 0F;
		};
		Vec3 eyeToAim = entity.aim().subtract(center);
		// This is the aim's horizontal bearing minus the heading's bearing. For a heading along +X
		// (0) and an aim along +Z (π/2), swept is 90°, wrapped into -180..180, negated, so gaze is
		// -π/2. An aim almost straight above or below (horizontal distance squared under 0.001)
		// gives gaze 0 instead.
		double swept = Math.atan2(eyeToAim.z, eyeToAim.x) - Math.atan2(heading.z, heading.x);
		float gaze = eyeToAim.horizontalDistanceSqr() < 1.0e-3
				? 0F : (float) -Mth.wrapDegrees(swept * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD;
		float rings = entity.ringsAttached(partial) ? 1F : 0F;
		float bright = DeathKnightRenderer.NecroLight.of(entity, partial, light);
		// fades out over the death animation
		float dissolve = entity.deathTime > 0 ? Mth.clamp((entity.deathTime + partial) / 20F, 0F, 1F) : 0F;
		VFXHelper.Firing.EnginePose posture = new VFXHelper.Firing.EnginePose(
				t * 0.04F + charge * 0.6F, gaze, charge,
				rings,
				charge * 0.6F,
				dissolve,
				DeathKnightRenderer.hurt(entity, partial),
				bright);
		VFXHelper.Layers layers = new VFXHelper.Layers();
		// The engine sits at Vec3.ZERO because the pose is already at the entity; its transform is
		// applied only when the layers are emitted.
		VFXHelper.Firing.astrolabeEngine(layers, null, cam, Vec3.ZERO,
				heading, t, HEIGHT, posture, 1F - dissolve * 0.6F, entity.getId());
		layers.emit(buffers, pose.last().pose());
		super.render(entity, yaw, partial, pose, buffers, light);
	}
}
