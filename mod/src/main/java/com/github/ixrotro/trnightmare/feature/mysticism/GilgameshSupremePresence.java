/*
 * Switches a bundle of attribute effects on and off for a living entity. enable gives players
 * analysis attributes under a fixed id, adds presence sense to anyone, then applies a dodge
 * penalty and a crit bonus. disable undoes each step with the same ids and amounts. refresh puts
 * the effects back when a player is missing the analysis modifier. Because the ids are fixed,
 * calling it again replaces the modifiers instead of stacking them.
 */
package com.github.ixrotro.trnightmare.feature.mysticism;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.AttributeHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Shah Naqba Imuru: Analysis level 200 / distance 30 for players, Presence Sense 200,
 * dodge -40 and crit +60 while enabled.
 */
public final class GilgameshSupremePresence {

    /**
     * These ids link each add to its later removal. Changing one would leave older modifiers saved
     * under the previous id without anything to remove them.
     */
    private static final ResourceLocation SHAH_NAQBA = ResourceLocation.fromNamespaceAndPath("trnightmare", "shah_naqba_imuru");
    private static final ResourceLocation SHAH_NAQBA_DODGE = ResourceLocation.fromNamespaceAndPath("trnightmare", "shah_naqba_imuru_dodge");
    private static final ResourceLocation SHAH_NAQBA_CRIT = ResourceLocation.fromNamespaceAndPath("trnightmare", "shah_naqba_imuru_crit");
    private static final int ANALYSIS_LEVEL = 200;
    private static final int ANALYSIS_DISTANCE = 30;
    private static final double PRESENCE_SENSE = 200.0;
    private static final double DODGE_REDUCTION = -40.0;
    private static final double CRIT_BONUS = 60.0;

    private GilgameshSupremePresence() {
    }

    public static void enable(LivingEntity user) {
        if (user instanceof ServerPlayer sp) {
            // Only server players get analysis attributes, so other entities receive just presence
            // sense and the combat shift.
            AttributeHelper.addAnalysisAttributes(sp, ANALYSIS_LEVEL, ANALYSIS_DISTANCE, SHAH_NAQBA);
        }
        AttributeHelper.addPresenceSense(user, PRESENCE_SENSE);
        applyCombatShift(user, true);
    }

    public static void disable(LivingEntity user) {
        if (user instanceof ServerPlayer sp) {
            AttributeHelper.removeAnalysisAttributes(sp, true, true, false, SHAH_NAQBA);
        }
        // Presence sense is removed by the same amount that enable added, so enable and disable
        // need to stay paired with equal values.
        AttributeHelper.removePresenceSense(user, PRESENCE_SENSE);
        applyCombatShift(user, false);
    }

    /** Re-enables if the analysis modifier is missing; always reapplies the combat shift. */
    public static void refresh(LivingEntity user) {
        if (user instanceof ServerPlayer sp) {
            AttributeInstance analysis = sp.getAttribute(TensuraAttributes.ANALYSIS_LEVEL);
            // The check only applies to players. A non-player never re-runs enable here, so its
            // presence sense is not re-added by refresh.
            if (analysis == null || !analysis.hasModifier(SHAH_NAQBA)) {
                enable(user);
            }
        }
        applyCombatShift(user, true);
    }

    /**
     * Each attribute is changed only if the entity has it. ADD_VALUE adds the flat amount, so a
     * dodge chance of 50 becomes 10 and a crit chance of 0 becomes 60.
     */
    private static void applyCombatShift(LivingEntity user, boolean enable) {
        AttributeInstance dodge = user.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        if (dodge != null) {
            if (enable) {
                dodge.addOrReplacePermanentModifier(new AttributeModifier(
                        SHAH_NAQBA_DODGE,
                        DODGE_REDUCTION,
                        AttributeModifier.Operation.ADD_VALUE
                ));
            } else {
                dodge.removeModifier(SHAH_NAQBA_DODGE);
            }
        }
        AttributeInstance crit = user.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
        if (crit != null) {
            if (enable) {
                crit.addOrReplacePermanentModifier(new AttributeModifier(
                        SHAH_NAQBA_CRIT,
                        CRIT_BONUS,
                        AttributeModifier.Operation.ADD_VALUE
                ));
            } else {
                crit.removeModifier(SHAH_NAQBA_CRIT);
            }
        }
    }
}
