package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;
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
            EngravingEnchantment.engrave(chestplate, NightmareEngravements.SOUL_BIND, 1);
            dev.setItemInHand(InteractionHand.MAIN_HAND, chestplate);
            dev.setXRot(-90); // up at the sky: the use reaches no block
            Game.type("key key.use");
            assertTrue(dev.getItemBySlot(EquipmentSlot.CHEST).is(Items.NETHERITE_CHESTPLATE), "the use key did not put the chestplate on");
            assertTrue(dev.getMainHandItem().isEmpty(), "the chestplate stayed in hand");
            Game.type("kill Dev");
            assertTrue(dev.isAlive(), "the Soul Bind did not save Dev");
            Game.tick(20); // past the hurt's invulnerable time
            Game.type("kill Dev");
            assertFalse(dev.isAlive(), "the used-up chestplate saved Dev again");
        } finally {
            if (!Game.HOST.player.isAlive()) Game.type("respawn");
            Game.HOST.player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            Game.HOST.player.setItemInHand(InteractionHand.MAIN_HAND, held);
            Game.HOST.player.setXRot(pitch);
        }
    }
}
