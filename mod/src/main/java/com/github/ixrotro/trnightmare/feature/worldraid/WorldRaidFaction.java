/*
 * Describes the four raid factions and turns a tier, wave number and spawn multiplier into lists
 * of entity ids with counts and roles. Each constant carries a lookup key, a boss-bar colour, a
 * chat style and two flags. `bossCandidates` gives an ordered list of bosses. `wave`, `bossEscort`
 * and `nightWave` build fresh lists of `Unit` records. They share the grunt formula in `grunts`
 * and the rounding in `scaled`, and calamity packs come from `escorts`, keyed by the chosen beast.
 * No method keeps state between calls; randomness comes only from the `RandomSource` passed to
 * `bossCandidates`.
 */
package com.github.ixrotro.trnightmare.feature.worldraid;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;

/**
 * Faction identity for the world raid: its units, bosses and presentation.
 */
public enum WorldRaidFaction {
    /**
     * Constructor order is key, boss-bar colour, chat style, `burns`, `siegeCaptains`; ORC, DAEMON
     * and HOLY set `burns`, while DAEMON and CALAMITY set `siegeCaptains`.
     */
    ORC("orc", BossEvent.BossBarColor.RED, ChatFormatting.DARK_RED, true, false),
    DAEMON("daemon", BossEvent.BossBarColor.PURPLE, ChatFormatting.DARK_PURPLE, true, true),
    HOLY("holy", BossEvent.BossBarColor.WHITE, ChatFormatting.GOLD, true, false),
    CALAMITY("calamity", BossEvent.BossBarColor.BLUE, ChatFormatting.DARK_AQUA, false, true);

    /**
     * Entity ids in "namespace:path" form; the methods below mix these constants with the same
     * literals, so renaming one means updating both.
     */
    public static final String ORC_ID = "tensura:orc";
    public static final String ORC_LORD = "tensura:orc_lord";
    public static final String ORC_DISASTER = "tensura:orc_disaster";
    public static final String LESSER_DAEMON = "tensura:lesser_daemon";
    public static final String GREATER_DAEMON = "tensura:greater_daemon";
    public static final String ARCH_DAEMON = "tensura:arch_daemon";
    public static final String PRIMORDIAL = "trnightmare:sentient_boss_primordial_daemon";
    /**
     * Six ids that `bossCandidates` shuffles into the daemon list from tier 3 on.
     */
    public static final List<String> PRIMORDIAL_COLORS = List.of(
            "trnightmare:sentient_boss_blanc",
            "trnightmare:sentient_boss_bleu",
            "trnightmare:sentient_boss_jaune",
            "trnightmare:sentient_boss_noir",
            "trnightmare:sentient_boss_vert",
            "trnightmare:sentient_boss_violet");
    public static final String FALMUTH_KNIGHT = "tensura:falmuth_knight";
    public static final String ANGEL_KNIGHT = "trnightmare:angel_knight";
    public static final String SERAPH = "trnightmare:seraph";
    public static final String HINATA = "tensura:hinata_sakaguchi";
    public static final String MICHAEL = "trnightmare:sentient_boss_michael_manas";
    public static final String CHARYBDIS = "tensura:charybdis";
    public static final String MEGALODON = "tensura:megalodon";
    public static final String COLOSSUS = "tensura:elemental_colossus";
    public static final String CHAOS_DRAGON = "trnightmare:chaos_dragon";
    public static final String ARMORSAURUS = "tensura:armorsaurus";
    public static final String KNIGHT_SPIDER = "tensura:knight_spider";
    public static final String BARGHEST = "tensura:barghest";
    /** Units of this roster that fly. */
    public static final Set<String> FLYERS = Set.of("tensura:megalodon", "tensura:charybdis", "trnightmare:chaos_dragon");

    private final String key;
    private final BossEvent.BossBarColor color;
    private final ChatFormatting style;
    private final boolean burns;
    private final boolean siegeCaptains;

