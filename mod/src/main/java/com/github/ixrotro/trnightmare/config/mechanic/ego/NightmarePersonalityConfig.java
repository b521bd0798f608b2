/*
 * Holds the tunable numbers and switches for nineteen skill personalities, one nested section
 * each, all under a single outer config object. Every section extends the abstract DefaultEgo
 * type, which declares only accessor methods and no fields. Each section therefore declares its
 * own public backing fields with in-code defaults and overrides each accessor to return them. Code
 * that only needs the shared settings can hold any section as a DefaultEgo. Settings that only one
 * personality has are plain extra fields, reachable only through that section's concrete type. No
 * method here validates, clamps or cross-checks any value.
 */
package com.github.ixrotro.trnightmare.config.mechanic.ego;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

/**
 * The outer config holds one public, non-final instance field per personality, each created by its
 * field initializer. Constructing this object therefore yields a full set of defaults with no
 * further setup call. Because the fields are non-final, assigning a new section object replaces
 * that personality's whole block of values at once.
 */
public class NightmarePersonalityConfig extends ManasConfig {

    /**
     * The shared contract for every personality section. It declares no state, so each subclass
     * must add its own fields and implement all twelve accessors. If one is left out, that
     * subclass will not compile. A new shared setting added here must be implemented in all
     * nineteen subclasses below.
     */
    public abstract static class DefaultEgo extends ManasSubConfig{
        public abstract boolean enablePersonality();
        public abstract boolean enablePossession();
        /**
         * Unlike its siblings, this accessor name does not match its backing field: every subclass
         * returns a field called enableIndependence from it. Renaming either side means changing
         * it in each section.
         */
        public abstract boolean Independence();
        /**
         * Across all nineteen sections the four threshold defaults are the same ascending set, 50,
         * 125, 225 and 500. No code here keeps them ordered, so an edited config can put them out
         * of sequence. For example, a total of 130 social points sits above the 50 and 125 values
         * and below 225 with the defaults.
         */
        public abstract int finalThreshold(); // level 3 social threshold
        public abstract int thirdThreshold(); // level 2 social threshold
        public abstract int secondThreshold(); // level 1 social threshold
        public abstract int firstThreshold(); // level 0 social threshold
        /**
         * This is an int cap per personality. Defaults range from 400 (Endearing) through 500 and
         * 600 up to 1000 (Amnesiac and Sadistic).
         */
        public abstract int maxAnimosity(); // maximum animosity you can gain from a personality
        /**
         * The admiration cap ranges from 500 up to 1000 in the defaults. Endearing is the only
         * section whose admiration cap is above its animosity cap, with 1000 against 400.
         */
        public abstract int maxAdmiration(); // maximum admiration you can gain from a personality
        /**
         * Both gain multipliers are ints, so they can express whole-number rates such as 1, 2 or
         * 15 but not a fractional rate like 1.5. Zero and negative values are not rejected here.
         */
        public abstract int admirationGain(); // multiple of admiration gain
        public abstract int animosityGain(); // multiple of animosity gain

        /**
         * This is a float fraction, not a percent: the field texts below pair 0.02f with 2%, 0.06f
         * with 6% and so on. The defaults run from 0f (Neutral) to 0.1f (Default).
         */
        public abstract float egoChance(); // chance this ego appears

    }

    @Override
    public String getFileName() {
        // One relative, slash-separated name with no extension, shared by every personality
        // section this class holds. Changing it moves all nineteen sections together, not one
        // personality.
        return "nightmare/ability/skill/ego/personality_config";
    }

    /**
     * The field has the same simple name as its nested type. Where a simple name could mean
     * either, Java resolves it to the variable first, so an unqualified Default in expression
     * position means this instance and not the class.
     */
    public Default Default = new Default();

    /**
     * This is the baseline personality. It uses the 500 and 500 caps and a gain of 1 on both
     * sides, and it has the highest appearance chance in the file. Possession and independence are
     * both off.
     */
    public static class Default extends DefaultEgo {
        @Comment("Can skills develop the Default Ego")
        public boolean enablePersonality = true;

        @Comment("Can this Ego or Manas possess the user")
        public boolean enablePossession = false;

        @Comment("Can this Ego or Manas act on its own or obtain sentience")
        public boolean enableIndependence = false;

        @Comment("Final Threshold of Social points for this Personality")
        public int finalThreshold = 500; // level 3 social threshold

        @Comment("The Third Threshold of Social points for this Personality")
        public int thirdThreshold = 225; // level 2 social threshold

        @Comment("The Second Threshold of Social points for this Personality")
        public int secondThreshold = 125; // level 1 social threshold

        @Comment("The First Threshold of Social points for this Personality")
        public int firstThreshold = 50; // level 0 social threshold

        @Comment("The Maximum animosity that can be derived from the Personality")
        public int maxAnimosity = 500; // maximum animosity you can gain from a personality

        @Comment("The Maximum admiration that can be derived from the Personality")
        public int maxAdmiration = 500; // maximum admiration you can gain from a personality

        @Comment("The rate animosity is gained compared to normal (Default: 1)")
        public int animosityGain = 1; // multiple of animosity gain

        @Comment("The rate admiration is gained compared to normal (Default: 1)")
        public int admirationGain = 1; // multiple of admiration gain

        @Comment("Chance per skill use or mastery gain of obtaining this ego once its skill passes the mastery requirement")
        public float egoChance = 0.1f;

        /**
         * Each override here is a direct pass-through of the field below it, with no clamping or
         * default substitution. An out-of-range value set in the field reaches callers unchanged.
         */
        @Override
        public float egoChance() {
            return egoChance;
        }
        @Override
        public boolean enablePersonality(){return enablePersonality;}
        @Override
        public boolean enablePossession(){return enablePossession;}
        @Override
        public boolean Independence(){return enableIndependence;}
        @Override
        public int finalThreshold() {
            return finalThreshold;
        }
        @Override
        public int thirdThreshold() {
            return thirdThreshold;
        }
        @Override
        public int secondThreshold() {
            return secondThreshold;
        }
        @Override
        public int firstThreshold() {
            return firstThreshold;
        }
        @Override
        public int maxAnimosity() {
            return maxAnimosity;
        }
        @Override
        public int maxAdmiration() {
            return maxAdmiration;
        }
        @Override
        public int admirationGain() {
            return admirationGain;
        }
        @Override
        public int animosityGain() {
            return animosityGain;
        }
    }

    public Neutral Neutral = new Neutral();

    /**
     * This section has the same thresholds, caps and gains as Default. It differs in having the
     * personality switch off and a zero appearance chance, the only section with both.
     */
    public static class Neutral extends DefaultEgo {
        @Comment("Can skills develop the Neutral Ego")
        public boolean enablePersonality = false;

        @Comment("Can this Ego or Manas possess the user")
        public boolean enablePossession = false;

        @Comment("Can this Ego or Manas act on its own or obtain sentience")
        public boolean enableIndependence = false;

        @Comment("Final Threshold of Social points for this Personality")
        public int finalThreshold = 500; // level 3 social threshold

        @Comment("The Third Threshold of Social points for this Personality")
        public int thirdThreshold = 225; // level 2 social threshold

