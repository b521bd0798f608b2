/*
 * Tests single behaviours of the mod's own code inside a running game. Each drives it through
 * typed commands, key presses, a client packet, screen clicks or direct helper calls, then reads
 * the player's skills, effects, energy, items or tags. All tests share the host player and its
 * storages. Most of them save what they change (magicule, aura, EP, held item, game mode, ability
 * slot) and put it back in a finally block, forgetting every skill they taught. Game.tick advances
 * the game so ticked hooks and sent packets are handled before the assertions run.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AbaddonHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.DesignerHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.ManufacturerFusionHelper;
import com.github.ixrotro.trnightmare.client.screen.OddLagunaSelfScreen;
import com.github.ixrotro.trnightmare.command.smoketest.SmokeTestSession;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.gear.HerrittItem;
import com.github.ixrotro.trnightmare.menu.SkillMenuHelper;
import com.github.ixrotro.trnightmare.network.play2server.RequestDesignerMenuPacket;
import com.github.ixrotro.trnightmare.registry.CommonSkills;
import com.github.ixrotro.trnightmare.util.KingsAuthorityHelper;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Jobs of the mod's own code: effects, commands, a spell's costs, skills' menus, modes and hooks. */
class OwnCodeJobsTest {

    @Test
    void effectsStayPastTheirFirstTickUnlessAConditionEndsThem() throws Exception {
        // The first command only proposes the run; the confirm command starts the session, and its
        // reply is the start of the collected output.
        Game.type("trnightmare smoketest effects");
        StringBuilder printed = new StringBuilder(Game.type("trnightmare smoketest confirm effects"));
        // Ticks until the smoke-test session ends, capped at 20000 ticks so a session that never
        // finishes cannot hang the test. Each tick's printed output is appended so the report path
        // can be found.
        for (int i = 0; i < 20000 && SmokeTestSession.active() != null; i++) printed.append(Game.printed(Game.HOST::tick));
        // The report path is the first non-space token ending in .txt that follows "Report: " in
        // the output.
        Matcher report = Pattern.compile("Report: (\\S+\\.txt)").matcher(printed);
        assertTrue(report.find(), printed.toString());
        // Reads the report file and collects the id of every effect whose line carries
        // hook=removedEarly.
        Set<String> gone = Pattern.compile("\\[effect] (\\S+)\\s+hook=removedEarly").matcher(Files.readString(Path.of(report.group(1))))
                .results().map(m -> m.group(1)).collect(Collectors.toSet());
        // These end on purpose when their condition fails (no healing allowed, no element union; the last four only
        // show a state: a dragon slayer's meter, a time stop, a star barrier, Castle Guard's god mode).
        gone.removeAll(Set.of("trnightmare:godspeed_regeneration", "trnightmare:spirit_union", "trnightmare:dragonization",
                "trnightmare:time_stop", "trnightmare:invisible_barrier", "trnightmare:castle_guard"));
        // Anything left after removing the listed exceptions failed the test, and the assertion
        // shows exactly those ids.
        assertEquals(Set.of(), gone);
    }

    @Test
    void customStatGetReadsWhatSetWrote() {
        // Sets the custom animals-bred stat to 4 through the set command; the get command's reply
        // must then show the same 4.
        Game.type("trnightmare qol stats minecraft set custom minecraft:animals_bred 4");
        String out = Game.type("trnightmare qol stats minecraft get custom minecraft:animals_bred");
        assertTrue(out.contains("Custom stat minecraft:animals_bred for Dev: 4"), out);
    }

    @Test
    void egoLabelFollowedByMoreArgumentsReachesItsCommand() {
        var egos = EgoAPI.getFrom(Game.HOST.player);
        Game.type("trnightmare ego spawn trnightmare:empty trnightmare:magic_regeneration 10 0 0 1");
        // The new ego is found by comparing its type to the registry's empty entry by identity,
        // since the spawn command's reply is not read.
        EgoInstance ego = egos.getEgos().stream().filter(e -> e.getEgo() == EgoAPI.getEgoRegistry()
                .get(ResourceLocation.fromNamespaceAndPath("trnightmare", "empty"))).findFirst().orElseThrow();
        try {
            // The label is the ego's handle in every command below. In rename a further argument
            // follows it and must still reach the command as the new name.
            String label = ego.getLabel();
            assertTrue(Game.type("trnightmare ego get Dev " + label).contains("Social points: 10"));
            Game.type("trnightmare ego edit social 7 Dev " + label);
            // The edit is checked on the instance itself, not through a command reply.
            assertEquals(7, ego.getSocialPoints());
            String out = Game.type("trnightmare ego rename " + label + " Ardent");
            assertTrue(out.contains("Renamed ego " + label + " to Ardent"), out);
            assertEquals("Ardent", ego.getName());
        } finally {
            // Removes the ego whether or not the checks passed, so each run spawns a fresh one.
            egos.removeEgo(ego);
        }
    }

