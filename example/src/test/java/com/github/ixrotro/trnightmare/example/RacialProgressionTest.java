package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.race.progression.RacialProgressionService;
import com.github.ixrotro.trnightmare.race.progression.RacialTree;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/** The racial progression service: tree parsing, free grants and resets, and the race gate. */
class RacialProgressionTest {
    private static final ResourceLocation TREE = ResourceLocation.fromNamespaceAndPath("trnightmare", "test_tree");

    private static RacialTree tree(String json) {
        return RacialTree.parse(TREE, JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    void parseRejectsAnUngatedTreeAndADanglingPrerequisite() {
        var ungated = assertThrows(JsonParseException.class, () -> tree("{\"nodes\":[]}"));
        assertTrue(ungated.getMessage().contains("needs a \"races\" list"), ungated.getMessage());
        var dangling = assertThrows(JsonParseException.class,
                () -> tree("{\"races\":[\"*\"],\"nodes\":[{\"id\":\"a\",\"requires\":[\"b\"]}]}"));
        assertTrue(dangling.getMessage().contains("requires unknown node 'b'"), dangling.getMessage());
    }

    @Test
    void grantFreeGivesTheRewardOnceAndResetForgetsTheNode() {
        var player = Game.HOST.player;
        RacialTree tree = tree("{\"races\":[\"*\"],\"nodes\":[{\"id\":\"a\",\"rewards\":{\"skills\":[\"trnightmare:magic_regeneration\"]}}]}");
        var skill = SkillAPI.getRegistry().get(ResourceLocation.parse("trnightmare:magic_regeneration"));
        try {
            assertFalse(RacialProgressionService.grantFree(player, tree, "missing"));
            assertTrue(RacialProgressionService.grantFree(player, tree, "a"));
            assertTrue(RacialProgressionService.owns(player, TREE, "a"));
            assertTrue(SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent(), "reward skill not learned");
            assertFalse(RacialProgressionService.grantFree(player, tree, "a"));
            assertTrue(RacialProgressionService.reset(player, tree));
            assertFalse(RacialProgressionService.owns(player, TREE, "a"));
            assertFalse(RacialProgressionService.reset(player, tree));
        } finally {
            SkillAPI.getSkillsFrom(player).forgetSkill(skill);
        }
    }

    @Test
    void raceGateMatchesStarAlwaysAndFullIdsOnlyForThatRace() {
        var player = Game.HOST.player;
        var races = RaceAPI.getRaceFrom(player);
        Runnable restore = Game.raceRestorer();
        try {
            races.setRace(RaceAPI.getRaceRegistry().get(ResourceLocation.parse("trnightmare:greater_chimera")), false);
            assertTrue(RacialProgressionService.raceMatches(List.of("*"), player));
            assertFalse(RacialProgressionService.raceMatches(List.of("trnightmare:lesser_chimera"), player));
            races.setRace(RaceAPI.getRaceRegistry().get(ResourceLocation.parse("trnightmare:lesser_chimera")), false);
            assertTrue(RacialProgressionService.raceMatches(List.of("trnightmare:lesser_chimera"), player));
            assertFalse(RacialProgressionService.raceMatches(List.of("lesser_chimera"), player));
        } finally {
            restore.run();
        }
    }
}
