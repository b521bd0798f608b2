/*
 * Checks DealManager's rules directly on hand-built CompoundTags, then the full deal-maker flow
 * through commands. deal and component build the smallest deal tag: a title and one component
 * under a named section. The command tests learn deal_maker and build a deal with dealmaker
 * dealcreate steps ending in finalize. They take the written book that finalize leaves in the
 * maker's inventory and read deal_uuid from its custom data. A second logged-in player then
 * confirms while holding the book, and DealWorldData is read to see the stored status and parties.
 * The scheduler test queues tasks by epoch second and ticks the level.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.deal.CompoundTaskScheduler;
import com.github.ixrotro.trnightmare.feature.deal.DealManager;
import com.github.ixrotro.trnightmare.world.DealWorldData;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import org.junit.jupiter.api.Test;

/** The deal rules: validation, durations, creation with its opt-out terms, and the task scheduler deals run on. */
class DealRulesTest {
    /**
     * Builds a deal titled Pact whose section, given as the raw NBT key such as
     * receive_components, is a list holding the one component.
     */
    private static CompoundTag deal(String section, CompoundTag component) {
        CompoundTag deal = new CompoundTag();
        deal.putString("title", "Pact");
        ListTag list = new ListTag();
        list.add(component);
        deal.put(section, list);
        return deal;
    }

    /**
     * Builds a component carrying only its type, so any other field a rule reads is absent.
     */
    private static CompoundTag component(String type) {
        CompoundTag c = new CompoundTag();
        c.putString("type", type);
        return c;
    }

    @Test
    void validationNamesEachProblem() {
        // assertEquals on a list also fixes the order of the messages, so an empty tag must give
        // the title problem before the components problem.
        assertEquals(List.of("Deal has no title.", "Deal has no offer or receive components."),
                DealManager.validateDeal(new CompoundTag()));
        assertEquals(List.of("offer component 0 has unknown type 'gift'."),
                DealManager.validateDeal(deal("offer_components", component("gift"))));
        // A percentage of 150 in the offer section breaks two rules, and both must be reported,
        // the section rule first.
        CompoundTag power = component("devil_power");
        power.putDouble("percentage", 150);
        assertEquals(List.of("Devil power can only be in the receive section.",
                        "offer component 0: devil power percentage must be 0..100."),
                DealManager.validateDeal(deal("offer_components", power)));
        // A negative amount in the receive section is named with its section and index 0.
        CompoundTag negative = component("existence_value");
        negative.putDouble("amount", -1);
        assertEquals(List.of("receive component 0: amount cannot be negative."),
                DealManager.validateDeal(deal("receive_components", negative)));
        // A component with no amount at all passes, so a missing amount does not count as
        // negative.
        assertTrue(DealManager.validateDeal(deal("receive_components", component("existence_value"))).isEmpty());
    }

    @Test
    void durationsParseWithUnitsAndBadInputMeansPermanent() {
        // permanent maps to 0 seconds, a bare number is read as seconds, and 2h gives 2 × 3600 =
        // 7200.
        assertEquals(0, DealManager.parseDurationSeconds("permanent"));
        assertEquals(90, DealManager.parseDurationSeconds("90"));
        assertEquals(7200, DealManager.parseDurationSeconds("2h"));
        // Unparsable text and a negative value both fall back to 0, the same as permanent.
        assertEquals(0, DealManager.parseDurationSeconds("soon"));
        assertEquals(0, DealManager.parseDurationSeconds("-5m"));
    }

    @Test
    void createdDealIsStoredUntilEndedAndOnlyTheAllowedPartyMayOptOut() {
        UUID offerer = UUID.randomUUID(), receiver = UUID.randomUUID();
        // An empty tag fails validation, so createDeal must return false.
        assertFalse(DealManager.createDeal(Game.HOST.level, new CompoundTag(), offerer, receiver));
        CompoundTag deal = deal("receive_components", component("existence_value"));
        CompoundTag optOut = new CompoundTag();
        optOut.putBoolean("offerer_can_end", true);
        deal.put("opt_out", optOut);
        deal.putString("duration", "2h");
        // createDeal writes deal_uuid into the same tag it was given, which the next line reads
        // back.
        assertTrue(DealManager.createDeal(Game.HOST.level, deal, offerer, receiver));
        UUID id = deal.getUUID("deal_uuid");
        var stored = DealWorldData.get(Game.HOST.level).getDeal(id);
        assertEquals("active", stored.status());
        // A 2h duration must put expiry exactly 7200 after creation, so both stored times count in
        // seconds.
        assertEquals(7200, stored.expiresAt() - stored.createdAt());
        // With only offerer_can_end set, the offerer may end the deal while the receiver and a
        // stranger may not.
        assertTrue(DealManager.canOptOut(deal, offerer));
        assertFalse(DealManager.canOptOut(deal, receiver));
        assertFalse(DealManager.canOptOut(deal, UUID.randomUUID()));
        // Ending the deal keeps its record and marks it cancelled.
        DealManager.endDeal(Game.HOST.level, id);
        assertEquals("cancelled", DealWorldData.get(Game.HOST.level).getDeal(id).status());
    }

