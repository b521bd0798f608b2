/*
 * Integration tests that drive the running game through the Game helper by typing commands,
 * pressing keys and ticking, then check the server's state. Every test runs as the host player
 * Dev, and the deal test also logs in a second player, Taker. Each test records what it changes
 * first: learned skills, slot bindings, config chances, pitch, position or time. It puts them back
 * in a finally block, so a failed assertion still leaves the world as the next test expects it.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.client.screen.NoblePhantasmScreen;
import com.github.ixrotro.trnightmare.entity.dragonlord.DragonLordEntity;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;
import com.github.ixrotro.trnightmare.feature.mysticism.NoblePhantasmHelper;
import com.github.ixrotro.trnightmare.menu.NoblePhantasmMenu;
import com.github.ixrotro.trnightmare.config.mob.HendricksonConfig;
import com.github.ixrotro.trnightmare.entity.demon.DemonBloodAwakeningEntity;
import com.github.ixrotro.trnightmare.entity.demon.HendricksonEntity;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A deal's items, the Noble Phantasm menu's cooldown, a gravity dragon lord's death, a mode the skill
 *  teaches, an inner world's floor, a villager given demon blood. */
class DealsPhantasmsAndRitesTest {

    /** Dev makes a deal whose receive part is 3 gold ingots, and Taker, handed the book, accepts it. */
    private static UUID goldDealAccepted(ServerPlayer dev) {
        // Builds a deal through three commands in order (name, receive part, finalize), and only
        // finalize puts the written book into Dev's inventory.
        Game.type("trnightmare dealmaker dealcreate name Gold");
        Game.type("trnightmare dealmaker dealcreate add receive item minecraft:gold_ingot 3");
        Game.type("trnightmare dealmaker dealcreate finalize");
        // Picks the first written book in the inventory; the split(1) below empties the earlier
        // book's stack, so a second call finds the newly made book and not the old one.
        ItemStack book = dev.getInventory().items.stream().filter(s -> s.is(Items.WRITTEN_BOOK)).findFirst().orElseThrow();
        // The deal's id is read from the book's custom data under deal_uuid, so the confirm below
        // names exactly this deal.
        UUID id = book.get(DataComponents.CUSTOM_DATA).copyTag().getUUID("deal_uuid");
        // Taker must hold the book in the main hand when the confirm runs as Taker.
        Game.HOST.server.getPlayerList().getPlayerByName("Taker").setItemInHand(InteractionHand.MAIN_HAND, book.split(1));
        Game.type("as Taker trnightmare dealmaker deal confirm " + id);
        return id;
    }

    @Test
    void aDealsItemsMoveOnlyWhenTheGiverHoldsThemAll() {
        // Taken before deal_maker is learned and run last in finally to undo it.
        Runnable restore = Game.raceRestorer();
        ServerPlayer dev = Game.HOST.player, taker = Game.HOST.login("Taker");
        try {
            SkillAPI.getSkillsFrom(dev).learnSkill(Game.skill("deal_maker"));
            dev.getInventory().add(new ItemStack(Items.GOLD_INGOT, 1));
            // Dev holds 1 ingot against a receive part of 3, so the deal is accepted yet nothing
            // moves.
            UUID short_ = goldDealAccepted(dev);
            assertEquals(1, dev.getInventory().countItem(Items.GOLD_INGOT)); // the giver keeps what it has
            assertEquals(0, taker.getInventory().countItem(Items.GOLD_INGOT));
            // Now Dev holds 3, exactly the receive part, so all 3 go to Taker and Dev is left with
            // 0.
            dev.getInventory().add(new ItemStack(Items.GOLD_INGOT, 2));
            UUID held = goldDealAccepted(dev);
            assertEquals(0, dev.getInventory().countItem(Items.GOLD_INGOT));
            assertEquals(3, taker.getInventory().countItem(Items.GOLD_INGOT));
            // Both deals are ended by their ids so neither stays open into later tests.
            Game.type("trnightmare deal " + short_ + " end");
            Game.type("trnightmare deal " + held + " end");
        } finally {
            // Taker's inventory is emptied before logout so the ingots do not stay with the saved
            // player.
            taker.getInventory().clearContent();
            Game.HOST.logout(taker);
            dev.getInventory().clearContent();
            restore.run();
        }
    }

