/*
 * Drives the skill menus through the integrated client and checks what each one does on the
 * server. A skill is learned by a typed command, then press puts it in ability slot 1, presses its
 * key and returns the screen the client opened. The test then clicks a row or button at a computed
 * pixel position. The helpers share the static client, Game.HOST's player and its level. So each
 * test takes its restorers before changing anything and runs them in finally through
 * closeAndRestore, which also closes any open container menu. The relationship tests call ageWorld
 * first and afterwards remove the menu's cooldown tag from the player's persistent data.
 */
package com.github.ixrotro.trnightmare.example;

import static com.github.ixrotro.trnightmare.example.Game.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.RobotnicSkill;
import com.github.ixrotro.trnightmare.client.screen.DivineWisdomCoreEgoBoostScreen;
import com.github.ixrotro.trnightmare.client.screen.DragonBondScreen;
import com.github.ixrotro.trnightmare.client.screen.FriendshipScreen;
import com.github.ixrotro.trnightmare.client.screen.HandlerScreen;
import com.github.ixrotro.trnightmare.client.screen.InvestigatorScreen;
import com.github.ixrotro.trnightmare.client.screen.RaphaelAlterationScreen;
import com.github.ixrotro.trnightmare.client.screen.RobotnicScreen;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMilimWrathEntity;
import com.github.ixrotro.trnightmare.feature.dragon.DragonType;
import com.github.ixrotro.trnightmare.feature.friendship.DragonBondData;
import com.github.ixrotro.trnightmare.feature.friendship.FriendableMobList;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipData;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipRequest;
import com.github.ixrotro.trnightmare.menu.CreativeExpanseMenu;
import com.github.ixrotro.trnightmare.menu.FriendshipMenu;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.item.TensuraMaterialItems;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The screens of the skill-list, relationship and Creative Expanse menus: opened by the skill's key, one action each. */
class RelationScreensTest {
    /**
     * The client whose current screen press returns and the tests assert on; a null screen means
     * no menu is shown.
     */
    private static final Minecraft MC = Minecraft.getInstance();

    /** Puts the skill in ability slot 1 in that mode and presses its key, as the client does; returns the screen shown. */
    private static Screen press(String skill, int mode) {
        Game.tick(1); // the server's tick syncs the learned skills to the client, whose menus check a click first
        // The slot command's reply must echo the slot, the skill and the mode, so a failed
        // assignment stops the test here rather than showing up later as the wrong screen.
        assertTrue(Game.type("slot 1 " + skill + " " + mode).contains("Slot 1: " + skill + " mode " + mode));
        Game.type("key key.tensura.ability_1");
        // This is null when the key opened nothing, which makes the caller's assertInstanceOf
        // fail.
        return MC.screen;
    }

    /** Selects the request row of a relationship screen, then presses its Confirm button. */
    private static void confirmRequest(Screen screen, int index) {
        // The relationship frame is 520 by 292 and centred: on a 960 by 540 screen, frameX is (960
        // - 520) / 2 = 220 and frameY is (540 - 292) / 2 = 124.
        int frameX = (screen.width - 520) / 2, frameY = (screen.height - 292) / 2;
        // Rows start 88 below the frame top and are 16 apart, and the click lands 4 pixels in. On
        // that screen, row 2 is clicked at y 124 + 88 + 32 + 4 = 248. The assertion requires the
        // screen to consume the click.
        assertTrue(screen.mouseClicked(frameX + 24, frameY + 88 + index * 16 + 4, 0));
        // The Confirm button is 108 wide and its right edge sits 24 inside the frame, so its left
        // edge is at frameX + 388 and the click goes 4 pixels in. It comes after the row click so
        // that a request is selected when it is pressed.
        assertTrue(screen.mouseClicked(frameX + 520 - 24 - 108 + 4, frameY + 253 + 4, 0));
    }


    /** Lets the world reach the game time at which a relationship menu's 30-second cooldown first allows a request. */
    private static void ageWorld() {
        // Only the shortfall is ticked. At game time 250 it ticks 350, and at 700 or later
        // Math.max gives 0, so nothing ticks.
        Game.tick((int) Math.max(0, 600 - HOST.level.getGameTime()));
    }

