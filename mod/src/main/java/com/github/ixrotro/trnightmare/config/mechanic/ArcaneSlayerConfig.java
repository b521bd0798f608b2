/*
 * Defines the God and Devil Slayer rules as nested sub-configs: learning limits, tree costs, bonus
 * damage against divine and demonic targets, and boss tome drops, all saved under one file name.
 * get looks the instance up in ConfigRegistry. When none is registered, it answers with a
 * default-built object from the Fallback holder, so callers always receive a non-null config.
 * Target and dropper lists hold entity or skill ids as modid:id strings.
 */
package com.github.ixrotro.trnightmare.config.mechanic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

import java.util.List;

/**
 * Fairy Tail Arcane Slayers: the rules of the God and Devil Slayer magic.
 */
public class ArcaneSlayerConfig extends ManasConfig {
    // Defaults used while the registry has no loaded instance
    private static final class Fallback {
        /**
         * Java initialises a nested class's static fields on first use, so this default object is
         * made only the first time get finds no registered config. It is a separate object from
         * any registry instance, so edits to it reach nothing else.
         */
        private static final ArcaneSlayerConfig INSTANCE = new ArcaneSlayerConfig();
    }

    @Override
    public String getFileName() {
        // The file name differs from the class name, so look for god_devil_slayer, not arcane, to
        // find the saved values.
        return "nightmare/mechanic/god_devil_slayer";
    }

    public static ArcaneSlayerConfig get() {
        ArcaneSlayerConfig config = ConfigRegistry.getConfig(ArcaneSlayerConfig.class);
        // Before registration, or whenever the lookup yields null, every reader sees the field
        // defaults below instead of null.
        return config != null ? config : Fallback.INSTANCE;
    }

    /**
     * Each field shares its name with its nested type, and Java tells them apart by context.
     * Inside this class, Origin.exclusiveCategories reads the field, while new Origin() names the
     * class.
     */
    public Origin Origin = new Origin();
    public Trees Trees = new Trees();
    public Divine Divine = new Divine();
    public Demonic Demonic = new Demonic();
    public Drops Drops = new Drops();

    public static class Origin extends ManasSubConfig {
        /**
         * exclusiveCategories governs Dragon, God and Devil together, while allowSeveralElements
         * below limits elements within God Slayer only; the two are separate switches.
         */
        @Comment("Whether a player may hold only one Slayer category: Dragon, God or Devil. Learning a second " +
                "category fails and the tome or lacrima is kept.")
        public boolean exclusiveCategories = true;
        @Comment("Whether a God Slayer may learn more than one God Slayer element (canon: one element only).")
        public boolean allowSeveralElements = false;
        @Comment("Whether learning a God or Devil Slayer root skill also teaches its Bellow (or Rage).")
        public boolean grantBellow = true;
        @Comment("Whether learning a God or Devil Slayer root skill also teaches its Appetite.")
        public boolean grantAppetite = true;
    }

    public static class Trees extends ManasSubConfig {
        /**
         * Scales every tree cost: 1.0 leaves costs unchanged, and 0.5 would halve a cost of 1000
         * to 500.
         */
        @Comment("Multiplier on every God and Devil Slayer tree cost.")
        public double globalCostMultiplier = 1.0;
    }