        @Comment("The Second Threshold of Social points for this Personality")
        public int secondThreshold = 125; // level 1 social threshold

        @Comment("The First Threshold of Social points for this Personality")
        public int firstThreshold = 50; // level 0 social threshold

        @Comment("The Maximum animosity that can be derived from the Personality")
        public int maxAnimosity = 500; // maximum animosity you can gain from a personality

        @Comment("The Maximum admiration that can be derived from the Personality")
        public int maxAdmiration = 500; // maximum admiration you can gain from a personality

        @Comment("The rate animosity is gained compared to normal (Default: 1)")
        public int animosityGain = 1; // multiple of animosity gain

        @Comment("The rate admiration is gained compared to normal (Default: 1)")
        public int admirationGain = 1; // multiple of admiration gain

        @Comment("Chance of obtaining ego after meeting requirements (Default: 0%)")
        public float egoChance = 0f;

        /**
         * These are the same plain pass-throughs as in Default. Editing a Neutral field changes
         * only what Neutral's accessors return, because no section shares fields with another.
         */
        @Override
        public float egoChance() {
            return egoChance;
        }
        @Override
        public boolean enablePersonality(){return enablePersonality;}
        @Override
        public boolean enablePossession(){return enablePossession;}
        @Override
        public boolean Independence(){return enableIndependence;}
        @Override
        public int finalThreshold() {
            return finalThreshold;
        }
        @Override
        public int thirdThreshold() {
            return thirdThreshold;
        }
        @Override
        public int secondThreshold() {
            return secondThreshold;
        }
        @Override
        public int firstThreshold() {
            return firstThreshold;
        }
        @Override
        public int maxAnimosity() {
            return maxAnimosity;
        }
        @Override
        public int maxAdmiration() {
            return maxAdmiration;
        }
        @Override
        public int admirationGain() {
            return admirationGain;
        }
        @Override
        public int animosityGain() {
            return animosityGain;
        }
    }

    public Sloth Sloth = new Sloth();

    /**
     * Sloth matches Default field for field except for its appearance chance, 0.02f rather than
     * 0.1f. It declares no extra settings, so DefaultEgo's accessors cover everything it holds.
     */
    public static class Sloth extends DefaultEgo {
        @Comment("Can this Personality be developed")
        public boolean enablePersonality = true;

        @Comment("Can this Ego or Manas possess the user")
        public boolean enablePossession = false;

        @Comment("Can this Ego or Manas act on its own or obtain sentience")
        public boolean enableIndependence = false;

        @Comment("Final Threshold of Social points for this Personality")
        public int finalThreshold = 500; // level 3 social threshold

        @Comment("The Third Threshold of Social points for this Personality")
        public int thirdThreshold = 225; // level 2 social threshold

        @Comment("The Second Threshold of Social points for this Personality")
        public int secondThreshold = 125; // level 1 social threshold

        @Comment("The First Threshold of Social points for this Personality")
        public int firstThreshold = 50; // level 0 social threshold

        @Comment("The Maximum animosity that can be derived from the Personality")
        public int maxAnimosity = 500; // maximum animosity you can gain from a personality

        @Comment("The Maximum admiration that can be derived from the Personality")
        public int maxAdmiration = 500; // maximum admiration you can gain from a personality

        @Comment("The rate animosity is gained compared to normal (Default: 1)")
        public int animosityGain = 1; // multiple of animosity gain

        @Comment("The rate admiration is gained compared to normal (Default: 1)")
        public int admirationGain = 1; // multiple of admiration gain

        @Comment("Chance of obtaining ego after meeting requirements (Default: 2%)")
        public float egoChance = 0.02f;

        /**
         * These are pass-through accessors. Since Sloth adds no fields of its own, this block
         * exposes its entire state.
         */
        @Override
        public float egoChance() {
            return egoChance;
        }
        @Override
        public boolean enablePersonality(){return enablePersonality;}
        @Override
        public boolean enablePossession(){return enablePossession;}
        @Override
        public boolean Independence(){return enableIndependence;}
        @Override
        public int finalThreshold() {
            return finalThreshold;
        }
        @Override
        public int thirdThreshold() {
            return thirdThreshold;
        }
        @Override
        public int secondThreshold() {
            return secondThreshold;
        }
        @Override
        public int firstThreshold() {
            return firstThreshold;
        }
        @Override
        public int maxAnimosity() {
            return maxAnimosity;
        }
        @Override
        public int maxAdmiration() {
            return maxAdmiration;
        }
        @Override
        public int admirationGain() {
            return admirationGain;
        }
        @Override
        public int animosityGain() {
            return animosityGain;
        }
    }

    public Endearing Endearing = new Endearing();
    /**
     * Endearing is one of three sections with both possession and independence on. It also has the
     * lowest animosity cap in the file (400), the joint-highest admiration cap (1000), and one
     * extra setting, jealousyChance.
     */
    public static class Endearing extends DefaultEgo {
        @Comment("Can this Personality be developed")
        public boolean enablePersonality = true;

        @Comment("Can this Ego or Manas possess the user")
        public boolean enablePossession = true;

        @Comment("Can this Ego or Manas act on its own or obtain sentience")
        public boolean enableIndependence = true;

        @Comment("Final Threshold of Social points for this Personality")
        public int finalThreshold = 500; // level 3 social threshold

        @Comment("The Third Threshold of Social points for this Personality")
        public int thirdThreshold = 225; // level 2 social threshold

        @Comment("The Second Threshold of Social points for this Personality")
        public int secondThreshold = 125; // level 1 social threshold

        @Comment("The First Threshold of Social points for this Personality")
        public int firstThreshold = 50; // level 0 social threshold

        @Comment("The Maximum animosity that can be derived from the Personality")
        public int maxAnimosity = 400; // maximum animosity you can gain from a personality

        @Comment("The Maximum admiration that can be derived from the Personality")
        public int maxAdmiration = 1000; // maximum admiration you can gain from a personality

        @Comment("The chance that this ego will generate animosity when near allies as a percentage.")
        public int jealousyChance = 10;

        @Comment("The rate animosity is gained compared to normal (Default: 1)")
        public int animosityGain = 2; // multiple of animosity gain

        @Comment("The rate admiration is gained compared to normal (Default: 1)")
        public int admirationGain = 3; // multiple of admiration gain

        @Comment("Chance of obtaining ego after meeting requirements (Default: 6%)")
        public float egoChance = 0.06f;

        /**
         * These are pass-throughs again. jealousyChance is deliberately absent from this list
         * because the abstract type declares no method for it.
         */
        @Override
        public float egoChance() {
            return egoChance;
        }
        @Override
        public boolean enablePersonality(){return enablePersonality;}
        @Override
        public boolean enablePossession(){return enablePossession;}
        @Override
        public boolean Independence(){return enableIndependence;}
        @Override
        public int finalThreshold() {
            return finalThreshold;
        }
        @Override
        public int thirdThreshold() {
            return thirdThreshold;
        }
        @Override
        public int secondThreshold() {
            return secondThreshold;
        }
        @Override
        public int firstThreshold() {
            return firstThreshold;
        }
        @Override
        public int maxAnimosity() {
            return maxAnimosity;
        }
        @Override
        public int maxAdmiration() {
            return maxAdmiration;
        }
        @Override
        public int admirationGain() {
            return admirationGain;
        }
        @Override
        public int animosityGain() {
            return animosityGain;
        }
    }

