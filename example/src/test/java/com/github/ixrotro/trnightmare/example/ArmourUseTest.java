/*
 * Checks that armour held in the main hand and used with the use key, while Dev looks straight up
 * so no block takes the use, goes onto its armour slot. Both tests save the held item and pitch
 * first and put them back in a finally block, clearing the armour slots, so later tests on the
 * same shared player start as before. One test engraves a Soul Bind on a chestplate and kills Dev
 * twice; the other checks that the Beater Leggings' attribute modifier appears one tick after they
 * go on.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.item.armor.beater.BeaterLeggings;
import com.github.ixrotro.trnightmare.registry.NeoNightmareArmor;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Armour put on with the use key, as a player wears it. */
class ArmourUseTest {

    @Test
    void aSoulBoundChestplatePutOnWithTheUseKeySavesDevOnceOnly() {
        var dev = Game.HOST.player;
        ItemStack held = dev.getMainHandItem();
        float pitch = dev.getXRot();
        try {
            ItemStack chestplate = new ItemStack(Items.NETHERITE_CHESTPLATE);
            // Level 1 of the engraving is enough for a single save, which the two kills below
            // check.
            EngravingEnchantment.engrave(chestplate, NightmareEngravements.SOUL_BIND, 1);
            dev.setItemInHand(InteractionHand.MAIN_HAND, chestplate);
            dev.setXRot(-90); // up at the sky: the use reaches no block
            Game.type("key key.use");
            assertTrue(dev.getItemBySlot(EquipmentSlot.CHEST).is(Items.NETHERITE_CHESTPLATE), "the use key did not put the chestplate on");
            assertTrue(dev.getMainHandItem().isEmpty(), "the chestplate stayed in hand");
            // The first kill must leave Dev alive because of the engraving; the second, 20 ticks
            // later, must kill, which shows the save is spent after one use.
            Game.type("kill Dev");
            assertTrue(dev.isAlive(), "the Soul Bind did not save Dev");
            Game.tick(20); // past the hurt's invulnerable time
            Game.type("kill Dev");
            assertFalse(dev.isAlive(), "the used-up chestplate saved Dev again");
        } finally {
            // The cleanup reads Game.HOST.player again instead of reusing dev, because after a
            // respawn the player may be a different object.
            if (!Game.HOST.player.isAlive()) Game.type("respawn");
            Game.HOST.player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            Game.HOST.player.setItemInHand(InteractionHand.MAIN_HAND, held);
            Game.HOST.player.setXRot(pitch);
        }
    }

    @Test
    void beaterLeggingsPutOnWithTheUseKeyGoOnTheLegsAndGiveTheirBonus() {
        var dev = Game.HOST.player;
        ItemStack held = dev.getMainHandItem();
        float pitch = dev.getXRot();
        try {
            dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(NeoNightmareArmor.BEATER_LEGGINGS.get()));
            dev.setXRot(-90); // up at the sky: the use reaches no block
            Game.type("key key.use");
            assertTrue(dev.getItemBySlot(EquipmentSlot.LEGS).is(NeoNightmareArmor.BEATER_LEGGINGS.get()), "the leggings did not go on the legs");
            // The modifier is looked up only after a tick, so equipment changes handled during
            // that tick are counted.
            Game.tick(1);
            assertNotNull(dev.getAttribute(TensuraAttributes.PHYSICAL_RESIST_DEGRADATION).getModifier(BeaterLeggings.L_BEATER), "the leggings gave no bonus");
        } finally {
            Game.HOST.player.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
            Game.HOST.player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            Game.HOST.player.setItemInHand(InteractionHand.MAIN_HAND, held);
            Game.HOST.player.setXRot(pitch);
        }
    }
}
