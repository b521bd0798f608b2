package com.github.ixrotro.trnightmare.ability.skill.unique.vanity;

import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;
import com.github.ixrotro.trnightmare.feature.spellcraft.CompiledSpell;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellDesign;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellElement;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellModifiers;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellOptions;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellType;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellVisual;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Vanity Designer: a structured set of bounded parameters layered over a creation's chosen components. Only rows
 * that differ from their default are stored, and the design is saved under the creation's {@code d} tag.
 *
 * <p>Every stat is clamped to its range, every choice to its own range, and the dual element to a real element, so a
 * hostile payload degrades instead of crashing. A default (blank) design stores nothing.
 */
public final class VanityDesign {
    public static final String TAG = "d";
    /** The look-extras key of the manifested shape; ORB is the default and writes nothing. */
    public static final String LOOK_SHAPE = "vshape";

    /** How a row's value is treated: STEP rows are bounded numbers with cost and instability, CHOICE rows pick from a
     *  fixed range, COLOR rows hold a 24-bit rgb value or -1 for none. */
    public enum Kind { STEP, CHOICE, COLOR }

    /** The drawer column a row belongs to. */
    public enum Group { MOTION, PAYLOAD, IMPACT, LOOK }

    /** The shape the effect manifests as. A shape whose {@link #requires} form is not available to the drawer is
     *  locked. */
    public enum Shape {
        ORB("orb", null), SHARD("shard", "projectile"), BLADE("blade", "strike"),
        SPEAR("spear", "beam"), RING("ring", "burst"),
        SWARM("swarm", "projectile"), GLYPH("glyph", "field");

        public final String id;
        /** The form id that must be available to unlock this shape, or null when always available. */
        @Nullable public final String requires;

        Shape(String id, @Nullable String requires) { this.id = id; this.requires = requires; }
        public String key() { return "trnightmare.vanity.design.shape." + id; }

        /**
         * floorMod wraps any index instead of throwing. For example, -1 gives GLYPH and 7 gives
         * ORB.
         */
        public static Shape byIndex(int index) { return values()[Math.floorMod(index, values().length)]; }
    }

    /** A row: the range and step numbers are DEFAULTS — {@link #limits()} merges the config overrides. {@code costStep}
     *  is the mana multiplier each notch applies, and {@code instabilityStep}/{@code safe} price notches past a safe
     *  band in instability. */
    public enum Param {
        SHAPE("shape", Group.LOOK, Kind.CHOICE, 0, Shape.values().length - 1, 0, 0, 0, 0, PROJ),
        // binary choices: BLINK adds the blink modifier on forms that travel, BYPASS the resistance-degrade modifier
        BLINK("blink", Group.MOTION, Kind.CHOICE, 0, 1, 0, 0, 0, 0, PROJ_BEAM),
        /**
         * -1 is none. Any other value is a SpellElement ordinal.
         */
        DUAL("dual", Group.PAYLOAD, Kind.CHOICE, -1, SpellElement.values().length - 1, -1, 0, 0, 0, ALL),
        BYPASS("bypass", Group.IMPACT, Kind.CHOICE, 0, 1, 0, 0, 0, 0, ALL),
        // numeric rows: defaults sit in the safe band; pushing one past its band adds the row's instability step
        SIZE("size", Group.MOTION, Kind.STEP, -2, 3, 0, 0.10, 4, 2, ALL),
        SPEED("speed", Group.MOTION, Kind.STEP, -3, 4, 0, 0.05, 5, 2, SPEEDY),
        GRAVITY("gravity", Group.MOTION, Kind.STEP, 0, 4, 0, -0.03, 3, 3, PROJ),
        HOMING("homing", Group.MOTION, Kind.STEP, 0, 4, 0, 0.10, 6, 2, SHOTS, "strike"),
        RANGE("range", Group.MOTION, Kind.STEP, -2, 3, 0, 0.06, 4, 2, RANGED),
        DURATION("duration", Group.MOTION, Kind.STEP, -2, 3, 0, 0.08, 4, 2, TIMED),
        PIERCE("pierce", Group.PAYLOAD, Kind.STEP, 0, 5, 0, 0.08, 5, 2, SHOTS, "beam"),
        BOUNCE("bounce", Group.PAYLOAD, Kind.STEP, 0, 4, 0, 0.06, 4, 2, PROJ, "projectile"),
        // VOLLEY: extra shots, each weaker
        VOLLEY("volley", Group.PAYLOAD, Kind.STEP, 0, 6, 0, 0.15, 6, 2, PROJ, "projectile"),
        /**
         * SPREAD defaults to 2, not 0, and has no cost or instability.
         */
        SPREAD("spread", Group.PAYLOAD, Kind.STEP, 0, 6, 2, 0, 0, 6, PROJ),
        // SPLIT: the number of fragments a round breaks into
        SPLIT("split", Group.PAYLOAD, Kind.STEP, 0, 5, 0, 0.10, 6, 2, PROJ, "burst"),
        BLAST("blast", Group.IMPACT, Kind.STEP, 0, 4, 0, 0.12, 5, 2, BLASTS, "burst"),
        LINGER("linger", Group.IMPACT, Kind.STEP, 0, 3, 0, 0.15, 6, 1, PROJ_BEAM, "field"),
        IMPACT("impact", Group.IMPACT, Kind.CHOICE, -1, SpellVisual.IMPACTS.length - 1, -1, 0, 0, 0, ALL),
        // look rows: never gated by a required form
        TRAIL("trail", Group.LOOK, Kind.CHOICE, -1, SpellVisual.TRAILS.length - 1, -1, 0, 0, 0, PROJ),
        STYLE("style", Group.LOOK, Kind.CHOICE, -1, SpellVisual.STYLES.length - 1, -1, 0, 0, 0, ALL),
        GLOW("glow", Group.LOOK, Kind.STEP, -3, 4, 0, 0, 0, 4, ALL),
        PRIMARY("primary", Group.LOOK, Kind.COLOR, -1, 0xFFFFFF, -1, 0, 0, 0, ALL),
        SECONDARY("secondary", Group.LOOK, Kind.COLOR, -1, 0xFFFFFF, -1, 0, 0, 0, ALL),
        // how many bolts, portals, blades or strikes the counted forms get, and how many charges an imbue holds
        COUNT("count", Group.PAYLOAD, Kind.STEP, -2, 5, 0, 0.08, 4, 3, COUNTED),
        CHARGES("charges", Group.PAYLOAD, Kind.STEP, 0, 5, 0, 0.10, 5, 2, IMBUED),
        // SURROUND: the gate barrage launches surrounding the caster; only honoured with vainglory
        SURROUND("surround", Group.MOTION, Kind.CHOICE, 0, 1, 0, 0, 0, 0, GATES),
        // Ether output: how much one cast deploys. Above 100% is overdrive (more power, cost, risk and instability),
        // below is restraint (less instability). Vainglory-only.
        OUTPUT("output", Group.IMPACT, Kind.STEP, -5, 10, 0, 0, 0, 15, ALL);

