/*
 * Drains EP from a target that has more of it than the attacker, under a per-attacker cooldown.
 * The static initializer registers the behavior under trnightmare:envy. doAdditionalAttack
 * compares the Tensura EP of both sides, computes a capped drain from the gap and asks
 * EnergyHelper to drain the target. On success it plays a chime and stamps the attacker's
 * persistent data with the game time that the next hit checks against.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehavior;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehaviors;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.compat.tensura.IInherentEngrave;
import com.github.ixrotro.trnightmare.config.mechanic.NightmareEngravementsConfig;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public final class EnvyEnchantment implements IInherentEngrave {

    private static final String COOLDOWN_TAG = "trnightmare.envy_cooldown";

    /**
     * CONFIG must stay declared above COOLDOWN_TICKS, which reads it during the same static
     * initialization. The cooldown is therefore fixed at the value loaded then.
     */
    private static NightmareEngravementsConfig.EnvyEngravement CONFIG = ConfigRegistry.getConfig(NightmareEngravementsConfig.class).ENVY_ENGRAVEMENT;

    private static final ResourceLocation _id =
            ResourceLocation.fromNamespaceAndPath("nightmare", "envy_enchantment");

    private static final int COOLDOWN_TICKS = (int) CONFIG.EnvyCooldown;

    private static final EnvyEnchantment INSTANCE = new EnvyEnchantment();

    private EnvyEnchantment() {}

    static {
        EngravingBehaviors.register(ResourceLocation.fromNamespaceAndPath("trnightmare", "envy"), new EngravingBehavior() {
            @Override
            public void doAdditionalAttack(ItemStack stack, LivingEntity attacker, Entity target, int level, float baseDamage) {
                INSTANCE.doAdditionalAttackImpl(stack, attacker, target, level, baseDamage);
            }

            @Override
            public boolean shouldHasFoil(ItemStack stack) {
                return INSTANCE.shouldHasFoilImpl(stack);
            }
        });
    }

    public static Enchantment create() {
        return EngravingEnchantment.create("envy",
                ItemTags.SHARP_WEAPON_ENCHANTABLE,
                10,
                EquipmentSlotGroup.MAINHAND);
    }

    private boolean shouldHasFoilImpl(ItemStack stack) {
        return true;
    }

    private void doAdditionalAttackImpl(ItemStack stack, LivingEntity attacker, Entity target, int level, float damage) {
        if (!(target instanceof LivingEntity targetLiving) || level <= 0) return;

        long currentTime = attacker.level().getGameTime();

        // A missing tag reads as 0, so an attacker's first Envy hit passes once game time reaches
        // the cooldown. With a 100-tick cooldown and a stamp at 1000, hits pass again from tick
        // 1100.
        long lastUsed = attacker.getPersistentData().getLong(COOLDOWN_TAG);
        if (currentTime < lastUsed + COOLDOWN_TICKS) return;


        double userEP = TensuraEPCapability.getEP(attacker);
        double targetEP = TensuraEPCapability.getEP(targetLiving);


        // Targets with equal or lower EP are never drained.
        if (targetEP <= userEP) return;


        double epDiff = targetEP - userEP;
        // A 100-EP gap at level 1 drains 0.5. A 400-EP gap at level 2 gives 4, which is capped to
        // 2.
        double drainAmount = Math.min(epDiff * (0.005 * level), 2.0); // 0.5% of the EP gap per level, capped at 2
        if (drainAmount <= 0) return;

        // The cooldown is stamped only when drainEnergy returns true, so a failed drain leaves the
        // next hit free to try again.
        if (EnergyHelper.drainEnergy(targetLiving, target, drainAmount, true, EnergyHelper.DrainType.EP, EnergyHelper.GainType.NONE)) {
            attacker.level().playSound(null, attacker.blockPosition(),
                    SoundEvents.EXPERIENCE_ORB_PICKUP,
                    SoundSource.PLAYERS,
                    1.0f, 1.15f);

            attacker.getPersistentData().putLong(COOLDOWN_TAG, currentTime);
        }
    }
}
