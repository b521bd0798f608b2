package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The host's work the mod's gear rests on: a Tensura-based sword's attack value, the inventory's tick. */
class HostStandInGapsTest {

    @Test
    void theWorldHitsAnIronGolemForItsAttackValue() {
        ServerPlayer dev = Game.HOST.player;
        Game.type("give Dev trnightmare:the_world");
        Game.tick(25); // the held sword's modifiers come on, and the swing recharges
        IronGolem golem = EntityType.IRON_GOLEM.create(Game.HOST.level);
        golem.moveTo(dev.getX() + 1.5, dev.getY(), dev.getZ());
        Game.HOST.level.addFreshEntity(golem);
        try {
            golem.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500);
            golem.setHealth(500);
            dev.attack(golem);
            assertEquals(500 - (6 + 103 + 1), golem.getHealth(), 1e-3); // the tier's bonus, the sword's 103, the hand's 1
        } finally {
            dev.getInventory().clearContent();
            Game.tick(1);
            golem.discard();
        }
    }

    @Test
    void aWholeValkyrieSetGivesItsWindProtectionThroughTheInventoryTick() {
        ServerPlayer dev = Game.HOST.player;
        try {
            for (String piece : List.of("helmet", "chestplate", "leggings", "boots")) {
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(Game.id("valkyrie_" + piece)));
                dev.setItemSlot(((ArmorItem) stack.getItem()).getEquipmentSlot(), stack);
            }
            assertFalse(dev.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.WIND_PROTECTION)));
            Game.tick(40);
            assertTrue(dev.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.WIND_PROTECTION)));
        } finally {
            dev.getInventory().clearContent();
            dev.removeAllEffects();
        }
    }
}