        public final String id;
        public final Group group;
        public final Kind kind;
        private final int min;
        private final int max;
        public final int def;
        private final double costStep;
        private final int instabilityStep;
        private final int safe;
        private final Set<VanityComponents.Form> forms;
        private final List<String> requires;

        Param(String id, Group group, Kind kind, int min, int max, int def, double costStep, int instabilityStep,
              int safe, Set<VanityComponents.Form> forms, String... requires) {
            this.id = id;
            this.group = group;
            this.kind = kind;
            this.min = min;
            this.max = max;
            this.def = def;
            this.costStep = costStep;
            this.instabilityStep = instabilityStep;
            this.safe = safe;
            this.forms = forms;
            this.requires = List.of(requires);
        }

        public String key() { return "trnightmare.vanity.design.param." + id; }

        /** The translation key of the row's hover description. */
        public String descKey() { return key() + ".desc"; }

        /** Whether this row applies to the given form. */
        public boolean appliesTo(VanityComponents.Form form) { return forms.contains(form); }

        /** The live limits: config overlay over the baked default. */
        public Limits limits() { return VanityDesign.limits().getOrDefault(this, defaults()); }

        /** The baked default limits. */
        Limits defaults() { return new Limits(min, max, costStep, instabilityStep, safe, requires); }

        /** Whether the row costs nothing: not a STEP row, or a STEP row with neither mana nor instability cost. */
        public boolean free() { Limits l = limits(); return kind != Kind.STEP || (l.costStep <= 0 && l.instabilityStep <= 0); }

        /** Resolve a row by its id, or null. */
        @Nullable
        public static Param byId(String id) {
            for (Param p : values()) if (p.id.equals(id)) return p;
            return null;
        }
    }

    /** One step row's limits: the notch range, the per-notch mana and instability costs, the free notch band, and the
     *  form ids of which at least one must be available to use the row. */
    public record Limits(int min, int max, double costStep, int instabilityStep, int safe, List<String> requires) {
        /**
         * This stays well defined because limits() never builds a range with max below min.
         */
        public int clamp(int value) { return Math.max(min, Math.min(max, value)); }
    }

