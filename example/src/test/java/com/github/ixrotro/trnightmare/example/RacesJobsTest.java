/*
 * Checks race registration and evolution the way the running game performs them. Every race id
 * named by the code and by the reincarnation config must be in the race registry. Chosen dragon,
 * elf and demon lines must evolve to their expected next tier through RaceHelper.evolveRace, while
 * last tiers must refuse. Other tests read the demon clan tier, run the dragon factor command for
 * a player without a race, check the Slime Drake's stats and skills, and rewrite the races config
 * file to test the Giant Warrior's EP gate. Each test that changes the host's race runs a race
 * restorer in finally.
 */
package com.github.ixrotro.trnightmare.example;

import static com.github.ixrotro.trnightmare.example.Game.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraReincarnationConfigInjector;
import com.github.ixrotro.trnightmare.config.compat.TensuraCompatConfig;
import com.github.ixrotro.trnightmare.race.DemonClan;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.config.ReincarnationConfig;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.fml.config.ModConfig;
import org.junit.jupiter.api.Test;

/** The mod's races as the start registers them, evolved the way the game evolves them. */
class RacesJobsTest {
    @Test
    void everyRaceIdTheCodeNamesIsRegistered() throws IllegalAccessException {
        // Reading HOST makes the Game class initialize before any registry is read.
        Game.HOST.hashCode();
        List<ResourceLocation> named = new ArrayList<>();
        // getFields returns only public fields, and only those holding a ResourceLocation count as
        // race ids; any other constant is skipped.
        for (Field field : NightmareRaces.class.getFields()) {
            if (field.get(null) instanceof ResourceLocation rl) named.add(rl);
        }
        for (Field field : NeoNightmareRaces.class.getFields()) {
            // This class holds registry suppliers, so their ids are taken instead of the values.
            if (field.get(null) instanceof RegistrySupplier<?> supplier) named.add(supplier.getId());
        }
        // The starting races the mod merges into the reincarnation config on its next startup.
        ReincarnationConfig reincarnation = ConfigRegistry.getConfig(ReincarnationConfig.class);
        var starting = reincarnation.Races.startingRaces;
        // The starting list is emptied first so the ids read back are the ones the injector adds,
        // not ones already configured.
        reincarnation.Races.startingRaces = List.of();
        ConfigRegistry.getConfig(TensuraCompatConfig.class).injectReincarnationEntriesOnNextStartup = true;
        TensuraReincarnationConfigInjector.inject();
        for (String race : reincarnation.Races.startingRaces) named.add(ResourceLocation.parse(race));
        // The configured starting races are put back once the injected ones have been collected.
        reincarnation.Races.startingRaces = starting;
        // A sorted set lists each missing id once, in order, in the failure message.
        TreeSet<String> missing = new TreeSet<>();
        for (ResourceLocation race : named) {
            if (!RaceAPI.getRaceRegistry().contains(race)) missing.add(race.toString());
        }
        // Requiring more than 200 names keeps the emptiness check below from passing when
        // reflection or injection found almost nothing.
        assertTrue(named.size() > 200, "named: " + named.size());
        assertTrue(missing.isEmpty(), "not registered: " + missing);
    }

    @Test
    void dragonLineEvolvesPastTheDragonLordAndHolyAndCursedLines() {
        var player = Game.HOST.player;
        var races = RaceAPI.getRaceFrom(player);
        Runnable restore = Game.raceRestorer();
        try {
            // Each pair is a race and the single next evolution it must offer; the loop sets each
            // race fresh rather than chaining from the previous step.
            String[][] steps = {{"dragon_lord", "divine_dragon_lord"}, {"heavenly_dragon", "divine_heavenly_dragon"},
                    {"gehenna_dragon", "divine_gehenna_dragon"}, {"lesser_zombie_dragon", "medium_zombie_dragon"}};
            for (String[] step : steps) {
                assertTrue(races.setRace(RaceAPI.getRaceRegistry().get(id(step[0])), false), step[0]);
                ManasRaceInstance instance = races.getRace().orElseThrow();
                // The next evolutions must be exactly that one race, so a second candidate also
                // fails the check.
                assertEquals(List.of(RaceAPI.getRaceRegistry().get(id(step[1]))),
                        instance.getRace().getNextEvolutions(instance, player), step[0]);
                // Evolving with false must succeed and land on the second id of the pair.
                assertTrue(RaceHelper.evolveRace(player, false), step[0]);
                assertEquals(id(step[1]), races.getRace().orElseThrow().getRaceId());
            }
        } finally {
            restore.run();
        }
    }

