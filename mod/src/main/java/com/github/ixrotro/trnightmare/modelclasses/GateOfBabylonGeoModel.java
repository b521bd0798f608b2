/*
 * Picks one of two asset sets for the portal entity, choosing the "gate_of_babylon_sky" files or
 * the "gate_of_babylon" files by the entity's isSkyGate flag. Geometry, texture and animation are
 * chosen the same way, so they always come from one matching set.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.main.entity.mysticism.GateOfBabylonPortalEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class GateOfBabylonGeoModel extends GeoModel<GateOfBabylonPortalEntity> {

    @Override
    public ResourceLocation getModelResource(GateOfBabylonPortalEntity animatable) {
        // If isSkyGate changes while the entity exists, all three lookups switch together on their
        // next call. For example, the sky variant resolves to geo/gate_of_babylon_sky.geo.json.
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
