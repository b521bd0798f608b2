/*
 * Revives a player whose chest or head armour carries the hope engraving instead of letting them
 * die, at most once per 12000 game ticks. The death handler checks both slots, reads the last
 * revival time from the player's persistent data, cancels the death, restores a quarter of max
 * health and clears fire. It then records the new time, grants regeneration and absorption and
 * plays the totem sound. A static block registers a foil behaviour under the same id, backed by
 * the one private instance.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehavior;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehaviors;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.compat.tensura.IInherentEngrave;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class HopeEnchantment implements IInherentEngrave {
    /**
     * Shared instance whose only use is the foil behaviour in the static block.
     */
    private static final HopeEnchantment INSTANCE = new HopeEnchantment();

    private HopeEnchantment() {}

    public static Enchantment create() {
        // The chest and head slot groups match the two slots the death handler inspects.
        return EngravingEnchantment.create("hope", ItemTags.ARMOR_ENCHANTABLE, 10, EquipmentSlotGroup.CHEST, EquipmentSlotGroup.HEAD);
    }

    private boolean shouldHasFoilImpl(ItemStack stack) {
        return true;
    }

    @SubscribeEvent
    public static void onHopeRevival(LivingDeathEvent event) {
        // Only players are revived; any other dying entity passes through unchanged.
        if (!(event.getEntity() instanceof Player player)) return;

        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        ItemStack head = player.getItemBySlot(EquipmentSlot.HEAD);

        // Either piece is enough; the level does not scale anything here.
        boolean hasHope = EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.HOPE, chest) > 0
                || EnchantmentHelper.getItemEnchantmentLevel(NightmareEngravements.HOPE, head) > 0;
        if (!hasHope) return;

        // Cooldown check: store last revival timestamp in persistent data
        long now = player.level().getGameTime();
        // getLong gives 0 for a missing key, so the contains check below is needed: without it, a
        // first death while game time is under 12000 would be treated as still on cooldown.
        long lastUsed = player.getPersistentData().getLong("HopeReviveTime");

        // 12000 ticks = 10 minutes
        if (player.getPersistentData().contains("HopeReviveTime") && now - lastUsed < 12000L) return;

        // Cancel death and revive
        event.setCanceled(true);
        // A quarter of max health, e.g. 20 max gives 5.
        player.setHealth(player.getMaxHealth() * 0.25F);
        // Fire is cleared so burning does not at once eat into the restored health.
        player.clearFire();

        // Save this revival timestamp
        player.getPersistentData().putLong("HopeReviveTime", now);

        // Apply post-revival effects
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 1));
        // Amplifiers 1 and 2 are levels II and III; 200 and 300 ticks are 10 and 15 seconds.
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 300, 2));

        // FX: sound
        player.level().playSound(
                null,
                player.blockPosition(),
                SoundEvents.TOTEM_USE,
                SoundSource.PLAYERS,
                1.0F,
                1.0F
        );
    }

    static {
        // Same path as the name given to create(), so the behaviour is tied to this engraving.
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath("trnightmare", "hope");
        EngravingBehaviors.register(_id, new EngravingBehavior() {
            @Override
            public boolean shouldHasFoil(ItemStack stack) {
                // The instance returns true for every stack.
                return INSTANCE.shouldHasFoilImpl(stack);
            }
        });
    }
}