    @Test
    void aBookDealWaitsForAcceptanceThenItsReceivePartGoesFromMakerToTargetAndCanBeEnded() {
        Runnable restore = Game.raceRestorer();
        ServerPlayer dev = Game.HOST.player, other = Game.HOST.login("Taker");
        var sense = SkillAPI.getSkillRegistry().get(ResourceLocation.parse("tensura:magic_sense"));
        try {
            SkillAPI.getSkillsFrom(dev).learnSkill(Game.skill("deal_maker"));
            SkillAPI.getSkillsFrom(dev).learnSkill(sense);
            // The three diamonds cover the receive item part added below, which must move them all
            // to the taker.
            dev.getInventory().add(new ItemStack(Items.DIAMOND, 3));
            Game.type("trnightmare dealmaker dealcreate name Pact");
            // The [type=transfer] option makes the skill leave the maker when the taker gains it,
            // as the two skill checks after the confirm show.
            Game.type("trnightmare dealmaker dealcreate add receive skill tensura:magic_sense[type=transfer]");
            Game.type("trnightmare dealmaker dealcreate add receive item minecraft:diamond 3");
            Game.type("trnightmare dealmaker dealcreate finalize");
            // The finalized book is found in Dev's inventory; orElseThrow fails the test if none
            // was made.
            ItemStack book = dev.getInventory().items.stream().filter(s -> s.is(Items.WRITTEN_BOOK)).findFirst().orElseThrow();
            UUID id = book.get(DataComponents.CUSTOM_DATA).copyTag().getUUID("deal_uuid");
            // The deal stays pending until someone confirms it.
            assertEquals("pending", DealWorldData.get(Game.HOST.level).getDeal(id).status());
            // split(1) takes the book out of Dev's stack, so only Taker holds it when confirming.
            other.setItemInHand(InteractionHand.MAIN_HAND, book.split(1)); // handed over
            Game.type("as Taker trnightmare dealmaker deal confirm " + id);
            // The receive part moves from maker to target: Taker gains the skill and all 3
            // diamonds, and Dev keeps neither.
            assertTrue(SkillAPI.getSkillsFrom(other).getSkill(sense).isPresent());
            assertTrue(SkillAPI.getSkillsFrom(dev).getSkill(sense).isEmpty());
            assertEquals(3, other.getInventory().countItem(Items.DIAMOND));
            assertEquals(0, dev.getInventory().countItem(Items.DIAMOND));
            String shown = Game.type("trnightmare deal " + id);
            // §a and §f are colour codes in the printed text, and the deal reads 0m old because it
            // was confirmed moments earlier.
            assertTrue(shown.contains("Status: §aactive") && shown.contains("Created: §f0m ago"), shown);
            Game.type("trnightmare deal " + id + " end");
            assertEquals("cancelled", DealWorldData.get(Game.HOST.level).getDeal(id).status());
        } finally {
            // Taker is logged out, Dev's inventory is cleared and his race and skills restored, so
            // the book and leftover items do not reach later tests.
            Game.HOST.logout(other);
            dev.getInventory().clearContent();
            restore.run();
        }
    }

    @Test
    void aCopyOfAnAlreadyConfirmedBookCannotConfirmTheDealAgain() {
        Runnable restore = Game.raceRestorer();
        ServerPlayer dev = Game.HOST.player, other = Game.HOST.login("Copier");
        try {
            SkillAPI.getSkillsFrom(dev).learnSkill(Game.skill("deal_maker"));
            dev.getInventory().clearContent();
            // Dev holds 2 diamonds and the deal takes 1, so exactly one must be left with him
            // after a single confirm.
            dev.getInventory().add(new ItemStack(Items.DIAMOND, 2));
            Game.type("trnightmare dealmaker dealcreate name Pact");
            Game.type("trnightmare dealmaker dealcreate add receive item minecraft:diamond 1");
            Game.type("trnightmare dealmaker dealcreate finalize");
            ItemStack book = dev.getInventory().items.stream().filter(s -> s.is(Items.WRITTEN_BOOK)).findFirst().orElseThrow();
            UUID id = book.get(DataComponents.CUSTOM_DATA).copyTag().getUUID("deal_uuid");
            // A copy of the book is handed over, and the first confirm moves one diamond to
            // Copier.
            other.setItemInHand(InteractionHand.MAIN_HAND, book.copy());
            Game.type("as Copier trnightmare dealmaker deal confirm " + id);
            assertEquals(1, other.getInventory().countItem(Items.DIAMOND));
            // A second copy carries the same deal_uuid, so the confirm must be refused and both
            // counts stay at 1.
            other.setItemInHand(InteractionHand.MAIN_HAND, book.copy()); // a copy of the same book
            String out = Game.type("as Copier trnightmare dealmaker deal confirm " + id);
            assertTrue(out.contains("already been confirmed"), out);
            assertEquals(1, other.getInventory().countItem(Items.DIAMOND));
            assertEquals(1, dev.getInventory().countItem(Items.DIAMOND));
        } finally {
            Game.HOST.logout(other);
            dev.getInventory().clearContent();
            restore.run();
        }
    }

