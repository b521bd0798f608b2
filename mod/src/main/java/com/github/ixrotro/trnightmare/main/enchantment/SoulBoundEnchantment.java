/*
 * Defines the Soul Bind enchantment and two NeoForge event handlers that give it its effect, since
 * the enchantment itself carries no effect components. When a player's item breaks, a soul-bound
 * sword, axe or pickaxe is put back in the same hand as an undamaged copy. When a player dies, the
 * first soul-bound armour piece found cancels the death, leaves the player at one health with
 * short buffs and a totem sound, and is used up.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;

import net.minecraft.Util;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent;

/**
 * The Soul Bind engraving.
 *
 * Two hooks in {@link GameEvents}:
 *   1. Item destroyed: a soul-bound Sword/Axe/Pickaxe is put back
 *      into the hand fully repaired.
 *   2. Living death: a soul-bound armor piece cancels the death,
 *      revives the player with Regeneration II + Absorption II and
 *      is consumed.
 *
 * @see NightmareEngravements#SOUL_BIND
 */
public final class SoulBoundEnchantment {

    private SoulBoundEnchantment() {}

    /**
     * Builds the Soul Bind enchantment instance.
     *
     * Definition:
     *   - supportedItems:        anything with
     *                            {@link ItemTags#DURABILITY_ENCHANTABLE}
     *   - weight:                1
     *   - maxLevel:              1
     *   - minCost / maxCost:     10 / 40 (constant)
     *   - anvilCost:             5
     *   - slots:                 {@link EquipmentSlotGroup#ANY}
     *
     * Exclusive set and effects are empty; the behaviour lives in
     * the event subscribers below.
     */
    public static Enchantment create() {
        // The description key is built from trnightmare:soul_bind as
        // enchantment.trnightmare.soul_bind. orElseThrow throws if the item registry holds no
        // entry for the durability tag when this runs.
        return new Enchantment(
                Component.translatable(Util.makeDescriptionId("enchantment",
                        ResourceLocation.fromNamespaceAndPath("trnightmare", "soul_bind"))),
                Enchantment.definition(
                        BuiltInRegistries.ITEM.getTag(ItemTags.DURABILITY_ENCHANTABLE).orElseThrow(),
                        1,
                        1,
                        Enchantment.constantCost(10),
                        Enchantment.constantCost(40),
                        5,
                        EquipmentSlotGroup.ANY),
                HolderSet.direct(),
                DataComponentMap.EMPTY
        );
    }

    /**
     * Event subscribers for the item-destroyed and death hooks.
     */
    @EventBusSubscriber(modid = "trnightmare")
    public static final class GameEvents {

        private GameEvents() {}

        @SubscribeEvent
        public static void onItemDamage(PlayerDestroyItemEvent event) {
            // getOriginal is the stack as it was before it broke, so its enchantments can still be
            // read and copied.
            ItemStack stack = event.getOriginal();
            if (EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.SOUL_BIND, stack) > 0) {
                // Only these three item kinds are restored. Other durability items with Soul Bind,
                // such as armour or shovels, break as usual here.
                if (stack.getItem() instanceof SwordItem ||
                        stack.getItem() instanceof AxeItem ||
                        stack.getItem() instanceof PickaxeItem) {
                    Player player = event.getEntity();
                    InteractionHand hand = event.getHand();
                    // A null hand gives no slot to refill, so the item stays broken.
                    if (hand != null) {
                        // The copy keeps every component, Soul Bind included, so the restored item
                        // can break and come back again.
                        ItemStack newStack = stack.copy();
                        newStack.setDamageValue(0);
                        player.setItemInHand(hand, newStack);
                    }
                }
            }
        }

        @SubscribeEvent
        public static void onDeath(LivingDeathEvent event) {
            if (event.getEntity() instanceof Player player) {
                // Armour slots are checked in the order getArmorSlots yields them, and the break
                // below stops at the first soul-bound piece, so one death consumes one piece.
                for (ItemStack stack : player.getArmorSlots()) {
                    if (EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.SOUL_BIND, stack) > 0) {
                        // Cancelling the event stops the death, and health is then set to 1 so the
                        // player is not left at zero.
                        event.setCanceled(true);
                        player.setHealth(1.0F);
                        // Both effects last 100 ticks (five seconds at 20 ticks per second) at
                        // amplifier 1, which shows as level II.
                        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1));
                        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 1));
                        // Passing a null player plays the totem sound to all nearby players, the
                        // dying one included.
                        player.level().playSound(
                                null,
                                player.blockPosition(),
                                SoundEvents.TOTEM_USE,
                                SoundSource.PLAYERS,
                                1.0F,
                                1.0F
                        );
                        stack.shrink(1);
                        break;
                    }
                }
            }
        }
    }
}
