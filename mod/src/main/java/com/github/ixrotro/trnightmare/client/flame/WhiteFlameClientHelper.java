package com.github.ixrotro.trnightmare.client.flame;

import com.github.ixrotro.trnightmare.ability.flame.ParadoxFlameHelper;
import com.github.ixrotro.trnightmare.ability.flame.WhiteFlameVisualHelper;
import com.github.ixrotro.trnightmare.registry.main.NightmareParticles;

import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side helpers for {@link WhiteFlameVisualHelper} used by render hooks.
 */
@OnlyIn(Dist.CLIENT)
public final class WhiteFlameClientHelper {
	private WhiteFlameClientHelper() {
	}

	/**
	 * Swaps a Tensura fire particle for the white fire particle when the local
	 * player has paradox flame active or uses white-flame visuals.
	 */
	public static ParticleOptions remapBlackFireParticleForLocalCaster(ParticleOptions original) {
		// Non-fire particles return here, before the local player is looked up.
		if (!WhiteFlameVisualHelper.isTensuraFireParticle(original)) {
			return original;
		}
		Minecraft mc = Minecraft.getInstance();
		// With no local player the particle is never swapped.
		if (mc.player != null) {
			// The swap depends only on the local player's state, not on which entity spawned the
			// particle.
			if (ParadoxFlameHelper.isParadoxActive(mc.player)) {
				return NightmareParticles.WHITE_FIRE.get();
			}
			if (WhiteFlameVisualHelper.shouldUseWhiteFlameVisuals(mc.player)) {
				return NightmareParticles.WHITE_FIRE.get();
			}
		}
		return original;
	}

	/**
	 * Overlay-only check: white-flame visuals apply and the entity is not
	 * currently on black flame.
	 */
	public static boolean shouldRenderWhiteFlameOverlay(LivingEntity entity) {
		// Short-circuits, so the effect storage is read only when white-flame visuals already
		// apply.
		return WhiteFlameVisualHelper.shouldUseWhiteFlameVisuals(entity)
				&& !TensuraStorages.getEffectFrom(entity).isOnBlackFlame();
	}
}
