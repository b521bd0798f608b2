/*
 * Each category resolves a raw string id to an enum value, and every lookup falls back to a
 * default when the id is unknown. Set5 carries the five raw ids, round-trips them through NBT and
 * resolves them on demand. instabilityParts walks the resolved set through a fixed series of
 * rules, each adding a named signed amount to a builder. The score is clamped only at build time
 * and then scales bonus, misfire and backfire values. design maps the same resolved set onto a
 * fresh SpellDesign, adding the effect modifier and the cost modifier only when they are
 * registered and allowed.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.vanity;

import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellAnchor;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellDesign;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellElement;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellForm;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellModifier;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellModifiers;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellSchool;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellTechnique;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellType;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellVisual;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/**
 * The fixed catalog and math behind Vanity: a set picks one id per component
 * (form, element, effect, power, cost), gets an instability score, and is
 * turned into a SpellDesign.
 */
public final class VanityComponents

{
    /**
     * Only static members and nested types are used, so the class is never instantiated.
     */
    private VanityComponents() {}

    // ── categories ────────────────────────────────────────────────────────

    public enum Category
    {
        /**
         * save and load walk the categories in this declaration order, and each id is both the NBT
         * key and the suffix of key(); renaming an id means older saved tags no longer load that
         * component.
         */
        FORM("form"),
        ELEMENT("element"),
        EFFECT("effect"),
        POWER("power"),
        COST("cost");

        private final String id;

        Category(String id)
        {
            this.id = id;
        }

        public String id()
        {
            return id;
        }

        /**
         * For example, POWER yields "trnightmare.vanity.category.power".
         */
        public String key()
        {
            return "trnightmare.vanity.category." + id;
        }

        /** Ordered id list of the values this category offers. */
        public List<String> ids()
        {
            // A fresh list is built on each call, so callers may change it without affecting later
            // calls.
            List<String> out = new ArrayList<>();
            switch (this)
            {
                case FORM ->
                {
                    for (Form f : Form.values())
                        // the signature form is never offered in the list
                        if (f != Form.SIGNATURE) out.add(f.id);
                }
                case ELEMENT ->
                {
                    // Every SpellElement is offered, in that enum's declaration order.
                    for (SpellElement e : SpellElement.values()) out.add(e.id());
                }
                case EFFECT ->
                {
                    for (Effect e : Effect.values()) out.add(e.id);
                }
                case POWER ->
                {
                    // Power ids are the strings "1" to "5", the same range that powerValue and
                    // display clamp to.
                    for (int i = 1; i <= 5; i++) out.add(String.valueOf(i));
                }
                case COST ->
                {
                    for (Cost c : Cost.values()) out.add(c.id);
                }
            }
            return out;
        }

        /**
         * Each fallback matches what the matching resolver returns for an unknown id: STRIKE from
         * Form.byId, SPACE from elementValue, NONE from Effect.byId and STANDARD from Cost.byId.
         * Set5.defaults is built from these values.
         */
        public String fallback()
        {
            return switch (this)
            {
                case FORM -> Form.STRIKE.id;
                case ELEMENT -> SpellElement.SPACE.id();
                case EFFECT -> Effect.NONE.id;
                case POWER -> "1";
                case COST -> Cost.STANDARD.id;
            };
        }

