/*
 * Chooses all three asset paths from one flag: a sky gate uses the "gate_of_babylon_sky" files and
 * any other gate uses "gate_of_babylon". Each method repeats the same choice, so a changed name
 * must change in all three, or model, texture and animation will disagree.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.mysticism.GateOfBabylonPortalEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class GateOfBabylonGeoModel extends GeoModel<GateOfBabylonPortalEntity> {
	@Override
	public ResourceLocation getModelResource(GateOfBabylonPortalEntity animatable) {
		String asset = animatable.isSkyGate() ? "gate_of_babylon_sky" : "gate_of_babylon";
		return ResourceLocation.fromNamespaceAndPath("trnightmare", "geo/" + asset + ".geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(GateOfBabylonPortalEntity animatable) {
		String asset = animatable.isSkyGate() ? "gate_of_babylon_sky" : "gate_of_babylon";
		return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/" + asset + ".png");
	}

	@Override
	public ResourceLocation getAnimationResource(GateOfBabylonPortalEntity animatable) {
		String asset = animatable.isSkyGate() ? "gate_of_babylon_sky" : "gate_of_babylon";
		return ResourceLocation.fromNamespaceAndPath("trnightmare", "animations/" + asset + ".animation.json");
	}
}
