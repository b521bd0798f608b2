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
 * Reinhardt's Long Sword (Lock) — the locked form, with the same AoE multi-target hit as the Unlock variant.
 * <p>
 * Engraved with godly and tsukumogami.
 */
public class ReinhardtLongSwordLock extends TwoHandedSwordItem {

    /** Creates Reinhardt's Long Sword (Lock) with custom tier, attack stats, and two-handed strikes. */
    public ReinhardtLongSwordLock(Tier tier, int damageBonus, float speedBonus, int magicPower, Properties properties) {
        // magicPower is not passed on. The second stat pair is one lower in damage, clamped at 0,
        // and 0.2 lower in speed.
        super(tier, damageBonus, speedBonus, 1.0D, 0.25D, 0.0D, 0.0D, Math.max(0, damageBonus - 1), speedBonus - 0.2F, 1.0D, 0.25D, 0.0D, 0.0D, properties);
    }

    /**
     * Hurts the target for 100 damage and hurts all other non-allied entities within 6 blocks for 50 damage.
     * Identical to the Unlock variant.
     */
    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Non-player attackers fall straight through to the default hit.
        if (!(attacker instanceof Player player)) return super.hurtEnemy(stack, target, attacker);
        DamageSource damageSource = player.damageSources().playerAttack(player);
        // The bonus 100 damage and the 50 splash damage use one player-attack source credited to
        // the wielder.
        target.invulnerableTime = 0;
        target.hurt(damageSource, 100.0F);
        // The box reaches 6 blocks past the attacker's bounds on every axis. The attacker, the
        // target and allies are excluded.
        List<LivingEntity> targets = attacker.level().getEntitiesOfClass(
                LivingEntity.class,
                attacker.getBoundingBox().inflate(6),
                livingEntity -> livingEntity != attacker
                        && livingEntity != target
                        && !livingEntity.isAlliedTo(attacker)
        );
        for(LivingEntity livingEntity : targets) {
            livingEntity.hurt(damageSource, 50.0F);
        }
        // super.hurtEnemy runs last, after all extra damage has been dealt.
        return super.hurtEnemy(stack, target, attacker);
    }

    /**
     * Engraves godly (level 2) and tsukumogami (level 1) when missing and the sword is put into a hand slot.
     */
    public static void applyEnchants(ItemStack now, ItemStack fromStack, LivingEntity livingEntity, EquipmentSlot slotType) {
        // Only hand slots trigger engraving.
        if (slotType.getType() != EquipmentSlot.Type.HAND) return;
        if (!(now.getItem() instanceof ReinhardtLongSwordLock)) return;

        Enchantment godly = TensuraEnchantmentAccess.enchantment(livingEntity.level(), NightmareEngravements.GODLY);
        Enchantment tsukumogami = TensuraEnchantmentAccess.enchantment(livingEntity.level(), TensuraEnchantments.TSUKUMOGAMI);

        // Godly is engraved at level 2 and tsukumogami at level 1, each only while its level is
        // below 1, so equipping the sword again adds nothing.
        if (TensuraEnchantmentAccess.enchantmentLevel(now, godly) < 1)
            EngravingEnchantment.engrave(now, godly, 2);
        if (TensuraEnchantmentAccess.enchantmentLevel(now, tsukumogami) < 1)
            EngravingEnchantment.engrave(now, tsukumogami, 1);
    }
}
