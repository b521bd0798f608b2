/*
 * Tests for the enchant command, the engravings' item rules, and the Lost From Light skill's
 * binding and offering of a Tensura mithril sword. Each test drives the game by typed commands and
 * key presses, checks the held item, its enchantments, its durability or the printed output, and
 * restores hands, EP, slots and skills in finally.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.registry.NightmareAttachments;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;
import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.tensura.registry.item.TensuraToolItems;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import org.junit.jupiter.api.Test;

/** The game's enchant command with the engravings' item tags, and Tensura's swords as Lost From Light's offering. */
class EnchantAndSwordsTest {

    @Test
    void enchantEngravesLifeEaterOnADiamondSwordAndRefusesAStick() {
        var dev = Game.HOST.player;
        // The held item is saved and put back at the end.
        ItemStack held = dev.getMainHandItem();
        try {
            dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
            // The output must carry the vanilla success translation key for one target.
            assertTrue(Game.type("enchant Dev trnightmare:life_eater 3").contains("commands.enchant.success.single"));
            assertEquals(3, EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.LIFE_EATER, dev.getMainHandItem()));
            dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
            // A stick is refused with the incompatible key and stays unenchanted.
            assertTrue(Game.type("enchant Dev trnightmare:life_eater 3").contains("commands.enchant.failed.incompatible"));
            assertFalse(dev.getMainHandItem().isEnchanted());
        } finally {
            dev.setItemInHand(InteractionHand.MAIN_HAND, held);
        }
    }

    @Test
    void drillTipOnAPickaxeWearsAZombiesArmourInOpenAir() {
        var dev = Game.HOST.player;
        ItemStack held = dev.getMainHandItem();
        Zombie zombie = Game.zombie(1, 0);
        try {
            dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_PICKAXE));
            // Drill Tip at level 1 on the diamond pickaxe.
            Game.type("enchant Dev trnightmare:drill_tip 1");
            ItemStack chest = new ItemStack(Items.NETHERITE_CHESTPLATE);
            chest.set(DataComponents.MAX_DAMAGE, 592); // the game's durability, which the stand-in's armour lacks
            zombie.setItemSlot(EquipmentSlot.CHEST, chest);
            // The armour wear needs open air, so the block at Dev's position must be air.
            assertTrue(dev.level().getBlockState(dev.blockPosition()).isAir());
            dev.attack(zombie);
            // One hit takes 20 points of durability off the chestplate.
            assertEquals(20, chest.getDamageValue());
        } finally {
            zombie.discard();
            dev.setItemInHand(InteractionHand.MAIN_HAND, held);
        }
    }

    @Test
    void lostFromLightBindsAMithrilSwordAndOffersItForASkill() {
        var dev = Game.HOST.player;
        Runnable skills = Game.raceRestorer(), slot = Game.slotRestorer();
        ItemStack held = dev.getMainHandItem(), off = dev.getOffhandItem();
        // EP is saved and set back by command in finally.
        double ep = TensuraEPCapability.getEP(dev);
        // Copied so changes to the attachment during the test do not alter the saved tag.
        CompoundTag origin = dev.getData(NightmareAttachments.DRAGON_SLAYER_ORIGIN).copy(); // a drawn dragon slayer sets one
        try {
            Game.type("learn trnightmare:lost");
            Game.type("trnightmare qol stats existence set ep 20000"); // the offering's 10,000
            dev.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.STONE));
            dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TensuraToolItems.MITHRIL_SWORD.get()));
            // Mode 0 binds the held sword with Soul Bind at level 1.
            Game.type("slot 1 trnightmare:lost 0");
            Game.type("key key.tensura.ability_1");
            ItemStack bound = dev.getMainHandItem();
            assertEquals(1, EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.SOUL_BIND, bound));
            // Mode 1 offers the bound sword for a skill.
            Game.type("slot 1 trnightmare:lost 1");
            // The draw is among all skills; one that refuses to be learned (an Apex slayer below 2,000,000 EP, the
            // arcane dragon slayer without a dragon origin) takes nothing, and the sword is offered again.
            boolean granted = false;
            // Up to ten offerings, stopping at the first whose output carries the grant message.
            for (int offer = 0; offer < 10 && !granted; offer++) {
                granted = Game.type("key key.tensura.ability_1").contains("The gods grant you the power of");
            }
            assertTrue(granted, "ten offerings granted nothing");
            // bound is the stack object taken before the offering, so it must itself be empty,
            // whatever the slot holds now.
            assertTrue(bound.isEmpty(), "the offered sword was kept"); // its slot may take a reward for skills learned
        } finally {
            dev.setData(NightmareAttachments.DRAGON_SLAYER_ORIGIN, origin);
            Game.type("trnightmare qol stats existence set ep " + ep);
            dev.setItemInHand(InteractionHand.MAIN_HAND, held);
            dev.setItemInHand(InteractionHand.OFF_HAND, off);
            slot.run();
            skills.run();
        }
    }
}
