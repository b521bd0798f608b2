/*
 * Supplies GeckoLib with the mist cloud's geometry, animation and one of two textures, chosen by
 * the projectile's gluttony() flag. Each frame it turns the entity's current pitch and yaw into
 * rotations on the "all" bone. The translucent render type lets the texture's alpha, and the faded
 * colour set by VanityMistRenderer, blend with the world behind it.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.beam.VanityMistProjectile;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;

/** Gluttony mist cloud — geometry, texture by variant, and pitch/yaw on the "all" bone. */
public class VanityMistModel extends GeoModel<VanityMistProjectile> {

    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(
            "tensura", "geo/entity/misc/gluttony_mist.geo.json");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath(
            "tensura", "animations/entity/misc/gluttony_mist.animation.json");

    private static final ResourceLocation PREDATOR = ResourceLocation.fromNamespaceAndPath(
            "tensura", "textures/entity/misc/predator_mist.png");
    private static final ResourceLocation GLUTTONY = ResourceLocation.fromNamespaceAndPath(
            "tensura", "textures/entity/misc/gluttony_mist.png");

    @Override
    public RenderType getRenderType(VanityMistProjectile animatable, ResourceLocation texture) {
        // Translucent entity rendering blends partial alpha with the scene, which the first-person
        // fade in the renderer's colour needs in order to show.
        return RenderType.entityTranslucent(texture);
    }

    @Override
    public ResourceLocation getModelResource(VanityMistProjectile mist) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(VanityMistProjectile mist) {
        // True selects the gluttony texture and false falls back to the predator texture, so every
        // mist uses one of the two.
        return mist.gluttony() ? GLUTTONY : PREDATOR;
    }

    @Override
    public ResourceLocation getAnimationResource(VanityMistProjectile mist) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(VanityMistProjectile mist, long instanceId,
                                     AnimationState<VanityMistProjectile> state) {
        GeoBone all = this.getAnimationProcessor().getBone("all");
        // A model without an "all" bone skips the rotation rather than failing.
        if (all != null) {
            Entity entity = state.getData(DataTickets.ENTITY);
            // Degrees become radians and are negated; for example, a pitch of 90 degrees becomes
            // about -1.571 radians on X, and yaw uses the same factor below.
            all.setRotX(entity.getXRot() * (float) (-java.lang.Math.PI / 180.0));
            all.setRotY(entity.getYRot() * (float) (-java.lang.Math.PI / 180.0));
        }
    }
}