        /** Display the bare id as a translatable (power shows its Spellcraft Level tier name). */
        public MutableComponent display(String value)
        {
            return switch (this)
            {
                case FORM -> {
                    // a signature shows its own name
                    VanitySignatures.Adapter sig = VanitySignatures.byForm(value);
                    yield sig != null
                            ? sig.name()
                            : Component.translatable("trnightmare.vanity.component.form." + value);
                }
                // An unknown element id is shown with the SPACE name rather than a missing key.
                case ELEMENT -> Component.translatable(SpellElement.byId(value, SpellElement.SPACE).key());
                // Effect ids other than none reuse the spellcraft modifier translation keys,
                // matching Effect.modifier, which looks the same id up in SpellModifiers.
                case EFFECT -> value.equals(Effect.NONE.id)
                        ? Component.translatable("trnightmare.vanity.component.effect.none")
                        : Component.translatable("trnightmare.spellcraft.modifier." + value);
                // The tier is parsed and clamped the same way as powerValue: "9" shows level 5,
                // and "abc" or "0" shows level 1.
                case POWER -> Component.translatable("trnightmare.spellcraft.level."
                        + Math.max(1, Math.min(5, parseInt(value, 1))));
                // Unlike the other branches, cost shows the raw value without resolving it, so an
                // unknown id produces an untranslated key.
                case COST -> Component.translatable("trnightmare.vanity.component.cost." + value);
            };
        }

        /**
         * Unlike the component lookups, this returns null for an unknown id, so callers must check
         * the result.
         */
        public static Category byId(String id)
        {
            for (Category c : values()) if (c.id.equals(id)) return c;
            return null;
        }
    }

    // ── the catalog ───────────────────────────────────────────────────────

    /**
     * Forms: the base spell shapes plus technique forms. Each maps to a
     * SpellForm chassis, an anchor and an optional technique that is stamped
     * on the built design.
     */
    public enum Form
    {
        /**
         * Plain forms use the three-argument constructor and carry no technique. Several forms
         * share a chassis and differ only by anchor; for example, AURA and STRIKE are both BURST,
         * with SELF and SEEK anchors.
         */
        PROJECTILE("projectile", SpellForm.PROJECTILE, SpellAnchor.NATURAL),
        BEAM("beam", SpellForm.BEAM, SpellAnchor.NATURAL),
        BURST("burst", SpellForm.BURST, SpellAnchor.AIMED),
        FIELD("field", SpellForm.FIELD, SpellAnchor.AIMED),
        AURA("aura", SpellForm.BURST, SpellAnchor.SELF),
        STRIKE("strike", SpellForm.BURST, SpellAnchor.SEEK),
        MINE("mine", SpellForm.SIGIL, SpellAnchor.AIMED),
        // ── technique forms ──
        DASH("dash", SpellForm.BEAM, SpellAnchor.NATURAL, SpellTechnique.DASH),
        RAIN("rain", SpellForm.BURST, SpellAnchor.AIMED, SpellTechnique.RAIN),
        CONE("cone", SpellForm.BEAM, SpellAnchor.NATURAL, SpellTechnique.CONE),
        ERUPTION("eruption", SpellForm.BURST, SpellAnchor.AIMED, SpellTechnique.ERUPTION),
        DOMAIN("domain", SpellForm.FIELD, SpellAnchor.SELF, SpellTechnique.DOMAIN),
        IMBUE("imbue", SpellForm.BURST, SpellAnchor.SELF, SpellTechnique.IMBUE),
        VORTEX("vortex", SpellForm.FIELD, SpellAnchor.AIMED, SpellTechnique.VORTEX),
        GATE_BARRAGE("gate_barrage", SpellForm.PROJECTILE, SpellAnchor.NATURAL, SpellTechnique.GATE_BARRAGE),
        ORBIT("orbit", SpellForm.PROJECTILE, SpellAnchor.NATURAL, SpellTechnique.ORBIT),
        WALL("wall", SpellForm.FIELD, SpellAnchor.AIMED, SpellTechnique.WALL),
        COUNTER("counter", SpellForm.BURST, SpellAnchor.SELF, SpellTechnique.COUNTER),
        DECOY("decoy", SpellForm.BURST, SpellAnchor.AIMED, SpellTechnique.DECOY),
        BLITZ("blitz", SpellForm.BURST, SpellAnchor.SEEK, SpellTechnique.BLITZ),
        /** The signature form — plays SpellForm.PROJECTILE and is never
         *  offered in the picker list. */
        SIGNATURE("signature", SpellForm.PROJECTILE, SpellAnchor.NATURAL, SpellTechnique.SIGNATURE);

