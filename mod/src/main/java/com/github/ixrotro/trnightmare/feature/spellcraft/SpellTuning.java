package com.github.ixrotro.trnightmare.feature.spellcraft;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Six +/- tunings that can be applied to a compiled spell. Each step scales
 * its quantity by a fixed fraction and scales the spell's cost by its own
 * cost step; all zero leaves the spell unchanged.
 *
 * <p>A tuning only applies to the forms it belongs to; {@link #forForm}
 * lists the relevant ones for a form.</p>
 */
public enum SpellTuning {
    RANGE("range", 0.15f, 0.08, SpellForm.PROJECTILE, SpellForm.BEAM),
    VELOCITY("velocity", 0.20f, 0.05, SpellForm.PROJECTILE),
    RADIUS("radius", 0.15f, 0.10, SpellForm.BURST, SpellForm.FIELD, SpellForm.SIGIL),
    DURATION("duration", 0.20f, 0.08, SpellForm.FIELD, SpellForm.SIGIL),
    TEMPO("tempo", 0.10f, 0.10),
    POTENCY("potency", 0.20f, 0.08);

    /**
     * Step range for a tuning; floor() raises the lower bound to 0 for potency.
     */
    public static final int MIN = -2;
    public static final int MAX = 3;

    private final String id;
    private final float step;
    private final double costStep;
    /** The forms this tuning sways — empty reads as all. */
    private final Set<SpellForm> forms;

    SpellTuning(String id, float step, double costStep, SpellForm... forms) {
        this.id = id;
        this.step = step;
        this.costStep = costStep;
        // An empty list means every form. EnumSet.of takes the first form plus the whole array;
        // the repeat collapses in the set.
        this.forms = forms.length == 0 ? EnumSet.allOf(SpellForm.class)
                : EnumSet.of(forms[0], forms);
    }

    public String id() {
        return this.id;
    }

    public String key() {
        return "trnightmare.spellcraft.tuning." + this.id;
    }

    public String descKey() {
        return this.key() + ".desc";
    }

    /** Lowest allowed steps; potency cannot be cut below zero. */
    public int floor() {
        return this == POTENCY ? 0 : MIN;
    }

    /** Whether a spell of {@code form} carries this quantity at all. */
    public boolean appliesTo(SpellForm form) {
        return this.forms.contains(form);
    }

    /** Quantity multiplier when applying {@code steps} points (tempo works inversely). */
    public float factor(int steps) {
        // RANGE +3 gives 1.45 and -2 gives 0.70. TEMPO +2 gives 0.80, shortening the chant, so
        // more tempo means a faster cast.
        return this == TEMPO ? 1f - this.step * steps : 1f + this.step * steps;
    }

    /** Cost multiplier for the same points. */
    public double costFactor(int steps) {
        // Cost rises with steps for every tuning, tempo included. RANGE +3 gives 1.24 and -2 gives
        // 0.84.
        return 1.0 + this.costStep * steps;
    }

    public void apply(CompiledSpell s, int steps) {
        // Zero steps leaves both the quantity and the cost untouched.
        if (steps == 0) {
            return;
        }
        // Changes the spell in place; applying the same tuning twice compounds.
        float k = this.factor(steps);
        switch (this) {
            case RANGE -> s.range *= k;
            case VELOCITY -> s.speed *= k;
            case RADIUS -> s.radius *= k;
            case DURATION -> s.duration *= k;
            case TEMPO -> s.chantSeconds *= k;
            case POTENCY -> s.potency *= k;
        }
        s.cost *= this.costFactor(steps);
    }

    /** Points that may be spent: the level (clamped to 1-5) plus one. */
    public static int budget(int level) {
        // Level 0 gives 2 points and level 7 gives 6.
        return Mth.clamp(level, 1, 5) + 1;
    }

    /** Total tuning points spent; negative steps count as zero. */
    public static int spent(Map<String, Integer> tuning) {
        int total = 0;
        for (int steps : tuning.values()) {
            // Cutting a quantity earns no refund: {range: -2, potency: 3} spends 3.
            total += Math.max(0, steps);
        }
        return total;
    }

    /** The tunings {@code form} carries, in declaration order. */
    public static List<SpellTuning> forForm(SpellForm form) {
        List<SpellTuning> out = new ArrayList<>();
        for (SpellTuning t : values()) {
            if (t.appliesTo(form)) {
                out.add(t);
            }
        }
        return out;
    }

    @Nullable
    public static SpellTuning byId(String id) {
        for (SpellTuning t : values()) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        // Unknown ids return null.
        return null;
    }
}
