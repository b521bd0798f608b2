/*
 * Drives the nation commands as the host player types them and checks each reply by its
 * translation key, reading membership back through NationService. One test walks a fixed order.
 * Founding is refused first for lacking Leader, then for lacking a charter, then for a malformed
 * name. It then succeeds, after which a second founding, leaving as ruler and an unconfirmed
 * disband are each refused.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import org.junit.jupiter.api.Test;

/** The nation rules, through the nation commands: who may found, which names pass, what a ruler may not do. */
class NationRulesTest {

    @Test
    void foundingNeedsLeadershipACharterAFreeNameAndRulersCannotLeave() {
        var player = Game.HOST.player;
        var skills = SkillAPI.getSkillsFrom(player);
        assertTrue(Game.type("nation found Rome").contains("trnightmare.nation.msg.needs_leader"));
        var leader = ExtraSkills.LEADER.get();
        // Leader's own learn check refuses the host here, which is why the test puts it straight
        // into the skill storage instead.
        assertFalse(leader.canLearnSkill(leader.createDefaultInstance(), player), "Leader needs ten named subordinates");
        skills.updateSkill(leader.createDefaultInstance(), true);
        try {
            assertTrue(Game.type("nation found Rome").contains("trnightmare.nation.msg.needs_charter"));
            // With the charter granted, the found attempts below get past the charter check and
            // reach the name rules.
            Game.type("trnightmare nation grant Dev");
            assertTrue(Game.type("nation found R!").contains("trnightmare.nation.msg.bad_name"));
            // Runs of spaces inside the name collapse to one, as the next assertion reads back
            // "New Rome".
            Game.type("nation found New   Rome");
            assertEquals("New Rome", NationService.nationOf(player).name());
            assertTrue(Game.type("nation found Carthage").contains("trnightmare.nation.msg.already_member"));
            assertTrue(Game.type("nation leave").contains("trnightmare.nation.msg.ruler_disband_hint"));
            assertTrue(Game.type("nation disband").contains("trnightmare.nation.msg.disband_confirm"));
            // The unconfirmed disband only asked for confirmation, so the nation must still exist.
            assertEquals("New Rome", NationService.nationOf(player).name());
            Game.type("nation disband confirm");
            assertNull(NationService.nationOf(player));
        } finally {
            // Undoes nation, charter and Leader even when an assertion failed. The null check
            // skips disbanding when the confirmed disband already ran.
            if (NationService.nationOf(player) != null) NationService.disband(player);
            NationService.setCharter(player, false);
            skills.forgetSkill(ExtraSkills.LEADER.get());
        }
    }
}