        /**
         * The id is what Set5 stores and what byId matches against.
         */
        public final String id;
        public final SpellForm form;
        public final SpellAnchor anchor;
        /** Technique stamped on the design, or null for a plain form. */
        @Nullable
        public final SpellTechnique technique;

        Form(String id, SpellForm form, SpellAnchor anchor)
        {
            this(id, form, anchor, null);
        }

        Form(String id, SpellForm form, SpellAnchor anchor, @Nullable SpellTechnique technique)
        {
            this.id = id;
            this.form = form;
            this.anchor = anchor;
            this.technique = technique;
        }

        public boolean light()
        {
            // forms that count as light for the heavy-cost instability check
            return this == PROJECTILE || this == STRIKE || this == DASH
                    || this == IMBUE || this == BLITZ;
        }

        public boolean area()
        {
            // forms that count as area for the light-cost instability check
            return this == BURST || this == FIELD || this == AURA
                    || this == MINE || this == RAIN || this == ERUPTION
                    || this == DOMAIN || this == VORTEX || this == WALL
                    || this == DECOY;
        }

        /** Vainglory-exclusive form. */
        public boolean vaingloryOnly()
        {
            // Only BLITZ is Vainglory-only at the enum level. Signature forms are judged by the
            // static vaingloryOnly(String), which consults the signature adapter.
            return this == BLITZ;
        }

        /** True when the form's technique is a held one. */
        public boolean held()
        {
            // A plain form has a null technique and is therefore never held.
            return technique != null && technique.held();
        }

        public static Form byId(String id)
        {
            // signature form ids resolve to SIGNATURE; unknown ids fall back to STRIKE
            if (VanitySignatures.isForm(id)) return SIGNATURE;
            // SIGNATURE is part of values(), so the literal id "signature" also resolves to it
            // through this loop.
            for (Form f : values()) if (f.id.equals(id)) return f;
            return STRIKE;
        }
    }

    /**
     * True when the form is Vainglory-only: BLITZ, signatures flagged as
     * ultimate, and signatures that can't be resolved.
     */
    public static boolean vaingloryOnly(String form)
    {
        Form f = Form.byId(form);
        // A non-signature id, including an unknown one that resolves to STRIKE, is answered by the
        // enum flag alone.
        if (f != Form.SIGNATURE) return f.vaingloryOnly();
        // The raw string is looked up because byId collapses every signature id into SIGNATURE. A
        // null adapter counts as Vainglory-only.
        VanitySignatures.Adapter s = VanitySignatures.byForm(form);
        return s == null || s.ultimate();
    }

    /**
     * Effects: each has an optional affinity element and the spell type it
     * imposes on the design.
     */
    public enum Effect
    {
        /**
         * NONE has no affinity, so the affinity rule in instabilityParts skips it. Its type is
         * still OFFENSIVE, which design stamps on the spell.
         */
        NONE("none", null, SpellType.OFFENSIVE),
        IGNITE("ignite", SpellElement.FLAME, SpellType.OFFENSIVE),
        FROSTBIND("frostbind", SpellElement.ICE, SpellType.OFFENSIVE),
        BLINDING("blinding", SpellElement.LIGHT, SpellType.OFFENSIVE),
        PARALYZE("paralyze", SpellElement.LIGHTNING, SpellType.OFFENSIVE),
        SIPHON("siphon", SpellElement.DARKNESS, SpellType.OFFENSIVE),
        SPATIAL_BLOCKADE("spatial_blockade", SpellElement.SPACE, SpellType.OFFENSIVE),
        HEX("hex", SpellElement.CURSE, SpellType.OFFENSIVE),
        LEVITATE("levitate", SpellElement.GRAVITY, SpellType.OFFENSIVE),
        REGENERATION("regeneration", SpellElement.HOLY, SpellType.SUPPORTIVE),
        CLEANSE("cleanse", SpellElement.HOLY, SpellType.SUPPORTIVE),
        HASTE("haste", SpellElement.WIND, SpellType.SUPPORTIVE),
        BARRIER("barrier", SpellElement.EARTH, SpellType.DEFENSIVE),
        PULL("pull", SpellElement.GRAVITY, SpellType.UTILITY),
        FEAR("fear", SpellElement.DARKNESS, SpellType.OFFENSIVE),
        INSANITY("insanity", SpellElement.CURSE, SpellType.OFFENSIVE),
        SLEEP("sleep", SpellElement.DARKNESS, SpellType.OFFENSIVE),
        POISON("poison", SpellElement.POISON, SpellType.OFFENSIVE),
        CORRODE("corrode", SpellElement.CORROSION, SpellType.OFFENSIVE),
        BURDEN("burden", SpellElement.GRAVITY, SpellType.OFFENSIVE),
        FRAGILITY("fragility", SpellElement.EARTH, SpellType.OFFENSIVE),
        SILENCE("silence", SpellElement.SOUND, SpellType.OFFENSIVE);