    @Test
    void holyCannonSpendsNoMagiculeWhenSpiritronsRefuseTheCast() {
        var player = Game.HOST.player;
        var storage = SkillAPI.getSkillsFrom(player);
        var skill = SkillAPI.getRegistry().get(ResourceLocation.fromNamespaceAndPath("trnightmare", "holy_cannon"));
        storage.learnSkill(skill);
        var existence = TensuraStorages.getExistenceFrom(player);
        double magicule = existence.getMagicule();
        try {
            ManasSkillInstance instance = storage.getSkill(skill).orElseThrow();
            // A pool of 20000 magicule means cost alone cannot refuse the cast, and 0 spiritrons
            // leave the spiritron check as the only refusal.
            existence.setMagicule(20000);
            SpiritronHelper.setCurrent(player, 0);
            // Released after a 70-tick hold, past the 3 s cast, as the skill storage hands it over.
            instance.onRelease(player, 70, 0, 0);
            // The pool still reads 20000 only if no magicule was taken for the refused cast.
            assertEquals(20000, existence.getMagicule());
        } finally {
            storage.forgetSkill(skill);
            // Puts back the magicule saved before the test, after the skill is forgotten.
            existence.setMagicule(magicule);
        }
    }

    @Test
    void lagunaChildOpensItsScreenWhoseGrantTeachesTheChosenProtection() {
        var player = Game.HOST.player;
        var storage = SkillAPI.getSkillsFrom(player);
        storage.learnSkill(Game.skill("laguna_child"));
        ManasSkill chosen = null;
        Runnable restoreSlot = Game.slotRestorer();
        try {
            // Binds Laguna Child to ability slot 1, and the key press below must open its self
            // screen on the client.
            Game.type("slot 1 trnightmare:laguna_child");
            Game.type("key key.tensura.ability_1");
            OddLagunaSelfScreen screen = assertInstanceOf(OddLagunaSelfScreen.class, Minecraft.getInstance().screen);
            // The first skill the screen's menu offers is the one the first-row click selects.
            chosen = SkillAPI.getSkillRegistry().get(screen.getMenu().getSkills().get(0));
            // The first row of the list, then the grant button.
            assertTrue(screen.mouseClicked(screen.getGuiLeft() + 7, screen.getGuiTop() + 44, 0));
            // The grant click is not asserted. Its effect is checked through the storage after one
            // tick lets the server handle it.
            screen.mouseClicked(screen.getGuiLeft() + 163, screen.getGuiTop() + 117, 0);
            Game.tick(1);
            assertTrue(storage.getSkill(chosen).isPresent());
        } finally {
            // chosen stays null if the screen never opened, and then there is no granted skill to
            // forget.
            if (chosen != null) storage.forgetSkill(chosen);
            storage.forgetSkill(Game.skill("laguna_child"));
            player.closeContainer();
            restoreSlot.run();
        }
    }

    @Test
    void blackFlameThunderLearnedWithoutItsRequirementsIsTakenBackAndBlackFlameKept() {
        var storage = SkillAPI.getSkillsFrom(Game.HOST.player);
        ManasSkill flame = ExtraSkills.BLACK_FLAME.get();
        // Records whether Black Flame was there before, so cleanup forgets it only if this test
        // added it.
        boolean hadFlame = storage.getSkill(flame).isPresent();
        storage.learnSkill(flame);
        try {
            // The command adds the skill without its other requirements. The mod must take it back
            // at once while keeping the Black Flame already held.
            Game.type("learn trnightmare:black_flame_thunder");
            assertTrue(storage.getSkill(flame).isPresent());
            assertFalse(storage.getSkill(Game.skill("black_flame_thunder")).isPresent());
        } finally {
            storage.forgetSkill(Game.skill("black_flame_thunder"));
            if (!hadFlame) storage.forgetSkill(flame);
        }
    }

