/*
 * Converts damage from an attacker who wields or wears this engraving into Tensura holy damage of
 * the same amount. The original event is canceled, the target is hurt again with a holy source,
 * and a bell sound plays at the attacker. The level comes from the main-hand item first and, if
 * that is zero, from the total over the attacker's armor; it only decides whether conversion
 * happens. The static block registers an always-on foil.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehavior;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehaviors;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.compat.tensura.IInherentEngrave;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Purity — hits from a wielder (main hand or armor) are turned into holy damage.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class PurityEnchantment implements IInherentEngrave {

    private static final PurityEnchantment INSTANCE = new PurityEnchantment();
    static {
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath("trnightmare", "purity");
        EngravingBehaviors.register(_id, new EngravingBehavior() {
            @Override public boolean shouldHasFoil(ItemStack stack) {
                return INSTANCE.shouldHasFoilImpl(stack);
            }
        });
    }

    private PurityEnchantment() {}

    public static Enchantment create() {
        // The durability-enchantable tag and the ANY slot group let armor as well as weapons carry
        // it.
        return EngravingEnchantment.create("purity", ItemTags.DURABILITY_ENCHANTABLE, 10, EquipmentSlotGroup.ANY);
    }

    private boolean shouldHasFoilImpl(ItemStack stack) {
        return true;
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingIncomingDamageEvent event) {
        // Only damage whose responsible entity is living is converted; damage with no such source
        // passes through unchanged.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        // Already converted; re-handling would cancel and re-hurt forever.
        if (event.getSource().is(TensuraDamageTypes.HOLY_DAMAGE)) return;

        ItemStack stack = attacker.getMainHandItem();
        int level = EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.PURITY, stack);
        // Armor is checked only when the main hand lacks the engraving, and either source is
        // enough.
        if (level <= 0) {
            level = getArmorPurityLevel(attacker);
            if (level <= 0) return;
        }

        LivingEntity target = event.getEntity();
        // The amount is read before canceling, because canceling discards the original hit; its
        // damage carries over unchanged.
        float holyDamage = event.getAmount();

        event.setCanceled(true);

        DamageSource holy = TensuraDamageTypes.getEntityDamageSource(
                attacker.level(),
                TensuraDamageTypes.HOLY_DAMAGE,
                attacker
        );
        // This hurt fires a new incoming-damage event, which the holy-damage check above passes
        // through untouched.
        target.hurt(holy, holyDamage);

        attacker.level().playSound(null, attacker.blockPosition(),
                SoundEvents.BELL_BLOCK, SoundSource.PLAYERS, 1.0f, 2.0f);
    }

    /**
     * Sums the levels on the entity's armor stacks. For example, two pieces at level 1 give 2, and
     * no enchanted piece gives 0.
     */
    private static int getArmorPurityLevel(LivingEntity entity) {
        int total = 0;
        for (ItemStack armor : entity.getArmorSlots()) {
            total += EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.PURITY, armor);
        }
        return total;
    }
}