    WorldRaidFaction(String key, BossEvent.BossBarColor color, ChatFormatting style, boolean burns, boolean siegeCaptains) {
        this.key = key;
        this.color = color;
        this.style = style;
        this.burns = burns;
        this.siegeCaptains = siegeCaptains;
    }

    public String key() {
        return this.key;
    }

    public BossEvent.BossBarColor color() {
        return this.color;
    }

    public ChatFormatting style() {
        return this.style;
    }

    public boolean burns() {
        return this.burns;
    }

    public boolean siegeCaptains() {
        return this.siegeCaptains;
    }

    public String langKey() {
        return "trnightmare.worldraid.faction." + this.key;
    }

    public static WorldRaidFaction byKey(String key) {
        // Matching ignores case, so "ORC" and "orc" both find ORC. A null key throws
        // NullPointerException, and an unknown key returns null, so callers must check the result.
        String k = key.toLowerCase(Locale.ROOT);
        for (WorldRaidFaction faction : values()) {
            if (faction.key.equals(k)) return faction;
        }
        return null;
    }

    /** 3 waves, +1 at tier 3, +1 at tier 5. */
    public static int waves(int tier) {
        // Tier 1 or 2 gives 3 waves, tier 3 or 4 gives 4, and tier 5 or more gives 5.
        return 3 + (tier >= 3 ? 1 : 0) + (tier >= 5 ? 1 : 0);
    }

    /** Rounded multiple of a base count, never negative. */
    private static int scaled(double base, double multiplier) {
        // `Math.round` rounds halves up, so 5 × 0.5 = 2.5 becomes 3; a negative multiplier clamps
        // to 0.
        return Math.max(0, (int) Math.round(base * multiplier));
    }

    /** A counted unit in a scripted wave. */
    public record Unit(String id, int count, Role role) {}

    public enum Role {
        GRUNT, CAPTAIN, BOSS, EXTRA
    }

    /** Grunt count for a wave, scaled by the multiplier; at least 1. */
    private static int grunts(int tier, int wave, double multiplier) {
        // Base is 3 + 2·tier + wave; tier 2, wave 1 gives 8, and a multiplier of 0.5 gives 4. The
        // floor of 1 holds even for a multiplier of 0.
        return Math.max(1, scaled(3 + 2 * tier + wave, multiplier));
    }

    /**
     * Boss candidates for the given tier, strongest first. Primordial colours are shuffled.
     */
    public List<String> bossCandidates(int tier, RandomSource random) {
        // A new mutable list on each call, so callers may change it freely.
        List<String> c = new ArrayList<>();
        switch (this) {
            case ORC -> {
                // The disaster comes before the lord from tier 2, so it is the first candidate
                // there.
                if (tier >= 2) c.add("tensura:orc_disaster");
                c.add(ORC_LORD);
            }
            case DAEMON -> {
                if (tier >= 5) c.add(PRIMORDIAL);
                if (tier >= 3) {
                    List<String> rainbow = new ArrayList<>(PRIMORDIAL_COLORS);
                    // Fisher–Yates shuffle over a copy, so the shared `PRIMORDIAL_COLORS` list is
                    // left untouched. At tier 5 the list holds 8 entries: the primordial, six
                    // shuffled colours, then the arch daemon.
                    for (int i = rainbow.size() - 1; i > 0; i--) {
                        int j = random.nextInt(i + 1);
                        String t = rainbow.get(i);
                        rainbow.set(i, rainbow.get(j));
                        rainbow.set(j, t);
                    }
                    c.addAll(rainbow);
                }
                c.add("tensura:arch_daemon");
            }
            case HOLY -> {
                if (tier >= 5) c.add(MICHAEL);
                c.add("tensura:hinata_sakaguchi");
            }
            case CALAMITY -> {
                if (tier >= 5) c.add("trnightmare:chaos_dragon");
                // A coin flip decides which of the two calamity beasts comes first; below tier 5
                // that one heads the list.
                if (random.nextBoolean()) {
                    c.add(CHARYBDIS);
                    c.add("tensura:elemental_colossus");
                } else {
                    c.add("tensura:elemental_colossus");
                    c.add(CHARYBDIS);
                }
            }
        }
        return c;
    }

