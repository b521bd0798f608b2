/*
 * Adds a flat +1.0 to four degradation attributes on an entity, using one modifier id on each
 * attribute.
 */
package com.github.ixrotro.trnightmare.main.entity.sentientboss;

import com.github.ixrotro.trnightmare.registry.NeoNightmareAttributes;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class SentientBossCombatTraits {
    /**
     * Reusing one id across attributes works because each attribute instance keys its own
     * modifiers; addOrReplace under this id means repeated calls overwrite instead of stacking, so
     * the bonus stays at 1.0.
     */
    private static final ResourceLocation DEGRADATION_MODIFIER = ResourceLocation.fromNamespaceAndPath("trnightmare", "sentient_boss_degradation");

    private SentientBossCombatTraits() {
    }

    public static void applyMathematicianStyleDegradation(LivingEntity entity) {
        applyDegradation(entity, TensuraAttributes.RESISTANCE_DEGRADATION);
        applyDegradation(entity, TensuraAttributes.LAW_DEGRADATION);
        applyDegradation(entity, TensuraAttributes.PHYSICAL_RESIST_DEGRADATION);
        applyDegradation(entity, NeoNightmareAttributes.SPIRITUAL_RESIST_DEGRADATION);
    }

    private static void applyDegradation(LivingEntity entity, Holder<Attribute> attribute) {
        AttributeInstance instance = entity.getAttribute(attribute);
        // An entity without this attribute returns null here and is skipped instead of failing.
        if (instance != null) {
            instance.addOrReplacePermanentModifier(new AttributeModifier(DEGRADATION_MODIFIER, 1.0D, AttributeModifier.Operation.ADD_VALUE));
        }
    }
}