    public static class Divine extends ManasSubConfig {
        @Comment("Whether God Slayers deal extra damage to holy, angelic and divine targets.")
        public boolean enabled = true;
        /**
         * This is a bonus, not a multiplier: 0.3 turns a 20-damage hit on a divine target into 26,
         * and 0.0 adds nothing. Demonic.damageBonus follows the same rule.
         */
        @Comment("Extra damage against divine targets (0.3 = +30%).")
        public double damageBonus = 0.3;
        @Comment("Whether heroes (Hero Egg or True Hero) count as divine.")
        public boolean heroesAreDivine = true;
        /**
         * Lists built with List.of are unmodifiable, so code that tries to add to a default list
         * at run time throws UnsupportedOperationException.
         */
        @Comment("Entities always treated as divine: modid:entity")
        public List<String> extraDivine = List.of(
                "trnightmare:seraph",
                "trnightmare:angel_knight",
                "trnightmare:sentient_boss_michael_manas",
                "trnightmare:sentient_boss_veldanava");
        @Comment("Skills whose holder counts as divine (god-class ultimates).")
        public List<String> godClassSkills = List.of(
                "trnightmare:michael",
                "trnightmare:gabriel",
                "trnightmare:metatron",
                "trnightmare:raphael_knowledge",
                "trnightmare:raphael_wisdom",
                "trnightmare:uriel_lord_of_oath",
                "trnightmare:uriel_lord_of_vow",
                "trnightmare:raguel",
                "trnightmare:sariel",
                "trnightmare:haniel",
                "trnightmare:hamiel",
                "trnightmare:raziel",
                "trnightmare:sandalphon_judgment",
                "trnightmare:sandalphon_punishment",
                "trnightmare:astraea",
                "trnightmare:astarte",
                "trnightmare:amaterasu",
                "trnightmare:tsukiyomi",
                "trnightmare:susanoo",
                "trnightmare:agni",
                "trnightmare:surya",
                "trnightmare:death_god",
                "trnightmare:gilgamesh_god_of_myth",
                "trnightmare:true_hero");
    }

    public static class Demonic extends ManasSubConfig {
        @Comment("Whether Devil Slayers deal extra damage to demons, daemons and majin.")
        public boolean enabled = true;
        @Comment("Extra damage against demonic targets (0.3 = +30%).")
        public double damageBonus = 0.3;
        @Comment("Whether Demon Lord Seeds and True Demon Lords count as demonic.")
        public boolean demonLordsAreDemonic = true;
        @Comment("Whether anything with Tensura's Majin alignment counts as demonic. Tensura gives most monsters " +
                "that alignment, so this is off by default.")
        public boolean majinCountsAsDemonic = false;
        @Comment("Entities always treated as demonic: modid:entity")
        public List<String> extraDemonic = List.of(
                "trnightmare:sentient_boss_gii_crimson",
                "trnightmare:sentient_boss_agera",
                "trnightmare:sentient_boss_ancient_daemon",
                "trnightmare:sentient_boss_primordial_daemon",
                "trnightmare:sentient_boss_rimuru_demon_lord",
                "trnightmare:galand",
                "trnightmare:grayroad",
                "trnightmare:drole",
                "trnightmare:derieri",
                "trnightmare:fraudrin",
                "trnightmare:hendrickson",
                "trnightmare:zeldris");
        @Comment("Whether a target frozen by Devil Slayer magic cannot heal while it stays frozen.")
        public boolean freezeBlocksHealing = true;
    }

    public static class Drops extends ManasSubConfig {
        /**
         * At 0.05, each qualifying kill has a 1 in 20 chance. The dropper lists are kept apart
         * from extraDivine and extraDemonic even though several ids appear in both, so removing a
         * boss from one list leaves the other untouched.
         */
        @Comment("Chance (0..1) that a listed god-tier boss drops a random God Slayer Tome when slain by a player.")
        public double godTomeChance = 0.05;
        @Comment("Bosses that can drop a God Slayer Tome: modid:entity")
        public List<String> godTomeDroppers = List.of(
                "trnightmare:sentient_boss_michael_manas",
                "trnightmare:sentient_boss_veldanava",
                "trnightmare:seraph");
        @Comment("Chance (0..1) that a listed demon-type boss drops a random Devil Slayer Tome when slain by a player.")
        public double devilTomeChance = 0.05;
        @Comment("Bosses that can drop a Devil Slayer Tome: modid:entity")
        public List<String> devilTomeDroppers = List.of(
                "trnightmare:sentient_boss_gii_crimson",
                "trnightmare:sentient_boss_agera",
                "trnightmare:sentient_boss_primordial_daemon",
                "trnightmare:sentient_boss_ancient_daemon",
                "trnightmare:sentient_boss_rimuru_demon_lord",
                "trnightmare:sentient_boss_noir",
                "trnightmare:sentient_boss_blanc",
                "trnightmare:sentient_boss_violet",
                "trnightmare:sentient_boss_jaune",
                "trnightmare:sentient_boss_bleu",
                "trnightmare:sentient_boss_vert");
    }
}
