/*
 * Opens each skill-driven list screen the way a player does: it binds the skill to ability slot 1
 * in a mode and presses the ability key. It then clicks a row or button on the client and checks
 * what the server did, such as a skill taught, bestowed, amplified, mimicked or crystallized, a
 * deal made pending, active or cancelled, or an Amatsumara grid or storage kept. Restorers are
 * captured before each test, and after each one the open container is closed, the inventory
 * cleared, and slot and race state put back, because every test uses the same player Dev. Several
 * tests place a zombie owned by Dev in front of it as a subordinate. Some change a config field or
 * the hardcore flag, which they set back in finally.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AmatsumaraSkill;
import com.github.ixrotro.trnightmare.client.screen.AstralLightCreationScreen;
import com.github.ixrotro.trnightmare.client.screen.BlessingBestowalScreen;
import com.github.ixrotro.trnightmare.client.screen.ContractBookScreen;
import com.github.ixrotro.trnightmare.client.screen.ElyonScreen;
import com.github.ixrotro.trnightmare.client.screen.EndDealScreen;
import com.github.ixrotro.trnightmare.client.screen.FoodChainSkillScreen;
import com.github.ixrotro.trnightmare.client.screen.MichaelGrantScreen;
import com.github.ixrotro.trnightmare.client.screen.PazuzuCrystallizeScreen;
import com.github.ixrotro.trnightmare.client.screen.SoulMimicryScreen;
import com.github.ixrotro.trnightmare.client.screen.SpellBookScreen;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.amatsumara.AmatsumaraMenus;
import com.github.ixrotro.trnightmare.feature.deal.DealManager;
import com.github.ixrotro.trnightmare.item.SkillCrystalItem;
import com.github.ixrotro.trnightmare.menu.SkillMenuHelper;
import com.github.ixrotro.trnightmare.menu.TenebrosumMimicryMenu;
import com.github.ixrotro.trnightmare.world.DealWorldData;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The list screens of the menus skills open: each opened by its skill's key, one row clicked, the server acting on it. */
class MenuScreensTest {
    /**
     * Static, so they are read once per class: MC is the client whose screen is inspected, and DEV
     * is the server player the menus act on.
     */
    private static final Minecraft MC = Minecraft.getInstance();
    private static final ServerPlayer DEV = Game.HOST.player;
    /**
     * Captured anew in note before each test from the state at its start, and run in restore after
     * it.
     */
    private Runnable restoreSkills, restoreSlot;

    @BeforeEach
    void note() {
        restoreSkills = Game.raceRestorer();
        restoreSlot = Game.slotRestorer();
    }

    @AfterEach
    void restore() {
        // Closing comes first so a menu can hand grid or carried stacks back to Dev before the
        // inventory clear removes them.
        DEV.closeContainer();
        DEV.getInventory().clearContent();
        restoreSlot.run();
        restoreSkills.run();
    }

    /**
     * The learned skill put in ability slot 1 in the mode, and its key pressed: the screen the client shows. A tick first
     * syncs the learned skills to the client, whose menus check a click first.
     */
    private <S> S open(Class<S> type, String skill, int mode) {
        // The test fails here if learning returns false, so a caller must not already hold the
        // skill.
        assertTrue(SkillAPI.getSkillsFrom(DEV).learnSkill(Game.skill(skill)));
        Game.tick(1);
        Game.type("slot 1 trnightmare:" + skill + " " + mode);
        Game.type("key key.tensura.ability_1");
        // assertInstanceOf checks and casts in one step, so a wrong screen or no screen fails here
        // and names the class it found.
        return assertInstanceOf(type, MC.screen);
    }

    /**
     * Places a zombie two blocks along Dev's look, at Dev's height, and makes Dev its permanent
     * owner. The bestowal, mimicry, grant and food chain tests use it as their subordinate.
     */
    private static Zombie subordinateAhead() {
        Zombie zombie = Game.zombie(0, 0);
        Vec3 ahead = DEV.position().add(DEV.getLookAngle().scale(2));
        zombie.moveTo(ahead.x, DEV.getY(), ahead.z);
        TensuraStorages.getExistenceFrom(zombie).setPermanentOwner(DEV.getUUID());
        return zombie;
    }

