/*
 * Serves as one shared GeckoLib animatable for the projection glass. It has its own instance cache
 * and registers no animation controllers, and its animation clock follows the client level's game
 * time.
 */
package com.github.ixrotro.trnightmare.client.render.gecko;

import net.minecraft.client.Minecraft;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public enum ProjectionGlassAnimatable implements GeoAnimatable {
    INSTANCE;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public double getTick(Object animatable) {
        Minecraft mc = Minecraft.getInstance();
        // With no client level loaded, the clock stays at 0.
        if (mc.level == null) {
            return 0.0;
        }
        // Adding the frame's partial tick makes time smooth between ticks: game time 1200 with
        // partial tick 0.25 gives 1200.25.
        return (double) mc.level.getGameTime() + (double) mc.getTimer().getGameTimeDeltaPartialTick(false);
    }
}
