/*
 * Holds fixed data for daemon-type bosses: three immutable skill id lists, a table of primordial
 * aspects, and a lookup that turns free-form text into an aspect. The lists are built once, and
 * the static accessors return the same unmodifiable instances, so callers share them and cannot
 * change them. resolveAspect walks the aspects in declaration order and returns the first one
 * whose key, display name or alias appears in the input.
 */
package com.github.ixrotro.trnightmare.main.entity.sentientboss;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

final class DaemonBossData {
    private static final String MODID = "trnightmare";

    /**
     * Nine ids, and the primordial list and the tome pool both begin with these same nine in the
     * same order.
     */
    private static final List<String> ANCIENT_DAEMON_SKILLS = List.of(
        "tensura:fire_storm",
        "tensura:icicle_rain",
        "tensura:thunder_orb",
        "tensura:tornado_blade",
        "tensura:recovery",
        "tensura:sleep_mist",
        "tensura:freeze",
        "tensura:magic_resistance",
        "tensura:possession"
    );

    /**
     * The nine ancient ids plus six more, giving fifteen; the last one is in this mod's own
     * namespace through MODID.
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
        MODID + ":godspeed_regeneration"
    );

    /**
     * Sixteen ids: the nine ancient ones, three of the primordial extras, and four that appear in
     * neither skill list.
     */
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
        "tensura:wind_gust"
    );

    /**
     * Per-aspect tuning: EP multipliers run from 3.0 for VERT and BLEU up to 10.0 for ROUGE, only
     * NIOR and ROUGE set trueDemonLordRequired, and only ROUGE sets roguePhase; each uniqueSkillId
     * is in this mod's namespace except ROUGE's, which is in the tensura namespace.
     */
    enum PrimordialAspect {
        VERT("vert", "Primordial Vert", 3.0D, false, ResourceLocation.fromNamespaceAndPath(MODID, "elegy"), false),
        BLEU("bleu", "Primordial Bleu", 3.0D, false, ResourceLocation.fromNamespaceAndPath(MODID, "deluge"), false),
        VIOLET("violet", "Primordial Violet", 5.0D, false, ResourceLocation.fromNamespaceAndPath(MODID, "deadly_poison"), false),
        JAUNE("jaune", "Primordial Jaune", 5.0D, false, ResourceLocation.fromNamespaceAndPath(MODID, "breaker"), false),
        BLANC("blanc", "Primordial Blanc", 5.0D, false, ResourceLocation.fromNamespaceAndPath(MODID, "freezing_flame"), false),
        NIOR("noir", "Primordial Noir", 8.0D, true, ResourceLocation.fromNamespaceAndPath(MODID, "tempter"), false),
        ROUGE("rouge", "Primordial Rogue, The Lord of Darkness", 10.0D, true, ResourceLocation.fromNamespaceAndPath("tensura", "pride"), true);

        private final String key;
        private final String displayName;
        private final double epMultiplier;
        private final boolean trueDemonLordRequired;
        private final ResourceLocation uniqueSkillId;
        private final boolean roguePhase;

        PrimordialAspect(
            String key,
            String displayName,
            double epMultiplier,
            boolean trueDemonLordRequired,
            ResourceLocation uniqueSkillId,
            boolean roguePhase
        ) {
            this.key = key;
            this.displayName = displayName;
            this.epMultiplier = epMultiplier;
            this.trueDemonLordRequired = trueDemonLordRequired;
            this.uniqueSkillId = uniqueSkillId;
            this.roguePhase = roguePhase;
        }

        public String key() {
            return this.key;
        }

        public String displayName() {
            return this.displayName;
        }

        public double epMultiplier() {
            return this.epMultiplier;
        }

        public boolean trueDemonLordRequired() {
            return this.trueDemonLordRequired;
        }

        public ResourceLocation uniqueSkillId() {
            return this.uniqueSkillId;
        }

        public boolean roguePhase() {
            return this.roguePhase;
        }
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

    static Optional<PrimordialAspect> resolveAspect(String name) {
        if (name == null) {
            return Optional.empty();
        }
        // Locale.ROOT keeps lower-casing stable under any default locale, and trimming lets padded
        // input match the exact keys.
        String normalized = name.toLowerCase(Locale.ROOT).trim();
        // Declaration order settles ties: the input "rouge noir" reaches NIOR first through its
        // "noir" alias, so NIOR is returned.
        for (PrimordialAspect aspect : PrimordialAspect.values()) {
            // Example: " Primordial Noir " becomes "primordial noir", fails every test for VERT
            // through BLANC, then equals NIOR's lower-cased display name. The contains test also
            // accepts longer text such as "primordial violet lord", and ROUGE and NIOR also match
            // either of their spellings anywhere in the input.
            if (normalized.equals(aspect.key())
                || normalized.equals(aspect.displayName().toLowerCase(Locale.ROOT))
                || normalized.contains("primordial " + aspect.key())
                || (aspect == PrimordialAspect.ROUGE && (normalized.contains("rogue") || normalized.contains("rouge")))
                || (aspect == PrimordialAspect.NIOR && (normalized.contains("noir") || normalized.contains("nior")))) {
                return Optional.of(aspect);
            }
        }
        // Reached when no aspect matched, for example with "green".
        return Optional.empty();
    }
}
