/*
 * Upgrades equipped gear to the Genesis Grade engraving once the EP stored in its custom data
 * reaches 80,000,000. Loading the class registers a living post-tick listener, so bootstrap() must
 * be called to force that load. On each server tick, the listener scans every equipment slot. A
 * stack with Genesis Guard but no Genesis Grade gains Genesis Grade and a UUID stamped into its
 * custom data. That UUID is recorded in the shared alreadyGranted set, a
 * WeaponGenesisEnchantmentEvent is posted on the NeoForge bus, and a player holder is told.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;

import io.github.manasmods.manascore.skill.api.EntityEvents;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;

public class GenesisGearEventHandler {

    /**
     * Holds the UUIDs of stacks already upgraded. It lives in memory only, so it starts empty each
     * time the class loads and gains one entry per upgraded stack.
     */
    private static final Set<UUID> alreadyGranted = new HashSet<>();

    static {
        // Registered once, when the class is loaded
        EntityEvents.LIVING_POST_TICK.register(GenesisGearEventHandler::onEntityTickPost);
    }

    public static void bootstrap() {
        // Just to trigger static block when called
    }

    private static void onEntityTickPost(LivingEntity entity) {
        // Client-side entities are skipped, so the engraving and the UUID are only written on the
        // server.
        if (entity.level().isClientSide()) return;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (stack.isEmpty()) continue;

            CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
            if (customData == null) continue;

            // copyTag returns a copy, so any change made below reaches the stack only when it is
            // written back with stack.set.
            CompoundTag tag = customData.copyTag();
            if (!tag.contains("EP")) continue;

            double ep = tag.getDouble("EP");
            UUID existing = tag.hasUUID("UUID") ? tag.getUUID("UUID") : null;

            // A stack whose UUID is already recorded skips every check. A stack without a UUID
            // falls through to the EP and engraving tests.
            if (existing != null && alreadyGranted.contains(existing)) continue;

            if (ep >= 80_000_000) {
                int lvlGenesis = EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.GENESIS_GRADE, stack);
                // Requiring Genesis Grade to be absent stops a repeat upgrade even when the UUID
                // set is empty. For example, a stack with EP 80,000,000, Genesis Guard 1 and no
                // Genesis Grade is upgraded, while one at 79,999,999 is not.
                if (lvlGenesis == 0 && EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.GENESIS_GUARD, stack) > 0) {
                    // Mark weapon as upgraded
                    stack.enchant(NightmareEngravements.GENESIS_GRADE, 1);

                    // Tag the stack with a UUID so it is only granted once
                    UUID uuid = tag.hasUUID("UUID") ? tag.getUUID("UUID") : UUID.randomUUID();
                    // An existing UUID is reused so the stack keeps its identity. The edited copy
                    // must be stored as new custom data for the change to persist.
                    tag.putUUID("UUID", uuid);
                    stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

                    alreadyGranted.add(uuid);

                    NeoForge.EVENT_BUS.post(new WeaponGenesisEnchantmentEvent(entity, stack));

                    if (entity instanceof Player player) {
                        player.sendSystemMessage(Component.literal("Your weapon has awakened: Genesis Grade unlocked!"));
                    }
                }
            }
        }
    }

    /**
     * Posted right after an upgrade. It carries the holder and the same stack instance that now
     * has Genesis Grade.
     */
    public static class WeaponGenesisEnchantmentEvent extends Event {
        private final LivingEntity entity;
        private final ItemStack itemStack;

        public WeaponGenesisEnchantmentEvent(LivingEntity entity, ItemStack itemStack) {
            this.entity = entity;
            this.itemStack = itemStack;
        }

        public LivingEntity getEntity() {
            return entity;
        }

        public ItemStack getItemStack() {
            return itemStack;
        }
    }
}
