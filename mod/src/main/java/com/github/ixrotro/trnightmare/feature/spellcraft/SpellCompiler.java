package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Pure translation of a {@link SpellDesign} into concrete runtime numbers — no casting happens
 * here, so the preview in the UI and the cast itself read the same numbers.
 *
 * <p><b>Tier model.</b> {@link SpellProgression.Tier} changes the numbers as follows:
 * <ul>
 *   <li><b>Novice</b> — the design's base numbers.</li>
 *   <li><b>Mastered</b> — chant −20% and the modifiers' mastered stats.</li>
 *   <li><b>Adept</b> and later tiers — cost ×0.95.</li>
 *   <li><b>Expert</b> — chant ×0.9.</li>
 * </ul>
 * Awakened designs additionally chant ×0.85 and hit ×1.1.
 */
public final class SpellCompiler {

    /** Tier and awakening multipliers. */
    public static final float MASTERY_CHANT = 0.8F;
    public static final float EXPERT_CHANT = 0.9F;
    public static final double ADEPT_COST = 0.95;
    public static final float AWAKENED_CHANT = 0.85F;
    public static final float AWAKENED_POWER = 1.1F;

    /**
     * Indexed by level - 1 after clamping to 0..4, so levels below 1 use the first entry and
     * levels above 5 use the last. For example, level 7 costs from 1,200,000.
     */
    private static final double[] BASE_COST = {500, 5_000, 40_000, 250_000, 1_200_000};
    private static final float[] BASE_CHANT = {0.5F, 1.0F, 2.0F, 3.5F, 5.0F};
    private static final float[] BASE_COOLDOWN = {2, 4, 8, 15, 25};

    private SpellCompiler() {
    }

    /**
     * Picks the tier from the design's own mastery progress and mastered flag.
     */
    public static CompiledSpell compile(SpellDesign d) {
        return compile(d, SpellProgression.tier(d.mastery, d.mastered));
    }

    /**
     * Two-tier entry for callers that only know the Novice/Mastered split: {@code mastered=true}
     * compiles at the Mastered tier, otherwise at Novice.
     */
    public static CompiledSpell compile(SpellDesign d, boolean mastered) {
        // This entry can only yield NOVICE or MASTERED, so the Adept cost cut and Expert chant cut
        // never apply here.
        return compile(d, mastered ? SpellProgression.Tier.MASTERED : SpellProgression.Tier.NOVICE);
    }

