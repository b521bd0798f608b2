package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A living entity's heals, effects, targets, falls and jumps reach the mod's listeners. */
class LivingEventsTest {
    @Test
    void hellblazeBlocksHealsUntilClearedAndPaperWingsLeaveASafeFall() {
        ServerPlayer dev = Game.HOST.player;
        float health = dev.getHealth();
        double x = dev.getX(), y = dev.getY(), z = dev.getZ();
        Runnable restore = Game.raceRestorer();
        try {
            Game.type("effect give Dev trnightmare:bleeding 5");
            Game.tick(5);
            Game.type("effect give Dev trnightmare:demon_burned 30");
            Game.type("effect give Dev minecraft:regeneration 20 2");
            for (int i = 0; i < 30; i++) { // regeneration heals every 12 ticks, but no heal passes while Dev burns
                float before = dev.getHealth();
                Game.tick(1);
                assertTrue(dev.getHealth() <= before, "healed at tick " + i);
            }
            Game.type("effect clear Dev");
            Game.type("effect give Dev minecraft:regeneration 20 2");
            float cleared = dev.getHealth();
            Game.tick(30);
            assertTrue(dev.getHealth() > cleared, "heals again once the effects are cleared");
            Game.type("effect clear Dev");

            // Paper Wings toggled off open a safe-fall window: a 10-block fall costs nothing in it, 7 after it
            SkillAPI.getSkillsFrom(dev).learnSkill(Game.skill("paper_wings"));
            Game.type("toggle trnightmare:paper_wings");
            Game.type("toggle trnightmare:paper_wings");
            dev.setHealth(dev.getMaxHealth());
            dev.moveTo(x, y + 10, z);
            Game.tick(40);
            assertTrue(dev.onGround());
            assertEquals(dev.getMaxHealth(), dev.getHealth(), 1e-6);
            Game.tick(40);
            dev.moveTo(x, dev.getY() + 10, z);
            Game.tick(40);
            assertEquals(dev.getMaxHealth() - 7, dev.getHealth(), 1e-6);
        } finally {
            Game.type("effect clear Dev");
            dev.moveTo(x, y, z);
            dev.resetFallDistance();
            dev.setHealth(health);
            restore.run();
        }
    }
}
