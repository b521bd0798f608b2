package com.github.ixrotro.trnightmare.feature.spellcraft;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * One node of the spellcraft tree. A modifier edits a {@link CompiledSpell}'s stats, may
 * carry an option with its own stat edits, and may hook the moments of hit, impact and cast.
 */
public final class SpellModifier {

    /** Stat edits applied to the compiled record of any matching spell. */
    @FunctionalInterface
    public interface Stats {
        void apply(CompiledSpell spell);
    }

    /** Stat edits applied for the chosen option. */
    @FunctionalInterface
    public interface OptionStats {
        void apply(CompiledSpell spell, String option);
    }

    /** A modifier's hook when a spell hits a living target. */
    @FunctionalInterface
    public interface Hit {
        void apply(SpellContext ctx, LivingEntity target, float power);
    }

    /** A modifier's hook when a spell impacts at a position. */
    @FunctionalInterface
    public interface Impact {
        void apply(SpellContext ctx, Vec3 at);
    }

    /** A modifier's hook when a spell is cast. */
    @FunctionalInterface
    public interface Cast {
        void apply(SpellContext ctx);
    }

    /**
     * NONE means the modifier offers no option, and hasOptions is false only for NONE.
     */
    public enum OptionKind {
        NONE, ELEMENT, RESIST, SIZE
    }

    private final String id;
    private final SpellTree.Lane lane;
    private final int cost;
    /** Layout column on the node's page. */
    private final int column;
    private final List<String> requires;
    /** Empty means any type. */
    private final Set<SpellType> types;
    /** Empty means any form. */
    private final Set<SpellForm> forms;

    private final Stats stats;
    private final Stats masteredStats;
    private final OptionKind optionKind;
    private final OptionStats optionStats;
    private final OptionStats optionMastered;
    @Nullable
    private final Hit onHit;
    @Nullable
    private final Impact onImpact;
    @Nullable
    private final Cast onCast;

    /** Modifier ids this one cannot be combined with. */
    private final List<String> conflicts;

    /**
     * The types and forms sets belong to the builder and are shared rather than copied. Further
     * types() or forms() calls on the same builder also change this modifier, and so does any
     * later build() from it.
     */
    private SpellModifier(Builder b) {
        this.id = b.id;
        this.lane = b.lane;
        this.cost = b.cost;
        this.column = b.column;
        // List.of copies the array into an unmodifiable list and throws on a null id.
        this.requires = List.of(b.requires);
        this.types = b.types;
        this.forms = b.forms;
        this.stats = b.stats;
        this.masteredStats = b.masteredStats;
        this.optionKind = b.optionKind;
        this.optionStats = b.optionStats;
        this.optionMastered = b.optionMastered;
        this.onHit = b.onHit;
        this.onImpact = b.onImpact;
        this.onCast = b.onCast;
        this.conflicts = List.of(b.conflicts);
    }

    /** The modifier ids this one cannot be combined with. */
    public List<String> conflicts() {
        return conflicts;
    }

    /** Whether the pair conflict, from either side. */
    public boolean conflictsWith(SpellModifier other) {
        // The check runs in both directions, so a conflict declared on only one of the two
        // modifiers still counts.
        return conflicts.contains(other.id) || other.conflicts.contains(id);
    }

    /** Fires the on-cast hook, if any. */
    public void cast(SpellContext ctx) {
        if (onCast != null) {
            onCast.apply(ctx);
        }
    }

    public static Builder builder(String id, SpellTree.Lane lane) {
        return new Builder(id, lane);
    }

    public String id() {
        return id;
    }

    public SpellTree.Lane lane() {
        return lane;
    }

    public int cost() {
        return cost;
    }

    public int column() {
        return column;
    }

    public List<String> requires() {
        return requires;
    }

    /** The node id this modifier answers to on the tree. */
    public String nodeId() {
        // The tree node id is the modifier id with a "mod_" prefix: id "x" becomes node "mod_x".
        return "mod_" + id;
    }

    public String key() {
        return "trnightmare.spellcraft.modifier." + id;
    }

    /** The translation key of the description. */
    public String descKey() {
        return key() + ".desc";
    }

    /** The translation key of the mastery description. */
    public String masteryKey() {
        return key() + ".mastery";
    }

    /** Whether this modifier applies to the type and form; an empty allow-list allows all. */
    public boolean allows(SpellType type, SpellForm form) {
        // Each allow-list is checked on its own, so a modifier limited only by type still accepts
        // every form.
        return (types.isEmpty() || types.contains(type)) && (forms.isEmpty() || forms.contains(form));
    }

