// Stand-in for NeoForge's IClientItemExtensions: per-item client rendering hooks, looked up from what RegisterClientExtensionsEvent recorded.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.world.InteractionHand;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {};
    Map<Item, IClientItemExtensions> ITEMS = new HashMap<>();

    static IClientItemExtensions of(ItemStack stack) { return of(stack.getItem()); }
    static IClientItemExtensions of(Item item) { return ITEMS.getOrDefault(item, DEFAULT); }

    /**
     * This stub returns null, whereas NeoForge's default returns the game's shared block-entity
     * item renderer from the item renderer.
     */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() { return null; }
    default HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) { return original; }
    default HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) { return null; }
    default Model getGenericArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) { return getHumanoidArmorModel(entity, stack, slot, original); }
    default int getDefaultDyeColor(ItemStack stack) { return 0xFFA06540; }
    default int getArmorLayerTintColor(ItemStack stack, LivingEntity entity, ArmorMaterial.Layer layer, int layerIdx, int fallbackColor) { return fallbackColor; }
}
