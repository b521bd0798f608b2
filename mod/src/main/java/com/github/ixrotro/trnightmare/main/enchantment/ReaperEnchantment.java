/*
 * Handles the "reaper" engraving: the static block registers an always-on foil, and onEntityKill
 * runs on every entity death. It checks whether the killer is a player holding a weapon with the
 * engraving in the main hand. When that holds, the handler reads the engraving level and looks up
 * the player's soul points through TensuraPlayerCapability.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehavior;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehaviors;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.compat.tensura.IInherentEngrave;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class ReaperEnchantment implements IInherentEngrave {

    private static final ReaperEnchantment INSTANCE = new ReaperEnchantment();
    static {
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath("trnightmare", "reaper");
        EngravingBehaviors.register(_id, new EngravingBehavior() {
            @Override public boolean shouldHasFoil(ItemStack stack) {
                return INSTANCE.shouldHasFoilImpl(stack);
            }
        });
    }

    private ReaperEnchantment() {}

    /**
     * Built like the other sharp-weapon engravings: sharp weapons, main-hand slot.
     */
    public static Enchantment create() {
        return EngravingEnchantment.create("reaper", ItemTags.SHARP_WEAPON_ENCHANTABLE, 10, EquipmentSlotGroup.MAINHAND);
    }

    @SubscribeEvent
    public static void onEntityKill(LivingDeathEvent event) {
        // getEntity is the responsible entity rather than the direct one, so kills by the player's
        // projectiles pass this check. The weapon checked is whatever is in the main hand at the
        // moment of death.
        if (!(event.getSource().getEntity() instanceof Player player)) return;

        ItemStack weapon = player.getMainHandItem();
        // The level is read through ItemStack.getEnchantmentLevel here, rather than through
        // EnchantmentHelper as the other handlers do.
        if (weapon.getEnchantmentLevel(NightmareEngravements.REAPER) > 0) {
            int level = weapon.getEnchantmentLevel(NightmareEngravements.REAPER);
            int soulBonus = level;
            TensuraPlayerCapability.getSoulPoints(player);
        }
    }

    /**
     * Always true, so the foil hook reports foil for any stack carrying this engraving.
     */
    private boolean shouldHasFoilImpl(ItemStack stack) {
        return true;
    }
}
