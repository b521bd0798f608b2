package com.github.ixrotro.trnightmare.feature.dragon.form;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.common.NeoForgeMod;

/**
 * Per-form dragon stats: transient modifiers on ground, flight and swim speed, plus the
 * form's height factor.
 */
public final class DragonFormStats {

    /**
     * One id is shared by all three attributes, so a single removeModifier per attribute clears
     * the old amount before a new one is added.
     */
    private static final ResourceLocation FORM_MOD = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "dragon_form_stats");

    /** ADD_MULTIPLIED_BASE amounts per form. */
    private static final double[] GROUND = {0, -0.10, 0.25, -0.05, 0.05};
    /**
     * An amount a multiplies the base by (1 + a), so 0.25 gives 125%. flight() returns these raw
     * values, including the negative one, while apply() clamps flight at zero.
     */
    private static final double[] FLIGHT = {0, 0.25, -1.0, 0.10, 0.30};
    private static final double[] SWIM = {0, 0, 0.3, 0.6, 0};
    /** Height factor per form. */
    private static final double[] HEIGHT = {1, 1, 0.8, 0.7, 0.86};

    private DragonFormStats() {}

    /**
     * Clamping uses GROUND's length, so all four arrays must keep the same length as the FORM_*
     * constants.
     */
    private static int form(int form) {
        return Math.max(0, Math.min(GROUND.length - 1, form));
    }

    /** The form's flight multiplier. */
    public static double flight(int form) {
        return FLIGHT[form(form)];
    }

    /** The form's height factor. */
    public static double height(int form) {
        return HEIGHT[form(form)];
    }

    /**
     * Set all three modifiers to the form's amounts while active, or to zero otherwise.
     * Writes only on a real change.
     */
    public static void apply(LivingEntity entity, int form, boolean active) {
        int f = form(form);
        set(entity, Attributes.MOVEMENT_SPEED, active ? GROUND[f] : 0);
        set(entity, Attributes.FLYING_SPEED, active ? Math.max(0, FLIGHT[f]) : 0);
        set(entity, NeoForgeMod.SWIM_SPEED, active ? SWIM[f] : 0);
    }

    private static void set(LivingEntity entity, Holder<Attribute> attribute, double amount) {
        AttributeInstance instance = entity.getAttribute(attribute);
        // Entities without this attribute are skipped.
        if (instance == null) return;
        AttributeModifier current = instance.getModifier(FORM_MOD);
        // Skipping unchanged amounts keeps repeated calls from removing and re-adding the same
        // modifier.
        if (current != null && current.amount() == amount) return;
        instance.removeModifier(FORM_MOD);
        // A zero amount leaves no modifier at all rather than one worth zero.
        if (amount != 0) {
            instance.addTransientModifier(new AttributeModifier(
                    FORM_MOD, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }
}