    /** A zombie two blocks in front of Dev, who looks at it. */
    private static Zombie zombieInFront() {
        // Yaw and pitch 0 face Dev straight along +z, so a zombie 2 blocks along z is straight
        // ahead of Dev's eyes.
        HOST.player.setYRot(0);
        HOST.player.setXRot(0);
        Zombie zombie = EntityType.ZOMBIE.create(HOST.level);
        zombie.moveTo(HOST.player.getX(), HOST.player.getY(), HOST.player.getZ() + 2);
        // The zombie is in the level only after addFreshEntity, which is where the menus look for
        // a target. Callers discard it in finally.
        HOST.level.addFreshEntity(zombie);
        return zombie;
    }

    private static void closeAndRestore(Runnable... restorers) {
        // Only a container other than the player's own inventory menu is closed, so the default
        // menu is left as it is.
        if (HOST.player.containerMenu != HOST.player.inventoryMenu) HOST.player.closeContainer();
        // The restorers run after the menu is closed, in the order they were passed.
        for (Runnable restorer : restorers) restorer.run();
    }

    @Test
    void handlerScreenUpgradesTheClickedSkill() {
        // Both restorers are taken before the first learn, so finally can undo the learned skills
        // and the slot 1 assignment.
        Runnable skills = Game.raceRestorer(), slot = Game.slotRestorer();
        try {
            Game.type("learn tensura:cook");
            Game.type("learn trnightmare:handler");
            HandlerScreen screen = assertInstanceOf(HandlerScreen.class, press("trnightmare:handler", 0));
            // Cook's row is looked up in the menu's own list, so the click follows whatever order
            // the menu put the skills in.
            Game.clickRow(screen, screen.getMenu().getSkills().indexOf(SkillAPI.getSkillRegistry().get(ResourceLocation.parse("tensura:cook"))), screen.getMenu().getSkills().size());
            var handler = SkillAPI.getSkillsFrom(HOST.player).getSkill(Game.skill("handler")).orElseThrow();
            // Success is read from the handler skill's tag, in an UpgradedSkills compound keyed by
            // the clicked skill's id.
            assertTrue(handler.getOrCreateTag().getCompound("UpgradedSkills").getBoolean("tensura:cook"));
            assertNull(MC.screen, "the menu closes once the skill is upgraded");
        } finally {
            closeAndRestore(skills, slot);
        }
    }

    @Test
    void robotnicScreenConsumesTheClickedSkill() {
        Runnable skills = Game.raceRestorer(), slot = Game.slotRestorer();
        // The config cost and Dev's base max magicule are saved first, and finally writes both
        // back.
        double cost = RobotnicSkill.CONFIG.magiculeCostData, maxMagicule = EnergyHelper.getBaseMaxMagicule(HOST.player);
        RobotnicSkill.CONFIG.magiculeCostData = 0; // Dev has no magicules to pay with
        try {
            Game.type("learn tensura:cook");
            Game.type("learn trnightmare:robotnic");
            ManasSkill cook = SkillAPI.getSkillRegistry().get(ResourceLocation.parse("tensura:cook"));
            // Robotnic's mode 1 is the mode that opens this screen.
            RobotnicScreen screen = assertInstanceOf(RobotnicScreen.class, press("trnightmare:robotnic", 1));
            Game.clickRow(screen, screen.getMenu().getSkills().indexOf(cook), screen.getMenu().getSkills().size());
            // An empty Optional from getSkill means Dev no longer has cook learned.
            assertTrue(SkillAPI.getSkillsFrom(HOST.player).getSkill(cook).isEmpty(), "the consumed skill is forgotten");
        } finally {
            RobotnicSkill.CONFIG.magiculeCostData = cost;
            EnergyHelper.setMaxMagicule(HOST.player, maxMagicule);
            closeAndRestore(skills, slot);
        }
    }

