/*
 * Adds an on-hit effect for the "lust" engraving: a living target loses EP, then takes extra
 * damage that partly heals the attacker, and a cooldown is stamped. The static block hooks the
 * singleton's handler into EngravingBehaviors under trnightmare:lust once the class loads, for
 * example through create(). The cooldown time is kept in the attacker's persistent data, so it
 * applies per attacker, not per weapon. All amounts come from the config fields, which are read on
 * each hit.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehavior;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehaviors;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.compat.tensura.IInherentEngrave;
import com.github.ixrotro.trnightmare.config.mechanic.NightmareEngravementsConfig;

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

/**
 * Lust — on hit, drains the target's EP, then deals HP damage and heals the attacker
 * for a share of it. Cooldown + amounts via CONFIG.
 */
public final class LustEnchantment implements IInherentEngrave {

    /**
     * Holds the game time of the last trigger. A missing key reads as 0, so an attacker's first
     * hit is never held back.
     */
    private static final String COOLDOWN_TAG = "trnightmare.lust_cooldown";

    private static final LustEnchantment INSTANCE = new LustEnchantment();
    static {
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath("trnightmare", "lust");
        EngravingBehaviors.register(_id, new EngravingBehavior() {
            @Override public void doAdditionalAttack(ItemStack stack, LivingEntity attacker, Entity target, int level, float baseDamage) {
                INSTANCE.doAdditionalAttackImpl(stack, attacker, target, level, baseDamage);
            }
        });
    }

    private LustEnchantment() {}

    private static NightmareEngravementsConfig.LustEngravement CONFIG =
            ConfigRegistry.getConfig(NightmareEngravementsConfig.class).LUST_ENGRAVEMENT;

    private static ResourceLocation LUST_ENGRAVEMENT = ResourceLocation.fromNamespaceAndPath("nightmare", "lust_enchantment");

    public static Enchantment create() {
        return EngravingEnchantment.create("lust", ItemTags.SHARP_WEAPON_ENCHANTABLE, 10, EquipmentSlotGroup.MAINHAND);
    }

    private void doAdditionalAttackImpl(ItemStack stack, LivingEntity attacker, Entity target, int level, float damage) {
        if (!(target instanceof LivingEntity victim)) return;
        if (level <= 0) return;

        long currentTime = attacker.level().getGameTime();
        long lastUsed = attacker.getPersistentData().getLong(COOLDOWN_TAG);

        // Example: a last use at tick 1000 with cooldownTicks 100 means hits before tick 1100 do
        // nothing.
        if (currentTime < lastUsed + CONFIG.cooldownTicks) return;

        double mpDrain = CONFIG.mpDrainPerLevel * level;
        // Example: hpDrainBase 2 and hpDrainPerLevel 1 at level 3 give 5 damage, and an
        // hpReturnPercent of 0.5 then heals 2.5.
        float hpDrain = (float)(CONFIG.hpDrainBase + CONFIG.hpDrainPerLevel * level);

        boolean alive = EnergyHelper.drainEnergy(victim, target, CONFIG.epLustDrain,
                true, EnergyHelper.DrainType.EP, EnergyHelper.GainType.NONE);
        // When drainEnergy returns false, nothing below runs: no damage, no sound and no cooldown
        // stamp.
        if (!alive) return;
        // Healing needs hurt to return true, so a rejected hit heals nothing, though the sound and
        // cooldown still follow.
        if (victim.hurt(victim.damageSources().mobAttack(attacker), hpDrain)) {
            attacker.heal((float)(hpDrain * CONFIG.hpReturnPercent));
        }

        attacker.level().playSound(null, attacker.blockPosition(),
                SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0f, 1.5f);
        attacker.getPersistentData().putLong(COOLDOWN_TAG, currentTime);
    }
}