        public final String id;
        /** Element the effect is attuned to, or null for none. */
        @Nullable
        public final SpellElement affinity;
        public final SpellType type;

        Effect(String id, @Nullable SpellElement affinity, SpellType type)
        {
            this.id = id;
            this.affinity = affinity;
            this.type = type;
        }

        @Nullable
        public SpellModifier modifier()
        {
            // NONE returns null without a lookup. Any other effect can still yield null if
            // SpellModifiers has no entry for its id, and design checks for that.
            return this == NONE ? null : SpellModifiers.get(id);
        }

        public boolean support()
        {
            // Whether an effect counts as support is decided entirely by its SpellType. This flag
            // drives the support_* instability rules.
            return type.helpsAllies();
        }

        public static Effect byId(String id)
        {
            for (Effect e : values()) if (e.id.equals(id)) return e;
            // An unknown id resolves to NONE, the same as Category.EFFECT.fallback.
            return NONE;
        }
    }

    /** Cost components reuse existing SpellModifiers ids. */
    public enum Cost
    {
        /**
         * The second argument is a SpellModifiers id. design adds it only when SpellModifiers.get
         * finds it and the design does not already hold it.
         */
        LIGHT("light", "efficient"),
        STANDARD("standard", null),
        HEAVY("heavy", "empower"),
        SWIFT("swift", "quicken"),
        AURA("aura", null),
        BLOOD("blood", null);

        public final String id;
        /** SpellModifiers id this component imposes, or null. */
        @Nullable
        public final String modifier;

        Cost(String id, @Nullable String modifier)
        {
            this.id = id;
            this.modifier = modifier;
        }

        /** False for the aura and blood costs. */
        public boolean magicules()
        {
            // The instability rules never read this flag; they test for AURA and BLOOD directly.
            return this != AURA && this != BLOOD;
        }

        public static Cost byId(String id)
        {
            for (Cost c : values()) if (c.id.equals(id)) return c;
            // An unknown id resolves to STANDARD, which carries no modifier.
            return STANDARD;
        }
    }

    // ── the set ───────────────────────────────────────────────────────────

    /** The five component ids. */
    public record Set5(String form, String element, String effect, String power, String cost)
    {
        /**
         * This is strike / space / none / 1 / standard, built from the category fallbacks.
         */
        public static Set5 defaults()
        {
            return new Set5(Category.FORM.fallback(), Category.ELEMENT.fallback(),
                    Category.EFFECT.fallback(), Category.POWER.fallback(), Category.COST.fallback());
        }

        public String get(Category category)
        {
            return switch (category)
            {
                case FORM -> form;
                case ELEMENT -> element;
                case EFFECT -> effect;
                case POWER -> power;
                case COST -> cost;
            };
        }

        /**
         * Records are immutable, so this returns a copy with one component replaced and leaves the
         * receiver unchanged.
         */
        public Set5 with(Category category, String value)
        {
            return switch (category)
            {
                case FORM -> new Set5(value, element, effect, power, cost);
                case ELEMENT -> new Set5(form, value, effect, power, cost);
                case EFFECT -> new Set5(form, element, value, power, cost);
                case POWER -> new Set5(form, element, effect, value, cost);
                case COST -> new Set5(form, element, effect, power, value);
            };
        }