    @Test
    void investigatorScreenSharesTheClickedSkillWithTheTarget() {
        Runnable skills = Game.raceRestorer(), slot = Game.slotRestorer();
        // The zombie is made before the screen opens, so it stands in Dev's line of sight when
        // Grimoire's key is pressed.
        Zombie zombie = zombieInFront();
        try {
            Game.type("learn tensura:fire_ball");
            Game.type("learn trnightmare:grimoire");
            InvestigatorScreen screen = assertInstanceOf(InvestigatorScreen.class, press("trnightmare:grimoire", 1));
            // Row 0's skill is kept, so the zombie's storage can be checked for that same skill
            // after the click.
            ManasSkill shared = screen.getMenu().getSkills().get(0);
            Game.clickRow(screen, 0, screen.getMenu().getSkills().size());
            assertTrue(SkillAPI.getSkillsFrom(zombie).getSkill(shared).isPresent(), "the target learns the shared skill");
        } finally {
            zombie.discard();
            closeAndRestore(skills, slot);
        }
    }

    @Test
    void egoBoostScreenLocksTheEgoOnTheHostsClickedSkill() {
        Runnable skills = Game.raceRestorer(), slot = Game.slotRestorer();
        // The zombie in front acts as the host whose skills the ego screen lists.
        Zombie host = zombieInFront();
        var existence = TensuraStorages.getExistenceFrom(HOST.player);
        String name = existence.getName();
        existence.setName("Dev"); // a Manas keeps Divine Wisdom Core only while named
        try {
            // The assertion stops the test if the race registry refuses the change to Manas. The
            // race is set before Divine Wisdom Core is learned.
            assertTrue(RaceAPI.getRaceFrom(HOST.player).setRace(RaceAPI.getRaceRegistry().get(NightmareRaces.MANAS), false));
            // Robotnic is learned by the zombie, not by Dev, so the clicked row is one of the
            // host's skills.
            assertTrue(SkillAPI.getSkillsFrom(host).learnSkill(Game.skill("robotnic")));
            Game.type("learn trnightmare:divine_wisdom_core");
            // UI mode 2 is the ego mode while no ego is locked.
            DivineWisdomCoreEgoBoostScreen screen = assertInstanceOf(DivineWisdomCoreEgoBoostScreen.class, press("trnightmare:divine_wisdom_core", 2));
            Game.clickRow(screen, screen.getMenu().getSkills().indexOf(Game.skill("robotnic")), screen.getMenu().getSkills().size());
            assertTrue(DivineWisdomCoreHelper.isEgoLocked(HOST.player));
            // The lock must hold the clicked skill's id, not just be set.
            assertEquals(Game.id("robotnic"), DivineWisdomCoreHelper.getEgoSkillId(HOST.player));
        } finally {
            // The ego lock is released before the host is discarded and before the name and skills
            // are put back.
            DivineWisdomCoreHelper.releaseEgoLock(HOST.player, false);
            host.discard();
            existence.setName(name);
            closeAndRestore(skills, slot);
        }
    }

    @Test
    void friendshipScreenTalkReachesTheMob() {
        Runnable skills = Game.raceRestorer(), slot = Game.slotRestorer();
        ageWorld();
        Game.type("summon trnightmare:sentient_boss_milim_wrath ~3 ~ ~");
        // She is looked for by class within 8 blocks of Dev's box, having been summoned 3 blocks
        // along x; get(0) throws if the summon failed.
        TrSentientBossMilimWrathEntity milim = HOST.level.getEntitiesOfClass(TrSentientBossMilimWrathEntity.class,
                HOST.player.getBoundingBox().inflate(8)).get(0);
        milim.setNoAi(true); // only her friendship is read: she mustn't attack Dev while the screen is used
        try {
            // The talk result is measured from the friendship of 100 given here.
            FriendshipData.addFriendship(HOST.player, milim.getUUID(), 100, 500);
            Game.type("learn trnightmare:friendship");
            FriendshipScreen screen = assertInstanceOf(FriendshipScreen.class, press("trnightmare:friendship", 0));
            List<FriendshipRequest> requests = screen.getMenu().getRequests();
            // The talk request is found by its id, so its row index follows the menu's order.
            // orElseThrow fails the test if the menu offers no talk request.
            confirmRequest(screen, requests.indexOf(requests.stream().filter(r -> r.id.equals("talk")).findFirst().orElseThrow()));
            // Talking moves Milim's friendship by 1 to 6 either way.
            int friendship = FriendshipData.getFriendship(HOST.player, milim.getUUID());
            // Any value from 94 to 106 passes except 100 itself; for example, a change of +3 gives
            // 103.
            assertTrue(friendship != 100 && Math.abs(friendship - 100) <= 6, "friendship " + friendship);
            // A confirmed request closes the screen.
            assertNull(MC.screen);
        } finally {
            milim.discard();
            // Removing the cooldown tag lets the next relationship test make a request.
            HOST.player.getPersistentData().remove("trnightmare.menu.cooldown.friendship");
            closeAndRestore(skills, slot);
        }
    }

