/*
 * Declares the mod's custom entity attributes as static Holder fields. Each field comes from one
 * TensuraAttributeRegister.registerGenericAttribute call that takes the "trnightmare" namespace, a
 * path, a translation key, three numbers, a boolean flag and a POSITIVE sentiment; the doc
 * comments read the three numbers as default, minimum and maximum. The calls run in the class's
 * static initializer in declaration order, so nothing is registered until the class is first
 * touched. The empty init() exists only to trigger that loading at a chosen point, and calling it
 * again does nothing because a class initializer runs once. Six elements each get a boost,
 * resistance and degradation triple with identical numbers, followed by single resistances and
 * pool maxima.
 */
package com.github.ixrotro.trnightmare.registry;

import io.github.manasmods.tensura.TensuraAttributeRegister;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;

/**
 * Entity attributes registered under the "trnightmare" namespace.
 * Call {@link #init()} to ensure class loading.
 * Uses TensuraAttributeRegister.registerGenericAttribute — no custom Attribute subclass needed.
 */
public class NeoNightmareAttributes {

    /** Magic resistance degradation [0,1]. Default 0. */
    public static final Holder<Attribute> MAGIC_RESIST_DEGRADATION =
            TensuraAttributeRegister.registerGenericAttribute("trnightmare", "magic_resist_degradation",
                    "trnightmare.attribute.magic_resist_degradation", 0.0, 0.0, 1.0, false, Attribute.Sentiment.POSITIVE);

    // ── Elemental boost / resistance / resistance degradation ───────────────────
    public static final Holder<Attribute> HEAT_BOOST              = TensuraAttributeRegister.registerGenericAttribute("trnightmare", "heat_boost",              "trnightmare.attribute.heat_boost",              1.0,  0.0, 1024.0, false, Attribute.Sentiment.POSITIVE);
    /**
     * Resistance entries span -1024 to 1024 around a default of 0, so unlike the boost and
     * degradation entries they are allowed to go below zero.
     */
    public static final Holder<Attribute> HEAT_RESISTANCE         = TensuraAttributeRegister.registerGenericAttribute("trnightmare", "heat_resistance",         "trnightmare.attribute.heat_resistance",         0.0, -1024.0, 1024.0, false, Attribute.Sentiment.POSITIVE);
    /**
     * Degradation entries use the same 0 to 1 bounds as MAGIC_RESIST_DEGRADATION, so a value such
     * as 0.7 is inside the range while 1.2 is past its maximum.
     */
    public static final Holder<Attribute> HEAT_RESIST_DEGRADATION = TensuraAttributeRegister.registerGenericAttribute("trnightmare", "heat_resist_degradation", "trnightmare.attribute.heat_resist_degradation", 0.0,  0.0,    1.0, false, Attribute.Sentiment.POSITIVE);

    /**
     * Cold repeats the heat triple argument for argument. Only the path and translation key
     * change, and each key is the path prefixed with "trnightmare.attribute.".
     */
    public static final Holder<Attribute> COLD_BOOST              = TensuraAttributeRegister.registerGenericAttribute("trnightmare", "cold_boost",              "trnightmare.attribute.cold_boost",              1.0,  0.0, 1024.0, false, Attribute.Sentiment.POSITIVE);
    public static final Holder<Attribute> COLD_RESISTANCE         = TensuraAttributeRegister.registerGenericAttribute("trnightmare", "cold_resistance",         "trnightmare.attribute.cold_resistance",         0.0, -1024.0, 1024.0, false, Attribute.Sentiment.POSITIVE);
    public static final Holder<Attribute> COLD_RESIST_DEGRADATION = TensuraAttributeRegister.registerGenericAttribute("trnightmare", "cold_resist_degradation", "trnightmare.attribute.cold_resist_degradation", 0.0,  0.0,    1.0, false, Attribute.Sentiment.POSITIVE);

