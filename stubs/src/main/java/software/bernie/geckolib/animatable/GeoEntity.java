// Stand-in for GeckoLib's GeoEntity: an animatable entity, timed by its tick count.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.animation.AnimatableManager;

public interface GeoEntity extends GeoAnimatable {
    default double getTick(Object entity) { return ((Entity) entity).tickCount; }
    default void triggerAnim(String controller, String anim) {
        AnimatableManager<?> m = getAnimatableInstanceCache().getManagerForId(((Entity) this).getId());
        m.tryTriggerAnimation(controller, anim);
    }
}
