/*
 * On every incoming-damage event on the server, finds the living attacker and reads the
 * enchantments on its main-hand item. For each enchantment whose id has a registered engraving
 * behavior, it calls that behavior. Each behavior receives the weapon, attacker, victim and
 * enchantment level, plus the damage amount as it stood when the event reached this handler.
 */
package com.github.ixrotro.trnightmare.compat.tensura;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Dispatches combat hooks to engraving behaviors.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class EngravingCombatEvents {
    private EngravingCombatEvents() {
    }

    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        // Prefers the direct entity and falls back to the causing entity. A projectile is the
        // direct entity but not a living entity, so projectile hits end the handler at the next
        // check.
        Entity direct = event.getSource().getDirectEntity() != null ? event.getSource().getDirectEntity() : event.getSource().getEntity();
        if (!(direct instanceof LivingEntity attacker)) {
            return;
        }

        LivingEntity victim = event.getEntity();
        // Self-inflicted damage is ignored.
        if (victim == null || attacker == victim) {
            return;
        }

        // Client-side levels return early, so behaviors run only on the server.
        if (victim.level().isClientSide()) {
            return;
        }

        ItemStack weapon = attacker.getMainHandItem();
        if (weapon.isEmpty()) {
            return;
        }

        // Read once before the loop, so every behavior gets the same amount.
        float base = event.getAmount();
        ItemEnchantments onWeapon = EnchantmentHelper.getEnchantmentsForCrafting(weapon);
        for (Holder<Enchantment> holder : onWeapon.keySet()) {
            int lvl = onWeapon.getLevel(holder);
            // Holders without a registry key, such as direct holders, are skipped because
            // behaviors are looked up by id.
            ResourceLocation id = holder.unwrapKey().map(ResourceKey::location).orElse(null);
            if (id == null) {
                continue;
            }
            EngravingBehavior behavior = EngravingBehaviors.get(id);
            if (behavior != null) {
                behavior.doAdditionalAttack(weapon, attacker, victim, lvl, base);
            }
        }
    }
}