    @Test
    void aRequestWhoseAlternativeItemsAreMissingTakesNoneOfItsFixedItems() {
        ageWorld();
        ResourceLocation velzard = ResourceLocation.fromNamespaceAndPath("trnightmare", "sentient_boss_velzard");
        // The requests are read straight from Velzard's entry in the friendable list, with no
        // screen or key press involved.
        List<FriendshipRequest> requests = FriendableMobList.get(velzard).getRequests(FriendshipRequest.Category.TALK);
        // Spending time asks 24 hipokute flowers, 32 golden carrots and 24 of either essence.
        int spendTime = requests.indexOf(requests.stream().filter(r -> r.id.equals("spend_time")).findFirst().orElseThrow());
        // The menu is built directly rather than opened, so clickMenuButton can be called with the
        // request's index as the button id.
        FriendshipMenu menu = new FriendshipMenu(0, -1, velzard, "", UUID.randomUUID(), 0, 0, 0, 500, 500, 500,
                FriendshipRequest.Category.TALK);
        // Only the fixed items are given and neither essence is, so the request must fail on its
        // alternative items.
        HOST.player.getInventory().add(new ItemStack(TensuraMaterialItems.HIPOKUTE_FLOWER.get(), 24));
        HOST.player.getInventory().add(new ItemStack(Items.GOLDEN_CARROT, 32));
        try {
            // false means the menu refused the request.
            assertFalse(menu.clickMenuButton(HOST.player, spendTime));
            // Both counts are unchanged, so no fixed item was taken before the missing alternative
            // stopped the request.
            assertEquals(24, HOST.player.getInventory().countItem(TensuraMaterialItems.HIPOKUTE_FLOWER.get()));
            assertEquals(32, HOST.player.getInventory().countItem(Items.GOLDEN_CARROT));
        } finally {
            HOST.player.getPersistentData().remove("trnightmare.menu.cooldown.friendship");
            HOST.player.getInventory().clearContent();
        }
    }

    @Test
    void dragonBondScreenChatRaisesTheBond() {
        Runnable skills = Game.raceRestorer(), slot = Game.slotRestorer();
        ageWorld();
        try {
            Game.type("learn trnightmare:inner_world");
            Game.type("trnightmare dragonrelation set 0 veldora"); // Veldora's mental image: the bonded dragon
            Game.type("learn trnightmare:dragon_bond");
            // The bond is read before the request, so the check is relative: a bond of 7 must
            // become 8 after chat.
            int bond = DragonBondData.getBond(HOST.player, DragonType.VELDORA);
            DragonBondScreen screen = assertInstanceOf(DragonBondScreen.class, press("trnightmare:dragon_bond", 0));
            List<FriendshipRequest> requests = screen.getMenu().getRequests();
            confirmRequest(screen, requests.indexOf(requests.stream().filter(r -> r.id.equals("chat")).findFirst().orElseThrow()));
            assertEquals(bond + 1, DragonBondData.getBond(HOST.player, DragonType.VELDORA));
            assertNull(MC.screen);
        } finally {
            HOST.player.getPersistentData().remove("trnightmare.menu.cooldown.dragon_bond");
            closeAndRestore(skills, slot);
        }
    }

