/*
 * Reads and writes an entity's Tensura existence data (EP, magicule and aura) through the storage
 * lookup, fetched fresh on each call.
 */
package com.github.ixrotro.trnightmare.compat.tensura;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Existence helpers; all methods route through
 * {@link TensuraStorages#getExistenceFrom}.
 */
public final class TensuraExistenceCompat {
    private TensuraExistenceCompat() {}

    public static IExistence get(LivingEntity entity) {
        return TensuraStorages.getExistenceFrom(entity);
    }

    public static double getEP(LivingEntity entity) {
        return get(entity).getEP();
    }

    public static void setEP(LivingEntity entity, double ep) {
        get(entity).setEP(ep);
    }

    public static void sync(LivingEntity entity) {
        // No-op.
    }

    public static void updateEP(Player player) {
        // No-op.
    }

    public static void drainPlayerMagiculeAndAura(Player player, double amount) {
        IExistence ex = get(player);
        // The amount is split evenly and each pool is clamped at zero on its own. With amount 100,
        // magicule 30 and aura 80, the result is magicule 0 and aura 30; the unmet 20 is not taken
        // from aura.
        double half = amount / 2.0;
        ex.setMagicule(Math.max(0.0, ex.getMagicule() - half));
        ex.setAura(Math.max(0.0, ex.getAura() - half));
    }
}
