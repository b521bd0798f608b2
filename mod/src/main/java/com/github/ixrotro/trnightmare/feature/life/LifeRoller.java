package com.github.ixrotro.trnightmare.feature.life;

import com.github.ixrotro.trnightmare.config.mechanic.SubordinateLifeConfig;
import com.github.ixrotro.trnightmare.entity.ogre.AbstractOgreEntity;
import com.github.ixrotro.trnightmare.entity.ogre.OniBloodline;
import com.github.ixrotro.trnightmare.feature.golemancy.AbstractDollEntity;
import com.github.ixrotro.trnightmare.feature.leader.SubordinateRoles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Rolls a holder's personality, traits and starting mood. Weights start from a flat baseline, are biased by the
 * holder's species roles and ogre genes, and pulled toward the personalities and traits of its parents.
 */
final class LifeRoller {

    /** The baseline weight of every personality and trait before bias and inheritance are added. */
    private static final int BASE_WEIGHT = 10;

    private LifeRoller() {}

    /**
     * Parents are read from the holder's level, so unloaded parents add no inheritance pull.
     */
    static void roll(LivingEntity e, LifeData ld, LifeData.Kind kind, RandomSource r) {
        roll(e, ld, kind, r, LifeFamily.parentData(e, ld));
    }

    /**
     * @param parents the parents' life data for the inheritance pull, or empty for a plain roll.
     */
    static void roll(LivingEntity e, LifeData ld, LifeData.Kind kind, RandomSource r, List<LifeData> parents) {
        // Beast -> Full is an upgrade, not a reroll: roll time and mood stay; traits arrive fresh.
        boolean upgrade = ld.rolled() && ld.kind() == LifeData.Kind.BEAST;
        // Set after upgrade is computed, because upgrade depends on the previous kind.
        ld.setKind(kind);
        // RolledAt anchors the adoption window; an upgrade keeps the original mark.
        if (!upgrade) ld.custom().putLong(LifeFamily.ROLLED_AT, e.level().getGameTime());
        if (kind == LifeData.Kind.FULL) {
            SubordinateLifeConfig.Rolling c = SubordinateLifeConfig.get().rolling;
            // Both arrays are indexed by enum ordinal.
            int[] p = new int[Personality.values().length], t = new int[LifeTrait.values().length];
            // Every personality keeps at least BASE_WEIGHT and later additions are never negative,
            // so the personality pick never returns -1.
            Arrays.fill(p, BASE_WEIGHT);
            Arrays.fill(t, BASE_WEIGHT);

            // 1) species roles and body bias
            bias(e, p, t, Math.max(0, c.biasWeight));

            // 2) inheritance: each parent's traits/personality adds weight to rolling the same ones
            inherit(parents, p, t);

            // 3) roll the personality, drop clashing traits, then roll the traits off the adjusted weights.
            Personality align = Personality.values()[pick(p, r)];
            ld.setPersonality(align);
            // Traits that clash with the chosen personality drop to zero weight before any trait
            // is drawn.
            for (LifeTrait lt : LifeTrait.values()) if (lt.clashes(align)) t[lt.ordinal()] = 0;
            int n = traitCount(c, r);
            List<LifeTrait> got = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                // -1 once every remaining weight is zero, and then fewer than n traits are
                // granted.
                int idx = pick(t, r);
                if (idx < 0) break;
                LifeTrait lt = LifeTrait.values()[idx];
                got.add(lt);
                // Zeroing the pick prevents duplicates. Zeroing the traits that clash with it
                // keeps later picks compatible.
                t[idx] = 0;
                for (LifeTrait other : LifeTrait.values()) if (other.clashes(lt)) t[other.ordinal()] = 0;
            }
            ld.setTraits(got);
            // mood starts within 10 of the personality's baseline
            if (!upgrade) ld.setMoodRaw(align.baseline() + r.nextInt(21) - 10);
        } else if (!upgrade) {
            // beasts get no traits; mood starts within 10 of 10
            ld.setTraits(List.of());
            // A beast's mood starts between 0 and 20. A full holder's starts at baseline minus 10
            // up to baseline plus 10.
            ld.setMoodRaw(10 + r.nextInt(21) - 10);
        }
        // A Beast-to-Beast reroll of an already rolled holder changes nothing except the kind.
        ld.setRolled(true);
    }

    /** How many traits to grant, off the configured 1/2/3-trait weights; 1 when all weights are zero. */
    private static int traitCount(SubordinateLifeConfig.Rolling c, RandomSource r) {
        // Negative weights count as zero. All zero gives 1 trait.
        int i = pick(new int[] {
                Math.max(0, c.oneTraitWeight), Math.max(0, c.twoTraitWeight),
                Math.max(0, c.threeTraitWeight) }, r);
        return i < 0 ? 1 : i + 1;
    }

    /** Index picked with probability weight[i]/sum, or -1 if every weight is zero/negative. */
    private static int pick(int[] weights, RandomSource r) {
        int total = 0;
        for (int v : weights) total += Math.max(0, v);
        if (total <= 0) return -1;
        // Example: weights {10, 0, 30} give a total of 40. A roll of 0 to 9 picks 0, and 10 to 39
        // picks 2. A zero weight is never picked.
        int roll = r.nextInt(total);
        for (int i = 0; i < weights.length; i++) {
            roll -= Math.max(0, weights[i]);
            if (roll < 0) return i;
        }
        // Not reached while roll is below total.
        return weights.length - 1;
    }

    /** Adds weight to personalities and traits typical of the holder's species roles, dolls, and ogre genes. */
    private static void bias(LivingEntity e, int[] p, int[] t, int w) {
        // Each species role adds its weight, so a holder with several roles stacks the biases.
        SubordinateRoles.Role role = SubordinateRoles.of(e);
        for (SubordinateRoles.Trait species : role.traits()) {
            switch (species) {
                case OGRE -> {
                    add(t, w, LifeTrait.BATTLE_HUNGRY, LifeTrait.BRAVE);
                    add(p, w, Personality.HOT_HEADED, Personality.PROUD, Personality.LOYAL);
                }
                case GOBLIN -> {
                    add(t, w, LifeTrait.SOCIAL, LifeTrait.GLUTTONOUS);
                    add(p, w, Personality.CHEERFUL, Personality.COWARDLY);
                }
                case ORC -> {
                    add(t, w, LifeTrait.GLUTTONOUS, LifeTrait.HARDWORKING);
                    add(p, w, Personality.LOYAL, Personality.GRUMPY);
                }
                case LIZARDMAN -> {
                    add(t, w, LifeTrait.BRAVE, LifeTrait.DEVOUT);
                    add(p, w, Personality.PROUD, Personality.STOIC);
                }
                case DAEMON -> {
                    add(t, w, LifeTrait.GREEDY, LifeTrait.GENIUS);
                    add(p, w, Personality.SCHEMING, Personality.FLIRTATIOUS);
                }
                case HARPY -> {
                    add(t, w, LifeTrait.SOCIAL, LifeTrait.GREEDY);
                    add(p, w, Personality.CHEERFUL, Personality.PROUD);
                }
                case GIANT -> {
                    add(t, w, LifeTrait.HARDWORKING, LifeTrait.BRAVE, LifeTrait.CLUMSY);
                    add(p, w, Personality.STOIC, Personality.LOYAL);
                }
                case MYSTIC_FOX -> {
                    add(t, w, LifeTrait.GENIUS, LifeTrait.DEVOUT);
                    add(p, w, Personality.SCHEMING, Personality.FLIRTATIOUS, Personality.PROUD);
                }
                default -> { }
            }
        }
        // Dolls get their bias in addition to any species role.
        if (e instanceof AbstractDollEntity) {
            add(t, w, LifeTrait.HARDWORKING, LifeTrait.CLUMSY, LifeTrait.CLINGY);
            add(p, w, Personality.STOIC, Personality.SHY, Personality.LOYAL);
        }
        // ogres additionally lean by their genes
        if (e instanceof AbstractOgreEntity og) {
            CompoundTag g = og.genes();
            String build = OniBloodline.Gene.BUILD.choice(g);
            if ("Brawny".equals(build)) add(t, w, LifeTrait.BATTLE_HUNGRY);
            else if ("Lean".equals(build)) add(t, w, LifeTrait.GENIUS);
            if ("Kumadori".equals(OniBloodline.Gene.MARKINGS.choice(g))) add(p, w, Personality.HOT_HEADED);
            if ("honoured_one".equals(OniBloodline.Gene.HAIR.choice(g))) {
                // This hair gene gives GENIUS double the bias weight.
                add(t, w * 2, LifeTrait.GENIUS);
                add(p, w, Personality.PROUD);
            }
            if ("Long".equals(OniBloodline.Gene.FANGS.choice(g)))
                add(t, w, LifeTrait.GLUTTONOUS);
            if ("Gold".equals(OniBloodline.Gene.HORN_COLOR.choice(g))) add(t, w, LifeTrait.GREEDY);
        }
    }

    /**
     * Add the parents' inherited draw onto the personality/trait weights: one hit per instance (a trait held by
     * two parents pulls twice), weights read from the config. Beast parents are skipped.
     */
    private static void inherit(List<LifeData> parents, int[] p, int[] t) {
        // Weights below zero are clamped to zero. A trait held by both parents is added twice.
        SubordinateLifeConfig.Family f = SubordinateLifeConfig.get().family;
        for (LifeData pd : parents) {
            if (pd.beast()) continue;
            add(p, Math.max(0, f.inheritPersonalityWeight), pd.personality());
            for (LifeTrait lt : pd.traits()) add(t, Math.max(0, f.inheritTraitWeight), lt);
        }
    }

    /**
     * The array must be sized to Personality.values().length.
     */
    private static void add(int[] a, int w, Personality... ps) { for (Personality p : ps) a[p.ordinal()] += w; }

    /**
     * The array must be sized to LifeTrait.values().length.
     */
    private static void add(int[] a, int w, LifeTrait... ts) { for (LifeTrait x : ts) a[x.ordinal()] += w; }
}