    public Wrath Wrath = new Wrath();
    /**
     * Wrath raises the animosity side: a cap of 600 and a multiplier of 3, with admiration left at
     * 500 and 1. It adds three float settings read from the concrete type.
     */
    public static class Wrath extends DefaultEgo {
        @Comment("Can skills develop the Wrath Ego")
        public boolean enablePersonality = true;

        @Comment("Can this Ego or Manas possess the user")
        public boolean enablePossession = false;

        @Comment("Can this Ego or Manas act on its own or obtain sentience")
        public boolean enableIndependence = false;

        @Comment("Final Threshold of Social points for this Personality")
        public int finalThreshold = 500; // level 3 social threshold

        @Comment("The Third Threshold of Social points for this Personality")
        public int thirdThreshold = 225; // level 2 social threshold

        @Comment("The Second Threshold of Social points for this Personality")
        public int secondThreshold = 125; // level 1 social threshold

        @Comment("The First Threshold of Social points for this Personality")
        public int firstThreshold = 50; // level 0 social threshold

        @Comment("The Maximum animosity that can be derived from the Personality")
        public int maxAnimosity = 600; // maximum animosity you can gain from a personality

        @Comment("The Maximum admiration that can be derived from the Personality")
        public int maxAdmiration = 500; // maximum admiration you can gain from a personality

        @Comment("The rate animosity is gained compared to normal (Default: 1)")
        public int animosityGain = 3; // multiple of animosity gain

        @Comment("The rate admiration is gained compared to normal (Default: 1)")
        public int admirationGain = 1; // multiple of admiration gain

        @Comment("Percentage of HP user must be dealt to avoid animosity (Default: 50%)")
        public float takenPercentage = 0.5f;

        @Comment("Percentage of HP user must deal to a target to avoid animosity (Default: 33%)")
        public float dealtPercentage = 0.33f; // the percentage of health of a target this skill needs to deal to avoid gaining animosity

        @Comment("Damage resistance to Insanity and rampage (Default: 40%)")
        public float rampageResistance = 0.6f; // damage resistance to the rampage mechanics, defaulted at 40%

        @Comment("Chance of obtaining ego after meeting requirements (Default: 2%)")
        public float egoChance = 0.02f;

        /**
         * This is the shared accessor set. takenPercentage, dealtPercentage and rampageResistance
         * have no accessor and are reached only through a Wrath reference.
         */
        @Override
        public float egoChance() {
            return egoChance;
        }
        @Override
        public boolean enablePersonality(){return enablePersonality;}
        @Override
        public boolean enablePossession(){return enablePossession;}
        @Override
        public boolean Independence(){return enableIndependence;}
        @Override
        public int finalThreshold() {
            return finalThreshold;
        }
        @Override
        public int thirdThreshold() {
            return thirdThreshold;
        }
        @Override
        public int secondThreshold() {
            return secondThreshold;
        }
        @Override
        public int firstThreshold() {
            return firstThreshold;
        }
        @Override
        public int maxAnimosity() {
            return maxAnimosity;
        }
        @Override
        public int maxAdmiration() {
            return maxAdmiration;
        }
        @Override
        public int admirationGain() {
            return admirationGain;
        }
        @Override
        public int animosityGain() {
            return animosityGain;
        }
    }

    public Greed Greed = new Greed();

    /**
     * Greed keeps Wrath's 600 cap and animosity multiplier of 3. It adds settings for taming and
     * for timing changes of desire, all stored only on this section.
     */
    public static class Greed extends DefaultEgo {
        @Comment("Can skills develop the Greed Ego")
        public boolean enablePersonality = true;

        @Comment("Can this Ego or Manas possess the user")
        public boolean enablePossession = false;

        @Comment("Can this Ego or Manas act on its own or obtain sentience")
        public boolean enableIndependence = false;

        @Comment("Final Threshold of Social points for this Personality")
        public int finalThreshold = 500; // level 3 social threshold

        @Comment("The Third Threshold of Social points for this Personality")
        public int thirdThreshold = 225; // level 2 social threshold

        @Comment("The Second Threshold of Social points for this Personality")
        public int secondThreshold = 125; // level 1 social threshold

        @Comment("The First Threshold of Social points for this Personality")
        public int firstThreshold = 50; // level 0 social threshold

        @Comment("The Maximum animosity that can be derived from the Personality")
        public int maxAnimosity = 600; // maximum animosity you can gain from a personality

        @Comment("The Maximum admiration that can be derived from the Personality")
        public int maxAdmiration = 500; // maximum admiration you can gain from a personality

        @Comment("The rate animosity is gained compared to normal (Default: 1)")
        public int animosityGain = 3; // multiple of animosity gain

        @Comment("The rate admiration is gained compared to normal (Default: 1)")
        public int admirationGain = 1; // multiple of admiration gain

        @Comment("Percentage of EP the target must have for a temporary tame to be permanent (Default: 5%)")
        public float permPercentage = 0.05f;

        @Comment("Ratio of social points gained from taming a target permanently (Default: EP/2000)")
        public float socialRatio = 2000f;

        @Comment("How many seconds this personality can go without changing Desire (Default: 300)")
        public int waitTime = 60; // how many seconds the personality can go without changing desire

        @Comment("Ratio of wait time to animosity (Default: 2 times base animosity gain per 5 minutes)")
        public int desireLoss = 30;

        @Comment("Chance of obtaining ego after meeting requirements (Default: 2%)")
        public float egoChance = 0.02f;

        /**
         * These are plain accessors. None of Greed's four extra fields is reachable through
         * DefaultEgo.
         */
        @Override
        public float egoChance() {
            return egoChance;
        }
        @Override
        public boolean enablePersonality(){return enablePersonality;}
        @Override
        public boolean enablePossession(){return enablePossession;}
        @Override
        public boolean Independence(){return enableIndependence;}
        @Override
        public int finalThreshold() {
            return finalThreshold;
        }
        @Override
        public int thirdThreshold() {
            return thirdThreshold;
        }
        @Override
        public int secondThreshold() {
            return secondThreshold;
        }
        @Override
        public int firstThreshold() {
            return firstThreshold;
        }
        @Override
        public int maxAnimosity() {
            return maxAnimosity;
        }
        @Override
        public int maxAdmiration() {
            return maxAdmiration;
        }
        @Override
        public int admirationGain() {
            return admirationGain;
        }
        @Override
        public int animosityGain() {
            return animosityGain;
        }
    }

    public Pride Pride = new Pride();

    /**
     * Pride shares the 600 and 500 caps but has an animosity multiplier of 15. That is the largest
     * gain multiplier of any section, five times Wrath's, Greed's or Gluttony's 3. It adds combat
     * and point-gain settings.
     */
    public static class Pride extends DefaultEgo {
        @Comment("Can skills develop the Pride Ego")
        public boolean enablePersonality = true;

        @Comment("Can this Ego or Manas possess the user")
        public boolean enablePossession = false;

        @Comment("Can this Ego or Manas act on its own or obtain sentience")
        public boolean enableIndependence = false;

