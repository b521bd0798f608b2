/*
 * Holds fixed daemon boss data as skill id strings and a table of the primordial rulers. The three
 * skill lists grow in step. The primordial list holds the nine ancient skills plus six more. The
 * tome pool holds the first twelve primordial entries plus four spells that are in neither list.
 * The lists are List.of instances, so the accessors hand out the same unmodifiable lists.
 * resolveAspect maps loose text input to one PrimordialAspect.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Ancient/Primordial daemon skill pools and primordial aspect data, expressed as skill id strings.
 */
final class DaemonBossData {

    private static final String MODID = "trnightmare";

    private static final List<String> ANCIENT_DAEMON_SKILLS = List.of(
            "tensura:fire_storm",
            "tensura:icicle_rain",
            "tensura:thunder_orb",
            "tensura:tornado_blade",
            "tensura:recovery",
            "tensura:sleep_mist",
            "tensura:freeze",
            "tensura:magic_resistance",
            "tensura:possession");

    /**
     * Fifteen entries; the last one is in this mod's own namespace, built from MODID.
     */
    private static final List<String> PRIMORDIAL_DAEMON_SKILLS = List.of(
            "tensura:fire_storm",
            "tensura:icicle_rain",
            "tensura:thunder_orb",
            "tensura:tornado_blade",
            "tensura:recovery",
            "tensura:sleep_mist",
            "tensura:freeze",
            "tensura:magic_resistance",
            "tensura:possession",
            "tensura:ice_breaker",
            "tensura:dimensional_cutter",
            "tensura:full_recovery",
            "tensura:spiritual_attack_resistance",
            "tensura:abnormal_condition_nullification",
            MODID + ":godspeed_regeneration");

    /** The shared daemon tome pool. */
    private static final List<String> TOMES = List.of(
            "tensura:fire_storm",
            "tensura:icicle_rain",
            "tensura:thunder_orb",
            "tensura:tornado_blade",
            "tensura:recovery",
            "tensura:sleep_mist",
            "tensura:freeze",
            "tensura:magic_resistance",
            "tensura:possession",
            "tensura:ice_breaker",
            "tensura:dimensional_cutter",
            "tensura:full_recovery",
            "tensura:fire_lance",
            "tensura:ice_blizzard",
            "tensura:thunder_rain",
            "tensura:wind_gust");

    /**
     * The seven primordial rulers with their EP multiplier and unique skill.
     */
    enum PrimordialAspect {
        /**
         * The arguments are key, display name, EP multiplier, true-demon-lord flag, unique skill
         * and Rouge phase. Multipliers range from 3.0 to 10.0, and only the last two rows require
         * a true demon lord.
         */
        VERT  ("vert",  "Primordial Vert",  3.0, false, ResourceLocation.fromNamespaceAndPath("trnightmare", "elegy"), false),
        BLEU  ("bleu",  "Primordial Bleu",  3.0, false, ResourceLocation.fromNamespaceAndPath("trnightmare", "deluge"), false),
        VIOLET("violet","Primordial Violet", 5.0, false, ResourceLocation.fromNamespaceAndPath("trnightmare", "deadly_poison"), false),
        JAUNE ("jaune", "Primordial Jaune", 5.0, false, ResourceLocation.fromNamespaceAndPath("trnightmare", "breaker"), false),
        BLANC ("blanc", "Primordial Blanc", 5.0, false, ResourceLocation.fromNamespaceAndPath("trnightmare", "freezing_flame"), false),
        NIOR  ("noir",  "Primordial Noir",  8.0, true,  ResourceLocation.fromNamespaceAndPath("trnightmare", "tempter"), false),
        /**
         * This is the only ruler whose unique skill is in the tensura namespace, and the only one
         * with rougePhase set.
         */
        ROUGE ("rouge", "Primordial Rouge, The Lord of Darkness", 10.0, true, ResourceLocation.fromNamespaceAndPath("tensura", "pride"), true);

        private final String key;
        private final String displayName;
        private final double epMultiplier;
        private final boolean trueDemonLordRequired;
        private final ResourceLocation uniqueSkillId;
        /** Set only for Rouge. */
        private final boolean rougePhase;

        PrimordialAspect(String key, String displayName, double epMultiplier, boolean trueDemonLordRequired,
                ResourceLocation uniqueSkillId, boolean rougePhase) {
            this.key = key;
            this.displayName = displayName;
            this.epMultiplier = epMultiplier;
            this.trueDemonLordRequired = trueDemonLordRequired;
            this.uniqueSkillId = uniqueSkillId;
            this.rougePhase = rougePhase;
        }

        public String key() { return key; }

        public String displayName() { return displayName; }

        public double epMultiplier() { return epMultiplier; }

        public boolean trueDemonLordRequired() { return trueDemonLordRequired; }

        /** The ruler's unique skill id. */
        public ResourceLocation uniqueSkillId() { return uniqueSkillId; }

        public boolean rougePhase() { return rougePhase; }
    }

    private DaemonBossData() {
    }

    static List<String> ancientDaemonSkillIds() {
        return ANCIENT_DAEMON_SKILLS;
    }

    static List<String> primordialDaemonSkillIds() {
        return PRIMORDIAL_DAEMON_SKILLS;
    }

    static List<String> daemonTomePool() {
        return TOMES;
    }

    /** Tolerant name resolver ("Vert", "primordial noir", "noir" → NIOR). */
    static Optional<PrimordialAspect> resolveAspect(String name) {
        if (name == null) {
            return Optional.empty();
        }
        // The text is lowercased before trimming, so case and surrounding spaces are ignored: "
        // Vert " becomes "vert" and matches the key.
        String normalized = name.toLowerCase(Locale.ROOT).trim();
        // Aspects are tried in declaration order and the first match wins. Since the Rouge and
        // Noir checks use contains, a string such as "bleu rouge" fails every BLEU test and
        // resolves to ROUGE.
        for (PrimordialAspect aspect : PrimordialAspect.values()) {
            if (normalized.equals(aspect.key())
                    || normalized.equals(aspect.displayName().toLowerCase(Locale.ROOT))
                    || normalized.contains("primordial " + aspect.key())
                    || (aspect == PrimordialAspect.ROUGE && (normalized.contains("rouge") || normalized.contains("rouge")))
                    || (aspect == PrimordialAspect.NIOR && (normalized.contains("noir") || normalized.contains("nior")))) {
                return Optional.of(aspect);
            }
        }
        return Optional.empty();
    }
}
