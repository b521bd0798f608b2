// Stand-in for Tensura's AttributeHelper: adds and removes the attribute modifiers Tensura's skills use.
package io.github.manasmods.tensura.util;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.attribute.TensuraGlobalAttributeIds;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

public final class AttributeHelper {
    private AttributeHelper() {}

    public static void addPermanentAttribute(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.addOrReplacePermanentModifier(new AttributeModifier(id, amount, operation));
    }

    /** Adds the modifier unless one with the same id is already at least as large; returns whether it was set. */
    public static boolean addPermanentAttributeIfHigher(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return false;
        AttributeModifier old = instance.getModifier(id);
        if (old != null && old.amount() >= amount) return false;
        instance.addOrReplacePermanentModifier(new AttributeModifier(id, amount, operation));
        return true;
    }

    public static void removeAttribute(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.removeModifier(id);
    }

    /** Removes the modifier only when it still has the given amount. */
    public static void removeAttributeIfCorrect(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double amount) {
        AttributeInstance instance = entity.getAttribute(attribute);
        AttributeModifier old = instance == null ? null : instance.getModifier(id);
        if (old != null && old.amount() == amount) instance.removeModifier(id);
    }

    public static void addAnalysisAttributes(Player player, int level, int distance, ResourceLocation id) {
        addPermanentAttribute(player, TensuraAttributes.ANALYSIS_LEVEL, id, level, AttributeModifier.Operation.ADD_VALUE);
        addPermanentAttribute(player, TensuraAttributes.ANALYSIS_DISTANCE, id, distance, AttributeModifier.Operation.ADD_VALUE);
    }
    public static void addAnalysisAttributes(Player player, int level, int distance) { addAnalysisAttributes(player, level, distance, TensuraGlobalAttributeIds.ANALYSIS); }

    public static void removeAnalysisAttributes(Player player, boolean level, boolean distance, boolean presence, ResourceLocation id) {
        if (level) removeAttribute(player, TensuraAttributes.ANALYSIS_LEVEL, id);
        if (distance) removeAttribute(player, TensuraAttributes.ANALYSIS_DISTANCE, id);
        if (presence) removeAttribute(player, TensuraAttributes.PRESENCE_SENSE, id);
    }
    public static void removeAnalysisAttributes(Player player, boolean level, boolean distance, boolean presence) { removeAnalysisAttributes(player, level, distance, presence, TensuraGlobalAttributeIds.ANALYSIS); }

    public static void applyDominationDegradation(LivingEntity entity, Holder<Attribute> attribute, double amount) {
        addPermanentAttributeIfHigher(entity, attribute, TensuraGlobalAttributeIds.DOMINATION_DEGRADATION, amount, AttributeModifier.Operation.ADD_VALUE);
    }
    public static void removeDominationDegradation(LivingEntity entity, Holder<Attribute> attribute) { removeAttribute(entity, attribute, TensuraGlobalAttributeIds.DOMINATION_DEGRADATION); }

    /** Multiplies the boost attribute by {@code multiplier} (as a total multiplier modifier). */
    public static void multiplyElementalBoost(LivingEntity entity, Holder<Attribute> attribute, double multiplier) {
        addPermanentAttribute(entity, attribute, TensuraGlobalAttributeIds.ELEMENTAL_BOOST, multiplier - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
    public static void removeElementalMultiplier(LivingEntity entity, Holder<Attribute> attribute, double multiplier) {
        removeAttributeIfCorrect(entity, attribute, TensuraGlobalAttributeIds.ELEMENTAL_BOOST, multiplier - 1.0);
    }

    public static void addPresenceSense(LivingEntity entity, double range) {
        addPermanentAttributeIfHigher(entity, TensuraAttributes.PRESENCE_SENSE, TensuraGlobalAttributeIds.PRESENCE_SENSE, range, AttributeModifier.Operation.ADD_VALUE);
    }
    public static void removePresenceSense(LivingEntity entity, double range) {
        removeAttributeIfCorrect(entity, TensuraAttributes.PRESENCE_SENSE, TensuraGlobalAttributeIds.PRESENCE_SENSE, range);
    }

    public static void multiplyChantSpeed(LivingEntity entity, double multiplier) {
        addPermanentAttribute(entity, TensuraAttributes.CHANT_SPEED, TensuraGlobalAttributeIds.CHANT_SPEED, multiplier - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
    public static void removeChantSpeed(LivingEntity entity, double multiplier) {
        removeAttributeIfCorrect(entity, TensuraAttributes.CHANT_SPEED, TensuraGlobalAttributeIds.CHANT_SPEED, multiplier - 1.0);
    }
}
