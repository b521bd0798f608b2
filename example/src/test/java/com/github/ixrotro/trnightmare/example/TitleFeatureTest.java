/*
 * Checks player titles, and one skill's handling of a subordinate, through title editor calls,
 * typed title commands, direct hits and kills. Titles are created and granted with
 * TitleEditor.handle or admin commands, made active with the activate command, and removed
 * afterwards with delete or revokeAll. The hit helper clears the mob's hurt cooldown and deals a
 * fixed player attack, so two hits can be compared. greyDemon spawns a daemon mob three blocks
 * along x, and EP, mobs and dropped items are cleared in finally blocks.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.feature.title.TitleAPI;
import com.github.ixrotro.trnightmare.feature.title.TitleDefinition;
import com.github.ixrotro.trnightmare.feature.title.TitleEditor;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Titles through death, kills and fights; subordinates known to the skills that spare or take them. */
class TitleFeatureTest {

    private static LivingEntity greyDemon() {
        // Creates the grey_demon type and adds it three blocks along x from the player. The cast
        // requires the type to be a living entity.
        LivingEntity demon = (LivingEntity) BuiltInRegistries.ENTITY_TYPE.get(Game.id("grey_demon")).create(Game.HOST.level);
        demon.moveTo(Game.HOST.player.getX() + 3, Game.HOST.player.getY(), Game.HOST.player.getZ());
        Game.HOST.level.addFreshEntity(demon);
        return demon;
    }

    /** Dev hits the mob for 8; returns the health it lost. */
    private static float hit(LivingEntity mob) {
        float before = mob.getHealth();
        // Clearing the hurt cooldown lets back-to-back hits both land.
        mob.invulnerableTime = 0;
        mob.hurt(Game.HOST.player.damageSources().playerAttack(Game.HOST.player), 8);
        // The difference is read after armour and any title multiplier have acted, so it is the
        // damage that actually landed.
        return before - mob.getHealth();
    }

    /** Creates a title with these benefits, grants it to Dev and makes it his active title. */
    private static void activateTitle(String path, String benefits) {
        ServerPlayer dev = Game.HOST.player;
        // Builds the title JSON around the path, so "peacemaker" gives a title named peacemaker
        // with the given benefits object.
        TitleEditor.handle(dev, TitleEditor.ACTION_CREATE, path, "{\"name\":\"" + path + "\",\"benefits\":" + benefits + "}");
        // Grants the title under the trnightmare namespace to the player's own UUID, and the next
        // line activates it by command.
        TitleEditor.handle(dev, TitleEditor.ACTION_GRANT, "trnightmare:" + path, dev.getUUID().toString());
        Game.type("trnightmare title activate trnightmare:" + path);
    }

    @Test
    void aNeutralizingTitleKeepsAMobOffItsHolderUntilHeHitsIt() {
        ServerPlayer dev = Game.HOST.player;
        var existence = TensuraStorages.getExistenceFrom(dev);
        double ep = existence.getEP();
        // EP is set to 1000000 for the test and restored afterwards.
        existence.setEP(1_000_000);
        Zombie zombie = Game.zombie(2, 0);
        try {
            activateTitle("peacemaker", "{\"passive_ep_diff_neutralizer\":0.5}");
            zombie.setTarget(dev);
            // While the title holds, the target must be rejected and read null.
            assertNull(zombie.getTarget());
            // After the player hits it, the zombie must accept him as its target.
            hit(zombie);
            zombie.setTarget(dev);
            assertEquals(dev, zombie.getTarget());
        } finally {
            TitleEditor.delete(dev.getServer(), Game.id("peacemaker"));
            existence.setEP(ep);
            zombie.discard();
        }
    }

    @Test
    void aDoubleLootTitleDoublesAKillsDrops() {
        ServerPlayer dev = Game.HOST.player;
        // The crystal golem is spawned by hand in the same way greyDemon spawns the demon.
        LivingEntity golem = (LivingEntity) BuiltInRegistries.ENTITY_TYPE.get(Game.id("crystal_golem")).create(Game.HOST.level);
        golem.moveTo(dev.getX() + 3, dev.getY(), dev.getZ());
        Game.HOST.level.addFreshEntity(golem);
        try {
            activateTitle("hoarder", "{\"double_loot\":true}");
            // Items already lying near the golem are noted so that only the kill's drops are
            // counted.
            List<ItemEntity> before = Game.HOST.level.getEntitiesOfClass(ItemEntity.class, golem.getBoundingBox().inflate(1));
            // Float.MAX_VALUE damage kills in one hit.
            golem.hurt(dev.damageSources().playerAttack(dev), Float.MAX_VALUE);
            List<ItemEntity> drops = Game.HOST.level.getEntitiesOfClass(ItemEntity.class, golem.getBoundingBox().inflate(1));
            drops.removeAll(before); // items other tests left on the ground
            // With double loot there must be two drops, and ItemStack.matches checks they are the
            // same stack.
            assertEquals(2, drops.size());
            assertTrue(ItemStack.matches(drops.get(0).getItem(), drops.get(1).getItem()));
        } finally {
            TitleEditor.delete(dev.getServer(), Game.id("hoarder"));
            Game.HOST.level.getEntitiesOfClass(ItemEntity.class, golem.getBoundingBox().inflate(1)).forEach(ItemEntity::discard);
            golem.discard();
        }
    }

