package com.github.ixrotro.trnightmare.compat.vampirism;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Server-side equipment hooks at <b>HIGHEST</b> priority: sanitize the
 * enchantment holders of both the old and the new stack via
 * {@link EngravingEnchantment#sanitizeEnchantmentHolders}, then gear-init the
 * newly equipped item.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class VampirismEquipmentEvents {
    private VampirismEquipmentEvents() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        // Stack components are only written on the logical server, so the client side returns at
        // once.
        if (event.getEntity().level().isClientSide()) return;
        // Both stacks are sanitized before tryInit, so the gear init always sees the cleaned new
        // stack. The unequipped stack is cleaned too.
        EngravingEnchantment.sanitizeEnchantmentHolders(event.getTo(),   event.getEntity().level());
        EngravingEnchantment.sanitizeEnchantmentHolders(event.getFrom(), event.getEntity().level());
        ItemStack to = event.getTo();
        if (!to.isEmpty()) VampirismGearExistence.tryInit(event.getEntity().level(), to);
    }

    /**
     * Sanitizes enchantment holders and gear-inits every stack in the
     * player's inventory on login.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        Inventory inv = event.getEntity().getInventory();
        // Every container slot is visited, empty ones included; tryInit returns early on empty
        // stacks.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            EngravingEnchantment.sanitizeEnchantmentHolders(stack, event.getEntity().level());
            VampirismGearExistence.tryInit(event.getEntity().level(), stack);
        }
    }
}
