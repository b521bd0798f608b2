/*
 * Supplies GeckoLib rendering data for Tensura's Gluttony Mist projectile, reusing Tensura's own
 * mesh and animation files. The texture and render-type methods both branch on
 * AzathothSoulGluttonyHelper.isAzathothSoulGluttony. A mist that passes that check draws with the
 * end-portal render type, while every other mist draws translucent with the normal gluttony
 * texture. Every frame, setCustomAnimations turns the root bone so it follows the entity's pitch
 * and yaw.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.AzathothSoulGluttonyHelper;

import io.github.manasmods.tensura.entity.magic.beam.GluttonyMistProjectile;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;

/**
 * Gluttony Mist model with one difference:
 *
 * <ul>
 *   <li>When the mist belongs to Azathoth's Soul Gluttony, use
 *       the End Portal visual (via {@link RenderType#endPortal}).</li>
 *   <li>All other mists keep the normal Gluttony Mist texture.</li>
 * </ul>
 */
public class AzathothGluttonyMistModel extends GeoModel<GluttonyMistProjectile> {

    private static final ResourceLocation GEO = ResourceLocation.fromNamespaceAndPath(
            "tensura", "geo/entity/misc/gluttony_mist.geo.json");
    private static final ResourceLocation ANIM = ResourceLocation.fromNamespaceAndPath(
            "tensura", "animations/entity/misc/gluttony_mist.animation.json");
    private static final ResourceLocation GLUTTONY_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "tensura", "textures/entity/misc/gluttony_mist.png");

    // Minecraft's own end-portal texture.
    private static final ResourceLocation END_PORTAL =
            ResourceLocation.withDefaultNamespace("textures/entity/end_portal.png");

    @Override
    public ResourceLocation getModelResource(GluttonyMistProjectile animatable) {
        return GEO;
    }

    @Override
    public ResourceLocation getTextureResource(GluttonyMistProjectile animatable) {
        // This check must agree with the one in getRenderType, because the chosen texture is what
        // gets passed back in as the texture argument there.
        return AzathothSoulGluttonyHelper.isAzathothSoulGluttony(animatable)
                ? END_PORTAL
                : GLUTTONY_TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(GluttonyMistProjectile animatable) {
        return ANIM;
    }

    @Override
    public RenderType getRenderType(GluttonyMistProjectile animatable, ResourceLocation texture) {
        // The end-portal render type takes no texture, so in this branch the texture argument is
        // ignored; every other mist is drawn translucent with the texture it was given.
        return AzathothSoulGluttonyHelper.isAzathothSoulGluttony(animatable)
                ? RenderType.endPortal()
                : RenderType.entityTranslucent(texture);
    }

    @Override
    public void setCustomAnimations(GluttonyMistProjectile animatable, long instanceId,
                                    AnimationState<GluttonyMistProjectile> animationState) {
        // The mesh may lack a bone named "all"; in that case no rotation is applied and the mist
        // keeps its animated pose.
        GeoBone all = this.getAnimationProcessor().getBone("all");
        if (all != null) {
            Entity entity = animationState.getData(DataTickets.ENTITY);
            // Degrees are converted to radians and negated; for example, an X rotation of 90°
            // becomes about -1.571 radians on the bone.
            all.setRotX(entity.getXRot() * -((float) Math.PI / 180F));
            all.setRotY(entity.getYRot() * -((float) Math.PI / 180F));
        }
    }
}