    private static final Set<VanityComponents.Form> ALL = EnumSet.allOf(VanityComponents.Form.class);
    private static final Set<VanityComponents.Form> PROJ = EnumSet.of(VanityComponents.Form.PROJECTILE);
    private static final Set<VanityComponents.Form> PROJ_BEAM = EnumSet.of(VanityComponents.Form.PROJECTILE,
            VanityComponents.Form.BEAM);
    private static final Set<VanityComponents.Form> TIMED = EnumSet.of(VanityComponents.Form.FIELD,
            VanityComponents.Form.MINE, VanityComponents.Form.DOMAIN, VanityComponents.Form.VORTEX,
            VanityComponents.Form.ORBIT, VanityComponents.Form.WALL, VanityComponents.Form.COUNTER,
            VanityComponents.Form.DECOY, VanityComponents.Form.SIGNATURE);
    private static final Set<VanityComponents.Form> RANGED = EnumSet.of(VanityComponents.Form.PROJECTILE,
            VanityComponents.Form.BEAM, VanityComponents.Form.DASH, VanityComponents.Form.CONE,
            VanityComponents.Form.GATE_BARRAGE, VanityComponents.Form.BLITZ, VanityComponents.Form.SIGNATURE);
    private static final Set<VanityComponents.Form> SHOTS = EnumSet.of(VanityComponents.Form.PROJECTILE,
            VanityComponents.Form.GATE_BARRAGE);
    private static final Set<VanityComponents.Form> SPEEDY = EnumSet.of(VanityComponents.Form.PROJECTILE,
            VanityComponents.Form.GATE_BARRAGE, VanityComponents.Form.SIGNATURE);
    private static final Set<VanityComponents.Form> BLASTS = EnumSet.of(VanityComponents.Form.PROJECTILE,
            VanityComponents.Form.BEAM, VanityComponents.Form.GATE_BARRAGE);
    private static final Set<VanityComponents.Form> COUNTED = EnumSet.of(VanityComponents.Form.RAIN,
            VanityComponents.Form.GATE_BARRAGE, VanityComponents.Form.ORBIT, VanityComponents.Form.BLITZ);
    private static final Set<VanityComponents.Form> IMBUED = EnumSet.of(VanityComponents.Form.IMBUE);
    private static final Set<VanityComponents.Form> GATES = EnumSet.of(VanityComponents.Form.GATE_BARRAGE);

    private static List<String> cachedSource;

    /** The default config lines, one per STEP row:
     *  {@code key=min,max,costStep,instability,safe[,req|req]}. */
    public static List<String> defaultLines() {
        List<String> out = new ArrayList<>();
        for (Param p : Param.values()) {
            if (p.kind != Kind.STEP) continue;
            Limits l = p.defaults();
            StringBuilder b = new StringBuilder(p.id).append('=')
                    .append(l.min).append(',').append(l.max).append(',')
                    .append(String.format(Locale.ROOT, "%.2f", l.costStep)).append(',')
                    .append(l.instabilityStep).append(',').append(l.safe);
            if (!l.requires.isEmpty()) b.append(',').append(String.join("|", l.requires));
            out.add(b.toString());
        }
        return out;
    }

    /** The cached config overrides: a row absent from the list keeps its default; a line with fewer fields keeps the
     *  rest; an unparsable line is skipped. Floors may drop at most 4 below the default, ceilings rise at most 6
     *  above it. Rebuilt only when the config's list instance changes. */
    static synchronized Map<Param, Limits> limits() {
        List<String> source = VanityConfig.get().designer.parameters;
        // The cache is keyed on the identity of the config's list, not its contents. Editing that
        // same list in place keeps the old limits until a new list instance is assigned. Before
        // the first load both sides are null, so a null config list yields the empty map and every
        // row keeps its baked default.
        if (source == cachedSource) return cachedLimits;
        Map<Param, Limits> out = new HashMap<>();
        if (source != null) for (String line : source) {
            int eq = line.indexOf('=');
            // A line with no '=' or with an empty key before it is skipped.
            if (eq <= 0) continue;
            Param p = Param.byId(line.substring(0, eq).trim().toLowerCase(Locale.ROOT));
            // Only STEP rows are configurable. Choice, colour and unknown keys are ignored.
            if (p == null || p.kind != Kind.STEP) continue;
            String[] parts = line.substring(eq + 1).split(",");
            Limits base = p.defaults();
            try {
                // A floor can drop at most 4 below the default. For example, SIZE's default floor
                // is -2, so a configured -10 becomes -6.
                int min = parts.length > 0 ? Math.max(base.min - 4, Integer.parseInt(parts[0].trim())) : base.min;
                // A ceiling can rise at most 6 above the default. For example, SIZE's default
                // ceiling is 3, so a configured 20 becomes 9.
                int max = parts.length > 1 ? Math.min(base.max + 6, Integer.parseInt(parts[1].trim())) : base.max;
                // An inverted pair collapses to a single notch. For example, "5,2" becomes min 5,
                // max 5. This keeps Limits.clamp well defined.
                if (max < min) max = min;
                // The cost step is taken as written, with no bound. free() and spent() treat any
                // step of zero or below as costing nothing.
                double cost = parts.length > 2 ? Double.parseDouble(parts[2].trim()) : base.costStep;
                int inst = parts.length > 3 ? Math.max(0, Integer.parseInt(parts[3].trim())) : base.instabilityStep;
                int safe = parts.length > 4 ? Math.max(0, Integer.parseInt(parts[4].trim())) : base.safe;
                List<String> req = parts.length > 5
                        ? List.of(parts[5].trim().split("\\|")) : base.requires;
                // Blank entries are dropped. A sixth field holding only spaces therefore clears
                // the required forms, while a missing sixth field keeps the defaults.
                req = req.stream().map(String::trim).filter(s -> !s.isEmpty()).toList();
                out.put(p, new Limits(min, max, cost, inst, safe, req));
            } catch (NumberFormatException ignored) { }
        }
        cachedSource = source;
        cachedLimits = out;
        return out;
    }