    /**
     * With the creator's offer limited to Magic Sense, Elyon's list holds that one skill. Clicking
     * row 0 must then teach it to Dev.
     */
    @Test
    void elyonTeachesTheClickedSkill() {
        var creator = ConfigRegistry.getConfig(UniqueSkillConfig.class).Creator;
        List<String> offered = creator.uniqueSkills;
        creator.uniqueSkills = List.of("tensura:magic_sense"); // the skills the creator offers, from Tensura's config
        try {
            ElyonScreen screen = open(ElyonScreen.class, "elyon", 0);
            Game.clickRow(screen, 0, screen.getMenu().getSkills().size());
            assertTrue(SkillAPI.getSkillsFrom(DEV).getSkill(ResourceLocation.parse("tensura:magic_sense")).isPresent());
        } finally {
            // The original list object is put back, so the config holds what it held before.
            creator.uniqueSkills = offered;
        }
    }

    /**
     * A click while Dev holds Magic Sense must leave magicule unchanged and record no
     * CreatedSkill. After Dev forgets it, the same click must teach it and take
     * resolveAcquiringMagiculeCost exactly once.
     */
    @Test
    void astralLightsCreationTakesASkillsCostOnceAndNoneWhenLearningRefusesIt() {
        var creator = ConfigRegistry.getConfig(UniqueSkillConfig.class).Creator;
        List<String> offered = creator.uniqueSkills;
        creator.uniqueSkills = List.of("tensura:magic_sense");
        var existence = TensuraStorages.getExistenceFrom(DEV);
        double magicule = existence.getMagicule();
        ManasSkill sense = SkillAPI.getSkillRegistry().get(ResourceLocation.parse("tensura:magic_sense"));
        ManasSkillInstance held = sense.createDefaultInstance();
        held.setRemoveTime(600); // a temporary copy, which a mastered Astral Light offers again
        try {
            SkillAPI.getSkillsFrom(DEV).learnSkill(held);
            assertTrue(SkillAPI.getSkillsFrom(DEV).learnSkill(Game.skill("astral_light")));
            ManasSkillInstance astral = SkillAPI.getSkillsFrom(DEV).getSkill(Game.skill("astral_light")).orElseThrow();
            astral.setMastery(astral.getMaxMastery());
            Game.tick(1);
            // The steps of open are written out here because open would assert a second learn of
            // astral_light, which is already learned and mastered.
            Game.type("slot 1 trnightmare:astral_light 0");
            Game.type("key key.tensura.ability_1");
            var menu = assertInstanceOf(AstralLightCreationScreen.class, MC.screen).getMenu();
            // A fixed large pool makes the expected value easy to read, and the starting amount
            // comes back in finally.
            existence.setMagicule(10_000_000);
            // Dev holds Magic Sense, so learning refuses the creation; without it, the creation costs its price once.
            MC.gameMode.handleInventoryButtonClick(menu.containerId, menu.getSkills().indexOf(sense));
            assertEquals(10_000_000, existence.getMagicule());
            assertFalse(astral.getOrCreateTag().contains("CreatedSkill"));
            SkillAPI.getSkillsFrom(DEV).forgetSkill(sense);
            // The screen stays open, so this second click uses the same container id and the same
            // index.
            MC.gameMode.handleInventoryButtonClick(menu.containerId, menu.getSkills().indexOf(sense));
            assertTrue(SkillAPI.getSkillsFrom(DEV).getSkill(sense).isPresent());
            // For a price of 5,000 the pool must read 9,995,000; a second charge would leave less.
            assertEquals(10_000_000 - SkillMenuHelper.resolveAcquiringMagiculeCost((Skill) sense, sense), existence.getMagicule());
        } finally {
            creator.uniqueSkills = offered;
            existence.setMagicule(magicule);
        }
    }

    @Test
    void astraeaBestowsTheClickedBlessingOnTheSubordinate() {
        Zombie zombie = subordinateAhead();
        try {
            BlessingBestowalScreen screen = open(BlessingBestowalScreen.class, "astraea", 1);
            // Read before the click, so the check does not depend on how the list changes after
            // the bestowal.
            ManasSkill first = screen.getMenu().getSkills().get(0);
            Game.clickRow(screen, 0, screen.getMenu().getSkills().size());
            assertTrue(SkillAPI.getSkillsFrom(zombie).getSkill(first).isPresent());
        } finally {
            zombie.discard();
        }
    }

