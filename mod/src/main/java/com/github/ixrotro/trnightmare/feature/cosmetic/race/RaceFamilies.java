/*
 * Works out which cosmetic families a living entity belongs to by matching its race against lists
 * of race ids and tags read from RaceCosmeticConfig. The two-argument families gathers them, in
 * order: the effect-based family, the clan number, the entity's own race, and then, for server
 * players with borrowing on, the races and clans the player has analyzed. Every race goes through
 * add, which calls matches once per family list and once per custom-family line. matches keeps
 * parsed tag keys in a shared static cache. clanOverride and allCosmetics run the same matching
 * against the clan and all-cosmetic lists.
 */
package com.github.ixrotro.trnightmare.feature.cosmetic.race;

import com.github.ixrotro.trnightmare.config.cosmetic.RaceCosmeticConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** Resolves an entity to the race-cosmetic families it belongs to. */
public final class RaceFamilies {
    public static final String DAEMON = "daemon";
    public static final String HARPY = "harpy";
    public static final String MERFOLK = "merfolk";
    public static final String ONI = "oni";
    public static final String SLIME = "slime";
    public static final String BEASTFOLK = "beastfolk";
    public static final String DIREWOLF = "direwolf";
    public static final String VAMPIRE = "vampire";
    public static final String MYSTIC_FOX = "mystic_fox";
    public static final String GODDESS_CLAN = "goddess_clan";
    public static final String FAIRY_CLAN = "fairy_clan";
    public static final String DEMON_CLAN = "demon_clan";
    public static final String GOBLIN = "goblin";
    public static final String ELF = "elf";
    public static final String LIZARDMAN = "lizardman";
    public static final String WIGHT = "wight";
    public static final String NEXT_GENERATION = "next_generation";
    public static final String ORC = "orc";
    public static final String DRAGON = "dragon";
	public static final String THE_ONE = "the_one";
    public static final String AXOLOTL = "axolotl";
    public static final String SERPENT_SLIME = "serpent_slime";

    /** Marker family added for races configured as all-cosmetic. */
    public static final String ALL = "*";

	/**
	 * Maps a tag id (without its leading '#') to its race tag key, so each id is parsed only once
	 * across all calls.
	 */
	private static final Map<String, TagKey<ManasRace>> TAGS = new HashMap<>();

    /**
     * Exact race ids always treated as goddess clan by clanOverride, on top of the configured
     * goddess list.
     */
    private static final List<String> MYSTICISM_ANGELS = List.of(
            "mysticism:lesser_angel", "mysticism:greater_angel", "mysticism:arch_angel", "mysticism:cherub", "mysticism:seraph", "mysticism:mystic_angel",
            "mysticism:fallen_lesser_angel", "mysticism:fallen_greater_angel", "mysticism:fallen_arch_angel", "mysticism:fallen_cherub", "mysticism:fallen_seraph",
			"mysticism:lesser_fallen", "mysticism:greater_fallen", "mysticism:arch_fallen", "mysticism:fallen_lord", "mysticism:fallen",
			"mysticism:tengu", "mysticism:tengu_saint", "mysticism:divine_tengu"
    );

    private RaceFamilies() {
    }

    /** @return the entity's active Mana's Race, or null when it has none. */
	public static @Nullable ManasRaceInstance race(LivingEntity entity) {
		// RaceAPI gives an Optional race, which is turned into null here so callers can use a
		// plain null check.
		Optional<ManasRaceInstance> race = RaceAPI.getRaceFrom(entity).getRace();
		return race.orElse(null);
	}