    private static Map<Param, Limits> cachedLimits = Map.of();

    private final EnumMap<Param, Integer> values = new EnumMap<>(Param.class);

    public int get(Param p) { return values.getOrDefault(p, p.def); }

    /** Set a value, clamped for its kind: a STEP to its live limit range, a CHOICE to its own range, a COLOR to the
     *  24-bit rgb range with any negative value stored as -1. Assigning the default removes the row. */
    public VanityDesign set(Param p, int value) {
        int v = p.kind == Kind.STEP ? p.limits().clamp(value) : clampOther(p, value);
        // Default values are never stored. That keeps isDefault, equals, hashCode and save
        // independent of whether a row was explicitly reset.
        if (v == p.def) values.remove(p); else values.put(p, v);
        return this;
    }

    /** A CHOICE/COLOR row's clamp: COLOR to its 24-bit rgb range (a negative value becomes -1, read as none);
     *  every other non-STEP row to its own range. */
    private static int clampOther(Param p, int value) {
        // Colours are masked, not clamped. For example, 0x1FF0000 becomes 0xFF0000, and any
        // negative value becomes -1.
        if (p.kind == Kind.COLOR) return value < 0 ? -1 : (value & 0xFFFFFF);
        return Math.max(p.min, Math.min(p.max, value));
    }

    public boolean isDefault() { return values.isEmpty(); }

    public Shape shape() { return Shape.byIndex(get(Param.SHAPE)); }

    public VanityDesign copy() {
        VanityDesign out = new VanityDesign();
        out.values.putAll(values);
        return out;
    }

    /** A copy with the rows that don't apply to the given form dropped. */
    public VanityDesign sanitized(VanityComponents.Form form) {
        VanityDesign out = new VanityDesign();
        for (Map.Entry<Param, Integer> e : values.entrySet())
            if (e.getKey().appliesTo(form)) out.set(e.getKey(), e.getValue());
        return out;
    }

    /** The dual element this design picks, or null when the row is on "none". */
    @Nullable
    public SpellElement dual() {
        int v = get(Param.DUAL);
        SpellElement[] all = SpellElement.values();
        return v >= 0 && v < all.length ? all[v] : null;
    }

    /** Whether this design degrades the target's resistance (the BYPASS row). */
    public boolean bypass() { return get(Param.BYPASS) > 0; }