    /**
     * Path and translation key are written out separately on every line and nothing derives one
     * from the other, so a new or renamed element must update both strings on all three of its
     * lines.
     */
    public static final Holder<Attribute> HOLY_BOOST              = TensuraAttributeRegister.registerGenericAttribute("trnightmare", "holy_boost",              "trnightmare.attribute.holy_boost",              1.0,  0.0, 1024.0, false, Attribute.Sentiment.POSITIVE);
    public static final Holder<Attribute> HOLY_RESISTANCE         = TensuraAttributeRegister.registerGenericAttribute("trnightmare", "holy_resistance",         "trnightmare.attribute.holy_resistance",         0.0, -1024.0, 1024.0, false, Attribute.Sentiment.POSITIVE);
    public static final Holder<Attribute> HOLY_RESIST_DEGRADATION = TensuraAttributeRegister.registerGenericAttribute("trnightmare", "holy_resist_degradation", "trnightmare.attribute.holy_resist_degradation", 0.0,  0.0,    1.0, false, Attribute.Sentiment.POSITIVE);

    /**
     * Poison's longer names shift the column padding relative to the groups above, but the
     * arguments are the same. When editing, compare by argument position rather than by column.
     */
    public static final Holder<Attribute> POISON_BOOST              = TensuraAttributeRegister.registerGenericAttribute("trnightmare", "poison_boost",              "trnightmare.attribute.poison_boost",              1.0,  0.0, 1024.0, false, Attribute.Sentiment.POSITIVE);
    public static final Holder<Attribute> POISON_RESISTANCE         = TensuraAttributeRegister.registerGenericAttribute("trnightmare", "poison_resistance",         "trnightmare.attribute.poison_resistance",         0.0, -1024.0, 1024.0, false, Attribute.Sentiment.POSITIVE);
    public static final Holder<Attribute> POISON_RESIST_DEGRADATION = TensuraAttributeRegister.registerGenericAttribute("trnightmare", "poison_resist_degradation", "trnightmare.attribute.poison_resist_degradation", 0.0,  0.0,    1.0, false, Attribute.Sentiment.POSITIVE);

    /**
     * Each field is its own registration call, so a copied line whose path is not renamed would
     * submit an id already used by another field.
     */
    public static final Holder<Attribute> SPIRITUAL_BOOST              = TensuraAttributeRegister.registerGenericAttribute("trnightmare", "spiritual_boost",              "trnightmare.attribute.spiritual_boost",              1.0,  0.0, 1024.0, false, Attribute.Sentiment.POSITIVE);
    public static final Holder<Attribute> SPIRITUAL_RESISTANCE         = TensuraAttributeRegister.registerGenericAttribute("trnightmare", "spiritual_resistance",         "trnightmare.attribute.spiritual_resistance",         0.0, -1024.0, 1024.0, false, Attribute.Sentiment.POSITIVE);
    public static final Holder<Attribute> SPIRITUAL_RESIST_DEGRADATION = TensuraAttributeRegister.registerGenericAttribute("trnightmare", "spiritual_resist_degradation", "trnightmare.attribute.spiritual_resist_degradation", 0.0,  0.0,    1.0, false, Attribute.Sentiment.POSITIVE);

    /**
     * Corrosion closes the six element triples; every boost in them starts at 1.0 within 0 to
     * 1024.
     */
    public static final Holder<Attribute> CORROSION_BOOST              = TensuraAttributeRegister.registerGenericAttribute("trnightmare", "corrosion_boost",              "trnightmare.attribute.corrosion_boost",              1.0,  0.0, 1024.0, false, Attribute.Sentiment.POSITIVE);
    public static final Holder<Attribute> CORROSION_RESISTANCE         = TensuraAttributeRegister.registerGenericAttribute("trnightmare", "corrosion_resistance",         "trnightmare.attribute.corrosion_resistance",         0.0, -1024.0, 1024.0, false, Attribute.Sentiment.POSITIVE);
    /**
     * After this triple, gravity, void and nuclear get a resistance only, with no boost or
     * degradation. Void and nuclear are bounded 0 to 100 rather than -1024 to 1024.
     */
    public static final Holder<Attribute> CORROSION_RESIST_DEGRADATION = TensuraAttributeRegister.registerGenericAttribute("trnightmare", "corrosion_resist_degradation", "trnightmare.attribute.corrosion_resist_degradation", 0.0,  0.0,    1.0, false, Attribute.Sentiment.POSITIVE);

