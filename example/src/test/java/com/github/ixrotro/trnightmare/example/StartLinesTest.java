/*
 * Types commands as the host player and checks the changes they make to the world, the inventory,
 * entities, skills, races and stats. Each test saves what it touches, such as a block, the
 * player's position, race or game mode, and puts it back, often in a finally block, so the tests
 * can share one running game. The helper near finds entities by registry id around the player, for
 * checks on what summon and kill leave behind. The last test calls Host.main directly and captures
 * what it prints through Game.printed.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.ability.magic.misc.paper.PaperArt;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AkashicRecordsHelper;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.lord.DragonLordData;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The start's own lines and the game's commands it adds, typed as the player. */
class StartLinesTest {
    /**
     * Lists the entities within 16 blocks of the player's box in every direction whose type id as
     * text, such as trnightmare:harpy, equals the given one. The null excludes no entity.
     */
    private static List<Entity> near(String type) {
        return Game.HOST.level.getEntities((Entity) null, Game.HOST.player.getBoundingBox().inflate(16),
                e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString().equals(type));
    }

    @Test
    void aLineRunsWhereThePlayerStandsNow() {
        var player = Game.HOST.player;
        // The old x is kept so the player can be moved 40 blocks along x and then back.
        double x = player.getX();
        player.moveTo(x + 40, player.getY(), player.getZ());
        // The target is found from the new position, so the tilde coordinates must resolve to
        // where the player stands after the move.
        BlockPos below = player.blockPosition().below();
        var before = Game.HOST.level.getBlockState(below);
        try {
            Game.type("setblock ~ ~-1 ~ minecraft:stone");
            assertEquals(Blocks.STONE, Game.HOST.level.getBlockState(below).getBlock());
        } finally {
            // The old block state goes back before the player returns.
            Game.HOST.level.setBlock(below, before, 3);
            player.moveTo(x, player.getY(), player.getZ());
        }
    }

    @Test
    void summonBringsAModMobNearThePlayerAndRefusesAnUnknownOne() {
        // An unknown id must be refused while the line is parsed, with the resource-not-found key
        // in the output.
        assertTrue(Game.type("summon trnightmare:no_such_mob").contains("argument.resource.not_found"));
        // ~2 puts the harpy two blocks along x from the player, inside the 16-block range that
        // near searches.
        Game.type("summon trnightmare:harpy ~2 ~ ~");
        List<Entity> harpies = near("trnightmare:harpy");
        // The harpies are discarded before the count is checked, so a failed count still leaves
        // none behind.
        harpies.forEach(Entity::discard);
        assertEquals(1, harpies.size());
    }

    @Test
    void giveFillsTheInventory() {
        var inventory = Game.HOST.player.getInventory();
        int before = inventory.countItem(Items.DIAMOND);
        // 70 is more than one stack of 64, so the count checks diamonds spread over more than one
        // slot.
        Game.type("give Dev minecraft:diamond 70");
        assertEquals(before + 70, inventory.countItem(Items.DIAMOND));
        // Removes up to 70 diamonds again, bringing the count back to its starting value.
        inventory.clearOrCountMatchingItems(s -> s.is(Items.DIAMOND), 70, inventory);
    }