        /**
         * The stored strings are never validated. These resolvers are where unknown ids fall back,
         * so downstream code should use them instead of the raw fields.
         */
        public Form formValue()
        {
            return Form.byId(form);
        }

        public SpellElement elementValue()
        {
            return SpellElement.byId(element, SpellElement.SPACE);
        }

        public Effect effectValue()
        {
            return Effect.byId(effect);
        }

        public int powerValue()
        {
            // For example, " 3 " gives 3 because parseInt trims, "7" clamps to 5, and "x" falls
            // back to 1.
            return Math.max(1, Math.min(5, parseInt(power, 1)));
        }

        public Cost costValue()
        {
            return Cost.byId(cost);
        }

        public CompoundTag save()
        {
            CompoundTag tag = new CompoundTag();
            // Every category is written under its id, so a saved tag always holds all five keys.
            for (Category c : Category.values()) tag.putString(c.id(), get(c));
            return tag;
        }

        public static Set5 load(CompoundTag tag)
        {
            // Starting from defaults means a missing key keeps its fallback. Present values are
            // copied raw, and an unknown id survives the round trip until a resolver maps it.
            Set5 out = defaults();
            for (Category c : Category.values())
                if (tag.contains(c.id())) out = out.with(c, tag.getString(c.id()));
            return out;
        }

        /** Five names at a glance: "form / element / effect / T&lt;power&gt; / cost". */
        public String summary()
        {
            // The raw ids are used, not display names; the default set gives "strike / space /
            // none / T1 / standard".
            return String.join(" / ", form, element, effect, "T" + power, cost);
        }
    }

    // ── instability ───────────────────────────────────────────────────────

    /**
     * Instability score clamped to 0..100, with the named reasons and
     * amounts that built it.
     */
    public record Instability(int score, List<String> reasons, List<Integer> amounts)
    {
        /** The amount recorded for the first occurrence of a reason, or 0. */
        public int amount(String reason)
        {
            // indexOf finds only the first match, so when a reason was added twice, only its first
            // amount is reported. The size check guards a record built directly with lists of
            // unequal length.
            int i = reasons.indexOf(reason);
            return i >= 0 && i < amounts.size() ? amounts.get(i) : 0;
        }

        /** Bonus multiplier, quadratic in the score. */
        public double multiplier(double maxBonus)
        {
            // The bonus grows with the square of the share. With maxBonus 0.6, score 50 gives 1 +
            // 0.25 × 0.6 = 1.15, score 100 gives 1.6, and score 0 gives exactly 1.0.
            double share = score / 100.0;
            return 1.0 + share * share * maxBonus;
        }

        /** Misfire chance, linear in the score. */
        public double misfire(double max, double scale)
        {
            // For example, score 40 with max 0.3 and scale 1 gives 0.4 × 0.3 = 0.12.
            return (score / 100.0) * max * scale;
        }

        /** Backfire amount, linear in the score. */
        public double backfire(double max, double scale)
        {
            // This uses the same linear formula as misfire: score 100 returns max × scale.
            return (score / 100.0) * max * scale;
        }
    }

    public static final class InstabilityBuilder
    {
        /**
         * This holds the raw running sum; negative contributions can push it below zero before
         * build.
         */
        private int score;
        private final List<String> reasons = new ArrayList<>();
        private final List<Integer> amounts = new ArrayList<>();

        public void add(String reason, int amount)
        {
            // Reasons and amounts are appended in step, so index i in one list always pairs with
            // index i in the other.
            score += amount;
            reasons.add(reason);
            amounts.add(amount);
        }

