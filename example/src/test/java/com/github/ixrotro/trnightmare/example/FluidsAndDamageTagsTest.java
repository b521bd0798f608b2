/*
 * Sets water, fire, lava, stone, a dragon egg and a golem around the host player and checks how
 * the mod reacts. The tests cover the Mera Mera fruit in water and fire, Fire Resistance in lava,
 * the egg's warmth, Lake's Blessing over water, the golem's mining job and the Accelerator's ammo.
 * Each test notes what it will change first, such as health, magicule, block states, position,
 * look angles, race or ability slot 1, and puts it back in finally. Commands are typed through
 * Game.type, and the printed output is searched when a result shows only there.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.ability.magic.fire.firedragon.FireDragonAppetiteMagic;
import com.github.ixrotro.trnightmare.entity.dragon.egg.DragonEggs;
import com.github.ixrotro.trnightmare.feature.devilfruit.DevilFruits;
import com.github.ixrotro.trnightmare.feature.golemancy.AbstractConstructEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCoreTier;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobAssignmentHelper;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.util.List;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Water, lava and fire touch the body, the game's fire tag reaches Fire Resistance and Mera Mera, the game's
 *  fluid tags reach a dragon egg, a blessing that stops its user's fall holds him on the water, and the game's
 *  mineable and NeoForge's ore tags let a golem's leader job mine with its conjured pickaxe, and NeoForge's
 *  cobblestone tag makes a cobblestone Accelerator's ammo. */
class FluidsAndDamageTagsTest {

