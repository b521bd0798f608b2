/*
 * Checks content that comes from data files and registries once the game runs: the
 * ultimate-evolution menu behind a game rule, personal dimensions built from their stems, placed
 * dungeon towers, a racial-progression purchase, the dragon form pose, cosmetic definitions synced
 * to the client, content-group switches, and a golem running a smoking recipe. The tests mix
 * commands through Game.type, packets sent from the client through PacketDistributor followed by
 * Game.tick so the server can handle them, and direct calls into the mod's services. Each test
 * restores what it changed in a finally block, because the host player and world carry over
 * between tests: screens, game rules, skills, race, position, config fields, and placed blocks and
 * entities.
 */
package com.github.ixrotro.trnightmare.example;

import static com.github.ixrotro.trnightmare.example.Game.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.client.screen.RacialProgressionScreen;
import com.github.ixrotro.trnightmare.client.screen.UltimateEvolutionScreen;
import com.github.ixrotro.trnightmare.client.vfx.RaceCosmeticsClient;
import com.github.ixrotro.trnightmare.config.mechanic.ContentGroupsConfig;
import com.github.ixrotro.trnightmare.feature.content.ContentGroups;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormState;
import com.github.ixrotro.trnightmare.feature.golemancy.AbstractConstructEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCoreTier;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobAssignmentHelper;
import com.github.ixrotro.trnightmare.menu.UltimateEvolutionMenuHelper;
import com.github.ixrotro.trnightmare.network.play2server.DragonEmotePayload;
import com.github.ixrotro.trnightmare.network.play2server.RaceCosmeticActionPacket;
import com.github.ixrotro.trnightmare.network.play2server.RacialProgressionActionPayload;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionManager;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionService;
import com.github.ixrotro.trnightmare.registry.TRNightmareItems;
import com.github.ixrotro.trnightmare.world.CarcosaDimensionService;
import com.github.ixrotro.trnightmare.world.DomicileDimensionService;
import com.github.ixrotro.trnightmare.world.DomicileDimensions;
import com.github.ixrotro.trnightmare.world.ImaginarySpaceDimensionService;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;
import com.github.ixrotro.trnightmare.world.PrisonRealmDimensionService;
import com.github.ixrotro.trnightmare.world.dungeon.DungeonRegistry;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The data the jobs read, loaded at start from the mod's and the game's data folders and sent to the client, and the game rule command. */
class DataLoadingTest {
    @Test
    void gameruleCommandOpensTheUltimateEvolutionMenu() {
        var player = Game.HOST.player;
        var skills = SkillAPI.getSkillsFrom(player);
        var source = SkillAPI.getSkillRegistry().get(id("magic_regeneration"));
        var ultimate = SkillAPI.getSkillRegistry().get(id("azrael"));
        // The key command names a keybind by its translation key; its reply names the screen that
        // opened or the message the press produced.
        String menu = "key " + UltimateEvolutionMenuHelper.KEYBIND_TRANSLATION_KEY;
        try {
            // The rule starts off, so pressing the key must give the disabled message rather than
            // a screen; the second argument is only the failure text.
            assertTrue(Game.type(menu).contains("trnightmare.evolution.ultimates_disabled"), "opened while the rule is off");
            Game.type("gamerule nightmare_ultimates true");
            assertTrue(Game.type(menu).contains("Screen: " + UltimateEvolutionScreen.class.getName()));
            // The source skill must be held before the forced evolution from magic_regeneration to
            // azrael can yield the ultimate.
            skills.learnSkill(source);
            Game.type("trnightmare skill forceskillevolution trnightmare:magic_regeneration trnightmare:azrael");
            assertTrue(skills.getSkill(ultimate).isPresent(), "the ultimate was not learned");
        } finally {
            // The screen is closed, the rule turned off and both skills forgotten, so later key
            // presses and skill checks start from a clean player.
            Minecraft.getInstance().setScreen(null);
            Game.type("gamerule nightmare_ultimates false");
            skills.forgetSkill(source);
            skills.forgetSkill(ultimate);
        }
    }

    @Test
    void domicileAndInnerWorldLevelsAreMadeFromTheirShippedStems() {
        var player = Game.HOST.player;
        var server = Game.HOST.server;
        try {
            // A non-null result from the service is not enough, so the server lookup under the
            // domicile-base key also checks that the level was registered.
            assertTrue(DomicileDimensionService.getOrCreateBase(server, player.getUUID()) != null);
            assertTrue(server.getLevel(DomicileDimensions.domicileBase(player.getUUID())) != null);
            assertTrue(Game.type("trnightmare forceinnerworld Dev").contains("Inner world generated/loaded"));
            // The command's reply is not checked; assertSame checks that Dev's level is the exact
            // inner-world level object the server holds.
            Game.type("trnightmare entermind Dev");
            assertSame(server.getLevel(NightmareDimensions.innerWorld(player.getUUID())), player.level());
            // The other personal levels the skills open are made from their shipped stems too.
            assertTrue(CarcosaDimensionService.getOrCreate(server, player.getUUID()) != null);
            assertTrue(ImaginarySpaceDimensionService.getOrCreate(server, player.getUUID()) != null);
            assertTrue(PrisonRealmDimensionService.getOrCreate(server, player.getUUID()) != null);
        } finally {
            // Dev is sent back to the overworld at 0,0 at the spawn height, so later tests do not
            // start inside a personal dimension.
            player.teleportTo(Game.HOST.level, 0, Game.HOST.level.getSharedSpawnPos().getY(), 0, 0, 0);
        }
    }