    /** Whether this design carries the blink modifier (the BLINK row). */
    public boolean blink() { return get(Param.BLINK) > 0; }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        values.forEach((p, v) -> {
            // DUAL is held in memory as an ordinal but saved as the element's id string. load
            // resolves that id back to an ordinal.
            if (p == Param.DUAL) {
                SpellElement dual = dual();
                if (dual != null) tag.putString(p.id, dual.id());
            } else {
                tag.putInt(p.id, v);
            }
        });
        return tag;
    }

    /** Decode leniently: known keys only, values re-clamped — a hostile payload degrades, never crashes. */
    public static VanityDesign load(CompoundTag tag) {
        VanityDesign out = new VanityDesign();
        for (Param p : Param.values()) {
            if (p == Param.DUAL) {
                // DUAL is only read from a string tag, and every other row only from an int tag. A
                // value of the wrong tag type is ignored, not coerced.
                if (tag.contains(p.id, Tag.TAG_STRING)) {
                    SpellElement dual = SpellOptions.element(tag.getString(p.id));
                    if (dual != null) out.set(p, dual.ordinal());
                }
            } else if (tag.contains(p.id, Tag.TAG_INT)) {
                // Going through set re-clamps every loaded value against the live limits.
                out.set(p, tag.getInt(p.id));
            }
        }
        return out;
    }

    /** Decode leniently and keep only the rows that apply to the given form. */
    public static VanityDesign load(CompoundTag tag, VanityComponents.Form form) { return load(tag).sanitized(form); }

    /** This creation's design, read from its {@code d} tag and sanitized to the form of its {@code c} component set. */
    public static VanityDesign of(CompoundTag creation) {
        VanityComponents.Set5 set = VanityComponents.Set5.load(creation.getCompound("c"));
        return load(creation.getCompound("d"), set.formValue());
    }

    @Override
    public boolean equals(Object o) { return o instanceof VanityDesign other && other.values.equals(values); }

    @Override
    public int hashCode() { return values.hashCode(); }

    // ---- the budget ----

    /** The base budget plus a per-power share, plus the vainglory bonus; never negative. */
    public int budget(VanityComponents.Set5 set, boolean vainglory) {
        VanityConfig.DesignerSettings cfg = VanityConfig.get().designer;
        // The budget is clamped at 0, so negative config values cannot yield a negative budget.
        return Math.max(0, cfg.budgetBase + cfg.budgetPerPower * set.powerValue()
                + (vainglory ? cfg.vaingloryBudget : 0));
    }

    /** Points spent: each STEP notch above its default, for rows with a positive mana cost. Notches below the default
     *  and CHOICE/COLOR rows spend nothing. */
    public int spent() {
        int total = 0;
        for (Map.Entry<Param, Integer> e : values.entrySet()) {
            Param p = e.getKey();
            if (p.kind != Kind.STEP || p.limits().costStep <= 0) continue;
            // Every notch above the default costs one point, whatever the size of the row's cost
            // step. Notches below the default refund nothing.
            total += Math.max(0, e.getValue() - p.def);
        }
        return total;
    }

    /** The hard cap on spent points: the budget times the config multiplier (at least 1). */
    public int hardCap(VanityComponents.Set5 set, boolean vainglory) {
        // For example, a budget of 10 with a multiplier of 1.5 gives a cap of 15. A multiplier
        // below 1 is treated as 1, so the cap never falls under the budget.
        return (int) Math.floor(budget(set, vainglory) * Math.max(1.0, VanityConfig.get().designer.hardCapMultiplier));
    }

    /** {@link VanityComponents#instability} plus what the design adds: notches past each row's safe band, spending
     *  past the budget, notorious pairings, the dual element, bypass, blink, surround and the ether output. */
    public VanityComponents.Instability instability(VanityComponents.Set5 set, boolean vainglory) {
        VanityComponents.Instability base = VanityComponents.instability(set);
        int score = base.score();
        List<String> reasons = new ArrayList<>(base.reasons());

        int extreme = 0;
        for (Map.Entry<Param, Integer> e : values.entrySet()) {
            Param p = e.getKey();
            if (p.kind != Kind.STEP) continue;
            Limits l = p.limits();
            // Only notches past the safe band count. For example, SPEED at -3 is 3 notches from
            // its default, 1 past a band of 2, which costs 5. HOMING at 4 is 2 past its band,
            // which costs 12.
            extreme += l.instabilityStep * Math.max(0, Math.abs(e.getValue() - p.def) - l.safe);
        }
        if (extreme > 0) { score += extreme; reasons.add("design_extreme"); }

        // Each point spent past the budget adds the configured instability. Spending under the
        // budget gives nothing back.
        int over = spent() - budget(set, vainglory);
        if (over > 0) {
            score += over * Math.max(0, VanityConfig.get().designer.overBudgetInstability);
            reasons.add("overtuned");
        }

        // notorious pairings: both rows pushed far
        if (get(Param.VOLLEY) >= 3 && get(Param.SPLIT) >= 3) { score += 10; reasons.add("swarm_split"); }
        if (get(Param.HOMING) >= 3 && get(Param.SPEED) >= 3) { score += 8; reasons.add("homing_speed"); }
        if (get(Param.LINGER) > 0 && get(Param.BLAST) >= 3) { score += 8; reasons.add("blast_linger"); }
        // a dual element opposed to the set's own element clashes; any other weaves
        SpellElement dual = activeDual(set);
        if (dual != null) {
            if (VanityComponents.opposed(set.elementValue(), dual)) { score += 20; reasons.add("dual_clash"); }
            else { score += 8; reasons.add("dual_weave"); }
        }
        if (bypass() && set.effectValue().type == SpellType.OFFENSIVE) { score += 8; reasons.add("bypass"); }
        if (blink() && appliesBlink(set.formValue())) { score += 6; reasons.add("blink"); }
        if (vainglory && get(Param.SURROUND) > 0 && Param.SURROUND.appliesTo(set.formValue())) {
            score += 6; reasons.add("surround");
        }
        if (vainglory) {
            // overdrive adds the configured amount per full 10% above 100; restraint takes 2 off per full 10% below
            int output = outputPercent();
            // Integer division counts only full 10% steps. For example, 135% gives 3 steps. At 95%
            // the "restrained" reason is still added, but nothing is taken off.
            if (output > 100) { score += ((output - 100) / 10) * Math.max(0, VanityConfig.get().vainglory.outputInstabilityPerStep); reasons.add("overdrive"); }
            else if (output < 100) { score -= ((100 - output) / 10) * 2; reasons.add("restrained"); }
        }

        // The final score is clamped to 0–100, so restraint can never make it negative.
        return new VanityComponents.Instability(Math.max(0, Math.min(100, score)), reasons, List.of());
    }

    // ---- the ether output ----

    /** The output percent, 100 plus the OUTPUT row times the configured step, clamped to 50–200. */
    public int outputPercent() {
        int step = Math.max(1, VanityConfig.get().vainglory.outputStepPercent);
        // For example, with a step of 10, OUTPUT 10 gives 200% and OUTPUT -5 gives 50%. With a
        // step of 20, OUTPUT 10 would give 300%, which clamps to 200%.
        return Math.max(50, Math.min(200, 100 + get(Param.OUTPUT) * step));
    }

    /** The power multiplier for an output percent: linear below 120%, then the configured tier values. */
    public static double outputPower(int output) {
        VanityConfig.VaingloryTier cfg = VanityConfig.get().vainglory;
        // Tiers are checked highest first, so the order matters. Below 120% the power is linear,
        // so 115% gives 1.15, and at 120% it jumps to the tier-2 value.
        if (output >= 175) return cfg.outputPowerTier3;
        if (output >= 120) return cfg.outputPowerTier2;
        return output / 100.0;
    }

    /** The cost multiplier for an output percent: linear up to 100%, above it raised to the configured exponent. */
    public static double outputCost(int output) {
        if (output <= 100) return output / 100.0;
        // The exponent is at least 1, so overdrive never costs less than linear. For example, 150%
        // with an exponent of 2 costs 2.25.
        return Math.pow(output / 100.0, Math.max(1.0, VanityConfig.get().vainglory.outputCostExponent));
    }

    /** The cast-risk multiplier for an output percent: 1 below 120%, then the configured tier values at 120%, 175%
     *  and 200%. */
    public static double outputRisk(int output) {
        VanityConfig.VaingloryTier cfg = VanityConfig.get().vainglory;
        // Tiers are checked highest first. Reordering these lines would let a lower tier shadow a
        // higher one.
        if (output >= 200) return cfg.outputRiskTier4;
        if (output >= 175) return cfg.outputRiskTier3;
        if (output >= 120) return cfg.outputRiskTier2;
        return 1.0;
    }

    // ---- modifiers ----

    /** The dual element that actually takes effect: null unless it is set, not CHAOS, differs from the set's own
     *  element, and the effect is OFFENSIVE. */
    @Nullable
    public SpellElement activeDual(VanityComponents.Set5 set) {
        SpellElement dual = dual();
        // CHAOS, and a dual matching the set's own element, never count as a dual. The instability
        // pairing and the modifier both rely on this.
        if (dual == null || dual == SpellElement.CHAOS || dual == set.elementValue()) return null;
        return set.effectValue().type == SpellType.OFFENSIVE ? dual : null;
    }

    /** Whether the BLINK row applies to the form. */
    private static boolean appliesBlink(VanityComponents.Form form) { return Param.BLINK.appliesTo(form); }

    /** Add the dual-element, resistance-degrade and blink modifiers this design calls for, each only once. */
    public void applyModifiers(SpellDesign design, VanityComponents.Set5 set) {
        SpellElement dual = activeDual(set);
        // The contains checks keep each modifier from being added twice when this is called more
        // than once on the same design.
        if (dual != null && !design.modifiers.contains(SpellModifiers.DUAL_ELEMENT.id())) {
            design.modifiers.add(SpellModifiers.DUAL_ELEMENT.id());
            design.options.put(SpellModifiers.DUAL_ELEMENT.id(), dual.id());
        }
        // This checks the design's own type, while instability checks the set's effect type.
        if (bypass() && design.type == SpellType.OFFENSIVE && !design.modifiers.contains(SpellModifiers.RESIST_DEGRADE.id())) {
            design.modifiers.add(SpellModifiers.RESIST_DEGRADE.id());
        }
        if (blink() && appliesBlink(set.formValue()) && !design.modifiers.contains(SpellModifiers.BLINK.id())) {
            design.modifiers.add(SpellModifiers.BLINK.id());
        }
    }

    /** The mana multiplier of the STEP rows: each row scales by its cost step per notch (half a step per notch below
     *  the default), clamped per row to 0.4–4.0. */
    public double costFactor() {
        double factor = 1;
        for (Map.Entry<Param, Integer> e : values.entrySet()) {
            Param p = e.getKey();
            if (p.kind != Kind.STEP) continue;
            int s = e.getValue() - p.def;
            double step = p.limits().costStep;
            // For example, SPEED at -3 with a step of 0.05 gives 1 - 0.075, that is 0.925.
            // GRAVITY's negative step makes raising it cheaper: 4 notches give 0.88. Only each
            // row's factor is clamped, so the product can leave 0.4–4.0.
            double k = s >= 0 ? 1 + step * s : 1 + step * s * 0.5; // notches below the default refund half a step
            factor *= Math.max(0.4, Math.min(4.0, k));
        }
        return factor;
    }

    // ---- visuals ----

    public void applyVisual(SpellDesign design) {
        SpellVisual v = design.visual;
        // -1 on a look row means none, and the spell's existing visual is kept.
        if (get(Param.STYLE) >= 0) v = v.withStyle(get(Param.STYLE));
        if (get(Param.TRAIL) >= 0) v = v.withTrailStyle(get(Param.TRAIL));
        if (get(Param.IMPACT) >= 0) v = v.withImpact(get(Param.IMPACT));
        if (get(Param.PRIMARY) >= 0) v = v.withPrimary(get(Param.PRIMARY));
        if (get(Param.SECONDARY) >= 0) v = v.withSecondary(get(Param.SECONDARY));
        // For example, GLOW at -3 sets dial 1 to 0.4, and GLOW at 4 sets it to 1.8.
        if (get(Param.GLOW) != 0) v = v.withDial(1, 1f + 0.2f * get(Param.GLOW)); // dial 1, +/-20% per notch
        design.visual = v;
    }

    /** The design's look extras: just the shape, and only when it differs from ORB. */
    public CompoundTag lookExtras() {
        CompoundTag tag = new CompoundTag();
        // The shape is stored by ordinal, so reordering Shape changes what saved extras mean.
        if (shape() != Shape.ORB) tag.putInt(LOOK_SHAPE, shape().ordinal());
        return tag;
    }

    // ---- stats ----

    public void applyStats(CompiledSpell s) {
        // SIZE is applied before BLAST and LINGER because both read s.size. For example, SIZE -2
        // gives 0.7 and SIZE 3 gives 1.45.
        float size = 1 + 0.15f * get(Param.SIZE);
        s.size *= size;
        s.radius *= size;
        s.width *= size;
        s.explode *= size;
        s.speed *= 1 + 0.15f * get(Param.SPEED);
        // For example, GRAVITY 4 sets gravity to 0.048 and multiplies power by 1.12.
        if (get(Param.GRAVITY) > 0) { s.gravity = 0.012f * get(Param.GRAVITY); s.power *= 1 + 0.03f * get(Param.GRAVITY); }
        // An existing homing strength higher than the row's is kept.
        if (get(Param.HOMING) > 0) s.homing = Math.max(s.homing, 0.05f * get(Param.HOMING));
        s.range *= 1 + 0.15f * get(Param.RANGE);
        s.duration *= 1 + 0.2f * get(Param.DURATION);
        // For example, PIERCE 5 adds 5 pierces and multiplies power by 0.8.
        if (get(Param.PIERCE) > 0) { s.pierce += get(Param.PIERCE); s.power *= 1 - 0.04f * get(Param.PIERCE); } // each pierce notch costs some power
        if (get(Param.BOUNCE) > 0) s.bounce = Math.max(s.bounce, get(Param.BOUNCE));
        int count = 1 + get(Param.VOLLEY);
        // VOLLEY raises the count only when it beats the spell's own count. For example, VOLLEY 3
        // gives 4 shots, each at 1/(0.5+2), that is 0.4, of the power.
        if (count > s.count) { s.count = count; s.power *= (float) (1 / (0.5 + 0.5 * count)); } // more shots, each weaker
        // This runs after the count update, so multi-shot spells get a spread even with SPREAD at
        // its default of 2. In that case containsKey is false, because default values are never
        // stored, and the spread is 3 + 3*2 = 9.
        if (values.containsKey(Param.SPREAD) || s.count > 1) s.spread = 3 + 3 * (float) get(Param.SPREAD);
        if (get(Param.SPLIT) > 0) s.split = Math.max(s.split, get(Param.SPLIT));
        // This runs after s.size was scaled above. For example, BLAST 4 with size 1 gives an
        // explode radius of at least 4.25.
        if (get(Param.BLAST) > 0) s.explode = Math.max(s.explode, (1.25f + 0.75f * get(Param.BLAST)) * s.size);
        // For example, LINGER 3 gives 6 and a linger radius of 3 times the size.
        if (get(Param.LINGER) > 0) { s.linger = 2.0f * get(Param.LINGER); s.lingerRadius = (1.5f + 0.5f * get(Param.LINGER)) * s.size; }
        // The blink surcharge depends only on the BLINK row, not the form. Rows that don't apply
        // to the form are dropped by sanitized.
        if (blink()) s.cost *= 1.15;
        // The cost factor is applied last, on top of the blink surcharge above.
        s.cost *= costFactor();
    }

    /** Apply the form's configured settings to the compiled spell, scaled by the relevant rows, and mark it exalted
     *  when vainglory is on. */
    public void applyForm(CompiledSpell s, VanityComponents.Form form, boolean vainglory) {
        VanityConfig.FormSettings f = VanityConfig.get().forms;
        s.exalted = vainglory;
        switch (form) {
            // The dash range scale is floored at 0.05, so a zero or negative config value cannot
            // erase the range.
            case DASH -> s.range *= (float) Math.max(0.05, f.dashRangeScale);
            case CONE -> { // a channel that pulses every few ticks
                // CONE replaces the range outright, so the RANGE row is reapplied here on top of
                // the configured cone range.
                s.range = (float) f.coneRange * (1 + 0.15f * get(Param.RANGE));
                s.channel = Math.max(2, f.conePulseTicks);
                s.channelPower = (float) f.conePulsePower;
            }
            case RAIN -> s.charges = Math.max(1, f.rainBaseBolts + get(Param.COUNT));
            case GATE_BARRAGE -> {
                s.charges = Math.max(1, f.gateBasePortals + get(Param.COUNT));
                // Surround is set only for this form. Elsewhere s.surround is left as it was.
                s.surround = vainglory && get(Param.SURROUND) > 0; // surround is only honoured with vainglory
            }
            case IMBUE -> s.charges = Math.max(1, f.imbueBaseCharges + get(Param.CHARGES));
            case ORBIT -> {
                s.charges = Math.max(1, f.orbitBaseBlades + get(Param.COUNT));
                // The duration is replaced by the configured seconds, floored at 0.5, then the
                // DURATION row is applied again.
                s.duration = (float) (Math.max(0.5, f.orbitSeconds) * (1 + 0.2 * get(Param.DURATION)));
                // The radius scales with s.size as it stands when this runs, floored at 1.
                s.radius = (float) Math.max(1, f.orbitRadius * s.size);
            }
            case WALL -> {
                s.duration = (float) (Math.max(0.5, f.wallSeconds) * (1 + 0.2 * get(Param.DURATION)));
                s.radius = (float) Math.max(1, f.wallHalfWidth * s.size); // SIZE lengthens the wall
            }
            case COUNTER -> {
                // The counter window is at least 10 ticks. For example, 100 ticks with DURATION 2
                // gives 140.
                s.charges = Math.max(10, (int) Math.round(f.counterMaxTicks * (1 + 0.2 * get(Param.DURATION))));
                s.channel = Math.max(2, f.counterDrainTicks);
            }
            case DECOY -> {
                s.duration = (float) (Math.max(0.5, f.decoySeconds) * (1 + 0.2 * get(Param.DURATION)));
                s.radius = (float) Math.max(1.5, s.radius * f.decoyBurstScale);
            }
            case BLITZ -> {
                s.charges = Math.max(1, f.blitzBaseStrikes + get(Param.COUNT));
                s.range = (float) (Math.max(2, f.blitzRadius) * (1 + 0.15 * get(Param.RANGE)));
            }
            default -> { }
        }
    }

    // ---- validation ----

    /** Why this design can't be used with this set, or null when it's fine: a vainglory-only form or output without
     *  vainglory, a row that doesn't apply to the form, a value out of range, a row or shape whose required form is
     *  unavailable, a dual element that isn't available, or spending past the hard cap. */
    @Nullable
    public Component problem(VanityComponents.Set5 set, VanityData data, @Nullable String origin, boolean vainglory) {
        VanityComponents.Form form = set.formValue();
        // The checks run in a fixed order and the first failure is returned. The vainglory gates
        // come before any per-row check.
        if (!vainglory && VanityComponents.vaingloryOnly(set.form()))
            return Component.translatable("trnightmare.vanity.design.error.vainglory",
                    VanityComponents.Category.FORM.display(set.form()));
        if (!vainglory && get(Param.OUTPUT) != Param.OUTPUT.def)
            return Component.translatable("trnightmare.vanity.design.error.vainglory",
                    Component.translatable(Param.OUTPUT.key()));
        Set<String> forms = data.available(VanityComponents.Category.FORM, false, origin);
        for (Map.Entry<Param, Integer> e : values.entrySet()) {
            Param p = e.getKey();
            if (!p.appliesTo(form)) return Component.translatable("trnightmare.vanity.design.error.form",
                    Component.translatable(p.key()), VanityComponents.Category.FORM.display(set.form()));
            if (p.kind == Kind.STEP) {
                Limits l = p.limits();
                // Values were clamped when set, but against the limits live at that time. A later
                // config change can leave stored values outside the current range, and this
                // catches them.
                if (e.getValue() < l.min || e.getValue() > l.max)
                    return Component.translatable("trnightmare.vanity.design.error.range",
                            Component.translatable(p.key()));
                if (!l.requires.isEmpty() && l.requires.stream().noneMatch(forms::contains))
                    return Component.translatable("trnightmare.vanity.design.error.locked",
                            Component.translatable(p.key()), VanityComponents.Category.FORM.display(l.requires.get(0)));
            }
        }
        SpellElement dual = dual();
        // The dual element must be available even when it would not be active for this set.
        if (dual != null && !data.available(VanityComponents.Category.ELEMENT, false, origin).contains(dual.id()))
            return Component.translatable("trnightmare.vanity.design.error.dual", Component.translatable(dual.key()));
        Shape shape = shape();
        if (shape.requires != null && !forms.contains(shape.requires))
            return Component.translatable("trnightmare.vanity.design.error.locked",
                    Component.translatable(shape.key()), VanityComponents.Category.FORM.display(shape.requires));
        if (spent() > hardCap(set, vainglory))
            return Component.translatable("trnightmare.vanity.design.error.budget", hardCap(set, vainglory));
        return null;
    }

    /** Whether row {@code p} may be used with this set: it applies to the form and, for a STEP row with required
     *  forms, at least one of them is available. */
    public boolean unlocked(Param p, VanityComponents.Set5 set, VanityData data, @Nullable String origin) {
        if (!p.appliesTo(set.formValue())) return false;
        // Only STEP rows carry required forms. Choice rows are gated by form alone, and shapes by
        // shapeUnlocked.
        List<String> req = p.kind == Kind.STEP ? p.limits().requires : List.of();
        if (req.isEmpty()) return true;
        Set<String> forms = data.available(VanityComponents.Category.FORM, false, origin);
        return req.stream().anyMatch(forms::contains);
    }

    /** Whether this shape's required form, if any, is available. */
    public static boolean shapeUnlocked(Shape shape, VanityData data, @Nullable String origin) {
        return shape.requires == null
                || data.available(VanityComponents.Category.FORM, false, origin).contains(shape.requires);
    }

}