    /** Resists Gravity element damage. Default 0 (no resistance). */
    public static final Holder<Attribute> GRAVITY_RESISTANCE =
            TensuraAttributeRegister.registerGenericAttribute("trnightmare", "gravity_resistance",
                    "trnightmare.attribute.gravity_resistance", 0.0, -1024.0, 1024.0, false, Attribute.Sentiment.POSITIVE);

    // ──────────────────────────────────────────────────────────────────────
    //  Resource pools
    // ──────────────────────────────────────────────────────────────────────

    /** Maximum Stardust pool size. Default 100 000. */
    public static final Holder<Attribute> MAX_STARDUST =
            TensuraAttributeRegister.registerGenericAttribute("trnightmare", "max_stardust",
                    "trnightmare.attribute.max_stardust", 100_000.0, 0.0, 1_000_000.0, true, Attribute.Sentiment.POSITIVE);

    /** Maximum Spiritron pool size. Default 100. */
    public static final Holder<Attribute> MAX_SPIRITRONS =
            TensuraAttributeRegister.registerGenericAttribute("trnightmare", "max_spiritrons",
                    "trnightmare.attribute.max_spiritrons", 100.0, 0.0, 12_500.0, true, Attribute.Sentiment.POSITIVE);

    /** Void elemental resistance. Default 0. */
    public static final Holder<Attribute> VOID_RESISTANCE =
            TensuraAttributeRegister.registerGenericAttribute("trnightmare", "void_resistance",
                    "trnightmare.attribute.void_resistance", 0.0, 0.0, 100.0, false, Attribute.Sentiment.POSITIVE);

    /** Physical Resistance [0,1]. Default 0. */
    public static final Holder<Attribute> PHYSICAL_RESISTANCE =
            TensuraAttributeRegister.registerGenericAttribute("trnightmare", "physical_resistance",
                    "trnightmare.attribute.physical_resistance", 0.0, 0.0, 1.0, false, Attribute.Sentiment.POSITIVE);

    /** Head damage resistance [0,1]. Default 0. */
    public static final Holder<Attribute> HEAD_DAMAGE_RESISTANCE =
            TensuraAttributeRegister.registerGenericAttribute("trnightmare", "head_damage_resistance",
                    "trnightmare.attribute.head_damage_resistance", 0.0, 0.0, 1.0, false, Attribute.Sentiment.POSITIVE);

    /** Maximum Nihility pool size. Default 0. */
    public static final Holder<Attribute> MAX_NIHILITY = TensuraAttributeRegister.registerGenericAttribute(
            "trnightmare", "max_nihility",
            "trnightmare.attribute.max_nihility",
            0.0, 0.0, 250_000.0, true, Attribute.Sentiment.POSITIVE);

    // ──────────────────────────────────────────────────────────────────────
    //  Misc resistances
    // ──────────────────────────────────────────────────────────────────────

    /** Nuclear resistance. Default 0. */
    public static final Holder<Attribute> NUCLEAR_RESISTANCE =
            TensuraAttributeRegister.registerGenericAttribute("trnightmare", "nuclear_resistance",
                    "trnightmare.attribute.nuclear_resistance", 0.0, 0.0, 100.0, false, Attribute.Sentiment.POSITIVE);

    // ── init trigger ──────────────────────────────────────────────────────

    /**
     * Force class loading so all Holder fields are initialised.
     */
    public static void init() {
        // no-op: touching this class triggers all static initialisers
    }

}
