/*
 * Configures how souls are unlocked and rolled. One sub-config holds the unlock chances and EP
 * thresholds, one holds the soul-trait weights and awakening costs, and one holds the soul-type
 * weights. Each weight table has a weightFor method that maps an enum constant to its configured
 * integer. Any constant the switch does not name yields 0.
 */
package com.github.ixrotro.trnightmare.config.mechanic;

import com.github.ixrotro.trnightmare.capability.SoulTrait;
import com.github.ixrotro.trnightmare.capability.SoulType;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class NightmareSoulConfig extends ManasConfig {

    @Override
    public String getFileName() {
        return "nightmare/mechanic/souls";
    }

    /**
     * Each field has the same name as its nested class, and that name is also its section in the
     * file.
     */
    public Unlock Unlock = new Unlock();
    public SoulTraits SoulTraits = new SoulTraits();
    public SoulTypes SoulTypes = new SoulTypes();

    public static class Unlock extends ManasSubConfig {
        /**
         * The default of 1 means a soul type is always assigned once the roll happens.
         */
        @Comment("Chance (0.0 - 1.0) to assign a soul type when soul identity is rolled.")
        public double soulTypeUnlockChance = 1;

        @Comment("EP needed before a soul type can unlock.")
        public double soulTypeUnlockEp = 30000;

        @Comment("Chance (0.0 - 1.0) to assign a soul trait when soul identity is rolled.")
        public double soulTraitUnlockChance = 1;

        @Comment("EP needed before a soul trait can unlock.")
        public double soulTraitUnlockEp = 30000;

    }

    public static class SoulTraits extends ManasSubConfig {
        @Comment("Soul count cost required to awaken/evolve a soul trait.")
        public int awakeningSoulCost = 0;

        @Comment("EP required to awaken/evolve a soul trait.")
        public double awakeningEpCost = 5000000;

        @Comment("Elder Essence used-stat requirement to awaken/evolve a soul trait.")
        public int awakeningElderEssenceCost = 10;

        /**
         * Only the first weight carries a comment, but each field up to cookieLoverWeight applies
         * to the single trait named in weightFor.
         */
        @Comment("Weight for Neutral soul trait rolls.")
        public int neutralWeight = 75;
        public int holyWeight = 1;
        public int evilWeight = 1;
        public int esperWeight = 2;
        public int absurdCalculativeWeight = 1;
        public int honoredOneWeight = 1;
        public int dishonoredOneWeight = 1;
        public int dulledEgoWeight = 2;
        public int nullWeight = 2;
        public int luckyWeight = 2;
        public int physicallyGiftedWeight = 2;
        public int cookieLoverWeight = 2;

        /**
         * This one value is given to each of the six human traits rather than split among them.
         * Raising it by 1 adds 6 to the trait total.
         */
        @Comment("Weight for each human soul trait rolls.")
        public int humanSoulWeight = 4;

        @Comment("Weight for Determination soul trait rolls.")
        public int determinationWeight = 1;

        /**
         * The weights are relative. The listed defaults sum to 117 (12 single traits at 92, six
         * human traits at 4 each, and Determination at 1), so Neutral has 75 of 117.
         */
        public int weightFor(SoulTrait trait) {
            return switch (trait) {
                case NEUTRAL -> neutralWeight;
                case HOLY -> holyWeight;
                case EVIL -> evilWeight;
                case ESPER -> esperWeight;
                case ABSURD_CALCULATIVE -> absurdCalculativeWeight;
                case HONORED_ONE -> honoredOneWeight;
                case DISHONORED_ONE -> dishonoredOneWeight;
                case DULLED_EGO -> dulledEgoWeight;
                case NULL -> nullWeight;
                case LUCKY -> luckyWeight;
                case PHYSICALLY_GIFTED -> physicallyGiftedWeight;
                case COOKIE_LOVER -> cookieLoverWeight;
                case DETERMINATION -> determinationWeight;
                case PATIENCE, BRAVERY, INTEGRITY, PERSEVERANCE, KINDNESS, JUSTICE -> humanSoulWeight;
                // Any trait not named above gets weight 0.
                default -> 0;
            };
        }
    }

    public static class SoulTypes extends ManasSubConfig {
        public int darknessWeight = 10;
        public int earthWeight = 15;
        public int flameWeight = 15;
        public int lightWeight = 10;
        public int spaceWeight = 10;
        public int waterWeight = 15;
        public int windWeight = 15;
        public int battleWeight = 4;
        public int fantasyWeight = 4;

        /**
         * The nine default weights add up to 98, so Flame's 15 is 15 of 98 and Battle's 4 is 4 of
         * 98.
         */
        public int weightFor(SoulType type) {
            return switch (type) {
                case DARKNESS -> darknessWeight;
                case EARTH -> earthWeight;
                case FLAME -> flameWeight;
                case LIGHT -> lightWeight;
                case SPACE -> spaceWeight;
                case WATER -> waterWeight;
                case WIND -> windWeight;
                case BATTLE -> battleWeight;
                case FANTASY -> fantasyWeight;
                // Any type not named above gets weight 0.
                default -> 0;
            };
        }
    }

}