    /**
     * The scripted composition of one wave, per faction. Calamity waves are built
     * from the escort pack of the given beast.
     */
    public List<Unit> wave(int tier, int wave, int waves, String beast, double multiplier) {
        int g = grunts(tier, wave, multiplier);
        // True when `wave` reaches the planned total, for example wave 4 of `waves(3)` = 4.
        boolean last = wave >= waves;
        List<Unit> units = new ArrayList<>();
        switch (this) {
            case ORC -> {
                units.add(new Unit("tensura:orc", g, Role.GRUNT));
                // Tier 4, wave 3 of 4 gives 2 lords, and the last wave gives 3. Tier 1 gives 0,
                // but the entry is still added, so consumers must accept zero counts.
                int lords = (wave >= 2 && tier >= 2 ? (tier >= 4 ? 2 : 1) : 0) + (last && tier >= 3 ? 1 : 0);
                units.add(new Unit(ORC_LORD, lords, Role.CAPTAIN));
            }
            case DAEMON -> {
                units.add(new Unit("tensura:lesser_daemon", g, Role.GRUNT));
                // Greater daemons grow with wave + tier − 3: none at tier 1, wave 1, and 2 ×
                // multiplier at tier 3, wave 2.
                units.add(new Unit("tensura:greater_daemon", scaled(Math.max(0, wave + tier - 3), multiplier), Role.GRUNT));
                units.add(new Unit("tensura:arch_daemon", tier >= 3 && wave >= 2 ? (tier >= 5 ? 2 : 1) : 0, Role.CAPTAIN));
            }
            case HOLY -> {
                units.add(new Unit(FALMUTH_KNIGHT, g, Role.GRUNT));
                units.add(new Unit("trnightmare:angel_knight",
                        tier >= 2 ? scaled(Math.max(1, wave - 1 + (tier >= 4 ? 1 : 0)), multiplier) : 0, Role.GRUNT));
                // Seraphs are not scaled by the multiplier: tier 4 from wave 2 gives 1, and tier 5
                // on the last wave gives 2.
                units.add(new Unit("trnightmare:seraph", (tier >= 4 && wave >= 2 ? 1 : 0) + (tier >= 5 && last ? 1 : 0), Role.CAPTAIN));
            }
            case CALAMITY -> units.addAll(escorts(beast, tier, g));
        }
        return units;
    }

    /** The calamity pack that runs with the given beast. */
    private static List<Unit> escorts(String beast, int tier, int g) {
        List<Unit> units = new ArrayList<>();
        // With g = 8, the chaos dragon pack is round(3.2) = 3 megalodons and 3 barghests.
        if ("trnightmare:chaos_dragon".equals(beast)) {
            units.add(new Unit(MEGALODON, Math.max(1, (int) Math.round(g * 0.4)), Role.GRUNT));
            units.add(new Unit("tensura:barghest", Math.max(1, (int) Math.round(g * 0.4)), Role.GRUNT));
        } else if ("tensura:elemental_colossus".equals(beast)) {
            units.add(new Unit("tensura:knight_spider", Math.max(1, (int) Math.round(g * 0.5)), Role.GRUNT));
            // With g = 8, the colossus pack has 4 knight spiders and 2 armorsaurus captains. With
            // g = 1 below tier 3, round(0.25) = 0, so no armorsaurus.
            units.add(new Unit("tensura:armorsaurus", Math.max(tier >= 3 ? 1 : 0, (int) Math.round(g * 0.25)), Role.CAPTAIN));
        } else {
            // Any other beast, including Charybdis or null, falls through to a megalodon pack: g =
            // 8 gives 5.
            units.add(new Unit(MEGALODON, Math.max(1, (int) Math.round(g * 0.6)), Role.GRUNT));
        }
        return units;
    }