    @Test
    void aPlacedDungeonTowerIsFoundByDungeonPrepare() {
        // The tower is placed by its structure id, and dungeon prepare must then find a tower to
        // prepare; only the word prepared is looked for.
        assertTrue(Game.type("trnightmare structure place trnightmare:dungeon_tower -320 64 -320").contains("Placed"));
        assertTrue(Game.type("dungeon prepare").contains("prepared"));
    }

    @Test
    void walkingIntoAPlacedTowersGateOpensItsDungeon() {
        var level = Game.HOST.level;
        assertTrue(Game.type("trnightmare structure place trnightmare:dungeon_tower 320 1 320").contains("Placed"));
        // The tower is placed at 320 1 320, so the search box covers x and z 317 to 323 and y 2 to
        // 5 around it, taking the first gate block; orElseThrow fails the test if the tower has no
        // gate there.
        BlockPos gate = BlockPos.betweenClosedStream(new BlockPos(317, 2, 317), new BlockPos(323, 5, 323))
                .filter(p -> level.getBlockState(p).is(DungeonRegistry.GATE.get())).findFirst().orElseThrow();
        // Calling entityInside on the gate's block state directly stands in for Dev walking into
        // it, and Game.printed captures what was said during that call.
        String said = Game.printed(() -> level.getBlockState(gate).entityInside(level, gate, Game.HOST.player));
        try {
            // Dev goes in, or waits while the first floor forms.
            assertTrue(Game.HOST.player.level() != level || said.contains("trnightmare.dungeon.forming"), said);
        } finally {
            // Dev is returned to spawn whether or not the gate moved him.
            Game.HOST.player.teleportTo(level, 0, level.getSharedSpawnPos().getY(), 0, 0, 0);
        }
    }

    @Test
    void theRacialProgressionScreenOffersANodeThatCanBeBought() {
        var player = Game.HOST.player;
        // The tree is looked up first so the finally block can reset the purchase; the null guard
        // skips the reset if the tree is absent.
        var tree = RacialProgressionManager.INSTANCE.get(id("awakening"));
        try {
            assertTrue(Game.type("key trnightmare.keybinding.racial_progression")
                    .contains("Screen: " + RacialProgressionScreen.class.getName()));
            // The payload asks the server to buy the vigor node of the awakening tree; two ticks
            // follow before ownership is checked.
            PacketDistributor.sendToServer(new RacialProgressionActionPayload(1, "trnightmare:awakening", "vigor"));
            Game.tick(2);
            assertTrue(RacialProgressionService.owns(player, id("awakening"), "vigor"));
        } finally {
            Minecraft.getInstance().setScreen(null);
            // Resetting the tree removes the bought node, so the node stays buyable for later
            // runs.
            if (tree != null) RacialProgressionService.reset(player, tree);
        }
    }

    @Test
    void aDragonRaceRestsInItsDragonFormOnceTheFormIsSwitchedOn() {
        var player = Game.HOST.player;
        var races = RaceAPI.getRaceFrom(player);
        // The restorer captures Dev's current race, and running it in finally puts that race back.
        Runnable restore = Game.raceRestorer();
        try {
            races.setRace(RaceAPI.getRaceRegistry().get(id("lesser_dragon")), false);
            // Up to 40 ticks are spent waiting for Dev to land, since the rest stance is only
            // taken on the ground; the loop ends early once he is on the ground.
            for (int i = 0; i < 40 && !player.onGround(); i++) Game.tick(1); // rest stances are taken on the ground
            // Both payloads go in one call, the form switch first and the rest emote after it, so
            // the rest is asked for with the form on.
            PacketDistributor.sendToServer(new RaceCosmeticActionPacket("trnightmare:dragon/form", -1, 1),
                    new DragonEmotePayload(DragonEmotePayload.REST));
            Game.tick(1); // the server handles them on its next tick
            // The first entry of the pose array for Dev's entity id must read 1 after the rest.
            assertEquals(1, DragonFormState.pose(false, player.getId())[0]);
        } finally {
            // The form is switched back off with value 0 and handled on the next tick before the
            // race is restored.
            PacketDistributor.sendToServer(new RaceCosmeticActionPacket("trnightmare:dragon/form", -1, 0));
            Game.tick(1);
            restore.run();
        }
    }

