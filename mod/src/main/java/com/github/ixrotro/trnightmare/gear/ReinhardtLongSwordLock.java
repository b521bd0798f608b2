/*
 * Defines a two-handed sword item whose constructor derives a second stat group from the first and
 * whose hit hook adds damage on player hits before handing off to the parent's hit handling.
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

/**
 * Tensura two-handed long sword. When a player hits with it, the target takes
 * 100 extra damage and every other non-allied living entity within 6 blocks of
 * the attacker takes 50.
 */
public class ReinhardtLongSwordLock extends TwoHandedSwordItem {
    public ReinhardtLongSwordLock(Tier tier, int baseAttack, float baseSpeed,
            int magicBaseDmg, Item.Properties properties) {
        // The second stat group is the first lowered, so baseAttack 5 and speed -2.4 give 4 and
        // -2.6; baseAttack 0 stays 0 because of the max.
        super(tier, baseAttack, baseSpeed, 1.0, 0.25, 0.0, 0.0,
                Math.max(0, baseAttack - 1), baseSpeed - 0.2f, 1.0, 0.25, 0.0, 0.0, properties);
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        if (attacker instanceof Player player) {
            DamageSource source = player.damageSources().playerAttack(player);
            // Clearing the hurt cooldown left by the hit just dealt lets the 100 damage land in
            // full.
            target.invulnerableTime = 0;
            target.hurt(source, 100f);

            // The box grows 6 blocks on every side, so the area is a cube around the attacker, not
            // a sphere.
            List<LivingEntity> victims = attacker.level().getEntitiesOfClass(
                LivingEntity.class,
                attacker.getBoundingBox().inflate(6.0),
                victim -> victim != attacker && victim != target && !victim.isAlliedTo(attacker)
            );

            for (LivingEntity victim : victims) {
                victim.hurt(source, 50f);
            }
        }

        return super.hurtEnemy(stack, target, attacker);
    }
}
