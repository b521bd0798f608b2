/*
 * Drives the started game through client key presses and typed lines, then checks the server state
 * and the client screen those inputs leave. Each test first reads what it will change, such as a
 * slot, the facing, the held item, energy or blocks, and puts it back in a finally block, so later
 * tests in the same running game start from the same state. Game.type runs a command line and
 * returns its printed output, which the tests search for translation keys or pass as assertion
 * messages. Game.tick advances the game so the client and server catch up before a check.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.client.screen.SubordinateTalkScreen;
import com.github.ixrotro.trnightmare.feature.golemancy.AbstractConstructEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCoreItem;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.client.screen.RepeatCraftingScreen;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The start's client jobs that rest on the client stand-ins: other players seen, the hands swapped, a use let go; and who may run what. */
class StartClientJobsTest {
    /**
     * The client instance every test shares, read for the client's own player copy and for the
     * open screen.
     */
    private static final Minecraft MC = Minecraft.getInstance();

    @Test
    void aSkillSlottedBeforeARestartIsOnTheClientAndItsKeyOpensItsScreenAtOnce() {
        // Slot index 0 is the slot the command "slot 1" fills, so its old skill and mode are kept
        // here for the restore below.
        var before = TensuraStorages.getAbilityFrom(Game.HOST.player).getAbilitySlot(0);
        Game.type("learn trnightmare:amatsumara");
        Game.type("slot 1 trnightmare:amatsumara 1");
        // The game is stopped and started again, so the first assertion can check that the client
        // rebuilt its skill list from saved data.
        Game.HOST.stop();
        Game.HOST.start();
        // Read after the restart, so the cleanup acts on the player object that exists now and not
        // on the one from before the stop.
        var dev = Game.HOST.player;
        try {
            // Looks the skill up on the client's player, not the server player, to show the
            // slotted skill reached the client.
            assertTrue(SkillAPI.getSkillsFrom(MC.player).getSkill(Game.skill("amatsumara")).isPresent());
            Game.type("key key.tensura.ability_1");
            // No tick runs between the key press and this check, so the crafting screen must open
            // in the same step.
            assertInstanceOf(RepeatCraftingScreen.class, MC.screen);
        } finally {
            // The container is closed first, so no menu stays open on the player while the slot
            // and the skill are taken back.
            dev.closeContainer();
            TensuraStorages.getAbilityFrom(dev).setAbilitySlot(0, before.getSkill(), before.getMode());
            TensuraStorages.getAbilityFrom(dev).markDirty();
            SkillAPI.getSkillsFrom(dev).forgetSkill(Game.skill("amatsumara"));
        }
    }

    @Test
    void theTalkKeyAimedAtAnotherPlayerOpensTheTalkScreenOnHimAndHeCanAnswer() {
        var dev = Game.HOST.player;
        float yaw = dev.getYRot(), pitch = dev.getXRot();
        // Running a line as the second player logs that player in. The accept answers no_request
        // because nothing was sent, which only shows the line ran as him.
        assertTrue(Game.type("as Alex sublife player accept Dev").contains("trnightmare.social.msg.no_request[Dev]"));
        ServerPlayer alex = Game.HOST.server.getPlayerList().getPlayerByName("Alex");
        try {
            // The look vector's vertical part is zeroed and the rest normalized before scaling, so
            // the other player lands two blocks ahead on the flat whatever the pitch.
            Vec3 ahead = dev.position().add(dev.getLookAngle().multiply(1, 0, 1).normalize().scale(2));
            alex.moveTo(ahead.x, dev.getY(), ahead.z);
            Game.tick(1); // a scale an earlier test put back resizes Dev on a tick, so his eyes are where they'll be
            // Turning the head after the tick aims from where the host's eyes now sit at the other
            // player's eyes.
            dev.lookAt(EntityAnchorArgument.Anchor.EYES, alex.getEyePosition());
            Game.tick(1); // a tick: the client sees Alex where he now stands
            String out = Game.type("key trnightmare.keybinding.subordinate_talk");
            // The output is the failure message, so a no_target refusal shows what the key press
            // printed.
            assertFalse(out.contains("no_target"), out);
            // The screen closes on its first tick unless the client holds Alex's copy.
            assertInstanceOf(SubordinateTalkScreen.class, MC.screen);
        } finally {
            // Closing the screen and logging the other player out leave no screen or second player
            // for the next test.
            MC.setScreen(null);
            Game.HOST.logout(alex);
            // The yaw and pitch taken at the start are put back because lookAt changed both.
            dev.setYRot(yaw);
            dev.setXRot(pitch);
        }
    }

    @Test
    void garlicGivenByCommandIsRefusedToAHolderOfAbnormalConditionNullification() {
        var dev = Game.HOST.player;
        var storage = SkillAPI.getSkillsFrom(dev);
        // orElseThrow fails the test at once when no garlic effect is registered.
        var garlic = BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.fromNamespaceAndPath("vampirism", "garlic")).orElseThrow();
        // learnSkill must report a new skill. If the player already had it, the test stops here,
        // before the finally block could forget a skill he held beforehand.
        assertTrue(storage.learnSkill(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get()));
        try {
            // The effect is given by command for 40 seconds, and the nullification skill must
            // still keep it off.
            String out = Game.type("effect give Dev vampirism:garlic 40");
            assertFalse(dev.hasEffect(garlic), out);
        } finally {
            // The effect is removed too, so a failed check does not leave garlic on the player.
            dev.removeEffect(garlic);
            storage.forgetSkill(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        }
    }

