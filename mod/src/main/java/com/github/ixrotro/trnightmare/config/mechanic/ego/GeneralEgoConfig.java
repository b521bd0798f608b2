/*
 * Holds the general ego settings for ManasCore's config system. The outer class only names the
 * file, and every value lives in the nested General sub-config, reached through the field of the
 * same name. The settings cover ego limits and naming cost, daily Social from desires, mood decay,
 * the chances and cooldowns of the two evolution paths, converse and spar rewards, and the skill
 * whitelist or blacklist chosen by enableWhitelist.
 */
package com.github.ixrotro.trnightmare.config.mechanic.ego;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

import java.util.List;

public class GeneralEgoConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/ability/skill/ego/general_config";
    }

    /**
     * The field and its type share the name General. Inside this class a plain General.x refers to
     * the field, because Java prefers a variable over a type when a simple name could be either.
     */
    public General General = new General();

    public static class General extends ManasSubConfig {
        @Comment("Whether it uses a blacklist or whitelist, true means whitelist, false means blacklist")
        public boolean enableWhitelist = true;

        @Comment("Maximum number of egos a person may have")
        public int maxEgos = 3;

        @Comment("Multiplier for mp cost to named (twice the skill's obtainment cost by default)")
        public int nameCostMultiplier = 2;

        /**
         * Stored as a fraction, not a percent: 0.3 stands for 30%.
         */
        @Comment("Percentage of mastery to have a chance at Ego (Default: 30%). The chance itself is each personality's egoChance in personality_config.")
        public float masteryPercentage = 0.3f;

        @Comment("Most Social an ego can gain from its desires per in-game day (Converse and spars are counted separately).")
        public int dailyDesireSocialCap = 45;

        @Comment("Multiplier for the Social every desire grants.")
        public double desireSocialMultiplier = 1.0;

        @Comment("Whether a message shows in the action bar when an ego's desire is satisfied.")
        public boolean announceDesires = true;

        // --- Mood ---

        @Comment("Animosity lost every 30 seconds while Admiration is higher than Animosity (plus 1 per 100 points of difference).")
        public int animosityDecay = 1;

        @Comment("Animosity soothed per point of Admiration gained (0.5 = half of the Admiration gained, at least 1).")
        public double admirationSoothing = 0.5;

        // --- Evolution ---

        @Comment("Attunement (normal evolution): base success chance.")
        public double attunementBaseChance = 0.7;

        @Comment("Attunement: success chance per point of Admiration above Animosity (negative when below).")
        public double attunementMoodChance = 0.001;

        @Comment("Attunement: success chance added for every failed attempt at the same stage.")
        public double attunementPityChance = 0.1;

        @Comment("Attunement: lowest and highest possible success chance.")
        public double attunementMinChance = 0.35;
        public double attunementMaxChance = 0.95;

        @Comment("Attunement: share of Social lost on a failed attempt.")
        public double attunementFailSocialLoss = 0.1;

        /**
         * 20 ticks per second times 60 seconds times 10 gives 12000 ticks, which is ten minutes at
         * the normal tick rate.
         */
        @Comment("Attunement: cooldown after a failed attempt, in ticks.")
        public int attunementFailCooldownTicks = 20 * 60 * 10;

        /**
         * 20 * 60 * 5 is 6000 ticks, five minutes at 20 ticks per second; evolutionCooldownTicks
         * below uses the same value.
         */
        @Comment("Trial of Ego (combat evolution): cooldown after losing, in ticks. Losing costs no Social.")
        public int trialFailCooldownTicks = 20 * 60 * 5;

        @Comment("Cooldown after any successful evolution before the next one, in ticks.")
        public int evolutionCooldownTicks = 20 * 60 * 5;

        // --- Converse ---

        @Comment("Converse sessions each ego allows per in-game day.")
        public int conversesPerDay = 3;

        @Comment("Converse: most Social (gold) and Admiration (silver) from one session.")
        public int converseMaxGold = 5;
        /**
         * This field has no annotation of its own; the shared comment sits on converseMaxGold.
         */
        public int converseMaxSilver = 5;

        @Comment("Converse: most Animosity one session can remove.")
        public int converseMaxReduction = 150;

        @Comment("Converse: reward multiplier for each later session the same day (1st x1, 2nd x0.5, 3rd x0.25).")
        public double converseDiminishing = 0.5;

        // --- Spar ---

        @Comment("Inner-world spars that give rewards per ego per in-game day.")
        public int sparRewardsPerDay = 2;

        @Comment("Spar rewards.")
        public int sparSocial = 10;
        /**
         * Only sparSocial carries the annotation, so this field and sparAnimosityReduction have no
         * comment in the file.
         */
        public int sparAdmiration = 10;
        public int sparAnimosityReduction = 30;

        /**
         * Both list defaults are built with List.of, which gives unmodifiable lists, so a new
         * value must replace the list rather than be added to it. Entries are skill IDs in
         * namespace:path form.
         */
        @Comment("Skills blacklisted from developing egos if in blacklist mode")
        public List<String> egoBlacklist = List.of();

        @Comment("Skills allowed to develop ego if in whitelist mode")
        public List<String> egoWhitelist = List.of("tensura:pride",
                "tensura:gluttony",
                "tensura:sloth",
                "tensura:envy",
                "tensura:greed",
                "tensura:lust",
                "tensura:wrath",
                "tensura:great_sage",
                "tensura:infinity_prison",
                "tensura:unyielding",
                //Nightmare
                "trnightmare:cadence",
                "trnightmare:saint",
                "trnightmare:endorse",
                "trnightmare:dominator",
                "trnightmare:astral_light");
    }
}
