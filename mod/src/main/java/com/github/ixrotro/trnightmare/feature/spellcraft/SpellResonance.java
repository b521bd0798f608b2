/*
 * Defines fixed pairs of spell elements that grant a stat bonus when both appear in a design's
 * channels. Each constant carries a lambda that changes a CompiledSpell's fields in place. active
 * finds every pair present in a design, in declaration order, and apply runs one pair's lambda.
 * Ids serve both lookup through byId and the translation keys.
 */
package com.github.ixrotro.trnightmare.feature.spellcraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public enum SpellResonance {

    /**
     * Most bonuses are multipliers, so bonuses that touch the same stat compound: a design holding
     * FLAME, EARTH and GRAVITY matches MAGMA and TECTONIC, and power becomes 1.1 × 1.05 = 1.155
     * times its base.
     */
    WILDFIRE("wildfire",    SpellElement.FLAME, SpellElement.WIND, s -> {
        s.radius *= 1.25F; s.explode *= 1.25F; }),
    MAGMA("magma",          SpellElement.FLAME, SpellElement.EARTH, s -> {
        s.power *= 1.1F; s.size *= 1.1F; }),
    STEAM("steam",          SpellElement.FLAME, SpellElement.WATER, s -> s.potency *= 1.3F),

    CONDUCTION("conduction", SpellElement.WATER, SpellElement.LIGHTNING, s -> {
        // Chain grows only when it is already positive: 2 becomes 3, while 0 stays 0, so this
        // bonus never adds chaining to a spell that has none.
        s.power *= 1.15F; s.chain += s.chain > 0 ? 1 : 0; }),
    PERMAFROST("permafrost", SpellElement.WATER, SpellElement.ICE, s -> s.potency *= 1.4F),

    TEMPEST("tempest",      SpellElement.WIND, SpellElement.LIGHTNING, s -> {
        s.speed *= 1.3F; s.range *= 1.15F; }),
    THUNDER("thunder",      SpellElement.LIGHTNING, SpellElement.SOUND, s -> s.cooldown *= 0.85F),

    TECTONIC("tectonic",    SpellElement.EARTH, SpellElement.GRAVITY, s -> {
        s.size *= 1.15F; s.power *= 1.05F; }),
    /**
     * Bypass is raised to at least 1 and never lowered: 0 becomes 1, while 3 stays 3.
     */
    TWILIGHT("twilight",    SpellElement.LIGHT, SpellElement.DARKNESS, s -> s.bypass = Math.max(s.bypass, 1)),
    RADIANCE("radiance",    SpellElement.LIGHT, SpellElement.HOLY, s -> {
        s.power *= 1.1F; s.cost *= 0.9D; }),
    RIFT("rift",            SpellElement.SPACE, SpellElement.VOID, s -> {
        s.range *= 1.3F; s.speed *= 1.2F; }),

    BLIGHT("blight",        SpellElement.POISON, SpellElement.CORROSION, s -> s.potency *= 1.5F),
    DAMNATION("damnation",  SpellElement.BLACK_FLAME, SpellElement.CURSE, s -> {
        s.power *= 1.2F; s.cost *= 1.1D; }),
    STORMHEART("stormheart", SpellElement.BLACK_LIGHTNING, SpellElement.DARKNESS, s -> s.power *= 1.15F),

    SUPERNOVA("supernova",  SpellElement.STAR, SpellElement.NUCLEAR, s -> {
        // A positive explode gains a flat 1.5 (2.0 becomes 3.5). Any value of zero or below is set
        // to 0, so this bonus never adds an explosion to a spell without one.
        s.power *= 1.15F; s.explode = s.explode > 0F ? s.explode + 1.5F : 0F; }),
    COLLAPSE("collapse",    SpellElement.GRAVITY, SpellElement.SPACE, s -> s.radius *= 1.2F);

    private final String id;
    private final SpellElement firstElement;
    private final SpellElement secondElement;
    private final Consumer<CompiledSpell> stats;

    SpellResonance(String id, SpellElement firstElement, SpellElement secondElement,
            Consumer<CompiledSpell> stats) {
        this.id = id;
        this.firstElement = firstElement;
        this.secondElement = secondElement;
        this.stats = stats;
    }

    public String id() { return this.id; }

    /** Translation key for the resonance's name. */
    public String key() { return "trnightmare.spellcraft.resonance." + this.id; }

    /**
     * Runs a linear search over all constants. An unknown id returns null, and so does a null id,
     * because equals(null) is false.
     */
    public static @Nullable SpellResonance byId(String id) {
        for (SpellResonance resonance : values()) {
            if (resonance.id.equals(id)) {
                return resonance;
            }
        }
        return null;
    }

    public String descKey() { return this.key() + ".desc"; }

    public SpellElement first() { return this.firstElement; }

    public SpellElement second() { return this.secondElement; }

    /** Applies the pair's bonus to the compiled stats. */
    public void apply(CompiledSpell spell) { this.stats.accept(spell); }

    /** The resonances a design unlocks — every fixed pair present in its channels. */
    public static List<SpellResonance> active(SpellDesign design) {
        // The check below uses list size, so the list's own contents decide how it counts repeated
        // elements.
        List<SpellElement> elements = SpellOptions.channels(design).elements();
        List<SpellResonance> out = new ArrayList<>();
        // Every pair needs two different elements, so fewer than two elements can never match; the
        // empty list is returned early.
        if (elements.size() < 2) {
            return out;
        }
        // Several pairs can match at once. For example, FLAME, WIND and EARTH yield WILDFIRE and
        // then MAGMA, following enum order.
        for (SpellResonance resonance : values()) {
            if (elements.contains(resonance.firstElement)
                    && elements.contains(resonance.secondElement)) {
                out.add(resonance);
            }
        }
        return out;
    }
}