    @Test
    void theCoreSwappedToTheOffHandBuildsAGolemFromTheStoneBodyDevLooksAt() {
        var dev = Game.HOST.player;
        var level = Game.HOST.level;
        var storage = SkillAPI.getSkillsFrom(dev);
        var existence = TensuraStorages.getExistenceFrom(dev);
        double magicule = existence.getMagicule();
        float yaw = dev.getYRot(), pitch = dev.getXRot();
        ItemStack held = dev.getMainHandItem();
        // Taken before the slot is changed below and run last in the finally block.
        Runnable restoreSlot = Game.slotRestorer();
        // A stone body three blocks along x: head over centre, arms along z, one leg with room on both sides.
        BlockPos centre = dev.blockPosition().offset(3, 1, 0);
        // The array lists the centre, the head, the arms to the north and south, and the leg, and
        // the finally loop walks the same array to set each position back to air.
        BlockPos[] body = {centre, centre.above(), centre.north(), centre.south(), centre.below()};
        // Flag 3 both notifies the neighbours and sends the change to clients, so the client also
        // sees the stone.
        for (BlockPos pos : body) level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        assertTrue(storage.learnSkill(Game.skill("golem_creation")));
        try {
            // The magicule pool is made large so the creation cost cannot be what stops the golem.
            // The old value is restored afterwards.
            existence.setMagicule(100000);
            dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(Game.id("golem_core_low_magisteel"))));
            // The swap key goes through client input, and the next two checks confirm the core
            // moved to the off hand and left the main hand empty.
            Game.type("key key.swapOffhand");
            assertTrue(GolemCoreItem.tierOf(dev.getOffhandItem()) != null, "the core is not in the off hand");
            assertTrue(dev.getMainHandItem().isEmpty());
            // Aiming at the middle of the centre block points the skill at the stone body.
            dev.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(centre));
            Game.type("slot 1 trnightmare:golem_creation");
            // The ability key is held for 110 ticks, five and a half seconds at 20 ticks a second,
            // and then let go.
            Game.type("keydown key.tensura.ability_1");
            Game.tick(110);
            Game.type("keyup key.tensura.ability_1");
            // The search box is the centre block grown by 3 on every side, a 7 by 7 by 7 area that
            // holds the whole body.
            var golems = level.getEntitiesOfClass(AbstractConstructEntity.class, new AABB(centre).inflate(3), golem -> true);
            assertEquals(1, golems.size(), "no golem built");
            // An empty off hand shows the build used the core up.
            assertTrue(dev.getOffhandItem().isEmpty(), "the core was not used");
            golems.forEach(golem -> golem.discard());
        } finally {
            // The same five positions go back to air even when an assertion failed.
            for (BlockPos pos : body) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            dev.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            dev.setItemInHand(InteractionHand.MAIN_HAND, held);
            dev.setYRot(yaw);
            dev.setXRot(pitch);
            existence.setMagicule(magicule);
            storage.forgetSkill(Game.skill("golem_creation"));
            restoreSlot.run();
        }
    }

    @Test
    void theHerrittBowShootsWhatDevLooksAtWhenUseIsLetGo() {
        var dev = Game.HOST.player;
        float pitch = dev.getXRot();
        ItemStack held = dev.getMainHandItem();
        Zombie zombie = Game.zombie(0, 0);
        // Uses the same flattened look direction as the talk test, but four blocks out.
        Vec3 ahead = dev.position().add(dev.getLookAngle().multiply(1, 0, 1).normalize().scale(4));
        zombie.moveTo(ahead.x, dev.getY(), ahead.z);
        // Pitch 0 makes the look horizontal, level with the zombie placed at the player's height.
        dev.setXRot(0);
        dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(Game.id("double_bow_herritt"))));
        try {
            Game.type("keydown key.use");
            // The bow is drawn for 25 ticks with use held, and the next check requires that no
            // damage lands until the key is let go.
            Game.tick(25);
            assertEquals(zombie.getMaxHealth(), zombie.getHealth(), "nothing shoots while the bow is drawn");
            Game.type("keyup key.use");
            // The damage is checked right after the release with no tick between, which shows the
            // shot fires on release.
            assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the bow did not shoot");
            // The use must have ended with the release.
            assertFalse(dev.isUsingItem());
        } finally {
            zombie.discard();
            dev.setItemInHand(InteractionHand.MAIN_HAND, held);
            dev.setXRot(pitch);
        }
    }

    @Test
    void anOperatorOnlyCommandIsRefusedToAPlayerWhoIsNoOperator() {
        try {
            // Commands whose permission requirement a player fails cannot be parsed for him, so
            // the line fails as unknown rather than as denied.
            assertTrue(Game.type("as Alex gamerule doDaylightCycle false").contains("Unknown command"));
            // The daylight rule still reads true, so the refused line changed nothing.
            assertTrue(Game.HOST.level.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_DAYLIGHT));
        } finally {
            // The "as" line logged the second player in, and he is logged out whatever the result.
            Game.HOST.logout(Game.HOST.server.getPlayerList().getPlayerByName("Alex"));
        }
    }
}
