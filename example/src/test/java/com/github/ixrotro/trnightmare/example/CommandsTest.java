/*
 * Runs each command root through Game.type, which takes a command line as the player would type it
 * and returns the text that came back, then checks that text for a translation key or a literal
 * message. Every test shares the one host player, named Dev, and the one server, and they run
 * against whatever earlier tests left behind. So any test that changes shared state undoes it in a
 * finally block: tags, attribute values, config fields, extra logged-in players, families, devil
 * fruits and dropped items. Where a packet must be handled first, Game.tick advances the server
 * before the check.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.feature.life.SubordinateLife;
import com.github.ixrotro.trnightmare.feature.life.TalkAction;
import com.github.ixrotro.trnightmare.network.play2server.SubordinateTalkPacket;
import com.github.ixrotro.trnightmare.world.DomicileDimensions;
import com.github.ixrotro.trnightmare.world.FamilyWorldData;
import com.github.ixrotro.trnightmare.world.dungeon.DungeonData;
import com.github.ixrotro.trnightmare.world.dungeon.DungeonInstance;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** Each command root the mod registers, typed by the player as the server dispatches it. */
class CommandsTest {

    @Test
    void titleListPrintsTheManagerHeader() {
        // The output carries the untranslated key, so the match is on the key itself and not on
        // any rendered language.
        assertTrue(Game.type("trnightmare title list").contains("trnightmare.title.manager.header"));
    }

    @Test
    void stardustNeedsTheStarBlessingThenFillsThePool() {
        var player = Game.HOST.player;
        // The refusal is checked before the tag is added, so the missing blessing is the only
        // cause of the no-stardust reply.
        assertTrue(Game.type("trnightmare stat stardust add 5").contains("trnightmare.stardust.none"));
        // The tag is removed in the finally block, so later tests see a player without the
        // blessing even if an assertion here fails.
        player.addTag("star_blessing");
        try {
            // Raising the max to 100 and zeroing the pool fixes the starting point, so adding 5
            // must print exactly 0 -> 5 whatever earlier tests left in the pool.
            Game.type("trnightmare stat stardust max 100");
            Game.type("trnightmare stat stardust set 0");
            String out = Game.type("trnightmare stat stardust add 5");
            assertTrue(out.contains("Stardust for Dev: 0 -> 5"), out);
        } finally {
            player.removeTag("star_blessing");
        }
    }

    @Test
    void nationHelpListsTheSubcommands() {
        String out = Game.type("nation help");
        assertTrue(out.contains("trnightmare.nation.help.found") && out.contains("trnightmare.nation.help.request"), out);
    }

    @Test
    void leaderQueueRefusesAPlayerWithoutLeadership() {
        // The refusal key is expected even with a valid numeric argument, because Dev holds no
        // leadership.
        assertTrue(Game.type("leader queue 0").contains("trnightmare.skill.leader.queue.no_leader"));
    }

    @Test
    void sublifeSpouseWarpNeedsASpouse() {
        assertTrue(Game.type("sublife spouse").contains("trnightmare.sublife.msg.no_spouse"));
    }

    @Test
    void nemesisCovenantAnswerWithoutAnInviteExpires() {
        // A freshly random UUID cannot match any pending invite, so the answer must come back as
        // expired.
        assertTrue(Game.type("nemesis covenant accept " + UUID.randomUUID()).contains("trnightmare.nemesis.invite.expired"));
    }

    @Test
    void hivemindLeaveNeedsALink() {
        assertTrue(Game.type("hivemind leave").contains("trnightmare.skill.host.not_linked"));
    }

    @Test
    void egoEditDeleteOfAnUnknownLabelSaysSo() {
        String out = Game.type("trnightmare ego edit delete NoSuchEgo");
        assertTrue(out.contains("Unknown ego: NoSuchEgo"), out);
    }

    @Test
    void smoketestStatusWhenIdle() {
        assertTrue(Game.type("trnightmare smoketest status").contains("No smoke test is running."));
    }

    @Test
    void worldraidStatusWithNoRaid() {
        // The output of stop is not checked, because there may be nothing to stop.
        Game.type("worldraid stop"); // raids may start on their own while other tests tick
        String out = Game.type("worldraid status");
        assertTrue(out.contains("trnightmare.worldraid.cmd.none"), out);
    }

    @Test
    void dungeonListCountsLiveDungeons() {
        // Dungeons other tests prepared count; deleted records are left out.
        long live = DungeonData.get(Game.HOST.server).all().stream()
                .filter(d -> d.state() != DungeonInstance.State.DELETED).count();
        // The count is taken from DungeonData just before the command, and the reply must hold
        // that exact number: with three live dungeons it reads "3 live dungeon(s)."
        String out = Game.type("dungeon list");
        assertTrue(out.contains(live + " live dungeon(s)."), out);
    }

    @Test
    void songNeedsTheConcertoSkill() {
        assertTrue(Game.type("trnightmare song").contains("trnightmare.concerto.song.no_skill"));
    }

    @Test
    void devilFruitIsHandedOutOnceUntilFreed() {
        try {
            // The first give must succeed, the status must then report the fruit as out, and a
            // second give of the same fruit must be refused as taken.
            assertTrue(Game.type("trnightmare devilfruit give gomu_gomu Dev").contains("trnightmare.devil_fruit.given"));
            assertTrue(Game.type("trnightmare devilfruit").contains("trnightmare.devil_fruit.state.out"));
            assertTrue(Game.type("trnightmare devilfruit give gomu_gomu Dev").contains("trnightmare.devil_fruit.taken"));
        } finally {
            // Freeing runs in finally, so the fruit can be handed out again by later tests whether
            // or not the asserts above passed.
            assertTrue(Game.type("trnightmare devilfruit free gomu_gomu").contains("trnightmare.devil_fruit.freed"));
            Game.type("kill @e[type=minecraft:item]"); // the given fruit, never picked up: a later pickup would be a withered copy
        }
        // An id with no matching fruit gets the unknown key; this runs after the free, so the
        // taken state plays no part.
        assertTrue(Game.type("trnightmare devilfruit give no_such_fruit Dev").contains("trnightmare.devil_fruit.unknown"));
    }