    public static CompiledSpell compile(SpellDesign d, SpellProgression.Tier tier) {
        // Only the exact MASTERED tier gets the mastery chant cut and the modifiers' mastered
        // stats. The Adept and Expert checks below are separate.
        boolean mastered = tier == SpellProgression.Tier.MASTERED;
        int li = Math.max(0, Math.min(4, d.level - 1));
        CompiledSpell c = new CompiledSpell();
        // Power uses the unclamped level, unlike cost, chant and cooldown, which use the clamped
        // table index.
        c.power = d.type.basePower(d.level) * d.school.power() * d.form.power();
        c.cost = BASE_COST[li] * d.school.cost() * d.form.cost() * d.type.cost() * d.anchor.cost();
        c.chantSeconds = BASE_CHANT[li] * d.school.chant() * d.form.chant();
        c.cooldown = BASE_COOLDOWN[li] * d.form.cooldown();
        // The shape overlay rescales ranges against these bases: cone against 24, blitz against
        // 32.
        c.range = d.form == SpellForm.BEAM ? 24 : 32;
        c.radius = switch (d.form) {
            // At level 3 this gives BURST 6, FIELD 5 and SIGIL 5.5. Other forms get 0, and the
            // size multiplier below keeps them at 0.
            case BURST -> 3 + d.level;
            case FIELD -> 2 + d.level;
            case SIGIL -> 2.5F + d.level;
            default -> 0;
        };
        c.duration = switch (d.form) {
            case FIELD -> 6;
            case SIGIL -> 30;
            default -> 4;
        };
        // For example, width is 0.75 at level 1 and 1.35 at level 5.
        c.width = 0.6F + 0.15F * d.level;
        c.mastered = mastered;
        c.tier = tier;

        // Cast shapes scale cost, chant and cooldown first; their parameter overlay comes later.
        SpellTechnique shape = d.spellcraftShape ? d.technique : null;
        // The shape scales run before tuning, modifiers and resonances, so those later multipliers
        // compound on the scaled values.
        if (shape != null) {
            c.cost *= shape.costScale();
            c.chantSeconds *= shape.chantScale();
            c.cooldown *= shape.cooldownScale();
        }

        // Tuning axes + modifiers + resonances — declarative parts first.
        for (SpellTuning t : SpellTuning.values()) {
            t.apply(c, d.tuning(t));
        }
        for (SpellModifier m : d.resolvedModifiers()) {
            m.applyStats(c);
            m.applyOptionStats(c, d.option(m.id()));
        }
        for (SpellResonance r : SpellResonance.active(d)) {
            r.apply(c);
        }
        // The overlay runs after modifiers and resonances, so its absolute values, such as orbit
        // or wall radius and charges, replace what they set.
        if (shape != null) {
            applyShape(c, shape);
        }

        // God-Slayer always bypasses at least one resistance level.
        if (d.school == SpellSchool.GOD_SLAYER) {
            // Math.max keeps a higher bypass already granted by modifiers or resonances.
            c.bypass = Math.max(c.bypass, 1);
        }

        // Tier payoffs: Adept and later tiers cost less, Expert chants faster.
        if (tier.ordinal() >= SpellProgression.Tier.ADEPT.ordinal()) {
            // Every multiplier from here on compounds. A 2.0 s chant at Expert becomes 1.8 s, and
            // 1.53 s if the design is also awakened.
            c.cost *= ADEPT_COST;
        }
        if (tier == SpellProgression.Tier.EXPERT) {
            c.chantSeconds *= EXPERT_CHANT;
        }

        if (mastered) {
            c.chantSeconds *= MASTERY_CHANT;
            // Mastered modifier stats are applied after the shape overlay and tier payoffs, so
            // they act on those results.
            for (SpellModifier m : d.resolvedModifiers()) {
                m.applyMastered(c);
                m.applyOptionMastered(c, d.option(m.id()));
            }
        }
        if (d.awakened) {
            c.chantSeconds *= AWAKENED_CHANT;
            // Power gets no ceiling here. SpellDamageCap clamps it at damage time.
            c.power *= AWAKENED_POWER;
        }


        // Size last so every size-scaled stat sees the final geometry multiplier.
        c.radius *= c.size;
        c.width *= c.size;
        c.explode *= c.size;
        // Cost is rounded to a whole number with a minimum of 1, so tiny multipliers can never
        // make a spell free.
        c.cost = Math.max(1, Math.round(c.cost));
        c.chantSeconds = Math.max(0, c.chantSeconds);
        // Cooldown never drops below half a second, and chant never goes negative.
        c.cooldown = Math.max(0.5F, c.cooldown);
        return c;
    }