    /**
     * Writes a deal file into the server's deals config folder, logs in a second player, Signer,
     * and clicks the screen_pact row in Deal Maker's mode 1. Dev must get a written book whose
     * custom data holds the deal's UUID. The deal must be pending until Signer confirms it by
     * command and active afterwards.
     */
    @Test
    void theContractBookGivesTheClickedContractWhoseAcceptCarriesOutTheDeal() throws Exception {
        Path file = Game.HOST.server.getServerDirectory().resolve("config/nightmare/deals/screen_pact.json");
        Files.createDirectories(file.getParent());
        // Written before the screen opens; the row is then found by its file name, screen_pact,
        // among the menu's contract names.
        Files.writeString(file, "{title:\"Screen Pact\",receive_components:[{type:\"existence_value\"}]}");
        ServerPlayer other = Game.HOST.login("Signer");
        try {
            ContractBookScreen screen = open(ContractBookScreen.class, "deal_maker", 1);
            Game.clickRow(screen, screen.getMenu().getContractNames().indexOf("screen_pact"), screen.getMenu().getContractNames().size());
            ItemStack book = DEV.getInventory().items.stream().filter(s -> s.is(Items.WRITTEN_BOOK)).findFirst().orElseThrow();
            UUID id = book.get(DataComponents.CUSTOM_DATA).copyTag().getUUID("deal_uuid");
            assertEquals("pending", DealWorldData.get(Game.HOST.level).getDeal(id).status());
            other.setItemInHand(InteractionHand.MAIN_HAND, book.split(1)); // handed over; its [Accept] runs this
            Game.type("as Signer trnightmare deal confirm " + id);
            assertEquals("active", DealWorldData.get(Game.HOST.level).getDeal(id).status());
            // Ended before the finally deletes the file and logs Signer out.
            DealManager.endDeal(Game.HOST.level, id);
        } finally {
            Files.delete(file);
            Game.HOST.logout(other);
        }
    }

    /**
     * Creates a deal offered by Dev to a random UUID, with offerer_can_end set. Mode 2 of Deal
     * Maker lists it, the row is found by that UUID, and clicking it must cancel the deal.
     */
    @Test
    void endDealEndsTheClickedDeal() throws Exception {
        CompoundTag deal = TagParser.parseTag("{title:\"Ending\",receive_components:[{type:\"existence_value\"}],opt_out:{offerer_can_end:1b}}");
        assertTrue(DealManager.createDeal(Game.HOST.level, deal, DEV.getUUID(), UUID.randomUUID()));
        // createDeal writes deal_uuid into the tag it is given, so the id is read back from that
        // same tag.
        UUID id = deal.getUUID("deal_uuid");
        EndDealScreen screen = open(EndDealScreen.class, "deal_maker", 2);
        var deals = screen.getMenu().getDeals();
        Game.clickRow(screen, deals.stream().map(DealWorldData.DealEntry::dealUuid).toList().indexOf(id), deals.size());
        assertEquals("cancelled", DealWorldData.get(Game.HOST.level).getDeal(id).status());
    }

    @Test
    void theSpellBookAmplifiesTheClickedSpell() {
        ManasSkill cannon = Game.skill("holy_cannon");
        SkillAPI.getSkillsFrom(DEV).learnSkill(cannon);
        Game.type("keydown key.sneak"); // a sneaking press opens the book
        SpellBookScreen screen;
        try {
            screen = open(SpellBookScreen.class, "infinity", 0);
        } finally {
            // Released in finally so a failed open cannot leave sneak held for later tests. The
            // row click that follows happens after the release.
            Game.type("keyup key.sneak");
        }
        Game.clickRow(screen, screen.getMenu().getSkills().indexOf(cannon), screen.getMenu().getSkills().size());
        // Infinity's tag must name Holy Cannon under Amplified.
        assertEquals("trnightmare:holy_cannon", SkillAPI.getSkillsFrom(DEV).getSkill(Game.skill("infinity")).orElseThrow().getOrCreateTag().getString("Amplified"));
    }