    @Test
    void aMeraMeraUserIsWeakenedInWaterAndTakesNoHarmInFire() {
        Runnable restore = Game.raceRestorer();
        ServerPlayer dev = Game.HOST.player;
        BlockPos feet = dev.blockPosition();
        Zombie zombie = null;
        try {
            Game.type("kill @e[type=minecraft:item]"); // a drop left by another test would be picked up into the hand
            dev.getInventory().clearContent(); // a Bestiary milestone's reward may fill the hand the fruit goes to
            Game.type("trnightmare devilfruit give mera_mera Dev");
            Game.tick(2);
            Game.type("keydown key.use"); // held until the fruit is eaten
            Game.tick(dev.getMainHandItem().getUseDuration(dev) + 1);
            Game.type("keyup key.use");
            // Water at the host's feet should leave a Mera Mera user weakened after one tick.
            Game.HOST.level.setBlockAndUpdate(feet, Blocks.WATER.defaultBlockState());
            Game.tick(1);
            assertTrue(DevilFruits.weakened(dev));
            Game.HOST.level.setBlockAndUpdate(feet, Blocks.FIRE.defaultBlockState());
            // The zombie stands in the same block as the host, so it is a body without the fruit
            // in the same fire.
            zombie = Game.zombie(0, 0);
            float health = dev.getHealth();
            Game.tick(1); // a first tick in the fire: only the fire block's own hurt can reach the zombie yet
            assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the fire did no harm to a body without the fruit");
            Game.tick(20);
            assertTrue(dev.isOnFire() && !DevilFruits.weakened(dev));
            // Health is unchanged after 21 ticks even though the host is on fire.
            assertEquals(health, dev.getHealth());
        } finally {
            if (zombie != null) zombie.discard();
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
        // Noted before the effect and the lava, so the same value serves as the check and the
        // restore.
        float health = dev.getHealth();
        try {
            Game.type("effect give Dev minecraft:fire_resistance 10");
            Game.HOST.level.setBlockAndUpdate(feet, Blocks.LAVA.defaultBlockState());
            // 21 ticks in lava with Fire Resistance active.
            Game.tick(21);
            assertTrue(FireDragonAppetiteMagic.inFire(dev) && dev.isOnFire());
            assertEquals(health, dev.getHealth());
            Game.type("effect clear Dev");
            Game.tick(1);
            // One tick without the effect is enough for lava to lower health below the noted
            // value.
            assertFalse(dev.getHealth() >= health, "lava did no harm without Fire Resistance");
        } finally {
            Game.HOST.level.setBlockAndUpdate(feet, Blocks.AIR.defaultBlockState());
            dev.clearFire();
            dev.removeAllEffects();
            dev.setHealth(health);
        }
    }

    @Test
    void aFlameDragonEggBesideLavaIsWarm() {
        ServerPlayer dev = Game.HOST.player;
        // The stone is one up and two blocks south of the host. Egg is the block north of the
        // stone, where the placed egg is read, and lava is the block east of the egg.
        BlockPos stone = dev.blockPosition().offset(0, 1, 2), egg = stone.north(), lava = egg.east();
        // Saved because lookAt turns the host; finally puts both angles back.
        float pitch = dev.getXRot(), yaw = dev.getYRot();
        try {
            Game.HOST.level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
            dev.setItemInHand(InteractionHand.MAIN_HAND, DragonEggs.stack(2, null));
            // Aiming at the stone's centre so the use key places the egg against it.
            dev.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(stone));
            Game.tick(1);
            Game.type("key key.use"); // placed by Dev, its owner
            dev.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(egg));
            Game.tick(1);
            // Using the egg prints a message; the cold translation key must appear while no lava
            // is near.
            assertTrue(Game.type("key key.use").contains("trnightmare.dragon_egg.cold["));
            Game.HOST.level.setBlockAndUpdate(lava, Blocks.LAVA.defaultBlockState());
            // Read with no tick after the lava is placed, so warmth is judged from the blocks
            // present right now.
            String read = Game.type("key key.use");
            assertTrue(read.contains("trnightmare.dragon_egg.warm["), read);
        } finally {
            for (BlockPos pos : new BlockPos[] {stone, egg, lava}) Game.HOST.level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            dev.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            dev.setXRot(pitch);
            dev.setYRot(yaw);
        }
    }

    @Test
    void lakesBlessingToggledKeepsItsUserOnTheWater() {
        Runnable restore = Game.raceRestorer(), restoreSlot = Game.slotRestorer();
        ServerPlayer dev = Game.HOST.player;
        BlockPos feet = dev.blockPosition();
        // The three blocks under the feet: two of water over a stone floor.
        List<BlockPos> pool = List.of(feet.below(), feet.below(2), feet.below(3));
        // Their prior states are saved so finally can restore them exactly, not just set air.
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
            // After 20 ticks the host must stay within half a block of the original feet height,
            // not sink into the water.
            assertTrue(dev.getY() > feet.getY() - 0.5, "Dev sank to " + dev.getY());
        } finally {
            for (int i = 0; i < pool.size(); i++) Game.HOST.level.setBlockAndUpdate(pool.get(i), before.get(i));
            // Teleported back, because standing on or in the water may have moved the host.
            dev.teleportTo(start.x, start.y, start.z);
            restoreSlot.run();
            restore.run();
        }
    }

    @Test
    void aGolemSetToMineTakesTheOreBesideItThenTheStone() {
        var level = Game.HOST.level;
        // The golem stands 4 blocks east of the host, with the ore on its east side and the stone
        // on its west.
        BlockPos at = Game.HOST.player.blockPosition().offset(4, 0, 0), ore = at.east(), stone = at.west();
        var golem = (AbstractConstructEntity) BuiltInRegistries.ENTITY_TYPE.get(Game.id("stone_golem")).create(level);
        try {
            golem.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
            golem.assemble(Game.HOST.player, GolemCoreTier.byTier(1), 0);
            level.addFreshEntity(golem);
            level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(ore, Blocks.IRON_ORE.defaultBlockState());
            LeaderJobAssignmentHelper.assignJob(golem, LeaderJob.MINE, at, Game.HOST.player.getUUID());
            // Up to 600 ticks for the iron ore to go.
            for (int i = 0; i < 600 && level.getBlockState(ore).is(Blocks.IRON_ORE); i++) Game.tick(1);
            // The stone must still be standing once the ore is gone, so the ore was mined first;
            // getLastError explains a failure.
            assertTrue(level.getBlockState(ore).isAir() && level.getBlockState(stone).is(Blocks.STONE),
                    "the ore was not taken first: " + LeaderJobAssignmentHelper.getLastError(golem));
            // 400 more ticks for the stone.
            Game.tick(400);
            assertTrue(level.getBlockState(stone).isAir(), LeaderJobAssignmentHelper.getLastError(golem));
        } finally {
            golem.discard();
            level.setBlockAndUpdate(stone, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(ore, Blocks.AIR.defaultBlockState());
            // Discards every item entity within 8 blocks, so mined drops are not picked up in
            // later tests.
            level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(8), item -> true).forEach(ItemEntity::discard);
        }
    }

    @Test
    void acceleratorsFlickFiresACobblestoneFromTheInventory() {
        Runnable restore = Game.raceRestorer(), restoreSlot = Game.slotRestorer();
        ServerPlayer dev = Game.HOST.player;
        // Saved because the test sets magicule to 10000; finally writes the old value back.
        double magicule = TensuraStorages.getExistenceFrom(dev).getMagicule();
        try {
            // Cleared so the only cobblestone is the one given below.
            dev.getInventory().clearContent();
            Game.type("learn trnightmare:accelerator");
            Game.type("toggle trnightmare:accelerator");
            Game.type("trnightmare qol stats existence set magicule 10000");
            Game.type("give Dev minecraft:cobblestone");
            Game.type("slot 1 trnightmare:accelerator 1"); // Telekinesis: the release flicks a stone
            // A press and release with no tick between them; the fired stone must already have
            // left the inventory.
            Game.type("keydown key.tensura.ability_1");
            Game.type("keyup key.tensura.ability_1");
            assertEquals(0, dev.getInventory().countItem(Items.COBBLESTONE), "the cobblestone was not fired");
        } finally {
            // Toggling again undoes the toggle made at the start of the test.
            Game.type("toggle trnightmare:accelerator");
            dev.getInventory().clearContent();
            TensuraStorages.getExistenceFrom(dev).setMagicule(magicule);
            restoreSlot.run();
            restore.run();
        }
    }
}
