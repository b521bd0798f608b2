package io.github.ixrotro.legacytensura.capability.ep;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

/**
 * EP/existence façade over the owner's resolved {@code IExistence}.
 * <p>
 * {@code getFrom} resolves the owner's existence and wraps it in an {@link EPCapView}, {@code sync} delegates to {@code TensuraPlayerCapability.sync}, and Majin also consults the owner's race.
 */
public final class TensuraEPCapability {

    private TensuraEPCapability() {}

    /**
     * Returns an EP handle for the given entity wired to the owner's resolved {@code IExistence}, or {@code Optional.empty()} for a null entity or when no existence can be resolved.
     */
    public static Optional<ITensuraEPCapability> getFrom(LivingEntity entity) {
        // Null is rejected here before resolveExistence is reached.
        if (entity == null) return Optional.empty();
        return TensuraPlayerCapability.resolveExistence(entity)
                .map(ex -> (ITensuraEPCapability) new EPCapView(entity, ex));
    }

    /** Pushes the entity's existence to its tracking clients (delegates to the core capability sync). */
    public static void sync(LivingEntity entity) {
        TensuraPlayerCapability.sync(entity);
    }

    /** Read of the owner's EP store, or 0 when no existence can be resolved. */
    public static double getEP(LivingEntity entity) {
        return TensuraPlayerCapability.resolveExistence(entity).map(IExistence::getEP).orElse(0.0);
    }

    /**
     * Delegates to {@link #getEP(LivingEntity)}; see {@link ITensuraEPCapability#getCurrentEP}.
     */
    @Deprecated
    public static double getCurrentEP(Player player) {
        // Reads the getEP store, whereas the capability's getCurrentEP reads the gained store. The
        // two can differ.
        return getEP(player);
    }

    /** Subtract {@code amount} EP from {@code player}'s store (clamped at 0) and sync. Null player or non-positive amount is a no-op. */
    public static void decreaseCurrentEP(Player player, double amount) {
        if (player == null || amount <= 0) return;
        getFrom(player).ifPresent(cap -> {
            // Works on the gained store, floored at 0. For example, with 30 current and 50
            // subtracted, the result is 0, not -20.
            cap.setCurrentEP(player, Math.max(0, cap.getCurrentEP() - amount));
            sync(player);
        });
    }

    /**
     * Adds {@code amount} spiritual health to the owner's existence, clamped to the max spiritual health attribute (defaulted to {@link Double#MAX_VALUE} when the entity lacks the attribute), then syncs. Null/non-positive is a no-op.
     */
    public static void healSpiritualHealth(LivingEntity entity, float amount) {
        if (entity == null || amount <= 0) return;
        TensuraPlayerCapability.resolveExistence(entity).ifPresent(ex -> {
            double current = ex.getSpiritualHealth();
            // Without the attribute the max is Double.MAX_VALUE, so the heal is effectively
            // unclamped. With 80 current, 30 healed and max 100, the result is 100.
            double max = Optional.ofNullable(entity.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH))
                    .map(AttributeInstance::getValue)
                    .orElse(Double.MAX_VALUE);
            ex.setSpiritualHealth(Math.min(max, current + amount));
            ex.markDirty();
            sync(entity);
        });
    }

    /**
     * The owner's current spiritual health, or {@code 0} when no existence can be resolved.
     */
    public static double getSpiritualHealth(LivingEntity entity) {
        return TensuraPlayerCapability.resolveExistence(entity).map(IExistence::getSpiritualHealth).orElse(0.0);
    }

    /**
     * Writes the owner's current spiritual health to an explicit value and syncs. Unlike
     * {@link #healSpiritualHealth} this is an absolute write, not an additive heal/clamp. Null entity is a no-op.
     */
    public static void setSpiritualHealth(LivingEntity entity, double value) {
        if (entity == null) return;
        TensuraPlayerCapability.resolveExistence(entity).ifPresent(ex -> {
            // Written as given, with no clamp to the max attribute and no check for negative
            // values.
            ex.setSpiritualHealth(value);
            ex.markDirty();
            sync(entity);
        });
    }

    /**
     * Sets the EP store of the entity's resolved existence and marks it dirty, without a client sync.
     * An entity with no resolvable existence is skipped.
     */
    public static void setLivingEP(LivingEntity entity, double ep) {
        // No sync happens here, so clients see the new EP only after a later sync or updateEP.
        TensuraPlayerCapability.resolveExistence(entity).ifPresent(ex -> {
            ex.setEP(ep);
            ex.markDirty();
        });
    }

    /**
     * Pushes the entity's existence to its tracking clients. Delegates to {@link #sync(LivingEntity)}.
     */
    public static void updateEP(LivingEntity entity) {
        sync(entity);
    }

    /** See {@link #updateEP(LivingEntity)}; the boolean is ignored. */
    public static void updateEP(LivingEntity entity, boolean ignored) {
        sync(entity);
    }

    /** Set the "skip EP drop" flag on the entity's store, syncing on the server side. Null is a no-op. */
    public static void setSkippingEPDrop(LivingEntity entity, boolean skip) {
        if (entity == null) return;
        TensuraPlayerCapability.resolveExistence(entity).ifPresent(ex -> {
            ex.setSkippingEPDrop(skip);
            ex.markDirty();
        });
        // The server syncs even when no existence was resolved. The client side only updates its
        // local store.
        if (!entity.level().isClientSide()) sync(entity);
    }

    public static boolean isMajin(LivingEntity entity) {
        // When no capability is available, the race is still checked, so a race-held Majin is
        // reported without an existence.
        return getFrom(entity).map(ITensuraEPCapability::isMajin).orElseGet(() -> TensuraEPCapability.raceReportsMajin(entity));
    }

    /**
     * Whether the entity's stored alignment is Chaos; false when no existence can be resolved.
     */
    public static boolean isChaos(LivingEntity entity) {
        return getFrom(entity).map(ITensuraEPCapability::isChaos).orElse(false);
    }

    /** Whether {@code target} is flagged neutral in {@code owner}'s capability, null-safe over both. */
    public static boolean isTargetNeutral(LivingEntity target, LivingEntity owner) {
        if (target == null || owner == null) return false;
        // Neutrality is looked up in the owner's list only, so it is one-directional.
        UUID id = target.getUUID();
        return getFrom(owner).map(cap -> cap.isTargetNeutral(id)).orElse(false);
    }

    /**
     * Whether {@code entity}'s race reports Majin, reflectively calling {@code race.isMajin()} when the active race defines it. An entity without a race, or a race without the getter, returns {@code false}. Used to fold race-held Majin into {@link ITensuraEPCapability#isMajin()}.
     */
    static boolean raceReportsMajin(LivingEntity entity) {
        ManasRace race = TensuraPlayerCapability.getRace(entity);
        if (race == null) return false;
        try {
            // getMethod finds only public methods, including inherited ones. Errors thrown inside
            // isMajin arrive as InvocationTargetException and yield false.
            Method m = race.getClass().getMethod("isMajin");
            Object out = m.invoke(race);
            // A null, Boolean.FALSE or non-Boolean result all count as false.
            return out instanceof Boolean b && b;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
