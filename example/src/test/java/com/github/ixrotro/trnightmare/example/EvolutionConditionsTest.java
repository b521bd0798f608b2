/*
 * Checks the evolution condition lists that the mod's setup builds, and the rules of single
 * conditions, against the shared host player. One test looks up lists by target skill id, and
 * others take conditions by index from PRIDE_TO_LUCIFER: index 0 checks that Pride is learned and
 * index 2 checks health. The item tests build InventoryItemCondition directly to see when items
 * are taken. Each test undoes its skill, health or inventory change in finally.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Evolution conditions as built at setup: routing by target, and the learned, health and item rules. */
class EvolutionConditionsTest {
    /**
     * An id with no skill behind it. It is the unknown lookup key and also the id of the
     * conditions the tests build.
     */
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "test_condition");

    @Test
    void conditionsAreRoutedByTargetSkill() {
        // Touching Game.HOST forces Game's static start, and with it the common setup; the hash
        // itself is unused.
        Game.HOST.hashCode(); // the lists are built by the mod's common setup
        var lucifer = EvolutionConditions.evolutionConditionsForSkill(UltimateSkills.LUCIFER.getId());
        // assertSame: the lookup returns the very PRIDE_TO_LUCIFER list, not a copy.
        assertSame(EvolutionConditions.PRIDE_TO_LUCIFER, lucifer);
        assertEquals(3, lucifer.size());
        // An unknown target gives null, not an empty list.
        assertNull(EvolutionConditions.evolutionConditionsForSkill(ID));
    }

    @Test
    void learnedConditionNeedsTheSkillWithNonNegativeMastery() {
        var player = Game.HOST.player;
        var storage = SkillAPI.getSkillsFrom(player);
        EvolutionCondition learnedPride = EvolutionConditions.PRIDE_TO_LUCIFER.get(0);
        // The host must not know Pride yet for this first check to fail.
        assertFalse(learnedPride.check(player));
        storage.learnSkill(UniqueSkills.PRIDE.get());
        try {
            assertTrue(learnedPride.check(player));
            // A mastery of -1 makes the learned rule fail even though the skill stays learned.
            storage.getSkill(UniqueSkills.PRIDE.get()).orElseThrow().setMastery(-1);
            assertFalse(learnedPride.check(player));
        } finally {
            storage.forgetSkill(UniqueSkills.PRIDE.get());
        }
    }

    @Test
    void healthConditionPassesAtOrBelowTheConfiguredShare() {
        var player = Game.HOST.player;
        EvolutionCondition hpBelow = EvolutionConditions.PRIDE_TO_LUCIFER.get(2);
        try {
            // 40% of max health passes and 50% fails, so the configured share is at least 0.4 and
            // below 0.5.
            player.setHealth(player.getMaxHealth() * 0.4f);
            assertTrue(hpBelow.check(player));
            player.setHealth(player.getMaxHealth() * 0.5f);
            assertFalse(hpBelow.check(player));
        } finally {
            player.setHealth(player.getMaxHealth());
        }
    }

    @Test
    void consumingItemConditionTakesItemsOnlyWhenItPasses() {
        var items = Game.HOST.player.getInventory().items;
        // Needs 10 gold blocks; the last argument makes a passing check take them.
        var condition = new EvolutionCondition.InventoryItemCondition(ID, Items.GOLD_BLOCK, 10, true);
        items.set(0, new ItemStack(Items.GOLD_BLOCK, 6));
        items.set(1, new ItemStack(Items.GOLD_BLOCK, 8));
        try {
            // 6 + 8 = 14 gold blocks pass. Slot 0's 6 go first, then 4 from slot 1, which leaves
            // 4.
            assertTrue(condition.check(Game.HOST.player));
            assertTrue(items.get(0).isEmpty());
            assertEquals(4, items.get(1).getCount());
            // 4 is short of 10, so the check fails and slot 1 keeps all 4.
            assertFalse(condition.check(Game.HOST.player));
            assertEquals(4, items.get(1).getCount());
        } finally {
            items.set(0, ItemStack.EMPTY);
            items.set(1, ItemStack.EMPTY);
        }
    }

    @Test
    void anUnmetEvolutionAndItsChecklistTakeNoItems() {
        var items = Game.HOST.player.getInventory().items;
        var gold = new EvolutionCondition.InventoryItemCondition(ID, Items.GOLD_BLOCK, 10, true);
        var bedrock = new EvolutionCondition.InventoryItemCondition(ID, Items.BEDROCK, 1, false);
        items.set(0, new ItemStack(Items.GOLD_BLOCK, 12));
        try {
            // Gold is met and bedrock is not, so checkAll fails and the 12 gold blocks must
            // remain.
            assertFalse(EvolutionCondition.EvolutionUtil.checkAll(Game.HOST.player, List.of(gold, bedrock)));
            assertEquals(12, items.get(0).getCount(), "the failed evolution took the gold");
            // Building the checklist line runs the gold check, which must still take nothing.
            EvolutionCondition.checklistLine(gold, Game.HOST.player);
            assertEquals(12, items.get(0).getCount(), "showing the checklist took the gold");
        } finally {
            items.set(0, ItemStack.EMPTY);
        }
    }
}