    @Test
    void aGivenModEffectActsAndClearEndsIt() {
        Zombie zombie = Game.zombie(3, 0);
        try {
            // The zombie's UUID serves as the target, and bleeding is given for 10 seconds at
            // amplifier 0.
            Game.type("effect give " + zombie.getUUID() + " trnightmare:bleeding 10 0");
            // 21 ticks, just over one second, give the effect time to act before the health check.
            Game.tick(21);
            assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "health " + zombie.getHealth());
            // Clearing by command must remove every active effect, not only bleeding.
            Game.type("effect clear " + zombie.getUUID());
            assertTrue(zombie.getActiveEffects().isEmpty());
        } finally {
            zombie.discard();
        }
    }

    @Test
    void killPostsTheDeathAndItsDrops() {
        // Summoned four blocks along x so that near finds it.
        Game.type("summon trnightmare:dragon_lord ~4 ~ ~");
        // Taken before the kill, so its UUID can still be read after it dies.
        Entity lord = near("trnightmare:dragon_lord").get(0);
        String out = Game.type("kill @e[type=trnightmare:dragon_lord]");
        List<Entity> drops = near("minecraft:item");
        drops.forEach(Entity::discard);
        lord.discard(); // its health rescale every 40 ticks can lift the dying Lord back to 1 health, and it would fight on
        // The saved lord data holds one entry per element. Only the element whose entry holds this
        // lord's UUID is reset.
        DragonLordData data = DragonLordData.get(Game.HOST.server);
        for (DragonElement element : DragonElement.values()) {
            if (lord.getUUID().equals(data.entry(element).uuid())) data.reset(element);
        }
        assertTrue(out.contains("trnightmare.dragon_lord.death"), out);
        assertFalse(drops.isEmpty());
    }

    @Test
    void asRunsTheLineAsASecondPlayerWhoLogsIn() {
        // The line runs as the second player, who logs in for it.
        Game.type("as Alex learn trnightmare:holy_cannon");
        var alex = Game.HOST.server.getPlayerList().getPlayerByName("Alex");
        Game.HOST.logout(alex);
        // Checks the player object kept from before the logout, which shows the learned skill was
        // stored on him.
        assertTrue(SkillAPI.getSkillsFrom(alex).getSkill(Game.id("holy_cannon")).isPresent());
    }

    @Test
    void learnGrantsASpellThroughTheLearningChecks() {
        // Taken before any change and run in the finally block.
        Runnable restore = Game.raceRestorer();
        try {
            Game.type("learn trnightmare:holy_cannon");
            assertTrue(SkillAPI.getSkillsFrom(Game.HOST.player).getSkill(Game.id("holy_cannon")).isPresent());
        } finally {
            restore.run();
        }
    }

    @Test
    void toggleTurnsASkillOnAndOffWithItsHooks() {
        Runnable restore = Game.raceRestorer();
        var player = Game.HOST.player;
        try {
            SkillAPI.getSkillsFrom(player).learnSkill(Game.skill("paper_wings"));
            Game.type("toggle trnightmare:paper_wings");
            assertTrue(PaperArt.hasFlight(player)); // its onToggleOn grants wing flight
            Game.type("toggle trnightmare:paper_wings");
            assertFalse(PaperArt.hasFlight(player));
        } finally {
            restore.run();
        }
    }

    @Test
    void raceSetsAStartingRaceThenEvolvesIntoANextOne() {
        Runnable restore = Game.raceRestorer();
        var races = RaceAPI.getRaceFrom(Game.HOST.player);
        try {
            // A race that is only reached by evolving is refused as a starting race.
            assertTrue(Game.type("race trnightmare:axolotl_wizard").contains("refused"));
            Game.type("race trnightmare:axolotl");
            Game.type("race trnightmare:axolotl_wizard");
            // Once axolotl is set, the wizard line is taken as an evolution and becomes the
            // current race.
            assertEquals(Game.id("axolotl_wizard"), races.getRace().orElseThrow().getRace().getRegistryName());
        } finally {
            restore.run();
        }
    }

    @Test
    void breakPostsTheBlockBreakToTheModsHandlers() {
        var player = Game.HOST.player;
        BlockPos below = player.blockPosition().below();
        var before = Game.HOST.level.getBlockState(below);
        // The helper's mined count and the custom and vanilla stat values are read first, so the
        // stats can be put back afterwards.
        int mined = AkashicRecordsHelper.bedrockMined(player);
        var custom = Stats.CUSTOM.get(AkashicRecordsHelper.STAT_BEDROCK_MINED);
        var vanilla = Stats.BLOCK_MINED.get(Blocks.BEDROCK);
        int customBefore = player.getStats().getValue(custom), vanillaBefore = player.getStats().getValue(vanilla);
        Game.HOST.level.setBlock(below, Blocks.BEDROCK.defaultBlockState(), 3);
        try {
            assertTrue(Game.type("break ~ ~-1 ~").contains("Did not break")); // survival can't break bedrock
            // Creative mode lets the break through, and the helper's count must then rise by
            // exactly one.
            player.setGameMode(GameType.CREATIVE);
            Game.type("break ~ ~-1 ~");
            assertEquals(mined + 1, AkashicRecordsHelper.bedrockMined(player));
        } finally {
            player.setGameMode(GameType.SURVIVAL);
            // Both stats are set back to their old values so later tests read the same mined
            // count.
            player.getStats().setValue(player, custom, customBefore);
            player.getStats().setValue(player, vanilla, vanillaBefore);
            Game.HOST.level.setBlock(below, before, 3);
        }
    }

    @Test
    void dataWithoutAFolderPrintsTheUsage() {
        assertTrue(Game.printed(() -> {
            try {
                // Passing --data with no folder after it must print the usage line.
                Host.main(new String[] {"--data"});
            } catch (Exception e) {
                // Checked exceptions from main are wrapped because the Runnable passed to printed
                // cannot throw them.
                throw new IllegalStateException(e);
            }
        }).contains("Usage: --data <folder>"));
    }
}
