/*
 * Renders the mist projectile with Tensura's Gluttony Mist mesh and animation, so it moves and
 * animates like that mist. Its texture comes from the constructor, or from Tensura's predator mist
 * texture when none is given. The render type is built from that same texture, and each frame the
 * root bone is turned to match the entity's pitch and yaw.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.main.entity.beam.BeelzebuthMistProjectile;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;

/**
 * Renders Beelzebuth's mist projectile. Always uses the Gluttony Mist geo for its mesh
 * and swarm animation, but accepts an external texture.
 */
public class BeelzebuthMistModel extends GeoModel<BeelzebuthMistProjectile> {

    private static final ResourceLocation GLUTTONY_GEO = ResourceLocation.fromNamespaceAndPath(
            "tensura", "geo/entity/misc/gluttony_mist.geo.json");
    private static final ResourceLocation GLUTTONY_ANIM = ResourceLocation.fromNamespaceAndPath(
            "tensura", "animations/entity/misc/gluttony_mist.animation.json");
    private static final ResourceLocation DEFAULT_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "tensura", "textures/entity/misc/predator_mist.png");

    /** May be null — falls back to the Predator Mist default texture. */
    private final ResourceLocation customTexture;

    public BeelzebuthMistModel(ResourceLocation customTexture) {
        this.customTexture = customTexture;
    }

    @Override
    public RenderType getRenderType(BeelzebuthMistProjectile animatable, ResourceLocation texture) {
        // Builds the render type from this model's own texture rather than the texture argument,
        // so whatever the renderer passes in, the custom or default texture is drawn.
        return RenderType.entityTranslucent(getTextureResource(animatable));
    }

    @Override
    public ResourceLocation getModelResource(BeelzebuthMistProjectile animatable) {
        return GLUTTONY_GEO;
    }

    @Override
    public ResourceLocation getTextureResource(BeelzebuthMistProjectile animatable) {
        // Null selects the predator mist texture; any non-null location is used as given, without
        // checking that it exists.
        return customTexture != null ? customTexture : DEFAULT_TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(BeelzebuthMistProjectile animatable) {
        return GLUTTONY_ANIM;
    }

    @Override
    public void setCustomAnimations(BeelzebuthMistProjectile animatable, long instanceId,
                                    AnimationState<BeelzebuthMistProjectile> animationState) {
        // If the mesh has no "all" bone, the step is skipped and the projectile keeps its
        // unrotated pose.
        GeoBone all = this.getAnimationProcessor().getBone("all");
        if (all != null) {
            Entity entity = animationState.getData(DataTickets.ENTITY);
            // Pitch in degrees becomes negated radians on the bone; for example, a pitch of 45°
            // gives about -0.785.
            all.setRotX(entity.getXRot() * -((float) Math.PI / 180F));
            all.setRotY(entity.getYRot() * -((float) Math.PI / 180F));
        }
    }
}
