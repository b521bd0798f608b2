/*
 * Adds a fire-elemental follow-up hit to attacks made with a flame_weapon engraved weapon. The
 * static initializer registers a behavior that forwards doAdditionalAttack to the singleton. The
 * singleton gets its Tensura fire damage source from darkDamage and scales the base damage by the
 * level. create() defines the enchantment for sharp main-hand weapons.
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

public final class FlameWeaponEnchantment {

    private static final FlameWeaponEnchantment INSTANCE = new FlameWeaponEnchantment();

    private FlameWeaponEnchantment() {}

    static {
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath("trnightmare", "flame_weapon");
        EngravingBehaviors.register(_id, new EngravingBehavior() {
            @Override
            public void doAdditionalAttack(ItemStack stack, LivingEntity attacker, Entity target, int level, float baseDamage) {
                INSTANCE.doAdditionalAttackImpl(stack, attacker, target, level, baseDamage);
            }
        });
    }

    public static Enchantment create(){
        return EngravingEnchantment.create("flame_weapon",
                ItemTags.SHARP_WEAPON_ENCHANTABLE,
                10,
                EquipmentSlotGroup.MAINHAND);
    }

    public static DamageSource darkDamage(Entity attacker){
        return TensuraDamageTypes.getEntityDamageSource(attacker.level(), TensuraDamageTypes.FIRE_ELEMENTAL, attacker);
    }

    private void doAdditionalAttackImpl(ItemStack stack, LivingEntity attacker, Entity target, int level, float damage) {
        // The extra hit is skipped when the target's hurt cooldown is 60 ticks or more. Otherwise
        // the cooldown is cleared, so the one left by the main hit does not cancel or shrink this
        // hit.
        if(target.invulnerableTime < 60){
            target.invulnerableTime = 0;
            // A 3-damage base hit at level 4 adds 12 fire-elemental damage.
            target.hurt(darkDamage(attacker), damage*level);
        }
    }
}