        public Instability build()
        {
            // The clamp happens only here, so the order of add calls has no effect on the result;
            // a raw sum of -5 becomes 0 and 120 becomes 100. List.copyOf snapshots the lists, so
            // adding after build leaves the returned record unchanged.
            return new Instability(Math.max(0, Math.min(100, score)), List.copyOf(reasons), List.copyOf(amounts));
        }
    }

    // ── opposition ────────────────────────────────────────────────────────

    // Radiant and umbral elements oppose each other.
    private static final Set<SpellElement> RADIANT = EnumSet.of(
            SpellElement.HOLY, SpellElement.LIGHT, SpellElement.STAR,
            SpellElement.DISINTEGRATION, SpellElement.HOLY_FLAME);
    /**
     * BLACK_FLAME belongs to both UMBRAL and FIRE, and HOLY_FLAME to both RADIANT and FIRE. A pair
     * such as HOLY_FLAME and BLACK_FLAME is therefore opposed through the radiant–umbral sets.
     */
    private static final Set<SpellElement> UMBRAL = EnumSet.of(
            SpellElement.DARKNESS, SpellElement.CURSE, SpellElement.VOID,
            SpellElement.BLACK_FLAME, SpellElement.BLACK_LIGHTNING, SpellElement.BLOOD);

    // Fire and cold elements oppose each other.
    private static final Set<SpellElement> FIRE = EnumSet.of(
            SpellElement.FLAME, SpellElement.BLACK_FLAME,
            SpellElement.NUCLEAR, SpellElement.HEAT, SpellElement.HOLY_FLAME);
    /**
     * FIRE against COLD makes FLAME with ICE, or HEAT with WATER, an opposed pair.
     */
    private static final Set<SpellElement> COLD = EnumSet.of(
            SpellElement.WATER, SpellElement.ICE);

    /** Are the two distinct elements opposed? Chaos opposes nothing. */
    public static boolean opposed(SpellElement a, SpellElement b)
    {
        // An element never opposes itself, and CHAOS is excluded before any set is checked.
        if (a == b || a == SpellElement.CHAOS || b == SpellElement.CHAOS) return false;
        if ((RADIANT.contains(a) && UMBRAL.contains(b))
                || (UMBRAL.contains(a) && RADIANT.contains(b))) return true;
        if ((FIRE.contains(a) && COLD.contains(b))
                || (COLD.contains(a) && FIRE.contains(b))) return true;
        // When no set pair matches, the element's own opposite() is consulted in both directions,
        // so the result is symmetric even if that mapping is one-sided.
        return a.opposite() == b || b.opposite() == a;
    }

    /** The instability of a set, summed from named contributions and clamped. */
    public static Instability instability(Set5 set)
    {
        return instabilityParts(set).build();
    }

