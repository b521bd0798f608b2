/*
 * Holds fixed resource locations in the tensura namespace that name the attribute modifiers for
 * racial stat adjustments. They are built once in the static initializer, so code that adds a
 * modifier and code that removes it match on the same IDs.
 */
package com.github.ixrotro.trnightmare.compat.tensura;

import net.minecraft.resources.ResourceLocation;

/**
 * Attribute modifier IDs under the {@code tensura} namespace used for
 * racial base-stat adjustments.
 */
public final class TensuraAttributeModifierIds {
    public static final ResourceLocation RACE_BASE_HEALTH_MODIFIER_ID;
    public static final ResourceLocation RACE_ATTACK_DAMAGE_MODIFIER_ID;
    public static final ResourceLocation RACE_MOVEMENT_SPEED_MODIFIER_ID;
    public static final ResourceLocation RACE_KNOCKBACK_RESISTANCE_MODIFIER_ID;
    public static final ResourceLocation RACE_JUMP_HEIGHT_MODIFIER_ID;

    private TensuraAttributeModifierIds() {}

    static {
        RACE_BASE_HEALTH_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("tensura", "race_base_health");
        RACE_ATTACK_DAMAGE_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("tensura", "race_attack_damage");
        RACE_MOVEMENT_SPEED_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("tensura", "race_movement_speed");
        RACE_KNOCKBACK_RESISTANCE_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("tensura", "race_knockback_resistance");
        // The jump-height constant resolves to tensura:race_jump_power, so any code comparing by
        // ID must use that path, not one built from the field name.
        RACE_JUMP_HEIGHT_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("tensura", "race_jump_power");
    }
}
