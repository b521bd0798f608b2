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
 * Reinhardt's Long Sword (Unlock) — the unlocked form.
 * <p>
 * Hits all nearby enemies within 6 blocks like the Lock variant and is engraved with godly and tsukumogami.
 */
public class ReinhardtLongSwordUnlock extends TwoHandedSwordItem {

    /** Creates Reinhardt's Long Sword (Unlock) with custom tier, attack stats, and two-handed strikes. */
    public ReinhardtLongSwordUnlock(Tier tier, int damageBonus, float speedBonus, int magicPower, Properties properties) {
        // magicPower is not passed on. The second stat pair is one lower in damage, clamped at 0,
        // and 0.2 lower in speed (damageBonus 1 gives 0).
        super(tier, damageBonus, speedBonus, 1.0D, 0.25D, 0.0D, 0.0D, Math.max(0, damageBonus - 1), speedBonus - 0.2F, 1.0D, 0.25D, 0.0D, 0.0D, properties);
    }

    /**
     * Hurts the target for 100 damage and hurts all other non-allied entities within 6 blocks for 50 damage.
     * <p>
     * Identical AoE logic to the Lock variant.
     */
    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Only players get the bonus and splash damage; others get the default hit alone.
        if (!(attacker instanceof Player player)) return super.hurtEnemy(stack, target, attacker);
        DamageSource damageSource = player.damageSources().playerAttack(player);
        // 100 bonus damage to the struck target on top of the regular attack, credited to the
        // player.
        target.invulnerableTime = 0;
        target.hurt(damageSource, 100.0F);
        // Covers a cube 6 blocks past the attacker's bounding box. The attacker, the struck target
        // and entities allied to the attacker are skipped.
        List<LivingEntity> targets = attacker.level().getEntitiesOfClass(
                LivingEntity.class,
                attacker.getBoundingBox().inflate(6),
                livingEntity -> livingEntity != attacker
                        && livingEntity != target
                        && !livingEntity.isAlliedTo(attacker)
        );
        for(LivingEntity livingEntity : targets) {
            // Each remaining entity takes a flat 50 damage from the same player-attack source.
            livingEntity.hurt(damageSource, 50.0F);
        }
        return super.hurtEnemy(stack, target, attacker);
    }

    /** Engraves godly (level 2) and tsukumogami (level 1) when missing; tsukumogami is checked three times. */
    public static void applyEnchants(ItemStack now, ItemStack fromStack, LivingEntity livingEntity, EquipmentSlot slotType) {
        // Only hand slots trigger engraving.
        if (slotType.getType() != EquipmentSlot.Type.HAND) return;
        if (!(now.getItem() instanceof ReinhardtLongSwordUnlock)) return;
        Enchantment godly = TensuraEnchantmentAccess.enchantment(livingEntity.level(), NightmareEngravements.GODLY);
        Enchantment tsukumogami = TensuraEnchantmentAccess.enchantment(livingEntity.level(), TensuraEnchantments.TSUKUMOGAMI);
        Enchantment tsukumogami1 = TensuraEnchantmentAccess.enchantment(livingEntity.level(), TensuraEnchantments.TSUKUMOGAMI);
        Enchantment tsukumogami2 = TensuraEnchantmentAccess.enchantment(livingEntity.level(), TensuraEnchantments.TSUKUMOGAMI);
        // Each check engraves only while the enchantment's level is below 1, so a sword that
        // already carries it is left unchanged.
        if (TensuraEnchantmentAccess.enchantmentLevel(now, godly) < 1)
            EngravingEnchantment.engrave(now, godly, 2);
        if (TensuraEnchantmentAccess.enchantmentLevel(now, tsukumogami) < 1)
            EngravingEnchantment.engrave(now, tsukumogami, 1);
        if (TensuraEnchantmentAccess.enchantmentLevel(now, tsukumogami1) < 1)
            EngravingEnchantment.engrave(now, tsukumogami1, 2);
        if (TensuraEnchantmentAccess.enchantmentLevel(now, tsukumogami2) < 1)
            EngravingEnchantment.engrave(now, tsukumogami2, 1);
    }
}