        @Comment("Final Threshold of Social points for this Personality")
        public int finalThreshold = 500; // level 3 social threshold

        @Comment("The Third Threshold of Social points for this Personality")
        public int thirdThreshold = 225; // level 2 social threshold

        @Comment("The Second Threshold of Social points for this Personality")
        public int secondThreshold = 125; // level 1 social threshold

        @Comment("The First Threshold of Social points for this Personality")
        public int firstThreshold = 50; // level 0 social threshold

        @Comment("The Maximum animosity that can be derived from the Personality")
        public int maxAnimosity = 600; // maximum animosity you can gain from a personality

        @Comment("The Maximum admiration that can be derived from the Personality")
        public int maxAdmiration = 500; // maximum admiration you can gain from a personality

        @Comment("The rate animosity is gained compared to normal (Default: 1)")
        public int animosityGain = 15; // multiple of animosity gain

        @Comment("The rate admiration is gained compared to normal (Default: 1)")
        public int admirationGain = 1; // multiple of admiration gain

        @Comment("Damage multiplier applied through relation (Default: 2)")
        public double damageMultiplier = 2; // the damage multiplier for the pride ego

        @Comment("Chance to apply physical damage multiplier per threshold level (Default: 0.3)")
        public float multiChance = 0.3f; // the chance to get a "critical hit" // not really a crit but an extra multiplier with a chance of occurring

        @Comment("The maximum points gained in one go (Default: 15)")
        public int maxPointGain = 5; // the max points gained per use

        @Comment("Chance of obtaining ego after meeting requirements (Default: 2%)")
        public float egoChance = 0.02f;
        /**
         * These are pass-throughs. Pride's extra fields are read from the concrete section, not
         * through DefaultEgo.
         */
        @Override
        public float egoChance() {
            return egoChance;
        }
        @Override
        public boolean enablePersonality(){return enablePersonality;}
        @Override
        public boolean enablePossession(){return enablePossession;}
        @Override
        public boolean Independence(){return enableIndependence;}
        @Override
        public int finalThreshold() {
            return finalThreshold;
        }
        @Override
        public int thirdThreshold() {
            return thirdThreshold;
        }
        @Override
        public int secondThreshold() {
            return secondThreshold;
        }
        @Override
        public int firstThreshold() {
            return firstThreshold;
        }
        @Override
        public int maxAnimosity() {
            return maxAnimosity;
        }
        @Override
        public int maxAdmiration() {
            return maxAdmiration;
        }
        @Override
        public int admirationGain() {
            return admirationGain;
        }
        @Override
        public int animosityGain() {
            return animosityGain;
        }
    }

    public Gluttony Gluttony = new Gluttony();

    /**
     * Gluttony uses the 600 cap and animosity multiplier of 3, like Wrath. It adds food-based
     * ratios and a hit count, and it has the 0.01f chance shared by Justice, Wise and Amnesiac.
     */
    public static class Gluttony extends DefaultEgo {
        @Comment("Can skills develop the Gluttony Ego")
        public boolean enablePersonality = true;

        @Comment("Can this Ego or Manas possess the user")
        public boolean enablePossession = false;

        @Comment("Can this Ego or Manas act on its own or obtain sentience")
        public boolean enableIndependence = false;

        @Comment("Final Threshold of Social points for this Personality")
        public int finalThreshold = 500; // level 3 social threshold

        @Comment("The Third Threshold of Social points for this Personality")
        public int thirdThreshold = 225; // level 2 social threshold

        @Comment("The Second Threshold of Social points for this Personality")
        public int secondThreshold = 125; // level 1 social threshold

        @Comment("The First Threshold of Social points for this Personality")
        public int firstThreshold = 50; // level 0 social threshold

        @Comment("The Maximum animosity that can be derived from the Personality")
        public int maxAnimosity = 600; // maximum animosity you can gain from a personality

        @Comment("The Maximum admiration that can be derived from the Personality")
        public int maxAdmiration = 500; // maximum admiration you can gain from a personality

        @Comment("The rate animosity is gained compared to normal (Default: 1)")
        public int animosityGain = 3; // multiple of animosity gain

        @Comment("The rate admiration is gained compared to normal (Default: 1)")
        public int admirationGain = 1; // multiple of admiration gain

        @Comment("Ratio of food nutrition to admiration gain (Default: 11%)")
        public float nutritionAdmiration = 0.11f; // normal admiration compared to nutrition

        @Comment("Ratio of food saturation to Social Point Gain (Default: 11%)")
        public float saturationSocial = 0.11f; // normal social compared to saturation

        @Comment("Hits required to apply Soul Consume while target has corrosion effect (Default: 5)")
        public int soulConsume = 5; // the number of hits of targets with a corrosion debuff required to strip a soul

        @Comment("Chance of obtaining ego after meeting requirements (Default: 1%)")
        public float egoChance = 0.01f;

        /**
         * These are the usual pass-throughs, leaving soulConsume and the two ratios to direct
         * field reads.
         */
        @Override
        public float egoChance() {
            return egoChance;
        }
        @Override
        public boolean enablePersonality(){return enablePersonality;}
        @Override
        public boolean enablePossession(){return enablePossession;}
        @Override
        public boolean Independence(){return enableIndependence;}
        @Override
        public int finalThreshold() {
            return finalThreshold;
        }
        @Override
        public int thirdThreshold() {
            return thirdThreshold;
        }
        @Override
        public int secondThreshold() {
            return secondThreshold;
        }
        @Override
        public int firstThreshold() {
            return firstThreshold;
        }
        @Override
        public int maxAnimosity() {
            return maxAnimosity;
        }
        @Override
        public int maxAdmiration() {
            return maxAdmiration;
        }
        @Override
        public int admirationGain() {
            return admirationGain;
        }
        @Override
        public int animosityGain() {
            return animosityGain;
        }
    }

    public Justice Justice = new Justice();

    /**
     * Justice declares its two rebellion settings before the shared ones. It turns both possession
     * and independence on and uses an animosity multiplier of 4. It also adds a health fraction
     * for a guard.
     */
    public static class Justice extends DefaultEgo {

        @Comment("The animosity needed for the Justice Ego to rebel. 0 disables it.")
        public int rebellionAnimosity = 500;

        @Comment("Ticks before an unloaded rebellion boss is re-manifested.")
        public int rebellionRespawnTicks = 6000;

        @Comment("Can this Personality be developed")
        public boolean enablePersonality = true;

        @Comment("Can this Ego or Manas possess the user")
        public boolean enablePossession = true;

        @Comment("Can this Ego or Manas act on its own or obtain sentience")
        public boolean enableIndependence = true;

        @Comment("Final Threshold of Social points for this Personality")
        public int finalThreshold = 500; // level 3 social threshold

        @Comment("The Third Threshold of Social points for this Personality")
        public int thirdThreshold = 225; // level 2 social threshold

        @Comment("The Second Threshold of Social points for this Personality")
        public int secondThreshold = 125; // level 1 social threshold

        @Comment("The First Threshold of Social points for this Personality")
        public int firstThreshold = 50; // level 0 social threshold

        @Comment("The Maximum animosity that can be derived from the Personality")
        public int maxAnimosity = 500; // maximum animosity you can gain from a personality

