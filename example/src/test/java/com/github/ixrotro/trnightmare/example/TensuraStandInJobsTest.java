/*
 * Checks jobs that depend on Tensura's and ManasCore's energy pools, ticking skills, eaten items,
 * ids and game rules, driven through keys and typed lines. Each test sets fixed energy or stats,
 * fires the skill or item, and then compares exact or relative numbers. Saved energy, race and
 * slot state go back in the finally block. The raiders helper counts loaded entities of the given
 * type ids for the world raid test.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.ability.skill.unique.nemesis.NemesisCovenant;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.util.Set;
import java.util.stream.StreamSupport;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Jobs that rest on Tensura's and ManasCore's stand-ins: energy pools, every-tick skills, eaten items, ids, game rules. */
class TensuraStandInJobsTest {

    @Test
    void aBattlewillArtCostsAuraAndNoMagicule() {
        var player = Game.HOST.player;
        var existence = TensuraStorages.getExistenceFrom(player);
        double magicule = existence.getMagicule(), aura = existence.getAura();
        Runnable restore = Game.raceRestorer(), restoreSlot = Game.slotRestorer();
        Zombie zombie = Game.zombie(0, 0);
        // Unlike the bow test, the full look vector is scaled here, so the spot two blocks ahead
        // follows the pitch too, and the zombie is then set at the player's height.
        Vec3 ahead = player.position().add(player.getLookAngle().scale(2));
        zombie.moveTo(ahead.x, player.getY(), ahead.z);
        try {
            SkillAPI.getSkillsFrom(player).learnSkill(Game.skill("rising_dragon"));
            existence.setMagicule(50000);
            existence.setAura(50000);
            // The command's slot 1, stored at index 0, is the slot ability key 1 fires.
            Game.type("slot 1 trnightmare:rising_dragon");
            Game.type("key key.tensura.ability_1");
            // Magicule must stay at exactly 50000 while aura drops, which shows the art draws on
            // aura only.
            assertEquals(50000, existence.getMagicule(), "the art took magicule");
            assertTrue(existence.getAura() < 50000, "the art took no aura");
        } finally {
            zombie.discard();
            existence.setMagicule(magicule);
            existence.setAura(aura);
            restoreSlot.run();
            restore.run();
        }
    }

    @Test
    void paperWingsCostMagiculeOnceASecondOfGameTicks() {
        var player = Game.HOST.player;
        var existence = TensuraStorages.getExistenceFrom(player);
        double magicule = existence.getMagicule(), aura = existence.getAura();
        Runnable restore = Game.raceRestorer();
        try {
            SkillAPI.getSkillsFrom(player).learnSkill(Game.skill("paper_wings"));
            // Both pools start at 1000 so the drain is a plain subtraction and aura can be checked
            // as untouched.
            existence.setMagicule(1000);
            existence.setAura(1000);
            Game.type("toggle trnightmare:paper_wings");
            // 200 ticks at 20 a second are 10 seconds of flight.
            Game.tick(200);
            Game.type("toggle trnightmare:paper_wings");
            // Ten seconds at 40 magicule each leave 1000 - 400 = 600.
            assertEquals(1000 - 10 * 40, existence.getMagicule(), "200 ticks are 10 flown seconds of 40 magicule");
            assertEquals(1000, existence.getAura());
        } finally {
            existence.setMagicule(magicule);
            existence.setAura(aura);
            restore.run();
        }
    }

