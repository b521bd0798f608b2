/*
 * Turns hits on allies into healing when the attacker's main-hand weapon carries Charity. The
 * static initializer registers an always-on glint behavior under the charity id, and create()
 * defines the enchantment for sharp main-hand weapons. onCharityAttack listens to incoming damage,
 * reads the attacker's Charity level and asks isAlly about the target; for an ally it cancels the
 * damage and heals by the same amount.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehavior;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehaviors;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.compat.tensura.IInherentEngrave;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class CharityEnchantment implements IInherentEngrave {

    private static final CharityEnchantment INSTANCE = new CharityEnchantment();

    private CharityEnchantment() {}

    static {
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath("trnightmare", "charity");
        EngravingBehaviors.register(_id, new EngravingBehavior() {
            @Override
            public boolean shouldHasFoil(ItemStack stack) {
                return INSTANCE.shouldHasFoilImpl(stack);
            }
        });
    }

    public static Enchantment create() {
        return EngravingEnchantment.create("charity",
                ItemTags.SHARP_WEAPON_ENCHANTABLE,
                10,
                EquipmentSlotGroup.MAINHAND);
    }

    /**
     * Always true, so every stack with this engravement shows the enchantment glint.
     */
    private boolean shouldHasFoilImpl(ItemStack stack) {
        return true;
    }

    /**
     * When an ally is attacked by someone wielding Charity,
     * heal the ally instead of damaging them.
     */
    @SubscribeEvent
    public static void onCharityAttack(LivingIncomingDamageEvent event) {
        // Damage with no living source entity is left alone, so the weapon lookup below never runs
        // on a missing attacker.
        if (!(event.getSource().getEntity() instanceof LivingEntity)) return;
        LivingEntity attacker = (LivingEntity) event.getSource().getEntity();
        ItemStack weapon = attacker.getMainHandItem();
        // A level of zero means the weapon lacks Charity, and the hit goes through normally.
        if (EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.CHARITY, weapon) <= 0) return;

        if (!(event.getEntity() instanceof LivingEntity)) return;
        LivingEntity target = event.getEntity();

        // Check if the target is considered an ally of the attacker
        if (isAlly(attacker, target)) {
            // Cancel the damage and heal them instead
            event.setCanceled(true);
            // The heal equals the incoming amount, so a 6-point hit restores 6 health, up to the
            // target's max health.
            float healAmount = event.getAmount();
            target.heal(healAmount);

            // A null player in playSound lets every nearby player, the attacker included, hear the
            // chime at the target.
            attacker.level().playSound(null, target.blockPosition(),
                    SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.7f, 1.5f);
        }
    }

    /**
     * The checks run in order, and a self-hit returns false before either ally rule, so Charity
     * never heals its own wielder.
     */
    private static boolean isAlly(LivingEntity attacker, LivingEntity target) {
        // Simplified ally check — own tamed animals, or player against player.
        if (attacker == target) return false;
        if (target instanceof TamableAnimal tamable && tamable.isOwnedBy(attacker)) return true;
        // Any player struck by another player counts, so a player wielding Charity heals every
        // other player it hits instead of hurting them.
        if (attacker instanceof Player && target instanceof Player) return true;
        // Everything else, including pets owned by someone other than the attacker and hostile
        // mobs, takes the hit normally.
        return false;
    }
}