    /**
     * Overlays a cast shape's parameters onto the compiled spell. Every knob below reads the live
     * {@link VanityConfig} forms block; durations and ranges scale with the base form's values.
     */
    private static void applyShape(CompiledSpell c, SpellTechnique shape) {
        VanityConfig.FormSettings f = VanityConfig.get().forms;
        // A count of 0 or 1 adds nothing, and a count of 3 adds 2 to the base volley.
        int n = Math.max(0, c.count - 1); // extra counts add to each shape's base volley
        switch (shape) {
            // The scale is floored at 0.05, so a zero or negative config cannot collapse the
            // range.
            case DASH -> c.range *= (float) Math.max(0.05, f.dashRangeScale);
            case CONE -> {
                // A range of 24 gives exactly coneRange, and 32 gives 4/3 of it.
                c.range = (float) f.coneRange * (c.range / 24F);
                c.channel = Math.max(2, f.conePulseTicks);
                c.channelPower = (float) f.conePulsePower;
            }
            case RAIN -> c.charges = Math.max(1, f.rainBaseBolts + n);
            case GATE_BARRAGE -> c.charges = Math.max(1, f.gateBasePortals + n);
            case IMBUE -> c.charges = Math.max(1, f.imbueBaseCharges);
            case ORBIT -> {
                c.charges = Math.max(1, f.orbitBaseBlades + n);
                // The duration is scaled against the default 4 s, so a 4 s spell lasts exactly
                // orbitSeconds.
                c.duration = (float) (Math.max(0.5, f.orbitSeconds) * (c.duration / 4F));
                c.radius = (float) Math.max(1, f.orbitRadius);
            }
            case WALL -> {
                // The duration is scaled against FIELD's 6 s default.
                c.duration = (float) (Math.max(0.5, f.wallSeconds) * (c.duration / 6F));
                c.radius = (float) Math.max(1, f.wallHalfWidth);
            }
            // The tick budget scales with duration against 4 s and never drops below 10.
            case COUNTER -> c.charges = Math.max(10, Math.round(f.counterMaxTicks * (c.duration / 4F)));
            case DECOY -> {
                c.duration = (float) (Math.max(0.5, f.decoySeconds) * (c.duration / 4F));
                c.radius = (float) Math.max(1.5, c.radius * f.decoyBurstScale);
            }
            // A 4 s duration becomes 30 s, and tuning that changes the duration scales this
            // proportionally.
            case FAMILIAR -> c.duration = 30F * (c.duration / 4F);
            case AURA -> c.radius *= 0.8F; // tight proximity aura
            case BLITZ -> {
                c.charges = Math.max(1, f.blitzBaseStrikes + n);
                // The radius is scaled against the 32 non-beam range and floored at 2.
                c.range = (float) (Math.max(2, f.blitzRadius) * (c.range / 32F));
            }
            default -> {
            }
        }
    }