        @Comment("The Maximum admiration that can be derived from the Personality")
        public int maxAdmiration = 500; // maximum admiration you can gain from a personality

        @Comment("The rate animosity is gained compared to normal (Default: 1)")
        public int animosityGain = 4; // multiple of animosity gain

        @Comment("The rate admiration is gained compared to normal (Default: 1)")
        public int admirationGain = 1; // multiple of admiration gain

        @Comment("Percentage of HP user must be below for absolute guard to kick in automatically (Default: 20%)")
        public float guardPercentage = 0.2f;

        @Comment("Chance of obtaining ego after meeting requirements (Default: 1%)")
        public float egoChance = 0.01f;

        /**
         * This is the standard pass-through block. The rebellion and guard fields have no accessor
         * on DefaultEgo.
         */
        @Override
        public float egoChance() {
            return egoChance;
        }
        @Override
        public boolean enablePersonality(){return enablePersonality;}
        @Override
        public boolean enablePossession(){return enablePossession;}
        @Override
        public boolean Independence(){return enableIndependence;}
        @Override
        public int finalThreshold() {
            return finalThreshold;
        }
        @Override
        public int thirdThreshold() {
            return thirdThreshold;
        }
        @Override
        public int secondThreshold() {
            return secondThreshold;
        }
        @Override
        public int firstThreshold() {
            return firstThreshold;
        }
        @Override
        public int maxAnimosity() {
            return maxAnimosity;
        }
        @Override
        public int maxAdmiration() {
            return maxAdmiration;
        }
        @Override
        public int admirationGain() {
            return admirationGain;
        }
        @Override
        public int animosityGain() {
            return animosityGain;
        }
    }

    public Wise Wise = new Wise();

    /**
     * Wise keeps the 500 and 500 caps but sets the admiration multiplier to 4. That is the highest
     * admiration rate in the file, above Endearing's 3. It has no extra fields.
     */
    public static class Wise extends DefaultEgo {
        @Comment("Can skills develop the Wise Ego")
        public boolean enablePersonality = true;

        @Comment("Can this Ego or Manas possess the user")
        public boolean enablePossession = false;

        @Comment("Can this Ego or Manas act on its own or obtain sentience")
        public boolean enableIndependence = false;

        @Comment("Final Threshold of Social points for this Personality")
        public int finalThreshold = 500; // level 3 social threshold

        @Comment("The Third Threshold of Social points for this Personality")
        public int thirdThreshold = 225; // level 2 social threshold

        @Comment("The Second Threshold of Social points for this Personality")
        public int secondThreshold = 125; // level 1 social threshold

        @Comment("The First Threshold of Social points for this Personality")
        public int firstThreshold = 50; // level 0 social threshold

        @Comment("The Maximum animosity that can be derived from the Personality")
        public int maxAnimosity = 500; // maximum animosity you can gain from a personality

        @Comment("The Maximum admiration that can be derived from the Personality")
        public int maxAdmiration = 500; // maximum admiration you can gain from a personality

        @Comment("The rate animosity is gained compared to normal (Default: 1)")
        public int animosityGain = 1; // multiple of animosity gain

        @Comment("The rate admiration is gained compared to normal (Default: 1)")
        public int admirationGain = 4; // multiple of admiration gain

        @Comment("Chance of obtaining ego after meeting requirements (Default: 1%)")
        public float egoChance = 0.01f;
        /**
         * These are plain pass-throughs. With no extra fields, this block covers all of Wise's
         * state.
         */
        @Override
        public float egoChance() {
            return egoChance;
        }
        @Override
        public boolean enablePersonality(){return enablePersonality;}
        @Override
        public boolean enablePossession(){return enablePossession;}
        @Override
        public boolean Independence(){return enableIndependence;}
        @Override
        public int finalThreshold() {
            return finalThreshold;
        }
        @Override
        public int thirdThreshold() {
            return thirdThreshold;
        }
        @Override
        public int secondThreshold() {
            return secondThreshold;
        }
        @Override
        public int firstThreshold() {
            return firstThreshold;
        }
        @Override
        public int maxAnimosity() {
            return maxAnimosity;
        }
        @Override
        public int maxAdmiration() {
            return maxAdmiration;
        }
        @Override
        public int admirationGain() {
            return admirationGain;
        }
        @Override
        public int animosityGain() {
            return animosityGain;
        }
    }

    public Lust Lust = new Lust();

    /**
     * Lust is the third section with both possession and independence on. It uses an animosity
     * multiplier of 3 and an admiration multiplier of 2, and it adds two revival settings.
     */
    public static class Lust extends DefaultEgo {
        @Comment("Can skills develop the Lust Ego")
        public boolean enablePersonality = true;

        @Comment("Can this Ego or Manas possess the user")
        public boolean enablePossession = true;

        @Comment("Can this Ego or Manas act on its own or obtain sentience")
        public boolean enableIndependence = true;

        @Comment("Final Threshold of Social points for this Personality")
        public int finalThreshold = 500; // level 3 social threshold

        @Comment("The Third Threshold of Social points for this Personality")
        public int thirdThreshold = 225; // level 2 social threshold

        @Comment("The Second Threshold of Social points for this Personality")
        public int secondThreshold = 125; // level 1 social threshold

        @Comment("The First Threshold of Social points for this Personality")
        public int firstThreshold = 50; // level 0 social threshold

        @Comment("The Maximum animosity that can be derived from the Personality")
        public int maxAnimosity = 500; // maximum animosity you can gain from a personality

        @Comment("The Maximum admiration that can be derived from the Personality")
        public int maxAdmiration = 500; // maximum admiration you can gain from a personality

        @Comment("The rate animosity is gained compared to normal (Default: 1)")
        public int animosityGain = 3; // multiple of animosity gain

        @Comment("The rate admiration is gained compared to normal (Default: 1)")
        public int admirationGain = 2; // multiple of admiration gain

        @Comment("Can this Ego or Manas allow revival in a hardcore world")
        public boolean canReviveHardcore = true;

        @Comment("The threshold at which lust is developed enough to save souls for revival (Default: 2)")
        public int revivalThreshold = 2;

        @Comment("Chance of obtaining ego after meeting requirements (Default: 4%)")
        public float egoChance = 0.04f;
        /**
         * These are pass-throughs. canReviveHardcore and revivalThreshold are read from the
         * concrete Lust section.
         */
        @Override
        public float egoChance() {
            return egoChance;
        }
        @Override
        public boolean enablePersonality(){return enablePersonality;}
        @Override
        public boolean enablePossession(){return enablePossession;}
        @Override
        public boolean Independence(){return enableIndependence;}
        @Override
        public int finalThreshold() {
            return finalThreshold;
        }
        @Override
        public int thirdThreshold() {
            return thirdThreshold;
        }
        @Override
        public int secondThreshold() {
            return secondThreshold;
        }
        @Override
        public int firstThreshold() {
            return firstThreshold;
        }
        @Override
        public int maxAnimosity() {
            return maxAnimosity;
        }
        @Override
        public int maxAdmiration() {
            return maxAdmiration;
        }
        @Override
        public int admirationGain() {
            return admirationGain;
        }
        @Override
        public int animosityGain() {
            return animosityGain;
        }
    }

    public Envy Envy = new Envy();

