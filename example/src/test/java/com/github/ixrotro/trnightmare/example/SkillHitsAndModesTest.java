/*
 * Exercises the mod's skills, engravings and effects on the host player Dev, mostly through typed
 * commands and key presses that pass between the integrated client and server. Each result is
 * checked through health, magicule, attribute values or a skill's tag. Tests undo what they change
 * in finally: held items, magicule, aura, rotation and attribute bases, and then the slot and race
 * restorers where they were taken. Several tick 20 first, so an earlier hit's invulnerability
 * cannot swallow the hit being measured. The two fault-field tests share
 * assertTheFaultFieldPaysAHitInFull.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.CthughaHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.HasturBlackWindHelper;
import com.github.ixrotro.trnightmare.client.screen.LuciferScreenArroganz;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.block.entity.CharybdisCoreBlockEntity;
import io.github.manasmods.tensura.network.c2s.RequestAbilityModeChangePacket;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The mod's own code: Changing Star's own hit, engravings on a hit, Soul Bind, the two mirrors, a skill's cost and mode cycle (and the Lucifer screen's scroll of it), Destruction, Akashic Records' dismiss, Deluge's rainfall,
 *  Ban's Zero Sign and toggled cut, Raphael's synthesis of a Charybdis core, Mad Knight's dash mastery, a zombie's Judicator, Hastur's and Cthugha's fault fields, Mammon's flare on an ally,
 *  Azazel's punitive scan, Aphrodite's revive. */
class SkillHitsAndModesTest {

