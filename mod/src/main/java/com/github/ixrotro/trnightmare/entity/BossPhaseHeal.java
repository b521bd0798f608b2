package com.github.ixrotro.trnightmare.entity;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.world.entity.LivingEntity;

/**
 * The heal a boss gets when its fight enters a new phase or stage: health and spiritual health back to
 * their maximum, fire and harmful effects cleared.
 */
public final class BossPhaseHeal {
    private BossPhaseHeal() {}

    public static void restore(LivingEntity boss) {
        if (boss.level().isClientSide() || !boss.isAlive()) return;
        // Harmful effects go first, so a maximum they lowered is back before health is refilled.
        boss.getActiveEffects().stream()
                .filter(effect -> !effect.getEffect().value().isBeneficial())
                .map(effect -> effect.getEffect())
                .toList()
                .forEach(boss::removeEffect);
        boss.setHealth(boss.getMaxHealth());
        if (boss.getAttributes().hasAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH)) {
            TensuraStorages.getExistenceFrom(boss).setSpiritualHealth(boss.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        }
        boss.clearFire();
    }
}
