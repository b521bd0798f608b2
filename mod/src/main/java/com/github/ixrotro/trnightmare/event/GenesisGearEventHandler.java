/*
 * Marks equipped items whose custom data holds an EP of at least 80,000,000 as awakened. A static
 * initializer registers a Manas post-tick listener, so bootstrap must be called to load the class.
 * On each server tick the listener scans every equipment slot and stamps a UUID into qualifying
 * items. It records that UUID in an in-memory set so an item fires once while the set lasts, posts
 * a WeaponGenesisEnchantmentEvent on the NeoForge bus, and messages players.
 */
package com.github.ixrotro.trnightmare.event;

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
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;

public class GenesisGearEventHandler {

    /**
     * UUIDs of items already announced; the set lives only in memory, so it starts empty each time
     * the class loads.
     */
    private static final Set<UUID> alreadyGranted = new HashSet<>();

    static {
        // Hook into Manas's post-tick registration system
        EntityEvents.LIVING_POST_TICK.register((EntityEvents.LivingTickEvent) GenesisGearEventHandler::onEntityTickPost);
    }

    /**
     * Calling this forces the class to initialize, which runs the static registration block.
     */
    public static void bootstrap() {
        // Dummy method to ensure class loading triggers static event registration
    }

    /**
     * Every equipment slot of every living entity is scanned on each server-side post-tick.
     */
    private static void onEntityTickPost(LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (stack.isEmpty()) continue;

            CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
            if (customData == null) continue;

            // copyTag returns a copy, so the edited tag has to be written back with stack.set
            // below.
            CompoundTag tag = customData.copyTag();
            if (!tag.contains("EP")) continue;

            double ep = tag.getDouble("EP");
            UUID existingUUID = tag.hasUUID("UUID") ? tag.getUUID("UUID") : null;

            // Skips items already announced; items below the threshold are left without a UUID.
            if (existingUUID != null && alreadyGranted.contains(existingUUID)) continue;
            if (ep < 80_000_000) continue;

            // Keeps an existing UUID and generates one only for items that lack it.
            UUID uuid = tag.hasUUID("UUID") ? tag.getUUID("UUID") : UUID.randomUUID();
            tag.putUUID("UUID", uuid);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

            alreadyGranted.add(uuid);

            // Notify other handlers through the NeoForge event bus
            NeoForge.EVENT_BUS.post(new WeaponGenesisEnchantmentEvent(entity, stack));

            if (entity instanceof Player player) {
                player.sendSystemMessage(Component.literal("Your weapon has awakened: Genesis Grade unlocked!"));
            }
        }
    }

    /**
     * Carries the entity and the same ItemStack instance that was just updated, so listeners can
     * change it in place.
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