    @Test
    void anActiveTitleSurvivesDeathAndAnUnearnedCommandGrantDoesNot() {
        ServerPlayer dev = Game.HOST.player;
        try {
            // beast_hunter is granted through the editor and activated, while dragon_slayer is
            // granted by admin command.
            TitleEditor.handle(dev, TitleEditor.ACTION_GRANT, "trnightmare:beast_hunter", dev.getUUID().toString());
            Game.type("trnightmare title activate trnightmare:beast_hunter");
            Game.type("trnightmare title admin grant Dev trnightmare:dragon_slayer");
            Game.type("kill Dev");
            Game.type("respawn");
            // Respawning makes a new player object, so the checks read Game.HOST.player again.
            ServerPlayer back = Game.HOST.player;
            // The active title id must still be beast_hunter after death.
            assertEquals(Optional.of(TitleAPI.BEAST_HUNTER), TitleAPI.active(back).map(TitleDefinition::id));
            // The command-granted title must be gone after death.
            assertFalse(TitleAPI.has(back, TitleAPI.DRAGON_SLAYER));
        } finally {
            // Respawns only if the test stopped while the player was dead.
            if (!Game.HOST.player.isAlive()) Game.type("respawn");
            TitleAPI.revokeAll(Game.HOST.player);
        }
    }

    @Test
    void killsOfMatchingMobsCountAndGrantTheKillTitleAtItsCount() {
        ServerPlayer dev = Game.HOST.player;
        // The existing daemon kill count is read so that the requirement is set two above it.
        int before = TitleAPI.killCount(dev, "daemon");
        // The count is written as a string. With 3 earlier kills the title needs "5", which the
        // two kills below reach.
        TitleEditor.handle(dev, TitleEditor.ACTION_CREATE, "two_daemons", "{\"name\":\"Two Daemons\",\"requirements\":"
                + "[{\"type\":\"kills\",\"target_type\":\"daemon\",\"count\":\"" + (before + 2) + "\"}]}");
        try {
            greyDemon().hurt(dev.damageSources().playerAttack(dev), Float.MAX_VALUE);
            // One kill raises the count by one without granting the title yet.
            assertEquals(before + 1, TitleAPI.killCount(dev, "daemon"));
            assertFalse(TitleAPI.has(dev, Game.id("two_daemons")));
            greyDemon().hurt(dev.damageSources().playerAttack(dev), Float.MAX_VALUE);
            assertTrue(TitleAPI.has(dev, Game.id("two_daemons")));
        } finally {
            TitleEditor.delete(dev.getServer(), Game.id("two_daemons"));
        }
    }

    @Test
    void aSlayerTitleMultipliesHitsOnItsTargetsOnly() {
        Zombie zombie = Game.zombie(2, 0);
        LivingEntity demon = greyDemon();
        demon.getAttribute(Attributes.ARMOR).setBaseValue(0); // armour would bend the ratio
        // Each mob is hit once without a title to get its plain damage.
        float plainZombie = hit(zombie), plainDemon = hit(demon);
        try {
            Game.type("trnightmare title admin grant Dev trnightmare:daemon_slayer");
            Game.type("trnightmare title activate trnightmare:daemon_slayer");
            // Under daemon_slayer the demon takes 1.25 times as much, so a plain 8 becomes 10,
            // within 0.001.
            assertEquals(plainDemon * 1.25f, hit(demon), 1e-3);
            // The zombie is not a target of the title and takes the same damage as before.
            assertEquals(plainZombie, hit(zombie), 1e-3);
        } finally {
            TitleAPI.revokeAll(Game.HOST.player);
            zombie.discard();
            demon.discard();
        }
    }

    @Test
    void fallenOnesMindCrushTakesDevsSubordinate() {
        ServerPlayer dev = Game.HOST.player;
        Runnable slot = Game.slotRestorer();
        Zombie zombie = Game.zombie(2, 0);
        // The zombie is made the player's permanent subordinate so Mind Crush has one to take.
        TensuraStorages.getExistenceFrom(zombie).setPermanentOwner(dev.getUUID());
        try {
            Game.type("learn trnightmare:fallen_one");
            // Mode 2 in the first slot is the mode whose key press must print the activation
            // message.
            Game.type("slot 1 trnightmare:fallen_one 2");
            assertTrue(Game.type("key key.tensura.ability_1").contains("Mind Crush activated."));
            // The subordinate must be dead after the crush.
            assertFalse(zombie.isAlive());
        } finally {
            SkillAPI.getSkillsFrom(dev).forgetSkill(Game.skill("fallen_one"));
            // Removes the attack damage modifier whose id is built from the player's UUID with
            // hyphens turned into underscores.
            dev.getAttribute(Attributes.ATTACK_DAMAGE).removeModifier(Game.id("fallen_mind_crush/" + dev.getUUID().toString().replace('-', '_')));
            slot.run();
            zombie.discard();
        }
    }
}
