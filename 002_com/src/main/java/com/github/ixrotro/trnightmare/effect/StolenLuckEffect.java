package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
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
    }

    /**
     * No periodic tick; the effect works only through its attribute modifiers.
     */
    public boolean isDurationEffectTick(int duration, int amplifier) {
        return false;
    }

    public void addAttributeModifiers(LivingEntity entity, AttributeMap map, int amplifier) {
        // ADD_MULTIPLIED_TOTAL scales the final value by (1 + mult): level I (amp 0) gives -0.5,
        // halving it; level II gives -1.0, zeroing it.
        double mult = -0.5 * (amplifier + 1);
        entity.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE).addTransientModifier(
                new AttributeModifier(MELEE_DODGE_ID, mult, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        entity.getAttribute(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE).addTransientModifier(
                new AttributeModifier(PROJECTILE_DODGE_ID, mult, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        entity.getAttribute(TensuraAttributes.MAGIC_INTERFERENCE).addTransientModifier(
                new AttributeModifier(CRIT_ID, mult, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * The modifier is matched by its ID, so these three IDs must match the ones used when adding.
     */
    public void removeAttributeModifiers(LivingEntity entity, AttributeMap map, int amplifier) {
        double mult = -0.5 * (amplifier + 1);
        entity.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE).removeModifier(
                new AttributeModifier(MELEE_DODGE_ID, mult, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        entity.getAttribute(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE).removeModifier(
                new AttributeModifier(PROJECTILE_DODGE_ID, mult, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        entity.getAttribute(TensuraAttributes.MAGIC_INTERFERENCE).removeModifier(
                new AttributeModifier(CRIT_ID, mult, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
}