    /**
     * Envy keeps every shared value at the Default baseline except a 0.03f chance. It adds four
     * settings for draining EP on hit and for when it relies on that drain.
     */
    public static class Envy extends DefaultEgo {
        @Comment("Can skills develop the Envy Ego")
        public boolean enablePersonality = true;

        @Comment("Can this Ego or Manas possess the user")
        public boolean enablePossession = false;

        @Comment("Can this Ego or Manas act on its own or obtain sentience")
        public boolean enableIndependence = false;

        @Comment("Final Threshold of Social points for this Personality")
        public int finalThreshold = 500; // level 3 social threshold

        @Comment("The Third Threshold of Social points for this Personality")
        public int thirdThreshold = 225; // level 2 social threshold

        @Comment("The Second Threshold of Social points for this Personality")
        public int secondThreshold = 125; // level 1 social threshold

        @Comment("The First Threshold of Social points for this Personality")
        public int firstThreshold = 50; // level 0 social threshold

        @Comment("The Maximum animosity that can be derived from the Personality")
        public int maxAnimosity = 500; // maximum animosity you can gain from a personality

        @Comment("The Maximum admiration that can be derived from the Personality")
        public int maxAdmiration = 500; // maximum admiration you can gain from a personality

        @Comment("The rate animosity is gained compared to normal (Default: 1)")
        public int animosityGain = 1; // multiple of animosity gain

        @Comment("The rate admiration is gained compared to normal (Default: 1)")
        public int admirationGain = 1; // multiple of admiration gain

        @Comment("The threshold envy's ego must be below to rely on draining to gain social points (Default: 1)")
        public int minorDevelopment = 1; // stage when you rely on envy only for gaining social points

        @Comment("How much of the physical attack bar must be full before applying drain (Default: 100%)")
        public float hitCooldown = 1f; // how much of the player's physical attack bar needs to be full before applying EP drain

        @Comment("The percentage of EP that is drained on hit (Default: 0.1%)")
        public float drainPercentage = 0.1f; // the percentage of curEP that is drained of sources

        @Comment("The interval to apply an extra 0.1% drain (Default: 100,000)")
        public double epDivision = 100000; // the EP interval between extra drain steps

        @Comment("Chance of obtaining ego after meeting requirements (Default: 3%)")
        public float egoChance = 0.03f;

        /**
         * These are the usual accessors. The four drain fields are only on Envy and have no
         * abstract counterpart.
         */
        @Override
        public float egoChance() {
            return egoChance;
        }
        @Override
        public boolean enablePersonality(){return enablePersonality;}
        @Override
        public boolean enablePossession(){return enablePossession;}
        @Override
        public boolean Independence(){return enableIndependence;}
        @Override
        public int finalThreshold() {
            return finalThreshold;
        }
        @Override
        public int thirdThreshold() {
            return thirdThreshold;
        }
        @Override
        public int secondThreshold() {
            return secondThreshold;
        }
        @Override
        public int firstThreshold() {
            return firstThreshold;
        }
        @Override
        public int maxAnimosity() {
            return maxAnimosity;
        }
        @Override
        public int maxAdmiration() {
            return maxAdmiration;
        }
        @Override
        public int admirationGain() {
            return admirationGain;
        }
        @Override
        public int animosityGain() {
            return animosityGain;
        }
    }

    public Amnesiac Amnesiac = new Amnesiac();
    /**
     * Amnesiac turns independence on but leaves possession off. It doubles both caps to 1000 and
     * gains admiration at 2. It has no extra fields.
     */
    public static class Amnesiac extends DefaultEgo {
        @Comment("Can skills develop the Amnesiac Ego")
        public boolean enablePersonality = true;

        @Comment("Can this Ego or Manas possess the user")
        public boolean enablePossession = false;

        @Comment("Can this Ego or Manas act on its own or obtain sentience")
        public boolean enableIndependence = true;

        @Comment("Final Threshold of Social points for this Personality")
        public int finalThreshold = 500; // level 3 social threshold

        @Comment("The Third Threshold of Social points for this Personality")
        public int thirdThreshold = 225; // level 2 social threshold

        @Comment("The Second Threshold of Social points for this Personality")
        public int secondThreshold = 125; // level 1 social threshold

        @Comment("The First Threshold of Social points for this Personality")
        public int firstThreshold = 50; // level 0 social threshold

        @Comment("The Maximum animosity that can be derived from the Personality")
        public int maxAnimosity = 1000; // maximum animosity you can gain from a personality

        @Comment("The Maximum admiration that can be derived from the Personality")
        public int maxAdmiration = 1000; // maximum admiration you can gain from a personality

        @Comment("The rate animosity is gained compared to normal (Default: 1)")
        public int animosityGain = 1; // multiple of animosity gain

        @Comment("The rate admiration is gained compared to normal (Default: 1)")
        public int admirationGain = 2; // multiple of admiration gain

        @Comment("Chance of obtaining ego after meeting requirements (Default: 1%)")
        public float egoChance = 0.01f;
        /**
         * These are plain pass-throughs covering all of Amnesiac's state.
         */
        @Override
        public float egoChance() {
            return egoChance;
        }
        @Override
        public boolean enablePersonality(){return enablePersonality;}
        @Override
        public boolean enablePossession(){return enablePossession;}
        @Override
        public boolean Independence(){return enableIndependence;}
        @Override
        public int finalThreshold() {
            return finalThreshold;
        }
        @Override
        public int thirdThreshold() {
            return thirdThreshold;
        }
        @Override
        public int secondThreshold() {
            return secondThreshold;
        }
        @Override
        public int firstThreshold() {
            return firstThreshold;
        }
        @Override
        public int maxAnimosity() {
            return maxAnimosity;
        }
        @Override
        public int maxAdmiration() {
            return maxAdmiration;
        }
        @Override
        public int admirationGain() {
            return admirationGain;
        }
        @Override
        public int animosityGain() {
            return animosityGain;
        }
    }

    public Nun Nun = new Nun();
    /**
     * Nun matches the baseline in every shared value except its 0.03f chance. It declares nothing
     * beyond the DefaultEgo set.
     */
    public static class Nun extends DefaultEgo {
        @Comment("Can skills develop the Nun Ego")
        public boolean enablePersonality = true;

        @Comment("Can this Ego or Manas possess the user")
        public boolean enablePossession = false;

        @Comment("Can this Ego or Manas act on its own or obtain sentience")
        public boolean enableIndependence = false;

        @Comment("Final Threshold of Social points for this Personality")
        public int finalThreshold = 500; // level 3 social threshold

        @Comment("The Third Threshold of Social points for this Personality")
        public int thirdThreshold = 225; // level 2 social threshold

        @Comment("The Second Threshold of Social points for this Personality")
        public int secondThreshold = 125; // level 1 social threshold

        @Comment("The First Threshold of Social points for this Personality")
        public int firstThreshold = 50; // level 0 social threshold

        @Comment("The Maximum animosity that can be derived from the Personality")
        public int maxAnimosity = 500; // maximum animosity you can gain from a personality

        @Comment("The Maximum admiration that can be derived from the Personality")
        public int maxAdmiration = 500; // maximum admiration you can gain from a personality

