/*
 * Grants the GENESIS_GRADE engravement to equipped stacks whose tag EP reaches 8e7. This happens
 * once per stack, and only on stacks that already carry GENESIS_GUARD. On each server-side living
 * tick, every equipment slot is scanned. A qualifying stack gets the grade, a UUID stored in its
 * tag, and an entry in the alreadyGranted set. A WeaponGenesisEnchantmentEvent is then posted, and
 * a player wearer is sent a message.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.thread.EffectiveSide;

@Mod.EventBusSubscriber(modid = "trnightmare", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GenesisGearEventHandler {

    /**
     * Stack UUIDs that have already been granted, kept in memory only. A stack is also blocked
     * while its currentGrade is non-zero.
     */
    private static final Set<UUID> alreadyGranted = new HashSet<>();

    @SubscribeEvent
    public static void onEntityTick(LivingEvent.LivingTickEvent event) {
        // Client ticks are ignored, so the grant and its event happen on the server side only.
        if (EffectiveSide.get().isClient()) return;
        LivingEntity entity = event.getEntity();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = entity.m_6844_(slot);
            if (stack.m_41619_() || !stack.m_41782_()) continue;

            CompoundTag tag = stack.m_41784_();

            double ep = tag.m_128459_("EP");
            // Threshold 8e7 = 80,000,000, compared against the double stored under "EP".
            if (ep >= 8e7) {
                int currentGrade = EnchantmentHelper.m_44843_(
                        NightmareEngravements.GENESIS_GRADE.get(),
                        stack
                );

                int guard = EnchantmentHelper.m_44843_(
                        NightmareEngravements.GENESIS_GUARD.get(),
                        stack
                );

                // Grants only if currentGrade is 0, GENESIS_GUARD is above 0, and the stack is not
                // both tagged with a UUID and listed in alreadyGranted.
                if (currentGrade == 0 && guard > 0 &&
                        !(stack.m_41784_().m_128403_("UUID") && alreadyGranted.contains(stack.m_41784_().m_128342_("UUID")))) {
                    stack.m_41663_(NightmareEngravements.GENESIS_GRADE.get(), 1);

                    CompoundTag tagToUse = stack.m_41784_();
                    // If a "UUID" entry exists it is reused; otherwise a random one is written.
                    // Either way, later ticks find the id in alreadyGranted and skip the stack.
                    UUID uuid;
                    if (tagToUse.m_128403_("UUID")) {
                        uuid = tagToUse.m_128342_("UUID");
                    } else {
                        uuid = UUID.randomUUID();
                        tagToUse.m_128362_("UUID", uuid);
                    }
                    alreadyGranted.add(uuid);

                    // Fire the weapon enchantment event
                    MinecraftForge.EVENT_BUS.post(new WeaponGenesisEnchantmentEvent(entity, stack));

                    // Non-player entities receive the grade and the event, but no message.
                    if (entity instanceof Player player) {
                        player.m_213846_(Component.m_237113_("Your weapon has awakened: Genesis Grade unlocked!"));
                    }
                }
            }
        }
    }


    // Custom Forge event
    public static class WeaponGenesisEnchantmentEvent extends Event {
        /**
         * Wearer at grant time; the stack below is the same instance that was just engraved.
         */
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
