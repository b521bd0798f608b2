/*
 * Lists every requirement type with its named, typed parameters, and has the fixed vocabulary for
 * target types. The same twelve words appear as cases in TitleHelper.matchesType. Types and
 * parameter keys here must match the strings that handlers read. For example, "race_clan" has
 * "clan" and "make_forms" has "count", as in TitleRequirementHooks. ALL holds 24 specs in fixed
 * order, and several of them take no parameters.
 */
package com.github.ixrotro.trnightmare.feature.title;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Describes the parameters of each title requirement type. */
public final class TitleRequirementSpecs {

    /** Value kind of a parameter. */
    public enum Kind { TEXT, INT, NUMBER, TARGET, SKILL, EFFECT, TITLE, ATTRIBUTE }

    /** The fixed vocabulary of the {@code target_type} parameter. */
    public static final List<String> TARGET_TYPES = List.of("beast", "dragon", "dragon_lord", "daemon",
            "divine", "demonic", "elemental", "warden", "hero", "demon_lord", "hero_pacification_bypass",
            "demon_lord_pacification_bypass");

    /**
     * One named parameter. Kind says what sort of value the key expects.
     */
    public record Param(String key, Kind kind) {
    }

    /**
     * One requirement type with its parameters in declaration order. Parameter-less types have an
     * empty list.
     */
    public record Spec(String type, List<Param> params) {
    }

    private static Param param(String key, Kind kind) {
        return new Param(key, kind);
    }

    /**
     * The varargs are copied into an immutable list, so a spec's parameters cannot be changed
     * afterwards.
     */
    private static Spec spec(String type, Param... params) {
        return new Spec(type, List.of(params));
    }

    /** Every requirement type. */
    public static final List<Spec> ALL = List.of(
            spec("kills", param("target_type", Kind.TARGET), param("count", Kind.INT)),
            spec("kills_with_effect", param("target_type", Kind.TARGET), param("effect", Kind.EFFECT),
                    param("count", Kind.INT)),
            spec("minimum_ep", param("amount", Kind.NUMBER)),
            spec("player_level", param("level", Kind.INT)),
            spec("has_skill", param("skill", Kind.SKILL)),
            spec("has_effect", param("effect", Kind.EFFECT)),
            spec("has_title", param("title", Kind.TITLE)),
            spec("attribute_value", param("attribute", Kind.ATTRIBUTE), param("value", Kind.NUMBER)),
            spec("mastered_magic_count", param("count", Kind.INT)),
            spec("race_contains", param("value", Kind.TEXT)),
            spec("leader_record", param("stat", Kind.TEXT), param("count", Kind.INT)),
            spec("nation_record", param("stat", Kind.TEXT), param("count", Kind.INT)),
            spec("race_clan", param("clan", Kind.TEXT)),
            spec("mastered_skill", param("skill", Kind.SKILL)),
            spec("dragon_slayer_generation", param("generation", Kind.TEXT)),
            spec("slayer_category", param("category", Kind.TEXT)),
            spec("holds_commandment"),
            spec("holds_grace"),
            spec("nation_ruler", param("tier", Kind.TEXT)),
            spec("make_forms", param("count", Kind.INT)),
            spec("true_demon_lord"),
            spec("demon_lord_seed"),
            spec("true_hero"),
            spec("hero_egg"));

    private TitleRequirementSpecs() {
    }

    /**
     * Linear search over ALL with exact, case-sensitive matching. Returns null for an unknown
     * type, so callers must check for null.
     */
    @Nullable
    public static Spec of(String type) {
        for (Spec spec : ALL) {
            if (spec.type().equals(type)) {
                return spec;
            }
        }
        return null;
    }
}
