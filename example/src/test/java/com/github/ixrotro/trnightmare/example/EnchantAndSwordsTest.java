package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;
import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.tensura.registry.item.TensuraToolItems;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import org.junit.jupiter.api.Test;

/** The game's enchant command with the engravings' item tags, and Tensura's swords as Lost From Light's offering. */
class EnchantAndSwordsTest {

    @Test
    void enchantEngravesLifeEaterOnADiamondSwordAndRefusesAStick() {
        var dev = Game.HOST.player;
        ItemStack held = dev.getMainHandItem();
        try {
            dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
            assertTrue(Game.type("enchant Dev trnightmare:life_eater 3").contains("commands.enchant.success.single"));
            assertEquals(3, EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.LIFE_EATER, dev.getMainHandItem()));
            dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
            assertTrue(Game.type("enchant Dev trnightmare:life_eater 3").contains("commands.enchant.failed.incompatible"));
            assertFalse(dev.getMainHandItem().isEnchanted());
        } finally {
            dev.setItemInHand(InteractionHand.MAIN_HAND, held);
        }
    }

    @Test
    void lostFromLightBindsAMithrilSwordAndOffersItForASkill() {
        var dev = Game.HOST.player;
        Runnable skills = Game.raceRestorer(), slot = Game.slotRestorer();
        ItemStack held = dev.getMainHandItem(), off = dev.getOffhandItem();
        double ep = TensuraEPCapability.getEP(dev);
        try {
            Game.type("learn trnightmare:lost");
            Game.type("trnightmare qol stats existence set ep 20000"); // the offering's 10,000
            dev.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.STONE));
            dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TensuraToolItems.MITHRIL_SWORD.get()));
            Game.type("slot 1 trnightmare:lost 0");
            Game.type("key key.tensura.ability_1");
            assertEquals(1, EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.SOUL_BIND, dev.getMainHandItem()));
            Game.type("slot 1 trnightmare:lost 1");
            assertTrue(Game.type("key key.tensura.ability_1").contains("The gods grant you the power of"));
            assertTrue(dev.getMainHandItem().isEmpty(), "the offered sword was kept");
        } finally {
            Game.type("trnightmare qol stats existence set ep " + ep);
            dev.setItemInHand(InteractionHand.MAIN_HAND, held);
            dev.setItemInHand(InteractionHand.OFF_HAND, off);
            slot.run();
            skills.run();
        }
    }
}
