/*
 * Drives skills and the Herritt bow in the running game through the shared Game host, then asserts
 * on health, effects or invasion marks. Input is sent as typed commands, and time passes through
 * Game.tick. pressSkill holds the learn, slot and press sequence; zombieAhead places a target
 * along Dev's level facing. Every test works on the one host player, so each finally block puts
 * back what the test changed before the next test runs.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.ability.skill.unique.invasion.Herritt;
import com.github.ixrotro.trnightmare.ability.skill.unique.invasion.InvasionTargets;
import com.github.ixrotro.trnightmare.entity.invasion.HerrittArrowEntity;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.util.List;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Area skills that leave out their user, and the summoned Herritt bow's volley. */
class SkillTargetsAndHerrittBowTest {

    /** A zombie on the ground the given blocks ahead of Dev, who looks level. */
    private static Zombie zombieAhead(double blocks) {
        var dev = Game.HOST.player;
        dev.setXRot(0);
        // multiply(1, 0, 1) drops the vertical part of the look vector and normalize brings it
        // back to unit length, so scale(blocks) gives a flat distance; with blocks 3 the zombie
        // stands 3 blocks straight ahead at Dev's height.
        Vec3 ahead = dev.position().add(dev.getLookAngle().multiply(1, 0, 1).normalize().scale(blocks));
        Zombie zombie = Game.zombie(0, 0);
        zombie.moveTo(ahead.x, dev.getY(), ahead.z);
        return zombie;
    }

    /** Learns the skill, puts it in slot 1 in that mode and presses its key with plenty of magicule and aura; undoes it all. */
    private static void pressSkill(String skill, int mode, Runnable check) {
        var dev = Game.HOST.player;
        var existence = TensuraStorages.getExistenceFrom(dev);
        // Magicule and aura are saved before being raised to a million, so the finally block can
        // put the player's real values back.
        double magicule = existence.getMagicule(), aura = existence.getAura();
        Runnable restoreSlot = Game.slotRestorer();
        existence.setMagicule(1_000_000);
        existence.setAura(1_000_000);
        try {
            Game.type("learn trnightmare:" + skill);
            Game.type("slot 1 trnightmare:" + skill + " " + mode);
            // check runs straight after the typed key press, with no ticks added here, so anything
            // it asserts must already hold once the key command returns.
            Game.type("key key.tensura.ability_1");
            check.run();
        } finally {
            // Done in finally, so a failing check still unlearns the skill and restores the pools
            // and slot instead of leaving them for later tests.
            SkillAPI.getSkillsFrom(dev).forgetSkill(Game.skill(skill));
            existence.setMagicule(magicule);
            existence.setAura(aura);
            restoreSlot.run();
        }
    }

    @Test
    void shivasKickHurtsAZombieNearTheLandingAndNotItsUser() {
        var dev = Game.HOST.player;
        // Waits at most 40 ticks for Dev to land; if Dev is still airborne after that, the test
        // goes on anyway.
        for (int i = 0; i < 40 && !dev.onGround(); i++) Game.tick(1); // the kick starts from the ground
        Vec3 start = dev.position();
        // Pitch and health are read before the press; the health assertion uses exact equality, so
        // any damage at all to Dev fails it.
        float pitch = dev.getXRot(), health = dev.getHealth();
        Zombie zombie = zombieAhead(3);
        try {
            pressSkill("shiva", 0, () -> {
                assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the kick missed the zombie");
                assertEquals(health, dev.getHealth(), "the kick hit its user");
            });
        } finally {
            zombie.discard();
            // The kick carries Dev away from the start point, so Dev is teleported back and the
            // pitch that zombieAhead levelled is restored.
            dev.teleportTo(start.x, start.y, start.z);
            dev.setXRot(pitch);
        }
    }

    @Test
    void eyaluthsCommandLeavesItsUserFree() {
        var dev = Game.HOST.player;
        var mindControl = TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL);
        Zombie zombie = Game.zombie(3, 0);
        try {
            pressSkill("eyaluth", 2, () -> {
                assertTrue(zombie.hasEffect(mindControl), "Command took no one");
                assertFalse(dev.hasEffect(mindControl), "Command took its user");
            });
        } finally {
            zombie.discard();
            // Clears the effect in case the skill did take Dev, so later tests don't start
            // mind-controlled.
            dev.removeEffect(mindControl);
        }
    }

    @Test
    void aDrawnAndReleasedHerrittBowLoosesTwoArrowsAndOneMarksTheZombieItHits() {
        var dev = Game.HOST.player;
        var level = Game.HOST.level;
        float pitch = dev.getXRot();
        ItemStack held = dev.getMainHandItem();
        Zombie zombie = zombieAhead(8);
        // The bow is made for Dev's UUID and the current game time; the same UUID is what the mark
        // is checked against below.
        dev.setItemInHand(InteractionHand.MAIN_HAND, Herritt.create(dev.getUUID(), level.getGameTime()));
        try {
            Game.type("keydown key.use");
            Game.tick(5);
            Game.type("keyup key.use"); // a short draw: the arrows are still on their way
            // Counted in an 8-block box right after release, while the two arrows are still near
            // Dev and short of the zombie 8 blocks away.
            assertEquals(2, level.getEntitiesOfClass(HerrittArrowEntity.class, dev.getBoundingBox().inflate(8)).size());
            Game.tick(10);
            // Ten more ticks give the arrows time to cover the 8 blocks to the zombie.
            assertTrue(InvasionTargets.invaded(zombie, dev.getUUID(), level.getGameTime()), "the zombie hit is not marked for Dev");
        } finally {
            // List.copyOf snapshots the arrows before discarding them, and the 64-block box also
            // catches arrows that flew past the zombie.
            List.copyOf(level.getEntitiesOfClass(HerrittArrowEntity.class, dev.getBoundingBox().inflate(64))).forEach(Entity::discard);
            zombie.discard();
            dev.setItemInHand(InteractionHand.MAIN_HAND, held);
            dev.setXRot(pitch);
        }
    }

    @Test
    void soulDominationsHeldConsumptionSparesItsWeakenedUser() {
        var dev = Game.HOST.player;
        var existence = TensuraStorages.getExistenceFrom(dev);
        double magicule = existence.getMagicule();
        float health = dev.getHealth();
        Runnable restoreSlot = Game.slotRestorer();
        existence.setMagicule(1_000_000);
        try {
            Game.type("learn trnightmare:soul_domination");
            Game.type("slot 1 trnightmare:soul_domination 1");
            // 5% of maximum health puts Dev below the tenth that marks a consumable target.
            dev.setHealth(dev.getMaxHealth() * 0.05F); // under a tenth of its maximum, as a consumed target's
            Game.type("keydown key.tensura.ability_1");
            // The key is held for two ticks, which makes this a held use of mode 1 rather than a
            // single press.
            Game.tick(2);
            Game.type("keyup key.tensura.ability_1");
            assertTrue(dev.isAlive() && dev.getHealth() > 0, "the hold consumed its own user");
        } finally {
            SkillAPI.getSkillsFrom(dev).forgetSkill(Game.skill("soul_domination"));
            existence.setMagicule(magicule);
            restoreSlot.run();
            // Health is restored last, after the skill is forgotten, so nothing left of the hold
            // can act on the restored value.
            dev.setHealth(health);
        }
    }
}
