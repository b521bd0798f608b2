/*
 * Checks that skills named by old registry classes, the config, the sacred treasures and the
 * starting skills are registered. It also runs two behaviours on live entities: the Love
 * Locomotive's explosive clones, and two mobs under Reflection trading a hit. Each test removes
 * the entities it creates and, where it taught a skill, forgets the skill and restores the slots
 * in finally.
 */
package com.github.ixrotro.trnightmare.example;

import static com.github.ixrotro.trnightmare.example.Game.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The skills the old registers and the program's callers name, as the start registers them. */
class RegistrationJobsTest {
    @Test
    void everySkillIdTheOldRegistersAndCallersNameIsRegistered() {
        // Reading HOST makes the Game class initialize before the skill registry is read.
        Game.HOST.hashCode();
        List<String> named = List.of(
                // the old registry/main/UniqueSkills
                "sculk_greed", "glitcher", "dark_passenger", "crown", "flame_dragon", "judicator", "tyrant",
                "love_locomotive", "lost", "possessor", "fallen_one", "stray_archer", "ultimate_eye", "rigor",
                "mad_knight", "umbra", "pure_heart", "spatial_anomaly", "dice_dice_dice", "fission_break",
                // the old registry/main/UltimateSkills
                "vehement", "nemean", "kage", "kami", "sunshine2", "tornado", "ocean", "shiva", "tyche", "ishtar",
                "thoth", "preta", "elyon", "eyaluth", "ban", "aphrodite", "archimedes", "deus_ex_machina", "laguna_child",
                // the old registry/main/ExtraSkills
                "saving_grace", "soul_domination", "soul_manipulation",
                // named by the config, the sacred treasures and the starting skills
                "chaos", "invasion", "herritt_lord_of_the_mind", "decipherer");
        TreeSet<String> missing = new TreeSet<>();
        for (String skill : named) {
            // Each name becomes a full id through Game.id before the registry lookup.
            if (!SkillAPI.getSkillRegistry().contains(id(skill))) missing.add(skill);
        }
        assertTrue(missing.isEmpty(), "not registered: " + missing);
    }

    @Test
    void loveLocomotiveClonesExplodeOnTheirOwn() {
        var player = Game.HOST.player;
        var level = Game.HOST.level;
        var storage = SkillAPI.getSkillsFrom(player);
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id("love_locomotive"));
        // The skill must be newly learned, and finally forgets it.
        assertTrue(storage.learnSkill(skill));
        ManasSkillInstance instance = storage.getSkill(skill).orElseThrow();
        Vec3 home = player.position();
        Zombie zombie = new Zombie(EntityType.ZOMBIE, level);
        // The list starts empty so finally can discard the clones even if the test fails before
        // they are found.
        List<CloneEntity> clones = List.of();
        // The slot restorer is taken before the slot command changes the skill slots.
        Runnable restoreSlot = Game.slotRestorer();
        try {
            // Held in its clone mode, the skill summons three explosive clones.
            Game.type("slot 1 trnightmare:love_locomotive 1");
            assertTrue(storage.startHoldSkill(instance, 0, 1));
            Game.tick(1);
            // Only clones within 10 blocks that carry ExplodeOnTouch in their persistent data are
            // counted, so other clones nearby are ignored.
            clones = level.getEntitiesOfClass(CloneEntity.class, player.getBoundingBox().inflate(10),
                    c -> c.getPersistentData().getBoolean("ExplodeOnTouch"));
            assertEquals(3, clones.size());
            // The summoner steps away; a zombie stands among the clones.
            player.teleportTo(home.x + 200, home.y, home.z);
            zombie.setPos(home.x, home.y, home.z);
            level.addFreshEntity(zombie);
            // A clone goes off at a touch or after two seconds; its blast kills the clones beside it.
            for (int tick = 0; tick < 80 && clones.stream().anyMatch(c -> !c.isRemoved()); tick++) Game.tick(1);
            assertTrue(clones.stream().allMatch(CloneEntity::isRemoved), "the clones did not explode");
            // The blast may hurt, kill or remove the zombie, so any of the three passes.
            assertTrue(zombie.getHealth() < zombie.getMaxHealth() || zombie.isRemoved() || zombie.isDeadOrDying());
        } finally {
            clones.forEach(CloneEntity::discard);
            zombie.discard();
            player.teleportTo(home.x, home.y, home.z);
            // The LoveReflectPrimed key is removed from the player's persistent data along with
            // the skill.
            player.getPersistentData().remove("LoveReflectPrimed");
            storage.forgetSkill(skill);
            restoreSlot.run();
        }
    }
    @Test
    void twoReflectingMobsThatTradeAHitSendItBackOnce() {
        Zombie a = Game.zombie(2, 0);
        Zombie b = Game.zombie(-2, 0);
        try {
            // Both zombies get Reflection at amplifier 0 for 600 ticks, far longer than the test
            // runs.
            a.addEffect(new MobEffectInstance(NightmareMobEffects.REFLECTION, 600, 0));
            b.addEffect(new MobEffectInstance(NightmareMobEffects.REFLECTION, 600, 0));
            // B's shield sends the hit back to A as thorns; A's shield stops that and sends nothing on.
            assertFalse(b.hurt(a.damageSources().mobAttack(a), 4));
            assertEquals(b.getMaxHealth(), b.getHealth());
            // A's full health shows the hit sent back did it no harm either.
            assertEquals(a.getMaxHealth(), a.getHealth());
        } finally {
            a.discard();
            b.discard();
        }
    }
}