    @Test
    void sandstormStartsAndStops() {
        // 30 sits above the declared minimum of 1 that the next test trips, so the start is
        // accepted.
        assertTrue(Game.type("trnightmare sandstorm start 30").contains("trnightmare.sandstorm.started"));
        assertTrue(Game.type("trnightmare sandstorm").contains("trnightmare.sandstorm.status.active"));
        assertTrue(Game.type("trnightmare sandstorm stop").contains("trnightmare.sandstorm.stopped"));
        String calm = Game.type("trnightmare sandstorm");
        assertTrue(calm.contains("trnightmare.sandstorm.status.calm"), calm);
        // Checking that status.active is absent catches a reply that holds both the calm and the
        // active keys.
        assertFalse(calm.contains("status.active"));
    }

    @Test
    void argumentOutOfTheDeclaredRangeIsASyntaxErrorAndRunsNothing() {
        // 0 is below the integer argument's lower bound of 1, so Brigadier rejects the line while
        // parsing and the executor never runs.
        String out = Game.type("trnightmare sandstorm start 0");
        assertTrue(out.contains("must not be less than 1, found 0"), out);
        assertFalse(out.contains("trnightmare.sandstorm.started"), out);
    }

    @Test
    void controlScalesMovementSpeedAndJump() {
        var player = Game.HOST.player;
        // Both base values are captured before any change so the scaled and restored values can be
        // compared against them.
        double speed = player.getAttributeValue(Attributes.MOVEMENT_SPEED), jump = player.getAttributeValue(Attributes.JUMP_STRENGTH);
        try {
            // Speed 50 must halve movement speed and jump 25 must quarter jump strength; the jump
            // command names no player, yet its change shows on Dev, who typed it.
            Game.type("trnightmare control speed 50 Dev");
            Game.type("trnightmare control jump 25");
            assertEquals(speed / 2, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
            assertEquals(jump / 4, player.getAttributeValue(Attributes.JUMP_STRENGTH), 1e-9);
        } finally {
            // Setting both back to 100 returns them to the captured values; only speed is checked
            // again afterwards.
            Game.type("trnightmare control speed 100");
            Game.type("trnightmare control jump 100");
        }
        assertEquals(speed, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
    }

    @Test
    void aPlayersTalkRequestReachesSublifePlayerAccept() {
        ServerPlayer other = Game.HOST.login("Other");
        // The ask-out stage and cooldown are saved and then loosened, so any bond can ask and a
        // repeat run is not blocked; the finally block puts both back.
        var players = SubordinateLife.config().players;
        String stage = players.askOutStage;
        int cooldown = players.cooldownTicks;
        players.askOutStage = "HOSTILE"; // any bond may ask
        players.cooldownTicks = 0;
        int dev = Game.HOST.player.getId();
        try {
            // The packet is delivered as if Other sent it, targeting Dev's entity id with the
            // ASK_OUT action passed by its ordinal.
            NetworkRegistry.deliverToServer(new SubordinateTalkPacket(dev, TalkAction.ASK_OUT.ordinal()), other);
            Game.tick(1); // the server handles it on its next tick
            // Dev accepts by Other's name; the reply must report the pair as now dating.
            String out = Game.type("sublife player accept Other");
            assertTrue(out.contains("trnightmare.social.now.dating"), out);
        } finally {
            // BREAK_UP is sent and ticked in finally, so the bond is undone before Other logs out,
            // even if the accept failed.
            NetworkRegistry.deliverToServer(new SubordinateTalkPacket(dev, TalkAction.BREAK_UP.ordinal()), other);
            Game.tick(1);
            players.askOutStage = stage;
            players.cooldownTicks = cooldown;
            Game.HOST.logout(other);
        }
    }

    @Test
    void anInviteEndsWithTheFamilyThatSentIt() {
        ServerPlayer kin = Game.HOST.login("Kin");
        try {
            Game.type("trnightmare family create Stark");
            // Kin is invited to the first Stark family, and leaving then disbands it.
            Game.type("trnightmare family invite Kin");
            Game.type("trnightmare family leave"); // the owner leaving disbands the family
            // A new family under the same name must not inherit the old invite, so Kin's accept
            // must fail and Kin must stay without a family.
            Game.type("trnightmare family create Stark");
            String out = Game.type("as Kin trnightmare family accept");
            assertTrue(out.contains("trnightmare.family.no_invite"), out);
            assertFalse(FamilyWorldData.get(Game.HOST.level).hasFamily(kin.getUUID()));
        } finally {
            // Both leaves run in finally to undo whatever family either player ended up in,
            // whichever assert failed.
            Game.type("as Kin trnightmare family leave");
            Game.type("trnightmare family leave");
            Game.HOST.logout(kin);
        }
    }

    @Test
    void domicileStoreWhitelistBeforeTheSkillMadeAStoreSaysSoAndMakesNone() {
        // Querying the whitelist before any store exists must report that and must not create the
        // store level as a side effect, which the null lookup of the store dimension checks.
        String out = Game.type("trnightmare domicilestore whitelist list");
        assertTrue(out.contains("store dimension has not been created yet"), out);
        assertNull(Game.HOST.server.getLevel(DomicileDimensions.domicileStore(Game.HOST.player.getUUID())));
    }
}
