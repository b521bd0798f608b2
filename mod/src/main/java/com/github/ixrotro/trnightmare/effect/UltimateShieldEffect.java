/*
 * A beneficial effect that raises attack damage and armor, and the bonus grows with the amplifier.
 * Each tick it removes its own attack-damage multiplier and its flat armor modifier by their fixed
 * ids, then adds them again with the current amplifier. removeAttributeModifiers strips both ids,
 * so neither bonus outlives the effect.
 */
package com.github.ixrotro.trnightmare.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class UltimateShieldEffect extends MobEffect {

    /**
     * The tick and removeAttributeModifiers find this effect's modifiers by these ids alone, so
     * the ids must stay unique on these attributes.
     */
    private static final ResourceLocation DAMAGE_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "ultimate_shield_damage");
    private static final ResourceLocation ARMOR_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "ultimate_shield_armor");

    public UltimateShieldEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x4E7B96);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // The effect fires on every tick. While the amplifier stays the same, the rebuild swaps in
        // an identical modifier.
        return true;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        AttributeInstance damage = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);

        if (damage != null) {
            // addTransientModifier rejects an ID that is already present, so the old modifier is
            // removed first; rebuilding it each tick picks up amplifier changes.
            if (damage.getModifier(DAMAGE_ID) != null) {
                damage.removeModifier(DAMAGE_ID);
            }
            // amp 0 gives +25% damage, amp 2 gives +55%.
            double damageBonus = 0.25 + (0.15 * amplifier);
            // ADD_MULTIPLIED_TOTAL scales the final value, so a 4 attack total becomes 4 × 1.25 =
            // 5 at amp 0.
            damage.addTransientModifier(new AttributeModifier(
                    DAMAGE_ID,
                    damageBonus,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            ));
        }

        // Entities without an armor or attack attribute are skipped instead of failing.
        if (armor != null) {
            if (armor.getModifier(ARMOR_ID) != null) {
                armor.removeModifier(ARMOR_ID);
            }
            // Flat armor: amp 0 gives +5, amp 2 gives +11.
            double armorBonus = 5.0 + (3.0 * amplifier);
            // ADD_VALUE is summed before any multipliers, so other multiplied armor modifiers also
            // scale this flat bonus.
            armor.addTransientModifier(new AttributeModifier(
                    ARMOR_ID,
                    armorBonus,
                    AttributeModifier.Operation.ADD_VALUE
            ));
        }

        return true;
    }

    @Override
    public void removeAttributeModifiers(AttributeMap attributeMap) {
        // super removes only modifiers registered through addAttributeModifier. These two are
        // added by hand in the tick, so they are removed here by id.
        super.removeAttributeModifiers(attributeMap);
        AttributeInstance damage = attributeMap.getInstance(Attributes.ATTACK_DAMAGE);
        if (damage != null) damage.removeModifier(DAMAGE_ID);
        AttributeInstance armor = attributeMap.getInstance(Attributes.ARMOR);
        if (armor != null) armor.removeModifier(ARMOR_ID);
    }
}
