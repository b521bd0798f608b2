/*
 * Turns a player's melee hit into a heavy strike plus an area blast: the struck target takes an
 * extra fixed 100 damage, then each non-allied living entity near the attacker takes 50 from the
 * same player-attack source, and only after that does the parent item's hit logic run and supply
 * the return value.
 */
package com.github.ixrotro.trnightmare.gear;

import io.github.manasmods.tensura.item.weapon.TwoHandedSwordItem;

import java.util.List;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;

public class NodensTheWorld extends TwoHandedSwordItem {
    public NodensTheWorld(Tier tier, int attackDamage, float attackSpeed, int magicPower, Item.Properties properties) {
        // The second set repeats the stats one damage lower (never below zero) and 0.2 slower: 10
        // and -2.4 become 9 and -2.6.
        super(tier, attackDamage, attackSpeed, 1.0, 0.25, 0.0, 0.0,
                Math.max(0, attackDamage - 1), attackSpeed - 0.2F, 1.0, 0.25, 0.0, 0.0, properties);
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        if (attacker instanceof Player player) {
            DamageSource src = player.damageSources().playerAttack(player);
            // Clearing the hurt cooldown lets the extra 100 land right after the normal hit.
            target.invulnerableTime = 0;
            target.hurt(src, 100.0F);

            // The box extends 6 blocks from the attacker in every direction.
            List<LivingEntity> nearby = attacker.level().getEntitiesOfClass(
                    LivingEntity.class,
                    attacker.getBoundingBox().inflate(6.0),
                    e -> e != attacker && e != target && !e.isAlliedTo(attacker)
            );
            for (LivingEntity mob : nearby) {
                mob.hurt(src, 50.0F);
            }
        }

        return super.hurtEnemy(stack, target, attacker);
    }
}
