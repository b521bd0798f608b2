package com.github.ixrotro.trnightmare.main.weapon.client;

import com.github.ixrotro.trnightmare.gear.NoblePhantasmItem;

import net.minecraft.world.item.Item;

import software.bernie.geckolib.renderer.GeoItemRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Renders any {@link NoblePhantasmItem} via GeckoLib. Because the renderer is generic over the Item,
 * every Phantasm reuses this single renderer; only the model/texture/animation
 * resources differ per Phantasm id.
 *
 * @param <T> the Phantasm item type
 */
public final class NoblePhantasmGeoRenderer<T extends Item & NoblePhantasmItem.NoblePhantasmAnimatable>
		extends GeoItemRenderer<T> {

	public NoblePhantasmGeoRenderer() {
		// One model instance serves every Phantasm, since it picks resources per animatable.
		super(new NoblePhantasmGeoModel<>());
		// The glow layer is added once here, so it applies to every Phantasm.
		addRenderLayer(new AutoGlowingGeoLayer<>(this));
	}
}
