/*
 * Single shared GeckoLib animatable for the projection glass. It registers no animation
 * controllers. Its animation clock is the client world's game time plus the partial frame tick.
 */
package com.github.ixrotro.trnightmare.client.gecko;

import net.minecraft.client.Minecraft;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public enum ProjectionGlassAnimatable implements GeoAnimatable {
    INSTANCE;

    /**
     * Created once for the enum constant, so every render of the glass shares this cache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public double getTick(Object object) {
        // Example: game time 1200 and partial tick 0.25 give 1200.25. With no world loaded the
        // clock stays at 0.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return 0d;
        }
        return (double) mc.level.getGameTime() + mc.getTimer().getGameTimeDeltaPartialTick(false);
    }
}
