/*
 * Defines a two-handed sword whose player hits add a fixed 100-damage strike on the target and a
 * 50-damage sweep over nearby non-allied living entities, then fall through to the parent hit
 * handling. A static equip hook adds five engravements to the stack when it lands in a hand slot.
 * Each engravement is added only if its level is below 1, so one the stack already carries is not
 * engraved again.
 */
package com.github.ixrotro.trnightmare.main.weapon;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;
import com.github.ixrotro.trnightmare.util.TensuraEnchantmentAccess;

import io.github.manasmods.tensura.enchantment.TensuraEnchantments;
import io.github.manasmods.tensura.item.weapon.TwoHandedSwordItem;

import java.util.List;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Nodens: The World — a two-handed sword.
 * <p>
 * When wielded by a player, hits the target for 100 extra damage and every other
 * non-allied entity within 6 blocks for 50 damage.
 */
public class NodensTheWorld extends TwoHandedSwordItem {

    /** Creates Nodens: The World with custom tier, attack stats, and two-handed strikes. */
    public NodensTheWorld(Tier tier, int damageBonus, float speedBonus, int magicPower, Properties properties) {
        // The second stat set reuses damageBonus lowered by one but clamped at zero (0 stays 0, 5
        // becomes 4), and speedBonus lowered by 0.2.
        super(tier, damageBonus, speedBonus, 1.0D, 0.25D, 0.0D, 0.0D, Math.max(0, damageBonus - 1), speedBonus - 0.2F, 1.0D, 0.25D, 0.0D, 0.0D, properties);
    }

    /**
     * Hurts the target for 100 damage and hurts all other non-allied entities within 6 blocks for 50 damage.
     */
    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Non-player attackers get only the parent handling, with no extra damage.
        if (!(attacker instanceof Player player)) return super.hurtEnemy(stack, target, attacker);
        // One player-attack source is shared by the target strike and every sweep hit.
        DamageSource damageSource = player.damageSources().playerAttack(player);
        // Clearing the invulnerability window lets the extra 100 damage land right after the
        // weapon's own hit.
        target.invulnerableTime = 0;
        target.hurt(damageSource, 100.0F);
        // The search area is the attacker's box grown by 6 on every side, so it reaches farther
        // along diagonals than straight out.
        List<LivingEntity> targets = attacker.level().getEntitiesOfClass(
                LivingEntity.class,
                attacker.getBoundingBox().inflate(6),
                livingEntity -> livingEntity != attacker
                        && livingEntity != target
                        && !livingEntity.isAlliedTo(attacker)
        );
        for(LivingEntity livingEntity : targets) {
            // Unlike the target, these entities keep their invulnerability window before being
            // hurt.
            livingEntity.hurt(damageSource, 50.0F);
        }
        return super.hurtEnemy(stack, target, attacker);
    }

    /**
     * Engraves Nodens: The World with its 5 missing engravements when it is put into a hand slot.
     */
    public static void applyEnchants(ItemStack now, ItemStack fromStack, LivingEntity livingEntity, EquipmentSlot slotType) {
        if (slotType.getType() != EquipmentSlot.Type.HAND) return;
        // Only the newly equipped stack is checked and changed; fromStack is not read.
        if (!(now.getItem() instanceof NodensTheWorld)) return;

        Enchantment guard = TensuraEnchantmentAccess.enchantment(livingEntity.level(), NightmareEngravements.GENESIS_GUARD);
        Enchantment tsukumogami = TensuraEnchantmentAccess.enchantment(livingEntity.level(), TensuraEnchantments.TSUKUMOGAMI);
        Enchantment darkness_weapon = TensuraEnchantmentAccess.enchantment(livingEntity.level(), NightmareEngravements.DARKNESS_WEAPON);
        Enchantment soul_eater = TensuraEnchantmentAccess.enchantment(livingEntity.level(), TensuraEnchantments.SOUL_EATER);
        Enchantment grade = TensuraEnchantmentAccess.enchantment(livingEntity.level(), NightmareEngravements.GENESIS_GRADE);

        // A level below 1 counts as absent, and that engravement is then added at the level given
        // here.
        if (TensuraEnchantmentAccess.enchantmentLevel(now, guard) < 1)
            EngravingEnchantment.engrave(now, guard, 2);
        if (TensuraEnchantmentAccess.enchantmentLevel(now, tsukumogami) < 1)
            EngravingEnchantment.engrave(now, tsukumogami, 1);
        if (TensuraEnchantmentAccess.enchantmentLevel(now, darkness_weapon) < 1)
            EngravingEnchantment.engrave(now, darkness_weapon, 2);
        if (TensuraEnchantmentAccess.enchantmentLevel(now, soul_eater) < 1)
            EngravingEnchantment.engrave(now, soul_eater, 1);
        if (TensuraEnchantmentAccess.enchantmentLevel(now, grade) < 1)
            EngravingEnchantment.engrave(now, grade, 2);
    }
}
