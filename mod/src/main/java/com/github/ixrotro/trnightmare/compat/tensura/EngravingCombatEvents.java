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
 * {@link LivingIncomingDamageEvent}: obtém o atacante pela entidade direta da fonte de dano
 * ou, na falta dela, pela entidade causadora; se for uma {@link LivingEntity}, invoca o
 * {@link EngravingBehavior} registrado para cada encantamento da arma na mão principal.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class EngravingCombatEvents {

    /** Re-entry guard while a behavior runs: its own extra hit would otherwise dispatch again. */
    private static boolean dispatching;

    private EngravingCombatEvents() {
    }

    /** Behaviors live in {@link EngravingBehaviors}, where the engravings register theirs. */
    public static void register(ResourceLocation enchantmentId, EngravingBehavior behavior) {
        EngravingBehaviors.register(enchantmentId, behavior);
    }

    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        // The causing entity is used only when there is no direct entity. A non-living direct
        // entity, such as a projectile, ends the handler below without falling back.
        Entity direct = event.getSource().getDirectEntity() != null
                ? event.getSource().getDirectEntity()
                : event.getSource().getEntity();
        if (!(direct instanceof LivingEntity attacker)) {
            return;
        }
        LivingEntity victim = event.getEntity();
        // Self-inflicted damage never triggers engraving behaviors.
        if (victim == null || attacker == victim) {
            return;
        }
        // Behaviors run only on the logical server.
        if (victim.level().isClientSide()) {
            return;
        }
        ItemStack weapon = attacker.getMainHandItem();
        if (weapon.isEmpty()) {
            return;
        }
        // Every matching behavior receives this same incoming amount. One behavior's extra attack
        // does not change the value passed to the next.
        float base = event.getAmount();
        ItemEnchantments onWeapon = EnchantmentHelper.getEnchantmentsForCrafting(weapon);
        for (Holder<Enchantment> holder : onWeapon.keySet()) {
            int lvl = onWeapon.getLevel(holder);
            // Holders without a registry key are skipped and never trigger a behavior. This
            // includes holders written by the Enchantment overload of engrave.
            ResourceLocation id = holder.unwrapKey().map(ResourceKey::location).orElse(null);
            if (id == null) {
                continue;
            }
            EngravingBehavior behavior = EngravingBehaviors.get(id);
            if (behavior != null && !dispatching) {
                dispatching = true;
                try {
                    behavior.doAdditionalAttack(weapon, attacker, victim, lvl, base);
                } finally {
                    dispatching = false;
                }
            }
        }
    }
}
