package com.github.ixrotro.trnightmare.feature.mysticism;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.AttributeHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * <b>Clairvoyance</b>: grants players Analysis at level <em>10</em> with a 20-block Analysis range,
 * and grants Presence Sense <em>20</em> plus 20 blocks of Presence Sense radius.
 * God of Myth raises the Analysis range, Presence Sense and radius to 40.
 */
public final class GilgameshClairvoyance {
    /** Stable id used for the bundled Analysis-level + range modifiers ({@code trnightmare:gilgamesh_clairvoyance}). */
    private static final ResourceLocation CLAIRVOYANCE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "gilgamesh_clairvoyance");
    /**
     * These are King of Uruk values. The _GOD constants below replace them for God of Myth.
     */
    private static final double PRESENCE_SENSE = 20.0D;
    private static final double PRESENCE_RADIUS = 20.0D;
    private static final int ANALYSIS_LEVEL = 10;
    private static final int ANALYSIS_DISTANCE = 20;
    private static final double PRESENCE_SENSE_GOD = 40.0D;
    private static final double PRESENCE_RADIUS_GOD = 40.0D;
    private static final int ANALYSIS_DISTANCE_GOD = 40;

    private GilgameshClairvoyance() {}

    /**
     * The one-argument overloads always use KING_OF_URUK amounts.
     */
    public static void enable(LivingEntity entity) { enable(entity, GilgameshTier.KING_OF_URUK); }

    /** Re-applies the Clairvoyance boost, scaled to {@code tier} (GodOfMyth = double Presence Sense + larger Analysis detail range). */
    public static void enable(LivingEntity entity, GilgameshTier tier) {
        boolean god = tier == GilgameshTier.GOD_OF_MYTH;
        // Clear any previously applied Clairvoyance first so re-applying does not stack.
        disable(entity, tier);
        // Analysis attributes are applied only to server players. Presence Sense and its radius
        // apply to any living entity.
        if (entity instanceof ServerPlayer player) {
            AttributeHelper.addAnalysisAttributes(player, ANALYSIS_LEVEL, god ? ANALYSIS_DISTANCE_GOD : ANALYSIS_DISTANCE, CLAIRVOYANCE);
        }
        AttributeHelper.addPresenceSense(entity, god ? PRESENCE_SENSE_GOD : PRESENCE_SENSE);
        // Presence Sense radius is a separate attribute from Presence Sense, so raise it on its own too.
        AttributeHelper.addPermanentAttribute(entity,
                TensuraAttributes.PRESENCE_SENSE_RADIUS,
                CLAIRVOYANCE,
                god ? PRESENCE_RADIUS_GOD : PRESENCE_RADIUS,
                AttributeModifier.Operation.ADD_VALUE);
    }

    public static void disable(LivingEntity entity) { disable(entity, GilgameshTier.KING_OF_URUK); }

    /** Removes the Clairvoyance modifiers; the Presence Sense amount removed matches {@code tier}. */
    public static void disable(LivingEntity entity, GilgameshTier tier) {
        if (entity instanceof ServerPlayer player) {
            AttributeHelper.removeAnalysisAttributes(player, true, true, false, CLAIRVOYANCE);
        }
        // Presence Sense is removed by amount, not by id. Passing the wrong tier subtracts 20
        // where 40 was added, or the reverse.
        AttributeHelper.removePresenceSense(entity, tier == GilgameshTier.GOD_OF_MYTH ? PRESENCE_SENSE_GOD : PRESENCE_SENSE);
        AttributeHelper.removeAttribute(entity,
                TensuraAttributes.PRESENCE_SENSE_RADIUS,
                CLAIRVOYANCE);
    }
}