        @Comment("The rate animosity is gained compared to normal (Default: 1)")
        public int animosityGain = 1; // multiple of animosity gain

        @Comment("The rate admiration is gained compared to normal (Default: 1)")
        public int admirationGain = 1; // multiple of admiration gain

        @Comment("Chance of obtaining ego after meeting requirements (Default: 3%)")
        public float egoChance = 0.03f;
        /**
         * These are pass-throughs. Because Nun has no extra fields, this block exposes everything
         * it stores.
         */
        @Override
        public float egoChance() {
            return egoChance;
        }
        @Override
        public boolean enablePersonality(){return enablePersonality;}
        @Override
        public boolean enablePossession(){return enablePossession;}
        @Override
        public boolean Independence(){return enableIndependence;}
        @Override
        public int finalThreshold() {
            return finalThreshold;
        }
        @Override
        public int thirdThreshold() {
            return thirdThreshold;
        }
        @Override
        public int secondThreshold() {
            return secondThreshold;
        }
        @Override
        public int firstThreshold() {
            return firstThreshold;
        }
        @Override
        public int maxAnimosity() {
            return maxAnimosity;
        }
        @Override
        public int maxAdmiration() {
            return maxAdmiration;
        }
        @Override
        public int admirationGain() {
            return admirationGain;
        }
        @Override
        public int animosityGain() {
            return animosityGain;
        }
    }

    public Patient Patient = new Patient();
    /**
     * Patient is identical to Nun in its defaults: baseline thresholds, caps and gains, with a
     * 0.03f chance and no extra settings.
     */
    public static class Patient extends DefaultEgo {
        @Comment("Can skills develop the Patient Ego")
        public boolean enablePersonality = true;

        @Comment("Can this Ego or Manas possess the user")
        public boolean enablePossession = false;

        @Comment("Can this Ego or Manas act on its own or obtain sentience")
        public boolean enableIndependence = false;

        @Comment("Final Threshold of Social points for this Personality")
        public int finalThreshold = 500; // level 3 social threshold

        @Comment("The Third Threshold of Social points for this Personality")
        public int thirdThreshold = 225; // level 2 social threshold

        @Comment("The Second Threshold of Social points for this Personality")
        public int secondThreshold = 125; // level 1 social threshold

        @Comment("The First Threshold of Social points for this Personality")
        public int firstThreshold = 50; // level 0 social threshold

        @Comment("The Maximum animosity that can be derived from the Personality")
        public int maxAnimosity = 500; // maximum animosity you can gain from a personality

        @Comment("The Maximum admiration that can be derived from the Personality")
        public int maxAdmiration = 500; // maximum admiration you can gain from a personality

        @Comment("The rate animosity is gained compared to normal (Default: 1)")
        public int animosityGain = 1; // multiple of animosity gain

        @Comment("The rate admiration is gained compared to normal (Default: 1)")
        public int admirationGain = 1; // multiple of admiration gain

        @Comment("Chance of obtaining ego after meeting requirements (Default: 3%)")
        public float egoChance = 0.03f;
        /**
         * Patient's accessors return its own fields. Two sections with equal defaults still hold
         * separate values once either is edited.
         */
        @Override
        public float egoChance() {
            return egoChance;
        }
        @Override
        public boolean enablePersonality(){return enablePersonality;}
        @Override
        public boolean enablePossession(){return enablePossession;}
        @Override
        public boolean Independence(){return enableIndependence;}
        @Override
        public int finalThreshold() {
            return finalThreshold;
        }
        @Override
        public int thirdThreshold() {
            return thirdThreshold;
        }
        @Override
        public int secondThreshold() {
            return secondThreshold;
        }
        @Override
        public int firstThreshold() {
            return firstThreshold;
        }
        @Override
        public int maxAnimosity() {
            return maxAnimosity;
        }
        @Override
        public int maxAdmiration() {
            return maxAdmiration;
        }
        @Override
        public int admirationGain() {
            return admirationGain;
        }
        @Override
        public int animosityGain() {
            return animosityGain;
        }
    }

    public Paladin Paladin = new Paladin();
    /**
     * Paladin has the same defaults as Nun and Patient, with a 0.03f chance and no fields beyond
     * the shared set.
     */
    public static class Paladin extends DefaultEgo {
        @Comment("Can skills develop the Paladin Ego")
        public boolean enablePersonality = true;

        @Comment("Can this Ego or Manas possess the user")
        public boolean enablePossession = false;

        @Comment("Can this Ego or Manas act on its own or obtain sentience")
        public boolean enableIndependence = false;

        @Comment("Final Threshold of Social points for this Personality")
        public int finalThreshold = 500; // level 3 social threshold

        @Comment("The Third Threshold of Social points for this Personality")
        public int thirdThreshold = 225; // level 2 social threshold

        @Comment("The Second Threshold of Social points for this Personality")
        public int secondThreshold = 125; // level 1 social threshold

        @Comment("The First Threshold of Social points for this Personality")
        public int firstThreshold = 50; // level 0 social threshold

        @Comment("The Maximum animosity that can be derived from the Personality")
        public int maxAnimosity = 500; // maximum animosity you can gain from a personality

        @Comment("The Maximum admiration that can be derived from the Personality")
        public int maxAdmiration = 500; // maximum admiration you can gain from a personality

        @Comment("The rate animosity is gained compared to normal (Default: 1)")
        public int animosityGain = 1; // multiple of animosity gain

        @Comment("The rate admiration is gained compared to normal (Default: 1)")
        public int admirationGain = 1; // multiple of admiration gain

        @Comment("Chance of obtaining ego after meeting requirements (Default: 3%)")
        public float egoChance = 0.03f;
        /**
         * These are pass-throughs, so editing a Paladin field affects only Paladin's accessors.
         */
        @Override
        public float egoChance() {
            return egoChance;
        }
        @Override
        public boolean enablePersonality(){return enablePersonality;}
        @Override
        public boolean enablePossession(){return enablePossession;}
        @Override
        public boolean Independence(){return enableIndependence;}
        @Override
        public int finalThreshold() {
            return finalThreshold;
        }
        @Override
        public int thirdThreshold() {
            return thirdThreshold;
        }
        @Override
        public int secondThreshold() {
            return secondThreshold;
        }
        @Override
        public int firstThreshold() {
            return firstThreshold;
        }
        @Override
        public int maxAnimosity() {
            return maxAnimosity;
        }
        @Override
        public int maxAdmiration() {
            return maxAdmiration;
        }
        @Override
        public int admirationGain() {
            return admirationGain;
        }
        @Override
        public int animosityGain() {
            return animosityGain;
        }
    }

    public Joyful Joyful = new Joyful();
    /**
     * Joyful is another baseline section with the 0.03f chance and no personality-specific
     * settings.
     */
    public static class Joyful extends DefaultEgo {
        @Comment("Can skills develop the Joyful Ego")
        public boolean enablePersonality = true;

        @Comment("Can this Ego or Manas possess the user")
        public boolean enablePossession = false;

        @Comment("Can this Ego or Manas act on its own or obtain sentience")
        public boolean enableIndependence = false;

        @Comment("Final Threshold of Social points for this Personality")
        public int finalThreshold = 500; // level 3 social threshold

        @Comment("The Third Threshold of Social points for this Personality")
        public int thirdThreshold = 225; // level 2 social threshold