    @Test
    void theRuinDragonEvolvesNoFurther() {
        var player = Game.HOST.player;
        Runnable restore = Game.raceRestorer();
        try {
            // The Ruin Dragon must refuse to evolve whichever boolean is passed.
            assertTrue(RaceAPI.getRaceFrom(player).setRace(RaceAPI.getRaceRegistry().get(NightmareRaces.RUIN_DRAGON), false));
            assertFalse(RaceHelper.evolveRace(player, false));
            assertFalse(RaceHelper.evolveRace(player, true));
        } finally {
            restore.run();
        }
    }

    @Test
    void theLastShadowDragonGiantAndManasTiersEvolveNoFurther() {
        var player = Game.HOST.player;
        Runnable restore = Game.raceRestorer();
        try {
            // Each row pairs a last tier with its single previous evolution.
            ResourceLocation[][] lastAndPrevious = {{NightmareRaces.TYRANT_SHADOW_DRAGON, NightmareRaces.GREATER_SHADOW_DRAGON},
                    {NightmareRaces.GIANT_KING, NightmareRaces.FANG_OF_EARTH}, {NightmareRaces.GIANT_QUEEN, NightmareRaces.EARTHSHAKER_DANCER},
                    {NightmareRaces.GOD_OF_EARTH, NightmareRaces.ONE_EYED_GOD}, {NightmareRaces.MANAS, NightmareRaces.EINHERJAR}};
            for (ResourceLocation[] step : lastAndPrevious) {
                assertTrue(RaceAPI.getRaceFrom(player).setRace(RaceAPI.getRaceRegistry().get(step[0]), false));
                ManasRaceInstance instance = RaceAPI.getRaceFrom(player).getRace().orElseThrow();
                assertEquals(List.of(RaceAPI.getRaceRegistry().get(step[1])), instance.getPreviousEvolutions(player), step[0].toString());
                // The cast expects each last tier to be a DefaultRace, and none of them may offer
                // a harvest festival evolution.
                assertNull(((DefaultRace) instance.getRace()).getHarvestFestivalEvolution(instance, player), step[0].toString());
                // Both evolve calls must fail, whichever boolean is passed.
                assertFalse(RaceHelper.evolveRace(player, false), step[0].toString());
                assertFalse(RaceHelper.evolveRace(player, true), step[0].toString());
            }
        } finally {
            restore.run();
        }
    }

    @Test
    void theAxolotlWizardIsNotOfferedItself() {
        Runnable restore = Game.raceRestorer();
        try {
            assertTrue(RaceAPI.getRaceFrom(Game.HOST.player).setRace(RaceAPI.getRaceRegistry().get(NightmareRaces.AXOLOTL_WIZARD), false));
            // Asking the race command for the race the player already has must print a refusal.
            assertTrue(Game.type("race trnightmare:axolotl_wizard").contains("refused"));
        } finally {
            restore.run();
        }
    }

    @Test
    void theIgnorantAndDevilPitchElvesAndTheMidAndHighClassDemonsAwakenIntoTheNextTier() {
        var player = Game.HOST.player;
        var races = RaceAPI.getRaceFrom(player);
        Runnable restore = Game.raceRestorer();
        try {
            // Each row is a starting race followed by the two tiers it must reach through two
            // successive evolve calls with true.
            ResourceLocation[][] lines = {{NightmareRaces.IGNORANT_PITCH_ELF, NightmareRaces.DEVIL_PITCH_ELF, NightmareRaces.VILE_PITCH_ELF},
                    {NightmareRaces.MID_CLASS_DEMON, NightmareRaces.HIGH_CLASS_DEMON, NightmareRaces.DEMON_KNIGHT}};
            for (ResourceLocation[] line : lines) {
                assertTrue(races.setRace(RaceAPI.getRaceRegistry().get(line[0]), false), line[0].toString());
                // The call's result is not asserted; the test checks the race id read after it.
                RaceHelper.evolveRace(player, true);
                assertEquals(line[1], races.getRace().orElseThrow().getRaceId());
                RaceHelper.evolveRace(player, true);
                assertEquals(line[2], races.getRace().orElseThrow().getRaceId());
            }
        } finally {
            restore.run();
        }
    }

    @Test
    void theAbyssScourgeEvolvesByDefaultIntoANextRace() {
        var player = Game.HOST.player;
        var races = RaceAPI.getRaceFrom(player);
        Runnable restore = Game.raceRestorer();
        try {
            assertTrue(races.setRace(RaceAPI.getRaceRegistry().get(NightmareRaces.ABYSS_SCOURGE), false));
            // Evolving with false from the Abyss Scourge must succeed and land on the Shatter
            // Dragon.
            assertTrue(RaceHelper.evolveRace(player, false));
            assertEquals(NightmareRaces.SHATTER_DRAGON, races.getRace().orElseThrow().getRaceId());
        } finally {
            restore.run();
        }
    }

