/*
 * Gives a beneficial effect with flat armor and attack damage bonuses, and spreads an integer
 * "insanity" counter, kept in entity persistent data, from a player to the last mob that player
 * hurt. The tick hook runs on every tick. Each time, it compares the two counters and raises the
 * target's by one while it is below the player's. Non-player holders, and players with no
 * last-hurt mob, get only the attribute bonuses.
 */
package com.github.ixrotro.trnightmare.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class BacchusRageEffect extends MobEffect {

    private static final ResourceLocation ARMOR_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "bacchus_rage_armor");
    private static final ResourceLocation ATTACK_DAMAGE_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "bacchus_rage_attack");

    public BacchusRageEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x8800AA);
        this.addAttributeModifier(Attributes.ARMOR, ARMOR_MODIFIER_ID,
                50.0D, AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(Attributes.ATTACK_DAMAGE, ATTACK_DAMAGE_MODIFIER_ID,
                40.0D, AttributeModifier.Operation.ADD_VALUE);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Returning true keeps the effect active, so these early exits skip the insanity logic
        // without ending the effect.
        if (!(entity instanceof Player player)) return true;

        // This is the mob the player last hurt. It can be null, which is checked below.
        LivingEntity target = player.getLastHurtMob();
        if (target == null) return true;

        int playerInsanity = getInsanity(player);
        int targetInsanity = getInsanity(target);

        // The comparison is strict, so the target can only catch up to the player. For example,
        // with player 3 and target 1, the target becomes 2 on one tick and 3 on the next, then
        // stops.
        if (playerInsanity > targetInsanity) {
            addInsanity(target, 1);
        }

        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true;
    }

    private int getInsanity(LivingEntity entity) {
        // A missing key reads as 0, so an untouched entity starts at zero insanity.
        return entity.getPersistentData().getInt("trn.bacchus.insanity");
    }

    private void addInsanity(LivingEntity entity, int amount) {
        int current = getInsanity(entity);
        // Read-then-write with no upper bound; the counter only grows here.
        entity.getPersistentData().putInt("trn.bacchus.insanity", current + amount);
    }
}
