/*
 * Adds flat armor and attack damage to any holder. Each tick, for a player, it compares an
 * insanity counter kept in persistent data with the same counter on the last mob the player hurt.
 * When the player's count is higher, the target's count goes up by one. The target therefore
 * climbs toward the player's value and stops once the two are equal.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class BacchusRageEffect extends MobEffect {

    private static final ResourceLocation ARMOR_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "bacchus_rage_armor");
    private static final ResourceLocation ATTACK_DAMAGE_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "bacchus_rage_attack");

    private static final int COLOR = 0x8800AA;

    public BacchusRageEffect() {
        super(MobEffectCategory.BENEFICIAL, COLOR);
        // Vanilla scales these template amounts by amplifier plus one, so at amplifier 1 the armor
        // bonus is +100.
        this.addAttributeModifier(Attributes.ARMOR, ARMOR_MODIFIER_ID, 50.0, AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(Attributes.ATTACK_DAMAGE, ATTACK_DAMAGE_MODIFIER_ID, 40.0, AttributeModifier.Operation.ADD_VALUE);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {

        if (entity instanceof Player player) {

            LivingEntity target = player.getLastHurtMob();

            if (target != null) {

                // getInt gives 0 for an absent key, so with neither counter set, 0 > 0 is false
                // and nothing changes.
                int playerInsanity = getInsanity(player);
                int targetInsanity = getInsanity(target);

                // Example: player 3 and target 1 give the target 2, then 3 on the next tick, then
                // no more, since 3 > 3 is false.
                if (playerInsanity > targetInsanity) {
                    addInsanity(target, 1);
                }
            }
        }

        return true;
    }

    /**
     * Runs every tick, so a target can gain up to one point per tick.
     */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true;
    }

    private int getInsanity(LivingEntity entity) {
        return entity.getPersistentData().getInt("trn.bacchus.insanity");
    }

    private void addInsanity(LivingEntity entity, int amount) {
        int current = getInsanity(entity);
        entity.getPersistentData().putInt("trn.bacchus.insanity", current + amount);
    }
}
