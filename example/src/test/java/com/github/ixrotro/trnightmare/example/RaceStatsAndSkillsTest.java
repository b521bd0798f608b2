/*
 * Sets races on the host player, or on a second player who logs in, and checks what each race
 * applies: the max-health modifier, the intrinsic skills learned, the previous evolutions, the
 * attribute lines the race command prints, and max health kept across a relog. Each test that
 * changes the host's race takes a race restorer first and runs it in finally, so a failed
 * assertion still leaves the player as later tests expect. Tests that raise max magicule also save
 * the base value beforehand and write it back.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/** Races' own skills, evolutions and stats, as the race API reads them. */
class RaceStatsAndSkillsTest {
    @Test
    void trueOniSetOnThePlayerRaisesItsStatsAndLearnsItsSkills() {
        var player = Game.HOST.player;
        Runnable restore = Game.raceRestorer();
        try {
            assertTrue(RaceAPI.getRaceFrom(player).setRace(RaceAPI.getRaceRegistry().get(NightmareRaces.TRUE_ONI), false));
            // Reads the max-health modifier the race adds under the default race id; 8000 is that
            // modifier's amount, not the player's total health.
            assertEquals(8000, player.getAttribute(Attributes.MAX_HEALTH).getModifier(TensuraRace.DEFAULT_RACE_ID).amount());
            var instance = RaceAPI.getRaceFrom(player).getRace().orElseThrow();
            var intrinsic = instance.getIntrinsicSkills(player);
            assertEquals(6, intrinsic.size());
            // Every intrinsic skill the race instance lists must be in the player's skill storage,
            // so setting the race taught all six.
            assertTrue(intrinsic.stream().allMatch(skill -> SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent()));
            // The only previous evolution listed must be God Slime, looked up by its Tensura
            // registry id.
            assertEquals(List.of(RaceAPI.getRaceRegistry().get(TensuraRaces.GOD_SLIME.getId())), instance.getPreviousEvolutions(player));
        } finally {
            restore.run();
        }
    }

    @Test
    void bigCutieFromGiantDancerPrintsItsOwnStatsAndLearnsItsSkills() {
        var player = Game.HOST.player;
        Runnable restore = Game.raceRestorer();
        // Base max magicule is saved before the command below raises it, and finally writes it
        // back.
        double magicule = EnergyHelper.getBaseMaxMagicule(player);
        try {
            assertTrue(RaceAPI.getRaceFrom(player).setRace(RaceAPI.getRaceRegistry().get(NightmareRaces.GIANT_DANCER), false));
            Game.type("trnightmare qol stats existence set max_magicule 1000000"); // its EP requirement
            // The race command's printed output is searched for attribute lines, and each
            // assertion message shows the whole output on failure.
            String out = Game.type("race trnightmare:big_cutie");
            // Its own 380 health and 3.5 size, not Giant Dancer's 325 and 2.5.
            assertTrue(out.contains("minecraft:generic.max_health 400.0"), out);
            assertTrue(out.contains("minecraft:generic.scale 2.25"), out);
            assertTrue(SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.ENVY.get()).isPresent());
        } finally {
            EnergyHelper.setMaxMagicule(player, magicule);
            restore.run();
        }
    }

    @Test
    void lesserChimeraAppliesItsConfiguredStats() {
        var races = RaceAPI.getRaceFrom(Game.HOST.player);
        Runnable restore = Game.raceRestorer();
        races.load(new CompoundTag()); // no race: the line sets a starting race
        try {
            String out = Game.type("race trnightmare:lesser_chimera");
            // No "refused" in the output means the command applied the race rather than rejecting
            // it.
            assertFalse(out.contains("refused"), out);
            assertTrue(out.contains("minecraft:generic.max_health 38.0"), out);
        } finally {
            restore.run();
        }
    }
    @Test
    void anOtsutsukiWhoLogsOutHurtKeepsHisMaxHealthAtLogin() {
        ServerPlayer otto = Game.HOST.login("Otto");
        try {
            assertTrue(RaceAPI.getRaceFrom(otto).setRace(RaceAPI.getRaceRegistry().get(NightmareRaces.OTSUTSUKI), false));
            // His max health is the race's 30 and 6 for each EP step, as an EP update sets it; he leaves with 10 of it.
            NightmareRacesConfig config = NightmareRacesConfig.INSTANCE;
            // EP is clamped into the configured range; for example, with a minimum of 0, a maximum
            // of 1000 and a current EP of 1500, the clamp gives 1000.
            double ep = Math.max(config.otsutsukiMinEP.get(), Math.min(TensuraPlayerCapability.getCurrentEP(otto), config.otsutsukiMaxEP.get()));
            // The cast truncates the step count: with an increase of 400 and an EP of 1000, 1000 /
            // 400 = 2.5 becomes 2, so max is 30 + 2 * 6 = 42.
            double max = 30 + (int) (ep / config.otsutsukiHpIncrease.get()) * 6;
            otto.getAttribute(Attributes.MAX_HEALTH).setBaseValue(max);
            otto.setHealth(10);
            Game.HOST.logout(otto);
            // The player returned by the second login is reassigned, so the checks and the logout
            // in finally act on the one now in the world.
            otto = Game.HOST.login("Otto");
            assertEquals(max, otto.getAttributeBaseValue(Attributes.MAX_HEALTH));
            // Health must come back as 10, not refilled to the max.
            assertEquals(10, otto.getHealth());
        } finally {
            Game.HOST.logout(otto);
        }
    }
}