    /**
     * The invocation gate: everything the design uses must be unlocked and consistent.
     * Returns null when castable, otherwise the error message.
     */
    @Nullable
    public static Component validate(SpellDesign d, SpellcraftData k, @Nullable LivingEntity caster) {
        // Checks run in a fixed order, and only the first failure is reported.
        if (d.name.isBlank()) {
            return Component.translatable("trnightmare.spellcraft.error.name");
        }
        if (!k.isUnlocked(d.school.node())) {
            return Component.translatable("trnightmare.spellcraft.error.locked", Component.translatable(d.school.key()));
        }
        if (!k.isUnlocked(d.type.node())) {
            return Component.translatable("trnightmare.spellcraft.error.locked", Component.translatable(d.type.key()));
        }
        if (!k.isUnlocked(d.form.node())) {
            return Component.translatable("trnightmare.spellcraft.error.locked", Component.translatable(d.form.key()));
        }
        // Cast shape: must be a spellcraft shape, unlocked or native to the school, on its base form.
        if (d.spellcraftShape && d.technique != null && (!d.technique.spellcraft()
                || (!k.isUnlocked(d.technique.node()) && !SpellSlayers.nativeShape(d.school, d.technique))
                || d.technique.baseForm() != d.form)) {
            return Component.translatable("trnightmare.spellcraft.error.locked", Component.translatable(d.technique.key()));
        }
        // Cast shape gates: level floor and spell type.
        if (d.spellcraftShape && d.technique != null) {
            if (d.level < d.technique.minLevel()) {
                return Component.translatable("trnightmare.spellcraft.error.shape_level",
                        Component.translatable(d.technique.key()), d.technique.minLevel());
            }
            // Utility-requiring shapes need a UTILITY type, and REALM rejects UTILITY. Other
            // shapes are not checked against the type.
            if (!d.technique.requiresUtility() == (d.type == SpellType.UTILITY)
                    && (d.technique.requiresUtility() || d.technique == SpellTechnique.REALM)) {
                return Component.translatable("trnightmare.spellcraft.error.shape_type",
                        Component.translatable(d.technique.key()));
            }
        }
        if (!d.anchor.allows(d.form)) {
            return Component.translatable("trnightmare.spellcraft.error.anchor",
                    Component.translatable(d.anchor.key()), Component.translatable(d.form.key()));
        }
        if (!k.isUnlocked(d.anchor.node())) {
            return Component.translatable("trnightmare.spellcraft.error.locked", Component.translatable(d.anchor.key()));
        }
        if (!d.school.elements().contains(d.element)) {
            return Component.translatable("trnightmare.spellcraft.error.element",
                    Component.translatable(d.element.key()), Component.translatable(d.school.key()));
        }
        if (!d.element.accessible(k, d.school, caster)) {
            return d.element.access() == SpellElement.Access.ATTUNED
                    ? Component.translatable(d.element.attunementKey())
                    : Component.translatable("trnightmare.spellcraft.error.locked", Component.translatable(d.element.key()));
        }
        // The check and the message both use writableLevel.
        if (d.level > k.writableLevel()) {
            return Component.translatable("trnightmare.spellcraft.error.level", k.writableLevel());
        }
        // Worthiness is a hard invocation gate for a present caster.
        if (caster != null && d.level > SpellProgression.worthyLevel(caster)) {
            return Component.translatable("trnightmare.spellcraft.error.worthy." + d.level);
        }
        int slots = SpellProgression.modifierCap(k, d, caster);
        // This counts the raw modifier list, while the loop below walks the resolved list.
        if (d.modifiers.size() > slots) {
            return Component.translatable("trnightmare.spellcraft.error.modifiers", slots);
        }
        // Chosen modifiers must be unique, unlocked, designable, mutually compatible and have a valid option.
        Set<String> seen = new HashSet<>();
        for (SpellModifier m : d.resolvedModifiers()) {
            // A duplicate id fails because Set.add returns false for it.
            if (!seen.add(m.id()) || !k.isUnlocked(m.nodeId()) || !d.allowsModifier(m)) {
                return Component.translatable("trnightmare.spellcraft.error.modifier", Component.translatable(m.key()));
            }
            // Every ordered pair is tested, so a conflict declared by either modifier is found.
            for (SpellModifier other : d.resolvedModifiers()) {
                if (other != m && m.conflictsWith(other)) {
                    return Component.translatable("trnightmare.spellcraft.error.conflict",
                            Component.translatable(m.key()), Component.translatable(other.key()));
                }
            }
            if (m.hasOptions()) {
                String opt = d.option(m.id());
                // A missing option fails just like an option that is not among the current
                // choices.
                if (opt == null || !SpellOptions.choices(m, d, k, caster).contains(opt)) {
                    return Component.translatable("trnightmare.spellcraft.error.option", Component.translatable(m.key()));
                }
            }
        }
        // Tuning axes: known, form-relevant, between the tuning's floor and 3.
        for (Map.Entry<String, Integer> e : d.tuning.entrySet()) {
            SpellTuning t = SpellTuning.byId(e.getKey());
            // An unknown id fails, and so does a value outside the axis's floor..3 range,
            // inclusive.
            if (t == null || !t.appliesTo(d.form) || e.getValue() < t.floor() || e.getValue() > 3) {
                return Component.translatable("trnightmare.spellcraft.error.tuning");
            }
        }
        int budget = SpellProgression.tuningBudget(k, d, caster);
        // The total budget is checked only after every axis has passed its own range check.
        if (SpellTuning.spent(d.tuning) > budget) {
            return Component.translatable("trnightmare.spellcraft.error.tuning_budget", budget);
        }
        // The school's own requirement is checked last, only for a present caster.
        if (caster != null && !d.school.meetsRequirement(caster, d.element)) {
            return Component.translatable(d.school.requirementKey());
        }
        return null;
    }
}
