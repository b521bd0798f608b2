package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.shader.StatueRenderTypes;
import com.github.ixrotro.trnightmare.entity.statue.BossStatueEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Draws a boss statue by building a model instance of the boss entity and rendering it with its
 * own renderer through a stone render type.
 *
 * Models are cached per statue and rebuilt only when the boss, stage, position or rotation
 * changes.
 */
public class BossStatueRenderer extends EntityRenderer<BossStatueEntity> {
	/// Cache key and the model built for it; a null model means it could not be built or rendered.
	private record Held(String key, @Nullable Entity model) {
		@Nullable
		public Entity model() {
			return model;
		}
	}
	/**
	 * Weak keys let an entry go once its statue is no longer referenced elsewhere.
	 */
	private final Map<BossStatueEntity, Held> models = new WeakHashMap<>();

	public BossStatueRenderer(EntityRendererProvider.Context context) {
		super(context);
	}

	@Override
	public ResourceLocation getTextureLocation(BossStatueEntity entity) {
		return TextureAtlas.LOCATION_BLOCKS;
	}

	@Override
	public void render(BossStatueEntity statue, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
		// Any change to the boss, stage, block position or yaw changes the key and forces a
		// rebuild.
		String key = statue.bossId() + "#" + statue.stage() + "#" + statue.blockPosition().asLong() + "#" + statue.getYRot();
		Held held = models.get(statue);
		if (held == null || !held.key().equals(key)) {
			held = new Held(key, statue.createModel());
			models.put(statue, held);
		}
		var model = held.model();
		// With no model, nothing is drawn and the shadow radius is left as it was.
		if (model == null)
			return;
		// shadow follows the statue's width
		this.shadowRadius = statue.getBbWidth() * 0.5f;
		EntityRenderer<? super Entity> renderer = entityRenderDispatcher.getRenderer(model);
		// render on a copy of the current pose
		PoseStack pose = new PoseStack();
		pose.last().pose().set(poseStack.last().pose());
		pose.last().normal().set(poseStack.last().normal());
		// A failure caches a null model, so rendering is not retried until the key changes.
		try {
			// A partial tick of 0 is used because the model instance does not tick.
			renderer.render(model, model.getYRot(), 0f, pose, StatueRenderTypes.stone(buffers, packedLight), packedLight);
		} catch (RuntimeException e) {
			// the model cannot be rendered here; stop trying for this key
			models.put(statue, new Held(key, null));
		}
	}
}