    @Test
    void demonClanTierReadsTheRegisteredDemonRaces() {
        var races = RaceAPI.getRaceFrom(Game.HOST.player);
        Runnable restore = Game.raceRestorer();
        try {
            assertTrue(races.setRace(RaceAPI.getRaceRegistry().get(NightmareRaces.HIGH_CLASS_DEMON), false));
            // High Class Demon reads as tier 2 and Demon Prince as tier 4; both races are set
            // directly, so no evolution path between them is involved.
            assertEquals(2, DemonClan.tier(Game.HOST.player));
            assertTrue(races.setRace(RaceAPI.getRaceRegistry().get(NightmareRaces.DEMON_PRINCE), false));
            assertEquals(4, DemonClan.tier(Game.HOST.player));
        } finally {
            restore.run();
        }
    }

    @Test
    void dragonFactorChangesForAPlayerWithoutARace() {
        var storage = SkillAPI.getSkillsFrom(Game.HOST.player);
        var races = RaceAPI.getRaceFrom(Game.HOST.player);
        Runnable restore = Game.raceRestorer();
        races.load(new CompoundTag()); // no race
        // Learning the haki skill must succeed, and finally forgets it again.
        assertTrue(storage.learnSkill(IntrinsicSkills.DRAGON_FACTOR_HAKI.get()));
        try {
            // Both element changes run and their outputs are joined, so one pair of checks covers
            // both: neither may print death_locked, and the success key must appear.
            String out = Game.type("trnightmare dragonfactor fire") + Game.type("trnightmare dragonfactor water");
            assertFalse(out.contains("death_locked"), out);
            assertTrue(out.contains("trnightmare.command.dragonfactor.success"), out);
        } finally {
            storage.forgetSkill(IntrinsicSkills.DRAGON_FACTOR_HAKI.get());
            restore.run();
        }
    }

    @Test
    void slimeDrakeRaisesItsAttributesAndTeachesItsIntrinsicSkills() {
        var player = Game.HOST.player;
        var races = RaceAPI.getRaceFrom(player);
        Runnable restore = Game.raceRestorer();
        try {
            assertTrue(races.setRace(RaceAPI.getRaceRegistry().get(NightmareRaces.SLIME_DRAKE), false));
            assertEquals(8000, player.getAttribute(Attributes.MAX_HEALTH).getModifier(TensuraRace.DEFAULT_RACE_ID).amount());
            ManasRaceInstance instance = races.getRace().orElseThrow();
            var intrinsic = instance.getIntrinsicSkills(player);
            assertEquals(6, intrinsic.size());
            assertTrue(intrinsic.stream().allMatch(skill -> SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent()));
            assertEquals(List.of(RaceAPI.getRaceRegistry().get(TensuraRaces.GOD_SLIME.getId())),
                    instance.getRace().getPreviousEvolutions(instance, player));
        } finally {
            restore.run();
        }
    }

    @Test
    void theGiantWarriorsEpRequirementIsTheOneInTheRacesFile() throws Exception {
        // The path is relative to the working directory the game runs from.
        Path file = Path.of("config", "tensura-reincarnated", "trnightmare-races.toml");
        // The file's text is saved so finally can write it back unchanged.
        String saved = Files.readString(file);
        Runnable restore = Game.raceRestorer();
        double magicule = EnergyHelper.getBaseMaxMagicule(Game.HOST.player);
        // Reloads each loaded config whose file name ends with the races file's name, so edits on
        // disk take effect without a restart.
        Runnable reload = () -> Game.HOST.container.getConfigs().stream()
                .filter(config -> config.getFileName().endsWith("trnightmare-races.toml")).forEach(ModConfig::load);
        try {
            // replaceFirst treats the pattern as a regex, and .* stops at the end of the line, so
            // only the value on the first giantWarriorEP line is replaced.
            Files.writeString(file, saved.replaceFirst("giantWarriorEP = .*", "giantWarriorEP = 600000.0"));
            reload.run();
            RaceAPI.getRaceFrom(Game.HOST.player).load(new CompoundTag()); // no race: the line sets a starting race
            // The race command sets Lesser Giant Clan first, and the Giant Warrior is then
            // requested from that race.
            Game.type("race trnightmare:lesser_giant_clan");
            Game.type("trnightmare qol stats existence set max_magicule 599999");
            // At 599999, one magicule below the configured 600000, the request must be refused.
            assertTrue(Game.type("race trnightmare:giant_warrior").contains("refused"));
            Game.type("trnightmare qol stats existence set max_magicule 600000");
            // At exactly 600000 the race is given, so the requirement is met when max magicule
            // equals it.
            assertTrue(Game.type("race trnightmare:giant_warrior").contains("Race: trnightmare:giant_warrior"));
        } finally {
            // Writing back the saved text and reloading restores the original value before the
            // magicule and the race are restored.
            Files.writeString(file, saved);
            reload.run();
            EnergyHelper.setMaxMagicule(Game.HOST.player, magicule);
            restore.run();
        }
    }
}
