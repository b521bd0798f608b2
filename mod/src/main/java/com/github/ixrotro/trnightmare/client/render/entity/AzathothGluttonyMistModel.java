/*
 * GeckoLib model for Tensura's GluttonyMistProjectile that reuses Tensura's gluttony mist geometry
 * and animation. The texture and the render type each check
 * AzathothSoulGluttonyHelper.isAzathothSoulGluttony separately. When it is true they give the end
 * portal texture and RenderType.endPortal(); otherwise they give the gluttony texture drawn
 * translucent. Each frame setCustomAnimations turns the "all" bone to the entity's pitch and yaw.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.AzathothSoulGluttonyHelper;

import io.github.manasmods.tensura.entity.magic.beam.GluttonyMistProjectile;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;

/**
 * Reuses Tensura's gluttony mist geo/animation; the Azathoth soul gluttony
 * variant is rendered with the end portal effect.
 */
public class AzathothGluttonyMistModel extends GeoModel<GluttonyMistProjectile> {
    private static final ResourceLocation GEO = ResourceLocation.fromNamespaceAndPath(
            "tensura", "geo/entity/misc/gluttony_mist.geo.json");
    private static final ResourceLocation ANIM = ResourceLocation.fromNamespaceAndPath(
            "tensura", "animations/entity/misc/gluttony_mist.animation.json");
    private static final ResourceLocation GLUTTONY_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "tensura", "textures/entity/misc/gluttony_mist.png");
    private static final ResourceLocation END_PORTAL =
            ResourceLocation.withDefaultNamespace("textures/entity/end_portal.png");

    @Override
    public ResourceLocation getModelResource(GluttonyMistProjectile animatable) {
        return GEO;
    }

    @Override
    public ResourceLocation getTextureResource(GluttonyMistProjectile animatable) {
        return AzathothSoulGluttonyHelper.isAzathothSoulGluttony(animatable)
                ? END_PORTAL : GLUTTONY_TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(GluttonyMistProjectile animatable) {
        return ANIM;
    }

    @Override
    public RenderType getRenderType(GluttonyMistProjectile animatable, ResourceLocation texture) {
        // This checks the predicate again rather than reading the texture argument, so it must
        // stay in step with getTextureResource for the texture and the render type to match.
        return AzathothSoulGluttonyHelper.isAzathothSoulGluttony(animatable)
                ? RenderType.endPortal()
                : RenderType.entityTranslucent(texture);
    }

    @Override
    public void setCustomAnimations(GluttonyMistProjectile animatable, long instanceId,
                                    AnimationState<GluttonyMistProjectile> animationState) {
        GeoBone all = this.getAnimationProcessor().getBone("all");
        // A geo without an "all" bone keeps only its keyframed pose.
        if (all == null) return;
        Entity entity = animationState.getData(DataTickets.ENTITY);
        // Pitch and yaw are converted from degrees to radians and negated before they are applied
        // to the bone.
        all.setRotX(entity.getXRot() * Mth.DEG_TO_RAD * -1F);
        all.setRotY(entity.getYRot() * Mth.DEG_TO_RAD * -1F);
    }
}
