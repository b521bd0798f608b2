package com.github.ixrotro.trnightmare.feature.golemancy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.world.entity.LivingEntity;

/**
 * A small extension seam for Golemancy: other features (such as the <strong>Golemancer</strong> skill) hang their
 * changes off these hooks instead of Golemancy knowing about them.
 *
 * <p>Each multiplier hook is a list of callbacks composed by multiplying their results, starting at the neutral 1.0;
 * the final product is clamped so it is never negative.
 *
 * <p> {@link #registerDrainModifier} scales a construct's drain; {@link #registerCreationCostModifier} scales
 * the one-time cost of creating a Golem; {@link #onCreated} fires after a construct is created (for things that
 * count or react to Golem creation); {@link #registerHandlerOverride} lets a worker count as a Handler;
 * {@link #registerStallModifier} scales a construct's stall multiplier.
 */
public final class GolemancyHooks {

    /**
     * Copy-on-write lists suit these hooks: there are few registrations and many reads. Iteration
     * runs over a snapshot, so a callback registered while another is running never causes a
     * ConcurrentModificationException.
     */
    private static final List<ToDoubleFunction<AbstractConstructEntity>> DRAIN = new CopyOnWriteArrayList<>();
    private static final List<ToDoubleFunction<LivingEntity>> CREATION_COST = new CopyOnWriteArrayList<>();
    private static final List<Consumer<AbstractConstructEntity>> CREATED = new CopyOnWriteArrayList<>();
    private static final List<ToDoubleFunction<AbstractConstructEntity>> STALL = new CopyOnWriteArrayList<>();
    private static final List<Predicate<LivingEntity>> HANDLER_OVERRIDE = new CopyOnWriteArrayList<>();

    private GolemancyHooks() {
    }

    /** Scales a construct's drain by the returned factor. */
    public static void registerDrainModifier(ToDoubleFunction<AbstractConstructEntity> fn) {
        // There is no de-duplication. Registering the same function twice applies its factor
        // twice.
        DRAIN.add(fn);
    }

    /** Scales the one-time cost of creating a construct by the returned factor. */
    public static void registerCreationCostModifier(ToDoubleFunction<LivingEntity> fn) {
        CREATION_COST.add(fn);
    }

    /** Fires after a construct has been created - for things that watch Golem creation. */
    public static void onCreated(Consumer<AbstractConstructEntity> fn) {
        CREATED.add(fn);
    }

    /** Scales a construct's stall multiplier by the returned factor. */
    public static void registerStallModifier(ToDoubleFunction<AbstractConstructEntity> fn) {
        STALL.add(fn);
    }

    /** Lets a worker count as a Handler when the predicate accepts it. */
    public static void registerHandlerOverride(Predicate<LivingEntity> fn) {
        HANDLER_OVERRIDE.add(fn);
    }

    /** Multiplies every drain modifier over the construct; 1.0 if none. */
    public static double drainMultiplier(AbstractConstructEntity construct) {
        double product = 1.0;
        for (ToDoubleFunction<AbstractConstructEntity> fn : DRAIN) {
            // Order does not matter. Factors 0.5 and 1.5 give 0.75, and a single 0 from any
            // modifier zeroes the result.
            product *= fn.applyAsDouble(construct);
        }
        // Only the final product is clamped. Two negative factors, such as -2 and -0.5, multiply
        // to 1.0 and pass unchanged. A single negative factor ends at 0.
        return Math.max(0, product);
    }

    /** Multiplies every cost modifier over the caster; 1.0 if none. */
    public static double creationCostMultiplier(LivingEntity caster) {
        double product = 1.0;
        for (ToDoubleFunction<LivingEntity> fn : CREATION_COST) {
            product *= fn.applyAsDouble(caster);
        }
        return Math.max(0, product);
    }

    /** Multiplies every stall modifier over the construct; 1.0 if none. */
    public static double stallMultiplier(AbstractConstructEntity construct) {
        double product = 1.0;
        for (ToDoubleFunction<AbstractConstructEntity> fn : STALL) {
            product *= fn.applyAsDouble(construct);
        }
        return Math.max(0, product);
    }

    /** True if any registered override accepts the worker. */
    public static boolean handlerWaived(LivingEntity worker) {
        // Stops at the first predicate that accepts, so later ones are not evaluated. With no
        // overrides registered, the result is false.
        for (Predicate<LivingEntity> fn : HANDLER_OVERRIDE) {
            if (fn.test(worker)) {
                return true;
            }
        }
        return false;
    }

    /** Let every listener know a construct was created. */
    public static void fireCreated(AbstractConstructEntity construct) {
        // Listeners run in registration order. An exception from one skips the rest and reaches
        // the caller.
        for (Consumer<AbstractConstructEntity> fn : CREATED) {
            fn.accept(construct);
        }
    }
}