        @Comment("The Second Threshold of Social points for this Personality")
        public int secondThreshold = 125; // level 1 social threshold

        @Comment("The First Threshold of Social points for this Personality")
        public int firstThreshold = 50; // level 0 social threshold

        @Comment("The Maximum animosity that can be derived from the Personality")
        public int maxAnimosity = 500; // maximum animosity you can gain from a personality

        @Comment("The Maximum admiration that can be derived from the Personality")
        public int maxAdmiration = 500; // maximum admiration you can gain from a personality

        @Comment("The rate animosity is gained compared to normal (Default: 1)")
        public int animosityGain = 1; // multiple of animosity gain

        @Comment("The rate admiration is gained compared to normal (Default: 1)")
        public int admirationGain = 1; // multiple of admiration gain

        @Comment("Chance of obtaining ego after meeting requirements (Default: 3%)")
        public float egoChance = 0.03f;
        /**
         * This is the standard accessor block, covering all of Joyful's fields.
         */
        @Override
        public float egoChance() {
            return egoChance;
        }
        @Override
        public boolean enablePersonality(){return enablePersonality;}
        @Override
        public boolean enablePossession(){return enablePossession;}
        @Override
        public boolean Independence(){return enableIndependence;}
        @Override
        public int finalThreshold() {
            return finalThreshold;
        }
        @Override
        public int thirdThreshold() {
            return thirdThreshold;
        }
        @Override
        public int secondThreshold() {
            return secondThreshold;
        }
        @Override
        public int firstThreshold() {
            return firstThreshold;
        }
        @Override
        public int maxAnimosity() {
            return maxAnimosity;
        }
        @Override
        public int maxAdmiration() {
            return maxAdmiration;
        }
        @Override
        public int admirationGain() {
            return admirationGain;
        }
        @Override
        public int animosityGain() {
            return animosityGain;
        }
    }

    public Hopeful Hopeful = new Hopeful();
    /**
     * Hopeful is the last of the six sections that default to 0.03f with baseline shared values
     * and no extra fields.
     */
    public static class Hopeful extends DefaultEgo {
        @Comment("Can skills develop the Hopeful Ego")
        public boolean enablePersonality = true;

        @Comment("Can this Ego or Manas possess the user")
        public boolean enablePossession = false;

        @Comment("Can this Ego or Manas act on its own or obtain sentience")
        public boolean enableIndependence = false;

        @Comment("Final Threshold of Social points for this Personality")
        public int finalThreshold = 500; // level 3 social threshold

        @Comment("The Third Threshold of Social points for this Personality")
        public int thirdThreshold = 225; // level 2 social threshold

        @Comment("The Second Threshold of Social points for this Personality")
        public int secondThreshold = 125; // level 1 social threshold

        @Comment("The First Threshold of Social points for this Personality")
        public int firstThreshold = 50; // level 0 social threshold

        @Comment("The Maximum animosity that can be derived from the Personality")
        public int maxAnimosity = 500; // maximum animosity you can gain from a personality

        @Comment("The Maximum admiration that can be derived from the Personality")
        public int maxAdmiration = 500; // maximum admiration you can gain from a personality

        @Comment("The rate animosity is gained compared to normal (Default: 1)")
        public int animosityGain = 1; // multiple of animosity gain

        @Comment("The rate admiration is gained compared to normal (Default: 1)")
        public int admirationGain = 1; // multiple of admiration gain

        @Comment("Chance of obtaining ego after meeting requirements (Default: 3%)")
        public float egoChance = 0.03f;
        /**
         * These are pass-throughs returning Hopeful's own fields without adjustment.
         */
        @Override
        public float egoChance() {
            return egoChance;
        }
        @Override
        public boolean enablePersonality(){return enablePersonality;}
        @Override
        public boolean enablePossession(){return enablePossession;}
        @Override
        public boolean Independence(){return enableIndependence;}
        @Override
        public int finalThreshold() {
            return finalThreshold;
        }
        @Override
        public int thirdThreshold() {
            return thirdThreshold;
        }
        @Override
        public int secondThreshold() {
            return secondThreshold;
        }
        @Override
        public int firstThreshold() {
            return firstThreshold;
        }
        @Override
        public int maxAnimosity() {
            return maxAnimosity;
        }
        @Override
        public int maxAdmiration() {
            return maxAdmiration;
        }
        @Override
        public int admirationGain() {
            return admirationGain;
        }
        @Override
        public int animosityGain() {
            return animosityGain;
        }
    }

    public Sadistic Sadistic = new Sadistic();

    /**
     * Sadistic defaults to personality off, as only Neutral also does, yet it has independence on.
     * It also has both caps at 1000, an admiration multiplier of 2, and a 0.05f chance.
     */
    public static class Sadistic extends DefaultEgo {
        @Comment("Can skills develop the Sadistic Ego")
        public boolean enablePersonality = false;

        @Comment("Can this Ego or Manas possess the user")
        public boolean enablePossession = false;

        @Comment("Can this Ego or Manas act on its own or obtain sentience")
        public boolean enableIndependence = true;

        @Comment("Final Threshold of Social points for this Personality")
        public int finalThreshold = 500; // level 3 social threshold

        @Comment("The Third Threshold of Social points for this Personality")
        public int thirdThreshold = 225; // level 2 social threshold

        @Comment("The Second Threshold of Social points for this Personality")
        public int secondThreshold = 125; // level 1 social threshold

        @Comment("The First Threshold of Social points for this Personality")
        public int firstThreshold = 50; // level 0 social threshold

        @Comment("The Maximum animosity that can be derived from the Personality")
        public int maxAnimosity = 1000; // maximum animosity you can gain from a personality

        @Comment("The Maximum admiration that can be derived from the Personality")
        public int maxAdmiration = 1000; // maximum admiration you can gain from a personality

        @Comment("The rate animosity is gained compared to normal (Default: 1)")
        public int animosityGain = 1; // multiple of animosity gain

        @Comment("The rate admiration is gained compared to normal (Default: 1)")
        public int admirationGain = 2; // multiple of admiration gain

        @Comment("Chance of obtaining ego after meeting requirements (Default: 5%)")
        public float egoChance = 0.05f;
        /**
         * These are the final pass-through accessors. Like every other section, Sadistic returns
         * its raw field values and leaves any range checks to its callers.
         */
        @Override
        public float egoChance() {
            return egoChance;
        }
        @Override
        public boolean enablePersonality(){return enablePersonality;}
        @Override
        public boolean enablePossession(){return enablePossession;}
        @Override
        public boolean Independence(){return enableIndependence;}
        @Override
        public int finalThreshold() {
            return finalThreshold;
        }
        @Override
        public int thirdThreshold() {
            return thirdThreshold;
        }
        @Override
        public int secondThreshold() {
            return secondThreshold;
        }
        @Override
        public int firstThreshold() {
            return firstThreshold;
        }
        @Override
        public int maxAnimosity() {
            return maxAnimosity;
        }
        @Override
        public int maxAdmiration() {
            return maxAdmiration;
        }
        @Override
        public int admirationGain() {
            return admirationGain;
        }
        @Override
        public int animosityGain() {
            return animosityGain;
        }
    }

}
