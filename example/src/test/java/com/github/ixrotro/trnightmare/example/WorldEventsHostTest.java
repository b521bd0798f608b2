/*
 * Checks that world happenings on the host reach the mod's listeners. A grey ray blast hurts a
 * zombie while the nation keeps its claimed blocks, and a grand spell book's field pulses damage
 * for its 30 seconds and then stops. The reflection effect turns an arrow back so the zombie
 * becomes its owner. Each test records the state it changes on the player, the world or its
 * magicule and puts it back in finally.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** The host's explosions, projectiles, lightning and level ticks reach the mod's listeners. */
class WorldEventsHostTest {

    @Test
    void aGreyRayBlastHurtsAZombieAndSparesTheBlocksOfANationsLand() {
        var player = Game.HOST.player;
        var level = Game.HOST.level;
        var skills = SkillAPI.getSkillsFrom(player);
        var existence = TensuraStorages.getExistenceFrom(player);
        double magicule = existence.getMagicule();
        float pitch = player.getXRot(), yaw = player.getYRot();
        Runnable restoreSlot = Game.slotRestorer();
        // the nation claims the 3x3 chunks round Dev; the ray looks south and stops at a stone on the first unclaimed row
        int border = (player.chunkPosition().z + 2) * 16;
        BlockPos stone = BlockPos.containing(player.getX(), player.getY() + 1, border);
        // Two blocks below the stone: one block north of the border inside the claim, and one on
        // the border outside it; in the example above, z 31 and z 32.
        BlockPos claimed = stone.offset(0, -2, -1), unclaimed = stone.offset(0, -2, 0);
        Map<BlockPos, BlockState> before = new HashMap<>();
        // Snapshots every block in a 9x7x9 box round the stone so finally can put back whatever
        // the blast removed.
        for (BlockPos p : BlockPos.betweenClosed(stone.offset(-4, -3, -4), stone.offset(4, 3, 4))) before.put(p.immutable(), level.getBlockState(p));
        Zombie zombie = Game.zombie(2.5, 0);
        zombie.moveTo(player.getX() + 2.5, player.getY(), border - 2);
        zombie.setNoAi(true); // it stays off the ray's line
        skills.updateSkill(ExtraSkills.LEADER.get().createDefaultInstance(), true);
        try {
            // Grants Dev a nation charter, which finally revokes with setCharter false, then
            // founds the nation that claims the land.
            Game.type("trnightmare nation grant Dev");
            Game.type("nation found Blastholm");
            level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
            player.setXRot(0);
            // Pitch 0 and yaw 0 aim the ray level and due south, at the stone.
            player.setYRot(0);
            existence.setMagicule(20000);
            assertTrue(skills.learnSkill(Game.skill("grey_ray")));
            Game.type("slot 1 trnightmare:grey_ray");
            Game.type("keydown key.tensura.ability_1");
            Game.tick(25);
            Game.type("keyup key.tensura.ability_1");
            assertTrue(zombie.getHealth() < zombie.getMaxHealth() && zombie.isAlive(), "the blast did not hurt the zombie (the ray itself would kill it)");
            // Blocks past the border may go, showing the blast reached them, while the claimed one
            // must stand.
            assertTrue(level.getBlockState(stone).isAir() && level.getBlockState(unclaimed).isAir(), "the unclaimed blocks stand");
            assertFalse(level.getBlockState(claimed).isAir(), "the nation's block went");
        } finally {
            zombie.discard();
            if (NationService.nationOf(player) != null) NationService.disband(player);
            NationService.setCharter(player, false);
            skills.forgetSkill(ExtraSkills.LEADER.get());
            skills.forgetSkill(Game.skill("grey_ray"));
            existence.setMagicule(magicule);
            restoreSlot.run();
            player.setXRot(pitch);
            player.setYRot(yaw);
            before.forEach((p, s) -> { if (level.getBlockState(p) != s) level.setBlockAndUpdate(p, s); });
        }
    }

    @Test
    void aGrandSpellBooksFieldHurtsAZombieEachSecondUntilItsThirtySecondsEnd() {
        var dev = Game.HOST.player;
        var existence = TensuraStorages.getExistenceFrom(dev);
        double magicule = existence.getMagicule();
        float pitch = dev.getXRot();
        ItemStack held = dev.getMainHandItem();
        Zombie zombie = Game.zombie(3, 0);
        zombie.setNoAi(true);
        zombie.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1); // each pulse's hit leaves it in the field
        try {
            dev.setXRot(-90); // up at the sky: the use reaches no block
            dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(Game.id("noble_phantasm_grand_spell_book"))));
            existence.setMagicule(100000);
            Game.type("keydown key.sneak");
            Game.type("key key.use"); // picks the book's second spell, E Texture
            Game.type("keyup key.sneak");
            Game.type("key key.use"); // its field of 30 seconds opens round Dev
            // 28 seconds of ticks: the field must have hurt the zombie by now.
            Game.tick(20 * 28);
            float late = zombie.getHealth();
            assertTrue(late < zombie.getMaxHealth(), "the field never hurt the zombie");
            // The 29th second still hurts, so the field runs close to its full span.
            Game.tick(20);
            assertTrue(zombie.getHealth() < late, "the field stopped before its end");
            // A second more reaches 30; from here the health is taken as the baseline.
            Game.tick(20);
            float ended = zombie.getHealth();
            Game.tick(40);
            // Two further seconds with no change show the field has closed.
            assertEquals(ended, zombie.getHealth(), "the field outlived its 30 seconds");
        } finally {
            zombie.discard();
            dev.setItemInHand(InteractionHand.MAIN_HAND, held);
            existence.setMagicule(magicule);
            dev.setXRot(pitch);
        }
    }

    @Test
    void anArrowAtAZombieUnderReflectionIsTurnedBack() {
        var dev = Game.HOST.player;
        Zombie zombie = Game.zombie(4, 0);
        zombie.setNoAi(true);
        // Shot along +x from Dev at speed 2 with no spread, toward the zombie.
        Arrow arrow = new Arrow(Game.HOST.level, dev, new ItemStack(Items.ARROW), null);
        try {
            // The selector gives reflection to every zombie in the level, the test's one included.
            Game.type("effect give @e[type=minecraft:zombie] trnightmare:reflection 30");
            arrow.shoot(1, 0, 0, 2f, 0);
            Game.HOST.level.addFreshEntity(arrow);
            Game.tick(2);
            assertEquals(zombie.getMaxHealth(), zombie.getHealth(), "the arrow hit the zombie");
            // The new owner is the zombie and its health is full, so the arrow was sent back
            // rather than landing.
            assertEquals(zombie, arrow.getOwner(), "the arrow was not turned back");
        } finally {
            arrow.discard();
            zombie.discard();
        }
    }
}
