/*
 * Chooses Crescent Rose assets for each render. The renderer-aware getters return the gun model
 * and texture when the renderer is an item renderer whose current stack CrescentRoseItem.isGun
 * reports as gun form, and the scythe ones otherwise. The single-argument getters always return
 * the scythe form. One animation file serves both forms.
 */
package com.github.ixrotro.trnightmare.client.render.item;

import com.github.ixrotro.trnightmare.gear.CrescentRoseItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;

public class CrescentRoseGeoModel extends GeoModel<CrescentRoseItem> {
    private static final ResourceLocation SCYTHE_MODEL =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "geo/crescent_rose.geo.json");
    private static final ResourceLocation GUN_MODEL =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "geo/crescent_rose_gun.geo.json");
    private static final ResourceLocation SCYTHE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/item/crescent_rose.png");
    private static final ResourceLocation GUN_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/item/crescent_rose_gun.png");
    private static final ResourceLocation ANIMATION =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "animations/crescent_rose.animation.json");

    @Override
    public ResourceLocation getModelResource(CrescentRoseItem animatable, GeoRenderer<CrescentRoseItem> renderer) {
        return gun(renderer) ? GUN_MODEL : SCYTHE_MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(CrescentRoseItem animatable, GeoRenderer<CrescentRoseItem> renderer) {
        return gun(renderer) ? GUN_TEXTURE : SCYTHE_TEXTURE;
    }

    /** Fallback for callers that don't supply the renderer. */
    @Override
    public ResourceLocation getModelResource(CrescentRoseItem animatable) {
        return SCYTHE_MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(CrescentRoseItem animatable) {
        return SCYTHE_TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(CrescentRoseItem animatable) {
        return ANIMATION;
    }

    /**
     * A renderer that is not a GeoItemRenderer always counts as scythe form; for item renderers
     * the current stack decides.
     */
    private static boolean gun(GeoRenderer<CrescentRoseItem> renderer) {
        return renderer instanceof GeoItemRenderer<?> item
                && CrescentRoseItem.isGun(item.getCurrentItemStack());
    }
}
