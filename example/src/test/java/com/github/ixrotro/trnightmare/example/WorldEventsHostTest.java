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
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** The host's explosions, projectiles and lightning reach the mod's listeners. */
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
        BlockPos claimed = stone.offset(0, -2, -1), unclaimed = stone.offset(0, -2, 0);
        Map<BlockPos, BlockState> before = new HashMap<>();
        for (BlockPos p : BlockPos.betweenClosed(stone.offset(-4, -3, -4), stone.offset(4, 3, 4))) before.put(p.immutable(), level.getBlockState(p));
        Zombie zombie = Game.zombie(2.5, 0);
        zombie.moveTo(player.getX() + 2.5, player.getY(), border - 2);
        zombie.setNoAi(true); // it stays off the ray's line
        skills.updateSkill(ExtraSkills.LEADER.get().createDefaultInstance(), true);
        try {
            Game.type("trnightmare nation grant Dev");
            Game.type("nation found Blastholm");
            level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
            player.setXRot(0);
            player.setYRot(0);
            existence.setMagicule(20000);
            assertTrue(skills.learnSkill(Game.skill("grey_ray")));
            Game.type("slot 1 trnightmare:grey_ray");
            Game.type("keydown key.tensura.ability_1");
            Game.tick(25);
            Game.type("keyup key.tensura.ability_1");
            assertTrue(zombie.getHealth() < zombie.getMaxHealth() && zombie.isAlive(), "the blast did not hurt the zombie (the ray itself would kill it)");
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
    void anArrowAtAZombieUnderReflectionIsTurnedBack() {
        var dev = Game.HOST.player;
        Zombie zombie = Game.zombie(4, 0);
        zombie.setNoAi(true);
        Arrow arrow = new Arrow(Game.HOST.level, dev, new ItemStack(Items.ARROW), null);
        try {
            Game.type("effect give @e[type=minecraft:zombie] trnightmare:reflection 30");
            arrow.shoot(1, 0, 0, 2f, 0);
            Game.HOST.level.addFreshEntity(arrow);
            Game.tick(2);
            assertEquals(zombie.getMaxHealth(), zombie.getHealth(), "the arrow hit the zombie");
            assertEquals(zombie, arrow.getOwner(), "the arrow was not turned back");
        } finally {
            arrow.discard();
            zombie.discard();
        }
    }
}
