/*
 * Defines the fixed set of spell forms, each carrying an id, an optional unlocking node and four
 * factors for cost, chant, power and cooldown. byId turns a stored id back into a constant, and
 * key builds a dotted key from the id.
 */
package com.github.ixrotro.trnightmare.feature.spellcraft;

import org.jetbrains.annotations.Nullable;

/**
 * How a spell manifests, with each form's cost, chant, power and cooldown factors.
 */
public enum SpellForm {
    /**
     * PROJECTILE is the baseline, with every factor at 1.0 and a null node; FIELD, for example,
     * has 1.8 cost but only 0.2 power.
     */
    PROJECTILE("projectile", null, 1.0f, 1.0f, 1.0f, 1.0f),
    BEAM("beam", "form_beam", 1.3f, 1.2f, 1.1f, 1.1f),
    BURST("burst", "form_burst", 1.4f, 1.3f, 0.9f, 1.2f),
    FIELD("field", "form_field", 1.8f, 1.5f, 0.2f, 1.5f),
    SIGIL("sigil", "form_sigil", 1.5f, 1.1f, 1.25f, 1.3f);

    private final String id;
    @Nullable private final String node;
    private final float cost;
    private final float chant;
    private final float power;
    private final float cooldown;

    SpellForm(String id, @Nullable String node, float cost, float chant, float power, float cooldown) {
        this.id = id;
        this.node = node;
        this.cost = cost;
        this.chant = chant;
        this.power = power;
        this.cooldown = cooldown;
    }

    public String id() {
        return id;
    }

    /** Tree node that unlocks this form, or null if open from the start. */
    @Nullable
    public String node() {
        return node;
    }

    public float cost() {
        return cost;
    }

    public float chant() {
        return chant;
    }

    public float power() {
        return power;
    }

    public float cooldown() {
        return cooldown;
    }

    public String key() {
        return "trnightmare.spellcraft.form." + id;
    }

    /**
     * Linear scan with exact, case-sensitive matching; a null or unknown id matches nothing, so
     * the caller's fallback is returned as given.
     */
    public static SpellForm byId(String id, SpellForm fallback) {
        for (SpellForm form : values()) {
            if (form.id.equals(id)) return form;
        }
        return fallback;
    }
}