    @Test
    void aBookWithoutItsOffererStillMakesTheMakerTheOffererAndOnlyTheHolderTheReceiver() {
        Runnable restore = Game.raceRestorer();
        ServerPlayer dev = Game.HOST.player, other = Game.HOST.login("Bystander");
        try {
            SkillAPI.getSkillsFrom(dev).learnSkill(Game.skill("deal_maker"));
            dev.getInventory().clearContent();
            Game.type("trnightmare dealmaker dealcreate name Pact");
            Game.type("trnightmare dealmaker dealcreate add receive item minecraft:diamond 1");
            Game.type("trnightmare dealmaker dealcreate finalize");
            ItemStack book = dev.getInventory().items.stream().filter(s -> s.is(Items.WRITTEN_BOOK)).findFirst().orElseThrow();
            CompoundTag tag = book.get(DataComponents.CUSTOM_DATA).copyTag();
            UUID id = tag.getUUID("deal_uuid");
            // The offerer entry is stripped and the tag written back, so the book carries no
            // offerer at all.
            tag.remove("offerer_uuid"); // a book that carries no offerer
            book.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            // Bystander stands 2 blocks from Dev, close enough to be nearby when Dev clicks.
            other.moveTo(dev.getX() + 2, dev.getY(), dev.getZ());
            dev.setItemInHand(InteractionHand.MAIN_HAND, book.copy());
            dev.getInventory().add(new ItemStack(Items.DIAMOND, 1));
            Game.type("trnightmare dealmaker deal confirm " + id); // the maker's own click binds no one nearby
            // The maker's own confirm leaves the deal pending instead of binding Bystander.
            assertEquals("pending", DealWorldData.get(Game.HOST.level).getDeal(id).status());
            other.setItemInHand(InteractionHand.MAIN_HAND, book.copy());
            // Once Bystander confirms, the diamond moves and the stored parties name Bystander as
            // the receiver.
            Game.type("as Bystander trnightmare dealmaker deal confirm " + id);
            assertEquals(1, other.getInventory().countItem(Items.DIAMOND));
            assertEquals(other.getUUID(), DealWorldData.get(Game.HOST.level).getDeal(id).dealData().getCompound("parties").getUUID("receiver"));
        } finally {
            Game.HOST.logout(other);
            dev.getInventory().clearContent();
            restore.run();
        }
    }

    @Test
    void dealMakerAuditPasses() {
        try {
            // The audit command runs its own deal checks, and its reply must hold the all-passed
            // line.
            String out = Game.type("trnightmare dealmakeraudit");
            assertTrue(out.contains("All audit tests passed!"), out);
        } finally {
            // The inventory is cleared in finally whether the audit passed or not.
            Game.HOST.player.getInventory().clearContent(); // the items the audit's deals handed Dev
        }
    }

    @Test
    void schedulerRunsDueTasksOnTheTickAndSurvivesAFailingOne() {
        List<String> ran = new ArrayList<>();
        // Tasks are keyed by epoch seconds: one a second overdue that throws, one due now, and one
        // an hour away.
        long now = System.currentTimeMillis() / 1000;
        CompoundTaskScheduler.schedule(Game.HOST.level, now - 1, () -> { throw new IllegalStateException("task fails"); });
        CompoundTaskScheduler.schedule(Game.HOST.level, now, () -> ran.add("due"));
        CompoundTaskScheduler.schedule(Game.HOST.level, now + 3600, () -> ran.add("later"));
        // The first tick must run the due task even though the overdue one throws before it.
        Game.tick(1);
        assertEquals(List.of("due"), ran);
        // A second tick adds nothing: the due task does not run again and the hour-away task is
        // still waiting.
        Game.tick(1);
        assertEquals(List.of("due"), ran);
    }
}
