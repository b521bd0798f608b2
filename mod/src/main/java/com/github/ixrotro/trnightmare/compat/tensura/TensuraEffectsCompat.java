/*
 * Wraps Tensura's per-entity effect storage and its extended effect instances behind static calls.
 * The storage methods fetch the entity's IEffect on every call and keep no state here. The
 * effect-source methods find the entity's active instance of a given effect through findInstance,
 * then read or write the player UUID stored on it. That UUID is turned back into a Player only on
 * a server level.
 */
package com.github.ixrotro.trnightmare.compat.tensura;

import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.effect.IEffect;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Effect helpers that forward to the Tensura storage APIs:
 *
 * <ul>
 *   <li>{@link #getSeverance(LivingEntity)} → {@code IEffect#getSeveranceAmount()}</li>
 *   <li>{@link #getFrom(LivingEntity)} → {@code Optional<IEffect>} wrapper
 *       over {@link TensuraStorages#getEffectFrom(LivingEntity)}</li>
 *   <li>{@link #resetEverything(LivingEntity, boolean, boolean)} →
 *       {@link TensuraStorages#resetEffect(LivingEntity)}</li>
 *   <li>{@link #sync(LivingEntity)} → {@code IEffect#markDirty()}</li>
 *   <li>{@link #getEffectSource(LivingEntity, MobEffect)} /
 *       {@link #setEffectSource(LivingEntity, Player, MobEffect)} → casts
 *       {@link MobEffectInstance} to {@link TensuraMobEffectInstance}</li>
 *   <li>{@link #hasSyncedEffect(LivingEntity, MobEffect)} → walks the
 *       entity's active effects for a matching effect.</li>
 * </ul>
 */
public final class TensuraEffectsCompat {
    private TensuraEffectsCompat() {}

    public static double getSeverance(LivingEntity entity) {
        return TensuraStorages.getEffectFrom(entity).getSeveranceAmount();
    }

    /**
     * Optional.of never yields an empty result; a null from storage would throw here instead.
     */
    public static Optional<IEffect> getFrom(LivingEntity entity) {
        return Optional.of(TensuraStorages.getEffectFrom(entity));
    }

    public static void resetEverything(LivingEntity entity, boolean unusedSync, boolean unusedExtra) {
        TensuraStorages.resetEffect(entity);
    }

    public static void sync(LivingEntity entity) {
        TensuraStorages.getEffectFrom(entity).markDirty();
    }

    public static @Nullable Player getEffectSource(LivingEntity entity, MobEffect effect) {
        var inst = findInstance(entity, effect);
        if (inst == null) return null;
        // The cast assumes every active instance carries Tensura's source field; an instance that
        // doesn't would throw ClassCastException.
        UUID id = ((TensuraMobEffectInstance) (Object) inst).tensura$getSource();
        if (id == null) return null;
        // On the client, or when no player with that UUID is in the server's player list, the
        // result is null even though a source is stored.
        if (entity.level() instanceof ServerLevel server) {
            return server.getPlayerByUUID(id);
        }
        return null;
    }

    public static void setEffectSource(LivingEntity entity, @Nullable Player source, MobEffect effect) {
        var inst = findInstance(entity, effect);
        // Without a matching active effect nothing is written; a null source clears any stored
        // UUID.
        if (inst == null) return;
        ((TensuraMobEffectInstance) (Object) inst).tensura$setSource(source != null ? source.getUUID() : null);
    }

    public static boolean hasSyncedEffect(LivingEntity entity, MobEffect effect) {
        for (var inst : entity.getActiveEffects()) {
            // Matches on identity of the registered effect object, like findInstance, so this is
            // true exactly when findInstance would return non-null.
            if (inst.getEffect().value() == effect) return true;
        }
        return false;
    }

    private static @Nullable MobEffectInstance findInstance(LivingEntity entity, MobEffect effect) {
        // Returns the first match; the active-effects map holds at most one instance per effect.
        for (var inst : entity.getActiveEffects()) {
            if (inst.getEffect().value() == effect) return inst;
        }
        return null;
    }
}
