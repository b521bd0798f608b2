package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.ability.flame.ParadoxFlameHelper;
import com.github.ixrotro.trnightmare.ability.flame.WhiteFlameVisualHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.main.NightmareParticles;

import io.github.manasmods.tensura.particle.TensuraParticleHelper;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * White Flame self-visual: while White Flame and paradox are active, white fire particles
 * ({@link TensuraParticleHelper#addServerParticlesAroundSelf}) and paradox flame particles are drawn around the
 * entity every third tick.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class WhiteFlameAuraHandler {

	private WhiteFlameAuraHandler() {
	}

	@SubscribeEvent
	public static void onTick(EntityTickEvent.Post event) {
		// Server side only. Both particle helpers send from the server.
		if (!(event.getEntity() instanceof LivingEntity entity) || !(entity.level() instanceof ServerLevel)) {
			return;
		}
		// Both White Flame and an active paradox are required. The cheaper effect check runs
		// first.
		if (!entity.hasEffect(NightmareMobEffects.WHITE_FLAME)) {
			return;
		}
		if (!ParadoxFlameHelper.isParadoxActive(entity)) {
			return;
		}
		// Only draw the aura every third tick.
		if (entity.tickCount % 3 != 0) {
			return;
		}
		TensuraParticleHelper.addServerParticlesAroundSelf(entity, (ParticleOptions) NightmareParticles.WHITE_FIRE.get(), 1.2);
		WhiteFlameVisualHelper.addServerParticlesAroundSelf(entity, ParadoxFlameHelper.flameParticle(), 0.8);
	}
}
