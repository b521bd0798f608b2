/*
 * Checks that world events reach the mod's listeners on the shared host. These cover a hit's
 * damage events and the amount changed between them, a dragon lord's death, and a labyrinth
 * guardian's drop and kill stat. They also cover tick-driven boss stages and skill cooldowns,
 * distance and bedrock statistics, a devil fruit command error, and song and fruit data kept
 * across a server restart. Tests run commands through Game.type, read the text it returns, and
 * undo what they change so later tests start from the same host.
 */
package com.github.ixrotro.trnightmare.example;

import static com.github.ixrotro.trnightmare.example.Game.zombie;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AkashicRecordsHelper;
import com.github.ixrotro.trnightmare.entity.StagedBoss;
import com.github.ixrotro.trnightmare.registry.NightmareStatistics;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** What happens in the world reaches the mod: hits, deaths, ticks, broken blocks, selectors, songs and saved data. */
class WorldEventsTest {
    @Test
    void aHitPostsTheDamageEventsAndTheirChangedAmountIsTaken() {
        ServerPlayer player = Game.HOST.player;
        Zombie zombie = zombie(2, 0);
        Game.type("trnightmare damagedebug on");
        try {
            // Game.printed returns what the debug mode writes during the hit; one million damage
            // is far above the cap, so the lowered amount shows.
            String printed = Game.printed(() -> zombie.hurt(player.damageSources().playerAttack(player), 1_000_000f));
            assertTrue(printed.contains("incoming_high | target=entity.minecraft.zombie attacker=Dev"), printed);
            // the mod's universal damage cap lowered the hit, and the health took what was left after armour
            assertTrue(printed.contains("incoming_lowest | target=entity.minecraft.zombie attacker=Dev type=minecraft:player_attack amount=20000.00 | passed"), printed);
            // After the cap's 20000, the zombie's 2 armour points floor at a fifth, 0.4, and 0.4 /
            // 25 is 1.6 percent taken off: 20000 × 0.984 = 19680.
            assertTrue(printed.contains("damage_post | target=entity.minecraft.zombie attacker=Dev type=minecraft:player_attack amount=19680.00 | damage_applied"), printed);
            assertTrue(zombie.isDeadOrDying());
        } finally {
            Game.type("trnightmare damagedebug off");
            zombie.discard(); // dying, it would still stand in a later test's way
        }
    }

    @Test
    void aKilledDragonLordDiesAndIsRecordedSlain() {
        Game.type("trnightmare dragonlord spawn fire");
        // The kill reply carries the fire lord's death message, and the list then shows its state
        // as slain; reset puts it back for later runs.
        assertTrue(Game.type("trnightmare dragonlord kill fire").contains("trnightmare.dragon_lord.death.fire"));
        assertTrue(Game.type("trnightmare dragonlord list").contains("(fire): trnightmare.dragon_lord.command.state.slain"));
        Game.type("trnightmare dragonlord reset fire");
    }

    @Test
    void aGuardianThePlayerKillsDropsItsKeyAndCountsAsAMobKill() {
        ServerPlayer player = Game.HOST.player;
        int kills = player.getStats().getValue(Stats.CUSTOM.get(Stats.MOB_KILLS));
        Zombie guardian = zombie(1, 0);
        // Both tags mark the zombie as floor 1's labyrinth guardian, which is what makes its death
        // drop one trial key.
        guardian.addTag("trnightmare_labyrinth_floor_1");
        guardian.addTag("trnightmare_labyrinth_guardian");
        guardian.hurt(player.damageSources().playerAttack(player), 1000f);
        assertTrue(guardian.isDeadOrDying());
        assertTrue(Game.HOST.level.getEntitiesOfClass(ItemEntity.class, guardian.getBoundingBox().inflate(2),
                e -> e.getItem().is(Items.TRIAL_KEY)).size() == 1, "no key dropped");
        // The stat is read before the kill, so exactly one more shows the guardian counted as
        // Dev's mob kill.
        assertTrue(Game.type("trnightmare qol stats minecraft get mob_kills").contains("Mob kills for Dev: " + (kills + 1)));
        guardian.discard();
    }

