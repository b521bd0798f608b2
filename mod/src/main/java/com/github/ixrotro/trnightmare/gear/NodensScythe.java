package com.github.ixrotro.trnightmare.gear;

import io.github.manasmods.tensura.item.weapon.SimpleScytheItem;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;

public class NodensScythe extends SimpleScytheItem {
    public NodensScythe(Tier tier, int attackDamage, float attackSpeed, int magicPower, Item.Properties properties) {
        // The second stat set is one damage lower, floored at 0, and 0.2 slower.
        super(tier, attackDamage, attackSpeed, 2.0, 0.75, 50.0, 0.0,
                Math.max(0, attackDamage - 1), attackSpeed - 0.2F, 2.0, 0.5, 50.0, 0.0, properties);
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Health is read before and after the scythe's own hit on the server. Half of the actual
        // loss heals the attacker: 20 down to 8 heals 6. It heals only below max health.
        float before = target.getHealth();
        boolean result = super.hurtEnemy(stack, target, attacker);

        if (attacker instanceof Player player && !player.level().isClientSide()) {
            target.invulnerableTime = 0;
            target.hurt(player.damageSources().playerAttack(player), getAttackDamage());
            float dealt = before - target.getHealth();
            if (dealt > 0.0F && player.getHealth() < player.getMaxHealth()) {
                player.heal(dealt * 0.5F);
            }
        }

        return result;
    }
}
