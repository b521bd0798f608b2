/*
 * Fires skills through their key presses to check what Tensura's and ManasCore's events leave once
 * the mod's listeners have acted. The first half follows a learning point through the learning
 * event, and the second half follows an aura cost and a second drain through the energy events.
 * Energy, slot two, race and slot one are saved first and restored in the finally block. The
 * zombie gets 1000 health, so the hammer's hit leaves it alive to measure.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** Tensura's and ManasCore's own events, invoked where the stand-ins do the action. */
class TensuraEventsTest {

    @Test
    void learningPointsAndEnergyDrainsGoAsTheModsListenersLeaveThem() {
        var player = Game.HOST.player;
        var existence = TensuraStorages.getExistenceFrom(player);
        double magicule = existence.getMagicule(), aura = existence.getAura();
        var abilities = TensuraStorages.getAbilityFrom(player);
        // Slot index 1 is the slot "slot 2" fills, so its skill and mode are kept for the restore.
        var second = abilities.getAbilitySlot(1);
        Runnable restore = Game.raceRestorer(), restoreSlot = Game.slotRestorer();
        Zombie zombie = Game.zombie(3, 0);
        // The base max health is raised before the health, so setHealth is not capped at the
        // default maximum.
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        zombie.setHealth(1000);
        try {
            // Time Stop pressed to learn: the press's point, and Investigator's in slot 2 from the learning event
            Game.type("learn trnightmare:spacetime_domination");
            Game.type("learn trnightmare:investigator");
            // The slot output must name mode 5, the mode whose learning points are read below.
            assertTrue(Game.type("slot 1 trnightmare:spacetime_domination 5").contains("mode 5"));
            Game.type("slot 2 trnightmare:investigator");
            Game.type("key key.tensura.ability_1");
            // The registered skill is cast to TensuraSkill to reach getModeId.
            var skill = (TensuraSkill) Game.skill("spacetime_domination");
            var instance = SkillAPI.getSkillsFrom(player).getSkill(skill).orElseThrow();
            double investigator = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).Investigator.learningPoint;
            // Points are stored in the skill's tag under mode 5's id: one from the key press plus
            // Investigator's configured learningPoint, so a learningPoint of 2 would give 3.0.
            assertEquals(1 + investigator, instance.getOrCreateTag().getDouble(skill.getModeId(instance, 5)));

            // Gravity Hammer pays its aura cost, then drains as much again: Lock 2 turned on refuses that drain
            existence.setMagicule(50000);
            existence.setAura(50000);
            Game.type("learn trnightmare:gravity_hammer");
            Game.type("learn trnightmare:lock2");
            // Lock 2 is turned on before the hammer is used, so its refusal applies to the drain.
            Game.type("toggle trnightmare:lock2");
            Game.type("slot 1 trnightmare:gravity_hammer");
            Game.tick(5); // the zombie stands on the ground
            Game.type("key key.tensura.ability_1");
            assertTrue(zombie.getHealth() < 1000, "the hammer hit nothing");
            // Aura must fall by exactly one auraCost, because the payment is made and the second,
            // equal drain is refused. A cost of 100 would leave 49900.
            assertEquals(50000 - ConfigRegistry.getConfig(NightmareBattlewillConfig.class).GravityHammer.auraCost, existence.getAura());
        } finally {
            zombie.discard();
            existence.setMagicule(magicule);
            existence.setAura(aura);
            // Slot index 1 is put back by hand, and the slot restorer handles the first slot.
            abilities.setAbilitySlot(1, second.getSkill(), second.getMode());
            restoreSlot.run();
            restore.run();
        }
    }
}
