/*
 * Adds a darkness-elemental follow-up hit to attacks made with a darkness_weapon engraved weapon.
 * Registration in the static initializer routes doAdditionalAttack to the singleton. The singleton
 * takes its damage source from darkDamage and multiplies the base damage by the level. create()
 * builds the enchantment for sharp weapons held in the main hand.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehavior;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehaviors;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public final class DarknessWeaponEnchantment {

    private static final DarknessWeaponEnchantment INSTANCE = new DarknessWeaponEnchantment();

    private DarknessWeaponEnchantment() {}

    static {
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath("trnightmare", "darkness_weapon");
        EngravingBehaviors.register(_id, new EngravingBehavior() {
            @Override
            public void doAdditionalAttack(ItemStack stack, LivingEntity attacker, Entity target, int level, float baseDamage) {
                INSTANCE.doAdditionalAttackImpl(stack, attacker, target, level, baseDamage);
            }
        });
    }

    public static Enchantment create(){
        return EngravingEnchantment.create("darkness_weapon",
                ItemTags.SHARP_WEAPON_ENCHANTABLE,
                10,
                EquipmentSlotGroup.MAINHAND);
    }

    public static DamageSource darkDamage(Entity attacker){
        return TensuraDamageTypes.getEntityDamageSource(attacker.level(),TensuraDamageTypes.DARKNESS_ELEMENTAL, attacker);
    }

    private void doAdditionalAttackImpl(ItemStack stack, LivingEntity attacker, Entity target, int level, float damage) {
        // A hurt cooldown of 60 ticks or more skips the extra hit. Below that, it is zeroed so the
        // main hit's fresh cooldown does not block or reduce the follow-up.
        if(target.invulnerableTime < 60){
            target.invulnerableTime = 0;
            // A 5-damage base hit at level 2 deals a further 10 darkness-elemental damage.
            target.hurt(darkDamage(attacker), damage*level);
        }
    }
}