    @Test
    void eatenHolyEssenceCountsTowardAGoddessEvolution() {
        var player = Game.HOST.player;
        Runnable restore = Game.raceRestorer();
        // The base maximums are saved because the stats command below raises them.
        double maxMagicule = EnergyHelper.getBaseMaxMagicule(player), maxAura = EnergyHelper.getBaseMaxAura(player);
        try {
            Game.type("race trnightmare:lower_class_goddess");
            // Max EP is set to 100000 so the energy cap does not block the goddess evolution.
            Game.type("trnightmare qol stats existence set max_ep 100000");
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(NightmareMobDrops.HOLY_ESSENCE.get(), 10));
            // Before any essence is eaten, the next goddess race must be refused.
            assertTrue(Game.type("race trnightmare:medium_class_goddess").contains("refused"));
            Game.type("keydown key.use");
            // Eats in steps of 10 ticks, for at most 60 steps or 600 ticks, and stops as soon as
            // the stack of 10 is used up.
            for (int i = 0; i < 60 && !player.getMainHandItem().isEmpty(); i++) Game.tick(10);
            Game.type("keyup key.use");
            assertTrue(Game.type("race trnightmare:medium_class_goddess").contains("Race: trnightmare:medium_class_goddess"));
        } finally {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // Removes the TensuraConsumed entry from persistent data as part of undoing the
            // eating.
            player.getPersistentData().remove("TensuraConsumed");
            EnergyHelper.setMaxMagicule(player, maxMagicule);
            EnergyHelper.setMaxAura(player, maxAura);
            restore.run();
        }
    }

    @Test
    void aCalamityWorldRaidSpawnsTensuraMobs() {
        // The type ids that count as a Tensura raider.
        Set<String> tensura = Set.of("tensura:charybdis", "tensura:elemental_colossus", "tensura:knight_spider", "tensura:armorsaurus");
        try {
            // Stops any raid left from before.
            Game.type("worldraid stop");
            assertTrue(Game.type("worldraid start calamity calamity 1 ~ ~ ~").contains("trnightmare.worldraid.cmd.started_calamity"));
            // Runs up to 40 rounds of a wave skip and 20 ticks, ending early once a listed mob
            // exists.
            for (int i = 0; i < 40 && raiders(tensura) == 0; i++) {
                Game.type("worldraid skip");
                Game.tick(20);
            }
            assertTrue(raiders(tensura) > 0, "no Tensura mob spawned");
        } finally {
            Game.type("worldraid stop");
            // Discards every loaded entity in the tensura namespace, not only the four listed
            // types.
            StreamSupport.stream(Game.HOST.level.getAllEntities().spliterator(), false)
                    .filter(e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getNamespace().equals("tensura")).forEach(Entity::discard);
        }
    }

    /**
     * Counts the loaded entities whose full type id is in the given set.
     */
    private static long raiders(Set<String> types) {
        return StreamSupport.stream(Game.HOST.level.getAllEntities().spliterator(), false)
                .filter(e -> types.contains(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString())).count();
    }

    @Test
    void withPlayerNamingOffTheCovenantInvitesAlexWhoAccepts() {
        var player = Game.HOST.player;
        Runnable restore = Game.raceRestorer(), restoreSlot = Game.slotRestorer();
        // Running a line as the second player logs him in so he can be found and moved.
        Game.type("as Alex give @s minecraft:apple");
        var alex = Game.HOST.server.getPlayerList().getPlayerByName("Alex");
        // He is placed two blocks along the full look direction, at the host's height.
        Vec3 ahead = player.position().add(player.getLookAngle().scale(2));
        alex.moveTo(ahead.x, player.getY(), ahead.z);
        try {
            SkillAPI.getSkillsFrom(player).learnSkill(Game.skill("nemesis"));
            // The rule is turned off for this test and turned back on in the finally block.
            Game.type("gamerule tensura:playerName false");
            Game.type("slot 1 trnightmare:nemesis 0");
            Game.type("keydown key.tensura.ability_1");
            // The 50 held ticks run inside printed, so the invite message sent while the key is
            // down is captured.
            String held = Game.printed(() -> Game.tick(50));
            Game.type("keyup key.tensura.ability_1");
            assertTrue(held.contains("trnightmare.nemesis.invite.sent[Alex]"), held);
            // The second player accepts using the host's UUID, and the join message key must name
            // him.
            assertTrue(Game.type("as Alex nemesis covenant accept " + player.getUUID()).contains("trnightmare.nemesis.covenant.joined[Alex"));
        } finally {
            // Removes the pair from the covenant data so the membership does not carry over to
            // later tests.
            NemesisCovenant.get(Game.HOST.server).remove(player.getUUID(), alex.getUUID());
            Game.type("gamerule tensura:playerName true");
            Game.HOST.logout(alex);
            restoreSlot.run();
            restore.run();
        }
    }
}
