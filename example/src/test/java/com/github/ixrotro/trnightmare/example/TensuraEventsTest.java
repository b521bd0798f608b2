package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import org.junit.jupiter.api.Test;

/** Tensura's and ManasCore's own events, invoked where the stand-ins do the action. */
class TensuraEventsTest {

    @Test
    void aModePressedToLearnGainsTheLearningPointsInvestigatorAddsInSlot() {
        var player = Game.HOST.player;
        var abilities = TensuraStorages.getAbilityFrom(player);
        var second = abilities.getAbilitySlot(1);
        Runnable restore = Game.raceRestorer(), restoreSlot = Game.slotRestorer();
        try {
            Game.type("learn trnightmare:spacetime_domination");
            Game.type("learn trnightmare:investigator");
            assertTrue(Game.type("slot 1 trnightmare:spacetime_domination 5").contains("mode 5"));
            assertTrue(Game.type("slot 2 trnightmare:investigator").contains("trnightmare:investigator"));
            Game.type("key key.tensura.ability_1");
            var skill = (TensuraSkill) Game.skill("spacetime_domination");
            var instance = SkillAPI.getSkillsFrom(player).getSkill(skill).orElseThrow();
            // the press's one point, and Investigator's from the learning event
            double investigator = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).Investigator.learningPoint;
            assertEquals(1 + investigator, instance.getOrCreateTag().getDouble(skill.getModeId(instance, 5)));
        } finally {
            abilities.setAbilitySlot(1, second.getSkill(), second.getMode());
            restoreSlot.run();
            restore.run();
        }
    }
}