    /**
     * This returns the unbuilt builder so callers can inspect the parts or add their own before
     * calling build.
     */
    public static InstabilityBuilder instabilityParts(Set5 set)
    {
        InstabilityBuilder parts = new InstabilityBuilder();
        // r and parts name the same builder object.
        InstabilityBuilder r = parts;

        // Everything below reads the resolved values, so unknown ids are judged as their
        // fallbacks: STRIKE, SPACE, NONE, power 1 and STANDARD.
        Form form = set.formValue();
        SpellElement element = set.elementValue();
        Effect effect = set.effectValue();
        int power = set.powerValue();
        Cost cost = set.costValue();

        // 1 — element ↔ effect affinity: opposed pairs are unstable, matching ones steadier.
        if (effect.affinity != null)
        {
            // Harmony is tested only when the pair is not opposed. For example, ICE with IGNITE
            // (affinity FLAME) adds 45, while FLAME with IGNITE adds -10. BLOOD with SIPHON also
            // counts as harmony, even though SIPHON's affinity is DARKNESS.
            if (opposed(element, effect.affinity)) r.add("opposed", 45);
            else if (element == effect.affinity
                    || (element == SpellElement.BLOOD && effect == Effect.SIPHON))
                r.add("harmony", -10);
        }

        // 2 — Chaos adds a configured amount.
        if (element == SpellElement.CHAOS)
            r.add("chaos", VanityConfig.get().chaosInstability);

        // 3 — aura cost.
        if (cost == Cost.AURA)
        {
            // An AURA element always earns the -10, whatever the form. Otherwise only the listed
            // forms add 15, and every other form adds nothing.
            if (element == SpellElement.AURA) r.add("aura_attuned", -10);
            else if (form == Form.BEAM || form == Form.MINE || form == Form.FIELD
                    || form == Form.CONE || form == Form.RAIN || form == Form.GATE_BARRAGE
                    || form == Form.VORTEX || form == Form.ORBIT || form == Form.WALL) r.add("aura_projection", 15);
        }

        // 4 — blood cost.
        if (cost == Cost.BLOOD)
        {
            // Every blood-cost set gets exactly one of blood_bond or blood_price, and blood_apex
            // stacks on top at power 4 or 5.
            if (element == SpellElement.BLOOD || effect == Effect.SIPHON)
                r.add("blood_bond", -10);
            else r.add("blood_price", 10);
            if (power >= 4) r.add("blood_apex", 10);
        }
        // Cost rules stack. A LIGHT cost with a BURST form at power 5 adds cheap_power 25,
        // cheap_area 10 and, further down, apex 10, for 45 in total.
        if (cost == Cost.HEAVY && form.light()) r.add("heavy_light", 20);
        if (cost == Cost.LIGHT && power >= 4) r.add("cheap_power", 25);
        if (cost == Cost.LIGHT && form.area()) r.add("cheap_area", 10);
        if (cost == Cost.SWIFT && power >= 4) r.add("swift_power", 15);
        // a support effect on a shot-like form
        if (effect.support() && (form == Form.PROJECTILE || form == Form.BEAM
                || form == Form.STRIKE || form == Form.DASH || form == Form.CONE
                || form == Form.ERUPTION || form == Form.VORTEX
                || form == Form.GATE_BARRAGE || form == Form.ORBIT
                || form == Form.BLITZ)) r.add("support_shot", 10);
        // This can stack with swift_power when power is 4 or higher.
        if ((form == Form.RAIN || form == Form.ERUPTION) && cost == Cost.SWIFT) r.add("swift_omen", 10);
        // technique-specific strain and attunement
        if (form == Form.IMBUE)
        {
            if (cost == Cost.SWIFT) r.add("swift_imbue", 10);
            if (effect.support()) r.add("support_imbue", 10);
        }
        // A FIRE-set element on CONE lowers the total by 5, so a HEAVY FLAME cone nets +5 from
        // these two rules.
        if (form == Form.CONE && cost == Cost.HEAVY) r.add("heavy_breath", 10);
        if (form == Form.CONE && FIRE.contains(element)) r.add("breath_attuned", -5);
        if (form == Form.ERUPTION && element == SpellElement.EARTH) r.add("eruption_attuned", -5);
        if (form == Form.VORTEX && (effect == Effect.PULL
                || element == SpellElement.GRAVITY)) r.add("vortex_attuned", -5);
        if (form == Form.GATE_BARRAGE && element == SpellElement.SPACE) r.add("gate_attuned", -5);
        if (form == Form.ORBIT && cost == Cost.SWIFT) r.add("swift_orbit", 10);
        if (form == Form.ORBIT && (element == SpellElement.SPACE
                || element == SpellElement.WIND)) r.add("orbit_attuned", -5);
        if (form == Form.WALL && (element == SpellElement.EARTH
                || element == SpellElement.ICE)) r.add("wall_attuned", -5);
        if (form == Form.COUNTER)
        {
            if (cost == Cost.SWIFT) r.add("swift_counter", 15);
            if (effect.support()) r.add("support_counter", 10);
        }
        if (form == Form.DECOY)
        {
            if (effect.support()) r.add("support_decoy", 10);
            if (element == SpellElement.DARKNESS || element == SpellElement.LIGHT)
                r.add("decoy_attuned", -5);
        }
        if (form == Form.BLITZ)
        {
            // BLITZ always adds 10, even with no other conflict.
            r.add("blitz_strain", 10);
            if (cost == Cost.SWIFT) r.add("swift_blitz", 10);
        }
        // signatures add a configured, non-negative amount
        if (form == Form.SIGNATURE) r.add("signature", Math.max(0, VanityConfig.get().signatures.instabilityBonus));
        // The configured bonus is floored at 0, so a negative config value cannot make signatures
        // steadier.
        if (form == Form.DOMAIN && power >= 4) r.add("domain_apex", 10);
        if (form == Form.MINE && cost == Cost.SWIFT) r.add("swift_mine", 15);
        if (form == Form.MINE && effect.support()) r.add("support_mine", 10);

        // 5 — control effects at high power.
        if ((effect == Effect.SLEEP || effect == Effect.SILENCE) && power >= 4)
            r.add("control_apex", 10);

        // 6 — the top tier.
        if (power == 5) r.add("apex", 10);

        // The returned builder is not yet clamped; instability builds it into the 0..100 score.
        return r;
    }

