package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * -50% melee dodge, -50% projectile dodge and -50% magic interference per effect level.
 */
public class StolenLuckEffect extends MobEffect {

    /**
     * IDs must stay stable and distinct, since removal finds each modifier by this ID on its
     * attribute.
     */
    private static final ResourceLocation MELEE_DODGE_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "stolen_luck_melee_dodge");
    private static final ResourceLocation PROJECTILE_DODGE_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "stolen_luck_projectile_dodge");
    private static final ResourceLocation CRIT_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "stolen_luck_crit");

    public StolenLuckEffect() {
        super(MobEffectCategory.HARMFUL, 0x7A00AA);
        // ADD_MULTIPLIED_TOTAL scales the final value by (1 + mult), the amount times (amp + 1):
        // level I (amp 0) gives -0.5, halving it; level II gives -1.0, zeroing it.
        addAttributeModifier(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, MELEE_DODGE_ID, -0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, PROJECTILE_DODGE_ID, -0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(TensuraAttributes.MAGIC_INTERFERENCE, CRIT_ID, -0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * No periodic tick; the effect works only through its attribute modifiers.
     */
    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }
}
