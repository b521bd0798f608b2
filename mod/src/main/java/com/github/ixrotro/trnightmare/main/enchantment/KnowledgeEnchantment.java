/*
 * Raises the value of experience orbs a player picks up by 15% per knowledge level, with head and
 * chest levels added together. The pickup handler gets the summed level from
 * getTotalKnowledgeLevel, computes a truncated bonus and adds it to the orb's own value. A static
 * block registers a foil behaviour under the same id, backed by the one private instance.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehavior;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehaviors;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.compat.tensura.IInherentEngrave;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;

/**
 * Enchantment of Wisdom
 */
@EventBusSubscriber(modid = "trnightmare")
public final class KnowledgeEnchantment implements IInherentEngrave {
    /**
     * Shared instance whose only use is the foil behaviour in the static block.
     */
    private static final KnowledgeEnchantment INSTANCE = new KnowledgeEnchantment();

    private KnowledgeEnchantment() {}

    public static Enchantment create() {
        // The head and chest slot groups match the two slots summed in getTotalKnowledgeLevel.
        return EngravingEnchantment.create("knowledge", ItemTags.ARMOR_ENCHANTABLE, 10, EquipmentSlotGroup.HEAD, EquipmentSlotGroup.CHEST);
    }

    private boolean shouldHasFoilImpl(ItemStack stack) {
        return true;
    }

    @SubscribeEvent
    public static void onXpPickup(PlayerXpEvent.PickupXp event) {
        Player player = event.getEntity();

        // A result of 0 means neither piece carries the engraving, so the orb is left untouched.
        int level = getTotalKnowledgeLevel(player);
        if (level <= 0) return;

        // Head and chest levels add up, and the bonus is truncated. At level 2 (30%), an orb of 10
        // gains 3, but an orb of 3 gains nothing.
        int bonus = (int)(event.getOrb().getValue() * (0.15f * level));
        // Changes the orb itself, so the larger value is what gets picked up.
        event.getOrb().value += bonus;
    }

    /**
     * Sum of the head and chest levels; other slots are never counted.
     */
    public static int getTotalKnowledgeLevel(Player player) {
        // An empty slot or an unenchanted item gives 0, so it adds nothing to the sum.
        int head = EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.KNOWLEDGE, player.getItemBySlot(EquipmentSlot.HEAD));
        int chest = EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.KNOWLEDGE, player.getItemBySlot(EquipmentSlot.CHEST));
        // The two levels are not capped, so the multiplier can pass 1: two pieces at level 4 give
        // 8 × 0.15 = 1.2, adding 12 to an orb of 10.
        return head + chest;
    }

    static {
        // Same path as the name given to create(), so the behaviour is tied to this engraving.
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath("trnightmare", "knowledge");
        EngravingBehaviors.register(_id, new EngravingBehavior() {
            @Override
            public boolean shouldHasFoil(ItemStack stack) {
                // The instance returns true for every stack.
                return INSTANCE.shouldHasFoilImpl(stack);
            }
        });
    }
}
