/*
 * Checks that a skill can refuse its ability slot. Fusion is learned and slotted by command, and
 * it must then be neither shown on the client nor stored in the first slot. Race and slot state
 * are taken first and put back in the finally block.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import org.junit.jupiter.api.Test;

/** Tensura's hooks the stand-ins call: a skill's answer when it is put in an ability slot. */
class TensuraHooksTest {

    @Test
    void fusionWithNoSpiritLordIsRefusedItsSlot() {
        Runnable restore = Game.raceRestorer(), restoreSlot = Game.slotRestorer();
        try {
            SkillAPI.getSkillsFrom(Game.HOST.player).learnSkill(Game.skill("fusion"));
            // The slot command's output must not name the skill, since a refused slot must not
            // reach the client's display.
            assertFalse(Game.type("slot 1 trnightmare:fusion 0").contains("trnightmare:fusion"), "the client shows Fusion slotted");
            // Slot index 0 is the slot "slot 1" fills, and it must hold some other skill.
            assertNotEquals(Game.skill("fusion"), TensuraStorages.getAbilityFrom(Game.HOST.player).getAbilitySlot(0).getSkill());
        } finally {
            restoreSlot.run();
            restore.run();
        }
    }
}
