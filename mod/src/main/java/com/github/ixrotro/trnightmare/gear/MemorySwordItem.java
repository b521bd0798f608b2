/*
 * Keeps all GenesisSwordItem behavior and adds GeckoLib rendering: GeckoLib draws the item through
 * the provider that createGeoRenderer supplies. No animation controllers are registered, so the
 * model renders without animations.
 */
package com.github.ixrotro.trnightmare.gear;

import com.github.ixrotro.trnightmare.client.render.item.MemorySwordGeoRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;

/** A {@link GenesisSwordItem} drawn through a GeckoLib renderer. */
public class MemorySwordItem extends GenesisSwordItem implements GeoItem {

    /**
     * The singleton cache is the GeckoLib cache meant for items, holding animation state for the
     * item instance rather than per stack.
     */
    private final AnimatableInstanceCache cache = new SingletonAnimatableInstanceCache(this);

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        // The renderer is built when the provider is created and the same instance is returned on
        // every call, so it is not rebuilt per frame.
        consumer.accept(new GeoRenderProvider() {
            private final MemorySwordGeoRenderer renderer = new MemorySwordGeoRenderer();

            @Override
            public @Nullable BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                return this.renderer;
            }
        });
    }

    /**
     * Left empty, so this item has no animations to drive.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
