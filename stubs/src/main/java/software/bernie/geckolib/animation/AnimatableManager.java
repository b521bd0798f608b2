// Stand-in for GeckoLib's AnimatableManager: the named controllers of one animatable instance and its data.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.constant.dataticket.DataTicket;

public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();
    private final Map<DataTicket<?>, Object> extraData = new HashMap<>();
    private double lastUpdateTime;

    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar(this);
        animatable.registerControllers(registrar);
    }
    public void addController(AnimationController<T> c) { controllers.put(c.getName(), c); }
    public void removeController(String name) { controllers.remove(name); }
    @SuppressWarnings("unchecked")
    public <D> D getData(DataTicket<D> ticket) { return (D) extraData.get(ticket); }
    public <D> void setData(DataTicket<D> ticket, D data) { extraData.put(ticket, data); }
    public void updatedAt(double time) { lastUpdateTime = time; }
    public void tryTriggerAnimation(String controller, String anim) {
        // With a null name, this stub tries every controller, while GeckoLib stops at the first
        // controller that triggers the animation.
        if (controller == null) controllers.values().forEach(c -> c.tryTriggerAnimation(anim));
        else { AnimationController<T> c = controllers.get(controller); if (c != null) c.tryTriggerAnimation(anim); }
    }
    /** Runs every controller's handler once, as a frame would. */
    public void process(T animatable, float partialTick, boolean moving, double tick) {
        // This stub passes zero limb swing, while GeckoLib fills it from the entity's movement.
        for (AnimationController<T> c : controllers.values()) c.process(new AnimationState<>(animatable, 0, 0, partialTick, moving), tick);
        updatedAt(tick);
    }

    public static final class ControllerRegistrar {
        private final AnimatableManager<?> manager;
        ControllerRegistrar(AnimatableManager<?> manager) { this.manager = manager; }
        @SuppressWarnings({"unchecked", "rawtypes"})
        public ControllerRegistrar add(AnimationController<?>... controllers) {
            for (AnimationController c : controllers) ((AnimatableManager) manager).addController(c);
            return this;
        }
        public ControllerRegistrar remove(String name) { manager.removeController(name); return this; }
    }
}
