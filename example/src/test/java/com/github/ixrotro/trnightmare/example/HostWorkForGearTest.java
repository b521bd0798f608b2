/*
 * Checks that the host game carries out work the mod's gear depends on: a melee hit's damage sum,
 * the armour tick that applies a set bonus, a block harvest by a cast ability, the client dropping
 * a dead entity's copy, and health capped under an effect that lowers the maximum. Every test runs
 * on the shared player Dev and the level in Game.HOST. Each one puts back what it changed in a
 * finally block, so later tests start from the same player. Tick counts matter here, because most
 * of these changes only happen as the game advances.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.entity.demon.RedDemonEntity;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The host's work the mod's gear rests on: a Tensura-based sword's attack value, the inventory's tick, the game's Fortune,
 *  the client's copies of living entities and a lowered maximum health. */
class HostWorkForGearTest {

    /**
     * Gives Dev the sword and places an iron golem 1.5 blocks along x. A single attack must then
     * take away the sum named in the assertion, 6 + 103 + 1 = 110, which leaves 390 of the 500
     * health.
     */
    @Test
    void theWorldHitsAnIronGolemForItsAttackValue() {
        ServerPlayer dev = Game.HOST.player;
        Game.type("give Dev trnightmare:the_world");
        Game.tick(25); // the held sword's modifiers come on, and the swing recharges
        // The golem is created directly, not summoned, so the test holds a reference to it. It
        // must be added to the level before the attack can reach it.
        IronGolem golem = EntityType.IRON_GOLEM.create(Game.HOST.level);
        golem.moveTo(dev.getX() + 1.5, dev.getY(), dev.getZ());
        Game.HOST.level.addFreshEntity(golem);
        try {
            // A vanilla iron golem has 100 maximum health, which is less than the 110 hit, and
            // setHealth cannot go above the current maximum. The base is raised first so the golem
            // survives and its remaining health can show the whole sum.
            golem.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500);
            golem.setHealth(500);
            dev.attack(golem);
            assertEquals(500 - (6 + 103 + 1), golem.getHealth(), 1e-3); // the tier's bonus, the sword's 103, the hand's 1
        } finally {
            // The inventory is cleared before the tick so the sword's modifiers come off on that
            // tick. Later tests then start from Dev's bare-hand attack.
            dev.getInventory().clearContent();
            Game.tick(1);
            golem.discard();
        }
    }

    /**
     * Puts the four valkyrie pieces straight into their armour slots. No effect may be present
     * before any tick, and Wind Protection must be present after 40 ticks, which ties the bonus to
     * the per-tick inventory pass rather than to equipping.
     */
    @Test
    void aWholeValkyrieSetGivesItsWindProtectionThroughTheInventoryTick() {
        ServerPlayer dev = Game.HOST.player;
        try {
            for (String piece : List.of("helmet", "chestplate", "leggings", "boots")) {
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(Game.id("valkyrie_" + piece)));
                // The cast to ArmorItem throws ClassCastException if a piece is not armour.
                // Otherwise the item's own equipment slot decides where the stack goes.
                dev.setItemSlot(((ArmorItem) stack.getItem()).getEquipmentSlot(), stack);
            }
            // This is checked before ticking, so the later assertion can only pass because of the
            // ticks.
            assertFalse(dev.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.WIND_PROTECTION)));
            Game.tick(40);
            assertTrue(dev.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.WIND_PROTECTION)));
        } finally {
            dev.getInventory().clearContent();
            dev.removeAllEffects();
        }
    }

    @Test
    void excavationHarvestsAMarkedOre() {
        ServerPlayer dev = Game.HOST.player;
        // Everything the test changes is saved first: magicule, the race and skill state and slot
        // bindings through Game's restorers, the block below, and the pitch. The finally block
        // puts each one back.
        var existence = TensuraStorages.getExistenceFrom(dev);
        double magicule = existence.getMagicule();
        Runnable restore = Game.raceRestorer(), restoreSlot = Game.slotRestorer();
        BlockPos below = dev.blockPosition().below();
        BlockState ground = Game.HOST.level.getBlockState(below);
        float pitch = dev.getXRot();
        try {
            Game.type("learn trnightmare:excavation");
            // A large pool, so the cost of marking and casting cannot stop the test.
            existence.setMagicule(10000);
            Game.HOST.level.setBlockAndUpdate(below, Blocks.IRON_ORE.defaultBlockState());
            dev.setXRot(90); // both marks on the ore underfoot
            Game.type("slot 1 trnightmare:excavation 0");
            Game.type("key key.tensura.ability_1");
            // Each press gets its own tick to be handled. The two presses set the two marks in
            // mode 0 before mode 1 casts.
            Game.tick(1);
            Game.type("key key.tensura.ability_1");
            Game.tick(1);
            Game.type("slot 1 trnightmare:excavation 1");
            Game.type("keydown key.tensura.ability_1");
            Game.tick(30); // the 1 s cast, then the harvest (the tool reads the Fortune enchantment)
            Game.type("keyup key.tensura.ability_1");
            // The ore must have become stone, and an iron ore item must be in Dev's inventory.
            assertEquals(Blocks.STONE, Game.HOST.level.getBlockState(below).getBlock());
            assertTrue(dev.getInventory().contains(new ItemStack(Items.IRON_ORE)));
        } finally {
            Game.HOST.level.setBlockAndUpdate(below, ground);
            dev.setXRot(pitch);
            dev.getInventory().clearContent();
            existence.setMagicule(magicule);
            restoreSlot.run();
            restore.run();
        }
    }

    /**
     * Summons a red demon, enlarges it and moves it 10 blocks along Dev's look. A client
     * attack-key press must kill it at 50 health, and after 25 ticks the client level must no
     * longer hold an entity with its id.
     */
    @Test
    void theAttackKeyKillsABigRedDemonWhoseCopyThenGoes() {
        ServerPlayer dev = Game.HOST.player;
        Vec3 at = dev.position(), look = dev.getLookAngle();
        Game.type("give Dev trnightmare:the_world");
        Game.tick(25); // the held sword's modifiers come on, and the swing recharges
        Game.type("summon trnightmare:red_demon ~ ~ ~3");
        // getFirst throws NoSuchElementException on an empty list. The summon at ~ ~ ~3 lands
        // inside the 8-block box around Dev.
        RedDemonEntity demon = Game.HOST.level.getEntitiesOfClass(RedDemonEntity.class, dev.getBoundingBox().inflate(8)).getFirst();
        try {
            demon.getAttribute(Attributes.SCALE).setBaseValue(6.9); // 18 blocks wide: 10 ahead, its near side is in reach
            // Only x and z follow the look vector and y stays at Dev's feet, so a tilted look does
            // not raise or sink the demon.
            demon.moveTo(at.x + look.x * 10, at.y, at.z + look.z * 10);
            // Low health, so one sword hit is enough to kill it.
            demon.setHealth(50);
            Game.tick(1); // the server resizes it, the client sees it
            // The key is pressed on the client, so the client's aim picks the demon's near side
            // within reach. Calling attack on the server would skip that step.
            Game.type("key key.attack");
            assertTrue(demon.isDeadOrDying(), "the attack did not kill the demon");
            Game.tick(25); // the dead demon leaves the server, and its copy the client
            // getId is the network id that server and client share, so this finds the client copy
            // if one is left.
            assertNull(Minecraft.getInstance().level.getEntity(demon.getId()));
        } finally {
            // This also covers a failed assertion that left the demon alive.
            demon.discard();
            dev.getInventory().clearContent();
            dev.teleportTo(at.x, at.y, at.z);
            Game.tick(1);
        }
    }

    /**
     * Starts Dev at full health and gives Dragon Madness for 5 seconds at amplifier 0. After one
     * tick, the server health must equal the lowered maximum and the client player must show the
     * same value.
     */
    @Test
    void dragonMadnessCapsHealthAtItsLoweredMaximumOnBothSides() {
        ServerPlayer dev = Game.HOST.player;
        dev.setHealth(dev.getMaxHealth());
        try {
            Game.type("effect give Dev trnightmare:dragonmaddness 5 0");
            Game.tick(1);
            // Health was full before the effect, so equality here means the effect clamped health
            // down to the new, lower maximum.
            assertEquals(dev.getMaxHealth(), dev.getHealth(), 1e-3);
            assertEquals(dev.getHealth(), Minecraft.getInstance().player.getHealth(), 1e-3);
        } finally {
            dev.removeAllEffects();
            // Health is set after the effects are removed, so it fills the restored maximum and
            // not the lowered one.
            dev.setHealth(dev.getMaxHealth());
            Game.tick(1);
        }
    }
}
