/*
 * Adds a fixed set of race and unique-skill ids to Tensura's reincarnation config, gated by a flag
 * in the compat config. inject normalises the ids, then merges them into six race lists and two
 * skill lists. merge writes a list back through a ListSetter only when something was new.
 * Afterwards the flag is cleared and all configs are saved, so later startups skip the work. If
 * either config is not registered yet, inject logs and returns with the flag untouched, so a later
 * call retries.
 */
package com.github.ixrotro.trnightmare.compat.tensura;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.config.compat.TensuraCompatConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.config.ReincarnationConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class TensuraReincarnationConfigInjector {
    /**
     * These ids, like the skill ids, pass through sanitizeConfiguredIds, so an unparsable entry is
     * logged and skipped.
     */
    private static final List<String> RACES_TO_INJECT = List.of(
            "trnightmare:lesser_chimera",
            "trnightmare:lower_class_demon",
            "trnightmare:scholar",
            "trnightmare:lesser_fairy_race",
            "trnightmare:lesser_giant_clan",
            "trnightmare:lower_class_goddess",
            "trnightmare:body_double",
            "trnightmare:axolotl",
            "trnightmare:lesser_dragon",
            "trnightmare:lesser_mystic_fox"
    );

    private static final List<String> UNIQUE_SKILLS_TO_INJECT = List.of(
            "trnightmare:stripes",
            "trnightmare:lemegeton",
            "trnightmare:ending",
            "trnightmare:processor",
            "trnightmare:soul_shrine",
            "trnightmare:robotnic",
            "trnightmare:handler",
            "trnightmare:glorious",
            "trnightmare:witches_envy",
            "trnightmare:witches_greed",
            "trnightmare:lord_of_magewolves",
            "trnightmare:dominator",
            "trnightmare:time_traveler",
            "trnightmare:endorse",
            "trnightmare:freezing_flame",
            "trnightmare:tempter",
            "trnightmare:designer",
            "trnightmare:breaker",
            "trnightmare:deadly_poison",
            "trnightmare:coffin_of_darkness",
            "trnightmare:infinity",
            "trnightmare:sunshine",
            "trnightmare:divine_lightning",
            "trnightmare:elementalist",
            "trnightmare:stasis",
            "trnightmare:projection_sorcery",
            "trnightmare:elegy",
            "trnightmare:sentient_being",
            "trnightmare:gift",
            "trnightmare:saint",
            "trnightmare:investigator",
            "trnightmare:scavenger",
            "trnightmare:deluge",
            "trnightmare:imitator",
            "trnightmare:imaginator",
            "trnightmare:ventriloquist",
            "trnightmare:forest_guardian",
            "trnightmare:nemesis",
            "trnightmare:reprisal",
            "trnightmare:electromaster",
            "trnightmare:tusk",
            "trnightmare:draco"
    );

    private TensuraReincarnationConfigInjector() {
    }

    public static void inject() {
        Object compatConfigObj = ConfigRegistry.getConfig(TensuraCompatConfig.class);
        // The instanceof checks also reject null, so calling this before registration only logs a
        // warning.
        if (!(compatConfigObj instanceof TensuraCompatConfig compatConfig)) {
            TRNightmare.LOGGER.warn("Skipping reincarnation config injection: TensuraCompatConfig is not available yet.");
            return;
        }

        // When the flag is false, the method returns without logging or saving anything.
        if (!compatConfig.injectReincarnationEntriesOnNextStartup) {
            return;
        }

        Object configObj = ConfigRegistry.getConfig(ReincarnationConfig.class);
        if (!(configObj instanceof ReincarnationConfig config)) {
            TRNightmare.LOGGER.warn("Skipping reincarnation config injection: ReincarnationConfig is not available yet.");
            return;
        }

        // Each id becomes its parsed string form, and duplicates are dropped with list order kept.
        Set<String> raceIds = sanitizeConfiguredIds(RACES_TO_INJECT);
        Set<String> uniqueSkillIds = sanitizeConfiguredIds(UNIQUE_SKILLS_TO_INJECT);

        int addedRaces = 0;
        int addedSkills = 0;

        // Each field is passed twice: once to read it and once in a lambda that assigns the merged
        // copy back.
        addedRaces += merge(config.Races.startingRaces, raceIds, merged -> config.Races.startingRaces = merged);
        addedRaces += merge(config.Races.randomRaces, raceIds, merged -> config.Races.randomRaces = merged);
        addedRaces += merge(config.Races.reincarnationRaces, raceIds, merged -> config.Races.reincarnationRaces = merged);
        addedRaces += merge(config.Races.reincarnationRandomRaces, raceIds, merged -> config.Races.reincarnationRandomRaces = merged);
        addedRaces += merge(config.Races.reincarnationRacesMastered, raceIds, merged -> config.Races.reincarnationRacesMastered = merged);
        addedRaces += merge(config.Races.reincarnationRandomRacesMastered, raceIds, merged -> config.Races.reincarnationRandomRacesMastered = merged);

        addedSkills += merge(config.Skills.startingSkills, uniqueSkillIds, merged -> config.Skills.startingSkills = merged);
        addedSkills += merge(config.Skills.secondSkills, uniqueSkillIds, merged -> config.Skills.secondSkills = merged);

        // The flag is cleared and saved even when nothing was added, so the merge runs once each
        // time the flag is enabled.
        compatConfig.injectReincarnationEntriesOnNextStartup = false;
        ConfigRegistry.saveAllConfigs();

        // Counts sum across lists, so one race missing from all six lists counts as 6.
        if (addedRaces <= 0 && addedSkills <= 0) {
            TRNightmare.LOGGER.info("TRNightmare reincarnation config injector finished its one-time startup check; no missing Tensura entries were added.");
        } else {
            TRNightmare.LOGGER.info(
                    "Injected TRNightmare reincarnation entries into Tensura config (races +{}, uniques +{}).",
                    addedRaces,
                    addedSkills
            );
        }
    }

    private static Set<String> sanitizeConfiguredIds(Collection<String> configured) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (String entry : configured) {
            if (entry == null || entry.isBlank()) {
                continue;
            }

            // tryParse returns null for a malformed id instead of throwing.
            ResourceLocation parsed = ResourceLocation.tryParse(entry);
            if (parsed == null) {
                TRNightmare.LOGGER.warn("Ignoring invalid reincarnation injector id '{}'.", entry);
                continue;
            }

            // The parsed form is normalised; an id without a namespace gets the minecraft one.
            ids.add(parsed.toString());
        }
        return ids;
    }

    /**
     * Returns how many additions were new. Existing entries stay first, and null, blank and
     * duplicate entries are dropped from the result.
     */
    private static int merge(List<String> current, Collection<String> additions, ListSetter setter) {
        LinkedHashSet<String> merged = new LinkedHashSet<>();
        if (current != null) {
            for (String entry : current) {
                if (entry != null && !entry.isBlank()) {
                    merged.add(entry);
                }
            }
        }

        // The size is taken after cleaning, so removing blank existing entries never counts as an
        // addition.
        int before = merged.size();
        for (String entry : additions) {
            if (entry != null && !entry.isBlank()) {
                merged.add(entry);
            }
        }

        int added = merged.size() - before;
        // With nothing added, the original list object stays, including any null or blank entries.
        if (added > 0) {
            setter.set(new ArrayList<>(merged));
        }
        return added;
    }

    /**
     * Lets merge replace a config field, which a List reference alone cannot do.
     */
    @FunctionalInterface
    private interface ListSetter {
        void set(List<String> values);
    }
}