    /** The escort that swarms in beside a spawned boss. */
    public List<Unit> bossEscort(int tier, String beast, double multiplier) {
        List<Unit> units = new ArrayList<>();
        // Uses wave 1's grunt count as the base. Tier 3 with a multiplier of 1 gives 10, so ORC
        // adds 5 orcs and CALAMITY builds its pack from 5.
        int g = grunts(tier, 1, multiplier);
        switch (this) {
            case ORC -> {
                // Integer division gives 1 lord at tiers 1–3 and 2 at tiers 4–5.
                units.add(new Unit(ORC_LORD, Math.max(1, tier / 2), Role.CAPTAIN));
                units.add(new Unit("tensura:orc", Math.max(2, g / 2), Role.GRUNT));
            }
            case DAEMON -> {
                // Greater daemons equal the tier and ignore the multiplier.
                units.add(new Unit("tensura:greater_daemon", tier, Role.GRUNT));
                units.add(new Unit("tensura:arch_daemon", tier >= 4 ? 1 : 0, Role.CAPTAIN));
            }
            case HOLY -> {
                units.add(new Unit("trnightmare:angel_knight", Math.max(1, tier - 1), Role.GRUNT));
                units.add(new Unit("trnightmare:seraph", tier >= 4 ? 1 : 0, Role.CAPTAIN));
            }
            case CALAMITY -> units.addAll(escorts(beast, tier, Math.max(2, g / 2)));
        }
        return units;
    }

    /** Units of a night invasion wave; from tier 2 about a third are elites. */
    public List<Unit> nightWave(int tier, int count) {
        List<Unit> units = new ArrayList<>();
        // Count 7 at tier 2 gives 2 elites and 5 base units. At count 0 from tier 2, the floors
        // still give 1 elite and 1 base.
        int elite = tier >= 2 ? Math.max(1, count / 3) : 0;
        int base = Math.max(1, count - elite);
        switch (this) {
            // ORC takes the whole count as plain grunts and ignores the elite split.
            case ORC -> units.add(new Unit("tensura:orc", count, Role.GRUNT));
            case DAEMON -> {
                units.add(new Unit("tensura:lesser_daemon", base, Role.GRUNT));
                units.add(new Unit("tensura:greater_daemon", elite, Role.GRUNT));
            }
            case HOLY -> {
                units.add(new Unit(FALMUTH_KNIGHT, base, Role.GRUNT));
                units.add(new Unit("trnightmare:angel_knight", elite, Role.GRUNT));
            }
            case CALAMITY -> {
                units.add(new Unit(MEGALODON, Math.max(1, base / 2), Role.GRUNT));
                // The base is split with the odd unit going to spiders: base 5 gives 2 megalodons
                // and 3 spiders.
                units.add(new Unit("tensura:knight_spider", Math.max(1, base - base / 2), Role.GRUNT));
                units.add(new Unit("tensura:barghest", elite, Role.GRUNT));
            }
        }
        return units;
    }

    /** The captain sent with a night raid. */
    public String nightCaptain(int tier) {
        return switch (this) {
            case ORC -> ORC_LORD;
            // Upgrades to the stronger captain from tier 4; ORC and CALAMITY use the same captain
            // at every tier.
            case DAEMON -> tier >= 4 ? "tensura:arch_daemon" : "tensura:greater_daemon";
            case HOLY -> tier >= 4 ? "trnightmare:seraph" : "trnightmare:angel_knight";
            case CALAMITY -> "tensura:armorsaurus";
        };
    }

    /** Entity ids belonging to this faction's roster. */
    public Set<String> roster() {
        // Contains grunt and captain ids only, not the boss ids from `bossCandidates`.
        return switch (this) {
            case ORC -> Set.of("tensura:orc", ORC_LORD, "tensura:orc_disaster");
            case DAEMON -> Set.of("tensura:lesser_daemon", "tensura:greater_daemon", "tensura:arch_daemon");
            case HOLY -> Set.of(FALMUTH_KNIGHT, "trnightmare:angel_knight", "trnightmare:seraph");
            case CALAMITY -> Set.of(MEGALODON, "tensura:knight_spider", "tensura:armorsaurus", "tensura:barghest");
        };
    }
}
