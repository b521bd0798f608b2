/*
 * Registers client renderers for the Asriel attack entities during the mod-bus renderer
 * registration event. Most use dedicated renderer classes; the goner diamond reuses the generic
 * sprite renderer with its own texture.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class AsrielArsenalClientEvents {

	private AsrielArsenalClientEvents() {
	}

	@SubscribeEvent
	public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(NightmareEntityTypes.CHAOS_SLASH.get(), ChaosSlashRenderer::new);
		event.registerEntityRenderer(NightmareEntityTypes.ASRIEL_BEAM.get(), AsrielBeamRenderer::new);
		event.registerEntityRenderer(NightmareEntityTypes.HYPER_GONER.get(), HyperGonerRenderer::new);
		event.registerEntityRenderer(NightmareEntityTypes.ANGEL_OF_DEATH_ORB.get(), AngelOfDeathOrbRenderer::new);
		event.registerEntityRenderer(NightmareEntityTypes.CHAOS_SABER_STAR.get(), ChaosSaberStarRenderer::new);
		// Half-size 0.6 with twinkle 0.12 makes the diamond pulse between about 0.53 and 0.67
		// blocks.
		event.registerEntityRenderer(NightmareEntityTypes.GONER_DIAMOND.get(),
				context -> new AsrielSpriteRenderer<>(context, AsrielVfxDraw.texture("goner_diamond"), 0.6F, 0.12F));
	}
}
