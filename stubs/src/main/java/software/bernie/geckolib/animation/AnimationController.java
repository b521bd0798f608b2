// Stand-in for GeckoLib's AnimationController: runs its handler each tick and keeps the animation it chose.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.Map;
import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    /**
     * This stub stores the length but never blends, while GeckoLib eases into a new animation over
     * these ticks.
     */
    protected int transitionLength;
    /**
     * This stub has no method that adds to this map, so tryTriggerAnimation always returns false,
     * while GeckoLib registers these with triggerableAnim.
     */
    private final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    private RawAnimation currentAnimation, triggeredAnimation;
    private double animationStartTick;
    private boolean stopped = true;
    private double animationSpeed = 1;

    public AnimationController(T animatable, AnimationStateHandler<T> handler) { this(animatable, "base_controller", 0, handler); }
    public AnimationController(T animatable, String name, AnimationStateHandler<T> handler) { this(animatable, name, 0, handler); }
    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.animatable = animatable; this.name = name; this.transitionLength = transitionTicks; this.stateHandler = handler;
    }
    public String getName() { return name; }
    public AnimationController<T> transitionLength(int ticks) { transitionLength = ticks; return this; }
    public void setAnimation(RawAnimation animation) {
        if (animation == null || animation.getAnimationStages().isEmpty()) { stop(); return; }
        if (!animation.equals(currentAnimation) || stopped) { currentAnimation = animation; stopped = false; animationStartTick = -1; }
    }
    public void forceAnimationReset() { animationStartTick = -1; }
    public void stop() { stopped = true; currentAnimation = null; }
    public boolean tryTriggerAnimation(String name) {
        RawAnimation anim = triggerableAnimations.get(name);
        if (anim == null) return false;
        triggeredAnimation = anim;
        setAnimation(anim);
        return true;
    }
    /** Runs the handler for one frame, as GeckoLib's processor does; STOP stops the animation. */
    public PlayState process(AnimationState<T> state, double tick) {
        state.withController(this);
        state.animationTick = tick;
        if (triggeredAnimation != null) { setAnimation(triggeredAnimation); return PlayState.CONTINUE; }
        PlayState result = stateHandler.handle(state);
        if (result == PlayState.STOP) stop();
        else if (animationStartTick < 0) animationStartTick = tick;
        return result;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
