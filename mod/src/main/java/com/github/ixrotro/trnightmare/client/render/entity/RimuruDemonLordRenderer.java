/*
 * Draws the Rimuru sentient boss as a slim player model, then layers procedural effects on top
 * that are read each frame from the boss's synced phase, current action, action age, charges, mark
 * and aim, plus config values. render first draws the body, then adds the aura and charge orbs for
 * every frame, then picks one action effect by the action number. The effects are collected into a
 * single VFXHelper.Layers and emitted once at the end, using the entity's current pose.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.mob.RimuruDemonLordConfig;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrNightmareSentientBossEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossRimuruDemonLordEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Sentient boss — Rimuru. Draws the slim player frame textured from the boss, and every effect is
 * drawn by {@link VFXHelper.Rimuru} straight from the live boss state — aura, charge orbs and
 * ability tells. All presentation, zero server state.
 */
public final class RimuruDemonLordRenderer extends HumanoidMobRenderer<PlayerLikeEntity, PlayerModel<PlayerLikeEntity>> {

	/**
	 * Used for any PlayerLikeEntity that is not a sentient boss, so a skin is always returned.
	 */
	private static final ResourceLocation FALLBACK =
			ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");

	public RimuruDemonLordRenderer(EntityRendererProvider.Context context) {
		// The true flag selects the slim-armed player model.
		super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true), 0.5F);
	}

	@Override
	public ResourceLocation getTextureLocation(PlayerLikeEntity entity) {
		if (entity instanceof AbstractTrNightmareSentientBossEntity boss) return boss.sentientBossTexture();
		return FALLBACK;
	}

	@Override
	public void render(PlayerLikeEntity entity, float entityYaw, float partialTick, PoseStack stack,
					   MultiBufferSource buffers, int packedLight) {
		// The body is drawn first, so it is drawn even when the effects below are skipped.
		super.render(entity, entityYaw, partialTick, stack, buffers, packedLight);
		// Effects are drawn only for this boss type, and they stop once a dead boss's deathTime
		// passes 20 ticks.
		if (!(entity instanceof TrSentientBossRimuruDemonLordEntity boss) || (!entity.isAlive() && entity.deathTime > 20))
			return;
		RimuruDemonLordConfig cfg = RimuruDemonLordConfig.get();
		if (cfg == null) return;

		float t = entity.tickCount + partialTick;
		Vec3 pos = entity.getPosition(partialTick);
		// Camera offset from the interpolated entity position; every effect is placed in
		// entity-relative space, like this offset.
		Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(pos);
		float height = entity.getBbHeight();
		int phase = boss.phase();
		int act = boss.action();
		float age = boss.actionAge(partialTick);
		// Entity id as the seed gives each boss a pattern that stays stable from frame to frame.
		long seed = entity.getId();

		VFXHelper.Layers fx = new VFXHelper.Layers();

		// always: aura tinted by phase + orbiting charge orbs
		VFXHelper.Rimuru.aura(fx, cam, height, phase, t, 1f, seed);
		VFXHelper.Rimuru.orbs(fx, cam, height, boss.charges(), cfg.maxCharges, t, phase);

		// The boss's mark becomes an offset from the entity, matching the space the effects are
		// drawn in.
		Vec3 mark = boss.mark().subtract(pos);
		int tint = VFXHelper.Rimuru.tint(phase);
		switch (act) {
			case 4 -> {
				// The ground mark's progress is clamped at the warning time, so it stays fully
				// shown while the strike plays. The strike gets the time since the warning ended,
				// which is negative until then.
				VFXHelper.Rimuru.groundMark(fx, cam, mark, (float) cfg.lightningRadius,
						Math.min(age, cfg.lightningWarning), cfg.lightningWarning, 9392895);
				VFXHelper.Rimuru.strike(fx, cam, mark, (float) cfg.lightningRadius,
						age - cfg.lightningWarning, 14f, 9392895);
			}
			case 5 -> VFXHelper.Rimuru.wave(fx, cam,
					Vec3.ZERO, (float) cfg.coercionRadius, age, cfg.coercionWindup, 12f, tint);
			case 6 -> VFXHelper.Rimuru.vortex(fx, cam,
					Vec3.ZERO, age, cfg.darknessTicks, (float) cfg.darknessRadius);
			case 7 -> {
				// Unlike case 4, the ground mark is dropped once the warning is over.
				if (age < cfg.hellFlareWarning)
					VFXHelper.Rimuru.groundMark(fx, cam, mark, (float) cfg.hellFlareRadius, age,
							cfg.hellFlareWarning, 14889804);
				VFXHelper.Rimuru.strike(fx, cam, mark, (float) cfg.hellFlareRadius,
						age - cfg.hellFlareWarning, 16f, 14889804);
			}
			case 8 -> VFXHelper.Rimuru.wave(fx, cam, Vec3.ZERO,
					(float) cfg.hakiRadius, age, cfg.hakiWindup, 16f, 14889804);
			case 9 -> {
				// The interval is at least 2 ticks, so the flares never all start on the same
				// tick.
				int interval = Math.max(2, cfg.stormInterval);
				for (int i = 0; i < cfg.stormFlares; i++) {
					// Flare i starts i*interval ticks into the action. For example, with an
					// interval of 5 and age 12, flare 2 has a local age of 2 and flare 3 (local
					// -3) is skipped.
					float local = age - i * interval;
					// Flares are drawn only from their start until 16 ticks after their warning
					// ends.
					if (local < 0f || local > cfg.hellFlareWarning + 16f) continue;
					Vec3 spot = mark.add(TrSentientBossRimuruDemonLordEntity.stormOffset(i));
					if (local < cfg.hellFlareWarning)
						VFXHelper.Rimuru.groundMark(fx, cam, spot, (float) cfg.hellFlareRadius, local,
								cfg.hellFlareWarning, 14889804);
					VFXHelper.Rimuru.strike(fx, cam, spot, (float) cfg.hellFlareRadius,
							local - cfg.hellFlareWarning, 16f, 14889804);
				}
			}
			case 10 -> {
				// The beam starts at eye height above the entity's feet, and the aim is normalized
				// so that only its direction counts.
				Vec3 eye = new Vec3(0, entity.getEyeHeight(), 0);
				VFXHelper.Rimuru.overload(fx, cam, eye, boss.aim().normalize(), age,
						cfg.overloadCharge, (float) cfg.overloadRange, boss.charges(), phase);
			}
			// This effect runs on a fixed 50-tick span rather than a config value.
			case 12 -> VFXHelper.Rimuru.shift(fx, cam,
					height, age, 50f, phase);
			case 13 -> VFXHelper.Rimuru.digest(fx, cam,
					height, age, cfg.digestionTicks, phase);
			case 14 ->
					VFXHelper.Rimuru.error(fx, cam, height, age, cfg.calculationErrorStun);
			// Any other action number draws only the aura and orbs.
			default -> {
			}
		}

		// All collected effects are emitted in one pass with the pose that is current after
		// super.render.
		fx.emit(buffers, stack.last().pose());
	}
}