    @Test
    void aChangingStarSwingIsOneConvertedHitAndOneHolyFlameHit() {
        var dev = Game.HOST.player;
        Runnable skills = Game.raceRestorer(), slot = Game.slotRestorer();
        ItemStack held = dev.getMainHandItem();
        Vec3 ahead = dev.position().add(dev.getLookAngle().scale(2));
        // The golem is placed 2 blocks along Dev's look, where the swing lands.
        IronGolem golem = EntityType.IRON_GOLEM.create(Game.HOST.level);
        golem.moveTo(ahead.x, dev.getY(), ahead.z);
        Game.HOST.level.addFreshEntity(golem);
        List<Float> hits = new ArrayList<>();
        // Records the final damage of each hit on the golem alone, in the order the hits land; the
        // hits on other entities are ignored.
        Consumer<LivingDamageEvent.Post> dealt = e -> { if (e.getEntity() == golem) hits.add(e.getNewDamage()); };
        NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Post.class, dealt);
        try {
            Game.type("learn trnightmare:changing_star");
            Game.type("slot 1 trnightmare:changing_star");
            // A diamond sword at full strength deals 7, which gives the two hits of 3.5 expected
            // below.
            dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
            Game.tick(30); // full attack strength
            Game.type("key key.attack");
            assertEquals(List.of(3.5f, 3.5f), hits); // 7 halved, then a holy-flame hit of the same
        } finally {
            NeoForge.EVENT_BUS.unregister(dealt);
            golem.discard();
            dev.setItemInHand(InteractionHand.MAIN_HAND, held);
            slot.run();
            skills.run();
        }
    }

    @Test
    void aLifeEaterWeaponHealsItsWielderOnAHit() {
        var dev = Game.HOST.player;
        ItemStack held = dev.getMainHandItem();
        Vec3 ahead = dev.position().add(dev.getLookAngle().scale(2));
        Zombie zombie = Game.zombie(0, 0);
        try {
            zombie.moveTo(ahead.x, dev.getY(), ahead.z);
            zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
            zombie.setHealth(1000);
            ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
            // A level 1 Life Eater engraving is the sword's only change.
            EngravingEnchantment.engrave(sword, NightmareEngravements.LIFE_EATER, 1);
            dev.setItemInHand(InteractionHand.MAIN_HAND, sword);
            Game.tick(30);
            // Health is set to 10, so a heal has room to show; the check only needs it to rise.
            dev.setHealth(10);
            Game.type("key key.attack");
            // This is checked first, so a miss is not mistaken for a failed heal.
            assertTrue(zombie.getHealth() < 1000, "the attack did not hit");
            assertTrue(dev.getHealth() > 10, "Life Eater did not heal");
        } finally {
            dev.setHealth(dev.getMaxHealth());
            dev.setItemInHand(InteractionHand.MAIN_HAND, held);
            zombie.discard();
        }
    }

    @Test
    void aChestplateBoundByLostFromLightSavesItsWearerAndIsUsedUp() {
        var dev = Game.HOST.player;
        Runnable skills = Game.raceRestorer(), slot = Game.slotRestorer();
        ItemStack held = dev.getMainHandItem(), off = dev.getOffhandItem();
        try {
            Game.type("learn trnightmare:lost");
            Game.type("slot 1 trnightmare:lost 0");
            dev.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.STONE));
            dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_CHESTPLATE));
            Game.type("key key.tensura.ability_1");
            // Read back after the press, the main-hand stack must carry Soul Bind at level 1.
            ItemStack bound = dev.getMainHandItem();
            assertEquals(1, EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.SOUL_BIND, bound));
            dev.setItemInHand(InteractionHand.MAIN_HAND, held);
            dev.setItemSlot(EquipmentSlot.CHEST, bound);
            Game.type("kill Dev");
            // Dev surviving kill, together with an empty chest slot, shows that the bound
            // chestplate took the death and was used up.
            assertTrue(dev.isAlive(), "the Soul Bind did not save Dev");
            assertTrue(dev.getItemBySlot(EquipmentSlot.CHEST).isEmpty(), "the bound chestplate was kept");
        } finally {
            // Dev is respawned only if the save failed, so the rest of the cleanup acts on a
            // living player.
            if (!Game.HOST.player.isAlive()) Game.type("respawn");
            Game.HOST.player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            Game.HOST.player.setItemInHand(InteractionHand.OFF_HAND, off);
            slot.run();
            skills.run();
        }
    }

    @Test
    void diceDiceDiceIsRefusedWithTooLittleMagiculeAndChargedWithEnough() {
        var dev = Game.HOST.player;
        var existence = TensuraStorages.getExistenceFrom(dev);
        double magicule = existence.getMagicule();
        Runnable skills = Game.raceRestorer(), slot = Game.slotRestorer();
        try {
            Game.type("learn trnightmare:dice_dice_dice");
            Game.type("slot 1 trnightmare:dice_dice_dice 0");
            // With 100 magicule the 500-magicule roll is refused and nothing is charged. With 1000
            // it rolls and leaves 1000 - 500 = 500.
            existence.setMagicule(100);
            assertFalse(Game.type("key key.tensura.ability_1").contains("You rolled"), "it rolled with 100 of its 500 magicule");
            assertEquals(100, existence.getMagicule());
            existence.setMagicule(1000);
            assertTrue(Game.type("key key.tensura.ability_1").contains("You rolled"), "it did not roll with 1000 magicule");
            assertEquals(500, existence.getMagicule());
        } finally {
            // Clears any effect left by the roll.
            Game.type("effect clear Dev");
            existence.setMagicule(magicule);
            slot.run();
            skills.run();
        }
    }

    @Test
    void akashicRecordsDismissPassesOverAVesselWithNoOwner() {
        Runnable skills = Game.raceRestorer(), slot = Game.slotRestorer();
        try {
            Game.type("learn trnightmare:akashic_records");
            // Mode 2 with sneak held is the dismiss press, and the reply names no vessel because
            // the summoned one has no owner.
            Game.type("slot 1 trnightmare:akashic_records 2");
            Game.type("summon trnightmare:star_king_vessel ~ ~ ~2"); // no owner tag: not summoned by the skill
            Game.type("keydown key.sneak");
            assertTrue(Game.type("key key.tensura.ability_1").contains("trnightmare.akashic.star_king.none"));
        } finally {
            Game.type("keyup key.sneak");
            // Removes every vessel, including the one summoned here.
            Game.type("kill @e[type=trnightmare:star_king_vessel]");
            slot.run();
            skills.run();
        }
    }

    @Test
    void delugesRainfallLastsItsTicks() {
        var dev = Game.HOST.player;
        var existence = TensuraStorages.getExistenceFrom(dev);
        double magicule = existence.getMagicule();
        Runnable skills = Game.raceRestorer(), slot = Game.slotRestorer();
        try {
            Game.type("learn trnightmare:deluge");
            Game.type("slot 1 trnightmare:deluge 1");
            // 100,000 magicule covers the rainfall's cost.
            existence.setMagicule(100_000);
            assertTrue(Game.type("key key.tensura.ability_1").contains("trnightmare.skill.deluge.rainfall.start"));
            Game.tick(20);
            var deluge = SkillAPI.getSkillsFrom(dev).getSkill(Game.skill("deluge")).orElseThrow();
            // Twenty ticks after the press, a 400-tick rainfall has about 380 ticks left, which is
            // over the bound of 300.
            assertTrue(deluge.getOrCreateTag().getInt("RainfallTicks") > 300, "a 400-tick rainfall ended within a second");
        } finally {
            existence.setMagicule(magicule);
            slot.run();
            skills.run();
        }
    }

    @Test
    void madKnightsWrathStrikeGivesOneMasteryPointAPress() {
        var existence = TensuraStorages.getExistenceFrom(Game.HOST.player);
        double magicule = existence.getMagicule(), aura = existence.getAura();
        Vec3 at = Game.HOST.player.position();
        Runnable skills = Game.raceRestorer(), slot = Game.slotRestorer();
        try {
            Game.type("learn trnightmare:mad_knight");
            Game.type("slot 1 trnightmare:mad_knight 0");
            // Both pools are filled, so neither cost stops the strike.
            existence.setMagicule(100_000);
            existence.setAura(100_000);
            var knight = SkillAPI.getSkillsFrom(Game.HOST.player).getSkill(Game.skill("mad_knight")).orElseThrow();
            // Mastery is read from the same skill instance before the press, and one press must
            // add exactly 1.
            double before = knight.getMastery();
            Game.type("key key.tensura.ability_1");
            assertEquals(before + 1, knight.getMastery(), 1e-9);
        } finally {
            Game.HOST.player.teleportTo(at.x, at.y, at.z); // the dash moved Dev
            existence.setMagicule(magicule);
            existence.setAura(aura);
            slot.run();
            skills.run();
        }
    }

    @Test
    void aZombieCastsJudicatorsJudgementCutter() {
        Zombie judge = Game.zombie(10, 0), target = Game.zombie(10, 0);
        try {
            judge.moveTo(judge.getX(), judge.getY(), judge.getZ(), 0, 0); // facing +z, towards the target
            // The target stands 4 blocks along +z, in front of the judge.
            target.moveTo(judge.getX(), judge.getY(), judge.getZ() + 4);
            var storage = SkillAPI.getSkillsFrom(judge);
            storage.learnSkill(Game.skill("judicator"));
            // Slot 0 holds Judicator in mode 3, the same mode that is passed to
            // handleSkillActivation.
            TensuraStorages.getAbilityFrom(judge).setAbilitySlot(0, Game.skill("judicator"), 3);
            TensuraStorages.getExistenceFrom(judge).setMagicule(100_000);
            float health = target.getHealth();
            // Activation runs directly on the zombie's storage, with no key press; true means it
            // ran.
            assertTrue(storage.handleSkillActivation(storage.getSkill(Game.skill("judicator")).orElseThrow(), 0, 3));
            assertTrue(target.getHealth() < health, "the judgement cutter did not hit");
        } finally {
            judge.discard();
            target.discard();
        }
    }

    @Test
    void lostFromLightModesStepOverZeroAndFourBothWays() {
        var abilities = TensuraStorages.getAbilityFrom(Game.HOST.player);
        Runnable skills = Game.raceRestorer(), slot = Game.slotRestorer();
        try {
            Game.type("learn trnightmare:lost");
            Game.type("slot 1 trnightmare:lost 0");
            // What the skill screen sends when slot 1's mode is scrolled; the server handles it on its next tick.
            PacketDistributor.sendToServer(RequestAbilityModeChangePacket.changeModePacket(0, true));
            Game.tick(1);
            // One step down from mode 0 wraps to 4, and the opposite step comes back to 0.
            assertEquals(4, abilities.getAbilitySlot(0).getMode());
            PacketDistributor.sendToServer(RequestAbilityModeChangePacket.changeModePacket(0, false));
            Game.tick(1);
            assertEquals(0, abilities.getAbilitySlot(0).getMode());
        } finally {
            slot.run();
            skills.run();
        }
    }

    @Test
    void oneScrollInTheLuciferScreenLeavesTheClientAndTheServerAtOneMode() {
        Runnable skills = Game.raceRestorer(), slot = Game.slotRestorer();
        try {
            Game.type("learn trnightmare:lost");
            Game.type("slot 1 trnightmare:lost 0");
            var screen = new LuciferScreenArroganz<>(Game.skill("lucifer"));
            screen.init(Minecraft.getInstance(), 960, 540); // a 1920x1080 window; slot 1 spans x 334-427, y 112-169
            // The scroll at (380, 140) falls inside slot 1, and a vertical delta of 1 moves its
            // mode from 0 to 1. true means the screen consumed the scroll.
            assertTrue(screen.mouseScrolled(380, 140, 0, 1));
            Game.tick(1);
            assertEquals(1, TensuraStorages.getAbilityFrom(Game.HOST.player).getAbilitySlot(0).getMode());
            // The client player's slot must also read 1, so one scroll changes the mode once on
            // both sides.
            assertEquals(1, TensuraStorages.getAbilityFrom(Minecraft.getInstance().player).getAbilitySlot(0).getMode());
        } finally {
            slot.run();
            skills.run();
        }
    }

    @Test
    void destructionHurtsAZombieByAbout66AndItStaysInTheWorld() {
        var dev = Game.HOST.player;
        var existence = TensuraStorages.getExistenceFrom(dev);
        double aura = existence.getAura();
        Runnable skills = Game.raceRestorer(), slot = Game.slotRestorer();
        ItemStack held = dev.getMainHandItem();
        Vec3 ahead = dev.position().add(dev.getLookAngle().scale(2));
        Zombie zombie = Game.zombie(0, 0);
        try {
            zombie.moveTo(ahead.x, dev.getY(), ahead.z);
            zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
            zombie.setHealth(1000);
            Game.type("learn trnightmare:stray_archer");
            Game.type("slot 1 trnightmare:stray_archer 0");
            dev.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY); // bare-handed
            // 50,000 aura pays for the press.
            existence.setAura(50000);
            Game.type("key key.tensura.ability_1");
            assertEquals(1000 - 66, zombie.getHealth(), 1.5); // 67, the physical half a little cut by armour
            Game.tick(40);
            // After 40 ticks the zombie must still be within 32 blocks of Dev.
            assertTrue(zombie.distanceTo(dev) < 32, "the zombie was flung to " + zombie.position());
        } finally {
            zombie.discard();
            existence.setAura(aura);
            dev.setItemInHand(InteractionHand.MAIN_HAND, held);
            slot.run();
            skills.run();
        }
    }

    @Test
    void bansZeroSignAttackBonusEndsWithTheHold() {
        var dev = Game.HOST.player;
        var existence = TensuraStorages.getExistenceFrom(dev);
        double magicule = existence.getMagicule();
        Runnable skills = Game.raceRestorer(), slot = Game.slotRestorer();
        Zombie zombie = Game.zombie(3, 0);
        Game.tick(1); // the held item's modifiers as they stand
        double attack = dev.getAttributeValue(Attributes.ATTACK_DAMAGE);
        try {
            Game.type("learn trnightmare:ban");
            Game.type("slot 1 trnightmare:ban 3");
            existence.setMagicule(1_000_000);
            // keydown keeps the key held across the five ticks, during which the bonus must apply.
            Game.type("keydown key.tensura.ability_1");
            Game.tick(5);
            assertTrue(dev.getAttributeValue(Attributes.ATTACK_DAMAGE) > attack, "no bonus while held beside a zombie");
            Game.type("keyup key.tensura.ability_1");
            // Right after keyup the attack value is back to the value taken before, within 1e-6.
            assertEquals(attack, dev.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
        } finally {
            zombie.discard();
            existence.setMagicule(magicule);
            slot.run();
            skills.run();
        }
    }

    @Test
    void banToggledCutsAHitToFortyPercent() {
        var dev = Game.HOST.player;
        Runnable skills = Game.raceRestorer();
        Game.tick(20); // any earlier hit's invulnerability is over
        float health = dev.getHealth();
        try {
            SkillAPI.getSkillsFrom(dev).learnSkill(Game.skill("ban"));
            var ban = SkillAPI.getSkillsFrom(dev).getSkill(Game.skill("ban")).orElseThrow();
            ban.setMastery(ban.getMaxMastery()); // Ban toggles once mastered
            Game.type("toggle trnightmare:ban");
            Game.type("effect clear Dev"); // no absorption takes the hit first
            // A hit of 5 cut to 40% is 2, which is the loss the assertion expects.
            dev.hurt(dev.damageSources().generic(), 5);
            assertEquals(health - 2, dev.getHealth(), 1e-6, "the toggled Ban did not cut 5 to 2");
        } finally {
            // Health is put back to its value before the hit.
            dev.setHealth(health);
            skills.run();
        }
    }

    @Test
    void theArroganzAndEnviousMirrorsRunTogetherAndEachEndTakesItsOwn() {
        var dev = Game.HOST.player;
        Game.tick(1); // the held item's modifiers as they stand
        double attack = dev.getAttributeValue(Attributes.ATTACK_DAMAGE);
        try {
            // The duration is in seconds, so Envious Mirror lasts 200 ticks and Arroganz Mirror
            // 20.
            Game.type("effect give Dev trnightmare:envious_mirror 10");
            // A reply without "already" shows the second effect was applied beside the first.
            assertFalse(Game.type("effect give Dev trnightmare:arroganz_mirror 1").contains("already"));
            // Both mirrors together add 40. After 25 ticks only Envious is left and adds 20, so
            // each mirror adds 20.
            assertEquals(attack + 40, dev.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
            Game.tick(25); // Arroganz ends
            assertEquals(attack + 20, dev.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
        } finally {
            Game.type("effect clear Dev");
        }
    }

    @Test
    void raphaelWisdomsSynthesisGivesNoEpForACharybdisCoreItLeavesInPlace() {
        var dev = Game.HOST.player;
        var level = Game.HOST.level;
        var existence = TensuraStorages.getExistenceFrom(dev);
        var max = dev.getAttribute(TensuraAttributes.MAX_MAGICULE);
        double magicule = existence.getMagicule(), base = max.getBaseValue();
        float pitch = dev.getXRot();
        // Pitch 0 keeps the chosen block level with the eyes.
        dev.setXRot(0);
        // The block 2 blocks ahead along the horizontal look, measured from the eye position.
        BlockPos pos = BlockPos.containing(dev.getEyePosition().add(dev.getLookAngle().multiply(1, 0, 1).normalize().scale(2)));
        var state = level.getBlockState(pos);
        Runnable skills = Game.raceRestorer(), slot = Game.slotRestorer();
        try {
            level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
            // A core with 5000 EP is placed on a stone block in front of Dev.
            var core = new CharybdisCoreBlockEntity(null, pos, level.getBlockState(pos));
            core.setEP(5000);
            level.setBlockEntity(core);
            SkillAPI.getSkillsFrom(dev).learnSkill(Game.skill("raphael_wisdom"));
            Game.type("slot 1 trnightmare:raphael_wisdom 6");
            // A maximum of 1000 with 500 current leaves room for EP to raise the magicule, so any
            // gain would show.
            max.setBaseValue(1000);
            existence.setMagicule(500);
            Game.type("key key.tensura.ability_1"); // the stand-in Degenerate leaves the core where it is
            assertEquals(core, level.getBlockEntity(pos));
            assertTrue(existence.getMagicule() <= 500, "a core left in place gave its EP");
        } finally {
            level.removeBlockEntity(pos);
            level.setBlockAndUpdate(pos, state);
            max.setBaseValue(base);
            existence.setMagicule(magicule);
            dev.setXRot(pitch);
            slot.run();
            skills.run();
        }
    }

    @Test
    void hastursFaultFieldTakesAHitItsMagiculePaysForInFull() {
        var dev = Game.HOST.player;
        var existence = TensuraStorages.getExistenceFrom(dev);
        double magicule = existence.getMagicule();
        Runnable skills = Game.raceRestorer();
        Game.tick(20); // any earlier hit's invulnerability is over
        try {
            SkillAPI.getSkillsFrom(dev).learnSkill(Game.skill("hastur"));
            // The Apocalypse-held tag and sprinting are set by hand before the hit.
            SkillAPI.getSkillsFrom(dev).getSkill(Game.skill("hastur")).orElseThrow().getOrCreateTag().putBoolean(HasturBlackWindHelper.TAG_APOCALYPSE_HELD, true);
            dev.setSprinting(true);
            assertTheFaultFieldPaysAHitInFull();
        } finally {
            dev.setSprinting(false);
            existence.setMagicule(magicule);
            skills.run();
        }
    }

    @Test
    void cthughasFaultFieldTakesAHitItsMagiculePaysForInFull() {
        var dev = Game.HOST.player;
        var existence = TensuraStorages.getExistenceFrom(dev);
        var barrier = dev.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        double magicule = existence.getMagicule(), points = barrier.getBaseValue();
        Runnable skills = Game.raceRestorer();
        Game.tick(20); // any earlier hit's invulnerability is over
        try {
            SkillAPI.getSkillsFrom(dev).learnSkill(Game.skill("cthugha"));
            // Fifty barrier points are given, and syncFaultField builds the field from them.
            barrier.setBaseValue(50);
            CthughaHelper.syncFaultField(dev);
            Game.type("effect clear Dev"); // no absorption takes the hit first
            assertTheFaultFieldPaysAHitInFull();
        } finally {
            // The old points are written back and synced, so no field is left behind.
            barrier.setBaseValue(points);
            CthughaHelper.syncFaultField(dev);
            existence.setMagicule(magicule);
            skills.run();
        }
    }

    /** Hits Dev for 4 with 1000 magicule: the fault field pays all 4 and takes the hit off, so Dev's health stays. */
    private static void assertTheFaultFieldPaysAHitInFull() {
        var dev = Game.HOST.player;
        var existence = TensuraStorages.getExistenceFrom(dev);
        existence.setMagicule(1000);
        float health = dev.getHealth();
        // A generic hit of 4 with no armour.
        dev.hurt(dev.damageSources().generic(), 4);
        // 1000 - 4 = 996: the field paid the hit in magicule, one for one.
        assertEquals(996, existence.getMagicule(), 1e-6);
        assertEquals(health, dev.getHealth(), 1e-6, "the paid hit went through");
    }

    @Test
    void mammonsFlareOnAnAllyIsChargedOnTheCastersHitsAndEndsWithTheShiftPress() {
        var dev = Game.HOST.player;
        var existence = TensuraStorages.getExistenceFrom(dev);
        double magicule = existence.getMagicule();
        Runnable skills = Game.raceRestorer(), slot = Game.slotRestorer();
        Zombie ally = Game.zombie(3, 0);
        TensuraStorages.getExistenceFrom(ally).setPermanentOwner(dev.getUUID());
        TensuraStorages.getExistenceFrom(ally).setSpiritualHealth(400); // a boost of 10
        var allyAttack = ally.getAttribute(Attributes.ATTACK_DAMAGE);
        float yaw = dev.getYRot(), pitch = dev.getXRot();
        try {
            SkillAPI.getSkillsFrom(dev).learnSkill(Game.skill("mammon"));
            Game.type("slot 1 trnightmare:mammon 3");
            // Dev faces the ally's centre, so the cast picks it.
            dev.lookAt(EntityAnchorArgument.Anchor.EYES, ally.getBoundingBox().getCenter());
            existence.setMagicule(1_000_000);
            Game.type("key key.tensura.ability_1");
            assertEquals(10, allyAttack.getModifier(Game.id("mammon_flare_ally")).amount(), 1e-6);
            // Magicule is reset to 1000 so the charge is exact: twenty times the boost of 10 is
            // 200, leaving 800.
            existence.setMagicule(1000);
            Game.type("key key.attack");
            assertEquals(800, existence.getMagicule(), 1e-6, "the hit was not charged twenty times the boost");
            // The cooldown of mode 3 is cleared, so the second press is not refused.
            SkillAPI.getSkillsFrom(dev).getSkill(Game.skill("mammon")).orElseThrow().setCoolDown(0, 3);
            // The second press is made while sneaking, and it must remove the ally's flare
            // modifier.
            Game.type("keydown key.sneak");
            Game.type("key key.tensura.ability_1");
            assertNull(allyAttack.getModifier(Game.id("mammon_flare_ally")), "the ally kept the flare");
        } finally {
            Game.type("keyup key.sneak");
            dev.setYRot(yaw);
            dev.setXRot(pitch);
            ally.discard();
            existence.setMagicule(magicule);
            slot.run();
            skills.run();
        }
    }

    @Test
    void azazelsPunitiveScanGlowEndsByItself() {
        var dev = Game.HOST.player;
        Runnable skills = Game.raceRestorer(), slot = Game.slotRestorer();
        Pig ally = EntityType.PIG.create(Game.HOST.level);
        ally.moveTo(dev.getX() + 3, dev.getY(), dev.getZ());
        Game.HOST.level.addFreshEntity(ally);
        // The owner is set before the scan, so the pig counts as Dev's ally.
        TensuraStorages.getExistenceFrom(ally).setPermanentOwner(dev.getUUID()); // marked as an ally
        try {
            SkillAPI.getSkillsFrom(dev).learnSkill(Game.skill("azazel"));
            Game.type("slot 1 trnightmare:azazel 6");
            Game.type("key key.tensura.ability_1");
            // Either the glowing flag or the Glowing effect counts as marked.
            assertTrue(ally.isCurrentlyGlowing() || ally.hasEffect(MobEffects.GLOWING), "the scan marked nothing");
            // 201 ticks is just over ten seconds, after which neither sign of the glow may remain.
            Game.tick(201);
            assertFalse(ally.isCurrentlyGlowing() || ally.hasEffect(MobEffects.GLOWING), "the mark glows on");
        } finally {
            ally.discard();
            slot.run();
            skills.run();
        }
    }

    @Test
    void aphroditesLivePressRevivesTheDyingSubordinateDevLooksAt() {
        var dev = Game.HOST.player;
        Runnable skills = Game.raceRestorer(), slot = Game.slotRestorer();
        Zombie subordinate = Game.zombie(3, 0);
        TensuraStorages.getExistenceFrom(subordinate).setPermanentOwner(dev.getUUID());
        float yaw = dev.getYRot(), pitch = dev.getXRot();
        try {
            SkillAPI.getSkillsFrom(dev).learnSkill(Game.skill("aphrodite"));
            Game.type("toggle trnightmare:aphrodite");
            Game.type("slot 1 trnightmare:aphrodite 5");
            // kill leaves the zombie dying rather than removed, so it is still in the level when
            // the revive press comes.
            subordinate.kill();
            Game.tick(5); // within its 20-tick death
            // Dev faces the dying zombie's centre, so the press picks it.
            dev.lookAt(EntityAnchorArgument.Anchor.EYES, subordinate.getBoundingBox().getCenter());
            Game.type("key key.tensura.ability_1");
            assertTrue(subordinate.isAlive(), "the dying subordinate was not revived");
        } finally {
            dev.setYRot(yaw);
            dev.setXRot(pitch);
            subordinate.discard();
            // The Luck and Hero of the Village effects are removed along with the rest of Dev's
            // state.
            dev.removeEffect(MobEffects.LUCK);
            dev.removeEffect(MobEffects.HERO_OF_THE_VILLAGE);
            slot.run();
            skills.run();
        }
    }
}