    @Test
    void ticksEnterAQueuedBossStageAndCountDownAPressedSkill() {
        ServerPlayer player = Game.HOST.player;
        player.setGameMode(GameType.CREATIVE); // the boss strikes as it enters its stage
        var storage = SkillAPI.getSkillsFrom(player);
        ManasSkill skill = SkillAPI.getRegistry().get(ResourceLocation.fromNamespaceAndPath("trnightmare", "magic_regeneration"));
        assertTrue(storage.learnSkill(skill));
        try {
            // Spawns the boss queued for its critical_over stage; below, it is found as the first
            // StagedBoss within 4 blocks.
            Game.type("trnightmare bossstage spawn trnightmare:galand critical_over");
            Entity boss = Game.HOST.level.getEntitiesOfClass(Entity.class, player.getBoundingBox().inflate(4), e -> e instanceof StagedBoss).get(0);
            ManasSkillInstance instance = storage.getSkill(skill).orElseThrow();
            assertTrue(storage.handleSkillActivation(instance, 0, 0));
            int cooldown = instance.getCoolDown(0);
            // Twenty ticks move the boss into stage 1 and lower the skill's cooldown by exactly
            // one, so it counts down once in that span.
            Game.tick(20);
            assertEquals(1, ((StagedBoss) boss).bossStage());
            assertEquals(cooldown - 1, instance.getCoolDown(0));
            boss.discard();
        } finally {
            storage.forgetSkill(skill);
            player.setGameMode(GameType.SURVIVAL);
        }
    }

    @Test
    void aPlayerTickCountsTheBlocksTravelled() {
        ServerPlayer player = Game.HOST.player;
        var stat = Stats.CUSTOM.get(NightmareStatistics.OVERWORLD_BLOCKS_TRAVELLED.get());
        // A tick before reading the baseline, so the later count reflects only the 3-block move.
        Game.tick(1);
        int before = player.getStats().getValue(stat);
        player.moveTo(player.getX() + 3, player.getY(), player.getZ());
        Game.tick(1);
        // Moving 3 blocks along x adds exactly 3 to the Overworld travel stat on the next tick.
        assertEquals(before + 3, player.getStats().getValue(stat));
    }

    @Test
    void aBlockThePlayerBreaksPostsTheBreakEvent() {
        ServerPlayer player = Game.HOST.player;
        BlockPos pos = player.blockPosition().offset(2, 0, 0);
        Game.HOST.level.setBlockAndUpdate(pos, Blocks.BEDROCK.defaultBlockState());
        int mined = AkashicRecordsHelper.bedrockMined(player);
        // Creative mode lets destroyBlock break bedrock; survival is restored before the count is
        // checked.
        player.setGameMode(GameType.CREATIVE);
        try {
            assertTrue(player.gameMode.destroyBlock(pos));
        } finally {
            player.setGameMode(GameType.SURVIVAL);
        }
        // The bedrock count rises by one, so the break event reached the mod's helper.
        assertEquals(mined + 1, AkashicRecordsHelper.bedrockMined(player));
    }

    @Test
    void anUnknownFruitIsNamedInItsError() {
        // The error carries the unknown id as its argument.
        assertTrue(Game.type("trnightmare devilfruit give no_such_fruit Dev").contains("trnightmare.devil_fruit.unknown[no_such_fruit]"));
    }

    @Test
    void theSongOfTheHeldDiscIsBondedAndTheWorldKeepsItAndAGivenFruitOverARestart() {
        ServerPlayer player = Game.HOST.player;
        ManasSkill concerto = UniqueSkills.CONCERTO.get();
        SkillAPI.getSkillsFrom(player).learnSkill(concerto);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.MUSIC_DISC_CAT));
        assertTrue(Game.type("trnightmare song set").contains("trnightmare.concerto.song.set[jukebox_song.minecraft.cat]"));
        Game.type("trnightmare devilfruit give gomu_gomu Dev");

        // Stopping and starting the host reloads the world from saved data, so the song and fruit
        // must come back from what was stored.
        Game.HOST.stop();
        Game.HOST.start();
        try {
            assertTrue(Game.type("trnightmare song").contains("trnightmare.concerto.song.current[jukebox_song.minecraft.cat]"));
            assertTrue(Game.type("trnightmare devilfruit").contains("gomu_gomu_no_mi: trnightmare.devil_fruit.state.out"));
        } finally {
            // Game.HOST.player is read afresh here and below, not the player captured before the
            // restart.
            Game.type("trnightmare devilfruit free gomu_gomu");
            Game.type("trnightmare song clear");
            SkillAPI.getSkillsFrom(Game.HOST.player).forgetSkill(concerto);
            Game.HOST.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }
}
