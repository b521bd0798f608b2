package com.github.ixrotro.trnightmare.main.weapon.client;

import com.github.ixrotro.trnightmare.feature.mysticism.NoblePhantasmHelper;
import com.github.ixrotro.trnightmare.feature.mysticism.NoblePhantasmType;
import com.github.ixrotro.trnightmare.gear.NoblePhantasmItem;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.model.GeoModel;

/**
 * Resolves the GeckoLib model, texture and animation resources for a Noble Phantasm item.
 * All data files use the shared path pattern:
 * {@code trnightmare:geo/noble_phantasm/<type>.geo.json}
 * {@code trnightmare:textures/geo/noble_phantasm/<type>.png}
 * {@code trnightmare:animations/noble_phantasm/<type>.animation.json}
 *
 * @see NoblePhantasmGeoRenderer
 */
public final class NoblePhantasmGeoModel<T extends NoblePhantasmItem.NoblePhantasmAnimatable> extends GeoModel<T> {

	/**
	 * Each prefix ends in a slash because the type id is appended directly to it.
	 */
	private static final String GEO_PATH = "geo/noble_phantasm/";
	private static final String TEXTURE_PATH = "textures/geo/noble_phantasm/";
	private static final String ANIMATION_PATH = "animations/noble_phantasm/";

	@Override
	public ResourceLocation getModelResource(T animatable) {
		// The type is re-read from the stack on every call. All three getters share resolveType,
		// so model, texture and animation always use the same id.
		NoblePhantasmType type = resolveType(animatable);
		return ResourceLocation.fromNamespaceAndPath(
				"trnightmare",
				GEO_PATH + type.id() + ".geo.json"
		);
	}

	@Override
	public ResourceLocation getTextureResource(T animatable) {
		NoblePhantasmType type = resolveType(animatable);
		return ResourceLocation.fromNamespaceAndPath(
				"trnightmare",
				TEXTURE_PATH + type.id() + ".png"
		);
	}

	@Override
	public ResourceLocation getAnimationResource(T animatable) {
		NoblePhantasmType type = resolveType(animatable);
		return ResourceLocation.fromNamespaceAndPath(
				"trnightmare",
				ANIMATION_PATH + type.id() + ".animation.json"
		);
	}

	/**
	 * Returns the Phantasm type of the animatable's stack, falling back to
	 * {@link NoblePhantasmType#AVALON} when the stack has no type.
	 */
	private static NoblePhantasmType resolveType(NoblePhantasmItem.NoblePhantasmAnimatable animatable) {
		ItemStack stack = animatable.getPhantasmStack();
		NoblePhantasmType type = NoblePhantasmHelper.typeOf(stack);
		// A missing type falls back to AVALON rather than null, so no getter dereferences a null
		// type and AVALON's files must exist.
		return type != null ? type : NoblePhantasmType.AVALON;
	}
}
