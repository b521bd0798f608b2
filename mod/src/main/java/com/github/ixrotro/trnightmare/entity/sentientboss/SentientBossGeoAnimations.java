package com.github.ixrotro.trnightmare.entity.sentientboss;

import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/** GeckoLib controllers shared by the sentient bosses. */
public final class SentientBossGeoAnimations {
    private SentientBossGeoAnimations() {
    }

    /**
     * The "main" controller: attack while swinging, walk while moving, idle otherwise; switches
     * are instant (no transition ticks).
     */
    public static <T extends LivingEntity & GeoAnimatable> AnimationController<T> mainController(T boss) {
        return new AnimationController<>(boss, "main", 0, state -> {
            if (boss.swinging) {
                state.setAnimation(RawAnimation.begin().thenPlay("attack"));
            } else if (state.isMoving()) {
                state.setAnimation(RawAnimation.begin().thenLoop("walk"));
            } else {
                state.setAnimation(RawAnimation.begin().thenLoop("idle"));
            }
            return PlayState.CONTINUE;
        });
    }
}
