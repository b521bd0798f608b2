package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.ability.magic.fire.firedragon.FireDragonAppetiteMagic;
import com.github.ixrotro.trnightmare.feature.devilfruit.DevilFruits;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Water, lava and fire touch the body, and the game's fire tag reaches Fire Resistance and Mera Mera. */
class FluidsAndDamageTagsTest {

    @Test
    void aMeraMeraUserIsWeakenedInWaterAndTakesNoHarmInFire() {
        Runnable restore = Game.raceRestorer();
        ServerPlayer dev = Game.HOST.player;
        BlockPos feet = dev.blockPosition();
        try {
            Game.type("trnightmare devilfruit give mera_mera Dev");
            Game.tick(2);
            Game.type("keydown key.use"); // held until the fruit is eaten
            Game.tick(dev.getMainHandItem().getUseDuration(dev) + 1);
            Game.type("keyup key.use");
            Game.HOST.level.setBlockAndUpdate(feet, Blocks.WATER.defaultBlockState());
            Game.tick(1);
            assertTrue(DevilFruits.weakened(dev));
            Game.HOST.level.setBlockAndUpdate(feet, Blocks.FIRE.defaultBlockState());
            float health = dev.getHealth();
            Game.tick(21);
            assertTrue(dev.isOnFire() && !DevilFruits.weakened(dev));
            assertEquals(health, dev.getHealth());
        } finally {
            Game.HOST.level.setBlockAndUpdate(feet, Blocks.AIR.defaultBlockState());
            dev.clearFire();
            Game.type("trnightmare devilfruit free mera_mera");
            dev.getInventory().clearContent();
            restore.run();
        }
    }

    @Test
    void underFireResistanceLavaBurnsButDoesNoHarm() {
        ServerPlayer dev = Game.HOST.player;
        BlockPos feet = dev.blockPosition();
        float health = dev.getHealth();
        try {
            Game.type("effect give Dev minecraft:fire_resistance 10");
            Game.HOST.level.setBlockAndUpdate(feet, Blocks.LAVA.defaultBlockState());
            Game.tick(21);
            assertTrue(FireDragonAppetiteMagic.inFire(dev) && dev.isOnFire());
            assertEquals(health, dev.getHealth());
            Game.type("effect clear Dev");
            Game.tick(1);
            assertFalse(dev.getHealth() >= health, "lava did no harm without Fire Resistance");
        } finally {
            Game.HOST.level.setBlockAndUpdate(feet, Blocks.AIR.defaultBlockState());
            dev.clearFire();
            dev.removeAllEffects();
            dev.setHealth(health);
        }
    }

    @Test
    void lakesBlessingToggledKeepsItsUserOnTheWater() {
        Runnable restore = Game.raceRestorer(), restoreSlot = Game.slotRestorer();
        ServerPlayer dev = Game.HOST.player;
        BlockPos feet = dev.blockPosition();
        List<BlockPos> pool = List.of(feet.below(), feet.below(2), feet.below(3));
        List<BlockState> before = pool.stream().map(Game.HOST.level::getBlockState).toList();
        Vec3 start = dev.position();
        try {
            Game.type("learn trnightmare:lakes_blessing");
            Game.type("slot 1 trnightmare:lakes_blessing");
            Game.type("toggle trnightmare:lakes_blessing");
            Game.HOST.level.setBlockAndUpdate(pool.get(2), Blocks.STONE.defaultBlockState());
            Game.HOST.level.setBlockAndUpdate(pool.get(1), Blocks.WATER.defaultBlockState());
            Game.HOST.level.setBlockAndUpdate(pool.get(0), Blocks.WATER.defaultBlockState());
            Game.tick(20);
            assertTrue(dev.getY() > feet.getY() - 0.5, "Dev sank to " + dev.getY());
        } finally {
            for (int i = 0; i < pool.size(); i++) Game.HOST.level.setBlockAndUpdate(pool.get(i), before.get(i));
            dev.teleportTo(start.x, start.y, start.z);
            restoreSlot.run();
            restore.run();
        }
    }
}