    @Test
    void invasionsHerrittModePutsAHerrittInHandAndASecondPressDismissesIt() {
        var player = Game.HOST.player;
        var storage = SkillAPI.getSkillsFrom(player);
        var existence = TensuraStorages.getExistenceFrom(player);
        double magicule = existence.getMagicule(), aura = existence.getAura();
        ItemStack held = player.getMainHandItem();
        // The hand is emptied so the Herritt can be seen arriving and then leaving; the held item
        // is restored in cleanup.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        storage.learnSkill(Game.skill("invasion"));
        Runnable restoreSlot = Game.slotRestorer();
        // A million magicule and aura mean costs cannot stop the mode from acting.
        existence.setMagicule(1_000_000);
        existence.setAura(1_000_000);
        try {
            // Binds Invasion's mode 2 to slot 1. The first press must place a Herritt in the main
            // hand and the second must clear it.
            Game.type("slot 1 trnightmare:invasion 2");
            Game.type("key key.tensura.ability_1");
            assertInstanceOf(HerrittItem.class, player.getMainHandItem().getItem());
            Game.type("key key.tensura.ability_1");
            assertTrue(player.getMainHandItem().isEmpty());
        } finally {
            storage.forgetSkill(Game.skill("invasion"));
            existence.setMagicule(magicule);
            existence.setAura(aura);
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
            restoreSlot.run();
        }
    }

    @Test
    void aphroditeToggledTickGivesItsEffects() {
        var player = Game.HOST.player;
        var storage = SkillAPI.getSkillsFrom(player);
        storage.learnSkill(Game.skill("aphrodite"));
        player.removeEffect(MobEffects.LUCK); // an earlier test's luck may not have run out yet
        try {
            Game.tick(1);
            // One tick with the skill learned but not toggled gives no Luck, showing the effects
            // below come from the toggled tick.
            assertFalse(player.hasEffect(MobEffects.LUCK));
            Game.type("toggle trnightmare:aphrodite");
            Game.tick(1);
            assertTrue(player.hasEffect(MobEffects.LUCK) && player.hasEffect(MobEffects.HERO_OF_THE_VILLAGE));
        } finally {
            storage.forgetSkill(Game.skill("aphrodite"));
            player.removeEffect(MobEffects.LUCK);
            player.removeEffect(MobEffects.HERO_OF_THE_VILLAGE);
        }
    }

    @Test
    void dragonRelationAddedToNoRelationStartsFromZero() {
        var storage = SkillAPI.getSkillsFrom(Game.HOST.player);
        // The learn result is asserted so a refused learn fails here rather than at the command.
        assertTrue(storage.learnSkill(CommonSkills.INNER_WORLD.get()));
        try {
            String out = Game.type("trnightmare dragonrelation add 50 veldora Dev");
            // The relation was never set and the reply shows it stored as -1. Going to 50 rather
            // than 49 shows the add started from zero.
            assertTrue(out.contains("-1 -> 50"), out);
        } finally {
            storage.forgetSkill(CommonSkills.INNER_WORLD.get());
        }
    }

