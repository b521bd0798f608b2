/*
 * Exercises the racial progression service on trees built from JSON strings and on the
 * electromaster tree the game loads. A tree must name the races it is gated to and every node it
 * requires. Free grants give a node's rewards once, reset forgets owned nodes, and the race gate
 * matches "*" or a full race id. The last test buys a node through the network payload and checks
 * that magisteel then holds the falling player up.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.network.play2server.RacialProgressionActionPayload;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionManager;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionService;
import com.github.ixrotro.trnightmare.race.progression.RacialTree;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The racial progression service: tree parsing, free grants and resets, the race gate, and the skills' trees. */
class RacialProgressionTest {
    /**
     * One id is shared by every tree built here, so ownership checks can name it directly.
     */
    private static final ResourceLocation TREE = ResourceLocation.fromNamespaceAndPath("trnightmare", "test_tree");

    /**
     * Parses a JSON string into a RacialTree under the shared id; malformed JSON or a rejected
     * tree throws.
     */
    private static RacialTree tree(String json) {
        return RacialTree.parse(TREE, JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    void parseRejectsAnUngatedTreeAndADanglingPrerequisite() {
        // A tree with nodes but no races list is rejected.
        var ungated = assertThrows(JsonParseException.class, () -> tree("{\"nodes\":[]}"));
        assertTrue(ungated.getMessage().contains("needs a \"races\" list"), ungated.getMessage());
        // Node a requires node b, which the tree never defines.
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
            // A node id the tree lacks grants nothing.
            assertFalse(RacialProgressionService.grantFree(player, tree, "missing"));
            assertTrue(RacialProgressionService.grantFree(player, tree, "a"));
            assertTrue(RacialProgressionService.owns(player, TREE, "a"));
            assertTrue(SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent(), "reward skill not learned");
            // A second grant of a node already owned returns false.
            assertFalse(RacialProgressionService.grantFree(player, tree, "a"));
            assertTrue(RacialProgressionService.reset(player, tree));
            assertFalse(RacialProgressionService.owns(player, TREE, "a"));
            // Reset returns false once nothing in the tree is owned.
            assertFalse(RacialProgressionService.reset(player, tree));
        } finally {
            // The reward skill is forgotten in finally so the host does not keep it into later
            // tests.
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
            // A bare path without a namespace does not match, even for the player's current race.
            assertFalse(RacialProgressionService.raceMatches(List.of("lesser_chimera"), player));
        } finally {
            restore.run();
        }
    }

    @Test
    void aLodestoneRiderBoughtInTheElectromasterTreeLetsMagisteelHoldDevUp() {
        var player = Game.HOST.player;
        var level = player.serverLevel();
        double x = player.getX(), y = player.getY(), z = player.getZ();
        float yRot = player.getYRot(), xRot = player.getXRot();
        // The magisteel block sits two blocks along +x from the player's block column at y 98, two
        // blocks below where the player is later teleported.
        String magisteel = ((int) Math.floor(x) + 2) + " 98 " + (int) Math.floor(z);
        Runnable restore = Game.raceRestorer();
        try {
            Game.type("learn trnightmare:electromaster");
            var electromaster = SkillAPI.getSkillsFrom(player).getSkill(Game.skill("electromaster")).orElseThrow();
            electromaster.setMastery(electromaster.getMaxMastery()); // levitation needs the skill toggled and mastered
            Game.type("toggle trnightmare:electromaster");
            // The node is bought through the same payload a client sends, naming the tree and the
            // node.
            PacketDistributor.sendToServer(new RacialProgressionActionPayload(1, "trnightmare:electromaster", "lodestone_rider"));
            // Two ticks pass so the payload is handled before ownership is read.
            Game.tick(2);
            assertTrue(RacialProgressionService.owns(player, Game.id("electromaster"), "lodestone_rider"));
            Game.type("setblock " + magisteel + " tensura:low_magisteel_block");
            player.teleportTo(level, x, 100, z, yRot, xRot); // in the air, the block beside and below
            // Starting the fall distance at 5 lets the check below tell a reset fall apart from
            // one that continued.
            player.fallDistance = 5;
            Game.tick(2); // the first tick after the teleport still finds Dev on the ground it stood on
            // Held up, the fall starts over; else the 5 blocks fallen so far stay and grow.
            assertTrue(player.fallDistance < 1, "magisteel didn't hold Dev up: fell " + player.fallDistance);
        } finally {
            Game.type("setblock " + magisteel + " minecraft:air");
            var tree = RacialProgressionManager.INSTANCE.get(Game.id("electromaster"));
            // The tree may not be loaded, so reset runs only when the manager returns one.
            if (tree != null) RacialProgressionService.reset(player, tree);
            restore.run();
            // Position, rotation and fall distance are put back after the race is restored.
            player.teleportTo(level, x, y, z, yRot, xRot);
            player.fallDistance = 0;
        }
    }
}