    @Test
    void theCosmeticDefinitionsReachTheClientOnJoiningAndAfterAReload() {
        ResourceLocation form = id("dragon/form");
        assertTrue(RaceCosmeticsClient.get(form) != null, "not sent on joining");
        // Emptying the client's definitions first means a non-null lookup after the reload can
        // only come from a fresh send.
        RaceCosmeticsClient.loadDefs(Map.of());
        assertTrue(Game.type("reload").contains("commands.reload.success"));
        assertTrue(RaceCosmeticsClient.get(form) != null, "not sent after the reload");
    }

    @Test
    void aContentGroupSwitchedOffDisablesItsMembers() {
        Game.HOST.hashCode(); // the game loads once, on first use
        // The config object is fetched after the game has loaded, and its OnePieceContent flag is
        // read live by ContentGroups.
        ContentGroupsConfig config = ConfigRegistry.getConfig(ContentGroupsConfig.class);
        var fruit = TRNightmareItems.DEVIL_FRUITS.getFirst().get();
        try {
            config.OnePieceContent = false;
            assertTrue(ContentGroups.itemDisabled(fruit));
        } finally {
            // The flag is set back on in finally, since every later test that uses devil fruits
            // depends on it.
            config.OnePieceContent = true;
        }
    }

    @Test
    void withFairyTailOffLoginTakesTheFireSlayersSpellsAsWellAsItsRoot() {
        ServerPlayer slayer = Game.HOST.login("Slayer"); // the game loads first: the mod registers the config it reads
        ContentGroupsConfig config = ConfigRegistry.getConfig(ContentGroupsConfig.class);
        try {
            // Learning the root as Slayer must bring in its kit after one tick, and
            // fire_dragon_roar stands for that kit.
            Game.type("as Slayer learn trnightmare:fire_dragon_slayer");
            Game.tick(1); // the root's kit comes in a server task
            assertTrue(SkillAPI.getSkillsFrom(slayer).getSkill(id("fire_dragon_roar")).isPresent(), "the kit was not learned");
            // Slayer logs out before the switch is turned off, so the check that strips the skills
            // runs at the next login.
            Game.HOST.logout(slayer);
            config.FairyTailContent = false;
            slayer = Game.HOST.login("Slayer");
            // The root and two kit skills must all be gone after the login with FairyTailContent
            // off.
            for (String path : List.of("fire_dragon_slayer", "fire_dragon_roar", "fire_dragon_appetite")) {
                assertFalse(SkillAPI.getSkillsFrom(slayer).getSkill(id(path)).isPresent(), path + " kept at login");
            }
        } finally {
            config.FairyTailContent = true;
            // This logs out the player from the second login, because slayer was reassigned to it.
            Game.HOST.logout(slayer);
        }
    }

    @Test
    void aGolemSetToCraftCooksTheBeefInItsChestByTheShippedSmokingRecipe() {
        var level = Game.HOST.level;
        // The golem stands 6 blocks west and 6 south of Dev, with the chest 2 blocks east of it
        // and the smoker 2 blocks west.
        BlockPos at = Game.HOST.player.blockPosition().offset(-6, 0, 6), chest = at.east(2), smoker = at.west(2);
        var golem = (AbstractConstructEntity) BuiltInRegistries.ENTITY_TYPE.get(id("stone_golem")).create(level);
        try {
            // The golem is set at the block's centre, then assembled with Dev and a tier 1 core
            // before it is added to the level.
            golem.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
            golem.assemble(Game.HOST.player, GolemCoreTier.byTier(1), 0);
            level.addFreshEntity(golem);
            level.setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
            level.setBlockAndUpdate(smoker, Blocks.SMOKER.defaultBlockState());
            Container store = (Container) level.getBlockEntity(chest);
            // Eight raw beef go into the chest's first slot, so success means eight cooked beef
            // end up in the chest.
            store.setItem(0, new ItemStack(Items.BEEF, 8));
            // The CRAFT job is tied to the golem's own spot and to Dev as owner.
            LeaderJobAssignmentHelper.assignJob(golem, LeaderJob.CRAFT, at, Game.HOST.player.getUUID());
            // At most 800 ticks are allowed, and the loop stops as soon as all eight are cooked.
            for (int i = 0; i < 800 && store.countItem(Items.COOKED_BEEF) < 8; i++) Game.tick(1);
            // If the count falls short, the golem's last job error is shown as the failure
            // message.
            assertEquals(8, store.countItem(Items.COOKED_BEEF), LeaderJobAssignmentHelper.getLastError(golem));
        } finally {
            // The golem is discarded and both blocks set back to air in finally, so the area is
            // empty for later tests.
            golem.discard();
            level.setBlockAndUpdate(chest, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(smoker, Blocks.AIR.defaultBlockState());
        }
    }
}
