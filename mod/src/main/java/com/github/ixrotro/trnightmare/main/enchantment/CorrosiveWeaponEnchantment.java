/*
 * Adds a corrosion-typed follow-up hit to attacks made with a corrosive_weapon engraved weapon.
 * The static initializer registers a behavior whose doAdditionalAttack forwards to the singleton.
 * The singleton builds a Tensura corrosion damage source through darkDamage and applies damage
 * scaled by the engravement level. create() defines the enchantment for sharp main-hand weapons.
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

public final class CorrosiveWeaponEnchantment {

    private static final CorrosiveWeaponEnchantment INSTANCE = new CorrosiveWeaponEnchantment();

    private CorrosiveWeaponEnchantment() {}

    static {
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath("trnightmare", "corrosive_weapon");
        EngravingBehaviors.register(_id, new EngravingBehavior() {
            @Override
            public void doAdditionalAttack(ItemStack stack, LivingEntity attacker, Entity target, int level, float baseDamage) {
                INSTANCE.doAdditionalAttackImpl(stack, attacker, target, level, baseDamage);
            }
        });
    }

    public static Enchantment create(){
        return EngravingEnchantment.create("corrosive_weapon",
                ItemTags.SHARP_WEAPON_ENCHANTABLE,
                10,
                EquipmentSlotGroup.MAINHAND);
    }

    public static DamageSource darkDamage(Entity attacker){
        return TensuraDamageTypes.getEntityDamageSource(attacker.level(), TensuraDamageTypes.CORROSION, attacker);
    }

    private void doAdditionalAttackImpl(ItemStack stack, LivingEntity attacker, Entity target, int level, float damage) {
        // Targets with 60 or more hurt-cooldown ticks are skipped. Otherwise the cooldown is
        // cleared, so the cooldown the main hit just set does not absorb the follow-up.
        if(target.invulnerableTime < 60){
            target.invulnerableTime = 0;
            // Damage is base times level: a 4-damage hit at level 3 adds a 12-damage corrosion
            // hit.
            target.hurt(darkDamage(attacker), damage*level);
        }
    }
}
