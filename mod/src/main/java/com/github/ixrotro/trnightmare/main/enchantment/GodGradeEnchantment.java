/*
 * Defines the god_grade engraving for sharp main-hand weapons, plus two helpers that callers
 * invoke directly. applyGodGradeEnchantment engraves Tensura's Tsukumogami on Hihiirokane-tier
 * tools or Hihiirokane armor and records a player owner in custom data. onDamageEntity makes a
 * player's main-hand weapon unbreakable. It then deals extra sonic-boom damage of the weapon's EP
 * divided by 10000 to a living target.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.ItemStackDataCompat;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.util.TensuraEnchantmentAccess;

import io.github.manasmods.tensura.enchantment.TensuraEnchantments;
import io.github.manasmods.tensura.item.TensuraToolTiers;
import io.github.manasmods.tensura.registry.item.misc.TensuraArmorMaterials;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.enchantment.Enchantment;

public final class GodGradeEnchantment {

    private GodGradeEnchantment() {
    }

    ///
    /// Methods
    ///

    public static Enchantment create() {
        return EngravingEnchantment.create("god_grade", net.minecraft.tags.ItemTags.SHARP_WEAPON_ENCHANTABLE, 10,
                EquipmentSlotGroup.MAINHAND);
    }

    public static void applyGodGradeEnchantment(ItemStack toStack, LivingEntity entity){

        // && binds tighter than ||. A stack qualifies either as a tiered item of the Hihiirokane
        // tier or as armor of the Hihiirokane material.
        boolean canApply = toStack.getItem() instanceof TieredItem tieredItem &&
                tieredItem.getTier().equals(TensuraToolTiers.HIHIIROKANE) ||
                toStack.getItem() instanceof ArmorItem armorItem &&
                        armorItem.getMaterial().is(TensuraArmorMaterials.HIHIIROKANE.getKey());
        if (!canApply){
            return;
        }

        // The holder is resolved from the entity's level registries, so entity must be non-null
        // and in a level.
        Holder<Enchantment> tsukuHolder = TensuraEnchantmentAccess.holder(entity.level(), TensuraEnchantments.TSUKUMOGAMI);
        // Engraving and owner stamping happen only once. A stack that already has Tsukumogami
        // keeps any owner it had.
        if (toStack.getEnchantmentLevel(tsukuHolder) < 1){
            Enchantment tsuku = tsukuHolder.value();
            EngravingEnchantment.engrave(toStack, tsuku, 1);
            if (entity instanceof Player player) {
                CompoundTag ownerTag = ItemStackDataCompat.copyOrEmptyTag(toStack);
                ownerTag.putUUID("OwnerUUID", player.getUUID());
                ItemStackDataCompat.applyTag(toStack, ownerTag);
            }
        }
    }

    ///
    /// PUBLIC MEMBERS
    ///

    public static void onDamageEntity(LivingEntity user, Entity target, int level){
        // Only player attackers count. The weapon read is the player's current main-hand item.
        if (!(user instanceof Player player)) return;
        ItemStack weapon = player.getMainHandItem();

        // Any enchantment passes this check. The checks below do not look for god_grade itself.
        if (weapon.isEmpty() || !weapon.isEnchanted()){
            return;
        }

        CompoundTag tag = ItemStackDataCompat.copyOrEmptyTag(weapon);
        // The custom data flag is written only when it is missing, but the Unbreakable component
        // is set on every call.
        if (tag.getBoolean("Unbreakable") == false) {
            tag.putBoolean("Unbreakable", true);
            ItemStackDataCompat.applyTag(weapon, tag);
        }
        weapon.set(DataComponents.UNBREAKABLE, new Unbreakable(true));

        double ep = tag.getDouble("EP");
        // For example, EP 50000 gives 5.0 bonus damage. A missing "EP" gives 0.
        float bonusDamage = (float) (ep / 10000.0);

        // hurt is called even when the bonus is 0.
        if (target instanceof LivingEntity livingTarget) {
            livingTarget.hurt(player.damageSources().sonicBoom(player), bonusDamage);
        }
    }

}