    @Test
    void soulMimicryChoosesTheClickedUltimateOfASubordinate() {
        // The cast assumes the server level's data is LevelData.Simple. Hardcore is set back to
        // false in finally, whatever it was before.
        LevelData.Simple data = (LevelData.Simple) Game.HOST.level.getLevelData();
        data.setHardcore(true); // Tenebrosum is kept only in hardcore
        Zombie zombie = subordinateAhead();
        ManasSkill elyon = Game.skill("elyon");
        SkillAPI.getSkillsFrom(zombie).learnSkill(elyon);
        try {
            SoulMimicryScreen screen = open(SoulMimicryScreen.class, "tenebrosum", 3);
            // Rows here come from getTargets, the subordinate's skills, so the index is Elyon's
            // place in that list.
            Game.clickRow(screen, screen.getMenu().getTargets().indexOf(elyon), screen.getMenu().getTargets().size());
            assertEquals("trnightmare:elyon", SkillAPI.getSkillsFrom(DEV).getSkill(Game.skill("tenebrosum")).orElseThrow()
                    .getOrCreateTag().getString(TenebrosumMimicryMenu.TAG_MIMICRY_TARGET));
        } finally {
            zombie.discard();
            data.setHardcore(false);
        }
    }

    /**
     * With Lucifer learned and a subordinate ahead, Michael's list is not empty. A search that
     * hides every row is typed in, then the confirm button is clicked; the click must not be
     * handled, and the zombie must gain none of the listed skills.
     */
    @Test
    void michaelsEnchantmentGrantsNothingWhenTheSearchHidesEverySkill() throws Exception {
        Zombie zombie = subordinateAhead();
        SkillAPI.getSkillsFrom(DEV).learnSkill(Game.skill("lucifer")); // an ultimate to offer
        try {
            MichaelGrantScreen screen = open(MichaelGrantScreen.class, "michael", 5);
            assertFalse(screen.getMenu().getSkills().isEmpty());
            screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow()
                    .setValue("no such skill");
            // The two methods are not accessible from here, so reflection calls them. The click
            // lands 2 pixels from the point they return on each axis.
            var x = MichaelGrantScreen.class.getDeclaredMethod("confirmButtonX");
            var y = MichaelGrantScreen.class.getDeclaredMethod("confirmButtonY");
            x.setAccessible(true);
            y.setAccessible(true);
            assertFalse(screen.mouseClicked((int) x.invoke(screen) + 2, (int) y.invoke(screen) + 2, 0));
            // One tick lets anything the click sent reach the server before the zombie's skills
            // are checked.
            Game.tick(1);
            for (ManasSkill skill : screen.getMenu().getSkills()) {
                assertTrue(SkillAPI.getSkillsFrom(zombie).getSkill(skill).isEmpty(), "no skill was chosen");
            }
        } finally {
            zombie.discard();
        }
    }

    @Test
    void foodChainOffersNoSkillOfATypeTheBeelzebuthConfigTurnsOff() {
        // The zombie holds one skill from ExtraSkills and one from CommonSkills. With
        // foodChainCommon off, Food Chain's receive list must be Black Flame alone.
        var beelzebuth = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Beelzebuth;
        ManasSkill gluttony = UniqueSkills.GLUTTONY.get();
        Zombie zombie = subordinateAhead();
        SkillAPI.getSkillsFrom(zombie).learnSkill(ExtraSkills.BLACK_FLAME.get());
        SkillAPI.getSkillsFrom(zombie).learnSkill(CommonSkills.GRAVITY_FIELD.get());
        SkillAPI.getSkillsFrom(DEV).learnSkill(gluttony); // mastered, it lets Dev learn Food Chain
        SkillAPI.getSkillsFrom(DEV).getSkill(gluttony).orElseThrow().setMastery(gluttony.getMaxMastery());
        beelzebuth.foodChainCommon = false;
        try {
            FoodChainSkillScreen screen = open(FoodChainSkillScreen.class, "food_chain", 0);
            assertEquals(List.of(ExtraSkills.BLACK_FLAME.get()), screen.getMenu().getReceiveSkills());
        } finally {
            // Set back to true, not to its earlier value.
            beelzebuth.foodChainCommon = true;
            zombie.discard();
        }
    }

