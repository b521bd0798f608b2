package com.github.ixrotro.trnightmare.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Amplifier bands encode stage (base index) and element (offset within band).
 */
public class DragonizationEffect extends MobEffect {

    /** Consecutive amplifier slots per stage band, one per element. */
    public static final int ELEMENTS = 16;

    /**
     * Never ticks. Holders read stage and element from the amplifier.
     */
    public DragonizationEffect() {
        super(MobEffectCategory.NEUTRAL, 0x8A2A1A);
    }

    /**
     * Element is clamped to 0..15. Stage 2 with element 5 gives 2 × 16 + 5 = 37.
     */
    public static int amplifier(int stage, int element) {
        return stage * ELEMENTS + Math.max(0, Math.min(ELEMENTS - 1, element));
    }

    /**
     * Inverts amplifier(): 37 gives stage 2 and element 5.
     */
    public static int stage(int amplifier) {
        return amplifier / ELEMENTS;
    }

    public static int element(int amplifier) {
        return amplifier % ELEMENTS;
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }
}