    /** Clicks the screen's row, then its summon button. */
    private static void summon(NoblePhantasmScreen screen, int row) {
        // The rows start 94 pixels below the screen's top and are 15 apart, so row 1 is clicked at
        // 109; mouseClicked returns true only when the click lands on something that handles it.
        assertTrue(screen.mouseClicked(screen.getGuiLeft() + 24, screen.getGuiTop() + 94 + row * 15, 0));
        // The summon button sits at a fixed place, 184 across and 210 down from the screen's
        // corner.
        assertTrue(screen.mouseClicked(screen.getGuiLeft() + 184, screen.getGuiTop() + 210, 0));
        // One tick lets the server act on the clicks before the caller counts selections.
        Game.tick(1);
    }

    @Test
    void aSummonedPhantasmKeepsTheMenuShutUntilItsModeCooldownEnds() {
        // Both restorers are taken before anything changes and run in reverse order in finally.
        Runnable restoreSkills = Game.raceRestorer(), restoreSlot = Game.slotRestorer();
        ServerPlayer dev = Game.HOST.player;
        try {
            SkillAPI.getSkillsFrom(dev).learnSkill(Game.skill("gilgamesh_god_of_myth"));
            Game.tick(1);
            Game.type("slot 1 trnightmare:gilgamesh_god_of_myth 7"); // the Phantasm menu's place in the God of Myth menu
            Game.type("key key.tensura.ability_1");
            // assertInstanceOf fails unless the key opened the Phantasm screen and returns it
            // cast, so summon gets a usable screen.
            summon(assertInstanceOf(NoblePhantasmScreen.class, Minecraft.getInstance().screen), 0);
            assertEquals(1, NoblePhantasmHelper.activeSelectionCount(dev));
            dev.getInventory().clearContent(); // the Phantasm put away: the limit of one does not hold the next back
            Game.type("key key.tensura.ability_1");
            // With the earlier Phantasm cleared, only the mode's cooldown can keep the menu shut
            // here.
            assertFalse(dev.containerMenu instanceof NoblePhantasmMenu, "the menu opened in its cooldown");
            // 20 * 21 is 420 ticks, 21 seconds, one second past the cooldown so it has surely
            // ended.
            Game.tick(20 * 21); // its 20 seconds
            Game.type("key key.tensura.ability_1");
            // Row 1 picks a different Phantasm, and the count is back to 1 because the first one
            // was cleared.
            summon(assertInstanceOf(NoblePhantasmScreen.class, Minecraft.getInstance().screen), 1);
            assertEquals(1, NoblePhantasmHelper.activeSelectionCount(dev));
        } finally {
            dev.closeContainer();
            dev.getInventory().clearContent();
            restoreSlot.run();
            restoreSkills.run();
        }
    }

    @Test
    void aGravityDragonLordDiesWithItsMessageAndItsConfiguredDrops() {
        Game.type("trnightmare dragonlord spawn gravity");
        // The lord is looked up by its element right after spawning, so the finally block has it
        // to discard.
        DragonLordEntity lord = DragonLordEntity.find(Game.HOST.server, DragonElement.GRAVITY);
        // Starts empty so the finally block can run its forEach even when the kill command fails
        // before the search.
        List<ItemEntity> drops = List.of();
        try {
            // The command's printed output must carry the gravity death message's translation key.
            String out = Game.type("trnightmare dragonlord kill gravity");
            assertTrue(out.contains("trnightmare.dragon_lord.death.gravity"), out);
            // Searches 8 blocks around the lord's box for the dropped items.
            drops = lord.level().getEntitiesOfClass(ItemEntity.class, lord.getBoundingBox().inflate(8), e -> true);
            assertTrue(drops.stream().anyMatch(e -> e.getItem().is(Items.CRYING_OBSIDIAN)), drops.toString());
        } finally {
            drops.forEach(ItemEntity::discard);
            lord.discard(); // its health rescale could lift it back
            // Reset runs after the discard so no gravity lord is left for a later spawn.
            Game.type("trnightmare dragonlord reset gravity");
        }
    }

    @Test
    void aPressOfCursedPoisonGainsALearningPoint() {
        Runnable restoreSlot = Game.slotRestorer();
        try {
            // Mode 3 of the skill is bound to slot 1 and pressed once.
            Game.type("learn trnightmare:deadly_poison");
            Game.type("slot 1 trnightmare:deadly_poison 3");
            Game.type("key key.tensura.ability_1");
            var skill = (TensuraSkill) Game.skill("deadly_poison");
            var instance = SkillAPI.getSkillsFrom(Game.HOST.player).getSkill(skill).orElseThrow();
            // getDouble gives 0 for a key that is not there, so exactly 1 under mode 3's id means
            // the single press counted once.
            assertEquals(1, instance.getOrCreateTag().getDouble(skill.getModeId(instance, 3)));
        } finally {
            SkillAPI.getSkillsFrom(Game.HOST.player).forgetSkill(Game.skill("deadly_poison"));
            restoreSlot.run();
        }
    }