    // ── the forge couplings ───────────────────────────────────────────────

    /** Effect → SpellType, for a set without a built design. */
    public static SpellType type(Set5 set)
    {
        // This agrees with the type that design stamps, since both read the resolved effect's
        // type.
        return set.effectValue().type;
    }

    /** Builds the SpellDesign for a five-component set. */
    public static SpellDesign design(Set5 set, String name)
    {
        // Each call builds a new design, so a design is never shared between calls.
        SpellDesign design = new SpellDesign();
        Form form = set.formValue();
        SpellElement element = set.elementValue();
        Effect effect = set.effectValue();

        // The name passes through SpellDesign.clean with a limit of 32.
        design.name = SpellDesign.clean(name, 32);
        // Every Vanity design uses the ASPECTUAL school, whatever the components.
        design.school = SpellSchool.ASPECTUAL;
        design.element = element;
        design.type = effect.type;
        design.form = form.form;
        // fall back to NATURAL when the form's anchor doesn't suit its chassis
        design.anchor = form.anchor.allows(form.form) ? form.anchor : SpellAnchor.NATURAL;
        design.technique = form.technique;
        // This reads the raw form string, because the resolved Form reduces every signature to
        // SIGNATURE.
        design.signature = VanitySignatures.idOf(set.form());
        // The level uses the clamped power, 1 to 5.
        design.level = set.powerValue();

        SpellModifier mod = effect.modifier();
        // An effect whose modifier is unregistered, or not allowed for this type and chassis, is
        // dropped without error, and the design is still built without it.
        if (mod != null && mod.allows(design.type, design.form))
            design.modifiers.add(mod.id());

        // For example, HEAVY adds "empower" after any effect modifier, so the effect modifier
        // always comes first in the list. The contains check keeps the same id from being added
        // twice.
        String costMod = set.costValue().modifier;
        if (costMod != null && SpellModifiers.get(costMod) != null && !design.modifiers.contains(costMod))
            design.modifiers.add(costMod);

        // Visuals follow the resolved element only.
        design.visual = SpellVisual.defaults(element);
        return design;
    }

    /** Default name built from the set's element and form. */
    public static String autoName(Set5 set)
    {
        // Display components are used so that signature forms show their own names. getString
        // flattens the result into a plain String for use as a name.
        return Component.translatable("trnightmare.vanity.autoname",
                Category.ELEMENT.display(set.element()),
                Category.FORM.display(set.form())).getString();
    }

    // ── helpers ───────────────────────────────────────────────────────────

    public static int parseInt(String value, int fallback)
    {
        // Catching Exception covers both a null value, which fails on trim, and text that is not
        // an integer. " 4 " parses to 4, while "4.5" or "" return the fallback.
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (Exception ignored)
        {
            return fallback;
        }
    }

    public static String normalize(String value)
    {
        // Locale.ROOT keeps lower-casing independent of the default locale, so " Fire " always
        // becomes "fire". null becomes the empty string.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
