/*
 * Defines a harmful mob effect that never ticks on its own; its only behaviour is the static
 * applyDrain. That method runs on the server only, picks magicule or aura at random, and hands a
 * share of the target's current pool to EnergyHelper along with the owner.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class EnviedEffect extends MobEffect {
    public EnviedEffect() {
        super(MobEffectCategory.HARMFUL, 11141120);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Returning false stops the game from running any per-tick action for this effect, so
        // energy is drained only through applyDrain.
        return false;
    }

    /**
     * Does nothing on the client. Drains either magicule or aura with equal odds, taking 2% of the
     * current amount. For example, 1000 loses 20.
     */
    public static void applyDrain(LivingEntity target, LivingEntity owner) {
        if (target.level().isClientSide) return;

        final IExistence ex = TensuraStorages.getExistenceFrom(target);

        // Choose Magicule or Aura
        final boolean drainMP = target.getRandom().nextBoolean();

        if (drainMP) {
            // With zero magicule the amount is 0.0, and drainEnergy is still called with that
            // value.
            double amount = ex.getMagicule() * 0.02;
            EnergyHelper.drainEnergy(target, owner, amount, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL);
        } else {
            double amount = ex.getAura() * 0.02;
            EnergyHelper.drainEnergy(target, owner, amount, false, EnergyHelper.DrainType.AURA, EnergyHelper.GainType.NORMAL);
        }
    }
}