    @Test
    void abaddonsSelfDebuffWindowEndsItsDebuffsWithIt() {
        var player = Game.HOST.player;
        var storage = SkillAPI.getSkillsFrom(player);
        storage.learnSkill(Game.skill("abaddon"));
        try {
            ManasSkillInstance instance = storage.getSkill(Game.skill("abaddon")).orElseThrow();
            // Two seconds of the window are left.
            instance.getOrCreateTag().putLong(AbaddonHelper.TAG_RAPTURE_DEBUFF_UNTIL_GAME_TIME, player.level().getGameTime() + 40);
            Game.tick(1);
            // One tick later, the Weakness the window applies may last at most the 40 ticks left,
            // so it cannot outlive the window.
            assertTrue(player.getEffect(MobEffects.WEAKNESS).getDuration() <= 40);
        } finally {
            storage.forgetSkill(Game.skill("abaddon"));
            // Clears all three debuffs the window can apply, in case the test stopped before the
            // window ended.
            player.removeEffect(MobEffects.WEAKNESS);
            player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY));
            player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS));
        }
    }

    @Test
    void kingsAuthorityHoldsItsTargetForTheGivenTimeAndItsNamingMenuClosedWithoutANameLeavesNoFreeNaming() {
        var player = Game.HOST.player;
        var existence = TensuraStorages.getExistenceFrom(player);
        double magicule = existence.getMagicule(), ep = existence.getEP();
        Zombie zombie = Game.zombie(2, 0);
        try {
            // A million EP and magicule mean neither can make the domination fail.
            existence.setEP(1_000_000);
            existence.setMagicule(1_000_000);
            // The zombie is made nameable so domination reaches the naming menu.
            TensuraStorages.getExistenceFrom(zombie).setNameable(true);
            assertTrue(KingsAuthorityHelper.tryDominate(player, zombie, 1.0, 6000, true));
            // The 6000 passed to tryDominate must come back as the mind-control duration
            // unchanged.
            assertEquals(6000, zombie.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL)).getDuration());
            // Closing the naming menu without a name must not leave the free-naming flag in
            // persistent data.
            player.closeContainer();
            assertFalse(player.getPersistentData().contains("trnightmare_ka_free_naming"));
        } finally {
            // Removes the flag even if an assertion failed first.
            player.getPersistentData().remove("trnightmare_ka_free_naming");
            existence.setEP(ep);
            existence.setMagicule(magicule);
            zombie.discard();
        }
    }

    @Test
    void designersCreateRequestTakesASkillsCostOnceAndNoneWhenLearningRefusesIt() {
        var player = Game.HOST.player;
        var storage = SkillAPI.getSkillsFrom(player);
        var existence = TensuraStorages.getExistenceFrom(player);
        double magicule = existence.getMagicule();
        ManasSkill pacifism = Game.skill("pacifism");
        storage.learnSkill(Game.skill("designer"));
        storage.learnSkill(pacifism);
        // Mode 1 asks the Designer for a temporary copy of a stored, fully analysed skill.
        Runnable create = () -> {
            // The request goes as a client packet; one tick lets the server handle it before
            // magicule is read.
            PacketDistributor.sendToServer(new RequestDesignerMenuPacket(Game.id("designer"), 1, Game.id("pacifism")));
            Game.tick(1);
        };
        try {
            ManasSkillInstance designer = storage.getSkill(Game.skill("designer")).orElseThrow();
            // Stores Pacifism as a Designer copy and raises its analysis progress to the
            // unique-skill threshold, so the copy counts as fully analysed.
            SkillMenuHelper.storeCopied(designer, DesignerHelper.TAG_COPIED, Game.id("pacifism"));
            for (int i = 0; i < SkillMenuHelper.analysisThreshold(Skill.SkillType.UNIQUE); i++) {
                SkillMenuHelper.incrementAnalysisProgress(player, Game.id("pacifism"));
            }
            existence.setMagicule(10_000_000); // above Dev's maximum, which a refund must not stop at
            // Dev has Pacifism already, so learning refuses the copy; then, without it, the copy costs its price once.
            create.run();
            assertEquals(10_000_000, existence.getMagicule());
            // With Pacifism forgotten, the next request can learn the copy and charge its
            // acquiring cost.
            storage.forgetSkill(pacifism);
            create.run();
            assertTrue(storage.getSkill(pacifism).isPresent());
            // The expected pool uses the same helper the cost comes from; for example, a cost of
            // 50,000 would leave 9,950,000.
            double left = 10_000_000 - SkillMenuHelper.resolveAcquiringMagiculeCost((Skill) pacifism, pacifism);
            assertEquals(left, existence.getMagicule());
            // In creative the check takes nothing, so a refused learn gives nothing back.
            player.setGameMode(GameType.CREATIVE);
            // Pacifism is held again here, so this request is refused as well, and the pool must
            // stay at left.
            create.run();
            assertEquals(left, existence.getMagicule());
        } finally {
            player.setGameMode(GameType.SURVIVAL);
            storage.forgetSkill(Game.skill("designer"));
            storage.forgetSkill(pacifism);
            // Removes only Pacifism's entry from the analysis progress compound, leaving any other
            // skill's progress.
            player.getPersistentData().getCompound("trnightmare_analysis_progress").remove("trnightmare:pacifism");
            existence.setMagicule(magicule);
        }
    }

    @Test
    void anUnmasteredManufacturerRefusesASeventhFusionProfile() {
        var player = Game.HOST.player;
        var storage = SkillAPI.getSkillsFrom(player);
        storage.learnSkill(Game.skill("manufacturer"));
        storage.learnSkill(Game.skill("day_night_inversion"));
        try {
            ManasSkillInstance manufacturer = storage.getSkill(Game.skill("manufacturer")).orElseThrow();
            // Writes six profiles straight into the skill's tag, so the draft below is the
            // seventh.
            ListTag profiles = new ListTag();
            for (int i = 0; i < 6; i++) {
                profiles.add(new ManufacturerFusionHelper.FusionProfile(UUID.randomUUID(), "Kept " + i, Game.id("day_night_inversion"),
                        10 + i, 0, 0, false, ManufacturerFusionHelper.DamageAddition.NONE).toTag());
            }
            manufacturer.getOrCreateTag().put(ManufacturerFusionHelper.TAG_PROFILES, profiles);
            var draft = new ManufacturerFusionHelper.FusionDraft("Seventh", Game.id("day_night_inversion"), 0, 0, 0, false,
                    ManufacturerFusionHelper.DamageAddition.NONE);
            // Mastery is never raised in this test, so the unmastered limit applies and the
            // seventh profile must be refused with PROFILE_LIMIT_REACHED.
            assertEquals(ManufacturerFusionHelper.Result.PROFILE_LIMIT_REACHED,
                    ManufacturerFusionHelper.createProfile(player, manufacturer, draft).result());
        } finally {
            storage.forgetSkill(Game.skill("manufacturer"));
            storage.forgetSkill(Game.skill("day_night_inversion"));
        }
    }
}