    @Test
    void pazuzuCrystallizesTheClickedSkill() {
        var existence = TensuraStorages.getExistenceFrom(DEV);
        double magicule = existence.getMagicule();
        ManasSkill sense = SkillAPI.getSkillRegistry().get(ResourceLocation.parse("tensura:magic_sense"));
        SkillAPI.getSkillsFrom(DEV).learnSkill(sense);
        existence.setMagicule(20000);
        try {
            PazuzuCrystallizeScreen screen = open(PazuzuCrystallizeScreen.class, "pazuzu", 4);
            Game.clickRow(screen, screen.getMenu().getSkills().indexOf(sense), screen.getMenu().getSkills().size());
            assertTrue(SkillAPI.getSkillsFrom(DEV).getSkill(sense).isEmpty());
            assertTrue(DEV.getInventory().items.stream().anyMatch(s -> s.getItem() instanceof SkillCrystalItem));
        } finally {
            existence.setMagicule(magicule);
        }
    }

    @Test
    void aLogLeftInAmatsumarasRepeatCraftingGridIsThereWhenTheMenuOpensAgain() {
        assertTrue(SkillAPI.getSkillsFrom(DEV).learnSkill(Game.skill("amatsumara")));
        ManasSkillInstance amatsumara = SkillAPI.getSkillsFrom(DEV).getSkill(Game.skill("amatsumara")).orElseThrow();
        AmatsumaraMenus.openRepeatCrafting(DEV, amatsumara);
        DEV.containerMenu.getSlot(1).set(new ItemStack(Items.OAK_LOG)); // the grid's first slot
        // The menu is closed and then opened anew, so the log can only come back from state kept
        // when it closed.
        DEV.closeContainer();
        AmatsumaraMenus.openRepeatCrafting(DEV, amatsumara);
        assertEquals(Items.OAK_LOG, DEV.containerMenu.getSlot(1).getItem().getItem());
        // Slot 0 must show 4, the planks one oak log crafts into, so the result is worked out
        // again from the restored grid.
        assertEquals(4, DEV.containerMenu.getSlot(0).getItem().getCount());
    }

    @Test
    void aStackCarriedWhenAmatsumarasRepeatCraftingMenuClosesGoesBackToThePlayer() {
        assertTrue(SkillAPI.getSkillsFrom(DEV).learnSkill(Game.skill("amatsumara")));
        AmatsumaraMenus.openRepeatCrafting(DEV, SkillAPI.getSkillsFrom(DEV).getSkill(Game.skill("amatsumara")).orElseThrow());
        // Three emeralds on the cursor when the menu closes must end up in Dev's inventory, none
        // lost.
        DEV.containerMenu.setCarried(new ItemStack(Items.EMERALD, 3));
        DEV.closeContainer();
        assertEquals(3, DEV.getInventory().countItem(Items.EMERALD));
    }

    @Test
    void aLogInAmatsumarasMainStorageStaysThereWhenTheEmptiedRepeatCraftingGridOpensAgain() {
        ManasSkill skill = Game.skill("amatsumara");
        // Forgotten first so learning starts from a fresh instance with empty storage, and
        // forgotten again in finally.
        SkillAPI.getSkillsFrom(DEV).forgetSkill(skill);
        assertTrue(SkillAPI.getSkillsFrom(DEV).learnSkill(skill));
        ManasSkillInstance amatsumara = SkillAPI.getSkillsFrom(DEV).getSkill(skill).orElseThrow();
        // The cast reaches the storage methods and throws if the registered skill is a different
        // class.
        AmatsumaraSkill storage = (AmatsumaraSkill) skill;
        try {
            AmatsumaraMenus.openRepeatCrafting(DEV, amatsumara);
            DEV.closeContainer();
            // The log is placed directly in storage slot 0 while the grid is empty and closed. The
            // reopen and close that follow must not write the empty grid over slot 0.
            storage.setItemInSpatialStorage(amatsumara, DEV, new ItemStack(Items.OAK_LOG), 0);
            AmatsumaraMenus.openRepeatCrafting(DEV, amatsumara);
            DEV.closeContainer();
            assertEquals(Items.OAK_LOG, storage.getSpatialStorage(amatsumara, DEV.registryAccess()).getItem(0).getItem());
        } finally {
            SkillAPI.getSkillsFrom(DEV).forgetSkill(skill);
        }
    }
}