    @Test
    void aVisitorOfAnInnerWorldStandsOnItsFloor() {
        ServerPlayer dev = Game.HOST.player;
        Vec3 before = dev.position();
        try {
            Game.type("trnightmare entermind Dev");
            // 20 ticks, one second, for the move into the inner world and the landing.
            Game.tick(20);
            assertEquals(NightmareDimensions.innerWorld(dev.getUUID()), dev.level().dimension());
            // The player must stand exactly at height 64, the floor.
            assertEquals(64, dev.getY(), 1e-9);
            assertTrue(dev.onGround());
        } finally {
            // The enter-mind origin tag is dropped and Dev is sent back by hand to the position
            // taken at the start.
            dev.getPersistentData().remove("trnightmare_enter_mind_origin");
            dev.teleportTo(Game.HOST.level, before.x, before.y, before.z, dev.getYRot(), dev.getXRot());
        }
    }

    /** Summons a villager before Dev, feeds it the blood by the use key and waits for the rite's turn; returns the villager. */
    private static Villager fedVillager(ItemStack blood, StringBuilder printed) {
        ServerPlayer dev = Game.HOST.player;
        // The villager appears 2 blocks along z from Dev, inside the 3-block search below.
        Game.type("summon minecraft:villager ~ ~ ~2");
        // getFirst takes whichever living villager is listed first, so no other villager may stand
        // within 3 blocks.
        Villager villager = Game.HOST.level.getEntitiesOfClass(Villager.class, dev.getBoundingBox().inflate(3), Villager::isAlive).getFirst();
        // Looking at the villager's center lets the client's pick in the next tick land on it for
        // the use key.
        dev.lookAt(EntityAnchorArgument.Anchor.EYES, villager.getBoundingBox().getCenter());
        dev.setItemInHand(InteractionHand.MAIN_HAND, blood);
        Game.tick(1); // the client sees the villager and picks it in its frame
        // Everything printed during the press and the wait is appended, so one builder can gather
        // both feedings.
        printed.append(Game.printed(() -> {
            Game.HOST.command("key key.use");
            // TURN_AT + 1 waits one tick past the rite's turn so its outcome has happened.
            Game.tick(DemonBloodAwakeningEntity.TURN_AT + 1);
        }));
        return villager;
    }

    @Test
    void demonBloodGivenToAVillagerBringsHendricksonOrKillsIt() {
        ServerPlayer dev = Game.HOST.player;
        HendricksonConfig config = HendricksonConfig.get();
        // The two chances are saved so the finally block can put them back.
        double grey = config.greyBloodChance, red = config.redBloodChance;
        // The pitch is saved because lookAt turns Dev toward each villager.
        float pitch = dev.getXRot();
        List<HendricksonEntity> found = List.of();
        try {
            // Grey blood is set to always awaken and red blood never to, so each feeding has one
            // fixed outcome.
            config.greyBloodChance = 1;
            config.redBloodChance = 0;
            StringBuilder printed = new StringBuilder();
            Villager turned = fedVillager(new ItemStack(NightmareMobDrops.GREY_DEMON_BLOOD.get()), printed);
            assertTrue(printed.toString().contains("trnightmare.hendrickson.awakening"), printed.toString());
            found = Game.HOST.level.getEntitiesOfClass(HendricksonEntity.class, dev.getBoundingBox().inflate(4), e -> true);
            // Exactly one Hendrickson must stand within 4 blocks.
            assertEquals(1, found.size());
            assertTrue(turned.isRemoved());
            // Discarded before the second feeding so it cannot take part in the red blood's rite.
            found.forEach(HendricksonEntity::discard);
            // The same builder is passed again, so the next check looks at the text of both
            // feedings.
            Villager failed = fedVillager(new ItemStack(NightmareMobDrops.RED_DEMON_BLOOD.get()), printed);
            assertTrue(printed.toString().contains("trnightmare.hendrickson.failed"), printed.toString()); // its blow's damage type is the mod's data
            assertTrue(failed.isDeadOrDying());
        } finally {
            config.greyBloodChance = grey;
            config.redBloodChance = red;
            found.forEach(HendricksonEntity::discard);
            dev.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            dev.setXRot(pitch);
        }
    }
}