    /** The types this modifier is limited to. */
    public Set<SpellType> types() {
        return types;
    }

    public Set<SpellForm> forms() {
        return forms;
    }

    /** Applies the modifier's base stat edits. */
    public void applyStats(CompiledSpell spell) {
        stats.apply(spell);
    }

    /** Applies the modifier's mastered stat edits. */
    public void applyMastered(CompiledSpell spell) {
        masteredStats.apply(spell);
    }

    public OptionKind optionKind() {
        return optionKind;
    }

    public boolean hasOptions() {
        return optionKind != OptionKind.NONE;
    }

    /** Applies the option's edits — only when an option is chosen. */
    public void applyOptionStats(CompiledSpell spell, @Nullable String option) {
        // With no option chosen, the option edits are skipped, even for a modifier that offers
        // options.
        if (option != null) {
            optionStats.apply(spell, option);
        }
    }

    public void applyOptionMastered(CompiledSpell spell, @Nullable String option) {
        // The mastered option edits follow the same rule: nothing happens without a chosen option.
        if (option != null) {
            optionMastered.apply(spell, option);
        }
    }

    /** Fires the on-hit hook, if any. */
    public void hit(SpellContext ctx, LivingEntity target, float power) {
        if (onHit != null) {
            onHit.apply(ctx, target, power);
        }
    }

    /** Fires the on-impact hook, if any. */
    public void impact(SpellContext ctx, Vec3 at) {
        if (onImpact != null) {
            onImpact.apply(ctx, at);
        }
    }

    public static final class Builder {
        private final String id;
        private final SpellTree.Lane lane;
        /**
         * By default a node costs 1, sits in column 1 and has no prerequisites.
         */
        private int cost = 1;
        private int column = 1;
        private String[] requires = new String[0];
        private final Set<SpellType> types = EnumSet.noneOf(SpellType.class);
        private final Set<SpellForm> forms = EnumSet.noneOf(SpellForm.class);
        /**
         * The stat edits default to no-ops, so the apply methods need no null checks. The three
         * hooks default to null and are null-checked where they fire.
         */
        private Stats stats = s -> {};
        private Stats masteredStats = s -> {};
        private OptionKind optionKind = OptionKind.NONE;
        private OptionStats optionStats = (s, o) -> {};
        private OptionStats optionMastered = (s, o) -> {};
        private @Nullable Hit onHit;
        private @Nullable Impact onImpact;
        private @Nullable Cast onCast;
        private String[] conflicts = new String[0];

        private Builder(String id, SpellTree.Lane lane) {
            this.id = id;
            this.lane = lane;
        }

        /**
         * This replaces cost, column and prerequisites rather than adding to them.
         */
        public Builder node(int cost, int column, String... requires) {
            this.cost = cost;
            this.column = column;
            this.requires = requires;
            return this;
        }

        public Builder types(SpellType... types) {
            // Types add up across calls instead of replacing each other, and a null element
            // throws.
            this.types.addAll(List.of(types));
            return this;
        }

        public Builder forms(SpellForm... forms) {
            // Forms add up across calls in the same way as types.
            this.forms.addAll(List.of(forms));
            return this;
        }

        public Builder stats(Stats stats) {
            this.stats = stats;
            return this;
        }

        /** The stat edits applied when the modifier is mastered. */
        public Builder mastered(Stats stats) {
            this.masteredStats = stats;
            return this;
        }

        /** The kind of option this modifier offers. */
        public Builder option(OptionKind kind) {
            this.optionKind = kind;
            return this;
        }

        public Builder optionStats(OptionStats stats) {
            this.optionStats = stats;
            return this;
        }

        public Builder optionMastered(OptionStats stats) {
            this.optionMastered = stats;
            return this;
        }

        public Builder onHit(Hit hit) {
            this.onHit = hit;
            return this;
        }

        public Builder onImpact(Impact impact) {
            this.onImpact = impact;
            return this;
        }

        public Builder onCast(Cast cast) {
            this.onCast = cast;
            return this;
        }

        /** Modifier ids this one cannot be combined with. */
        public Builder conflicts(String... ids) {
            // This replaces any earlier conflict list rather than extending it.
            this.conflicts = ids;
            return this;
        }

        public SpellModifier build() {
            return new SpellModifier(this);
        }
    }
}
