/*
 * Draws a lightning strike in two phases chosen by the entity's timers: a flashing warning sprite
 * with crossed ground columns that widen as the warning runs, then a jagged colored bolt with a
 * white core, random branches and a ground flash that fade out. All geometry is built from
 * camera-independent quads written to the glow buffer, each drawn front and back so it shows from
 * every side. The bolt shape comes from a random source seeded by entity id and half the tick
 * count, so it holds still for two ticks and differs between entities.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.entity.asriel.AsrielLightningEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Matrix4f;

public class AsrielLightningRenderer extends EntityRenderer<AsrielLightningEntity> {

	private static final ResourceLocation WARNING =
			ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/asriel/warning.png");

	private static final float BOLT_HEIGHT = 48F;

	private static final float MASSIVE_HEIGHT = 72F;

	private static final float BOLT_WIDTH = 1.1F;

	private static final float MASSIVE_WIDTH = 3.6F;

	private static final int SEGMENTS = 16;

	private static final float COLUMN_HEIGHT = 40F;

	public AsrielLightningRenderer(EntityRendererProvider.Context context) {
		super(context);
	}

	@Override
	public void render(AsrielLightningEntity entity, float yaw, float partialTicks, PoseStack pose,
			MultiBufferSource buffers, int packedLight) {
		// A negative warning age means nothing is shown yet; a negative strike age means the bolt
		// has not fired and the warning is drawn instead.
		float age = entity.warningAge(partialTicks);
		float strike = entity.strikeAge(partialTicks);
		if (age < 0F)
			return;

		int rgb = Mth.hsvToRgb(Mth.frac(entity.hue()), 0.85F, 1F);

		if (strike < 0F)
			renderWarning(entity, age, rgb, pose, buffers);
		else {
			// The bolt fades linearly over 10 ticks after the strike, e.g. strike age 5 gives fade
			// 0.5.
			float fade = Mth.clamp(1F - strike / 10F, 0F, 1F);
			renderBolt(entity, rgb, fade, pose, buffers);
		}

		super.render(entity, yaw, partialTicks, pose, buffers, packedLight);
	}

	private void renderWarning(AsrielLightningEntity entity, float age, int rgb, PoseStack pose,
			MultiBufferSource buffers) {
		// Switches every 3 ticks: ages 0 to under 3 are fully opaque, 3 to under 6 use alpha 0x99,
		// and so on.
		boolean flash = (int) (age / 3F) % 2 == 0;
		float size = entity.isMassive() ? 3.2F : 1.3F;

		pose.pushPose();
		pose.translate(0F, size * 0.5F + 0.15F, 0F);
		// Turns the sprite about Y to face the camera's yaw.
		pose.mulPose(Axis.YP.rotationDegrees(-entityRenderDispatcher.camera.getYRot() + 180F));
		pose.scale(size, size, size);
		AsrielFireballRenderer.sprite(
				buffers.getBuffer(RenderType.entityTranslucentEmissive(WARNING)),
				pose.last().pose(),
				flash ? 0xFFFFFFFF : 0x99FFFFFF);
		pose.popPose();

		float progress = Mth.clamp(age / entity.warnTicks(), 0F, 1F);
		// Columns grow from 30% to 100% of the radius in total length; e.g. radius 4 gives a
		// half-length of 0.6 at the start and 2 at the end.
		float half = (float) entity.radius() * (0.3F + 0.7F * progress) * 0.5F;
		VertexConsumer consumer = VFXHelper.Layers.glowBuffer(buffers);
		Matrix4f matrix = pose.last().pose();
		int alpha = (int) (40F + 60F * progress);

		column(consumer, matrix, -half, 0F, half, 0F, COLUMN_HEIGHT, rgb, alpha);
		column(consumer, matrix, 0F, -half, 0F, half, COLUMN_HEIGHT, rgb, alpha);
	}

	private void renderBolt(AsrielLightningEntity entity, int rgb, float fade, PoseStack pose,
			MultiBufferSource buffers) {
		boolean massive = entity.isMassive();
		float height = massive ? MASSIVE_HEIGHT : BOLT_HEIGHT;
		float width = massive ? MASSIVE_WIDTH : BOLT_WIDTH;
		// Dividing the tick count by 2 keeps one shape for two ticks, so the bolt flickers rather
		// than changing every frame.
		RandomSource random = RandomSource.create(entity.getId() * 31L + entity.tickCount / 2);

		float[] xs = new float[SEGMENTS + 1];
		float[] zs = new float[SEGMENTS + 1];
		// Indices 0 and SEGMENTS stay 0, pinning the top and bottom of the bolt to the entity's
		// vertical axis; interior points wander up to 1.1 widths either way.
		for (int i = 1; i < SEGMENTS; i++) {
			xs[i] = (random.nextFloat() - 0.5F) * width * 2.2F;
			zs[i] = (random.nextFloat() - 0.5F) * width * 2.2F;
		}

		VertexConsumer consumer = VFXHelper.Layers.glowBuffer(buffers);
		Matrix4f matrix = pose.last().pose();
		int outer = (int) (220F * fade);
		int core = (int) (255F * fade);
		// With a normal bolt, 48 / 16 gives 3-unit segments drawn from the top down to Y 0.
		float step = height / SEGMENTS;

		for (int i = 0; i < SEGMENTS; i++) {
			float y0 = height - i * step;
			float y1 = y0 - step;
			segment(consumer, matrix, xs[i], y0, zs[i], xs[i + 1], y1, zs[i + 1], width, rgb, outer);
			segment(consumer, matrix, xs[i], y0, zs[i], xs[i + 1], y1, zs[i + 1], width * 0.35F, 0xFFFFFF, core);

			// Branch checks draw from the same random source as the offsets, so branches are also
			// stable across the two-tick window; each branch drops 0.8 of a segment and strays up
			// to 3 widths.
			if (random.nextFloat() < 0.35F) {
				float bx = xs[i + 1] + (random.nextFloat() - 0.5F) * width * 6F;
				float bz = zs[i + 1] + (random.nextFloat() - 0.5F) * width * 6F;
				segment(consumer, matrix, xs[i + 1], y1, zs[i + 1], bx, y1 - step * 0.8F, bz,
						width * 0.25F, rgb, outer);
			}
		}

		// The ground flash spans the full radius on each side, unlike the warning's half-length.
		float flash = (float) entity.radius();
		column(consumer, matrix, -flash, 0F, flash, 0F, 0.6F, 0xFFFFFF, (int) (160F * fade));
		column(consumer, matrix, 0F, -flash, 0F, flash, 0.6F, 0xFFFFFF, (int) (160F * fade));
	}

	private static void segment(VertexConsumer consumer, Matrix4f matrix,
			float x0, float y0, float z0, float x1, float y1, float z1, float width, int rgb, int alpha) {
		// Two crossed ribbons, one across X and one across Z, keep the segment visible from any
		// horizontal angle.
		float h = width * 0.5F;
		quad(consumer, matrix, x0 - h, y0, z0, x0 + h, y0, z0, x1 + h, y1, z1, x1 - h, y1, z1, rgb, alpha);
		quad(consumer, matrix, x0, y0, z0 - h, x0, y0, z0 + h, x1, y1, z1 + h, x1, y1, z1 - h, rgb, alpha);
	}

	private static void column(VertexConsumer consumer, Matrix4f matrix,
			float x0, float z0, float x1, float z1, float height, int rgb, int alpha) {
		quad(consumer, matrix, x0, 0, z0, x1, 0, z1, x1, height, z1, x0, height, z0, rgb, alpha);
	}

	private static void quad(VertexConsumer consumer, Matrix4f matrix,
			float ax, float ay, float az, float bx, float by, float bz,
			float cx, float cy, float cz, float dx, float dy, float dz, int rgb, int alpha) {
		// Alpha is clamped because it arrives as a computed int.
		int color = FastColor.ARGB32.color(Mth.clamp(alpha, 0, 255), rgb);
		consumer.addVertex(matrix, ax, ay, az).setColor(color);
		consumer.addVertex(matrix, bx, by, bz).setColor(color);
		consumer.addVertex(matrix, cx, cy, cz).setColor(color);
		consumer.addVertex(matrix, dx, dy, dz).setColor(color);
		// The same corners in reverse order add a back face, so the quad shows from both sides.
		consumer.addVertex(matrix, dx, dy, dz).setColor(color);
		consumer.addVertex(matrix, cx, cy, cz).setColor(color);
		consumer.addVertex(matrix, bx, by, bz).setColor(color);
		consumer.addVertex(matrix, ax, ay, az).setColor(color);
	}

	@Override
	public boolean shouldRender(AsrielLightningEntity entity, Frustum camera, double x, double y, double z) {
		// The bolt reaches far above the entity; culling by its box would hide it.
		return true;
	}

	@Override
	public ResourceLocation getTextureLocation(AsrielLightningEntity entity) {
		return WARNING;
	}
}