    @Test
    void dragonBondScreenReadMangaTakesTheBooksTheClientSees() {
        Runnable skills = Game.raceRestorer(), slot = Game.slotRestorer();
        ageWorld();
        try {
            Game.type("learn trnightmare:inner_world");
            Game.type("trnightmare dragonrelation set 0 veldora");
            Game.type("learn trnightmare:dragon_bond");
            // Twelve books are given, and the count of 0 afterwards shows read_manga took all of
            // them.
            Game.type("give Dev minecraft:book 12");
            int bond = DragonBondData.getBond(HOST.player, DragonType.VELDORA);
            DragonBondScreen screen = assertInstanceOf(DragonBondScreen.class, press("trnightmare:dragon_bond", 0));
            List<FriendshipRequest> requests = screen.getMenu().getRequests();
            confirmRequest(screen, requests.indexOf(requests.stream().filter(r -> r.id.equals("read_manga")).findFirst().orElseThrow()));
            // Reading manga raises the bond by 5, where chat raised it by 1.
            assertEquals(bond + 5, DragonBondData.getBond(HOST.player, DragonType.VELDORA));
            assertEquals(0, HOST.player.getInventory().countItem(Items.BOOK), "the books are taken");
        } finally {
            HOST.player.getPersistentData().remove("trnightmare.menu.cooldown.dragon_bond");
            HOST.player.getInventory().clearContent();
            closeAndRestore(skills, slot);
        }
    }

    /** A layout getter of the alteration screen, where its row and seal are drawn. */
    private static int layout(RaphaelAlterationScreen screen, String getter) throws ReflectiveOperationException {
        // getDeclaredMethod finds the non-public getter on the screen class itself, and
        // setAccessible allows the call.
        var method = RaphaelAlterationScreen.class.getDeclaredMethod(getter);
        method.setAccessible(true);
        // invoke's Object result is unboxed to int, so the named getter has to return an int.
        return (int) method.invoke(screen);
    }

    @Test
    void creativeExpanseSynthesizesRulerOnceItsSealIsHeld() throws Exception {
        Runnable skills = Game.raceRestorer(), slot = Game.slotRestorer();
        var storage = SkillAPI.getSkillsFrom(HOST.player);
        try {
            // Thought Communication is learned at its maximum mastery, and Commander with a
            // Creator string, before the screen opens and lists its skills.
            var thought = SkillAPI.getSkillRegistry().get(ResourceLocation.parse("tensura:thought_communication")).createDefaultInstance();
            thought.setMastery(thought.getMaxMastery());
            storage.learnSkill(thought);
            var commander = SkillAPI.getSkillRegistry().get(ResourceLocation.parse("tensura:commander")).createDefaultInstance();
            commander.getOrCreateTag().putString("Creator", "test"); // a created Commander
            storage.learnSkill(commander);
            HOST.player.getInventory().add(new ItemStack(Items.AMETHYST_SHARD, 16));
            Game.type("learn trnightmare:creative_expanse");
            RaphaelAlterationScreen screen = assertInstanceOf(RaphaelAlterationScreen.class, press("trnightmare:creative_expanse", 0));
            assertInstanceOf(CreativeExpanseMenu.class, screen.getMenu());
            // indexOf gives Ruler's row in the menu's list.
            int row = screen.getMenu().getSkills().indexOf(UniqueSkills.RULER.get());
            // List rows begin 18 + 46 below getListY and are 16 apart, and the click lands 12 in
            // and 2 down. For example, row 3 is clicked at listY + 18 + 46 + 48 + 2.
            assertTrue(screen.mouseClicked(layout(screen, "getListX") + 12, layout(screen, "getListY") + 18 + 46 + row * 16 + 2, 0));
            // The seal is pressed 2 pixels inside its top-left corner, and the hold is counted
            // from this press.
            assertTrue(screen.mouseClicked(layout(screen, "getActionX") + 2, layout(screen, "getActionY") + 2, 0));
            Thread.sleep(950); // the seal is held for its 900 ms; the next frame synthesizes
            // One tick follows, so the server has run before Dev's storage is read.
            Game.tick(1);
            assertTrue(storage.getSkill(UniqueSkills.RULER.get()).isPresent(), "Ruler is synthesized");
        } finally {
            HOST.player.getInventory().clearContent();
            closeAndRestore(skills, slot);
        }
    }
}
