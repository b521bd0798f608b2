package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.entity.MagiculePoisonImmunity;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

/** Shared EP-grant mechanic: sets base EP, the EP storage, the synced capability, clears magicule
 * poison, and splits EP evenly into magicule/aura pools (EP → magicule/aura). */
public final class SummonExistenceHelper {
    private SummonExistenceHelper() {}

    public static void applySummonExistence(LivingEntity entity, double ep) {
        // EP of zero or less leaves the entity unchanged, and no poison is cleared either.
        if (ep <= 0) return;
        // The EP is split evenly between the two pools, so 1000 EP gives 500 magicule and 500
        // aura.
        double poolEach = ep / 2.0;
        EnergyHelper.setBaseMaxEP(entity, ep);
        EnergyHelper.setMaxMagicule(entity, poolEach);
        EnergyHelper.setMaxAura(entity, poolEach);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setEP(ep);
        existence.setMagicule(poolEach);
        existence.setAura(poolEach);
        // The storage is marked changed after all three values are set, so they are saved
        // together.
        existence.markDirty();
        TensuraEPCapability.setLivingEP(entity, ep);
        TensuraEPCapability.sync(entity);
        grantMagiculePoisonImmunity(entity);
    }

    public static void grantMagiculePoisonImmunity(LivingEntity entity) {
        // Clears any magicule poison on the entity; no effect grants lasting immunity, so refusing
        // later poison is up to the entity itself.
        MagiculePoisonImmunity.cleanse(entity);
    }
}
