/*
 * Switches a fixed set of combat and sensing buffs on or off for an entity. For server players it
 * adds analysis level 200 at distance 30 under the SHAH_NAQBA id. For every entity it adds
 * presence sense 200, lowers auto melee dodge chance by 40 and raises critical attack chance by
 * 60. enable and disable mirror each other, and refresh restores the buffs when the analysis
 * modifier is gone.
 */
package com.github.ixrotro.trnightmare.mysticism;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.AttributeHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Shah of Naqba Imuru / Supreme Presence.
 */
public final class GilgameshSupremePresence {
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

    public static void enable(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            AttributeHelper.addAnalysisAttributes(player, ANALYSIS_LEVEL, ANALYSIS_DISTANCE, SHAH_NAQBA);
        }

        AttributeHelper.addPresenceSense(entity, PRESENCE_SENSE);
        applyCombatShift(entity, true);
    }

    public static void disable(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            AttributeHelper.removeAnalysisAttributes(player, true, true, false, SHAH_NAQBA);
        }

        // Removes the same amount that enable added, so PRESENCE_SENSE must stay the one value
        // passed to both calls.
        AttributeHelper.removePresenceSense(entity, PRESENCE_SENSE);
        applyCombatShift(entity, false);
    }

    public static void refresh(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            AttributeInstance level = player.getAttribute(TensuraAttributes.ANALYSIS_LEVEL);
            // The analysis modifier serves as a marker; if it is missing, enable runs in full,
            // which also calls addPresenceSense again. Entities that are not players skip this
            // check and only get the combat shift.
            if (level == null || !level.hasModifier(SHAH_NAQBA)) {
                enable(entity);
            }
        }
        // Modifiers are added or replaced by id, so calling this repeatedly does not stack them.
        applyCombatShift(entity, true);
    }

    private static void applyCombatShift(LivingEntity entity, boolean enabled) {
        // Entities without the attribute get null and are skipped; the same applies to the crit
        // attribute below.
        AttributeInstance dodge = entity.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        if (dodge != null) {
            if (enabled) {
                dodge.addOrReplacePermanentModifier(new AttributeModifier(SHAH_NAQBA_DODGE, DODGE_REDUCTION, AttributeModifier.Operation.ADD_VALUE));
            } else {
                dodge.removeModifier(SHAH_NAQBA_DODGE);
            }
        }

        AttributeInstance crit = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
        if (crit != null) {
            if (enabled) {
                crit.addOrReplacePermanentModifier(new AttributeModifier(SHAH_NAQBA_CRIT, CRIT_BONUS, AttributeModifier.Operation.ADD_VALUE));
            } else {
                crit.removeModifier(SHAH_NAQBA_CRIT);
            }
        }
    }
}
