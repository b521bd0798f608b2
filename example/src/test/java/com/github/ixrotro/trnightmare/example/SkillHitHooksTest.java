/*
 * Checks that Stray Archer in ability slot 1 adds 60 to a bare-handed punch. A zombie with 1000
 * health is placed 2 blocks along Dev's look and the attack key is pressed. The health it lost is
 * then compared with 61, allowing a difference of 1.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A registered skill's hit hook, called by ManasCore when its holder's hit lands. */
class SkillHitHooksTest {
    @Test
    void strayArcherInASlotAddsSixtyToABareHandedHit() {
        var dev = Game.HOST.player;
        Runnable skills = Game.raceRestorer(), slot = Game.slotRestorer();
        Zombie zombie = Game.zombie(0, 0);
        try {
            Game.type("learn trnightmare:stray_archer");
            Game.type("slot 1 trnightmare:stray_archer");
            Vec3 ahead = dev.position().add(dev.getLookAngle().scale(2));
            zombie.moveTo(ahead.x, dev.getY(), ahead.z);
            // The maximum is raised before the health, so setHealth(1000) is not capped, and a
            // 61-point hit leaves the zombie alive with a readable loss.
            zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
            zombie.setHealth(1000);
            Game.tick(20); // the client sees it; the hand is at full strength
            Game.type("key key.attack");
            assertEquals(1 + 60, 1000 - zombie.getHealth(), 1, "the fist's 1 and Stray Archer's 60");
        } finally {
            zombie.discard();
            slot.run();
            skills.run();
            Game.tick(1);
        }
    }
}