    /** Whether the Race equals, or carries the tag of, any of {@code entries}. */
    public static boolean matches(@Nullable ManasRaceInstance race, List<String> entries) {
        if (race == null || entries == null || entries.isEmpty()) {
            return false;
        }
        ResourceLocation id = race.getRaceId();
        // A race with no id gets an empty key; since empty entries are skipped below, such a race
        // can only match through a tag entry.
        String key = id == null ? "" : id.toString();
        for (String raw : entries) {
            // Entries are trimmed and lowercased, so " #Foo:Bar " is read as the tag foo:bar.
            String entry = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
            if (entry.isEmpty()) {
                continue;
            }
            // A leading '#' marks a tag entry; any other entry must equal the race id string
            // exactly.
            if (entry.startsWith("#")) {
                TagKey<ManasRace> tag = tag(entry.substring(1));
                if (tag != null && race.is(tag)) {
                    return true;
                }
            } else if (entry.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /** Lazily-built tag key for {@code id}, cached per entry. */
    private static @Nullable TagKey<ManasRace> tag(String id) {
        // A HashMap's computeIfAbsent stores nothing when the function returns null, so an
        // unparseable id is parsed again on every call and is never treated as a match.
        return TAGS.computeIfAbsent(id, key -> {
            ResourceLocation location = ResourceLocation.tryParse(key);
            return location == null ? null : TagKey.create(RaceAPI.getRaceRegistryKey(), location);
        });
    }

    /** @return the cosmetic families {@code entity} counts, built-in plus configured. */
    public static Set<String> families(LivingEntity entity, int clan) {
        // Borrowing is on by default, so analyzed races and clans count and the all-cosmetic
        // marker can be added.
        return families(entity, clan, true);
    }

    /**
     * @param borrowed whether the races and clans the player has analyzed count, and whether
     *     the all-cosmetic marker is added.
     */
    public static Set<String> families(LivingEntity entity, int clan, boolean borrowed) {
        // A linked set keeps insertion order and drops duplicates, so a family reached through
        // several paths appears once.
        Set<String> out = new LinkedHashSet<>();
		if (entity.hasEffect(NightmareMobEffects.THE_ONE)) out.add(THE_ONE);
        // Only clan numbers 1 to 3 add a family; 0 and any other value add nothing.
        switch (clan) {
            case 1 -> out.add(GODDESS_CLAN);
			case 2 -> out.add(FAIRY_CLAN);
			case 3 -> out.add(DEMON_CLAN);
			default -> { }
		}
		RaceCosmeticConfig cfg = RaceCosmeticConfig.get();
		ManasRaceInstance race = race(entity);
        if (race != null) {
            add(out, race, cfg, borrowed);
		}
        if (borrowed && entity instanceof ServerPlayer player) {
            // Analyzed races grant their cosmetics like any race.
            for (ManasRaceInstance analyzed : AnalyzedRaces.races(player)) {
                // Analyzed races always pass true, so they can add the all-cosmetic marker.
                add(out, analyzed, cfg, true);
            }
			// Analyzed clans are bit flags indexed by clan number (1 goddess, 2 fairy, 3 demon).
            int clans = AnalyzedRaces.clans(player);
            // Bit n stands for clan number n, so bit 0 is unused; for example clans = 6 (binary
            // 110) sets bits 1 and 2 and adds the goddess and fairy clans.
            if ((clans >> 1 & 1) != 0) out.add(GODDESS_CLAN);
            if ((clans >> 2 & 1) != 0) out.add(FAIRY_CLAN);
            if ((clans >> 3 & 1) != 0) out.add(DEMON_CLAN);
        }
        return out;
    }

    /**
     * Adds every built-in family whose config list matches the race, then the configured custom
     * families.
     */
    private static void add(Set<String> out, ManasRaceInstance race, RaceCosmeticConfig cfg, boolean borrowed) {
        if (matches(race, cfg.daemonRaces)) out.add(DAEMON);
		if (matches(race, cfg.harpyRaces)) out.add(HARPY);
		if (matches(race, cfg.merfolkRaces)) out.add(MERFOLK);
		if (matches(race, cfg.oniRaces)) out.add(ONI);
		if (matches(race, cfg.slimeRaces)) out.add(SLIME);
		if (matches(race, cfg.beastfolkRaces)) out.add(BEASTFOLK);
		if (matches(race, cfg.direwolfRaces)) out.add(DIREWOLF);
		if (matches(race, cfg.vampireRaces)) out.add(VAMPIRE);
		if (matches(race, cfg.mysticFoxRaces)) out.add(MYSTIC_FOX);
		if (matches(race, cfg.goblinRaces)) out.add(GOBLIN);
		if (matches(race, cfg.elfRaces)) out.add(ELF);
		if (matches(race, cfg.lizardmanRaces)) out.add(LIZARDMAN);
		if (matches(race, cfg.wightRaces)) out.add(WIGHT);
		if (matches(race, cfg.nextGenerationRaces)) out.add(NEXT_GENERATION);
		if (matches(race, cfg.orcRaces)) out.add(ORC);
        if (matches(race, cfg.dragonRaces)) out.add(DRAGON);
        if (matches(race, cfg.axolotlRaces)) out.add(AXOLOTL);
        if (matches(race, cfg.serpentSlimeRaces)) out.add(SERPENT_SLIME);
		// The all-cosmetics marker is only added when borrowed races count.
		if (borrowed && matches(race, cfg.allCosmeticRaces)) out.add(ALL);
        for (String line : cfg.customFamilies) {
            int eq = line == null ? -1 : line.indexOf('=');
            // A line with no '=' gives -1, and a line starting with '=' gives 0; both are skipped
            // because there is no family name.
            if (eq <= 0) continue;
            String family = line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            List<String> entries = new ArrayList<>();
            // For example "kitsune=#example:foxes, example:fox" gives family "kitsune" with a tag
            // entry and an exact-id entry; empty parts are ignored by matches.
            for (String part : line.substring(eq + 1).split(",")) {
                entries.add(part.trim());
            }
            if (!family.isEmpty() && matches(race, entries)) {
                out.add(family);
            }
        }
    }

	/** @return whether the race equals, or carries the tag of, any "all cosmetics" entry. */
	public static boolean allCosmetics(@Nullable ManasRaceInstance race) {
		return matches(race, RaceCosmeticConfig.get().allCosmeticRaces);
	}

	/** @return the clan the race's config assigns (1 goddess, 2 fairy, 3 demon, 0 = none). */
	public static int clanOverride(@Nullable ManasRaceInstance race) {
		if (race == null) {
			return 0;
		}
		RaceCosmeticConfig cfg = RaceCosmeticConfig.get();
		// The demon list is checked first, so a race that is listed for both demon and goddess
		// gets 3; goddess in turn wins over fairy.
		if (matches(race, cfg.demonClanRaces)) {
			return 3;
		}
		if (matches(race, cfg.goddessClanRaces) || matches(race, MYSTICISM_ANGELS)) {
			return 1;
		}
		if (matches(race, cfg.fairyClanRaces)) {
			return 2;
		}
		return 0;
	}
}
