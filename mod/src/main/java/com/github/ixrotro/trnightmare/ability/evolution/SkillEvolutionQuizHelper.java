/*
 * Turns a four-question multiple-choice quiz into one skill evolution result. Each answer is
 * packed two bits at a time into an int code. profile sums the trait vectors of the chosen
 * options. selectResult scores each eligible result's archetype vector against that profile and
 * keeps the best one, breaking ties in a fixed order. revealText and blotSeed give a flavour line
 * and a per-question seed for the quiz, and the class holds no mutable state.
 */
package com.github.ixrotro.trnightmare.ability.evolution;

import com.github.ixrotro.trnightmare.data.SkillEvolutionRecipe;
import com.github.ixrotro.trnightmare.data.SkillEvolutionRecipe.WeightedResult;

import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class SkillEvolutionQuizHelper {
    public static final int QUESTION_COUNT = 4;
    public static final int OPTION_COUNT = 4;
    private static final int BITS_PER_ANSWER = 2;
    /**
     * The mask must match BITS_PER_ANSWER, and OPTION_COUNT of 4 fills two bits exactly, so
     * changing one of these constants means changing the others.
     */
    private static final int ANSWER_MASK = 3;
    /**
     * Each vector reads (will, empathy, insight, ferocity) in TraitVector's field order; profile
     * indexes choices by the decoded answer, so every question needs exactly OPTION_COUNT choices.
     */
    private static final List<QuizQuestion> QUESTIONS = List.of(new QuizQuestion("The first shape feels closest to...", List.of(new QuizChoice("A throne or commander's crest", new TraitVector(4, 0, 1, 1)), new QuizChoice("A sheltering cloak", new TraitVector(1, 4, 1, 0)), new QuizChoice("A hidden key or cipher", new TraitVector(1, 0, 4, 1)), new QuizChoice("A beast ready to pounce", new TraitVector(1, 0, 1, 4)))), new QuizQuestion("Your instinct is to...", List.of(new QuizChoice("Dominate the pattern", new TraitVector(4, 0, 0, 1)), new QuizChoice("Understand what it protects", new TraitVector(0, 3, 3, 0)), new QuizChoice("Dissect how it changes", new TraitVector(0, 0, 4, 1)), new QuizChoice("Test it in combat", new TraitVector(1, 0, 1, 4)))), new QuizQuestion("The presence behind it feels...", List.of(new QuizChoice("Resolute and immovable", new TraitVector(3, 1, 1, 2)), new QuizChoice("Patient and compassionate", new TraitVector(0, 4, 2, 0)), new QuizChoice("Cold and analytical", new TraitVector(1, 0, 4, 1)), new QuizChoice("Hungry and relentless", new TraitVector(2, 0, 0, 4)))), new QuizQuestion("If the image spoke, it would ask for...", List.of(new QuizChoice("Authority", new TraitVector(4, 0, 1, 1)), new QuizChoice("Harmony", new TraitVector(0, 4, 1, 0)), new QuizChoice("Insight", new TraitVector(1, 0, 4, 0)), new QuizChoice("Conflict", new TraitVector(1, 0, 0, 4)))));

    private SkillEvolutionQuizHelper() {
    }

    /**
     * The List.of here is unmodifiable, so callers cannot alter the quiz.
     */
    public static List<QuizQuestion> questions() {
        return QUESTIONS;
    }

    // Each answer takes two bits of the code, question 0 in the lowest.
    public static int answerForQuestion(int answerCode, int questionIndex) {
        // Shift binds looser than the multiply and tighter than the mask, so code 156 (binary
        // 10011100) decodes to question 0 → 0, 1 → 3, 2 → 1, 3 → 2; bits above the fourth answer
        // are ignored and a bad index gives -1.
        if (questionIndex >= 0 && questionIndex < QUESTION_COUNT) {
            return answerCode >> questionIndex * BITS_PER_ANSWER & ANSWER_MASK;
        } else {
            return -1;
        }
    }

    public static int packAnswers(int[] answers) {
        int packed = 0;
        if (answers == null) {
            return packed;
        } else {
            // At most QUESTION_COUNT entries are read; a short or null array leaves the missing
            // answers at 0, which cannot be told apart from choosing option 0.
            for (int i = 0; i < Math.min(QUESTION_COUNT, answers.length); ++i) {
                // Clamping keeps each answer inside its own two bits, so {1, 7, -2} packs as 1 |
                // 3<<2 | 0<<4 = 13 instead of spilling into the next question.
                int answer = Math.max(0, Math.min(3, answers[i]));
                packed |= answer << i * BITS_PER_ANSWER;
            }

            return packed;
        }
    }

    public static int blotSeed(ResourceLocation recipeId, int questionIndex) {
        // A null id falls back to a fixed base; int overflow just wraps, which is harmless for a
        // seed.
        int base = recipeId == null ? 1103515245 : recipeId.toString().hashCode();
        // Each question adds a different multiple of 7919 (7919, 15838, ...), so the questions of
        // one recipe get different seeds.
        return base * 31 + (questionIndex + 1) * 7919;
    }

    // Highest trait score wins; ties go to the larger weight, then to the smaller skill id.
    public static WeightedResult selectResult(SkillEvolutionRecipe recipe, List<WeightedResult> eligible, int answerCode) {
        // A null or empty list yields null, and a single entry is returned without any scoring.
        if (eligible != null && !eligible.isEmpty()) {
            if (eligible.size() == 1) {
                return eligible.get(0);
            } else {
                TraitVector profile = profile(answerCode);
                WeightedResult best = null;
                int bestScore = Integer.MIN_VALUE;

                for (WeightedResult result : eligible) {
                    // The score is the dot product of profile and archetype; answering option 0
                    // everywhere gives profile (15,1,3,5), so commander (4,1,2,1) scores 72 and
                    // oppressor (4,0,0,4) scores 80, and oppressor wins.
                    int score = profile.score(archetype(result.skill()));
                    // The first entry is always taken, since best starts null, and later entries
                    // replace it only on a strictly higher score.
                    if (best == null || score > bestScore) {
                        best = result;
                        bestScore = score;
                    } else if (score == bestScore) {
                        int weightCompare = Integer.compare(result.weight(), best.weight());
                        if (weightCompare > 0) {
                            best = result;
                        } else if (weightCompare == 0 && compareSkillIds(result.skill(), best.skill()) < 0) {
                            best = result;
                        }
                    }
                }

                if (best != null) {
                    return best;
                } else {
                    return eligible.stream().max(Comparator.comparingInt(WeightedResult::weight).thenComparing((result) -> result.skill().toString(), Comparator.reverseOrder())).orElse(eligible.get(0));
                }
            }
        } else {
            return null;
        }
    }

    public static String revealText(ResourceLocation skillId) {
        if (skillId == null) {
            return "The pattern refuses to settle.";
        } else {
            String text;
            // Only the path is matched, so ids from different namespaces with the same path get
            // the same text, and any unlisted path gets the generic line.
            switch (skillId.getPath()) {
                case "guardian":
                    text = "The ink gathers into a warding silhouette.";
                    break;
                case "commander":
                    text = "The blot sharpens into a disciplined command.";
                    break;
                case "oppressor":
                    text = "The shape hardens into a crushing presence.";
                    break;
                case "spearhead":
                    text = "The image resolves into an advance without hesitation.";
                    break;
                case "suppressor":
                    text = "The blot closes around anything that would resist it.";
                    break;
                case "dominator":
                    text = "The pattern bends toward domination and pressure.";
                    break;
                case "lust":
                    text = "The silhouette answers with allure and attachment.";
                    break;
                case "greed":
                    text = "The ink clings to accumulation and desire.";
                    break;
                case "unyielding":
                    text = "The blot refuses to give ground.";
                    break;
                case "analyst":
                case "processor":
                case "great_sage":
                    text = "The pattern stabilizes into a calculating intellect.";
                    break;
                case "seeker":
                case "infinity":
                    text = "The ink pulls toward the horizon of possibility.";
                    break;
                case "deadly_poison":
                case "murderer":
                case "shadow_striker":
                    text = "The blot narrows into a lethal, silent edge.";
                    break;
                case "berserk":
                case "berserker":
                case "wrath":
                    text = "The image erupts into raw aggression.";
                    break;
                case "martial_master":
                case "fighter":
                    text = "The pattern settles into practiced combat form.";
                    break;
                default:
                    text = "The inkblot crystallizes into a new path.";
            }

            return text;
        }
    }

    /**
     * Compares full "namespace:path" strings lexicographically, so the namespace decides before
     * the path.
     */
    private static int compareSkillIds(ResourceLocation left, ResourceLocation right) {
        return left.toString().compareTo(right.toString());
    }

    private static TraitVector profile(int answerCode) {
        TraitVector out = SkillEvolutionQuizHelper.TraitVector.ZERO;

        for (int i = 0; i < QUESTION_COUNT; ++i) {
            int answer = answerForQuestion(answerCode, i);
            // answerForQuestion already masks to 0..3 within range; this check also drops the -1
            // it returns for a bad index.
            if (answer >= 0 && answer < OPTION_COUNT) {
                out = out.add(QUESTIONS.get(i).choices().get(answer).traits());
            }
        }

        return out;
    }

    private static TraitVector archetype(ResourceLocation skillId) {
        if (skillId == null) {
            // A null id scores 0 against every profile.
            return TraitVector.ZERO;
        } else {
            TraitVector vector;
            // Keyed by path only, like revealText; some paths here, such as endorse and stasis,
            // have a vector but fall to the generic reveal text.
            switch (skillId.getPath()) {
                case "guardian":
                    vector = new TraitVector(1, 4, 2, 1);
                    break;
                case "commander":
                    vector = new TraitVector(4, 1, 2, 1);
                    break;
                case "oppressor":
                    vector = new TraitVector(4, 0, 0, 4);
                    break;
                case "wrath":
                    vector = new TraitVector(4, 0, 0, 5);
                    break;
                case "spearhead":
                    vector = new TraitVector(3, 0, 1, 4);
                    break;
                case "dominator":
                    vector = new TraitVector(4, 0, 1, 2);
                    break;
                case "suppressor":
                    vector = new TraitVector(3, 1, 2, 2);
                    break;
                case "endorse":
                    vector = new TraitVector(1, 4, 3, 0);
                    break;
                case "stasis":
                    vector = new TraitVector(2, 1, 4, 0);
                    break;
                case "lust":
                    vector = new TraitVector(1, 4, 1, 1);
                    break;
                case "greed":
                    vector = new TraitVector(4, 0, 2, 1);
                    break;
                case "tempter":
                    vector = new TraitVector(2, 3, 2, 1);
                    break;
                case "unyielding":
                    vector = new TraitVector(3, 1, 1, 3);
                    break;
                case "analyst":
                    vector = new TraitVector(1, 0, 5, 0);
                    break;
                case "great_sage":
                    vector = new TraitVector(2, 1, 5, 0);
                    break;
                case "seeker":
                    vector = new TraitVector(1, 1, 5, 0);
                    break;
                case "infinity":
                    vector = new TraitVector(3, 0, 5, 0);
                    break;
                case "lemegeton":
                    vector = new TraitVector(3, 0, 4, 1);
                    break;
                case "freezing_flame":
                    vector = new TraitVector(2, 0, 3, 3);
                    break;
                case "deadly_poison":
                    vector = new TraitVector(1, 0, 4, 3);
                    break;
                case "robotnic":
                    vector = new TraitVector(3, 0, 4, 1);
                    break;
                case "processor":
                    vector = new TraitVector(2, 0, 5, 1);
                    break;
                case "elementalist":
                    vector = new TraitVector(2, 1, 4, 2);
                    break;
                case "murderer":
                    vector = new TraitVector(2, 0, 2, 5);
                    break;
                case "shadow_striker":
                    vector = new TraitVector(3, 0, 3, 3);
                    break;
                case "berserk":
                    vector = new TraitVector(1, 0, 1, 5);
                    break;
                case "martial_master":
                    vector = new TraitVector(3, 1, 2, 3);
                    break;
                case "berserker":
                    vector = new TraitVector(2, 0, 1, 5);
                    break;
                case "fighter":
                    vector = new TraitVector(2, 1, 2, 4);
                    break;
                default:
                    vector = fallbackArchetype(skillId);
            }

            return vector;
        }
    }

    private static TraitVector fallbackArchetype(ResourceLocation skillId) {
        // The same id string always maps to the same vector. Each field masks two bits and adds 1,
        // so components stay in 1..4 even when Math.abs leaves Integer.MIN_VALUE negative; a hash
        // of 228 gives (1,2,3,4).
        int hash = Math.abs(skillId.toString().hashCode());
        return new TraitVector(1 + (hash & 3), 1 + (hash >> 2 & 3), 1 + (hash >> 4 & 3), 1 + (hash >> 6 & 3));
    }

    public record QuizChoice(String label, TraitVector traits) {
    }

    public record QuizQuestion(String prompt, List<QuizChoice> choices) {
    }

    /**
     * Immutable: add builds a new vector, so ZERO can be shared as the starting sum in profile.
     */
    private record TraitVector(int will, int empathy, int insight, int ferocity) {
        private static final TraitVector ZERO = new TraitVector(0, 0, 0, 0);

        private TraitVector add(TraitVector other) {
            return new TraitVector(this.will + other.will, this.empathy + other.empathy, this.insight + other.insight, this.ferocity + other.ferocity);
        }

        /**
         * Plain dot product; with profile sums of at most four small values, it cannot overflow.
         */
        private int score(TraitVector other) {
            return this.will * other.will + this.empathy * other.empathy + this.insight * other.insight + this.ferocity * other.ferocity;
        }
    }
}
